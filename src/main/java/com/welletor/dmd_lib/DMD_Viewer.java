/*
 * Hosts an OpenGL panorama viewer in a RelativeLayout and turns touch gestures into Core control
 * calls that run on the GL thread. initViewer builds or reuses the shared surface view,
 * startViewer attaches it and starts a timer that requests a frame every few milliseconds, and
 * stopViewer cancels that timer. Requests to load a panorama or write an equi or thumbnail only
 * set flags. Each request is carried out by the next onDrawFrame, and a Handler then posts a
 * completion runnable back to the thread that called initViewer. The completion runnable turns
 * drawing back on, writes GPS EXIF tags when asked, and notifies the callback.
 */
package com.welletor.dmd_lib;

import android.content.Context;
import android.media.ExifInterface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.welletor.dmd_lib.GLSurfaceView2.Renderer;
import com.ixrarel.Core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Initialise, Generates the Equi of the captured panorama.
 */
public class DMD_Viewer {
	/**
	 * One-shot request flags: the UI thread sets them and onDrawFrame clears each one when it acts
	 * on it, on the GL thread.
	 */
	private boolean mIsInitEngine, mIsLoadPanorama, mIsSaveCoordinates, mIsGenerateThumbnail;
	private String mPanoramaPath, mThumbnailPath;

	private ViewerGLView mViewerGLView;
	private Timer mTimer;
	/**
	 * Period in milliseconds between render requests made by the timer.
	 */
	private long mTimerStep = 5;

	/**
	 * Frames still to draw after input stops, even when Core.controlAnimate() returns false. A
	 * thumbnail width of zero or less selects the full equi path in onDrawFrame.
	 */
	private int mExtraDrawCount = 0, mThumbnailWidth, mThumbnailHeight;

	private RelativeLayout mRelativeLayoutRoot;
	private CallbackInterfaceViewer mCallbackInterfaceViewer;
	private Handler mHandler;

	/**
	 * Cumulative pinch scale for the current gesture. It is multiplied on each onScale and reset
	 * to 1 on ACTION_UP.
	 */
	private float mScaleFactor = 1.f;
	private ScaleGestureDetector mScaleGestDetect;
	private GestureDetector mDoubleTapGestDetect;
	private int mActivePointerId;
	private int INVALID_POINTER_ID = -1; // Invalid Pointer ID
	/**
	 * Gesture state: TouchEnd, then TouchStart on down, TouchMove while dragging, and TouchZoom or
	 * TouchPinchZoom for zooms. It gates which Core control calls are queued.
	 */
	private TouchActionItem.TouchActionItemType lastActionItemType = TouchActionItem.TouchActionItemType.TouchEnd;

	public View initViewer(Context context, CallbackInterfaceViewer interfaceViewer) {
		return initViewer(context, interfaceViewer, null);
	}

	/**
	 * Initialise Viewer library. If a panorama data folder is given, it is
	 * loaded and shown once rendering starts.
	 * 
	 * @param context
	 *            -<code> Context</code> accepts the context.
	 * @param interfaceViewer
	 *            -<code> CallbackInterfaceViewer</code> user can get
	 *            notification when method executes successfully.
	 * @param panoDataFolder
	 *            -<code> String</code> accepts the full path to the panorama
	 *            data folder, or null.
	 * @return <code> View</code> the root layout holding the viewer.
	 */
	public View initViewer(Context context, CallbackInterfaceViewer interfaceViewer, String panoDataFolder) {
		mCallbackInterfaceViewer = interfaceViewer;
		if (panoDataFolder != null) {
			mPanoramaPath = panoDataFolder;
			Globals.mPanoramaPath = panoDataFolder;
			mIsLoadPanorama = true;
		} else {
			mPanoramaPath = null;
			mIsLoadPanorama = false;
		}

		mScaleGestDetect = new ScaleGestureDetector(context, new ScaleListener());
		mDoubleTapGestDetect = new GestureDetector(context, new DoubleTapListener());

		mRelativeLayoutRoot = new RelativeLayout(context);
		mRelativeLayoutRoot.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// A surface view kept in Globals by an earlier viewer is reused as is, and mIsInitEngine
		// stays false so Core is not initialised again.
		mViewerGLView = Globals.getMyGLSurfaceView();
		if (mViewerGLView == null) { // Fresh Open
			mIsInitEngine = true;
			createViewer(context);
		}
		// Handler() binds to the calling thread's Looper, so initViewer must run on a Looper
		// thread, normally the UI thread. Completion runnables are posted here from the GL thread.
		mHandler = new Handler();

		// With a panorama pending, drawing stays off until mRunnableFinishedLoadingPanorama turns
		// it on.
		if (!mIsLoadPanorama) { // Fresh Viewer
			Globals.IS_ALLOWED_TO_DRAW = true;
		}

		// The GL view is not yet a child of this layout; startViewer adds it through
		// checkSurfaceView.
		return mRelativeLayoutRoot;
	}

	/**
	 * If user wants to load an existing panorama and show it.
	 * 
	 * @param panoDataFolder
	 *            -<code> String</code> accepts the full path to the panorama
	 *            data folder.
	 */
	public void reloadPanorama(String panoDataFolder) {
		mPanoramaPath = panoDataFolder;
		Globals.mPanoramaPath = panoDataFolder;
		// Drawing and buffer swaps are suspended until the load finishes on the next frame and the
		// finish runnable turns them back on.
		Globals.IS_ALLOWED_TO_DRAW = false;
		mViewerGLView.disableBufferSwap();
		mIsLoadPanorama = true;
	}

	/**
	 * If user wants to generate the equi.
	 * 
	 * @param equiPath
	 *            -<code> String</code> accepts the absolute path to save the
	 *            equi.
	 */
	public void generateEqui(String equiPath) {
		mThumbnailPath = equiPath;
		// A width of -1 makes onDrawFrame call Core.genEqui instead of genEquiThumbnail.
		mThumbnailWidth = -1;
		mThumbnailHeight = Globals.equiHeight();
		Globals.IS_ALLOWED_TO_DRAW = false;
		mIsGenerateThumbnail = true;
		// After the equi is written, the finish runnable also stamps GPS EXIF tags read from
		// other.txt.
		mIsSaveCoordinates = true;
	}

	/**
	 * Get the equi Fx of the current panorama
	 * 
	 * @return <code> int</code> the equi Fx.
	 */
	public int getEquiFx() {
		return Core.getFx();
	}

	/**
	 * Queues a thumbnail write for the next frame; a width of zero or less falls back to a full
	 * equi at the given height.
	 */
	public void generateThumbnail(String thumbnailPath, int width, int height) {

		mThumbnailPath = thumbnailPath;
		mThumbnailWidth = width;
		mThumbnailHeight = height;
		Globals.IS_ALLOWED_TO_DRAW = false;
		mIsGenerateThumbnail = true;
	}

	private void createViewer(Context cont) {
		mViewerGLView = new ViewerGLView(cont, mRenderer);
		Globals.setMyGLSurfaceView(mViewerGLView);
		mViewerGLView.setOnTouchListener(mOnTouchListenerGLSurfaceView);
		mViewerGLView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mViewerGLView.enableBufferSwap();
		// Frames are drawn only on requestRender, which the timer from startTimer calls.
		mViewerGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	/**
	 * Start the viewer
	 */
	public void startViewer() {
		// Must follow initViewer, since it adds the GL view to mRelativeLayoutRoot.
		checkSurfaceView();
		mExtraDrawCount = Globals.EXTRA_DRAW_STEPS_COUNT;
		Globals.mIsFirstDrawAfterStitch = true;
		startTimer();
	}

	/**
	 * Stop the viewer
	 */
	public void stopViewer() {
		stopTimer();
	}

	void startTimer() {
		// The guard keeps repeated startViewer calls from creating a second timer.
		if (mTimer == null) {
			// only start a new Timer if none is running
			mTimer = new Timer();

			// schedule the timer, to request a render every mTimerStep milliseconds
			mTimer.schedule(new TimerTask() { // listener
						@Override
						public void run() {
							if (mViewerGLView == null) {
								stopTimer(); // just in case
							} else {
								// Runs on the Timer thread, and requestRender is callable from any
								// thread. The 0 delay makes the first request immediate.
								mViewerGLView.requestRender();
							}
						}
					}, 0, mTimerStep);
		}
	}

	void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * Each Core call is queued onto the GL thread with queueEvent, capturing coordinates in final
	 * locals. Pinch takes precedence, then double tap, then raw pointer actions.
	 */
	private OnTouchListener mOnTouchListenerGLSurfaceView = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent ev) {
			boolean handled = true;
			if (mCallbackInterfaceViewer != null) {
				mCallbackInterfaceViewer.onTouchEvent_Viewer();
			}
			// While a pinch is in progress the event is consumed here, so no drag or double-tap
			// handling runs.
			if (mScaleGestDetect.onTouchEvent(ev) && mScaleGestDetect.isInProgress()) // pinch
																						// zoom
				;
			else if (mDoubleTapGestDetect.onTouchEvent(ev)) {
				// The GestureDetector returns true only through onDoubleTap, since every other
				// listener method returns false.
				final float x = ev.getX(), y = ev.getY();
				// A double tap during a drag zooms at that point. From idle, controlStart is
				// issued first so Core has a start point.
				if (lastActionItemType == TouchActionItem.TouchActionItemType.TouchStart
						|| lastActionItemType == TouchActionItem.TouchActionItemType.TouchMove) {
					lastActionItemType = TouchActionItem.TouchActionItemType.TouchZoom;
					mViewerGLView.queueEvent(new Runnable() {
						public void run() {
							Core.controlZoom(x, y);
						}
					});
				} else if (lastActionItemType == TouchActionItem.TouchActionItemType.TouchEnd) {
					lastActionItemType = TouchActionItem.TouchActionItemType.TouchZoom;
					mViewerGLView.queueEvent(new Runnable() {
						public void run() {
							Core.controlStart(x, y);
							Core.controlZoom(x, y);
						}
					});
				}
			} else {
				// ACTION_MASK strips the pointer index so multi-touch actions match the cases
				// below.
				final int action = ev.getAction();
				switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN: {
					final float x = ev.getX(), y = ev.getY();
					// Only the first pointer is tracked; later pointers do not change it.
					mActivePointerId = ev.getPointerId(0);
					if (lastActionItemType == TouchActionItem.TouchActionItemType.TouchEnd) {
						lastActionItemType = TouchActionItem.TouchActionItemType.TouchStart;
						mViewerGLView.queueEvent(new Runnable() {
							public void run() {
								Core.controlStart(x, y);
							}
						});
					}
					break;
				}

				case MotionEvent.ACTION_UP: {
					// Ends the gesture and resets the pinch scale so the next pinch starts again
					// from 1.
					mScaleFactor = 1.f;
					mActivePointerId = INVALID_POINTER_ID;
					if (lastActionItemType != TouchActionItem.TouchActionItemType.TouchEnd) {
						lastActionItemType = TouchActionItem.TouchActionItemType.TouchEnd;
						mViewerGLView.queueEvent(new Runnable() {
							public void run() {
								// Refreshing the extra frames lets the view keep drawing for a
								// while after release.
								mExtraDrawCount = Globals.EXTRA_DRAW_STEPS_COUNT;
								Core.controlEnd();
							}
						});
					}
					break;
				}

				case MotionEvent.ACTION_POINTER_DOWN: {
					break;
				}

				case MotionEvent.ACTION_POINTER_UP: {
					break;
				}

				case MotionEvent.ACTION_MOVE: {
					// Find the index of the active pointer and fetch its
					// position
					final int pointerIndex = ev.findPointerIndex(mActivePointerId);
					// The pointer index is -1 after ACTION_CANCEL or ACTION_UP. The move is then
					// reported as unhandled.
					if (pointerIndex < 0 || pointerIndex >= ev.getPointerCount()) {
						handled = false;
						break;
					}
					final float x = ev.getX(pointerIndex), y = ev.getY(pointerIndex);
					// Moves count only after a start or earlier move, so a drag that follows a
					// pinch or double-tap zoom is ignored until the next down.
					if (lastActionItemType == TouchActionItem.TouchActionItemType.TouchStart
							|| lastActionItemType == TouchActionItem.TouchActionItemType.TouchMove) {
						lastActionItemType = TouchActionItem.TouchActionItemType.TouchMove;
						mViewerGLView.queueEvent(new Runnable() {
							public void run() {
								mExtraDrawCount = Globals.EXTRA_DRAW_STEPS_COUNT;
								Core.controlMove(x, y);
							}
						});
					}
					break;
				}

				case MotionEvent.ACTION_CANCEL: {
					mActivePointerId = INVALID_POINTER_ID;
					break;
				}
				}
			}
			return handled;
		}
	};

	private Renderer mRenderer = new Renderer() {
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// The maximum texture size is read once per surface creation, with 2048 used if the
			// query throws.
			try { // Try to dynamically get the texture size
				int[] texSize = new int[1];
				GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, texSize, 0);
				Globals.MAX_TEXTURE = texSize[0];
			} catch (Exception e) {
				Globals.MAX_TEXTURE = 2048;
			}
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			// At most one branch runs per frame, in this order: thumbnail or equi write, panorama
			// load, clear, normal draw.
			if (mIsGenerateThumbnail) {
				mIsGenerateThumbnail = false;
				if (mThumbnailWidth > 0) {
					Core.genEquiThumbnail(mThumbnailPath, mThumbnailHeight, mThumbnailWidth);
				} else {
					Core.genEqui(mThumbnailPath, mThumbnailHeight);
				}
				// Completion is posted to the Handler so the callback runs on the initViewer
				// thread, not the GL thread.
				mHandler.post(mRunnableFinishedGeneratingThumbnail);
			} else if (mIsLoadPanorama) {
				if (mIsInitEngine) {
					mIsInitEngine = false;
					// Passes 3 when Globals.getNumCores() returns 1 or less, otherwise 2.
					int NumCoresUsed = 3;
					if (Globals.getNumCores() > 1)
						NumCoresUsed = 2;
					Core.init2(NumCoresUsed);
					Core.setF35(Globals.FOCAL_LENGTH);
					Core.setIsRotate(!Globals.isTablet());
				}
				mIsLoadPanorama = false;
				Core.set();
				Core.initMak(mPanoramaPath, true);
				mHandler.post(mRunnableFinishedLoadingPanorama);
			} else if (Globals.mIsClear) {
				GLES20.glClearColor(0.f, 0.f, 0.f, 1.f);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
				Globals.mIsClear = false;
			} else {
				if (Globals.mIsAutoPlay) {
					Globals.mIsAutoPlay = false;
					Core.controlAutoPlay();
				}
				// A frame is drawn only while drawing is allowed and Core reports animation or
				// extra frames remain.
				if (Globals.IS_ALLOWED_TO_DRAW && (Core.controlAnimate() || mExtraDrawCount > 0)) {
					// After a stitch, load or equi write, Core gets the screen size again and
					// auto-play starts before the first draw.
					if (Globals.mIsFirstDrawAfterStitch) {
						Core.controlSetDim(Globals.isTablet() ? Globals.SCREEN_WIDTH : Globals.SCREEN_HEIGHT,
								Globals.isTablet() ? Globals.SCREEN_HEIGHT : Globals.SCREEN_WIDTH);
                        Core.controlAutoPlay();
						Globals.mIsFirstDrawAfterStitch = false;
					}

					// Each drawn frame uses one extra frame. For example, with
					// EXTRA_DRAW_STEPS_COUNT at 3, three frames follow the last input once
					// animation stops.
					--mExtraDrawCount;
					// Bind default framebuffer
					GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
					// Set the viewport
					GLES20.glViewport(0, 0, Globals.isTablet() ? Globals.SCREEN_WIDTH : Globals.SCREEN_HEIGHT,
							Globals.isTablet() ? Globals.SCREEN_HEIGHT : Globals.SCREEN_WIDTH);
					// Clear color and buffers
					GLES20.glClearColor(0.f, 0.f, 0.f, 1.f);
					GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
					Core.controlDraw();
				}
			}
		}
	};

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener { // Pinch
																							// Zoom
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The factor passed to Core is cumulative. For example, steps of 1.1 and 1.05 send 1.1
			// and then 1.155.
			mScaleFactor *= detector.getScaleFactor();
			// A pinch is only honoured after a start, move or earlier pinch, so it cannot begin
			// straight from TouchEnd or TouchZoom.
			if (lastActionItemType == TouchActionItem.TouchActionItemType.TouchStart
					|| lastActionItemType == TouchActionItem.TouchActionItemType.TouchPinchZoom
					|| lastActionItemType == TouchActionItem.TouchActionItemType.TouchMove) {
				lastActionItemType = TouchActionItem.TouchActionItemType.TouchPinchZoom;
				final float scaleFactor = mScaleFactor;
				mViewerGLView.queueEvent(new Runnable() {
							public void run() {
								mExtraDrawCount = Globals.EXTRA_DRAW_STEPS_COUNT;
								Core.controlZoom1(scaleFactor);
							}
						});
			}
			return true;
		}
	}

	/**
	 * Only onDoubleTap returns true, which is what routes double taps in onTouch; single taps only
	 * notify the callback.
	 */
	private class DoubleTapListener implements OnGestureListener, OnDoubleTapListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (mCallbackInterfaceViewer != null) {
				mCallbackInterfaceViewer.onSingleTapConfirmed();
			}
			return false;
		}
	}

	/**
	 * Runs on the Handler thread once an equi or thumbnail file is written. It re-enables drawing
	 * and buffer swaps and forces a fresh first draw.
	 */
	private Runnable mRunnableFinishedGeneratingThumbnail = new Runnable() {
		public void run() {
			Globals.IS_ALLOWED_TO_DRAW = true;
			Globals.mIsFirstDrawAfterStitch = true;
			mExtraDrawCount = Globals.EXTRA_DRAW_STEPS_COUNT;
			mViewerGLView.enableBufferSwap();
			// The coordinates are written only for generateEqui requests, and only if other.txt
			// loads as a map. Any IOException skips the EXIF update silently.
			if (mIsSaveCoordinates) {
				mIsSaveCoordinates = false;
				try {
					LinkedHashMap<String, String> map = loadOtherDataFile();
					if (map != null) {
						String strLong = map.get("longitude");
						String strLat = map.get("latitude");
						String strAlt = map.get("altitude");
						String strHeading = map.get("heading");

						double longitude, latitude, altitude, heading;
						// A missing key counts as 0.0, while a present value that isn't numeric
						// throws NumberFormatException out of the runnable.
						longitude = (strLong == null ? 0.0 : Double.parseDouble(strLong));
						latitude = (strLat == null ? 0.0 : Double.parseDouble(strLat));
						altitude = (strAlt == null ? 0.0 : Double.parseDouble(strAlt));
						heading = (strHeading == null ? 0.0 : Double.parseDouble(strHeading));

						// A value of exactly zero is written as W or S.
						final String longitudeRef = (longitude > 0 ? "E" : "W");
						final String latitudeRef = (latitude > 0 ? "N" : "S");
						longitude = Math.abs(longitude);
						latitude = Math.abs(latitude);
						final String latitudeText = decimalToDMS(latitude);
						final String longitudeText = decimalToDMS(longitude);

						ExifInterface exif = new ExifInterface(mThumbnailPath);
						exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, latitudeText);
						exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitudeRef);
						exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, longitudeText);
						exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitudeRef);
						// Altitude is written as a whole number of metres without sign, as the
						// rational N/1; the ref below is "1" for below sea level.
						exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, (int) Math.abs(altitude) + "/1");
						// Heading is truncated to whole degrees and tagged as magnetic.
						exif.setAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION, (int) heading + "/1");
						exif.setAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION_REF, "M");

						// An altitude ref of 1 marks a value below sea level, and 0 marks one at
						// or above it.
						if (altitude < 0)
							exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, "1");
						else
							exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, "0");

						exif.saveAttributes();
					}

				} catch (IOException ie) {
				}
			}
			if (mCallbackInterfaceViewer != null) {
				mCallbackInterfaceViewer.onFinishGeneratingThumbnail();
			}
		}
	};

	/**
	 * Runs after onDrawFrame has handed the panorama to Core, and lifts the block set by
	 * reloadPanorama or initViewer.
	 */
	private Runnable mRunnableFinishedLoadingPanorama = new Runnable() {
		public void run() {
			Globals.IS_ALLOWED_TO_DRAW = true;
			Globals.mIsFirstDrawAfterStitch = true;
			mExtraDrawCount = Globals.EXTRA_DRAW_STEPS_COUNT;
			mViewerGLView.enableBufferSwap();
			if (mCallbackInterfaceViewer != null) {
				mCallbackInterfaceViewer.onFinishLoadingPanorama();
			}
		}
	};

	/**
	 * Reads other.txt as one serialized map from the current Globals panorama folder. It returns
	 * null if the file is absent or on any read or class error.
	 */
	private LinkedHashMap<String, String> loadOtherDataFile() {
		LinkedHashMap<String, String> hashmap = null;
		File otherCoordinates = new File(Globals.mPanoramaPath + "/" + "other.txt");
		if (!otherCoordinates.exists())
			return null;
		try (FileInputStream fileInputStream = new FileInputStream(otherCoordinates)) {
			ObjectInputStream objectInputStream;
			objectInputStream = new ObjectInputStream(fileInputStream) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					// Only LinkedHashMap, HashMap and String may be resolved; any other class
					// stops deserialization with InvalidClassException.
					if (!name.equals(LinkedHashMap.class.getName()) && !name.equals(HashMap.class.getName())
							&& !name.equals(String.class.getName())) {
						throw new InvalidClassException(name, "Unexpected class in data file");
					}
					return super.resolveClass(desc);
				}
			};
			// A stored plain HashMap fails this cast, and the caught exception leaves null as the
			// result.
			hashmap = (LinkedHashMap<String, String>) objectInputStream.readObject();
			objectInputStream.close();
			fileInputStream.close();
		} catch (Exception ex) {
		}
		return hashmap;
	}

	/**
	 * The reused view may still belong to an earlier root layout. It is detached from that layout,
	 * which is expected to be a RelativeLayout, and both branches then reattach it here with this
	 * viewer's renderer and listener.
	 */
	private void checkSurfaceView() {
		if (mViewerGLView != null) {
			if (mViewerGLView.getParent() != null) {
				RelativeLayout mll = (RelativeLayout) mViewerGLView.getParent();
				mll.removeView(mViewerGLView);
				mViewerGLView.setRenderer(mRenderer);
				mViewerGLView.setOnTouchListener(mOnTouchListenerGLSurfaceView);
				mViewerGLView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				mViewerGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
				mViewerGLView.enableBufferSwap();
				mRelativeLayoutRoot.addView(mViewerGLView);
			} else {
				mViewerGLView.setRenderer(mRenderer);
				mViewerGLView.setOnTouchListener(mOnTouchListenerGLSurfaceView);
				mViewerGLView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				mViewerGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
				mViewerGLView.enableBufferSwap();
				mRelativeLayoutRoot.addView(mViewerGLView);
			}
		}
	}

	/**
	 * Builds the EXIF rational string "D/1,M/1,S/1" with truncated seconds. For example, 12.25
	 * gives degrees 12, 0.25 times 60 gives minutes 15, and seconds come to 0, so the result is
	 * "12/1,15/1,0/1".
	 */
	private String decimalToDMS(double coord) {
		String output, degrees, minutes, seconds;

		double mod = coord % 1;
		int intPart = (int) coord;

		degrees = String.valueOf(intPart);

		// The remainder is scaled by 60 to turn the fraction into minutes, and then the next
		// remainder into seconds.
		coord = mod * 60;
		mod = coord % 1;
		intPart = (int) coord;
		if (intPart < 0) {
			// Convert number to positive if it's negative.
			intPart *= -1;
		}
		minutes = String.valueOf(intPart);

		coord = mod * 60;
		intPart = (int) coord;
		if (intPart < 0) {
			// Convert number to positive if it's negative.
			intPart *= -1;
		}
		seconds = String.valueOf(intPart);

		output = degrees + "/1," + minutes + "/1," + seconds + "/1";
		return output;
	}
}
