/*
 * Displays a panorama through a shared GL surface view and drives the native Core from two
 * threads. Core is called only on the GL thread. Touch handlers queue Core control calls onto it
 * with queueEvent. Save, reset and clear requests are raised as boolean flags in Globals;
 * onDrawFrame serves one of them per frame and answers by posting a Runnable back through
 * mHandler. Between onResume and onPause a Timer requests a render every few milliseconds, and a
 * frame is only drawn while Core reports animation or mExtraDrawCount is positive. Leaving takes
 * two passes when the image isn't saved yet: back first saves, then the save callback presses back
 * again, which resets Core, deletes the temp files and finishes.
 */
package com.welletor.panorama2xdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixrarel.Core;
import com.welletor.dmd_lib.GLSurfaceView2;
import com.welletor.dmd_lib.Globals;
import com.welletor.dmd_lib.SingleMediaScanner;
import com.welletor.dmd_lib.TouchActionItem;
import com.welletor.dmd_lib.ViewerGLView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Full-screen viewer that reuses the GL view kept in Globals, creating one only when none exists.
 * It wires this activity's renderer and touch listener into that view. It also keeps the flags
 * that serialise saving and resetting, so back presses and menu items are ignored while either one
 * is running.
 */
public class DMD_PanoActivity_Viewer extends Activity {

    public String TAG = "DMD_Demo";

    /**
     * Shared through Globals, so it can outlive this activity. onCreate takes it from there, and
     * onResume attaches it to this activity's layout.
     */
    private ViewerGLView mViewerGLView;

    private RelativeLayout mRelativeLayoutRoot;

    /**
     * Created in onCreate on the main thread, so every Runnable the GL thread posts here runs on
     * the UI thread.
     */
    public Handler mHandler;
    /**
     * Overlay shown while a save is in progress and dismissed by mFinishedGeneratingEqui.
     */
    private PopupWindow mPopupWindowSaving;
    private AlertDialog.Builder mBuilder;

    /**
     * Passed to Core as its working path, and emptied by DeleteTempFolderAsyncTask on the way out.
     */
    private File mTempDirectory;

    /**
     * Set once a save finishes. It decides whether back saves first or resets, and whether the
     * discard item is enabled.
     */
    private boolean mIsImageSaved;
    /**
     * True from saveImage until the save callback. Back presses are ignored and the options menu
     * is not built during that time.
     */
    private boolean mIsSavingImage;
    /**
     * True from a discard or second back press until mFinishedReset. It blocks further back
     * presses.
     */
    private boolean mIsResetting;

    /**
     * Lets the save callback choose between continuing with a back press (SAVE_TAKE_ANOTHER) and
     * resuming drawing.
     */
    private int mSaveReason = Globals.SAVE_NONE;
    /**
     * Read by mFinishedReset; only RESET_BACK_BUTTON leads to finishing.
     */
    private int mResetReason = Globals.RESET_NONE;

    private Timer mTimer;
    /**
     * At 5 ms this asks for up to 200 renders a second. The view renders only on request, so this
     * sets the frame pacing.
     */
    private long mTimerStep = 5; // period in ms between render requests

    /**
     * Frames that are still forced after a gesture or a resume, even when Core reports no
     * animation. onDrawFrame decrements it for each drawn frame. It is written both from onResume
     * on the UI thread and from queued touch work on the GL thread.
     */
    private int mExtraDrawCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // make the activity on full screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // keep screen on
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // init Scale Gesture Detector
        ScaleListener scaleListener = new ScaleListener();
        mScaleGestDetect = new ScaleGestureDetector(this, scaleListener);

        DoubleTapListener doubleTapListener = new DoubleTapListener();
        mDoubleTapGestDetect = new GestureDetector(this, doubleTapListener);

        // set relative layot
        mRelativeLayoutRoot = new RelativeLayout(this);
        mRelativeLayoutRoot.setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Reuse the view kept in Globals if there is one. It is not added to the layout here;
        // checkSurfaceView does that in onResume.
        mViewerGLView = Globals.getMyGLSurfaceView();

        // check if we have a surface view
        if (mViewerGLView == null) {
            createViewer();
        }

        // set handler
        mHandler = new Handler();

        // init saving popup window
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.loading, null, false);

        // Phones get the two screen sizes swapped, matching the viewport in onDrawFrame. With
        // SCREEN_WIDTH 1080 and SCREEN_HEIGHT 1920, a phone popup is 1920 wide by 1080 high.
        int width = Globals.isTablet() ? Globals.SCREEN_WIDTH
                : Globals.SCREEN_HEIGHT;
        int height = Globals.isTablet() ? Globals.SCREEN_HEIGHT
                : Globals.SCREEN_WIDTH;

        mPopupWindowSaving = new PopupWindow(view, width, height);
        mPopupWindowSaving.setAnimationStyle(R.style.Animations_showhide2);

        // This is the same downloads directory that readPathfromPref uses as the base of its
        // default panorama path.
        mTempDirectory = this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

        // The flag lives in Globals and is cleared by saves and resets, so a new activity turns it
        // back on.
        Globals.IS_ALLOWED_TO_DRAW = true;

        // set content view
        setContentView(mRelativeLayoutRoot);
    }

    // gesture detectors for pinch zoom and double tap
    private ScaleGestureDetector mScaleGestDetect;
    /**
     * Both detectors are fed every event by the GL view's touch listener. They are created in
     * onCreate, before the view gets that listener.
     */
    private GestureDetector mDoubleTapGestDetect;

    @Override
    protected void onResume() {
        super.onResume();

        // Must run before startTimer: the view is attached to this layout here, and the timer task
        // finishes the activity if the view is null.
        checkSurfaceView();

        // we need some calls to draw the panorama
        mExtraDrawCount = Globals.EXTRA_DRAW_STEPS_COUNT;
        // The next drawn frame sets Core's dimensions and starts auto play. The refreshed extra
        // count makes sure that frame is drawn even when Core has nothing animating.
        Globals.mIsFirstDrawAfterStitch = true;

        // start the timer for requesting render calls
        startTimer();
    }

    @Override
    protected void onPause() {
        // With the timer stopped, no render requests are made while paused; onResume schedules a
        // new timer.
        super.onPause();

        // stop timer
        stopTimer();
    }

    /**
     * The first press saves: saveImage raises a generate flag, and when the GL thread is done,
     * mFinishedGeneratingEqui posts mDelayedBackPress. That lands here again with mIsImageSaved
     * true. The second pass asks the GL thread to reset Core, and mFinishedReset then deletes the
     * temp files and finishes.
     */
    @Override
    public void onBackPressed() {
        // ignore the button while saving or resetting
        if (!mIsSavingImage && !mIsResetting) {
            if (!mIsImageSaved) {
                // When no earlier step set a path, fall back to the stored preference or to the
                // default file under the downloads directory.
                if (Globals.mPanoramaPath == null) {
                    Globals.mPanoramaPath = readPathfromPref();
                }
                // but first save the current panorama to SDCARD
                saveImage(Globals.SAVE_TAKE_ANOTHER);
            } else {
                // prevent the next draw
                Globals.IS_ALLOWED_TO_DRAW = false;

                // image is already saved, just reset
                mResetReason = Globals.RESET_BACK_BUTTON;
                // The reason is set before Globals.mIsReset. That way mFinishedReset, which the GL
                // thread posts once it sees the flag, finds RESET_BACK_BUTTON and finishes the
                // activity.
                mIsResetting = true;
                // let's reset
                Globals.mIsReset = true;

                // the reset will fire event to finish the activity
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Both menu callbacks build the menu through prepareOptionsMenu, which returns false while
        // saving so that no menu is shown.
        return prepareOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Clearing first stops each re-inflation from adding the items again. The discard item's
        // enabled state then follows the current mIsImageSaved.
        if (menu != null)
            menu.clear();
        return prepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item != null) {
            switch (item.getItemId()) {
                case R.id.menu_viewer_take_another:
                    // Take another behaves exactly like the back button: save if needed, then
                    // reset and finish.
                    onBackPressed();
                    break;
                case R.id.menu_viewer_discard:
                    // prompt a question to discard this panorama
                    promptDiscardConfirmation();
                    break;
                default:
                    break;
            }
        }
        // The item is always passed on to the superclass after it is handled here.
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Posted after a single tap to close the menu after a delay. Any touch on the GL view removes
     * it.
     */
    private Runnable mCloseOptionsMenu = new Runnable() {
        @Override
        public void run() {
            closeOptionsMenu();
        }
    };

    /**
     * Runs on the UI thread after onDrawFrame has called Core.set() for a reset. The second back
     * press and a confirmed discard both use RESET_BACK_BUTTON, so both end here. Temp files are
     * deleted in the background, buffer swapping is turned off and the activity finishes. The
     * reason is cleared whatever it was.
     */
    private Runnable mFinishedReset = new Runnable() {
        @Override
        public void run() {
            switch (mResetReason) {
                case Globals.RESET_BACK_BUTTON:
                    // just finish the activity
                    mIsResetting = false;
                    // delete temp panoramas from sdcard
                    DeleteTempFolderAsyncTask deleteTask = new DeleteTempFolderAsyncTask();
                    deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            (Void) null);

                    // disable swap buffers
                    mViewerGLView.disableBufferSwap();

                    finish();
                    break;
            }
            mResetReason = Globals.RESET_NONE;
        }
    };

    /**
     * Re-enters onBackPressed after the save fade-out delay. By then mIsImageSaved is true, so the
     * reset branch runs.
     */
    private Runnable mDelayedBackPress = new Runnable() {
        @Override
        public void run() {
            onBackPressed();
        }
    };

    /**
     * Posted by onDrawFrame after any of the four generate calls has written the file to
     * mPanoramaPath.
     */
    private Runnable mFinishedGeneratingEqui = new Runnable() {
        @Override
        public void run() {
            // the panorama has been written to SDCARD
            // 1. let the media scanner pick up the saved panorama
            scanFile(Globals.mPanoramaPath);

            mIsSavingImage = false;
            mIsImageSaved = true;

            // 2. dismiss saving popup window
            mPopupWindowSaving.dismiss();

            // 3. success message
            toastMessage(getString(R.string.saved_msg));

            // Take another continues leaving once the popup has faded. Any other reason reverses
            // what saveImage stopped, turning drawing and buffer swapping back on.
            if (mSaveReason == Globals.SAVE_TAKE_ANOTHER) {
                mHandler.postDelayed(mDelayedBackPress, Globals.SAVE_ANIMATION_FADEOUT_DELAY);
            } else {
                // allow to start drawing again
                Globals.IS_ALLOWED_TO_DRAW = true;

                // (re-)enable swaping buffers
                mViewerGLView.enableBufferSwap();
            }
            mSaveReason = Globals.SAVE_NONE;
        }
    };

    // pointer tracking
    private float mScaleFactor = 1.f;
    /**
     * The pointer whose position drives drags. It is set on ACTION_DOWN and cleared to
     * INVALID_POINTER_ID on up or cancel; findPointerIndex then returns -1, so moves are not
     * consumed.
     */
    private int mActivePointerId;
    private int INVALID_POINTER_ID = -1;

    /**
     * State machine shared by the touch listener and ScaleListener. Down moves TouchEnd to
     * TouchStart. A drag moves Start or Move to TouchMove. A pinch moves Start, Move or PinchZoom
     * to TouchPinchZoom. A double tap moves Start, Move or End to TouchZoom. Up returns any other
     * state to TouchEnd. Once in a zoom state, moves are ignored until the finger lifts.
     */
    private TouchActionItem.TouchActionItemType lastActionItemType = TouchActionItem.TouchActionItemType.TouchEnd;

    /**
     * Runs on the UI thread. Every Core call is wrapped in queueEvent, so it runs on the GL thread
     * in the order the touches arrived. It returns false only for a move whose active pointer
     * can't be found.
     */
    private OnTouchListener mOnTouchListenerGLSurfaceView = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            boolean consumed = true;

            // remove handler callbacks, for stopping the close options menu
            mHandler.removeCallbacks(mCloseOptionsMenu);

            // Let the ScaleGestureDetector inspect all events
            if (mScaleGestDetect.onTouchEvent(ev)) {
                // While a pinch is in progress the event stops here, so the drag and double-tap
                // handling never sees it.
                if (mScaleGestDetect.isInProgress()) {
                    return true;
                }
            }

            // let's track double tap
            if (mDoubleTapGestDetect.onTouchEvent(ev)) {
                // We have detected a Double tap on the screen
                final float x = ev.getX();
                final float y = ev.getY();

                // DoubleTapListener reports only onDoubleTap as handled, so this branch takes the
                // event that completes a double tap instead of the ACTION_DOWN case. From a drag,
                // Core already has a started touch and only needs the zoom. From either zoom state
                // nothing is sent.
                if (lastActionItemType == TouchActionItem.TouchActionItemType.TouchStart || lastActionItemType == TouchActionItem.TouchActionItemType.TouchMove) {
                    lastActionItemType = TouchActionItem.TouchActionItemType.TouchZoom;
                    mViewerGLView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            Core.controlZoom(x, y);
                        }
                    });
                } else if (lastActionItemType == TouchActionItem.TouchActionItemType.TouchEnd) {
                    // From idle a start must come first. The lifting finger still reaches
                    // ACTION_UP below, which sees TouchZoom and calls controlEnd.
                    lastActionItemType = TouchActionItem.TouchActionItemType.TouchZoom;
                    mViewerGLView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            // no touch is active, so start one before zooming
                            Core.controlStart(x, y);
                            Core.controlZoom(x, y);
                        }
                    });
                }

            } else {
                final int action = ev.getAction();
                // Masking removes the pointer index, so a second finger's down or up becomes
                // ACTION_POINTER_DOWN or ACTION_POINTER_UP, which no case handles.
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        // we prepare for drag gesture
                        // Memorize the pointer id for the next events
                        final float x = ev.getX();
                        final float y = ev.getY();

                        // On ACTION_DOWN, index 0 is the first finger; later moves look it up by
                        // id.
                        mActivePointerId = ev.getPointerId(0);

                        // A down starts a Core touch only from the idle state. After an unfinished
                        // gesture, the earlier one continues.
                        if (lastActionItemType == TouchActionItem.TouchActionItemType.TouchEnd) {
                            lastActionItemType = TouchActionItem.TouchActionItemType.TouchStart;
                            mViewerGLView.queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    Core.controlStart(x, y);
                                }
                            });
                        }

                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // The pinch factor accumulates within one gesture, so it restarts at 1
                        // when the finger lifts.
                        mScaleFactor = 1.f;
                        mActivePointerId = INVALID_POINTER_ID;

                        // Only a started gesture is ended. Every state other than TouchEnd is
                        // entered after a controlStart, so start and end calls stay paired.
                        if (lastActionItemType != TouchActionItem.TouchActionItemType.TouchEnd) {
                            lastActionItemType = TouchActionItem.TouchActionItemType.TouchEnd;
                            mViewerGLView.queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    mExtraDrawCount = Globals.EXTRA_DRAW_STEPS_COUNT;// keep drawing for the inertia
                                    Core.controlEnd();
                                }
                            });
                        }
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        // cancel gesture
                        mActivePointerId = INVALID_POINTER_ID;
                        // Forgetting the pointer makes the following moves unconsumed, because
                        // findPointerIndex then returns -1.
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {

                        // Find the index of the active pointer and fetch its position
                        int pointerIndex = ev.findPointerIndex(mActivePointerId);
                        // The index is range-checked before getX and getY use it. When there is no
                        // match, the event is reported as not consumed.
                        if (pointerIndex >= 0 && pointerIndex < ev.getPointerCount()) {
                            final float x = ev.getX(pointerIndex);
                            final float y = ev.getY(pointerIndex);

                            // Moves are forwarded only during a drag; after a pinch or a
                            // double-tap zoom they are dropped until the finger lifts.
                            if (lastActionItemType == TouchActionItem.TouchActionItemType.TouchStart || lastActionItemType == TouchActionItem.TouchActionItemType.TouchMove) {
                                lastActionItemType = TouchActionItem.TouchActionItemType.TouchMove;
                                mViewerGLView.queueEvent(new Runnable() {
                                    @Override
                                    public void run() {
                                        mExtraDrawCount = Globals.EXTRA_DRAW_STEPS_COUNT;// keep drawing for the inertia
                                        Core.controlMove(x, y);
                                    }
                                });
                            }
                        } else {
                            consumed = false;
                        }

                        break;
                    }
                }
            }

            return consumed;
        }
    };

    /**
     * All Core work runs here on the GL thread. The UI thread only sets Globals flags and reads
     * back results through mHandler.
     */
    private GLSurfaceView2.Renderer mRenderer = new GLSurfaceView2.Renderer() {

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // check max texture size
            int[] maxSize = new int[1];
            // GL_MAX_TEXTURE_SIZE is read each time the surface is created and published in
            // Globals.
            gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, maxSize, 0);

            Globals.MAX_TEXTURE = maxSize[0];

            // Core is initialised once per mIsInitMakViewer request. Clearing the flag first keeps
            // a recreated surface from initialising it again.
            if (Globals.mIsInitMakViewer) {
                Globals.mIsInitMakViewer = false;

                // native core init
                Globals.mIsCoreInitialized = true;
                // Passes 2 when Globals reports more than one core and 3 otherwise.
                Core.init(mTempDirectory.getPath(), Globals.getNumCores() > 1 ? 2 : 3);

                // set focal length
                Core.setF35(Globals.FOCAL_LENGTH);

                // set lanscape or portrait
                Core.setIsRotate(!Globals.isTablet());

                Core.set();

                // init Mak-Hon for viewer
                Core.initMak(mTempDirectory.getPath(), true);
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // Only one request is served per frame, checked in this order: reset, the four
            // generate variants, clear, then normal drawing. Each flag is cleared before its work,
            // so the work runs once. The outcome goes back to the UI thread through mHandler.
            if (Globals.mIsReset) {
                Globals.mIsReset = false;

                Core.set();

                mHandler.post(mFinishedReset);
            } else if (Globals.mIsGenerateEqui) {
                Globals.mIsGenerateEqui = false;

                // This variant uses only the path and Globals.equiHeight(). The numbered variants
                // add the width, maximum width and angle that saveImage stored before raising
                // their flag.
                Core.genEqui(Globals.mPanoramaPath, Globals.equiHeight());

                mHandler.post(mFinishedGeneratingEqui);

            } else if (Globals.mIsGenerateEqui1) {
                Globals.mIsGenerateEqui1 = false;

                Core.genEqui1(Globals.mPanoramaPath, Globals.equiHeight(), Globals.mGenerateEquiWidth);

                mHandler.post(mFinishedGeneratingEqui);

            } else if (Globals.mIsGenerateEqui2) {
                Globals.mIsGenerateEqui2 = false;

                Core.genEqui2(Globals.mPanoramaPath, Globals.equiHeight(), Globals.mGenerateEquiWidth, Globals.mGenerateEquiMaxWidth);

                mHandler.post(mFinishedGeneratingEqui);

            } else if (Globals.mIsGenerateEqui3) {
                Globals.mIsGenerateEqui3 = false;

                Core.genEqui3(Globals.mPanoramaPath, Globals.equiHeight(),
                        Globals.mGenerateEquiWidth, Globals.mGenerateEquiMaxWidth, Globals.mGenerateEquiDegrees);

                mHandler.post(mFinishedGeneratingEqui);

            } else if (Globals.mIsClear) {
                // clear screen to black
                GLES20.glClearColor(0, 0, 0, 1);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                Globals.mIsClear = false;

            } else {

                // auto play?
                if (Globals.mIsAutoPlay) {
                    Globals.mIsAutoPlay = false;
                    Core.controlAutoPlay();
                }

                // Drawing stays off from saveImage or a reset request until the save callback or a
                // new activity turns it back on.
                if (Globals.IS_ALLOWED_TO_DRAW) {
                    // A frame is drawn while Core reports animation or extra frames remain. With
                    // EXTRA_DRAW_STEPS_COUNT at 3 and no animation, three frames are drawn and the
                    // count then rests at 0. While Core animates, the count keeps dropping below
                    // zero; only a positive value forces a frame.
                    if (Core.controlAnimate() || mExtraDrawCount > 0) {
                        if (Globals.mIsFirstDrawAfterStitch) {
                            // Dimensions get the same tablet/phone swap as the viewport and the
                            // popup.
                            Core.controlSetDim(Globals.isTablet() ? Globals.SCREEN_WIDTH : Globals.SCREEN_HEIGHT, Globals.isTablet() ? Globals.SCREEN_HEIGHT : Globals.SCREEN_WIDTH);

                            Core.controlAutoPlay();

                            Globals.mIsFirstDrawAfterStitch = false;
                        }

                        mExtraDrawCount--;

                        // Binding framebuffer 0 sends the frame to the surface, whatever
                        // framebuffer was bound before.
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

                        GLES20.glViewport(0, 0, Globals.isTablet() ? Globals.SCREEN_WIDTH : Globals.SCREEN_HEIGHT, Globals.isTablet() ? Globals.SCREEN_HEIGHT : Globals.SCREEN_WIDTH);

                        Core.controlDraw();

                    }
                }

            }
        }
    };

    /**
     * Sets the target path and requests a type 2 generate. SAVE_NONE means the callback resumes
     * drawing instead of leaving.
     */
    private void genEquiAt(String path, int height, int width, int maxWidth) {
        // generate equi at given path
        Globals.mPanoramaPath = path;

        // in this case we must write the panorama to Sdsard
        saveImage(Globals.SAVE_NONE, width, maxWidth);
    }

    /**
     * Same as above, plus an angle, which selects type 3.
     */
    private void genEquiAt(String path, int height, int width, int maxWidth, float degreeRad) {
        // generate equi at given path
        Globals.mPanoramaPath = path;

        // in this case we must write the panorama to Sdsard
        saveImage(Globals.SAVE_NONE, width, maxWidth, degreeRad);
    }

    // **********  Timer ********** //
    public void startTimer() {
        // The null check stops repeated onResume calls from stacking timers. The task runs on the
        // Timer's own thread at a fixed period, starting at once.
        if (mTimer == null) {
            // set a new Timer
            mTimer = new Timer();

            // schedule the timer
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // A missing view ends the viewer instead of rendering.
                    if (mViewerGLView == null) {
                        // viewer GLView is a null object
                        stopTimer();
                        finish();
                    } else {
                        // send message to display need to render
                        mViewerGLView.requestRender();
                    }
                }
            }, 0, mTimerStep);
        }
    }

    public void stopTimer() {
        // stop the timer, if its not already null
        if (mTimer != null) {
            // A cancelled Timer can't schedule again. Clearing the field lets the next startTimer
            // create a new one.
            mTimer.cancel();
            mTimer = null;
        }
    }

    // *********** Methods *********** //

    private void createViewer() {
        // create our custom surfaceView and assign values to it
        mViewerGLView = new ViewerGLView(this, mRenderer);

        // save the new ViewerGLView into globals
        Globals.setMyGLSurfaceView(mViewerGLView);

        // set things to the surface view
        mViewerGLView.setOnTouchListener(mOnTouchListenerGLSurfaceView);
        // Matching the parent makes the GL view fill the whole root layout.
        mViewerGLView.setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mViewerGLView.enableBufferSwap();

        // set render mode: render only when requested
        mViewerGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Attaches the shared view to this activity's root, and does nothing when the view is null. A
     * view can have only one parent, so one still held by an earlier layout is removed first;
     * addView would otherwise throw. Both branches then set this activity's renderer, touch
     * listener, full-size layout and buffer swap, so the view drives this instance's fields.
     */
    private void checkSurfaceView() {
        if (mViewerGLView != null) {
            // GLSurfaceView exists. Check if it has a parent
            if (mViewerGLView.getParent() != null) {
                RelativeLayout parentLayout = (RelativeLayout) mViewerGLView
                        .getParent();

                // remove surface view from parent
                parentLayout.removeView(mViewerGLView);

                // set things to surface view
                mViewerGLView.setRenderer(mRenderer);
                mViewerGLView.setOnTouchListener(mOnTouchListenerGLSurfaceView);
                mViewerGLView.setLayoutParams(new RelativeLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                mViewerGLView.enableBufferSwap();

                // add surface view to root layout
                mRelativeLayoutRoot.addView(mViewerGLView);
            } else {
                // it exists, but it does not have a parent. so add it to root
                // layout

                // set things to surface view
                mViewerGLView.setRenderer(mRenderer);
                mViewerGLView.setOnTouchListener(mOnTouchListenerGLSurfaceView);
                mViewerGLView.setLayoutParams(new RelativeLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                mViewerGLView.enableBufferSwap();

                // add surface view to root layout
                mRelativeLayoutRoot.addView(mViewerGLView);
            }
        }
    }

    /**
     * Returns the stored panorama path. When none is stored, it returns pano.jpg under
     * PANORAMAS_FOLDER_NAME in the external downloads directory.
     */
    private String readPathfromPref() {
        SharedPreferences mySharedPref = getSharedPreferences(
                Globals.PREFERENCE_NAME, Context.MODE_PRIVATE);

        // if there is no name of file, then use the default directory
        return mySharedPref.getString(Globals.PREF_PANO_PATH, this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/"
                + Globals.PANORAMAS_FOLDER_NAME + "/pano.jpg");
    }

    /**
     * A confirmed discard takes the same reset path as the second back press, so mFinishedReset
     * finishes the activity without saving. Cancel leaves everything as it was.
     */
    private void promptDiscardConfirmation() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // prevent the next draw
                        Globals.IS_ALLOWED_TO_DRAW = false;
                        // discard button is clicked
                        mIsResetting = true;
                        mResetReason = Globals.RESET_BACK_BUTTON;
                        // let's reset
                        Globals.mIsReset = true;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // cancel button is clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.discard_quest))
                .setPositiveButton(getString(R.string.discard_conf),
                        dialogClickListener)
                .setNegativeButton(getString(R.string.discard_cancel),
                        dialogClickListener).show();
    }

    /**
     * Shown when storage isn't writable. With confirmation, the positive button discards exactly
     * as promptDiscardConfirmation does. Without it, the single OK button has no listener and only
     * closes the dialog.
     */
    private void notifyFullMemory(int textMsgResId, boolean mIsConfirmRequired) {
        DialogInterface.OnClickListener dialogClickListener;

        if (mIsConfirmRequired) {
            dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // prevent the next draw
                            Globals.IS_ALLOWED_TO_DRAW = false;
                            // discard button is clicked
                            mIsResetting = true;
                            mResetReason = Globals.RESET_BACK_BUTTON;
                            // let's reset
                            Globals.mIsReset = true;
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // cancel button is clicked
                            break;
                    }
                }
            };
        } else {
            dialogClickListener = null;
        }

        mBuilder = new AlertDialog.Builder(this);
        mBuilder.setMessage(getString(textMsgResId));

        if (mIsConfirmRequired) {
            mBuilder.setPositiveButton(getString(R.string.discard_conf),
                    dialogClickListener);
            mBuilder.setNegativeButton(getString(R.string.discard_cancel),
                    dialogClickListener);
        } else {
            // no confirm, just ok
            mBuilder.setPositiveButton(getString(R.string.ok),
                    dialogClickListener);
        }

        mBuilder.show();
    }

    private void toastMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The overloads pick the generate type by argument count. Reason only gives 0, adding a width
     * gives 1, adding a maximum width gives 2, and adding an angle gives 3. Values a type doesn't
     * use are passed as 0.
     */
    private void saveImage(int saveReason) {
        saveImage(saveReason, 0, 0, 0, 0f);
    }

    private void saveImage(int saveReason, int equi_width) {
        saveImage(saveReason, 1, equi_width, 0, 0f);
    }

    private void saveImage(int saveReason, int equi_width, int max_width) {
        saveImage(saveReason, 2, equi_width, max_width, 0f);
    }

    private void saveImage(int saveReason, int equi_width, int max_width, float degrees) {
        saveImage(saveReason, 3, equi_width, max_width, degrees);
    }

    /**
     * Only a mounted, writable state goes ahead. Read-only or any other state shows the storage
     * dialog, whose confirm button discards the panorama. For example, saveImage(SAVE_NONE, 800,
     * 1600) stores width 800 and maximum 1600 and raises mIsGenerateEqui2. A type outside 0 to 3
     * raises no flag, so no file is written and the popup stays up.
     */
    private void saveImage(int saveReason, int generate_equi_type, int equi_width, int max_width, float degrees) {
        // check for writable SDCARD
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
            // Something else is wrong. It may be one of many other states, but
            // all we need
            // to know is we can neither read nor write
        } else {
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        // External Storage is available, check if it is writable
        if (mExternalStorageAvailable && mExternalStorageWriteable) {

            // Swapping and drawing stay off until mFinishedGeneratingEqui turns them back on, or
            // for good when the save leads to leaving.
            mViewerGLView.disableBufferSwap();

            // no more drawing
            Globals.IS_ALLOWED_TO_DRAW = false;

            mSaveReason = saveReason;
            mIsSavingImage = true;

            // set to generate main image, and to save it to SDCARD
            switch (generate_equi_type) {
                case 0:
                    Globals.mIsGenerateEqui = true;
                    break;
                case 1:
                    Globals.mGenerateEquiWidth = equi_width;
                    Globals.mIsGenerateEqui1 = true;
                    break;
                case 2:
                    Globals.mGenerateEquiWidth = equi_width;
                    Globals.mGenerateEquiMaxWidth = max_width;
                    Globals.mIsGenerateEqui2 = true;
                    break;
                case 3:
                    Globals.mGenerateEquiWidth = equi_width;
                    Globals.mGenerateEquiMaxWidth = max_width;
                    Globals.mGenerateEquiDegrees = degrees;
                    Globals.mIsGenerateEqui3 = true;
                    break;
            }

            // The popup is shown through the view's message queue, and not at all when the
            // activity is finishing.
            if (!isFinishing())
                mViewerGLView.post(new Runnable() {
                    @Override
                    public void run() {
                        mPopupWindowSaving.showAtLocation(mViewerGLView,
                                Gravity.CENTER, 0, 0);
                    }
                });
        } else {
            // inform the user that we cannot write the panorama to storage
            notifyFullMemory(R.string.sdcard_error_dialog_text, true);
        }
    }

    /**
     * Returning false while saving makes Android skip showing the menu. After a save, the item at
     * MENU_ITEM_DISCARD_INDEX is disabled.
     */
    private boolean prepareOptionsMenu(Menu menu) {
        boolean result = false;
        if (!mIsSavingImage) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_viewer_mode, menu);

            // second item is enabled only while the image is not saved
            if (mIsImageSaved) {
                menu.getItem(Globals.MENU_ITEM_DISCARD_INDEX).setEnabled(false);
            } else {
                menu.getItem(Globals.MENU_ITEM_DISCARD_INDEX).setEnabled(true);
            }

            result = true;
        }
        return result;
    }

    /**
     * The scanner instance isn't kept; constructing it with this context and the path is the whole
     * call.
     */
    private void scanFile(String path) {
        new SingleMediaScanner(this, path);
    }

    // ********************************************************************
    // inner classes
    // ********************************************************************
    private class ScaleListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Scale factors multiply across callbacks; for example, 1.1 then 1.2 give about 1.32.
            // Each queued zoom sends the running total captured at that moment. From TouchEnd or
            // TouchZoom no zoom is sent.
            mScaleFactor *= detector.getScaleFactor();
            if (lastActionItemType == TouchActionItem.TouchActionItemType.TouchStart || lastActionItemType == TouchActionItem.TouchActionItemType.TouchPinchZoom || lastActionItemType == TouchActionItem.TouchActionItemType.TouchMove) {
                lastActionItemType = TouchActionItem.TouchActionItemType.TouchPinchZoom;
                final float scaleFactor = mScaleFactor;
                mViewerGLView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        mExtraDrawCount = Globals.EXTRA_DRAW_STEPS_COUNT;// keep drawing for the inertia
                        Core.controlZoom1(scaleFactor);
                    }
                });
            }
            // Returning true tells the detector the factor was used, so the next factor is
            // measured from this event.
            return true;
        }
    }

    /**
     * Only onDoubleTap returns true, which is what makes the detector's onTouchEvent report a
     * double tap to the touch listener. A single tap opens the menu from the detector's delayed
     * confirmation callback instead.
     */
    private class DoubleTapListener implements GestureDetector.OnGestureListener,
            GestureDetector.OnDoubleTapListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // We have detected a single tap on the screen
            // open the options menu, and allow for discard to work
            openOptionsMenu();

            // close the menu after five seconds
            mHandler.postDelayed(mCloseOptionsMenu, Globals.VIEWER_MENU_CLOSE_DELAY);

            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // report the double tap to the touch listener
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    }

    // Delete all temp panorama files
    // we don't want to show a Progress Dialog
    class DeleteTempFolderAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Runs on the thread pool, off the UI thread. Each entry directly inside mTempDirectory is
         * deleted with File.delete, and the results are not checked.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // delete all files under temp direction
            if (mTempDirectory != null) {
                if (mTempDirectory.exists()) {

                    File[] listOfFile = mTempDirectory.listFiles();

                    for (int i = 0; i < listOfFile.length; i++) {
                        listOfFile[i].delete();
                    }
                }
            }
            return null;
        }
    }

}
