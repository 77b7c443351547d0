/*
 * Saves bitmaps as JPEG files, registers them with MediaStore, deletes images and temporary files,
 * and builds flipped or rotated copies. The short save methods make a timestamped name and pass it
 * to the six-argument versions. Those create the directory and write the file only if it is new.
 * The camera save then inserts a MediaStore row, while the temp save returns a file Uri.
 * Transforms reuse the static editBmp, canvas and matrix fields, replacing them on each call, and
 * orientation is coded 0 for vertical and 1 for horizontal.
 */
package jp.velririx.android;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** 
 * 画像ファイルのファイル操作が集まったクラス
 * 保存／削除／取得ＵＲＩの取得などです
 */
public class BmpUtility {
private static final String TAG = "BmpUtility";
private static Bitmap editBmp;
private static Canvas canvas;
private static Matrix matrix;
private static final String SAVE_DIR = "DCIM/Camera";
private static final String TEMP_DIR = "data/.dPicture";

// ＪＰＥＧファイルの保存先
private static final Uri IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
/**
 * Both paths are built once, when the class loads, from the external storage root.
 */
private static final String SAVE_PATH = Environment.getExternalStorageDirectory().toString() + "/" + SAVE_DIR;
private static final String TEMP_PATH = Environment.getExternalStorageDirectory().toString() + "/" + TEMP_DIR;

private static final int VERTICAL = 0;	//0:縦向き
private static final int HORIZONTAL = 1;//1:横向き
/**
 * デバイス上のＪＰＥＧファイルを削除
 * @param cr: ＤＢ内容啓示
 * @param path: 削除したいＪＰＥＧファイルの場所
 * 
 * @return 0: 正常
 */
public static int deleteImagefromCamera(ContentResolver cr, Uri path) 
{
	AppUtility.log(TAG, "deleteImagefromCamera");
	Cursor c;
	// The query only supplies a count for the log; the delete targets the same Uri, and its result
	// is not returned, so a completed call yields 0.
	c = cr.query(path, null, null, null, null);

	int cnt = c.getCount();
	AppUtility.log(TAG, " - delete image num:" + cnt + " URI:" + path);
	
	c.moveToFirst();
	cr.delete(path, null, null);
	c.close();
	return 0;
}
/**
 * 一時ファイルを削除<br>
 * 再帰処理
 * @param dir: ファイルまたはディレクトリ
 * @return true：正常
 * @return false：異常
 */
public static boolean deleteTempFile(File dir){
	boolean res = true; // 終了フラグ
	
	AppUtility.log(TAG, "deleteTempFile");
	// Depth-first: each child is deleted before its parent, and the first failed deletion stops
	// the walk and returns false.
	if(dir.isDirectory()){
		String[] dirFiles = dir.list();
		for(int i = 0; i < dirFiles.length; i++){
			res = deleteTempFile(new File(dir, dirFiles[i]));
			if(res == false) return false;
		}
	}
	return(dir.delete());
}
public static boolean deleteTempFile(){
	boolean res = true; // 終了フラグ
	// Applies the same walk to TEMP_PATH, then removes that directory itself; if it is absent,
	// delete returns false.
	File dir = new File(TEMP_PATH);
	if(dir.isDirectory()){
		String[] dirFiles = dir.list();
		for(int i = 0; i < dirFiles.length; i++){
			res = deleteTempFile(new File(dir, dirFiles[i]));
			if(res == false) return false;
		}
	}
	return(dir.delete());
}

// ＪＰＥＧファイルの名前生成
/**
 * 名前を生成
 * @param dateTaken: EPOCHタイム（ミリ秒）
 * @return yyyyMMdd_kkmmss:で表現された名前
 */
private static String createName(long dateTaken) 
{
	//補足：yyyyはyearの略
	//補足：kkは時間の略
	return DateFormat.format("yyyyMMdd_kkmmss", dateTaken).toString();
}

/**
 * Canvasを使って回転処理
 * @param sBmp: 画像のビットマップリソース
 * @param angle: 回転角度
 */
public static Bitmap rotateBmp(Bitmap sBmp, int angle)
{
	AppUtility.log(TAG, "rotateBmp");
	AppUtility.log(TAG, " - angle:" + angle);
	// The target swaps width and height. For angle 90, the source drawn at (0,-h)..(w,0) lands on
	// (h,0)..(0,w), so a 400x300 source fills the 300x400 target exactly.
	int w = sBmp.getWidth();
	int h = sBmp.getHeight();
	editBmp = Bitmap.createBitmap(h,w,Bitmap.Config.ARGB_8888);
	//縦と横を入れ替えたビットマップに描画する
	canvas = new Canvas(editBmp);
	canvas.rotate(angle, 0, 0);
	canvas.drawBitmap(sBmp, 0, -h, null);
	return editBmp;
}
//左右反転
/**
 * Matrixを使って左右反転処理
 * @param sBmp: 画像のビットマップリソース
 */
public static Bitmap flipHolizontalBmp(Bitmap sBmp)
{
	int w = sBmp.getWidth();
	int h = sBmp.getHeight();
	AppUtility.log(TAG, "flipHorizontal");
	AppUtility.log(TAG, " - width:" + w + " height:" + h);
	// RGB_565 keeps no alpha channel from the source.
	editBmp = Bitmap.createBitmap(w,h,Bitmap.Config.RGB_565);
	canvas = new Canvas(editBmp);
	matrix = new Matrix();
	// Translating after the -1 x-scale maps x to w - x: with w = 100, a pixel at x = 10 lands at x
	// = 90, inside the bitmap.
	matrix.setTranslate(w, 0);
	matrix.preScale(-1, 1);
	canvas.drawBitmap(sBmp, matrix, null);
	return editBmp;
}
//上下反転
public static Bitmap flipVerticalBmp(Bitmap sBmp)
{
	int w = sBmp.getWidth();
	int h = sBmp.getHeight();
	AppUtility.log(TAG, "flipVertical");
	AppUtility.log(TAG, " - width:" + w + " height:" + h);
	editBmp = Bitmap.createBitmap(w,h,Bitmap.Config.RGB_565);
	canvas = new Canvas(editBmp);
	matrix = new Matrix();
	// Same on the y axis: y becomes h - y, so with h = 200 the top edge moves to y = 200.
	matrix.setTranslate(0, h);
	matrix.preScale(1, -1);
	canvas.drawBitmap(sBmp, matrix, null);
	return editBmp;
}
// 撮影時の向きを判定して返す
/**
 * 画像の縦横を判定<br/>
 * 正方形は横向きと判定する
 * @param width: 画像の横幅
 * @param height: 画像の縦幅
 * @see #HORIZONTAL	横向き
 * @see #VERTICAL	縦向き
 * @return 1：横向き
 * @return 0：縦向き
 */
public static int checkOrientation(int width, int height)
{
	AppUtility.log(TAG, "checkOrientation");
	AppUtility.log(TAG, " - width:" + width + " height:" + height);
	int result;
	// Example: 640x480 gives 1, 480x640 gives 0, and 500x500 gives 1, since a square counts as
	// horizontal.
	if(width > height) //横向き
	{
		result=HORIZONTAL;
	} else if (height>width) //縦向き
	{
		result = VERTICAL;
	} else {
		//正方形
		result = HORIZONTAL;
	}
	AppUtility.log(TAG, " - result:" + result);
	return result;
}
// 向きの比較を行って回転処理が必要かをreturnする
/**
 * 二つの画像の向きを比較して回転が必要かを判定
 * @param ori1: 画像Aの状態
 * @param ori2: 画像Bの状態
 * @see #HORIZONTAL	横向き
 * @see #VERTICAL	縦向き
 * @return true：回転が必要
 * @return false：回転が必要ない
 */
public static boolean checkRotation(int ori1, int ori2)
{
	AppUtility.log(TAG, "checkRotation");
	AppUtility.log(TAG, " - ori1:" + ori1 + " ori2:" + ori2);
	boolean result;
	// True only when one value is HORIZONTAL and the other VERTICAL; any value other than 0 or 1
	// reaches the last branch and yields false.
	if
		(ori1 == VERTICAL && ori2 == VERTICAL
				||ori1 == HORIZONTAL && ori2 == HORIZONTAL 
	){
		result = false;				//回転不要
	} else
	if
		(ori1 == HORIZONTAL && ori2 == VERTICAL
				||ori1 == VERTICAL && ori2 == HORIZONTAL 
	){
		result = true;				//回転必要
	} else {		
		result = false;				//他、回転不要
	}

	AppUtility.log(TAG, " - result:" + result);
	return result;
}
	/**
	 * ＪＰＥＧファイルの保存
	 * @param cr ＤＢ内容啓示
	 * @param bBmp 保存するビットマップ
	 * @return uri: 保存したＪＰＥＧファイルのアドレス
	 * @return null: 問題発生
	 */
	public static Uri saveImageAsJpeg(final ContentResolver cr, Bitmap bBmp) 
	{
		//返り値ＵＲＩ
		Uri uri = null;
		AppUtility.log(TAG, "saveImageAsJpeg(1):");
	
		// The name uses the current time to the second, as DP_yyyyMMdd_kkmmss.jpg, and serves as
		// both title and file name.
		long lDate = System.currentTimeMillis();
		String sName = "DP_" + createName(lDate)+ ".jpg";
		AppUtility.log(TAG, " - saveDir:" + SAVE_PATH);
		AppUtility.log(TAG, " -   fName:" + sName);
		uri = saveImageAsJpeg(cr, sName, lDate, SAVE_PATH, sName, bBmp); //読み替えて処理する
		return uri;
	}
	
	public static Uri saveImageAsJpeg(
			final ContentResolver cr,
			String sName,
			long lDate,
			String sDirectory,
			String sFilename,
			Bitmap bBmp
	){
		// filePath goes into MediaStore's DATA column, so the inserted row points at the file on
		// disk; the caller gets the content Uri from that insert.
		OutputStream oStream = null;
		String filePath = sDirectory + "/" + sFilename;
		try {
			AppUtility.log(TAG, "saveImageAsJpeg(2):");
			// ＪＰＥＧファイルの保存
			File dir = new File(sDirectory);
			if (!dir.exists()) {
				dir.mkdirs();
				AppUtility.log(TAG, " - create directory:" + dir.toString());
			}
			File file = new File(sDirectory, sFilename);
			// 既にファイルがあるときは書き込まずに登録だけ行う
			if (file.createNewFile()) {
				oStream = new FileOutputStream(file);
				// A null bitmap leaves an empty file that is still registered below.
				if (bBmp != null) {
					bBmp.compress(Bitmap.CompressFormat.JPEG, 100, oStream);
				}
			}
		} catch (FileNotFoundException ex) {
			Log.w(TAG, ex);
			// Any I/O failure returns null before a MediaStore row is inserted.
			return null;
		} catch (IOException ex) {
			Log.w(TAG, ex);
			return null;
		} finally {
			// The stream exists only for a newly created file; errors from close are swallowed.
			if (oStream != null) {
				try {
					oStream.close();
				} catch (Throwable t) {
				}
			}
		}
		
		// Save the image metadata to the content resolver
		ContentValues values = new ContentValues(7);
		// タイトル
		values.put(MediaStore.Images.Media.TITLE, sName);
		// 名前
		values.put(MediaStore.Images.Media.DISPLAY_NAME, sFilename);
		// 撮影時間
		values.put(MediaStore.Images.Media.DATE_TAKEN, lDate);
		// mimetipe
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// data
		values.put(MediaStore.Images.Media.DATA, filePath);
		// ここでURIを取得する
		return cr.insert(IMAGE_URI, values);
	}
	
	/** 
	 * 一時データの保存
	 * @param cr ＤＢ内容啓示
	 * @param bBmp 保存するビットマップ
	 * @return uri 保存した一時ファイルの場所
	 */
public static Uri saveImageAsTemp(final ContentResolver cr, Bitmap bBmp) {
	Uri path = null;
	long lDate = System.currentTimeMillis();
	// A second save in the same second finds the file already present, so the call below returns
	// null.
	String sName = "tmp_"	+ createName(lDate) + ".jpg";

	AppUtility.log(TAG, "saveImageAsTemp(1)");
	AppUtility.log(TAG, " - tempDir:" + TEMP_PATH);
	AppUtility.log(TAG, " -   fName:" + sName);

	path = saveImageAsTemp(cr, sName, lDate, TEMP_PATH, sName, bBmp);

	return path;
}

public static Uri saveImageAsTemp(
		final ContentResolver cr,
		String sName,
		long lDate,
		String sDir,
		String sFilename,
		Bitmap bBmp
){
	Uri path = null;
	AppUtility.log(TAG, "saveImageAsTemp");
	OutputStream oStream = null;
	String filePath = sDir + "/" + sFilename;
	try {
		File dir = new File(sDir);
		if (!dir.exists()) {
			dir.mkdirs();
			AppUtility.log(TAG, " - create directory:" + dir.toString());
		}

		File file = new File(sDir, sFilename);

		if (file.createNewFile()) {
			oStream = new FileOutputStream(file);
			// フォーマット、クォリティ、出力先
			if (bBmp != null) {
				bBmp.compress(Bitmap.CompressFormat.JPEG, 100, oStream);
				// A file Uri is produced only for a new file with a non-null bitmap; nothing is
				// registered with MediaStore, and every other case returns null.
				path = Uri.fromFile(file);
				AppUtility.log(TAG, " - uri(fromFile):" + path);
			}
		}
	} 
	catch (FileNotFoundException ex) {
		Log.w(TAG, ex);
		return null;
	} catch (IOException ex) {
		Log.w(TAG, ex);
		return null;
	} finally {	
 		if (oStream != null) {
			try {
				oStream.close();
			} catch (Throwable t) {
			}
		}
	}	
	return path;
}
}
