/*
 * Bundles one captured image's raw bytes, format code and pixel size with its roll, pitch and two
 * yaw readings, as queued in Globals.mListImageItems; fields are set once in the constructor.
 */
package com.welletor.dmd_lib;

public class ImageItem {
	
	private byte[] mData;
	private int mImageFormat;
	private double mRoll, mPitch, mYaw1, mYaw2;
	private int mWidth, mHeight;
	
	public ImageItem(byte[] data, int imageFormat, int width, int height, double roll, double pitch, double yaw1, double yaw2){
		mData = data;
		mImageFormat = imageFormat;
		mWidth = width;
		mHeight = height;
		mRoll = roll;
		mPitch = pitch;
		mYaw1 = yaw1;
		mYaw2 = yaw2;
	}
	
	/**
	 * Returns the stored array itself, not a copy, so changes by any holder are visible to all.
	 */
	public byte[] getData(){
		return mData;
	}
	
	public int getImageFormat(){
		return mImageFormat;
	}
	
	public int getWidth(){
		return mWidth;
	}
	
	public int getHeight(){
		return mHeight;
	}
	
	public double getRoll(){
		return mRoll;
	}
	
	public double getPitch(){
		return mPitch;
	}
	
	public double getYaw1(){
		return mYaw1;
	}
	
	public double getYaw2(){
		return mYaw2;
	}
}
