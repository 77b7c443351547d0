/*
 * Holds the editing state of one picture: its Uri, its decoded Bitmap, its size, orientation,
 * horizontal and vertical flip flags, and whether it has been saved. Each field has plain
 * accessors, and the code does no validation.
 */
package jp.velririx.android;

import android.graphics.Bitmap;
import android.net.Uri;

public class PhotoInfo {

	// 画像 URI
	private Uri piUri = null;
	// 画像 Bitmap
	private Bitmap piBmp = null;
	// 画像 画面サイズ
	private int piWidth = -1;
	/**
	 * Width, height and orientation start at -1, while their clear methods reset them to 0.
	 */
	private int piHeight = -1;
	// 画像 Orientation
	private int piOrientation = -1;
	// 画像 鏡像フラグ(水平) 
	private boolean piFlipHorizontal = false;
	// 画像 鏡像フラグ(垂直)　
	private boolean piFlipVertical = false;
	// 画像の保存状態
	private boolean piSaveStatus = false;
	
	public PhotoInfo() {
		super();

	}

	public void setPictureUri(Uri uri) {
		piUri = uri;
	}

	public Uri getPictureUri() {
		return piUri;
	}

	public void clearPictureUri() {
		piUri = null;
	}

	public void setPictureBmp(Bitmap loadBmp) {
		piBmp = loadBmp;
	}

	public Bitmap getPictureBmp() {
		return piBmp;
	}

	public void clearPictureBmp() {
		piBmp = null;
	}
	
	public void setPictureWidth(int width) {
		piWidth = width;
	}
	
	public int getPictureWidth() {
		return piWidth;
	}
	
	public void clearPictureWidth() {
		piWidth = 0;
	}
	
	public void setPictureHeight(int height) {
		piHeight = height;
	}
	
	public int getPictureHeight() {
		return piHeight;
	}
	
	public void clearPictureHeight() {
		piHeight = 0;
	}
	
	public void setPictureOrientation(int orientation) {
		piOrientation = orientation;
	}
	
	public int getPictureOrientation() {
		return piOrientation;
	}

	public void clearPictureOrientation() {
		piOrientation = 0;
	}

	/**
	 * Always sets the horizontal flag to true, whatever id is passed. The toggle and clear methods
	 * below change it again.
	 */
	public void setPictureFlipHorizontal(int id) {
		piFlipHorizontal = true;
	}
	
	public boolean getPictureFlipHorizontal() {
		return piFlipHorizontal;
	}
	
	/**
	 * Inverts the flag: if it is not true, the second branch always runs and sets it true.
	 */
	public void togglePictureFlipHorizontal() {
		if (piFlipHorizontal){
			piFlipHorizontal = false;
		} else if (piFlipHorizontal == false){
			piFlipHorizontal = true;
		}
	}

	public void clearPictureFlipHorizontal() {
		piFlipHorizontal = false;
	}
	
	public void setPictureFlipVertical() {
		piFlipVertical = true;
	}
	
	public boolean getPictureFlipVertical() {
		return piFlipVertical;
	}
	
	/**
	 * Inverts the vertical flag in the same way as the horizontal toggle.
	 */
	public void togglePictureFlipVertical() {
		if (piFlipVertical){
			piFlipVertical = false;
		} else if (piFlipVertical == false){
			piFlipVertical = true;
		}
	}

	public void clearPictureFlipVertical() {
		piFlipVertical = false;
	}
	
	/**
	 * The save flag goes to true only here and back to false only through clearPictureSaveStatus.
	 */
	public void setPictureSaveStatus() {
		piSaveStatus = true;
	}
	
	public boolean getPictureSaveStatus() {
		return piSaveStatus;
	}

	public void clearPictureSaveStatus() {
		piSaveStatus = false;
	}
	
}
