/*
 * The UI-thread callbacks and the public setters only change fields under one lock and then
 * notify. The GL thread sleeps on that lock until there is work, copies what it needs, and calls
 * the renderer outside the lock. Events from queueEvent run one per loop pass, ahead of any frame.
 * surfaceDestroyed blocks until the GL thread has released its EGL window surface.
 * onDetachedFromWindow ends and joins the thread for every view except the one shared through
 * Globals.
 */
package com.welletor.dmd_lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.LinkedList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A SurfaceView that renders with OpenGL ES 2.0 on one GL thread of its own, started by the first
 * surfaceCreated. The thread and its EGL context last as long as the view: a destroyed surface
 * only releases the EGL window surface, and the next one gets a new window surface in the same
 * context, so the engine's GL objects survive a pause or a move to another screen. Unlike
 * GLSurfaceView, its renderer may be replaced at any time (the shared view moves between
 * screens), and buffer swaps can be switched off.
 */
public class GLSurfaceView2 extends SurfaceView implements SurfaceHolder.Callback {

	public interface Renderer {
		void onSurfaceCreated(GL10 gl, EGLConfig config);

		void onSurfaceChanged(GL10 gl, int width, int height);

		void onDrawFrame(GL10 gl);
	}

	/**
	 * EGL10 lacks these EGL 1.4 names, so their standard values are declared here: the ES 2.0
	 * renderable-type bit and the context attribute that requests client version 2.
	 */
	private static final int EGL_OPENGL_ES2_BIT = 4;
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

	/**
	 * Guards every field below and the GLThread's mIsDone; both the UI thread and the GL thread
	 * wait and notify on it.
	 */
	private final Object mLock = new Object();
	private final LinkedList<Runnable> mEvents = new LinkedList<Runnable>();
	private Renderer mRenderer;
	private GLThread mGLThread;
	private int mRenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
	/**
	 * Last size given to surfaceChanged; it is handed to onSurfaceChanged with the next frame.
	 */
	private int mWidth, mHeight;
	/**
	 * mIsRendererNew (a new renderer or a new window surface) and mIsSizeChanged make the next frame
	 * call the surface methods first. mHasSurface follows the holder's surface, mHasEglSurface the
	 * GL thread's window surface on it.
	 */
	private boolean mIsRenderRequested, mIsPaused, mIsSwapEnabled = true, mIsRendererNew, mIsSizeChanged,
			mHasSurface, mHasEglSurface;

	public GLSurfaceView2(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public void setRenderer(Renderer renderer) {
		synchronized (mLock) {
			mRenderer = renderer;
			// Makes the next frame call onSurfaceCreated and onSurfaceChanged on the new renderer
			// before onDrawFrame; while there is no surface, that frame waits.
			mIsRendererNew = true;
			mLock.notifyAll();
		}
	}

	/**
	 * GLSurfaceView.RENDERMODE_WHEN_DIRTY or GLSurfaceView.RENDERMODE_CONTINUOUSLY.
	 */
	public void setRenderMode(int renderMode) {
		// In RENDERMODE_WHEN_DIRTY the GL thread sleeps until requestRender, a new renderer, a
		// size change or a queued event wakes it.
		synchronized (mLock) {
			mRenderMode = renderMode;
			mLock.notifyAll();
		}
	}

	public void requestRender() {
		synchronized (mLock) {
			mIsRenderRequested = true;
			mLock.notifyAll();
		}
	}

	/**
	 * Runs the runnable on the GL thread before its next frame; it waits while there is no surface.
	 */
	public void queueEvent(Runnable r) {
		// Events run in the order queued, one per loop pass, so a burst of them all runs before
		// the next frame; they still run while paused or with no renderer.
		synchronized (mLock) {
			mEvents.add(r);
			mLock.notifyAll();
		}
	}

	public void onPause() {
		// No notify is needed: the GL thread checks mIsPaused before each frame and then sleeps,
		// and a frame already under way still finishes.
		synchronized (mLock) {
			mIsPaused = true;
		}
	}

	public void onResume() {
		synchronized (mLock) {
			mIsPaused = false;
			// The render request makes one frame draw on resume, even in RENDERMODE_WHEN_DIRTY.
			mIsRenderRequested = true;
			mLock.notifyAll();
		}
	}

	public void enableBufferSwap() {
		synchronized (mLock) {
			mIsSwapEnabled = true;
		}
	}

	/**
	 * The flag is copied at the start of each frame, so a change takes effect from the next frame;
	 * frames are still drawn, just never swapped to the screen.
	 */
	public void disableBufferSwap() {
		synchronized (mLock) {
			mIsSwapEnabled = false;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		synchronized (mLock) {
			mHasSurface = true;
			// A new window surface needs onSurfaceCreated and onSurfaceChanged again, so it is
			// treated like a new renderer.
			mIsRendererNew = true;
			// The thread starts only once; after a destroy it keeps its EGL context and only
			// creates a new window surface.
			if (mGLThread == null) {
				mGLThread = new GLThread();
				mGLThread.start();
			}
			mLock.notifyAll();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		synchronized (mLock) {
			mWidth = width;
			mHeight = height;
			mIsSizeChanged = true;
			mLock.notifyAll();
		}
	}

	/**
	 * Returns once the GL thread has let go of its window surface, before the holder's surface goes.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		synchronized (mLock) {
			mHasSurface = false;
			mLock.notifyAll();
			try {
				// If interrupted, the flag is restored and the method returns without waiting for
				// the release.
				while (mHasEglSurface)
					mLock.wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Only the view shared through Globals moves from window to window and keeps its GL thread;
	 * any other leaves its window for good, and its thread and context end.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (this == Globals.getMyGLSurfaceView())
			return;
		GLThread thread;
		synchronized (mLock) {
			thread = mGLThread;
			mGLThread = null;
			// mIsDone is set under the lock, and the notify wakes the thread from its wait so that
			// it sees the flag.
			if (thread != null)
				thread.mIsDone = true;
			mLock.notifyAll();
		}
		if (thread != null) {
			try {
				// join returns only after the thread's finally block has destroyed the surface and
				// the context.
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private class GLThread extends Thread {
		private boolean mIsDone;

		GLThread() {
			super("GLSurfaceView2");
		}

		@Override
		public void run() {
			EGL10 egl = (EGL10) EGLContext.getEGL();
			EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			egl.eglInitialize(display, new int[2]);
			EGLConfig[] configs = new EGLConfig[1];
			// Requests one config with 8-bit red, green and blue, a 16-bit depth buffer and ES 2.0
			// support; configs[0] serves both the context and every window surface.
			egl.eglChooseConfig(display, new int[] { EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8,
					EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_RENDERABLE_TYPE,
					EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE }, configs, 1, new int[1]);
			EGLContext context = egl.eglCreateContext(display, configs[0], EGL10.EGL_NO_CONTEXT,
					new int[] { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE });
			EGLSurface surface = EGL10.EGL_NO_SURFACE;
			GL10 gl = (GL10) context.getGL();
			try {
				while (true) {
					Runnable event = null;
					Renderer renderer = null;
					boolean isRendererNew = false, isSizeChanged = false, isSwapEnabled = false;
					int width = 0, height = 0;
					synchronized (mLock) {
						// Sleeps unless done, or a surface exists and either an event is queued or
						// there is an unpaused renderer with something to draw. Example: in
						// RENDERMODE_WHEN_DIRTY with no flags set, it waits; requestRender sets
						// mIsRenderRequested, the condition turns false, and one frame is drawn.
						while (!mIsDone && (!mHasSurface || mEvents.isEmpty() && (mIsPaused || mRenderer == null
								|| !(mIsRenderRequested || mIsRendererNew || mIsSizeChanged
										|| mRenderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY)))) {
							// While the holder has no surface, the window surface is unbound and
							// destroyed here, and the notify releases a surfaceDestroyed that is
							// waiting on mHasEglSurface.
							if (!mHasSurface && surface != EGL10.EGL_NO_SURFACE) {
								egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
										EGL10.EGL_NO_CONTEXT);
								egl.eglDestroySurface(display, surface);
								surface = EGL10.EGL_NO_SURFACE;
								mHasEglSurface = false;
								mLock.notifyAll();
							}
							mLock.wait();
						}
						if (mIsDone)
							break;
						// After a release, the first wake-up with a surface creates a new window
						// surface and makes it current in the same context.
						if (surface == EGL10.EGL_NO_SURFACE) {
							surface = egl.eglCreateWindowSurface(display, configs[0], getHolder(), null);
							egl.eglMakeCurrent(display, surface, surface, context);
							mHasEglSurface = true;
						}
						// An event takes the whole pass; renderer state is copied only when the
						// queue is empty.
						if (!mEvents.isEmpty()) {
							event = mEvents.removeFirst();
						} else {
							renderer = mRenderer;
							isRendererNew = mIsRendererNew;
							isSizeChanged = mIsSizeChanged;
							isSwapEnabled = mIsSwapEnabled;
							width = mWidth;
							height = mHeight;
							// The flags are cleared under the lock in the same step as the copy,
							// so a request that arrives while the frame draws sets them again and
							// is not lost.
							mIsRendererNew = mIsSizeChanged = mIsRenderRequested = false;
						}
					}
					// The event runs outside the lock, so other threads can keep queueing or
					// changing settings while it runs.
					if (event != null) {
						event.run();
						continue;
					}
					if (isRendererNew)
						renderer.onSurfaceCreated(gl, configs[0]);
					if (isRendererNew || isSizeChanged)
						renderer.onSurfaceChanged(gl, width, height);
					renderer.onDrawFrame(gl);
					// With swaps disabled the frame is drawn into the back buffer but not shown.
					if (isSwapEnabled)
						egl.eglSwapBuffers(display, surface);
				}
			} catch (InterruptedException e) {
				// the view is going away
			} finally {
				// Runs on every exit, including the break on mIsDone: it unbinds the context and
				// destroys the surface, the context and the display connection.
				egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				if (surface != EGL10.EGL_NO_SURFACE)
					egl.eglDestroySurface(display, surface);
				egl.eglDestroyContext(display, context);
				egl.eglTerminate(display);
				synchronized (mLock) {
					// Clearing the flag keeps a surfaceDestroyed call from waiting forever once
					// the thread is gone.
					mHasEglSurface = false;
					mLock.notifyAll();
				}
			}
		}
	}
}
