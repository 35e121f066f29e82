/*
 * Builds a panorama viewer: a full-size RelativeLayout holding a GL view whose renderer drives the
 * native EquiViewerLib. Touches pass through scale and double-tap detectors and a small state
 * machine (lastActionItemType), then reach the library as touchStart/Move/Zoom/End calls queued on
 * the GL view. The view renders only when dirty, so a Timer started by startLoader and stopped by
 * stopLoader requests a frame every mTimerStep ms. On the first frame the renderer initializes the
 * library with the image path and a degree, then clears and draws on each frame. initLoader must
 * run before startLoader.
 */
package com.welletor.dmd_lib;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import com.welletor.dmd_lib.TouchActionItem.TouchActionItemType;
import com.ixrarel.EquiViewerLib;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DMD_Load {

	// /////////////////////////////////////////////////////////////////////////////
	// Variables

	public String TAG = "DMD_Library";

	private ViewerGLView mViewerGLView;
	private RelativeLayout mRelativeLayoutRoot;

	// My variables
	private int mWidth;
	private int mHeight;
	private int mDegree;
	private String mImagePath;

	// Timer variables -- to update OpenGL ES context
	private Timer mTimer;
	/**
	 * Period in milliseconds: 5 ms asks for up to about 200 frames per second.
	 */
	private long mTimerStep = 5;

	// Variables to compute when release context -- EquiViewerLib.clear()
	private boolean mIsReleaseContext;
	/**
	 * Created in initLoader, so it posts to that thread's Looper.
	 */
	private Handler mHandler;
	/**
	 * Posted from the render thread after EquiViewerLib.clear(), so the timer stops and the flag
	 * resets on the handler's thread.
	 */
	private Runnable mRunnableDoneReleaseContext = new Runnable() {
		@Override
		public void run() {
			stopTimer();
			mIsReleaseContext = false;
		}
	};

	// CallbackInterfaceViewer to report user interaction
	private CallbackInterfaceViewer mCallbackInterfaceViewer;

	// /////////////////////////////////////////////////////////////////////////////
	// Function init/start/stop DMD_Load

	public View initLoader(Context context, String imagePath, int width,
			int height) {
		// Degree 0 makes the first frame estimate the degree from the image file; no callback is
		// set.
		return initLoader(context, imagePath, width, height, 0, null);
	}

	public View initLoader(Context context, String imagePath, int width,
			int height, int degree,
			CallbackInterfaceViewer callbackInterfaceViewer) {

		mImagePath = imagePath;
		mWidth = width;
		mHeight = height;
		mDegree = degree;
		// Handler() binds to the calling thread's Looper, so initLoader must be called on a Looper
		// thread.
		mHandler = new Handler();
		mCallbackInterfaceViewer = callbackInterfaceViewer;

		mIsReleaseContext = false;
		// Makes the next onDrawFrame run EquiViewerLib.init, so a second initLoader call
		// re-initializes the library.
		mIsInitEquiViewer = true;

		// //////////////////////////////////////////////////////
		// Main root layout
		mRelativeLayoutRoot = new RelativeLayout(context);
		mRelativeLayoutRoot.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));

		// //////////////////////////////////////////////////////
		// Initial scale detect -- Zoom in/out
		mScaleGestDetect = new ScaleGestureDetector(context,
				new ScaleListener());

		// Definition listener DoubleTabListener from GestureDetector.OnGestureListener,
		// GestureDetector.OnDoubleTapListener
		mDoubleTapGestDetect = new GestureDetector(context,
				new DoubleTapListener());

		// //////////////////////////////////////////////////////
		// GLSurfaceview for render view
		mViewerGLView = new ViewerGLView(context, mRenderer);
		mViewerGLView.setOnTouchListener(mOnTouchListenerGLSurfaceView);
		mViewerGLView.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		// render only when requested
		mViewerGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		// In WHEN_DIRTY mode nothing is drawn unless requestRender is called, which the timer
		// does.
		mViewerGLView.enableBufferSwap();
		mRelativeLayoutRoot.addView(mViewerGLView);

		return mRelativeLayoutRoot;
	}

	public void stopLoader() {
		stopTimer();
	}

	public void startLoader() {
		startTimer();
	}

	// /////////////////////////////////////////////////////////////////////////////
	// Definition function to control interaction

	private float mScaleFactor = 1.0f;
	private int mActivePointerId;
	/**
	 * Sentinel for "no tracked pointer", set on UP and CANCEL.
	 */
	private int INVALID_POINTER_ID = -1;
	private ScaleGestureDetector mScaleGestDetect;
	private GestureDetector mDoubleTapGestDetect;

	// Touch event type to know which touch action is performed
	private TouchActionItemType lastActionItemType = TouchActionItemType.TouchEnd;

	// //////////////////////////////////////////////////////
	// Listeners
	// //////////////////////////////////////////////////////

	private View.OnTouchListener mOnTouchListenerGLSurfaceView = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// The callback hears every raw event, even ones later ignored.
			if (mCallbackInterfaceViewer != null) {
				mCallbackInterfaceViewer.onTouchEvent_Viewer();
			}

			// The scale detector sees every event; while a pinch is in progress, `&&`
			// short-circuits and the double-tap detector is not fed.
			if (mScaleGestDetect.onTouchEvent(event)
					&& mScaleGestDetect.isInProgress()) {
				// pinch zoom is handled by ScaleListener
			} else if (mDoubleTapGestDetect.onTouchEvent(event)) {
				final float x = event.getX();
				final float y = event.getY();

				// From Start/Move only a zoom is sent; from idle a touchStart comes first so the
				// library has a start point. From Zoom or PinchZoom nothing is sent.
				if (lastActionItemType == TouchActionItemType.TouchStart
						|| lastActionItemType == TouchActionItemType.TouchMove) {
					lastActionItemType = TouchActionItemType.TouchZoom;
					mViewerGLView.queueEvent(new Runnable() {
						@Override
						public void run() {
							EquiViewerLib.touchZoom(x, y);
						}
					});
				} else if (lastActionItemType == TouchActionItemType.TouchEnd) {
					lastActionItemType = TouchActionItemType.TouchZoom;
					mViewerGLView.queueEvent(new Runnable() {
						@Override
						public void run() {
							EquiViewerLib.touchStart(x, y);
							EquiViewerLib.touchZoom(x, y);
						}
					});
				}
			} else {
				final int eventAction = event.getAction();
				// ACTION_MASK removes the pointer index bits; POINTER_DOWN/UP match no case and
				// fall through to return true.
				switch (eventAction & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN: {
					// //////////////////////////////////////////////////////////////
					// Store also for pinch zoom
					final float x = event.getX();
					final float y = event.getY();
					// The first pointer's id is tracked so later moves follow it.
					final int pointerId = event.getPointerId(0);
					mActivePointerId = pointerId;

					// Only an idle state starts a gesture; a DOWN after a double-tap zoom leaves
					// TouchZoom in place.
					if (lastActionItemType == TouchActionItemType.TouchEnd) {
						lastActionItemType = TouchActionItemType.TouchStart;
						mViewerGLView.queueEvent(new Runnable() {
							@Override
							public void run() {
								EquiViewerLib.touchStart(x, y);
							}
						});
					}
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					// //////////////////////////////////////////////////////////////
					// Find the index of the active pointer
					// //////////////////////////////////////////////////////////////
					final int pointerId = mActivePointerId;
					final int pointerIndex = event
							.findPointerIndex(pointerId);
					// A missing tracked pointer (e.g. after CANCEL) ends handling without
					// consuming the event.
					if (pointerIndex < 0
							|| pointerIndex >= event.getPointerCount()) {
						return false;
					}

					final float x = event.getX(pointerIndex);
					final float y = event.getY(pointerIndex);

					// Moves are forwarded only after a start; during a zoom or pinch they are
					// ignored.
					if (lastActionItemType == TouchActionItemType.TouchStart
							|| lastActionItemType == TouchActionItemType.TouchMove) {
						lastActionItemType = TouchActionItemType.TouchMove;
						mViewerGLView.queueEvent(new Runnable() {
							@Override
							public void run() {
								EquiViewerLib.touchMove(x, y);
							}
						});
					}
					break;
				}
				case MotionEvent.ACTION_UP: {
					// Resets the running pinch product, so the next pinch starts from 1.0.
					mScaleFactor = 1.0f;
					mActivePointerId = INVALID_POINTER_ID;

					// touchEnd is sent once per gesture from any active state, returning to idle.
					if (lastActionItemType != TouchActionItemType.TouchEnd) {
						lastActionItemType = TouchActionItemType.TouchEnd;
						mViewerGLView.queueEvent(new Runnable() {
							@Override
							public void run() {
								EquiViewerLib.touchEnd();
							}
						});
					}
					break;
				}
				case MotionEvent.ACTION_CANCEL: {
					// Unlike UP, no touchEnd is sent and the state is kept.
					mActivePointerId = INVALID_POINTER_ID;
					break;
				}
				}
			}
			return true;
		}
	};

	// //////////////////////////////////////////////////////////////////////////////
	// Listener actions from interactions
	// //////////////////////////////////////////////////////////////////////////////
	
	// Get scale factor, then perform zoom using factor (update in render context)
	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Cumulative over the gesture: factors 1.1 then 1.2 give 1.32, the value sent to
			// touchZoom1.
			mScaleFactor = mScaleFactor * detector.getScaleFactor();

			// Pinching works only inside an active drag or pinch; idle or double-tap-zoom states
			// ignore it.
			if (lastActionItemType == TouchActionItemType.TouchStart
					|| lastActionItemType == TouchActionItemType.TouchPinchZoom
					|| lastActionItemType == TouchActionItemType.TouchMove) {
				lastActionItemType = TouchActionItemType.TouchPinchZoom;
				// Captures the value at queue time; later onScale calls may change mScaleFactor
				// before the runnable runs.
				final float scaleFactor = mScaleFactor;
				mViewerGLView.queueEvent(new Runnable() {
					@Override
					public void run() {
						EquiViewerLib.touchZoom1(scaleFactor);
					}
				});
			}
			return true;
		}
	}

	// Get double click event to know pano and zoom in/out (secont click)
	private class DoubleTapListener implements
			GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Returning true is what makes mDoubleTapGestDetect.onTouchEvent report a double tap.
			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// user tapped OK!
			if (mCallbackInterfaceViewer != null) {
				// Fires only when no second tap followed, so it never overlaps a double-tap zoom.
				mCallbackInterfaceViewer.onSingleTapConfirmed();
			}
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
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
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}
	}

	// //////////////////////////////////////////////////////////////////////////////
	// Render function
	// Renderer from GLSurfaceView2.Renderer
	// //////////////////////////////////////////////////////////////////////////////

	private boolean mIsInitEquiViewer;
	
	private GLSurfaceView2.Renderer mRenderer = new GLSurfaceView2.Renderer() {
		
		// Estimate pano degree to send fx info to EquiViewerLib.init()
		private int getPanoDegree(String path) {
			// Reads only the bounds into outWidth/outHeight without decoding pixels.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);

			// OPTIONS
			int exif = ExifInterface.ORIENTATION_NORMAL;
			// On IOException the orientation stays ORIENTATION_NORMAL and the sizes are used as
			// stored.
			try {
				ExifInterface exifReader = new ExifInterface(path);
				exif = exifReader.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
			} catch (IOException e) {
			}

			int texW = options.outWidth, texH = options.outHeight;
			// Only ROTATE_90 swaps: a 4000x3000 file tagged 90 is measured as 3000x4000.
			if (exif == ExifInterface.ORIENTATION_ROTATE_90) {
				texW = options.outHeight;
				texH = options.outWidth;
			}

			// The oriented size, fixed arguments, focal length and non-tablet flag go to
			// calculateFx; any result above 360 is clamped to 360.
			return Math
					.min(EquiViewerLib
							.calculateFx(
									texW,
									texH,
									4,
									3,
									0,
									(float) Globals.FOCAL_LENGTH,
									!Globals.isTablet()), 360);
		}

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		}

		public void onSurfaceChanged(GL10 gl, int w, int h) {
		}

		// Runs once per requestRender from the timer.
		public void onDrawFrame(GL10 gl) {
			
			// Release path: clears the library instead of drawing, then hands off to the handler.
			if (mIsReleaseContext) {
				EquiViewerLib.clear();
				mHandler.post(mRunnableDoneReleaseContext);
			} else {
				// Configure EquiViewer on the first frame
				if (mIsInitEquiViewer) {
					// Cleared first so the setup runs once per initLoader call.
					mIsInitEquiViewer = false;
					//Estimate pano degree
					int degree = mDegree;
					// A caller-supplied nonzero degree is used as given. Only 0 triggers the
					// estimate from the file.
					if (mDegree == 0)
						degree = getPanoDegree(mImagePath);
					// Keeps the estimated degree so later reads of mDegree see the value used.
					mDegree = degree;
					
					// init equiviewer using outer degree
					
					EquiViewerLib.init(mImagePath, degree);
					// Uses the size given to initLoader; onSurfaceChanged ignores the surface's w
					// and h.
					EquiViewerLib.setDim(mWidth, mHeight);
				}

				// bind default fbo
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
				GLES20.glViewport(0, 0, mWidth, mHeight);
				GLES20.glClearColor(0, 0, 0, 1);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

				EquiViewerLib.draw();
			}
		}
	};

	// //////////////////////////////////////////////////////////////////////////////
	// Timer function to update render / handle delay
	// //////////////////////////////////////////////////////////////////////////////

	private void startTimer() {
		// The null check makes repeated startLoader calls keep a single timer.
		if (mTimer == null) {
			mTimer = new Timer();

			// Runs on the Timer's own thread with no initial delay, repeating every mTimerStep ms
			// after each run.
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (mViewerGLView == null) {
						// With no view left, the timer cancels itself.
						stopTimer();
					} else {
						mViewerGLView.requestRender();
					}
				}
			}, 0, mTimerStep);
		}
	}

	private void stopTimer() {
		if (mTimer != null) {
			// A cancelled Timer cannot be rescheduled, so it is dropped and startTimer builds a
			// new one.
			mTimer.cancel();
			mTimer = null;
		}
	}
}
