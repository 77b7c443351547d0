/*
 * Main screen for choosing two pictures, previewing them and sending them on to
 * DPictureExecActivity. A picture comes into each of the two slots by tapping its view to open a
 * picker, or both come in at once, picked at random from the media store on a worker thread. The
 * static selPictInfo array holds each slot's URI, preview bitmap and flip flags. iSelectedViewId
 * records which view a pending picker result, context menu or editor result applies to, so it must
 * be set before those screens open. Worker results go to imgHandler, which draws on the UI thread,
 * and the array is kept across rotation through the retained non-configuration instance.
 */
package jp.velririx.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Random;

public class DPictureMainActivity extends Activity implements View.OnClickListener
{
	/**
	 * Reassigned on every onCreate from AppUtility.isDebuggable(this).
	 */
	public static boolean debugMode;

	private static String TAG = "dPicture";
		
	// 画像Array用
	public static final int PICTURE1 = 0;
	/**
	 * Indices into selPictInfo; index2ViewId and viewId2index map them to imageView1 and
	 * imageView2 in both directions.
	 */
	public static final int PICTURE2 = 1;
	
	/**
	 * Message codes for imgHandler, sent by the random-load thread and by loadThumbnailImage so
	 * that toasts and drawing happen on the UI thread.
	 */
	public static final int MSG_IMAGE_NOT_FOUND = 0;
	public static final int MSG_IMAGE_LOAD_FINISHED = 1;
	public static final int MSG_CANNOT_OPEN_PICTURE = 2;
	
	// アクティビティリクエスト識別ID
	public static final int REQUEST_SELECT_PICTURE = 0;
	/**
	 * onActivityResult only acts on REQUEST_SELECT_PICTURE and REQUEST_LAUNCH_EDITOR; results for
	 * the other codes fall through untouched.
	 */
	public static final int REQUEST_EXEC_MULTIPLEEXPOSURE = 1;
	public static final int REQUEST_SET_OPTIONS = 2;
	public static final int REQUEST_VIEW_GALLERY = 3;
	public static final int REQUEST_LAUNCH_EDITOR = 4;

	// 編集アプリケーション名（パッケージ名）の指定
	public static final String EDITOR_NAME = "com.adobe.psmobile";
	
	// ロードした写真情報
	private static PhotoInfo[] selPictInfo = new PhotoInfo[2];

	/**
	 * View id of the slot the current action targets. Click, context-menu and random-load code
	 * write it, and onActivityResult and onContextItemSelected read it later to choose the slot.
	 */
	private static int iSelectedViewId;
	
	/**
	 * Decode options and stream shared by both loadThumbnailImage overloads; each call replaces
	 * them.
	 */
	private static BitmapFactory.Options bfBmpOpt;
	private static InputStream imgIs;
	/**
	 * Decode target size, measured from imageView1 and used as the divisor for inSampleSize in
	 * both slots.
	 */
	private static int iIvWidth;
	private static int iIvHeight;
	
	private static ImageButton ibPrint;
	private static ImageButton ibRandomLoad;
	
	private static ImageView ivPict1;
	private static ImageView ivPict2;

	/**
	 * Posts rCloseDialog after a delay to close the title dialog.
	 */
	Handler handler = new Handler();
	
	private AlertDialog titleDialog;

	/**
	 * Dismisses only if still showing, so a dialog the user already closed is not touched. It acts
	 * on whatever titleDialog holds when it runs, which may be the About dialog if that was opened
	 * within the delay.
	 */
	Runnable rCloseDialog = new Runnable(){
		@Override
		public void run(){
			if (titleDialog.isShowing())
			{
				titleDialog.dismiss();
			}
		}
	};
	
	private ProgressDialog progressDialog;
	/**
	 * Id passed to showDialog, onCreateDialog and removeDialog for the random-load spinner.
	 */
	public static final int DIALOG_LOAD_RAMDOM = 0;
	
	/**
	 * Runs on the thread started by randomLoadImage. For each slot it picks an independent random
	 * media-store row, so both slots can get the same picture. It builds a content URI from the
	 * row's _ID, decodes a preview and clears the flips, then tells imgHandler to draw.
	 */
	private Runnable threadLoadRandom = new Runnable()
	{
		public void run()
		{	
			AppUtility.log(TAG, "threadLoadRandom");
			
			final Random rm = new Random();
			
			int iCnt;
			int iRandomNum;
			String sId;
			String sFilename;
			Cursor imgCursor;
			
			// Column order matters: getString(0) below reads the file path and getString(1) reads
			// the _ID.
			String[] sSelection = {MediaStore.Images.Media.DATA,MediaStore.Images.Media._ID};
			
			imgCursor = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					sSelection,     // Which columns to return
					null,       // Which rows to return (all rows)
					null,       // Selection arguments (none)
					null        // Ordering
					);
			iCnt = imgCursor.getCount();
			
			if(iCnt >= 1)
			{
				for(int ii=0; ii<2; ii++)
				{
					// nextInt(iCnt) yields 0..iCnt-1, always a valid cursor position; with 5
					// images it returns 0 to 4.
					iRandomNum = rm.nextInt(iCnt);
					imgCursor.moveToPosition(iRandomNum);
					sFilename = imgCursor.getString(0);
					sId = imgCursor.getString(1);
					
					selPictInfo[ii].setPictureUri(
							Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, sId));
					
					AppUtility.log(TAG, " - fileName[" + ii + "]:" + sFilename);
					
					// Set before decoding so that loadThumbnailImage's log shows the slot being
					// filled.
					iSelectedViewId = index2ViewId(ii);
					
					selPictInfo[ii].setPictureBmp(loadThumbnailImage(selPictInfo[ii].getPictureUri()));
					selPictInfo[ii].clearPictureFlipHorizontal();
					selPictInfo[ii].clearPictureFlipVertical();
				}
				// Views are not touched here; drawing is left to imgHandler on the UI thread.
				imgHandler.sendEmptyMessage(MSG_IMAGE_LOAD_FINISHED);
				removeDialog(DIALOG_LOAD_RAMDOM);
			}
			else
			{
				AppUtility.log(TAG, " - WRN No Image");
				imgHandler.sendEmptyMessage(MSG_IMAGE_NOT_FOUND);
				removeDialog(DIALOG_LOAD_RAMDOM);
			}
			imgCursor.close();
		}
	};
	
	/**
	 * Built during field initialisation on the main thread, so handleMessage runs on the main
	 * looper even when a worker sends the message.
	 */
	private Handler imgHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case MSG_IMAGE_NOT_FOUND:
					Toast.makeText(
							getApplicationContext(),
							R.string.image_not_found,
							Toast.LENGTH_SHORT).show();
				break;
				case MSG_IMAGE_LOAD_FINISHED:
					// Draws both slots and leaves iSelectedViewId at imageView2.
					iSelectedViewId = R.id.imageView1;
					drawBitmap2ImageView(
							selPictInfo[PICTURE1].getPictureBmp(),
							iSelectedViewId);
					iSelectedViewId = R.id.imageView2;
					drawBitmap2ImageView(
							selPictInfo[PICTURE2].getPictureBmp(),
							iSelectedViewId);
				break;
				case MSG_CANNOT_OPEN_PICTURE:
					Toast.makeText(
							getApplicationContext(), 
							R.string.cannot_open_picture,
							Toast.LENGTH_SHORT).show();
				break;
				default:break;
			}
		}
	};


	/**
	 * On first launch it builds empty slots, shows the timed title dialog and deletes the temp
	 * file. After a recreation it takes back the retained array and redraws each slot that already
	 * has a URI.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		debugMode = AppUtility.isDebuggable(this);
		
		setContentView(R.layout.main);
		setListener();
		
		// 回転切り替え時の状態を復帰する
		selPictInfo = (PhotoInfo[])getLastNonConfigurationInstance();
		
		// Null on a fresh start; non-null when onRetainNonConfigurationInstance handed the array
		// over from the previous instance.
		if (selPictInfo == null)
		{
			AppUtility.log(TAG, "onCreate First");
			selPictInfo = new PhotoInfo[2];
			for (int i=0; i<2; i++)
			{
				selPictInfo[i] = new PhotoInfo();
			}
			displayTitleDialog();
			
			BmpUtility.deleteTempFile();			
		}
		else
		{
			int saveViewId;
			
			AppUtility.log(TAG, "onCreate Rotation Screan");
			AppUtility.log(TAG, " - save URI1 =  " + selPictInfo[PICTURE1].getPictureUri());
			AppUtility.log(TAG, " - save URI2 =  " + selPictInfo[PICTURE2].getPictureUri());
			
			// The draws overwrite iSelectedViewId, so it is saved and restored to keep the target
			// of a result still pending from before the recreation.
			saveViewId = iSelectedViewId;
			if (selPictInfo[PICTURE1].getPictureUri() != null)
			{
				iSelectedViewId = R.id.imageView1;
				drawBitmap2ImageView(
						selPictInfo[PICTURE1].getPictureBmp(),
						iSelectedViewId);
			}
			if (selPictInfo[PICTURE2].getPictureUri() != null)
			{
				iSelectedViewId = R.id.imageView2;
				drawBitmap2ImageView(
						selPictInfo[PICTURE2].getPictureBmp(),
						iSelectedViewId);
			}
			iSelectedViewId = saveViewId;
		}
		
	}
	
	/**
	 * View sizes are only known once layout is done, so the decode target size is taken here from
	 * imageView1 each time focus changes.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		
		AppUtility.log(TAG, "onWindowFocusChanged");
		
		iIvWidth = findViewById(R.id.imageView1).getWidth();
		iIvHeight = findViewById(R.id.imageView1).getHeight();
		
		AppUtility.log(TAG, " - iIvWidth:" + iIvWidth);
		AppUtility.log(TAG, " - iIvWidth:" + iIvHeight);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		AppUtility.log(TAG, "onStart");
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		AppUtility.log(TAG, "onPause");
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		AppUtility.log(TAG, "onDestroy");
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		AppUtility.log(TAG, "onResume");
	}
	@Override
	public void onRestart()
	{
		super.onRestart();
		AppUtility.log(TAG, "onRestart");
	}
	@Override
	public void onStop()
	{
		super.onStop();
		AppUtility.log(TAG, "onStop");
	}
	
	/**
	 * Called instead of recreation when the activity handles the change itself. It inflates the
	 * layout again, so listeners must be rebound and the stored bitmaps redrawn into the new
	 * views; iSelectedViewId is left at the last slot drawn.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.main);
		setListener();
		
		AppUtility.log(TAG, "oCC");
		AppUtility.log(TAG, " - save URI1 =  " + selPictInfo[PICTURE1].getPictureUri());
		AppUtility.log(TAG, " - save URI2 =  " + selPictInfo[PICTURE2].getPictureUri());

		if (selPictInfo[PICTURE1].getPictureUri() != null)
		{
			iSelectedViewId = R.id.imageView1;
			drawBitmap2ImageView(
					selPictInfo[PICTURE1].getPictureBmp(),
					iSelectedViewId);
		}
		if (selPictInfo[PICTURE2].getPictureUri() != null)
		{
			iSelectedViewId = R.id.imageView2;
			drawBitmap2ImageView(
					selPictInfo[PICTURE2].getPictureBmp(),
					iSelectedViewId);
		}
	}
	
	/**
	 * Must follow every setContentView, because the new layout replaces the views the static
	 * fields point to. Both picture views share one click class and are registered for long-press
	 * context menus.
	 */
	public void setListener()
	{
		ivPict1 = (ImageView)findViewById(R.id.imageView1);
		ivPict1.setOnClickListener(new ImageViewOnClick());
		registerForContextMenu(ivPict1);
		
		ivPict2 = (ImageView)findViewById(R.id.imageView2);
		ivPict2.setOnClickListener(new ImageViewOnClick());
		registerForContextMenu(ivPict2);
		
		ibPrint = (ImageButton)findViewById(R.id.imageButton_print);
		ibPrint.setOnClickListener(this);
		
		ibRandomLoad = (ImageButton)findViewById(R.id.imageButton_load);
		ibRandomLoad.setOnClickListener(this);
	}
	
	/**
	 * Records the tapped view and opens an image picker; onActivityResult fills that slot under
	 * REQUEST_SELECT_PICTURE.
	 */
	public class ImageViewOnClick implements View.OnClickListener
	{
		public void onClick(View v)
		{
			AppUtility.log(TAG, "ImageViewOnClick");
			
			switch(v.getId())
			{
				case R.id.imageView1:
				case R.id.imageView2:
					iSelectedViewId = v.getId();
					AppUtility.log(TAG, " - Id = " + iSelectedViewId);
					
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType("image/*");
					startActivityForResult(intent, REQUEST_SELECT_PICTURE);
					break;
				default:break;
			}
		}
	}

    /**
     * The array returned here comes back from getLastNonConfigurationInstance in the next
     * onCreate.
     */
    @Override
	public Object onRetainNonConfigurationInstance()
	{
		return selPictInfo;
	}

    /** Create the option menu. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// MENU_ID2 and MENU_ID4 also appear in the context menu with other meanings; which
		// callback receives the item tells them apart.
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_ID2, 0, R.string.Option).setIcon(android.R.drawable.ic_menu_manage);
		menu.add(0, MENU_ID4, 0, R.string.About).setIcon(android.R.drawable.ic_menu_info_details);
		return true;
	}

	/**
	 * MENU_ID1 is never added to a menu; only onContextItemSelected's switch mentions it.
	 */
	private static final int MENU_ID1 = 1;
	private static final int MENU_ID2 = 2;
	private static final int MENU_ID3 = 3;
	private static final int MENU_ID4 = 4;
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		// メニュー選択時の処理が増えるようなら，ここにcaseとして追記する．
		switch( item.getItemId() ) {
			case MENU_ID2: {
				Intent intent = new Intent( getApplicationContext(), OptionMenuActivity.class );
				startActivityForResult( intent, REQUEST_SET_OPTIONS );
				break;
			}
			case MENU_ID4: {
				displayAppInfoDialog(this);
				break;
			}
		}
		// Returns false whatever item was handled.
		return false;
	}

	/**
	 * Returning before any item is added leaves the menu empty, so a long press on an empty slot
	 * shows nothing. The edit item is added only when checkAppExists finds EDITOR_NAME.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu cMenu, View v, ContextMenu.ContextMenuInfo cMenuInfo)
	{
		// 選択されたViewIdの取得
		iSelectedViewId = v.getId();
		
		// 選択した写真の有無を確認
		// 写真が無ければContextMenuは表示しない
		switch(iSelectedViewId)
		{
			case R.id.imageView1:
				if(selPictInfo[PICTURE1].getPictureUri() == null)
				{
					return;
				}
			break;
			case R.id.imageView2:
				if(selPictInfo[PICTURE2].getPictureUri() == null)
				{
					return;
				}
			break;
			default:break;
		}
		
		cMenu.setHeaderTitle(R.string.context_menu_title);
		cMenu.add(0, MENU_ID2, 0, R.string.context_menu_Horizontal);
		cMenu.add(0, MENU_ID3, 0, R.string.context_menu_vertical);
		// 編集アプリがインストールされていれば編集を追加
		if(checkAppExists(EDITOR_NAME))
		{
			cMenu.add(0, MENU_ID4, 0, R.string.context_menu_edit);
		}
		super.onCreateContextMenu(cMenu, v, cMenuInfo);
	}
	
	/**
	 * Maps iSelectedViewId, set when the menu was built, to a slot, defaulting to PICTURE1. A flip
	 * toggles the stored flag and replaces the stored bitmap with a flipped copy, so flipping
	 * twice restores both the image and the flag.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem mItem)
	{
		AppUtility.log(TAG, "onContextItemSelected");
		
		int iPictId = PICTURE1;
		
		switch(iSelectedViewId)
		{
			case R.id.imageView1:
				iPictId = PICTURE1;
			break;
			case R.id.imageView2:
				iPictId = PICTURE2;
			break;
			default:break;
		}
		
		AppUtility.log(TAG, " - viewid:" + iPictId);
		
		Bitmap holiBmp;
		
		switch(mItem.getItemId())
		{
			case MENU_ID1:
				AppUtility.log(TAG, " - Select Spin");
			break;
			case MENU_ID2:
				AppUtility.log(TAG, " - Select Flip Holizontal");
				
				// 左右反転状態を保存
				selPictInfo[iPictId].togglePictureFlipHorizontal();
				
				// 左右反転のBitmapを取得
				holiBmp = BmpUtility.flipHolizontalBmp(selPictInfo[iPictId].getPictureBmp());
				selPictInfo[iPictId].setPictureBmp(holiBmp);
				// ImageViewに描画
				drawBitmap2ImageView(selPictInfo[iPictId].getPictureBmp(), iSelectedViewId);
			break;
			case MENU_ID3:
				AppUtility.log(TAG, " - Select Flip Vertical");
				
				// 垂直軸反転状態を保存
				selPictInfo[iPictId].togglePictureFlipVertical();
				holiBmp = BmpUtility.flipVerticalBmp(selPictInfo[iPictId].getPictureBmp());
				selPictInfo[iPictId].setPictureBmp(holiBmp);
				// ImageViewに描画
				drawBitmap2ImageView(selPictInfo[iPictId].getPictureBmp(), iSelectedViewId);
			break;
			case MENU_ID4:
				AppUtility.log(TAG, " - Select Launch Editor");
				
				Intent intent = new Intent();
				// Actionの指定
				intent.setAction(Intent.ACTION_EDIT);
				// dataとMimeTypeの指定
				intent.setDataAndType(
						selPictInfo[iPictId].getPictureUri(),
						"image/*");
				
				try
				{
					// ACTION_EDIT with the slot's URI; if no activity answers, the catch shows a
					// toast instead.
					startActivityForResult(intent, REQUEST_LAUNCH_EDITOR);
				}
				catch(ActivityNotFoundException e)
				{
					Toast.makeText(
							getApplicationContext(),
							R.string.install_app_before,
							Toast.LENGTH_SHORT).show();
				}
			break;
			default:break;
		}
		return false;
	}
	
	/**
	 * Handles the two image buttons; the picture views use ImageViewOnClick instead.
	 */
	@Override
	public void onClick(View v)
	{
		AppUtility.log(TAG, "onClick id:" + v.getId());
		
		if(v == ibPrint)
		{
			AppUtility.log(TAG, " - Click Print");
			
			// Both slots need a URI before the next screen opens; otherwise only a toast is shown.
			if((selPictInfo[PICTURE1].getPictureUri() == null) ||
					(selPictInfo[PICTURE2].getPictureUri() == null))
			{
				// 画像が全て選択されていなければ処理しない
				Toast.makeText(
						getApplicationContext(),
						R.string.exe_print_before,
						Toast.LENGTH_SHORT).show();
			}
			else
			{
				Intent intent = new Intent(
						getApplicationContext(),
						DPictureExecActivity.class);

				// Extra keys the receiving activity reads: URI, horizontal flag and vertical flag
				// per slot, suffixed 1 and 2.
				intent.putExtra("PHOTO_URI1", selPictInfo[PICTURE1].getPictureUri());
				intent.putExtra("PHOTO_URI2", selPictInfo[PICTURE2].getPictureUri());
				
				intent.putExtra("PHOTO_HORIZONTAL1", selPictInfo[PICTURE1].getPictureFlipHorizontal());
				intent.putExtra("PHOTO_HORIZONTAL2", selPictInfo[PICTURE2].getPictureFlipHorizontal());
				
				intent.putExtra("PHOTO_VERTICAL1", selPictInfo[PICTURE1].getPictureFlipVertical());
				intent.putExtra("PHOTO_VERTICAL2", selPictInfo[PICTURE2].getPictureFlipVertical());
				
				startActivityForResult(intent, REQUEST_EXEC_MULTIPLEEXPOSURE);
			}
		}
		else if(v == ibRandomLoad)
		{
			AppUtility.log(TAG, " - Click Random Load");
			randomLoadImage();
		}
	}
    
    /**
     * Picker and editor results are handled the same way: decode a preview of the returned URI,
     * draw it into iSelectedViewId, store URI and bitmap, and clear both flips because a newly
     * chosen image starts unflipped.
     */
    @Override
    protected void onActivityResult(
    		int iReqCode,
    		int iResCode,
    		Intent intentData)
    {
    	super.onActivityResult(iReqCode, iResCode, intentData);
    	AppUtility.log(TAG, "onActivityResult");
    	AppUtility.log(TAG, " - reqCode:" + iReqCode);
    	AppUtility.log(TAG, " - resCode:" + iResCode);
    	AppUtility.log(TAG, " - data: " + intentData);
    	AppUtility.log(TAG, " - view: " + iSelectedViewId);

    	Uri photoUri;
    	Bitmap loadBitmap;
    	
    	if(iReqCode == REQUEST_SELECT_PICTURE)
    	{
    		if(iResCode == RESULT_OK)
    		{
    			if(intentData != null)
    			{
    				photoUri = intentData.getData();
    				AppUtility.log(TAG, " - photoUri:" + photoUri);
    				
    				loadBitmap = loadThumbnailImage(photoUri);
    				drawBitmap2ImageView(loadBitmap, iSelectedViewId);

    				switch(iSelectedViewId)
    				{
    					case R.id.imageView1:
    						selPictInfo[PICTURE1].setPictureUri(photoUri);
    						selPictInfo[PICTURE1].setPictureBmp(loadBitmap);
    						selPictInfo[PICTURE1].clearPictureFlipHorizontal();
    						selPictInfo[PICTURE1].clearPictureFlipVertical();
    					break;
    					case R.id.imageView2:
    						selPictInfo[PICTURE2].setPictureUri(photoUri);
    						selPictInfo[PICTURE2].setPictureBmp(loadBitmap);
    						selPictInfo[PICTURE2].clearPictureFlipHorizontal();
    						selPictInfo[PICTURE2].clearPictureFlipVertical();
    					break;
    					default:break;
    				}
    			}
    		}
    	}
    	else if (iReqCode == REQUEST_LAUNCH_EDITOR)
    	{
    		if(iResCode == RESULT_OK)
    		{
    			if(intentData != null)
    			{
    			photoUri = intentData.getData();
    			AppUtility.log(TAG, " - editPhotoUri:" + photoUri);
				
				loadBitmap = loadThumbnailImage(photoUri);
				drawBitmap2ImageView(loadBitmap, iSelectedViewId);

				switch(iSelectedViewId)
				{
					case R.id.imageView1:
						selPictInfo[PICTURE1].setPictureUri(photoUri);
						selPictInfo[PICTURE1].setPictureBmp(loadBitmap);
						selPictInfo[PICTURE1].clearPictureFlipHorizontal();
						selPictInfo[PICTURE1].clearPictureFlipVertical();
					break;
					case R.id.imageView2:
						selPictInfo[PICTURE2].setPictureUri(photoUri);
						selPictInfo[PICTURE2].setPictureBmp(loadBitmap);
						selPictInfo[PICTURE2].clearPictureFlipHorizontal();
						selPictInfo[PICTURE2].clearPictureFlipVertical();
					break;
					default:break;
				}
    			}
    		}
    		else
    		{
    			AppUtility.log(TAG, " - editPhoto Cancel by user ");
    		}
    	}
    }

    /**
     * Decodes in two passes: a bounds-only pass reads outWidth and outHeight, then inSampleSize is
     * the larger of the integer ratios image/view per axis. For 3264x2448 into 480x360 both ratios
     * are 6; the decoder rounds that down to 4, giving 816x612. A null URI yields the p1 drawable,
     * and a failed or unopenable decode yields couldnotopen plus a toast message.
     */
    public Bitmap loadThumbnailImage(Uri photoUri)
    {
    	Bitmap loadBitmap = null;
    	ContentResolver conReslv = getContentResolver();

    	AppUtility.log(TAG, "loadThumbnailImage(Uri)");
    	AppUtility.log(TAG, " - viewId: " + iSelectedViewId);
    	AppUtility.log(TAG, " - uri   : " + photoUri);
    	if(photoUri != null)
    	{
    		try
    		{

    			bfBmpOpt = new BitmapFactory.Options();
    			bfBmpOpt.inJustDecodeBounds = true;
    			
    			imgIs = conReslv.openInputStream(photoUri);
    			// With inJustDecodeBounds set this returns null and only fills the out fields; the
    			// stream is used up, so it is reopened for the real decode.
    			loadBitmap = BitmapFactory.decodeStream(imgIs, null, bfBmpOpt);
    			imgIs.close();

    			AppUtility.log(TAG, " - imageView Width:" + iIvWidth + " Height:" + iIvHeight);
    			
    			// A size of 0 would make the divisions below throw, so the view is measured again
    			// and any dimension still zero falls back to 480 or 360.
    			if((iIvWidth == 0) || (iIvHeight == 0))
    			{
    				AppUtility.log(TAG, " - WRN Width or Height is zero");
    				setImageViewSize();
    				if(iIvWidth == 0)
    				{
    					iIvWidth = 480;
    					AppUtility.log(TAG, " - WRN Width set for 480(default)");
    				}
    				if(iIvHeight == 0)
    				{
    					iIvHeight = 360;
    					AppUtility.log(TAG, " - WRN Height set for 360(default)");
    				}
    			}

    			// Integer division: an image smaller than the view gives 0, which the decoder
    			// treats as 1, so it decodes at full size.
    			int new_x = bfBmpOpt.outWidth / iIvWidth;
    			int new_y = bfBmpOpt.outHeight / iIvHeight;
    			
    			bfBmpOpt.inJustDecodeBounds = false;
    			bfBmpOpt.inSampleSize = Math.max(new_x, new_y);
    			AppUtility.log(TAG, " - inSampleSize:" + String.valueOf(bfBmpOpt.inSampleSize));

    			imgIs = conReslv.openInputStream(photoUri);
    			loadBitmap = BitmapFactory.decodeStream(imgIs, null, bfBmpOpt);
    			imgIs.close();
    			
    			if (loadBitmap != null)
    			{
    				AppUtility.log(TAG, " - loadBmp.width:" + loadBitmap.getWidth());
    				AppUtility.log(TAG, " - loadBmp.height:" + loadBitmap.getHeight());
				}
			else
			{
				AppUtility.log(TAG, " - loadBmp is Failed. then load Default Resource");
						// Sent as a message so the toast appears on the UI thread even when the
						// random-load worker is the caller.
						imgHandler.sendEmptyMessage(MSG_CANNOT_OPEN_PICTURE);
				// デコードに失敗した場合、デフォルトを表示させる
				bfBmpOpt.inJustDecodeBounds = false;
						loadBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.couldnotopen);
    			}
    		}
    		catch (FileNotFoundException e)
    		{
    			e.printStackTrace();
    			// A picture that cannot be opened is shown like one that cannot be decoded.
    			imgHandler.sendEmptyMessage(MSG_CANNOT_OPEN_PICTURE);
    			loadBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.couldnotopen);
    		}
    		catch (IOException e)
    		{
    			// loadBitmap keeps whatever value it had when the IOException was thrown.
    			e.printStackTrace();
    		}
    		finally
    		{
    			// Covers the exception paths, where the inline close was skipped.
    			try
    			{
    				if (imgIs != null)
    				{
    					imgIs.close();
    				}
    			}
    			catch (IOException e)
    			{
    				e.printStackTrace();
    			}
    		}
    	}
    	else
    	{
    		//現在はデフォルトの画像をデコードしておく
			loadBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.p1);
    	}
    	
    	return loadBitmap;
    }
    
    /**
     * Same two-pass sampling as the Uri overload, but via decodeFile with no zero-size fallback,
     * so iIvWidth and iIvHeight must already be non-zero. It also shows a toast each time.
     */
    public Bitmap loadThumbnailImage(String filepath)
    {
    	Bitmap loadBitmap;
    	
    	AppUtility.log(TAG, "loadThumbnailImage(filepath)");
    	AppUtility.log(TAG, " - viewId: " + iSelectedViewId);
    	AppUtility.log(TAG, " - filepath: " + filepath);
    	
    	Toast.makeText(this, " loadThumbnailImage", Toast.LENGTH_SHORT).show();

		bfBmpOpt = new BitmapFactory.Options();
		bfBmpOpt.inJustDecodeBounds = true;
    	BitmapFactory.decodeFile(filepath, bfBmpOpt);

    	int new_x = bfBmpOpt.outWidth / iIvWidth;
    	int new_y = bfBmpOpt.outHeight / iIvHeight;
    	
    	bfBmpOpt.inJustDecodeBounds = false;
    	bfBmpOpt.inSampleSize = Math.max(new_x, new_y);
    	AppUtility.log(TAG, " - inSampleSize:" + String.valueOf(bfBmpOpt.inSampleSize));

    	loadBitmap = BitmapFactory.decodeFile(filepath, bfBmpOpt);
    	AppUtility.log(TAG, " - loadBmp.width:" + loadBitmap.getWidth());
    	AppUtility.log(TAG, " - loadBmp.height:" + loadBitmap.getHeight());
    	
    	return loadBitmap;
    }
	
    /**
     * Ids other than the two picture views are ignored.
     */
    public void drawBitmap2ImageView(Bitmap bmp, int iViewId)
    {
    	switch(iViewId)
    	{
    		case R.id.imageView1:
    			ivPict1.setImageBitmap(bmp);
    		break;
    		case R.id.imageView2:
    			ivPict2.setImageBitmap(bmp);
    		break;
    		default:break;
    	}
    }

    /**
     * Only DIALOG_LOAD_RAMDOM builds a new spinner dialog; any other id returns the progressDialog
     * field as it stands.
     */
    @Override
	protected Dialog onCreateDialog(int id)
	{
    	switch(id)
    	{
    		case DIALOG_LOAD_RAMDOM:
    			progressDialog = new ProgressDialog(this);
    			progressDialog.setMessage(getString(R.string.sel_pict_random));
    			progressDialog.setIndeterminate(false);
    			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		break;
    		default:break;
    	}
    	return progressDialog;
    }
    
    /**
     * The spinner is shown on the UI thread before the worker starts; the worker removes it on
     * both its success and empty paths.
     */
    private void randomLoadImage()
    {
    	// 進捗ダイアログを表示
    	showDialog(DIALOG_LOAD_RAMDOM);
    	// バックグランドでMediaDBのUriを取得する
    	new Thread(threadLoadRandom).start();
    }
    
    /**
     * Shows the About dialog with the package's versionName; the text stays empty if the package
     * lookup throws. The dialog is stored in titleDialog, the same field rCloseDialog dismisses.
     */
    private void displayAppInfoDialog(Context context)
    {
    	AppUtility.log(TAG, "displayAppinfoDialog");
    	LayoutInflater inflater = LayoutInflater.from(this);
    	final View layout = inflater.inflate(R.layout.appinfo,
    					(ViewGroup) findViewById(R.id.ll_appinfo));

    	String appVersion = "";
    	try
    	{
    		// アプリのバージョン情報を取得
    		appVersion = "Version " + context.getPackageManager().getPackageInfo(
    										context.getPackageName(),
    							  PackageManager.GET_ACTIVITIES)
    						.versionName;
    	}
    	catch (PackageManager.NameNotFoundException e)
    	{
    	}
    	
    	AppUtility.log(TAG, " - AppVersion:" + appVersion);
    	
    	TextView textView = (TextView)layout.findViewById(R.id.appver);
    	textView.setText(appVersion);

    	titleDialog = new AlertDialog.Builder(this)
    				.setView(layout)
    				.setTitle("About")
    				.setPositiveButton("OK", null)
    				.show();
    }

    /**
     * Splash shown on first launch, closed by rCloseDialog 2000 ms later unless already dismissed.
     */
    private void displayTitleDialog()
    {
    	LayoutInflater inflater = LayoutInflater.from(this);
    	final View layout = inflater.inflate(R.layout.apptitle,
    					(ViewGroup) findViewById(R.id.ll_apptitle));

    	titleDialog = new AlertDialog.Builder(this)
    				.setView(layout)
    				.show();
    	handler.postDelayed(rCloseDialog, 2000);
    }
    
	/**
	 * Linear scan of installed applications, comparing each entry's processName rather than its
	 * packageName with the given name.
	 */
	private boolean checkAppExists(String sPackageName)
	{
		boolean bRet = false;
		
		PackageManager pm = this.getPackageManager();
		List<ApplicationInfo> applications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		
		for (ApplicationInfo info : applications)
		{
			if (sPackageName.equals(info.processName))
			{
				bRet = true;
				break;
			}
		}
		return bRet;
	}

	/**
	 * Same measurement as onWindowFocusChanged; both values are 0 if layout has not run yet.
	 */
	public void setImageViewSize()
	{
		// ImageViewのSizeを取得
		AppUtility.log(TAG, "setImageViewSize");
		
		iIvWidth = findViewById(R.id.imageView1).getWidth();
		iIvHeight = findViewById(R.id.imageView1).getHeight();
		AppUtility.log(TAG, " - iIvWidth:" + iIvWidth);
		AppUtility.log(TAG, " - iIvWidth:" + iIvHeight);
	}
	
	/**
	 * Unknown indices map to imageView1.
	 */
	private int index2ViewId(int index)
	{
		int res;
		switch(index)
		{
			case PICTURE1:
				res = R.id.imageView1;
			break;
			case PICTURE2:
				res = R.id.imageView2;
			break;
			default:
				res = R.id.imageView1;
			break;
		}
		return res;
	}

	/**
	 * Inverse of index2ViewId; unknown ids map to PICTURE1.
	 */
	@SuppressWarnings("unused")
	private int viewId2index(int viewId)
	{
		int res;
		switch(viewId)
		{
			case R.id.imageView1:
				res = PICTURE1;
				break;
			case R.id.imageView2:
				res = PICTURE2;
				break;
			default:
				res = PICTURE1;
				break;
		}
		return res;
	}
}
