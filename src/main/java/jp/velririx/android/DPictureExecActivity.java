/*
 * Builds one picture from two chosen images and lets the user save or share it. onCreate reads the
 * image URIs and flip flags from the starting intent, and the size, scale mode, alpha, frame and
 * auto-save choices from the default shared preferences. It then starts a worker thread that
 * decodes both images, scales, flips and sometimes turns each, draws them with their alpha onto a
 * new canvas, and adds a frame. The worker stores the result in a PhotoInfo and signals a
 * main-thread handler, which shows the picture or closes the screen when decoding failed. Nearly
 * all state sits in static fields shared by the activity, the worker and the handler, and the
 * PhotoInfo passes to the next instance on a configuration change so the picture is not rebuilt.
 */
package jp.velririx.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Acts as the click listener for the save and share buttons itself; setListener registers it on
 * both buttons after each layout inflation.
 */
public class DPictureExecActivity extends Activity implements OnClickListener{

    private static String TAG = "dPictureExec";
    
    private static final int HORIZONTAL = 1;
    private static final int VERTICAL = 0;

    /**
     * Default alpha for the first and second picture when the preferences hold none;
     * Paint.setAlpha takes 0 (transparent) to 255 (opaque), so by default the first image is drawn
     * more strongly than the second.
     */
    private static final int DEF_ALPHA_1 = 200;
    private static final int DEF_ALPHA_2 = 120;

    private static final boolean DEF_FRAME = true;
    private static final boolean DEF_AUTOSAVE = true;
    
    /**
     * Preference values for the scale mode; they are parsed to the ints 1 and 2 and compared with
     * iScaleOption, and any other value makes the drawing code fall back to the fit layout.
     */
    private static final String FIT = "1";
    private static final String KEEPASPECT = "2";
    
    /**
     * Menu item ids; only the third and fourth are added to the options menu.
     */
    private static final int MENU_ID1 = Menu.FIRST;
    private static final int MENU_ID2 = Menu.FIRST + 1;
    private static final int MENU_ID3 = Menu.FIRST + 2;
    private static final int MENU_ID4 = Menu.FIRST + 3;
    
    // PhotoProSelect Activity->DPicExec Activityに使用する変数
    private static Uri[] uriSelectedPicture = new Uri[2];
    /**
     * Index 0 belongs to the first picture and index 1 to the second, matching uriSelectedPicture,
     * iAlpha and the loop index in the worker.
     */
    private static boolean[] bFlipHorizontal = new boolean[2];
    private static boolean[] bFlipVertical = new boolean[2];
    private static int[] iAlpha = new int[2];
    /**
     * Stays -1 until getPreferenceSetting reads a scale value of "1" or "2"; being static, it
     * keeps the earlier setting when a later value matches neither.
     */
    private static int iScaleOption = -1;
    private static boolean bAutoSaveOption = DEF_AUTOSAVE;
    
    /**
     * Target size of the composite. getPreferenceSetting sets it from the size preference and the
     * worker swaps the two values when both pictures are vertical, so it must be read again before
     * each composition.
     */
    private static int iWidth,iHeight;
    /**
     * bBmp, bfBmpOpt and isImage are scratch values of the worker thread; bBmp holds whichever
     * intermediate bitmap is current.
     */
    private static Bitmap bBmp = null;
    /**
     * Three slots, though the worker only fills and reads indexes 0 and 1.
     */
    private static int[] iBmpWidth = new int[3];
    private static int[] iBmpHeight= new int[3];
    private static int[] iOrientation = new int[3];
    private static BitmapFactory.Options bfBmpOpt;
    private static InputStream isImage;
    /**
     * Result of BmpUtility.checkRotation on the two orientations; when true, each vertical picture
     * is drawn turned by 90 degrees.
     */
    private static boolean bRotate;
    /**
     * Frame choice from the preferences: 1 none, 2 paper frame, 3 white film strips, 4 black film
     * strips.
     */
    private static int iFrameType = -1;
    /**
     * Holds the composite bitmap, its saved or shared URI and the saved flag; the worker, the
     * handler and the button handlers all use it, and it survives rotation through
     * onRetainNonConfigurationInstance.
     */
    private static PhotoInfo createPictInfo;
    /**
     * View references are static and reassigned by setListener after each setContentView, so the
     * handler always draws into the current layout.
     */
    private static ImageView ivImageView1;
    private static ImageButton ibSave;
    private static ImageButton ibShare;

    /**
     * Built in onCreateDialog and dropped by removeDialog when the worker ends, so each
     * composition gets a new dialog.
     */
    private static ProgressDialog progressDialog;
    public final static int DIALOG_PRINT_EXEC = 0;
    
    /**
     * Request codes for startActivityForResult, matched in onActivityResult; this class starts
     * activities only with REQUEST_SET_OPTIONS and REQUEST_SHARE.
     */
    public static final int REQUEST_SELECT_PICTURE 			= 0;
	public static final int REQUEST_EXEC_MULTIPLEEXPOSURE 	= 1;
	public static final int REQUEST_SET_OPTIONS 			= 2;
	public static final int REQUEST_SHARE 					= 4;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multiplepictview);
        
        // Views must be bound before the composite can be shown, whether by the rotation branch
        // below or later by the handler.
        setListener();
        
        //オプションからの設定を取得
        getPreferenceSetting();
        
        //回転したかどうか判定
        createPictInfo = (PhotoInfo)getLastNonConfigurationInstance();
        
        // A non-null value is the PhotoInfo returned by onRetainNonConfigurationInstance of the
        // instance just destroyed, so the existing composite is shown again instead of decoding
        // both pictures once more.
        if (createPictInfo == null) {
			AppUtility.log(TAG, "onCreate First");
			// The PhotoInfo must exist before the worker starts, because the worker writes the new
			// bitmap into it.
			createPictInfo = new PhotoInfo();

			// Composition runs in the background; onCreate returns while the progress dialog is
			// showing.
			dPicturePrintExec();
        }
        else {
			AppUtility.log(TAG, "onCreate Rotation Screan");
	        // Skipped when the retained PhotoInfo holds no bitmap yet.
	        if (createPictInfo.getPictureBmp() != null){
	        	AppUtility.log(TAG, " - save uri:"+ createPictInfo.getPictureUri());
				ivImageView1.setImageBitmap(createPictInfo.getPictureBmp());
            }
        }
    }
    
    @Override
    protected void onDestroy(){
    	super.onDestroy();
    	
    	AppUtility.log(TAG, "onDestory");
    	
    	// Releases drawable callbacks and child views of the whole layout when the activity is
    	// destroyed.
    	unbindDrawables(findViewById(R.id.root));
    }
    
    /**
     * Depth first: clears each view's background callback and, for groups, visits every child
     * before removeAllViews, since removing first would leave the children unvisited.
     */
    private void unbindDrawables(View view) {
    	if (view.getBackground() != null) {
    	  view.getBackground().setCallback(null);
    	}
    	if (view instanceof ViewGroup) {
    	  for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
    	    unbindDrawables(((ViewGroup) view).getChildAt(i));
    	  }
    	  ((ViewGroup) view).removeAllViews();
    	}  
    }
    
    /** スクリーンの向きが変わった時の処理 */
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        // Runs only for configuration changes the activity handles itself. The layout is inflated
        // anew, so the listeners and static view fields must be rebound before the stored
        // composite is shown again; no recomposition happens, and the composite keeps its earlier
        // size.
        super.onConfigurationChanged(newConfig);
        
		AppUtility.log(TAG, "oCC");
		
        //viewをセット
        //リスナを付加
        setContentView(R.layout.multiplepictview);

        setListener();

        if (createPictInfo.getPictureBmp() != null) {
        	AppUtility.log(TAG, " - save uri =  "+createPictInfo.getPictureUri());
			ivImageView1.setImageBitmap(createPictInfo.getPictureBmp());
        }
    }

    /**
     * Looks up the save and share buttons and the image view in the current layout and registers
     * this activity as the buttons' listener; it must follow every setContentView.
     */
    public void setListener() {    	
    	// 保存ボタンにクリックイベントの付与
        ibSave = (ImageButton)findViewById(R.id.imageButton_save);
        ibSave.setOnClickListener(this); 
        ibShare = (ImageButton)findViewById(R.id.imageButton_share);
        ibShare.setOnClickListener(this); 
    	
        ivImageView1 = (ImageView)findViewById(R.id.imageView1);
    }

    /**
     * Copies the intent extras and preferences into the static fields the worker reads. Calling it
     * again also resets iWidth and iHeight, which undoes the swap the worker makes for two
     * vertical pictures.
     */
    public void getPreferenceSetting(){
    	AppUtility.log(TAG, "getPreferenceSetting");

        //インテントとプリファレンス読み込み
        Intent intent = getIntent();
    	// Extras missing from the intent leave null URIs and false flags.
    	uriSelectedPicture[0] = (Uri) intent.getParcelableExtra("PHOTO_URI1");
    	uriSelectedPicture[1] = (Uri) intent.getParcelableExtra("PHOTO_URI2");
    	bFlipHorizontal[0]    = intent.getBooleanExtra("PHOTO_HORIZONTAL1",false);
    	bFlipHorizontal[1]    = intent.getBooleanExtra("PHOTO_HORIZONTAL2",false);
    	bFlipVertical[0]      = intent.getBooleanExtra("PHOTO_VERTICAL1",false);
    	bFlipVertical[1]      = intent.getBooleanExtra("PHOTO_VERTICAL2",false);
    	
    	SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
    	// Size codes map to 1024x768, 800x600 or 640x480; a missing, empty or unknown value gives
    	// 800x600.
    	String param = p.getString("size", "2");
		if      (param == null)    param = "2";
	    else if (param.equals("")) param = "2";
    	if(param.equals("1")){
    		//XGA
    		AppUtility.log(TAG, " - Picture Size = 1 XGA");
    		iWidth = 1024;
    		iHeight = 768;
    	}
    	else if(param.equals("2")){
    		//SVGA
    		AppUtility.log(TAG, " - Picture Size = 2 SVGA");
    		iWidth = 800;
    		iHeight = 600;
    	}
    	else if(param.equals("3")){
    		//VGA
    		AppUtility.log(TAG, " - Picture Size = 3  VGA");
    		iWidth = 640;
    		iHeight = 480;
    	}
    	else{
    		AppUtility.log(TAG, " - Picture Size = ? Default (SVGA)");
    		iWidth = 800;
    		iHeight = 600;
    	}
  
    	// Any value other than "1" or "2" leaves iScaleOption unchanged.
    	param = p.getString("scale","1");
		if      (param.equals("1")){
            iScaleOption = Integer.parseInt(FIT);
    		AppUtility.log(TAG, " - Picture Scale = FIT");
        }
		else if (param.equals("2")){
            iScaleOption = Integer.parseInt(KEEPASPECT);
    		AppUtility.log(TAG, " - Picture Scale = KEEPASPECT");
        }
    	
    	// Both alphas come from seek bar preferences stored as ints, with defaults of 200 and 120.
    	iAlpha[0] = p.getInt("seekbar1", DEF_ALPHA_1);
    	iAlpha[1] = p.getInt("seekbar2", DEF_ALPHA_2);
    	AppUtility.log(TAG, " - Alpha1:" + iAlpha[0] + " Alpha2:" + iAlpha[1]);
    	
    	// A missing or empty value becomes "2" (paper frame). The last branch logs type 4 but
    	// stores whatever number the string parses to; the worker's switch acts only on 1 to 4.
    	param = p.getString("frametype", "2");
		if      (param == null)    param = "2";
	    else if (param.equals("")) param = "2";
    	if(param.equals("1")){
    		AppUtility.log(TAG, " - Frame Type = 1 None");
    		iFrameType = Integer.parseInt(param);
    	}
    	else if (param.equals("2")){
    		AppUtility.log(TAG, " - Frame Type = 2 Normal");
    		iFrameType = Integer.parseInt(param);
    	}
    	else if (param.equals("3")){
    		AppUtility.log(TAG, " - Frame Type = 3 Film 1");
    		iFrameType = Integer.parseInt(param);
    	}
    	else {
    		AppUtility.log(TAG, " - Frame Type = 4 Film 2");
    		iFrameType = Integer.parseInt(param);
    	}    	
    	
    	// When true, sharing an unsaved composite saves it permanently; when false, sharing writes
    	// a temporary file.
    	bAutoSaveOption = p.getBoolean("autosave", DEF_AUTOSAVE);
    }

    /**
     * 画面回転時に合成画像の情報を引き継ぐ
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
    	// Hands the PhotoInfo, bitmap included, to the next instance, which reads it with
    	// getLastNonConfigurationInstance in onCreate.
    	return createPictInfo;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
    	// Only the Option and About entries are added.
    	menu.add(0, MENU_ID3, 0, R.string.Option)
    		.setIcon(android.R.drawable.ic_menu_manage);
    	menu.add(0, MENU_ID4, 0, R.string.About)
			.setIcon(android.R.drawable.ic_menu_info_details);
    	
    	return true;
    }
    
    @Override 
    public boolean onOptionsItemSelected(MenuItem item){
    	AppUtility.log(TAG,"onOptionItemSelected");

        switch (item.getItemId()){
        case MENU_ID1:
            break;
        case MENU_ID2:
            break;
        // The result returns to onActivityResult under REQUEST_SET_OPTIONS, where a reported
        // change starts a new composition.
        case MENU_ID3:
        	AppUtility.log(TAG," - Click Option Button");
        	Intent intent = new Intent(getApplicationContext(), OptionMenuActivity.class);
        	startActivityForResult(intent, REQUEST_SET_OPTIONS);
            break;
        case MENU_ID4:
    		displayAppInfoDialog(this);
    		break;
        default:
    		break;
        }
		// Returning false lets normal menu processing go on after the items handled here.
		return false;
    }
    
    @Override
    protected void onActivityResult(int iReqCode, int iResCode, Intent intentData)
    {
    	super.onActivityResult(iReqCode,iResCode,intentData);

    	AppUtility.log(TAG,"onActivityResult");
    		
    	// After sharing, the URI of a composite that was never saved (the temporary file written
    	// when auto-save is off) is dropped, so the next share writes a new file instead of
    	// reusing it.
    	if (iReqCode == REQUEST_SHARE){
    		AppUtility.log(TAG," - from Share, reqCode:" + iReqCode + " resultCode:" + iResCode);
    		if (!createPictInfo.getPictureSaveStatus()){
    			AppUtility.log(TAG," - no save ");
    			createPictInfo.clearPictureUri();
    		}
    	}

    	if (iReqCode == REQUEST_SET_OPTIONS){
    		if (iResCode == RESULT_OK) {
    			AppUtility.log(TAG," - from Option, reqCode:" + iReqCode + " resultCode:" + iResCode);
    			if(intentData != null){
        			AppUtility.log(TAG," - changed ? " + intentData.getExtras().getBoolean("OPTION_CHANGE"));
        			// The picture is recomposed only when the options report a change. The save
        			// status and URI are cleared because the new composite has not been saved or
        			// shared. This runs just after the worker starts, before composition ends.
        			if(intentData.getExtras().getBoolean("OPTION_CHANGE")){
        				// Must run before dPicturePrintExec so the worker sees the new size,
        				// alpha, scale and frame and starts from the unswapped width and height.
        				getPreferenceSetting();
        	            //プリントの実行
        				dPicturePrintExec();
        	            createPictInfo.clearPictureSaveStatus();
        	            createPictInfo.clearPictureUri();
        			}
    			}
    		}
    	}
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Only DIALOG_PRINT_EXEC builds a dialog; any other id returns whatever progressDialog
        // already holds, which is null before the first build.
        switch (id) {
        case DIALOG_PRINT_EXEC:
	        progressDialog = new ProgressDialog(this);
	        progressDialog.setMessage(getString(R.string.exe_pict_processing));
	        // A spinner with no progress value; the worker reports no progress, only its end
	        // through removeDialog.
	        progressDialog.setIndeterminate(false);
	        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        break;
        default:
	        break;
        }
        return progressDialog;
    }
    
    //選択された画像を合成する
    //スレッドを展開しプログレスバーを表示
    //スレッド処理後プログレスダイアログを閉じる
    public void dPicturePrintExec(){
    	// The dialog is shown on the calling thread before the worker starts; the worker removes
    	// it after posting its result to imgHandler.
    	showDialog(DIALOG_PRINT_EXEC);
        Thread thread = new Thread(threadExposureExec);
        thread.start();
    }
    
    /**
     * Worker body. It runs off the main thread and reaches the views only through imgHandler. Each
     * picture is decoded in two passes: bounds only, to learn its size, then a subsampled decode
     * followed by exact scaling.
     */
    private Runnable threadExposureExec = new Runnable(){
    	public void run(){
            //Bitmapを用意
            ContentResolver conReslv = getContentResolver();
            bBmp = null;
            bRotate = false;

            int i;
            // Clears the sizes and orientations of both pictures so values from the previous run
            // are not reused.
            for(i=0;i<2;i++){
            	iBmpWidth[i] = 0;
            	iBmpHeight[i] = 0;
            	iOrientation[i] = 0;
            }

            AppUtility.log(TAG,"threadEcposureExec");
            AppUtility.log(TAG," - Width:" + iWidth + "Height:" + iHeight);
            
            try{
                for(i=0;i<2;i++){
                	//イメージストリームの用意
                	//読み込み
                	//ファイルのクローズ
                	//BitmapFactory.Optionsの作成
                	//画像のサイズのみ取得
                	bfBmpOpt = new BitmapFactory.Options();
                	// With inJustDecodeBounds set, decodeStream loads no pixels and only fills
                	// outWidth and outHeight.
                	bfBmpOpt.inJustDecodeBounds = true;
                	// The stream is opened again for the full decode, since this one is read and
                	// closed here.
                	isImage = conReslv.openInputStream(uriSelectedPicture[i]);
                	bBmp = BitmapFactory.decodeStream(isImage,null,bfBmpOpt);	
                	isImage.close();
                	iBmpWidth[i] = bfBmpOpt.outWidth;
                	iBmpHeight[i] = bfBmpOpt.outHeight;
                	iOrientation[i] = BmpUtility.checkOrientation(iBmpWidth[i],iBmpHeight[i]);
                }

            	bRotate = BmpUtility.checkRotation(iOrientation[0],iOrientation[1]);

            	//両方縦のときは縦長で作成
            	if(iOrientation[0] == iOrientation[1] && iOrientation[0] == VERTICAL){
            		AppUtility.log(TAG, " - Change Pict Orientation");
            		int temp = iWidth;
            		iWidth = iHeight;
            		iHeight = temp;
            	}

            	//ボディの作成
            	createPictInfo.setPictureBmp(Bitmap.createBitmap(iWidth,iHeight, Bitmap.Config.RGB_565));
            	Canvas cvmePict = new Canvas(createPictInfo.getPictureBmp());
            	Paint mePaint = new Paint();
            	
            	//写真をトレース
            	for(i=0;i<2;i++){
            		//Frameは最後に書き込むこと
            		bBmp = null;
                    
            		// Reuses the options object of the bounds pass for a real decode. inSampleSize
            		// is the integer ratio of source to target size; a source smaller than the
            		// target gives 0, which BitmapFactory treats as 1.
            		bfBmpOpt.inJustDecodeBounds = false;

                    // A vertical picture that will be turned is compared with the canvas sideways.
                    // Example: 2448x3264 on an 800x600 canvas gives min(2448/600, 3264/800) =
                    // min(4, 4) = 4, so it decodes as 612x816.
                    if((iOrientation[i] == VERTICAL) && bRotate){
                    	bfBmpOpt.inSampleSize = Math.min((iBmpWidth[i]/iHeight),
                    						   		     (iBmpHeight[i]/iWidth));
                    	AppUtility.log(TAG, " - Rotate inSample["+i+"]:" + bfBmpOpt.inSampleSize);
                    }
                    else{
                    	// Example: 3264x2448 on 800x600 gives min(3264/800, 2448/600) = min(4, 4)
                    	// = 4 and decodes as 816x612. Taking the smaller ratio keeps both decoded
                    	// sides at or above the target.
                    	bfBmpOpt.inSampleSize = Math.min((iBmpWidth[i]/iWidth),
							     					     (iBmpHeight[i]/iHeight));
                    	AppUtility.log(TAG, " - No Rotate inSample["+i+"]:" + bfBmpOpt.inSampleSize);
                    }
                    
                    isImage = conReslv.openInputStream(uriSelectedPicture[i]);
                    //Bitmapへ
                    bBmp = BitmapFactory.decodeStream(isImage,null,bfBmpOpt);
        			isImage.close();
        			// A URI that opens but holds no decodable image ends as an IOException, so the
        			// catch clears the composite just as for a missing file.
        			if (bBmp == null)
        				throw new IOException("cannot decode " + uriSelectedPicture[i]);
    				AppUtility.log(TAG, " - bmpWidth(inSample):"  + bBmp.getWidth());
    				AppUtility.log(TAG, " - bmpHeight(inSample):" + bBmp.getHeight());
    				
    				// Scales the decoded bitmap to fit the target while keeping its aspect ratio.
    				// Without rotation, 816x612 into 800x600 gives min(800/816, 600/612) ≈ 0.98,
    				// about 800x600. For a turned picture its height is matched to the canvas
    				// width, so 612x816 gives the same 0.98 and about 600x800.
    				float scale;
            		if((iOrientation[i] == VERTICAL) && bRotate){
        				scale = Math.min((float)iWidth/bBmp.getHeight(),
    				            		 (float)iHeight/bBmp.getWidth());
    					AppUtility.log(TAG, " - Rotate scale(Vertical):" + scale);
            		}
            		else{
        				scale = Math.min((float)iWidth/bBmp.getWidth(),
			            		 		 (float)iHeight/bBmp.getHeight());
    					AppUtility.log(TAG, " - Rotate scale(Horizontal):" + scale);
            		}
        			
					Matrix matrix = new Matrix();
					matrix.postScale(scale, scale);
					// Returns a new bitmap scaled by the matrix, with filtering on.
					bBmp = Bitmap.createBitmap(bBmp,
                            						   0,
                            						   0,
                            						   bBmp.getWidth(),
                            						   bBmp.getHeight(),
                            						   matrix,
                            						   true);
					AppUtility.log(TAG, " - bmpWidth(matrix):"  + bBmp.getWidth());
					AppUtility.log(TAG, " - bmpHeight(matrix):" + bBmp.getHeight());
                    
        			//スケーリング後の反転
        			if (bFlipHorizontal[i])
        				bBmp = BmpUtility.flipHolizontalBmp(bBmp);
        			if (bFlipVertical[i])
        				bBmp = BmpUtility.flipVerticalBmp(bBmp);
                    
                    // Turns the canvas 90 degrees around its centre, draws the picture upright in
                    // that turned frame, then turns it back.
                    if(bRotate && iOrientation[i] == VERTICAL){
                    	//縦から横に90°回転して書き込みtop合わせ
                    	cvmePict.rotate(90, iWidth/2, iHeight/2);

                    	//BMPを書き込み
                    	mePaint.setAlpha(iAlpha[i]);//アルファ値
                    	// Fit with rotation: the rectangle is canvas-height wide and canvas-width
                    	// tall, centred on the canvas. With 800x600: left (800-600)/2 = 100, top
                    	// (800-600)/-2 = -100, right 700, bottom 700, a 600x800 box around (400,
                    	// 300) that covers the whole 800x600 canvas once turned.
                    	if        (iScaleOption == Integer.parseInt(FIT)){
                      		AppUtility.log(TAG," - DrawMode:Fit");
                      		AppUtility.log(TAG," - start x[" + i + "]:" + (iWidth-iHeight)/2 + " y[" + i+ "]:" + (iWidth-iHeight)/-2);
                      		AppUtility.log(TAG," - end   x[" + i + "]:" + (iWidth+iHeight)/2 + " y[" + i+ "]:" + (iWidth+iHeight)/2);
                        	cvmePict.drawBitmap(bBmp,
                        						null,
                        						new Rect((iWidth-iHeight)/2, (iWidth-iHeight)/-2, (iWidth+iHeight)/2, (iWidth+iHeight)/2),
                        						mePaint);
                    	} else if (iScaleOption == Integer.parseInt(KEEPASPECT)){
                       		AppUtility.log(TAG," - DrawMode:KeepAspect");
                       		AppUtility.log(TAG," - start x[" + i + "]:" + (iWidth-bBmp.getWidth())/2 + " y[" + i + "]:" + (iHeight-bBmp.getHeight())/2);
                       		AppUtility.log(TAG," - end   x[" + i + "]:" + (iWidth+bBmp.getWidth())/2 + " y[" + i + "]:" + (iHeight+bBmp.getHeight())/2);
                        	cvmePict.drawBitmap(bBmp,
            									null,
                        						new Rect((iWidth-bBmp.getWidth())/2, (iHeight-bBmp.getHeight())/2, (iWidth+bBmp.getWidth())/2, (iHeight+bBmp.getHeight())/2),
                        						mePaint
                        				        );
                    	} else {
                       		AppUtility.log(TAG," - DrawMode:other(FIT)");
                       		AppUtility.log(TAG," - start x[" + i + "]:" + (iWidth-iHeight)/2 + " y[" + i + "]:" + (iWidth-iHeight)/-2);
                       		AppUtility.log(TAG," - end   x[" + i + "]:" + (iWidth+iHeight)/2 + " y[" + i + "]:" + (iWidth+iHeight)/2);
                        	cvmePict.drawBitmap(bBmp,
            									null,
                        						new Rect((iWidth-iHeight)/2, (iWidth-iHeight)/-2, (iWidth+iHeight)/2, (iWidth+iHeight)/2),
                        						mePaint
                        				);                    		
                    	}

                    	// Undoing the turn here keeps the second picture and the frame from being
                    	// drawn rotated as well.
                    	cvmePict.rotate(-90, iWidth/2, iHeight/2);
                    }
                    else{
                    	//回転なし 0
                    	//BMPを書き込み
                    	mePaint.setAlpha(iAlpha[i]);//アルファ値
                    	// Fit stretches the picture over the whole canvas, so an aspect ratio
                    	// unlike the canvas is distorted. Keep-aspect centres it at its scaled
                    	// size and leaves the rest of the canvas as drawn so far.
                    	if        (iScaleOption == Integer.parseInt(FIT)){
                       		AppUtility.log(TAG," - DrawMode:Fit");
                       		AppUtility.log(TAG," - start x[" + i + "]:0 y[" + i + "]:0");
                       		AppUtility.log(TAG," - end   x[" + i + "]:" + iWidth + " y[" + i + "]:" + iHeight);
                         	cvmePict.drawBitmap(bBmp,
             									null,
                         						new Rect(0, 0, iWidth, iHeight),
                         						mePaint
                         				);
                    	} else if (iScaleOption == Integer.parseInt(KEEPASPECT)){
                       		AppUtility.log(TAG," - DrawMode:KeepAspect");
                       		AppUtility.log(TAG," - start x[" + i + "]:" + (iWidth-bBmp.getWidth())/2 + " y[" + i + "]:" + (iHeight-bBmp.getHeight())/2);
                       		AppUtility.log(TAG," - end   x[" + i + "]:" + (iWidth+bBmp.getWidth())/2 + " y[" + i + "]:" + (iHeight+bBmp.getHeight())/2);
                         	cvmePict.drawBitmap(bBmp,
             									null,
                         						new Rect((iWidth-bBmp.getWidth())/2, (iHeight-bBmp.getHeight())/2, (iWidth+bBmp.getWidth())/2, (iHeight+bBmp.getHeight())/2),
                         						mePaint
                         				);
                    	} else {
                       		AppUtility.log(TAG," - DrawMode:Other(Fit)");
                       		AppUtility.log(TAG," - start x[" + i + "]:0 y[" + i + "]:0");
                       		AppUtility.log(TAG," - end   x[" + i + "]:" + iWidth + " y[" + i + "]:"+ iHeight);
                         	cvmePict.drawBitmap(bBmp,
             									null,
                         						new Rect(0, 0, iWidth, iHeight),
                         						mePaint
                         				);                    		
                    	}
                    }
            	}
            	
            	//写真枠について
            	switch(iFrameType){
            	case 1:
            		//枠無し
            		AppUtility.log(TAG, " - no Frame");
            		break;
            	case 2:
            		//枠あり(紙)
            		AppUtility.log(TAG, " - Add Frame Tpye normal");
                	// Same two-pass decode as the pictures: bounds first, then inSampleSize from
                	// the floored resource-to-canvas ratios, where a resource smaller than the
                	// canvas gives 0 and decodes at full size.
                	bfBmpOpt = new BitmapFactory.Options();   
                	bfBmpOpt.inJustDecodeBounds = true;
                	bBmp = BitmapFactory.decodeResource(getResources(), R.drawable.frame_paper_y,bfBmpOpt);
                	int new_x = (int)Math.floor(((double) bfBmpOpt.outWidth / (double) iWidth));
                	int new_y = (int)Math.floor(((double) bfBmpOpt.outHeight /(double) iHeight));

                	bfBmpOpt.inJustDecodeBounds = false;
                	bfBmpOpt.inSampleSize = Math.min(new_x,new_y);
                	AppUtility.log(TAG, " - inSampleSize(frame):" + String.valueOf(bfBmpOpt.inSampleSize));
                	bBmp = BitmapFactory.decodeResource(getResources(), R.drawable.frame_paper_y,bfBmpOpt);

    				float scale = Math.min((float)iWidth/bBmp.getWidth(),
    				                       (float)iHeight/bBmp.getHeight());
					Matrix matrix = new Matrix();
					matrix.postScale(scale, scale);
					bBmp = Bitmap.createBitmap(bBmp,
     						   				   0,
     						   				   0,
     						   				   bBmp.getWidth(),
     						   				   bBmp.getHeight(),
     						   				   matrix,
     						   				   true);
					
        			AppUtility.log(TAG, "bFrameWidth(matrix):"  + bBmp.getWidth());
					AppUtility.log(TAG, "bFrameHeight(matrix):" + bBmp.getHeight());
					
					Paint mePaint1 = new Paint();
					mePaint1.setAlpha(255);
            		// The destination is the whole canvas, so the frame is stretched to it
            		// whatever aspect the scaling above kept; alpha 255 adds no extra
            		// transparency.
            		cvmePict.drawBitmap(bBmp, null, new Rect(0, 0, iWidth, iHeight), mePaint1);
            		break;
            	case 3:
            	case 4:
            		AppUtility.log(TAG, " - Add Frame Tpye Film");
                	bfBmpOpt = new BitmapFactory.Options();   
                	bfBmpOpt.inJustDecodeBounds = true;
                	// A portrait composite (both pictures vertical) gets top and bottom strips,
                	// any other case left and right strips. Bounds are read from the white variant
                	// even for the black frame, and the sample size is reused for both strips.
                	if(iOrientation[0] == iOrientation[1] && iOrientation[0] == VERTICAL)
                		bBmp = BitmapFactory.decodeResource(getResources(), R.drawable.frame_film_top_white,bfBmpOpt);
                	else
                		bBmp = BitmapFactory.decodeResource(getResources(), R.drawable.frame_film_left_white,bfBmpOpt);
                	int new_x1 = (int)Math.floor(((double) bfBmpOpt.outWidth / (double) iWidth));
                	int new_y1 = (int)Math.floor(((double) bfBmpOpt.outHeight /(double) iHeight));

                	bfBmpOpt.inJustDecodeBounds = false;
                	bfBmpOpt.inSampleSize = Math.min(new_x1,new_y1);
                	AppUtility.log(TAG, " - inSampleSize(frame):" + String.valueOf(bfBmpOpt.inSampleSize));
                	
                	//白
                	if(iFrameType == 3){
                    	if(iOrientation[0] == iOrientation[1] && iOrientation[0] == VERTICAL)
                    		bBmp = BitmapFactory.decodeResource(getResources(), R.drawable.frame_film_top_white,bfBmpOpt);
                    	else
                    		bBmp = BitmapFactory.decodeResource(getResources(), R.drawable.frame_film_left_white,bfBmpOpt);               		
                	}
                	//黒
                	else {
                    	if(iOrientation[0] == iOrientation[1] && iOrientation[0] == VERTICAL)
                    		bBmp = BitmapFactory.decodeResource(getResources(), R.drawable.frame_film_top_black,bfBmpOpt);
                    	else
                    		bBmp = BitmapFactory.decodeResource(getResources(), R.drawable.frame_film_left_black,bfBmpOpt);               		
                	}

    				// Fits the first strip inside the canvas keeping its aspect ratio; it is then
    				// drawn at the top across the canvas width with its scaled height, or at the
    				// left down the canvas height with its scaled width.
    				float scale1 = Math.min((float)iWidth/bBmp.getWidth(),
    				                        (float)iHeight/bBmp.getHeight());
					Matrix matrix1 = new Matrix();
					matrix1.postScale(scale1, scale1);
					bBmp = Bitmap.createBitmap(bBmp,
     						   				   0,
     						   				   0,
     						   				   bBmp.getWidth(),
     						   				   bBmp.getHeight(),
     						   				   matrix1,
     						   				   true);
					
					AppUtility.log(TAG, "bFrameWidth(matrix):"  + bBmp.getWidth());
					AppUtility.log(TAG, "bFrameHeight(matrix):" + bBmp.getHeight());
					
					Paint mePaint1_1 = new Paint();
					mePaint1_1.setAlpha(255);
                	//上または左の場所設定
            		if (iOrientation[0] == iOrientation[1] && iOrientation[0] == VERTICAL)
            			cvmePict.drawBitmap(bBmp, null, new Rect(0, 0, iWidth, bBmp.getHeight()), mePaint1_1);
            		else
            			cvmePict.drawBitmap(bBmp, null, new Rect(0, 0, bBmp.getWidth(), iHeight), mePaint1_1);
            		
            		//黒または白
            		if(iFrameType == 3){
                    	if(iOrientation[0] == iOrientation[1] && iOrientation[0] == VERTICAL)
                    		bBmp = BitmapFactory.decodeResource(getResources(), R.drawable.frame_film_bottom_white, bfBmpOpt);
                    	else
                    		bBmp = BitmapFactory.decodeResource(getResources(), R.drawable.frame_film_right_white, bfBmpOpt);               		
                	}
                	else {
                    	if(iOrientation[0] == iOrientation[1] && iOrientation[0] == VERTICAL)
                    		bBmp = BitmapFactory.decodeResource(getResources(), R.drawable.frame_film_bottom_black, bfBmpOpt);
                    	else
                    		bBmp = BitmapFactory.decodeResource(getResources(), R.drawable.frame_film_right_black, bfBmpOpt);               		
                	}
    				// The second strip reuses the first strip's matrix and sample size, then sits
    				// flush with the bottom or right edge using its own scaled height or width.
    				bBmp = Bitmap.createBitmap(bBmp,
     						   				   0,
     						   				   0,
     						   				   bBmp.getWidth(),
     						   				   bBmp.getHeight(),
     						   				   matrix1,
     						   				   true);
					
					AppUtility.log(TAG, "bFrameWidth(matrix):"  + bBmp.getWidth());
					AppUtility.log(TAG, "bFrameHeight(matrix):" + bBmp.getHeight());
                	//下または右の場所設定
            		if (iOrientation[0] == iOrientation[1] && iOrientation[0] == VERTICAL)
            			cvmePict.drawBitmap(bBmp, null, new Rect(0, iHeight - bBmp.getHeight(), iWidth, iHeight), mePaint1_1);
            		else
            			cvmePict.drawBitmap(bBmp, null, new Rect(iWidth - bBmp.getWidth(), 0, iWidth, iHeight), mePaint1_1);
            		break;
            	default:
            		break;
            	}	
            	// Frees the last intermediate bitmap: a film strip, the paper frame or, without a
            	// frame, the last scaled picture. The composite in createPictInfo is a separate
            	// bitmap and stays valid.
            	bBmp.recycle();
            	
            } catch (FileNotFoundException e) {
            	e.printStackTrace();
            	// A missing or unreadable picture leaves the composite null; the handler then
            	// shows a toast and finishes the activity.
            	createPictInfo.setPictureBmp(null);
            } catch (IOException e) {
            	e.printStackTrace();
            	createPictInfo.setPictureBmp(null);
            } finally {
            	// isImage still refers to the last stream opened, so a throw between opening and
            	// closing does not leave that stream open.
            	try {
            		if (isImage != null)
						isImage.close();
            	} catch (IOException e) {
            		e.printStackTrace();
            	}
            }
			// Sent even after a failure, because the handler decides between showing the picture
			// and closing the screen.
			imgHandler.sendEmptyMessage(0);
			// removeDialog dismisses the progress dialog and drops it, so the next showDialog
			// builds a new one through onCreateDialog.
			removeDialog(DIALOG_PRINT_EXEC);
    	}
    };
    
    /**
     * The handler is created with the activity on the main thread, so handleMessage runs there.
     * The message contents are ignored. A picture that could not be opened or decoded leaves no
     * composite, so the screen closes.
     */
    final private Handler imgHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
        	if (createPictInfo.getPictureBmp() != null)
        		ivImageView1.setImageBitmap(createPictInfo.getPictureBmp());
        	else {
        		Toast.makeText(getApplicationContext(), R.string.cannot_open_picture, Toast.LENGTH_SHORT).show();
        		finish();
        	}
        }
    };

    public void onClick(View v) {
    	AppUtility.log(TAG,"onClick");
    	AppUtility.log(TAG," - id:" + String.valueOf(v.getId()));
    	
    	ContentResolver conReslv;
    	
        switch (v.getId()) {
            case R.id.imageButton_save:
            	AppUtility.log(TAG," - Click Save Button");
            	// The saved flag prevents a second save of the same composite; it is cleared only
            	// when changed options produce a new composite.
            	if(!createPictInfo.getPictureSaveStatus()){
                	AppUtility.log(TAG," - Save Picture");
                	conReslv = getContentResolver();
                	createPictInfo.setPictureUri(BmpUtility.saveImageAsJpeg(conReslv, createPictInfo.getPictureBmp()));
                	createPictInfo.setPictureSaveStatus();
                	Toast.makeText(getApplicationContext(), R.string.exe_save_finish, Toast.LENGTH_SHORT).show();
            	}
            	else{
                	AppUtility.log(TAG," - Already Saved Picture");
                	Toast.makeText(getApplicationContext(), R.string.exe_save_already, Toast.LENGTH_SHORT).show();
            	}
                break;
            case R.id.imageButton_share:
    	    	AppUtility.log(TAG," - Click Share Button");
    	    	// A file is written only when there is no URI yet and nothing was saved; otherwise
    	    	// the existing URI is shared again.
    	    	if(createPictInfo.getPictureUri() == null && !createPictInfo.getPictureSaveStatus()){
    	    		// Auto-save writes a permanent JPEG and sets the flag, so a later Save press
    	    		// reports it as already saved. Without auto-save a temporary file is written
    	    		// and the flag stays false, so onActivityResult drops its URI after sharing.
    	    		if(bAutoSaveOption){
    	    			AppUtility.log(TAG," - Auto Save for Share");
                    	conReslv = getContentResolver();
                    	createPictInfo.setPictureUri(BmpUtility.saveImageAsJpeg(conReslv, createPictInfo.getPictureBmp()));
                    	createPictInfo.setPictureSaveStatus();
    	    			AppUtility.log(TAG, " - saveFile Uri = " + createPictInfo.getPictureUri());
    	    			Toast.makeText(getApplicationContext(), R.string.exe_save_share, Toast.LENGTH_SHORT).show();    
    	    		}
    	    		else{
    	    			AppUtility.log(TAG, " - No Save for Share");
                    	conReslv = getContentResolver();
                    	createPictInfo.setPictureUri(BmpUtility.saveImageAsTemp(conReslv, createPictInfo.getPictureBmp()));
    	    			AppUtility.log(TAG, " - tempFile Uri = " + createPictInfo.getPictureUri());
    	    		}
    	    	}
    	    	// Started for a result so that onActivityResult runs the REQUEST_SHARE cleanup
    	    	// when sharing returns.
    	    	Intent intent = new Intent();
    	    	intent.setAction(Intent.ACTION_SEND);
    	    	intent.setType("image/jpeg");
    	    	intent.putExtra(Intent.EXTRA_STREAM, createPictInfo.getPictureUri());
    	    	startActivityForResult(intent, REQUEST_SHARE);                	
            	break;
        }
    }

    public class ImageViewOnClick implements OnClickListener {
	    public void onClick(View v){
	    	AppUtility.log(TAG,"ImageViewOnClick");
	    	AppUtility.log(TAG," - id: " + String.valueOf(v.getId()));
	    	
	        switch (v.getId()){
	        case R.id.imageView1:
	        	AppUtility.log(TAG," - Click ImageView1");
	        	break;
	        }
	    }
	}
    
    /**
     * Builds the About dialog from the appinfo layout and shows the installed package's
     * versionName; if the package lookup fails the version text stays empty.
     */
    private void displayAppInfoDialog(Context context){
    	AppUtility.log(TAG, "displayAppInfoDialog");
    	String version = "";
    	
		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.appinfo,
				(ViewGroup) findViewById(R.id.ll_appinfo));    	
		
		try{
			String pn = context.getPackageName();
			PackageInfo pkg = context.getPackageManager().getPackageInfo(pn, PackageManager.GET_ACTIVITIES);

			version = "Version " + pkg.versionName;
		} catch (NameNotFoundException e) {
		}
		
		AppUtility.log(TAG, " - AppVersion:" + version);
		
		TextView textView = (TextView) layout.findViewById(R.id.appver);
		textView.setText(version);
		
		new AlertDialog.Builder(this)
				.setView(layout)
				.setTitle("About")
				.setPositiveButton("OK", null)
				.show();   	
    }
}
