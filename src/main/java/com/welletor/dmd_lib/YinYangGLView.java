/*
 * Values from updateParameters are kept under the view's monitor, and the GL thread copies them
 * into YinYangLib before each step. Any new surface or size calls YinYangLib.init with the current
 * gyroscope flag.
 */
package com.welletor.dmd_lib;

import android.content.Context;

import com.ixrarel.YinYangLib;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the capture guide with YinYangLib, from the values last given to updateParameters.
 */
public class YinYangGLView extends GLSurfaceView2 {

	/**
	 * Written on the caller's thread and read on the GL thread; the numeric fields are guarded by
	 * this view's monitor.
	 */
	private boolean mIsGyroscope;
	private double mSimScale, mPrefixTime, mSimXOff, mSimYOff, mImgXOff, mImgYOff, mXDivLow, mXDivHigh, mDivFactor;
	private int mMaxLevel, mNIters;

	public YinYangGLView(Context context) {
		super(context);
		// Instance initializers have already run by this point, so mRenderer is set when it is
		// passed on.
		setRenderer(mRenderer);
	}

	/**
	 * Read only in onSurfaceChanged, so a change takes effect at the next surface creation or size
	 * change.
	 */
	public void setIsGyroscope(boolean isGyroscope) {
		mIsGyroscope = isGyroscope;
	}

	public synchronized void updateParameters(double simScale, int maxLevel, double prefixTime, double simXOff,
			double simYOff, double imgXOff, double imgYOff, double xDivLow, double xDivHigh, double divFactor,
			int nIters) {
		mSimScale = simScale;
		mMaxLevel = maxLevel;
		mPrefixTime = prefixTime;
		mSimXOff = simXOff;
		mSimYOff = simYOff;
		mImgXOff = imgXOff;
		mImgYOff = imgYOff;
		mXDivLow = xDivLow;
		mXDivHigh = xDivHigh;
		mDivFactor = divFactor;
		mNIters = nIters;
	}

	public void resetParameters() {
		// All values become zero, including maxLevel and nIters.
		updateParameters(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
	}

	private GLSurfaceView2.Renderer mRenderer = new GLSurfaceView2.Renderer() {

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			// The two mode flags are always opposite: gyroscope mode or the other one.
			YinYangLib.init(width, height, mIsGyroscope, !mIsGyroscope);
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			// Copying under the view's monitor means a frame never mixes values from two
			// updateParameters calls.
			synchronized (YinYangGLView.this) {
				YinYangLib.setParameters(mSimScale, mMaxLevel, mPrefixTime, mSimXOff, mSimYOff, mImgXOff, mImgYOff,
						mXDivLow, mXDivHigh, mDivFactor, mNIters);
			}
			YinYangLib.step();
		}
	};
}
