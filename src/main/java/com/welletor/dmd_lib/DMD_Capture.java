/*
 * Runs one panorama session at a time across the main thread, the sensor callbacks and a GL
 * thread. The host calls initShooter once, then startCamera on every resume and stopCamera on
 * every pause. Each sensor sample updates Core and runs refreshStatus, which decides when to
 * shoot, stop or show guidance. Camera callbacks push ImageItems onto the shared
 * Globals.mListImageItems queue, and the renderer of the 1x1 ViewerGLView pulls them into Core
 * whenever mIsStitchCurrentImage, mIsStitch or mIsReset is set. The renderer answers through
 * runnables posted on mHandler, which update views and call the host on the main thread.
 */
package com.welletor.dmd_lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welletor.pano_library.R;
import com.welletor.panorama2xdemo.CallbackInterface;
import com.welletor.panorama2xdemo.DMD_PanoActivity_Viewer;
import com.welletor.popupview.ActionItem;
import com.welletor.popupview.QuickAction;
import com.ixrarel.Core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Capture view for a panorama, built into its host activity by initShooter. It drives the camera,
 * the motion sensors and the native Core engine, and reports to the host's callback. Stitching runs
 * on the GL thread of a shared ViewerGLView and is steered by flags in Globals plus requestRender
 * calls.
 */
public class DMD_Capture {

    /**
     * Log tag used by the default callback and when restarting the preview fails.
     */
    public static String TAG = "DMD_Demo";

    // All display views
    private RelativeLayout mRelativeLayoutRoot, mRelativeLayoutPreview;
    /**
     * Guidance view fed with Core's values in refreshStatus. It is attached only when controls
     * show, but it is paused, resumed and updated either way.
     */
    private YinYangGLView mYinYangGLView;
    /**
     * Built in initShooter while mCamera is still null. startCamera hands it the opened camera,
     * and stopCamera takes the camera away again.
     */
    private CameraPreview mCameraPreview;
    /**
     * The shared GL view kept in Globals. It stays null after initShooter when a leftover result
     * sent the app to the viewer, until startCamera fetches it.
     */
    private ViewerGLView mViewerGLView;
    /**
     * Shown only while a stitch runs. switchView adds it, and it is removed when stitching
     * finishes or when stopCamera drops a pending stitch.
     */
    private ProgressBar mProgressBar;
    /**
     * Shows one instruction at a time. Both setInstructionMessage versions give it fresh layout
     * params sized to the screen width.
     */
    private TextView mTextViewInstruction;
    /**
     * The two buttons that open the white balance and exposure popups. Both hide during a session
     * and come back on reset.
     */
    private ImageView mImageViewWhiteBalance, mImageViewExposure;
    /**
     * Fixed ids let the exposure button be laid out relative to the white balance button.
     */
    private int mImageViewWBID = 10,
            mImageViewExposureID = 11;

    // Camera
    private Camera mCamera;
    /**
     * May be null. Every call into it is guarded by a null check.
     */
    private CallbackInterfaceShooter mCallbackInterface;
    /**
     * Replaced with startCamera's argument on each resume, so dialogs and windows always belong to
     * the current activity.
     */
    private Activity mActivity;
    /**
     * mIsExportOri makes each JPEG shot also be written to disk. mIsFirstShot makes the first shot
     * of a session go through autofocus.
     */
    private boolean mIsExportOri,
            mIsFirstShot;
    /**
     * Filled in onResume from the camera parameters and copied into every ImageItem by the picture
     * and preview callbacks.
     */
    private int mCameraPreviewSizeWidth, mCameraPreviewSizeHeight,
            mCameraPreviewFormat,
            mCameraPictureSizeWidth, mCameraPictureSizeHeight,
            mCameraPictureFormat;
    /**
     * Created on the first preview-frame shot and then reused for every later click.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Names follow yyMMdd_HHmmss, so two sessions in the same second get the same panorama name.
     */
    private SimpleDateFormat mSimpleDateFormat;
    /**
     * mOriFolderName null sends exported shots to the default folder. mPanoramaFolder null gives a
     * timestamped file in the default folder.
     */
    private String mOriFolderName, mPanoramaFolder;

    // General
    private QuickAction mQuickActionWB, mQuickActionExp;
    /**
     * Supplies the white balance popup items, including the locked item whose id startCapturing
     * compares against.
     */
    private WBManager mWbManager;
    /**
     * Supplies the exposure popup items, whose ids are the mode ids 0, 1 and 2.
     */
    private ExposureManager mExposureManager;
    /**
     * Its callback feeds Core. It starts in startCamera and stops in stopCamera or switchView.
     */
    private SensorService mSensorService;
    private Display mDisplay;
    private DisplayMetrics mDisplayMetrics;
    /**
     * Holds whichever warning dialog was shown last. Dismissing it finishes the activity.
     */
    private AlertDialog mAlertDialog;
    /**
     * Core's working folder. checkUnsavedEquiInTempFolder looks here for leftover results, and
     * DeleteTempFolderAsyncTask empties it.
     */
    private File mTempDirectory;
    /**
     * Created in initShooter with no looper argument, so it posts to the thread that called
     * initShooter. All view changes and host callbacks from other threads go through it.
     */
    private Handler mHandler;
    /**
     * mIsReportDeviceVertical forces the next refreshStatus to report verticality even if it did
     * not change. mIsNotifiedCompassInterference limits the interference toast to once per
     * session.
     */
    private boolean mIsCloseApp,
            mIsCapturing,
            mIsFirstLaunch,
            mIsReportDeviceVertical,
            mIsDeviceVertical,
            mIsNotifiedCompassInterference,
            mShowControls;
    /**
     * -1 means no mode has been chosen. For exposure it also means AE lock is unsupported, and
     * that keeps the exposure button hidden.
     */
    private int mSelectedWBModeID,
            mSelectedExpModeID;

    /**
     * The compass flag starts true so no interference toast can fire before startCapturing clears
     * it.
     */
    public DMD_Capture() {
        // Read only in startCamera, where true shows the screen error dialog instead of opening
        // the camera.
        this.mIsCloseApp = false;
        // Makes the first startCamera build the popups and resume the viewer, and is cleared after
        // that.
        this.mIsFirstLaunch = true;
        this.mIsNotifiedCompassInterference = true;
        this.mSelectedWBModeID = -1;
        // No exposure mode yet, so the exposure button stays hidden until
        // initializeExposureControl or a host call picks one.
        this.mSelectedExpModeID = Globals.EXPOSURE_NONE;
        // Null makes exported shots go to the default folder.
        this.mOriFolderName = null;
    }

    /**
     * Must run once, on the main thread, before startCamera. It returns the root view for the host
     * to add to its layout. rotation is the current display rotation. showControls false leaves
     * out the yin-yang view, the instruction text, the WB and exposure buttons and tap-to-start.
     */
    public View initShooter(Activity activity, CallbackInterfaceShooter callback, int rotation, boolean showControls) {
        this.mActivity = activity;
        this.mShowControls = showControls;

        // No session runs until startCapturing sets this.
        this.mIsCapturing = false;
        // Names the panorama and the exported shots at one-second resolution.
        this.mSimpleDateFormat = new SimpleDateFormat("yyMMdd_HHmmss");

        // Get display and metrics
        this.mDisplay = activity.getWindowManager().getDefaultDisplay();
        this.mDisplayMetrics = new DisplayMetrics();
        // Metrics describe the display as currently rotated.
        this.mDisplay.getMetrics(this.mDisplayMetrics);

        // Get screen width and height (OS side)
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {

            // At ROTATION_0 or 180 the metrics already match the natural orientation and are taken
            // as is.
            Globals.SCREEN_WIDTH = this.mDisplayMetrics.widthPixels;
            Globals.SCREEN_HEIGHT = this.mDisplayMetrics.heightPixels;
        } else {
            // At 90 or 270 they are swapped. Example: a 1920x1080 metric on a turned phone gives
            // width 1080 and height 1920, so the globals always hold natural-orientation sizes.
            Globals.SCREEN_WIDTH = this.mDisplayMetrics.heightPixels;
            Globals.SCREEN_HEIGHT = this.mDisplayMetrics.widthPixels;
        }

        // Height over width. For example, 1080x1920 gives 1.778. onResume compares this with the
        // preview aspect ratio.
        Globals.SCREEN_ASPECT_RATIO = Globals.SCREEN_HEIGHT * 1.0d / Globals.SCREEN_WIDTH;

        // Force-set screen orientation if it is tablet
        if (Globals.isTablet()) {
            // Tablets are fixed in landscape and phones in portrait, which matches the natural
            // orientation the screen sizes were read in.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Initialize sensor
        this.mSensorService = new SensorService(activity, this.mSensorServiceCallback);

        // Initialize all views
        // Root RelativeLayout
        this.mRelativeLayoutRoot = new RelativeLayout(activity);
        RelativeLayout.LayoutParams relativeLayoutParamsRoot = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The root fills its parent. The preview layout, the viewer and the progress bar all hang
        // from it.
        this.mRelativeLayoutRoot.setLayoutParams(relativeLayoutParamsRoot);

        // Create preview RelativeLayout
        this.mRelativeLayoutPreview = new RelativeLayout(activity);
        RelativeLayout.LayoutParams relativeLayoutParamsPreview = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayoutParamsPreview.addRule(RelativeLayout.CENTER_HORIZONTAL);
        relativeLayoutParamsPreview.addRule(RelativeLayout.CENTER_VERTICAL);
        // Starts out full size. startCamera later swaps in fixed sizes that keep the preview's
        // aspect ratio.
        this.mRelativeLayoutPreview.setLayoutParams(relativeLayoutParamsPreview);
        this.mRelativeLayoutRoot.addView(this.mRelativeLayoutPreview);

        // Create CameraPreview
        this.mCameraPreview = new CameraPreview(activity, this.mCamera);
        // The preview sits as a media overlay so the yin-yang view, placed with setZOrderOnTop,
        // draws above it.
        this.mCameraPreview.setZOrderMediaOverlay(true);
        RelativeLayout.LayoutParams relativeLayoutParamsCamera = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayoutParamsCamera.addRule(RelativeLayout.CENTER_HORIZONTAL);
        relativeLayoutParamsCamera.addRule(RelativeLayout.CENTER_VERTICAL);
        this.mCameraPreview.setLayoutParams(relativeLayoutParamsCamera);
        // The preview fills the preview layout, so resizing that layout resizes the preview.
        this.mRelativeLayoutPreview.addView(this.mCameraPreview);

        // Create YinYangView
        this.mYinYangGLView = new YinYangGLView(activity);
        // The yin-yang view is told whether guidance can come from a gyroscope.
        this.mYinYangGLView.setIsGyroscope(this.mSensorService.hasGyroscope());
        // Drawn above every other surface, including the camera preview.
        this.mYinYangGLView.setZOrderOnTop(true);
        // Example on a 1080 px wide phone: the margin is round(67.5) = 68, the width is 1080 - 136
        // = 944, and the height is round(0.26785714 * 944) = 253. A tablet uses half that height
        // ratio.
        int yinYangRelativeLayoutLeftRight = (int) Math.round(Globals.SCREEN_WIDTH * Globals.YIN_YANG_LEFT_RIGHT_MARGIN_PERCENTAGE);
        // Set in whichever branch below applies.
        int yinYangRelativeLayoutHeight = 0;
        if (Globals.isTablet()) {
            yinYangRelativeLayoutHeight = (int) Math.round(Globals.YIN_YANG_RATIO_TABLET * (Globals.SCREEN_WIDTH - (yinYangRelativeLayoutLeftRight * 2)));
        } else {
            yinYangRelativeLayoutHeight = (int) Math.round(Globals.YIN_YANG_RATIO * (Globals.SCREEN_WIDTH - (yinYangRelativeLayoutLeftRight * 2)));
        }
        RelativeLayout.LayoutParams relativeLayoutParamsYinYang = new RelativeLayout.LayoutParams(
                Globals.SCREEN_WIDTH - (yinYangRelativeLayoutLeftRight * 2), yinYangRelativeLayoutHeight);
        // Truncated rather than rounded, unlike the sizes above.
        relativeLayoutParamsYinYang.topMargin = (int) (Globals.SCREEN_HEIGHT * Globals.YIN_YANG_TOP_MARGIN_PERCENTAGE);
        // Pinned to the top and centred horizontally, with the truncated top margin.
        relativeLayoutParamsYinYang.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        relativeLayoutParamsYinYang.addRule(RelativeLayout.CENTER_HORIZONTAL);
        this.mYinYangGLView.setLayoutParams(relativeLayoutParamsYinYang);
        // Without controls, the view is built and updated but never attached.
        if (showControls)
            this.mRelativeLayoutPreview.addView(this.mYinYangGLView);

        // Create TextView
        this.mTextViewInstruction = new TextView(activity);
        // The text size comes from Globals and is the same on every device.
        this.mTextViewInstruction.setTextSize(Globals.TEXT_VIEW_INSTRUCTION_TEXT_SIZE);
        this.mTextViewInstruction.setGravity(Gravity.CENTER);
        // Needs Globals.SCREEN_WIDTH, which was set above, because the layout params use the
        // screen width.
        this.setInstructionMessage(R.string.instruction_tap_start);
        // Without controls, the instruction text exists but is never shown.
        if (showControls)
            this.mRelativeLayoutPreview.addView(this.mTextViewInstruction);

        // Create WhiteBalance ImageView and WB quick action
        this.mWbManager = new WBManager(activity);
        this.mQuickActionWB = new QuickAction(activity);
        // The popup grows out of its centre when shown.
        this.mQuickActionWB.setAnimStyle(QuickAction.ANIM_GROW_FROM_CENTER);

        this.mImageViewWhiteBalance = new ImageView(activity);
        this.mImageViewWhiteBalance.setId(this.mImageViewWBID);
        RelativeLayout.LayoutParams relativeLayoutParamsWB = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayoutParamsWB.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        relativeLayoutParamsWB.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // 20 px from the left and bottom edges of the preview layout. These are raw pixels and are
        // not scaled by density.
        relativeLayoutParamsWB.leftMargin = 20;
        relativeLayoutParamsWB.bottomMargin = 20;
        // Shows the auto icon until initializeWhiteBalanceControl swaps in the locked icon on
        // cameras that support AWB lock.
        this.mImageViewWhiteBalance.setImageDrawable(this.mActivity.getResources().getDrawable(R.drawable.wb_auto2));
        this.mImageViewWhiteBalance.setLayoutParams(relativeLayoutParamsWB);
        // Without controls, the WB button is never attached, though startCamera still toggles its
        // visibility.
        if (showControls)
            this.mRelativeLayoutPreview.addView(this.mImageViewWhiteBalance);
        // The radio buttons list runs parallel to the action items, so index i must advance once
        // per item to keep the two in step. The mode is applied only when a preview exists.
        this.mQuickActionWB.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {

                // The tapped item, whose id decides which radio button ends up checked.
                ActionItem actionItem = source.getActionItem(pos);

                int i = 0;
                for (ActionItem item : DMD_Capture.this.mQuickActionWB.getListActionItems()) {

                    if (item.getActionId() != actionItem.getActionId()) {
                        item.setSelected(false);
                        DMD_Capture.this.mQuickActionWB.getListRadioButtons().get(i).setChecked(false);
                    } else {
                        item.setSelected(true);
                        DMD_Capture.this.mQuickActionWB.getListRadioButtons().get(i).setChecked(true);
                    }
                    i++;
                }

                if (DMD_Capture.this.mCameraPreview != null) {
                    DMD_Capture.this.mCameraPreview.setWhiteBalance(actionItem.getName());
                    DMD_Capture.this.mImageViewWhiteBalance.setImageDrawable(actionItem.getImage());
                    // Stored so that startCapturing can tell whether the locked item is the one
                    // chosen.
                    DMD_Capture.this.mSelectedWBModeID = actionItem.getActionId();
                }
            }
        });
        // The popup opens on release only if the finger never left the button. Returning true
        // keeps the MOVE and UP events coming to this listener.
        this.mImageViewWhiteBalance.setOnTouchListener(new View.OnTouchListener() {

            // Per-listener state: true from DOWN until the finger leaves the button.
            boolean isTouchInsideView = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    // when finger is pressed to screen
                    case MotionEvent.ACTION_DOWN:
                        isTouchInsideView = true;
                        // Highlights the button while the finger is down.
                        v.setBackgroundColor(DMD_Capture.this.mActivity.getResources().getColor(R.color.color_wb_button_touched));
                        break;

                    // when finger leaves the screen
                    case MotionEvent.ACTION_UP:

                        if (isTouchInsideView) {
                            v.setBackgroundColor(Color.TRANSPARENT);
                            // The popup is anchored to the button that was released.
                            DMD_Capture.this.mQuickActionWB.show(v);
                        }
                        break;

                    // when finger moves out of the view
                    case MotionEvent.ACTION_MOVE:
                        int x = (int) event.getX();
                        int y = (int) event.getY();

                        // Coordinates are local to the view, so anything outside 0..width-1 and
                        // 0..height-1 is outside the button.
                        if (x < 0 || y < 0 || x >= v.getWidth() || y >= v.getHeight()) {
                            v.setBackgroundColor(Color.TRANSPARENT);
                            // Once the finger has left, releasing it anywhere opens nothing.
                            isTouchInsideView = false;
                        }

                        break;

                    default:
                        break;
                }
                return true;
            }
        });

        // Create Exposure ImageView and Exp quick action
        this.mExposureManager = new ExposureManager(activity);
        // Built empty here. initializeExposureControl fills it only when AE lock is supported.
        this.mQuickActionExp = new QuickAction(activity);
        this.mQuickActionExp.setAnimStyle(QuickAction.ANIM_GROW_FROM_CENTER);

        this.mImageViewExposure = new ImageView(activity);
        this.mImageViewExposure.setId(this.mImageViewExposureID);
        RelativeLayout.LayoutParams relativeLayoutParamsExp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Placed above the WB button and left-aligned with it through its id. The view is added to
        // the layout only in initializeExposureControl, when AE lock is supported.
        relativeLayoutParamsExp.addRule(RelativeLayout.ALIGN_LEFT, this.mImageViewWhiteBalance.getId());
        relativeLayoutParamsExp.addRule(RelativeLayout.ABOVE, this.mImageViewWhiteBalance.getId());
        // Leaves a 10 px gap above the WB button.
        relativeLayoutParamsExp.bottomMargin = 10;
        this.mImageViewExposure.setImageDrawable(this.mActivity.getResources().getDrawable(R.drawable.exp_icon));
        this.mImageViewExposure.setLayoutParams(relativeLayoutParamsExp);
        // Action id 1 locks AE and any other id unlocks it. Id 2 ("lock on first") is locked
        // later, in startCapturing.
        this.mQuickActionExp.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {

                ActionItem actionItem = source.getActionItem(pos);

                int i = 0;
                for (ActionItem item : DMD_Capture.this.mQuickActionExp.getListActionItems()) {

                    if (item.getActionId() != actionItem.getActionId()) {
                        item.setSelected(false);
                        DMD_Capture.this.mQuickActionExp.getListRadioButtons().get(i).setChecked(false);
                    } else {
                        item.setSelected(true);
                        DMD_Capture.this.mQuickActionExp.getListRadioButtons().get(i).setChecked(true);
                    }
                    i++;
                }

                if (DMD_Capture.this.mCameraPreview != null) {
                    // Applied immediately, even outside a session.
                    DMD_Capture.this.mCameraPreview.setAutoExposureLockStatus(actionItem.getActionId() == Globals.EXPOSURE_LOCKED);
                    // Stored so that startCapturing can lock mode 2 and startCamera can reapply
                    // mode 1 after a resume.
                    DMD_Capture.this.mSelectedExpModeID = actionItem.getActionId();
                }
            }
        });
        // Same press-and-release rule as the WB button: the popup opens only if the finger stayed
        // inside.
        this.mImageViewExposure.setOnTouchListener(new View.OnTouchListener() {

            boolean isTouchInsideView = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    // when finger is pressed to screen
                    case MotionEvent.ACTION_DOWN:
                        isTouchInsideView = true;
                        v.setBackgroundColor(DMD_Capture.this.mActivity.getResources().getColor(R.color.color_wb_button_touched));
                        break;

                    // when finger leaves the screen
                    case MotionEvent.ACTION_UP:

                        if (isTouchInsideView) {
                            v.setBackgroundColor(Color.TRANSPARENT);
                            DMD_Capture.this.mQuickActionExp.show(v);
                        }
                        break;

                    // when finger moves out of the view
                    case MotionEvent.ACTION_MOVE:
                        int x = (int) event.getX();
                        int y = (int) event.getY();

                        if (x < 0 || y < 0 || x >= v.getWidth() || y >= v.getHeight()) {
                            v.setBackgroundColor(Color.TRANSPARENT);
                            isTouchInsideView = false;
                        }

                        break;

                    default:
                        break;
                }
                return true;
            }
        });

        // Create handler
        this.mHandler = new Handler();

        // The queue is created once and kept across activity instances. The camera callbacks fill
        // it and the renderer drains it.
        if (Globals.mListImageItems == null)
            Globals.mListImageItems = new ConcurrentLinkedQueue<ImageItem>();

        // Create progressbar
        this.mProgressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
        // Centred over the preview. It is created here but attached only by switchView.
        RelativeLayout.LayoutParams relativeLayoutParamsProgressBar = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayoutParamsProgressBar.addRule(RelativeLayout.CENTER_HORIZONTAL);
        relativeLayoutParamsProgressBar.addRule(RelativeLayout.CENTER_VERTICAL);
        this.mProgressBar.setLayoutParams(relativeLayoutParamsProgressBar);

        // Working folder for Core. resetCapturing empties it.
        this.mTempDirectory = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

        // Created if missing, so that Core.init and the leftover check always find the folder.
        if (!this.mTempDirectory.exists())
            this.mTempDirectory.mkdirs();

        // A leftover .txt or .jpeg here means an earlier result was never saved, so the app goes
        // straight to the viewer. mViewerGLView stays null in that branch, and startCamera fetches
        // it from Globals.
        if (this.checkUnsavedEquiInTempFolder()) {
            // Reuse viewer for undone case
            Globals.mIsInitMakViewer = true;
            // Opens the viewer with no transition animation. The capture screen stays underneath.
            Intent it = new Intent(activity, DMD_PanoActivity_Viewer.class);
            it.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.startActivity(it);
        } else {
            // Get viewer
            this.mViewerGLView = Globals.getMyGLSurfaceView();

            // Created only once per process. Later instances reuse the one stored in Globals.
            if (this.mViewerGLView == null)
                this.createViewer();

            // Disable buffer swap
            this.mViewerGLView.disableBufferSwap();

            // Attached here only if no other layout holds it. checkSurfaceView moves it into this
            // root on every resume in any case.
            if (this.mViewerGLView.getParent() == null)
                this.mRelativeLayoutRoot.addView(this.mViewerGLView);
        }

        // Set after the views are built. Host callbacks can only start once startCamera starts the
        // sensors.
        this.mCallbackInterface = callback;

        // On multi-core devices each shot is stitched as it arrives. On single-core devices every
        // shot is loaded in stitch() after shooting ends. Nothing here sets the flag back to
        // false.
        if (Globals.getNumCores() > 1)
            Globals.IS_STITCH_WHILE_SHOOTING = true;

        // On Android 2.2 or below
        // Use PreviewCallback instead of PictureCallback
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
            Globals.IS_CAMERA_CAPTURE = false;

        // The host must attach this root before startCamera, which resizes the preview inside it.
        return this.mRelativeLayoutRoot;
    }

    /**
     * A 1x1 view in the bottom-right corner, so it barely shows. With RENDERMODE_WHEN_DIRTY,
     * onDrawFrame runs only on requestRender, and that is how each Globals flag gets acted upon.
     */
    private void createViewer() {
        // Uses this instance's mRenderer. Later instances swap in their own through
        // checkSurfaceView.
        this.mViewerGLView = new ViewerGLView(this.mActivity, this.mRenderer);
        // Stored globally so later capture screens reuse the same view and GL context.
        Globals.setMyGLSurfaceView(this.mViewerGLView);
        RelativeLayout.LayoutParams relativeLayoutParamsViewer = new RelativeLayout.LayoutParams(1, 1);
        relativeLayoutParamsViewer.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        relativeLayoutParamsViewer.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        this.mViewerGLView.setLayoutParams(relativeLayoutParamsViewer);
        // Frames are drawn only when some flag is set and requestRender is called.
        this.mViewerGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Sensors stop first so refreshStatus stops touching the camera that is about to be released.
     * A running capture is cancelled with reason 3. A stitch waiting for the end of shooting is
     * dropped, but in stitch-while-shooting mode mIsStitch is left set and stitching goes on.
     * Either reset is reported to the callback as shootingCompleted(false).
     */
    public void stopCamera() {

        this.mSensorService.stopService();
        // The guidance view's GL thread pauses along with the sensors.
        this.mYinYangGLView.onPause();

        if (this.mIsCapturing) {
            // A cancelled capture uses reason 3, so preview taps come back once the renderer has
            // run Core.set.
            this.resetCapturing(Globals.RESET_CLICK);

            if (this.mCallbackInterface != null)
                this.mCallbackInterface.shootingCompleted(false);
        }
        else if (Globals.mIsStitch && !Globals.IS_STITCH_WHILE_SHOOTING)
        {
            // Cleared before the renderer reaches it, so a pending stitch in load-after-shooting
            // mode never runs.
            Globals.mIsStitch = false;
            // Reason 3, as for a cancelled capture.
            this.resetCapturing(Globals.RESET_CLICK);

            // The progress bar is dropped because the stitch it stood for will not happen.
            if (this.mProgressBar.getParent() != null)
                this.mRelativeLayoutPreview.removeView(this.mProgressBar);

            if (this.mCallbackInterface != null)
                this.mCallbackInterface.shootingCompleted(false);
        }

        // Release camera
        if (this.mCamera != null) {
            // The preview stops before the release. Clearing both references makes onResume open a
            // fresh camera.
            this.mCameraPreview.stopPreview();
            this.mCamera.lock();
            this.mCamera.release();
            // The preview gives up the camera first, so it no longer holds a reference to the
            // released one.
            this.mCameraPreview.setCamera(null);
            this.mCamera = null;
            // A shot in flight never calls back from a released camera.
            this.mIsTakingPicture = false;
        }
    }

    /**
     * Call from the host's onResume, after initShooter. width and height are the area in pixels
     * that the preview must fit. The camera is opened and configured only when none is held, so
     * calling this twice without stopCamera configures nothing again.
     */
    public void startCamera(Activity activity, int width, int height) {
        // Later dialogs and window flags belong to this activity.
        this.mActivity = activity;

        // Shows a warning and finishes the activity when the dialog is dismissed, whether by OK or
        // otherwise.
        if (this.mIsCloseApp) {
            this.mAlertDialog = new AlertDialog.Builder(this.mActivity).create();
            this.mAlertDialog.setTitle(this.mActivity.getString(R.string.warning));
            this.mAlertDialog.setMessage(this.mActivity.getString(R.string.screen_error_msg));

            this.mAlertDialog.setButton(this.mActivity.getString(R.string.ok),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DMD_Capture.this.mAlertDialog.dismiss();
                        }
                    });
            // Shown before its dismiss listener is set, which is still in time for a dismissal by
            // the user.
            this.mAlertDialog.show();
            this.mAlertDialog
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            DMD_Capture.this.mActivity.finish();
                        }
                    });
        } else {
            // Stays false when the camera was already open or failed to open, and either case
            // skips the configuration below.
            boolean canUseCamera = false;

            // Initialize Camera
            if (this.mCamera == null) {
                try {
                    // Camera.open opens the first back-facing camera. It returns null on devices
                    // without one, and that null is turned into the error path below.
                    this.mCamera = Camera.open();

                    if (this.mCamera == null)
                        throw new IllegalStateException();

                    // Reached only with a usable camera.
                    canUseCamera = true;
                } catch (Exception e) {
                    // Any failure, including a camera already held by another app, shows this
                    // dialog, and dismissing it finishes the activity.
                    this.mAlertDialog = new AlertDialog.Builder(this.mActivity).create();
                    this.mAlertDialog.setTitle(this.mActivity.getString(R.string.warning));
                    this.mAlertDialog.setMessage(this.mActivity.getString(R.string.camera_error_msg));

                    this.mAlertDialog.setButton(this.mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DMD_Capture.this.mAlertDialog.dismiss();
                        }
                    });
                    this.mAlertDialog.show();
                    this.mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            DMD_Capture.this.mActivity.finish();
                        }
                    });
                }

                // The camera is configured only when it was freshly opened during this resume.
                if (canUseCamera) {
                    // The WB button shows with a fresh camera even when controls are off, though
                    // in that case it was never attached.
                    this.mImageViewWhiteBalance.setVisibility(View.VISIBLE);

                    // The exposure button shows only once an exposure mode exists.
                    if (this.mSelectedExpModeID != Globals.EXPOSURE_NONE)
                        this.mImageViewExposure.setVisibility(View.VISIBLE);

                    // Transparent, so the live preview shows through. switchView sets it to black
                    // when shooting ends.
                    this.mCameraPreview.setBackgroundColor(Color.TRANSPARENT);
                    this.mCameraPreview.setCamera(this.mCamera);
                    // Parameters are set before surfaceChanged restarts the preview with dummy
                    // arguments. The sizes below are read afterwards, so they match what was
                    // applied.
                    this.mCameraPreview.setCameraParameters();
                    // Dummy arguments. The preview surface's own handler restarts the preview with
                    // the parameters just set.
                    this.mCameraPreview.surfaceChanged(null, 0, 0, 0);

                    // These parameters are used in onPreviewCallback/onPictureCallback
                    this.mCameraPreviewSizeWidth = this.mCamera.getParameters().getPreviewSize().width;
                    // These are the sizes of the camera as now configured, and they are copied
                    // into every queued ImageItem.
                    this.mCameraPreviewSizeHeight = this.mCamera.getParameters().getPreviewSize().height;
                    this.mCameraPictureSizeWidth = this.mCamera.getParameters().getPictureSize().width;
                    this.mCameraPictureSizeHeight = this.mCamera.getParameters().getPictureSize().height;
                    this.mCameraPreviewFormat = this.mCamera.getParameters().getPreviewFormat();
                    // The formats decide, in the renderer, how each ImageItem is loaded into Core.
                    this.mCameraPictureFormat = this.mCamera.getParameters().getPictureFormat();
                    // Tablets use the camera's maximum height and phones its maximum width.
                    Globals.CAMERA_IMAGE_MAX_LENGTH = (Globals.isTablet() ? this.mCameraPreview.getCameraMaxHeight() : this.mCameraPreview.getCameraMaxWidth());

                    // Adjust preview layout size to match required size
                    double cameraPreviewAspectRatio = 0.0d;

                    // Phones run in portrait, so the preview's width/height is compared against
                    // the screen's height/width. Example: a 1280x720 preview gives 1.778.
                    if (Globals.isTablet())
                        cameraPreviewAspectRatio = (double) this.mCameraPreviewSizeHeight / this.mCameraPreviewSizeWidth;
                    else
                        cameraPreviewAspectRatio = (double) this.mCameraPreviewSizeWidth / this.mCameraPreviewSizeHeight;

                    // Equal aspect ratios leave these at the full area.
                    int cameraPreviewLayoutWidth = width,
                            cameraPreviewLayoutHeight = height;

                    // Fits the preview inside the screen and keeps its ratio. Example: a 1080x2340
                    // screen has ratio 2.167, and a 1.778 preview gets 1080x1920. Equal ratios
                    // keep the full screen.
                    if (cameraPreviewAspectRatio < (double) height / width) {
                        cameraPreviewLayoutWidth = width;
                        // Truncated toward zero.
                        cameraPreviewLayoutHeight = (int) (cameraPreviewLayoutWidth * cameraPreviewAspectRatio);
                    } else if (cameraPreviewAspectRatio > (double) height / width) {
                        // The preview is wider than the area allows. Example: a 1080x1800 area has
                        // ratio 1.667, so a 1.778 preview takes height 1800 and width
                        // (int)(1800/1.778) = 1012.
                        cameraPreviewLayoutHeight = height;
                        cameraPreviewLayoutWidth = (int) (cameraPreviewLayoutHeight * (1.0d / cameraPreviewAspectRatio));
                    }

                    RelativeLayout.LayoutParams relativeLayoutParamsPreview = new RelativeLayout.LayoutParams(cameraPreviewLayoutWidth, cameraPreviewLayoutHeight);
                    relativeLayoutParamsPreview.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    relativeLayoutParamsPreview.addRule(RelativeLayout.CENTER_VERTICAL);
                    // Replaces the MATCH_PARENT params from initShooter. The preview stays centred
                    // in the root.
                    this.mRelativeLayoutPreview.setLayoutParams(relativeLayoutParamsPreview);

                    // Runs once per activity instance, so quick-action items are never added
                    // twice. The default focal length is set before FocalLengthReader runs.
                    if (this.mIsFirstLaunch) {
                        // Calculate default focal length
                        this.calculateDefaultFocalLength(this.mCameraPreview.getCameraMegaPixelCount());
                        // Read focal length
                        new FocalLengthReader(this.mActivity);
                        // Popup items are added only here, and the mIsFirstLaunch check keeps them
                        // from being added twice.
                        this.initializeWhiteBalanceControl();
                        // Runs after the WB control, so the exposure button is attached above an
                        // already-placed WB button.
                        this.initializeExposureControl();
                    }

                    // A lock chosen before the preview opened, or before a pause, holds on this
                    // camera too.
                    if (this.mSelectedExpModeID == Globals.EXPOSURE_LOCKED)
                        this.mCameraPreview.setAutoExposureLockStatus(true);
                }
            }

            // Get viewer
            if (this.mViewerGLView == null)
                this.mViewerGLView = Globals.getMyGLSurfaceView();

            // Check surfaceview
            this.checkSurfaceView();

            // Resume viewer
            if ((this.mIsFirstLaunch && (this.mViewerGLView != null)))
                this.mViewerGLView.onResume();

            // Cleared after the viewer check above, so the viewer is resumed only on the first
            // start.
            this.mIsFirstLaunch = false;

            // Forces one verticality report to the callback after every resume.
            this.mIsReportDeviceVertical = true;

            // Start sensor
            this.mSensorService.startService();

            // The instruction text shows again after a resume, since a finished session hides it.
            this.mTextViewInstruction.setVisibility(View.VISIBLE);
            // Continuous while on the capture screen. switchView drops this to WHEN_DIRTY.
            this.mYinYangGLView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            // Resumed last, after the sensors, so guidance draws from fresh samples.
            this.mYinYangGLView.onResume();
        }
    }

    /**
     * Back is ignored while stitching. During capture it cancels the capture instead of leaving
     * the screen.
     */
    public void onBackPressed() {
        // Ignore back while stitching
        if (!Globals.mIsStitch) {
            // Back during capture cancels the session but keeps the screen.
            if (this.mIsCapturing) {
                // Reason 3, so taps are re-allowed once the renderer has reset Core.
                this.resetCapturing(Globals.RESET_CLICK);
            } else {
                // Leaves the screen when no session runs.
                this.mActivity.finish();
            }
        }
    }

    private void setSafeZoneBounds(double lower_bound, double upper_bound) {
        // Passes the bounds to Core unchanged.
        Core.setSafeZoneBounds(lower_bound, upper_bound);
    }

    private void resetSafeZone() {
        Core.resetSafeZones();
    }

    /**
     * FOVX_MAX is read by beginStitching in the renderer, so it must be set before startCapturing
     * raises the flag.
     */
    private void startShooting() {
        // Set FOVX_MAX to 360
        Globals.FOVX_MAX = Globals.FOVX_360;
        // Also used by a restart, so after a restart the limit is FOVX_360 even if the host had
        // set another limit.
        this.startCapturing();
    }

    /**
     * Entry point for a host that hides the controls. folder is used as the panorama path exactly
     * as given, with no file name added. fovX is the limit passed to beginStitching.
     */
    public void startShootingWithMaxFovX(String folder, int fovX) {
        // Kept for every later session of this instance, including restarts.
        this.mPanoramaFolder = folder;
        Globals.FOVX_MAX = fovX;
        this.startCapturing();
    }

    /**
     * Reason 4 makes mFinishedReset call startShooting once the renderer has run Core.set.
     */
    private void restart() {
        // Reset before calling start shooting
        this.resetCapturing(Globals.RESET_RESTART);
    }

    /**
     * Reason 0 has no follow-up in mFinishedReset.
     */
    private void stopShooting() {
        this.resetCapturing(Globals.RESET_NONE);
    }

    /**
     * Stops from the host side along the same path as a tap during capture, including waiting for
     * a shot already in flight.
     */
    public void finishShooting() {
        // Do stitching process
        this.stopCapturingAndStitch();
    }

    /**
     * Values as of the last refreshStatus.
     */
    private HashMap<String, Object> getIndicators() {
        // Keys are pitch, roll and percentage.
        HashMap<String, Object> returnMap = new HashMap<String, Object>();
        returnMap.put("pitch", Globals.PITCH);
        returnMap.put("roll", Globals.ROLL);
        returnMap.put("percentage", Globals.PERCENTAGE);
        return returnMap;
    }

    /**
     * False while there is no preview.
     */
    private boolean isExposureSupported() {
        // The preview is asked every time, so the answer follows the current camera.
        return this.mCameraPreview != null && this.mCameraPreview.isAutoExposureLockSupported();
    }

    /**
     * Exposure mode ids: 0 auto, 1 locked, 2 locked at the start of shooting.
     */
    public void setExposureLocked() {
        // Does nothing before initShooter has built the preview. Otherwise the lock applies at
        // once, and startCamera reapplies it after each resume.
        if (this.mCameraPreview != null) {
            this.mCameraPreview.setAutoExposureLockStatus(true);
            this.mSelectedExpModeID = Globals.EXPOSURE_LOCKED;
        }
    }

    public void setExposureAuto() {
        // Unlocks at once, and startCapturing will not lock later.
        if (this.mCameraPreview != null) {
            this.mCameraPreview.setAutoExposureLockStatus(false);
            this.mSelectedExpModeID = Globals.EXPOSURE_AUTO;
        }
    }

    /**
     * AE stays automatic until startCapturing locks it. stopCapturingAndStitch unlocks it again.
     */
    public void setExposureLockedOnFirst() {
        if (this.mCameraPreview != null) {
            this.mCameraPreview.setAutoExposureLockStatus(false);
            this.mSelectedExpModeID = Globals.EXPOSURE_LOCKED_START;
        }
    }

    public void setExportOriOn() {
        // Applies only to shots taken with takePicture. The preview-frame path never saves
        // originals.
        this.mIsExportOri = true;
    }

    private void setExportOriOff() {
        this.mIsExportOri = false;
    }

    /**
     * A path naming an existing non-directory is rejected, and shots then go to the default
     * Pictures/DMD folder. A path that does not exist yet is kept as given.
     */
    public void setExportOriFolder(String foldername) {
        File folder = new File(foldername);

        // An existing file of that name cannot serve as a folder, so the default is used instead.
        if ((folder.exists()) && (!folder.isDirectory()))
            this.mOriFolderName = null;
        else
            this.mOriFolderName = foldername;
    }

    private boolean canShootHD() {
        // Globals decides whether the device can use HD.
        return Globals.canUpgradeToHD();
    }

    /**
     * Reapplies the camera parameters for the new mode. Exceptions are swallowed.
     */
    private void setResolutionSD() {
        // A global mode shared by every instance.
        Globals.HD_MODE = false;

        if (this.mCameraPreview != null) {
            try {
                // Parameters are reapplied at once. The sizes recorded in startCamera are left
                // unchanged.
                this.mCameraPreview.setCameraParameters();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * HD_MODE stays unchanged when HD cannot be used.
     */
    public void setResolutionHD() {
        if (this.canShootHD()) {
            Globals.HD_MODE = true;

            if (this.mCameraPreview != null) {
                try {
                    // Same reapplication as setResolutionSD, done only after HD_MODE has been
                    // switched on.
                    this.mCameraPreview.setCameraParameters();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Only .txt and .jpeg files count, not .jpg. A missing folder counts as nothing unsaved.
     */
    private boolean checkUnsavedEquiInTempFolder() {
        boolean isUnsavedEquiExists = false;

        if ((this.mTempDirectory != null) && (this.mTempDirectory.exists())) {
            FilenameFilter filter = new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    // The match is case-sensitive, so .TXT or .JPEG do not count.
                    return filename.endsWith(".txt") || filename.endsWith(".jpeg");
                }
            };

            // The exists check above keeps the folder readable here.
            File[] filesList = this.mTempDirectory.listFiles(filter);

            // A single matching file is enough to route the app to the viewer.
            if (filesList.length > 0)
                isUnsavedEquiExists = true;
        }

        return isUnsavedEquiExists;
    }

    /**
     * The viewer is shared, so it may still sit in another activity's layout. It is moved into
     * this root with this renderer and the same 1x1 bottom-right placement as createViewer.
     */
    private void checkSurfaceView()
    // called from onResume to properly set surface view
    {
        if (this.mViewerGLView != null) {
            // The view is detached from its current parent first, since a view cannot be added
            // while it still has one.
            if (this.mViewerGLView.getParent() != null) {
                // Assumes whatever holds the viewer is a RelativeLayout.
                RelativeLayout parent = (RelativeLayout) this.mViewerGLView.getParent();
                parent.removeView(this.mViewerGLView);
                // Points the view at this instance's renderer, so the renderer's flags and posted
                // runnables act on this screen's views.
                this.mViewerGLView.setRenderer(this.mRenderer);
                RelativeLayout.LayoutParams relativeLayoutParamsViewer = new RelativeLayout.LayoutParams(1, 1);
                relativeLayoutParamsViewer.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                relativeLayoutParamsViewer.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                this.mViewerGLView.setLayoutParams(relativeLayoutParamsViewer);
                this.mViewerGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                this.mViewerGLView.disableBufferSwap();
                // Added after the preview layout, which places the view above it in the root.
                this.mRelativeLayoutRoot.addView(this.mViewerGLView);
            } else {
                // Same set-up as above for a view that no other layout holds.
                this.mViewerGLView.setRenderer(this.mRenderer);
                RelativeLayout.LayoutParams relativeLayoutParamsViewer = new RelativeLayout.LayoutParams(1, 1);
                relativeLayoutParamsViewer.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                relativeLayoutParamsViewer.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                this.mViewerGLView.setLayoutParams(relativeLayoutParamsViewer);
                this.mViewerGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                this.mViewerGLView.disableBufferSwap();
                this.mRelativeLayoutRoot.addView(this.mViewerGLView);
            }

            // Change order
            // Make sure YinYang is always on top of viewer
            this.mRelativeLayoutPreview.removeView(this.mYinYangGLView);
            // Re-adding the yin-yang view after the viewer keeps it the last child drawn.
            if (this.mShowControls)
                this.mRelativeLayoutPreview.addView(this.mYinYangGLView);
        }
    }

    /**
     * commit writes synchronously on the calling thread.
     */
    private void writePathtoPref(String panoPath) {
        SharedPreferences prefs = this.mActivity.getSharedPreferences(Globals.PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Each session overwrites the same key in the Globals.PREFERENCE_NAME file.
        editor.putString(Globals.PREF_PANO_PATH, panoPath);
        editor.commit();
    }

    /**
     * Up to 2.5 MP gives 42, over 2.5 to 6 MP gives 35, over 6 MP gives 30. A negative count
     * leaves FOCAL_LENGTH as it was.
     */
    private void calculateDefaultFocalLength(float megaPixelCount) {
        // set focal length based on megapixel count
        if ((megaPixelCount >= 0) && (megaPixelCount <= 2.5))
            Globals.FOCAL_LENGTH = 42;
        else if ((megaPixelCount > 2.5) && (megaPixelCount <= 6))
            Globals.FOCAL_LENGTH = 35;
        else if (megaPixelCount > 6)
            Globals.FOCAL_LENGTH = 30;
    }

    /**
     * Builds the WB popup once. When AWB lock is supported, a "locked" item comes first and is
     * selected. Otherwise the camera's current mode is selected.
     */
    private void initializeWhiteBalanceControl() {
        // The camera reports whether AWB lock is supported, which mode is active and which modes
        // are available.
        boolean isWBLockSupported = this.mCameraPreview.isAutoWhiteBalanceLockSupported();
        String selectedWBMode = this.mCameraPreview.getSelectedWhiteBalance();
        List<String> listWBModes = this.mCameraPreview.getListSupportedWhiteBalance();
        List<ActionItem> listWBActionItems = new ArrayList<ActionItem>();
        ActionItem actionItem = null;
        EffectItem wbEffItem = null;

        if (isWBLockSupported) {
            this.mImageViewWhiteBalance.setImageDrawable(this.mActivity.getResources().getDrawable(R.drawable.wb_locked2));
            // When lock is supported, the locked item starts selected and its icon replaces the
            // auto icon.
            wbEffItem = this.mWbManager.getLockedWBItem();

            actionItem = new ActionItem(wbEffItem.getID(), wbEffItem.getKey(), wbEffItem.getText(), wbEffItem.getIcon(), wbEffItem.getImage());
            actionItem.setPriority(wbEffItem.getPriority());
            actionItem.setSelected(true);
            listWBActionItems.add(actionItem);
            // Remembered so that startCapturing locks AWB unless the user picks another item.
            this.mSelectedWBModeID = actionItem.getActionId();
        }

        // With no supported-mode list, the popup gets no items at all, the locked one included.
        if (listWBModes != null) {
            for (int i = 0; i < listWBModes.size(); i++) {
                String wbMode = listWBModes.get(i);
                // WBManager maps each camera mode name to an item, or to null when it has none.
                wbEffItem = this.mWbManager.getWBItem(wbMode);

                // Modes that WBManager has no item for are left out.
                if (wbEffItem != null) {
                    actionItem = new ActionItem(wbEffItem.getID(), wbEffItem.getKey(), wbEffItem.getText(), wbEffItem.getIcon(), wbEffItem.getImage());
                    // The priority is set before sorting, since it feeds ActionItem's ordering.
                    actionItem.setPriority(wbEffItem.getPriority());

                    // When lock is supported, the locked item stays the only selected one.
                    // Otherwise the camera's current mode, matched by exact string, is selected.
                    if ((!isWBLockSupported) && (selectedWBMode.equals(wbMode))) {
                        actionItem.setSelected(true);
                        this.mSelectedWBModeID = actionItem.getActionId();
                    }

                    listWBActionItems.add(actionItem);
                }
            }

            // Sorted by ActionItem's natural order, after the priorities are set.
            Collections.sort(listWBActionItems);

            // The items are added in sorted order, which is the order the popup lists them in.
            for (ActionItem item : listWBActionItems)
                this.mQuickActionWB.addActionItem(item);
        }
    }

    /**
     * The exposure button and popup exist only when AE lock is supported. Otherwise
     * mSelectedExpModeID stays -1 and the button stays hidden.
     */
    private void initializeExposureControl() {
        boolean isExpLockSupported = this.mCameraPreview.isAutoExposureLockSupported();
        List<ActionItem> listExpActionItems = null;

        if (isExpLockSupported) {
            // The parent check keeps a second call from adding the view twice. Without controls
            // the button is never attached.
            if (this.mShowControls && this.mImageViewExposure.getParent() == null)
                this.mRelativeLayoutPreview.addView(this.mImageViewExposure);

            listExpActionItems = new ArrayList<ActionItem>();

            // ExposureManager supplies one item per mode id.
            List<EffectItem> listExpEffItems = this.mExposureManager.getListExposureItems();

            ActionItem actionItem = null;
            EffectItem expEffItem = null;
            // Auto (0) is the default selection, unless the host chose a mode before the preview
            // opened.
            if (this.mSelectedExpModeID == Globals.EXPOSURE_NONE)
                this.mSelectedExpModeID = Globals.EXPOSURE_AUTO;

            for (int i = 0; i < listExpEffItems.size(); i++) {
                expEffItem = listExpEffItems.get(i);
                actionItem = new ActionItem(expEffItem.getID(), expEffItem.getKey(), expEffItem.getText(), expEffItem.getIcon(), expEffItem.getImage());
                actionItem.setPriority(expEffItem.getPriority());

                // Exactly one item is selected: the mode already chosen, or auto.
                if (actionItem.getActionId() == this.mSelectedExpModeID)
                    actionItem.setSelected(true);

                listExpActionItems.add(actionItem);
            }

            // Sorted by priority like the WB items.
            Collections.sort(listExpActionItems);

            for (ActionItem item : listExpActionItems)
                this.mQuickActionExp.addActionItem(item);
        }
    }

    /**
     * mCurrentInstructionMessageID is the last id shown, used to skip duplicates, and -1 before
     * the first. mInstructionMessageID is the pending id handed to the runnable, and -1 means none
     * is pending.
     */
    private int mCurrentInstructionMessageID = -1,
            mInstructionMessageID = -1;
    /**
     * A pending text for the runnable, consumed only when no id is pending.
     */
    private String mInstructionMessageStr = null;

    /**
     * refreshStatus posts this on every sensor sample, so unchanged ids skip the layout and text
     * work.
     */
    private void setInstructionMessage(int newInstructionMessageID) {
        if (this.mCurrentInstructionMessageID != newInstructionMessageID) {
            // The text spans the full screen width, and its height wraps the text.
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(Globals.SCREEN_WIDTH, RelativeLayout.LayoutParams.WRAP_CONTENT);
            relativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

            // Waiting messages are centred. Messages shown while shooting sit at the bottom.
            if ((newInstructionMessageID == R.string.instruction_empty) || (newInstructionMessageID == R.string.instruction_hold_vertically) || (newInstructionMessageID == R.string.instruction_tap_start))
                relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            else
                relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            this.mTextViewInstruction.setLayoutParams(relativeLayoutParams);
            this.mTextViewInstruction.setText(newInstructionMessageID);
            // Recorded only after the layout and text have changed.
            this.mCurrentInstructionMessageID = newInstructionMessageID;
        }
    }

    /**
     * Runs on the main thread, since mHandler was created there. An id wins over a string, and
     * each is consumed once.
     */
    private Runnable mChangeInstructionMessageRunnable = new Runnable() {

        @Override
        public void run() {
            // A later sample that posts before this runs overwrites the pending id, so only the
            // newest reaches the screen. The extra posts then find -1 and do nothing.
            if (DMD_Capture.this.mInstructionMessageID != -1) {
                DMD_Capture.this.setInstructionMessage(DMD_Capture.this.mInstructionMessageID);
                DMD_Capture.this.mInstructionMessageID = -1;
            } else if (DMD_Capture.this.mInstructionMessageStr != null) {
                DMD_Capture.this.setInstructionMessage(DMD_Capture.this.mInstructionMessageStr);
                DMD_Capture.this.mInstructionMessageStr = null;
            }
        }
    };

    /**
     * Always centred, and not deduplicated like the id version.
     */
    private void setInstructionMessage(String instructionMessageStr) {
        // The id dedup is not updated, so the next id call still compares against the last id
        // shown.
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(Globals.SCREEN_WIDTH, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        this.mTextViewInstruction.setLayoutParams(relativeLayoutParams);
        this.mTextViewInstruction.setText(instructionMessageStr);
    }

    /**
     * Starts a session. The white balance button hides, and the chosen locks are applied.
     */
    private void startCapturing() {
        // WB cannot be changed during a session. resetCapturing shows the button again.
        this.mImageViewWhiteBalance.setVisibility(View.GONE);

        // AWB is locked only when the "locked" WB item is selected.
        if ((this.mSelectedWBModeID == this.mWbManager.getLockedWBItem().getID()) && (this.mCameraPreview != null))
            this.mCameraPreview.setAutoWhiteBalanceLockStatus(true);

        // Mode -1 skips both the hiding and the lock.
        if ((this.mSelectedExpModeID != Globals.EXPOSURE_NONE) && (this.mCameraPreview != null)) {
            this.mImageViewExposure.setVisibility(View.GONE);

            // Mode 2 locks AE only now, at the start of shooting.
            if (this.mSelectedExpModeID == Globals.EXPOSURE_LOCKED_START)
                this.mCameraPreview.setAutoExposureLockStatus(true);
        }

        String timeStamp = this.mSimpleDateFormat.format(new Date());
        // The host's folder when given, otherwise the public Pictures/<PANORAMAS_FOLDER_NAME>
        // folder.
        File mediaStorageDir = new File(this.mPanoramaFolder != null ? this.mPanoramaFolder : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/" + Globals.PANORAMAS_FOLDER_NAME);

        if (!mediaStorageDir.exists()) {
            // Created so that the panorama and any default exported shots have somewhere to go.
            mediaStorageDir.mkdirs();
        }

        // Create a media file name
        Globals.mPanoramaName = timeStamp;
        // The panorama path is the host's folder when startShootingWithMaxFovX gave one, else
        // Pictures/DMD/<timestamp>.jpg. The path is also stored in preferences.
        Globals.mPanoramaPath = mediaStorageDir.getPath() + (this.mPanoramaFolder != null ? "" : "/" + timeStamp + ".jpg");
        // Written synchronously on the main thread before shooting starts.
        this.writePathtoPref(Globals.mPanoramaPath);

        // Keep screen on
        this.mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Per-session flags. The interference toast and the stop request can each fire once.
        this.mIsFirstShot = true;
        // From here on, refreshStatus takes the shooting branch.
        this.mIsCapturing = true;
        this.mIsNotifiedCompassInterference = false;
        // Lets the next stop condition post exactly one stop.
        this.mHasCalledFinishShooting = false;
        // Counts up in the camera callbacks and decides whether enough shots exist to stitch.
        Globals.NumberShotImages = 0;

        // Core starts first. The flag then makes the renderer call beginStitching on the GL
        // thread.
        Core.startShooting();
        // Core.startShooting has already run here, so beginStitching follows it on the next frame.
        Globals.mIsTellEngineToStartStitching = true;
        // Wakes the WHEN_DIRTY renderer so that the flag is acted on.
        this.mViewerGLView.requestRender();
    }

    private Runnable mStopCapturingAndStitchRunnable = new Runnable() {

        @Override
        public void run() {
            // Posted by refreshStatus, so a sensor-driven stop runs on the main thread.
            DMD_Capture.this.stopCapturingAndStitch();
        }
    };

    private void stopCapturingAndStitch() {
        // While a shot is in flight this re-posts itself until the camera callback clears
        // mIsTakingPicture.
        if (this.mIsTakingPicture) {
            // Posting runs the method again on a later loop turn, by which time the camera
            // callback may have cleared the flag.
            this.mHandler.post(this.mStopCapturingAndStitchRunnable);
        } else {
            // Undoes the locks applied in startCapturing.
            if ((this.mSelectedWBModeID == this.mWbManager.getLockedWBItem().getID()) && (this.mCameraPreview != null))
                this.mCameraPreview.setAutoWhiteBalanceLockStatus(false);

            if ((this.mSelectedExpModeID != Globals.EXPOSURE_NONE) && (this.mCameraPreview != null)) {
                // Only mode 2 is undone. Mode 1 stays locked after shooting, as the user chose.
                if (this.mSelectedExpModeID == Globals.EXPOSURE_LOCKED_START)
                    this.mCameraPreview.setAutoExposureLockStatus(false);
            }

            // refreshStatus returns to its idle branch from the next sample on.
            this.mIsCapturing = false;
            // Taps stay denied until switchView or a reason-3 reset clears this.
            this.mIsCameraPreviewClickDenied = true;
            // Unkeep screen on
            this.mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // reset if fewer than 2 images were shot
            if (Globals.NumberShotImages >= Globals.MIN_IMAGES_TO_STITCH) {
                // Success is reported before stitching starts, and stitchingCompleted follows
                // later.
                if (this.mCallbackInterface != null)
                    this.mCallbackInterface.shootingCompleted(true);

                this.mTextViewInstruction.setVisibility(View.GONE);
                // Hands off to the renderer through mIsStitch.
                this.switchView();
            } else {
                // Too few shots: nothing is stitched, and reason 3 brings taps back after the
                // reset.
                this.resetCapturing(Globals.RESET_CLICK);

                if (this.mCallbackInterface != null)
                    this.mCallbackInterface.shootingCompleted(false);
            }
        }
    }

    /**
     * Cancels a session. The renderer picks up mIsReset on its next frame, runs Core.set and posts
     * mFinishedReset, which acts on mResetReason.
     */
    private void resetCapturing(int resetReason) {
        // Both buttons come back for the next session.
        this.mImageViewWhiteBalance.setVisibility(View.VISIBLE);

        if (this.mSelectedExpModeID != Globals.EXPOSURE_NONE)
            this.mImageViewExposure.setVisibility(View.VISIBLE);

        // Read by mFinishedReset once the renderer has run Core.set.
        this.mResetReason = resetReason;
        this.mIsCapturing = false;
        Globals.NumberShotImages = 0;
        // The queue is emptied before the renderer could load stale shots.
        Globals.mListImageItems.clear();
        // The renderer gives this priority over every other flag on its next frame.
        Globals.mIsReset = true;
        this.mViewerGLView.requestRender();
        // The temp folder is emptied off the main thread.
        DeleteTempFolderAsyncTask deleteTempFolderAsyncTask = new DeleteTempFolderAsyncTask();
        // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of waiting in
        // the serial queue.
        deleteTempFolderAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Deletes the entries directly inside the temp folder. File.delete fails on a non-empty
     * subdirectory, so such folders remain.
     */
    class DeleteTempFolderAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // delete all content in temporary folder
            if ((DMD_Capture.this.mTempDirectory != null) && (DMD_Capture.this.mTempDirectory.exists())) {
                // Only direct entries are listed. The exists check above keeps this from being
                // null.
                File[] filesList = DMD_Capture.this.mTempDirectory.listFiles();

                for (int i = 0; i < filesList.length; i++) {
                    File f = filesList[i];
                    // The result is ignored. A file that cannot be deleted stays until the next
                    // reset.
                    f.delete();
                }
            }

            return null;
        }
    }

    /**
     * Called for every gyro or compass sample once Core is initialised. UI changes are posted
     * through mHandler.
     */
    private void refreshStatus() {
        // Position and pitch reach the host on every sample, whatever the state.
        if (this.mCallbackInterface != null)
            this.mCallbackInterface.refreshStatus(Core.getPosition(), Core.getPitch());

        // The guidance view gets Core's values right after the sample that produced them.
        this.mYinYangGLView.updateParameters(
                Core.getPosition(),
                Core.getDirection(),
                Core.getLeftObjScl(),
                Core.getLeftObjRot(),
                Core.shootingTime(),
                Core.getRightObjScl(),
                Core.getRightObjRot(),
                Core.getangle(),
                Core.bullsEyeDX(),
                Core.bullsEyeDY(),
                Core.bullsEyeDC());

        Globals.ROLL = Core.getRoll();
        Globals.PITCH = Core.getPitch();
        // Cached so getIndicators can answer without calling Core.
        Globals.PERCENTAGE = Core.getPercentage();

        // Read once and used both for the report and for the branches below.
        boolean isVertical = Core.deviceVertical();

        // report new state if its different from that of current one
        if (this.mIsReportDeviceVertical || (isVertical != this.mIsDeviceVertical)) {
            this.mIsReportDeviceVertical = false;
            this.mIsDeviceVertical = isVertical;
            // Posted, so the host hears about verticality on the main thread.
            this.mHandler.post(this.mRunnableUpdateIsVerticalDelegate);
        }

        // Not capturing: tap-to-start is enabled only while the device is vertical.
        if (!this.mIsCapturing) {
            if (isVertical) {
                // Without controls no listener is set, so only the host's startShootingWithMaxFovX
                // can start a session.
                if (this.mShowControls)
                    this.mCameraPreview.setOnClickListener(this.mClickListenerCameraPreview);
                this.mInstructionMessageID = R.string.instruction_tap_start;
                this.mHandler.post(this.mChangeInstructionMessageRunnable);
            } else {
                // stop
                this.mCameraPreview.setOnClickListener(null);
                // Waiting while the device is not vertical, with no tap listener.
                this.mInstructionMessageID = R.string.instruction_hold_vertically;
                this.mHandler.post(this.mChangeInstructionMessageRunnable);
            }
        } else {
            boolean isCompassInterference = Core.CompassInterference();

            // Asked on every sample, so the host hears this on each sample while Core answers
            // true.
            if (Core.isPreparingToShoot()) {
                if (this.mCallbackInterface != null)
                    this.mCallbackInterface.preparingToShoot();
            }

            // Same as above, for a cancelled preparation.
            if (Core.cancelPreparingToShoot()) {
                if (this.mCallbackInterface != null)
                    this.mCallbackInterface.canceledPreparingToShoot();
            }

            // Shooting stops on compass interference, the max FOV being reached, completion, or
            // the device turned horizontal after at least 2 shots.
            if (isCompassInterference || Core.getMaxFxReached() || Core.isComplete() || (Core.deviceHorizontal() && (Globals.NumberShotImages >= Globals.MIN_IMAGES_TO_STITCH))) {
                // The toast and the host event fire at most once per session, since startCapturing
                // resets the flag.
                if (isCompassInterference && (!this.mIsNotifiedCompassInterference)) {
                    this.mIsNotifiedCompassInterference = true;

                    // toast message
                    this.toastMessage(this.mActivity.getString(R.string.compass_interference_msg), true);
                    this.mHandler.post(this.mRunnableReportCompassInterferenceToDelegate);
                }

                // This runs per sample, so the flag keeps the stop from being posted more than
                // once.
                if (!this.mHasCalledFinishShooting) {
                    this.mHasCalledFinishShooting = true;
                    // The stop is posted rather than called, so it runs on the main thread.
                    this.mHandler.post(this.mStopCapturingAndStitchRunnable);
                }
            } else {

                if (Core.canTakePhoto()) {
                    // Keeps at most one capture in flight. The callbacks clear the flag.
                    if (!this.mIsTakingPicture) {
                        // Set before the camera is asked, so the next sample cannot start a second
                        // shot.
                        this.mIsTakingPicture = true;

                        // initShooter clears this on Android 2.2 or below, which then uses the
                        // preview-frame path.
                        if (Globals.IS_CAMERA_CAPTURE) {
                            // Capture using Camera
                            Core.takingPhoto();

                            // The host hears about the shot before the camera takes it.
                            if (this.mCallbackInterface != null)
                                this.mCallbackInterface.takingPhoto();

                            // The first shot autofocuses first. mAutoFocusCallback then takes the
                            // picture.
                            if (this.mIsFirstShot) {
                                // Always request autofocus at the first shot
                                this.mIsFirstShot = false;
                                // The focus result does not matter: mAutoFocusCallback takes the
                                // picture either way.
                                this.mCamera.autoFocus(this.mAutoFocusCallback);
                            } else
                                this.mCamera.takePicture(this.mShutterCallback, null, this.mJPEGPictureCallback);
                        } else {
                            // Capture using Preview Callback
                            Core.takingPhoto();
                            // The frame comes from the one-shot preview callback, so Core is told
                            // right away that the photo is ready.
                            Core.photoReady();
                            // Only the next preview frame reaches mPreviewCallback.
                            this.mCamera.setOneShotPreviewCallback(this.mPreviewCallback);
                        }
                    }
                }

                // Verticality message first, then the first-shot hint until 2 shots exist, then
                // which way to finish.
                if (!isVertical) {
                    // Holding vertically is asked for first, even during a session.
                    this.mInstructionMessageID = R.string.instruction_hold_vertically;
                    this.mHandler.post(this.mChangeInstructionMessageRunnable);
                } else if (Globals.NumberShotImages < Globals.MIN_IMAGES_TO_STITCH) {
                    // Shown until two shots exist.
                    this.mInstructionMessageID = R.string.instruction_first_shot;
                    this.mHandler.post(this.mChangeInstructionMessageRunnable);
                } else {
                    // Direction 0 leaves the message as it is.
                    if (Core.getDirection() == Globals.CORE_DIRECTION_LEFT) {
                        this.mInstructionMessageID = R.string.instruction_finish_left;
                        // Which way to finish follows Core's reported direction.
                        this.mHandler.post(this.mChangeInstructionMessageRunnable);
                    } else if (Core.getDirection() == Globals.CORE_DIRECTION_RIGHT) {
                        this.mInstructionMessageID = R.string.instruction_finish_right;
                        this.mHandler.post(this.mChangeInstructionMessageRunnable);
                    }
                }
            }
        }
    }

    private void toastMessage(String message, boolean isShortLength) {
        // Short or long duration, as the caller asks.
        Toast toast = Toast.makeText(this.mActivity, message, isShortLength ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Leaves capture mode: sensors and preview stop, taps are re-allowed, and a progress bar shows
     * while the renderer stitches.
     */
    private void switchView() {
        // The preview stops, so the camera captures nothing more during stitching.
        this.mCameraPreview.stopPreview();
        // No more samples reach Core or refreshStatus until startCamera restarts the sensors.
        this.mSensorService.stopService();
        this.mCameraPreview.setOnClickListener(null);
        // Taps are re-allowed here, but no listener returns until a later refreshStatus, which
        // needs the sensors running again.
        this.mIsCameraPreviewClickDenied = false;
        // The guidance view now redraws only on request, here once with cleared values.
        this.mYinYangGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        this.mYinYangGLView.resetParameters();
        this.mYinYangGLView.requestRender();
        // The preview area turns black while stitching.
        this.mCameraPreview.setBackgroundColor(Color.BLACK);

        // Removed first so addView never sees a view that already has a parent.
        if (this.mProgressBar.getParent() != null)
            this.mRelativeLayoutPreview.removeView(this.mProgressBar);

        // Attached on top of the preview layout's other children.
        this.mRelativeLayoutPreview.addView(this.mProgressBar);

        // The renderer stitches on its next frame.
        Globals.mIsStitch = true;
        // Wakes the renderer. In stitch-while-shooting mode it first finishes any queued shots.
        this.mViewerGLView.requestRender();
    }

    /**
     * Used only on the preview-frame capture path. Failures are swallowed.
     */
    private void playShutterSound() {
        // Locks on an interned string literal, shared with any code that synchronizes on the same
        // literal.
        synchronized ("audio") {
            try {
                AudioManager audioManager = (AudioManager) this.mActivity.getSystemService(Context.AUDIO_SERVICE);
                // The notification stream's volume decides whether the click plays.
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

                // Silent when notification volume is 0. The player is created on first use and
                // then reused.
                if (volume != 0) {
                    if (this.mMediaPlayer == null)
                        this.mMediaPlayer = MediaPlayer.create(this.mActivity, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));

                    // create returns null when the file cannot be played, and then nothing plays.
                    if (this.mMediaPlayer != null)
                        this.mMediaPlayer.start();
                }
            } catch (Exception ex) {
            }
        }
    }

    // ***RUNNABLES***
    private Runnable mFinishedStitching = new Runnable() {

        @Override
        public void run() {
            // Posted by the renderer after a stitch. It reports the FOV to the callback, or opens
            // the viewer when there is none, and drops the progress bar.
            if (DMD_Capture.this.mCallbackInterface != null) {
                HashMap<String, Object> returnMap = new HashMap<String, Object>();
                // mFovX was read from Core on the GL thread just before this was posted.
                returnMap.put("fovx", Globals.mFovX);
                DMD_Capture.this.mCallbackInterface.stitchingCompleted(returnMap);
            } else {
                // Without a host callback, the built-in viewer activity opens with no animation.
                Intent it = new Intent(DMD_Capture.this.mActivity, DMD_PanoActivity_Viewer.class);
                it.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                DMD_Capture.this.mActivity.startActivity(it);
            }

            // The progress bar goes away in both cases.
            if (DMD_Capture.this.mProgressBar.getParent() != null)
                DMD_Capture.this.mRelativeLayoutPreview.removeView(DMD_Capture.this.mProgressBar);
        }
    };

    /**
     * Read by mFinishedReset: 3 re-allows preview taps, 4 restarts shooting, anything else does
     * nothing.
     */
    private int mResetReason = Globals.RESET_NONE;

    private Runnable mFinishedReset = new Runnable() {

        @Override
        public void run() {
            switch (DMD_Capture.this.mResetReason) {
                case Globals.RESET_CLICK:
                    // Preview taps work again once Core has been reset.
                    DMD_Capture.this.mIsCameraPreviewClickDenied = false;
                    break;

                case Globals.RESET_RESTART:
                    // startShooting sets FOVX_MAX to FOVX_360 and starts a new session right after
                    // Core.set.
                    DMD_Capture.this.startShooting();
                    break;

                default:
                    break;
            }
            // Cleared so a later reset without a reason does nothing.
            DMD_Capture.this.mResetReason = Globals.RESET_NONE;
        }
    };
    private Runnable mCoreInitialized = new Runnable() {

        @Override
        public void run() {
            // Sensor callbacks ignore samples until this is set, after the GL surface has
            // initialised Core.
            Globals.mIsCoreInitialized = true;
        }
    };

    /**
     * Writes one JPEG shot to the export folder, or to Pictures/DMD when none is set.
     */
    private class SaveOriAsyncTask extends AsyncTask<ImageItem, Void, Void> {

        private String filePath;

        @Override
        protected void onPreExecute() {
            // The path is built on the main thread before the background write starts.
            String timeStamp = DMD_Capture.this.mSimpleDateFormat.format(new Date());
            // Example: the third shot of a session is named shot-<yyMMdd_HHmmss>-3.jpg, because
            // NumberShotImages is incremented before this task is created.
            String fileName = "shot-" + timeStamp + "-" + Globals.NumberShotImages + ".jpg";

            // The export folder is used as set. setExportOriFolder does not create it.
            if (DMD_Capture.this.mOriFolderName != null)
                this.filePath = DMD_Capture.this.mOriFolderName + "/" + fileName;
            else
                this.filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/" + Globals.PANORAMAS_FOLDER_NAME + "/" + fileName;
        }

        @Override
        protected Void doInBackground(ImageItem... params) {
            ImageItem imageItem = params[0];

            try {
                // The stream is closed before EXIF is edited, because saveAttributes rewrites the
                // file.
                try (FileOutputStream fos = new FileOutputStream(this.filePath)) {
                    // The bytes are written exactly as the camera delivered them.
                    fos.write(imageItem.getData());
                }

                // Tag rotated orientation on phones
                if (!Globals.isTablet()) {
                    // Tablets keep whatever orientation the JPEG carries.
                    ExifInterface exif = new ExifInterface(this.filePath);

                    // On phones, EXIF orientation 6 tells viewers to rotate the image 90 degrees
                    // clockwise. Errors are swallowed.
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
                    exif.saveAttributes();
                }
            } catch (Exception ex) {
            }
            // Any failure leaves a partial file or none at all, and onPostExecute still runs.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Makes the saved file visible to the media scanner.
            new SingleMediaScanner(DMD_Capture.this.mActivity, this.filePath);
        }
    }

    private Runnable mRunnableUpdateIsVerticalDelegate = new Runnable() {

        @Override
        public void run() {
            // Reads mIsDeviceVertical when it runs, so it reports the latest state.
            if (DMD_Capture.this.mCallbackInterface != null)
                DMD_Capture.this.mCallbackInterface.deviceVerticalityChanged(DMD_Capture.this.mIsDeviceVertical ? 1 : 0);
        }
    };
    private Runnable mRunnableReportCompassInterferenceToDelegate = new Runnable() {

        @Override
        public void run() {
            if (DMD_Capture.this.mCallbackInterface != null) {
                HashMap<String, Object> returnMap = new HashMap<String, Object>();
                // The only entry, and it is always true, since only interference posts this
                // runnable.
                returnMap.put("kDMDCompassInterference", true);
                DMD_Capture.this.mCallbackInterface.compassEvent(returnMap);
            }
        }
    };

    /**
     * Default callback. It only logs.
     */
    protected CallbackInterface bratatraInterface = new CallbackInterface() {

        @Override
        public void takingPhoto() {
            // Every default handler logs at error level.
            Log.e(TAG, "takePhoto");
        }

        @Override
        public void photoTaken() {
            Log.e(TAG, "photoTaken");
        }

        @Override
        public boolean stitchingCompleted(HashMap<String, Object> returnValue) {
            // The cast throws ClassCastException if the fovx value is not an Integer.
            Integer fovX = (Integer) returnValue.get("fovx");
            Log.e(TAG, "stitchingCompleted, fovx: " + fovX);
            return true;
        }

        @Override
        public void shootingCompleted() {
            Log.e(TAG, "shootingCompleted");
        }

        @Override
        public void deviceVerticalityChanged(int isVertical) {
            Log.e(TAG, "deviceVerticalityChanged, isVertical: " + isVertical);
        }

        @Override
        public void compassEvent(HashMap<String, Object> returnValue) {
            // The compass event map holds a Boolean under this key.
            Boolean isCompassInterference = (Boolean) returnValue.get("kDMDCompassInterference");
            Log.e(TAG, "compassEvent, isCompassInterference: " + isCompassInterference);
        }

        @Override
        public void preparingToShoot() {
            Log.e(TAG, "preparingToShoot");
        }

        @Override
        public void canceledPreparingToShoot() {
            Log.e(TAG, "canceledPreparingToShoot");
        }
    };

    /**
     * Both sensors feed Core and refresh the status, but only after Core is initialised.
     */
    private SensorService.SensorServiceCallback mSensorServiceCallback = new SensorService.SensorServiceCallback() {

        @Override
        public void onGyroscopeValueUpdated(double[] gyroscopeValues, double[] rotationMatrixValues, double[] quaternionValues) {
            // Samples that arrive before the GL surface has initialised Core are dropped.
            if (Globals.mIsCoreInitialized) {
                Core.updateGyro(gyroscopeValues, rotationMatrixValues, quaternionValues);
                DMD_Capture.this.refreshStatus();
            }
        }

        @Override
        public void onCompassValueUpdated(double[] accelVector, double[] compassVector) {
            if (Globals.mIsCoreInitialized) {
                // Compass samples go in with weight 1.0.
                Core.updateCompass(accelVector, compassVector, 1.0d);
                DMD_Capture.this.refreshStatus();
            }
        }
    };

    /**
     * mIsTakingPicture is set in refreshStatus and cleared by the camera callbacks.
     */
    private boolean mHasCalledFinishShooting,
            mIsCameraPreviewClickDenied,
            mIsTakingPicture;

    /**
     * Called only for the first shot. The picture is taken whether focusing succeeded or not.
     */
    private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {

        // Called only first time
        public void onAutoFocus(boolean success, Camera camera) {
            // Every shot, the first included, ends in mJPEGPictureCallback.
            DMD_Capture.this.mCamera.takePicture(DMD_Capture.this.mShutterCallback, null, DMD_Capture.this.mJPEGPictureCallback);
        }
    };
    /**
     * Queues the JPEG with the angles Core reports at this moment, and counts the shot.
     */
    private Camera.PictureCallback mJPEGPictureCallback = new Camera.PictureCallback() {

        public void onPictureTaken(byte[] data, Camera camera) {
            if (camera != null) {
                // Core learns the shot is done before its angles are read into the item.
                Core.photoReady();

                // Routines
                ImageItem imageItem = new ImageItem(data,
                        DMD_Capture.this.mCameraPictureFormat,
                        DMD_Capture.this.mCameraPictureSizeWidth,
                        DMD_Capture.this.mCameraPictureSizeHeight,
                        Core.getr(),
                        Core.getp(),
                        Core.gety1(),
                        Core.gety2());

                // The queue is concurrent, so the GL thread can poll while this thread offers.
                Globals.mListImageItems.offer(imageItem);
                // The count decides whether the session can be stitched and names exported shots.
                Globals.NumberShotImages++;

                if (Globals.IS_STITCH_WHILE_SHOOTING) {
                    // The renderer loads this shot on its next frame.
                    Globals.mIsStitchCurrentImage = true;
                    DMD_Capture.this.mViewerGLView.requestRender();
                }

                // The preview is restarted before mIsTakingPicture clears, so the next shot starts
                // from a running preview.
                try {
                    camera.startPreview();
                } catch (Exception ex) {
                    // A failed restart is logged, and the flag below is still cleared.
                    Log.e(TAG, ex.getMessage());
                }

                // From here on, refreshStatus may start the next shot.
                DMD_Capture.this.mIsTakingPicture = false;

                // The host hears about the shot only after it is queued.
                if (DMD_Capture.this.mCallbackInterface != null)
                    DMD_Capture.this.mCallbackInterface.photoTaken();

                // Save original images
                if (DMD_Capture.this.mIsExportOri) {
                    SaveOriAsyncTask saveOriAsyncTask = new SaveOriAsyncTask();
                    // The save runs in the background, so the next shot is not delayed by disk
                    // writes.
                    saveOriAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageItem);
                }
            }
        }
    };
    private Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {

        // Don't do anything
        public void onShutter() {
        }
    };
    /**
     * Queues the NV21 frame at preview size, along with the current angles.
     */
    private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {

        public void onPreviewFrame(byte[] data, Camera camera) {
            if (camera != null) {
                // The click is played by this code, since the preview-frame path has no shutter of
                // its own.
                DMD_Capture.this.playShutterSound();

                // Routines
                ImageItem imageItem = new ImageItem(data,
                        DMD_Capture.this.mCameraPreviewFormat,
                        DMD_Capture.this.mCameraPreviewSizeWidth,
                        DMD_Capture.this.mCameraPreviewSizeHeight,
                        Core.getr(),
                        Core.getp(),
                        Core.gety1(),
                        Core.gety2());

                // Frames carry the preview size and format, not the picture size.
                Globals.mListImageItems.offer(imageItem);
                Globals.NumberShotImages++;

                // Cleared at once. The preview keeps running, so it needs no restart.
                DMD_Capture.this.mIsTakingPicture = false;

                if (Globals.IS_STITCH_WHILE_SHOOTING) {
                    Globals.mIsStitchCurrentImage = true;
                    // Same handoff to the renderer as the JPEG path.
                    DMD_Capture.this.mViewerGLView.requestRender();
                }
            }
        }
    };

    private View.OnClickListener mClickListenerCameraPreview = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // While taps are denied, the preview ignores clicks. Otherwise a click starts or stops
            // capturing.
            if (!DMD_Capture.this.mIsCameraPreviewClickDenied) {
                if (!DMD_Capture.this.mIsCapturing) {
                    // A tap while idle starts a session.
                    DMD_Capture.this.startCapturing();
                } else {
                    // A tap during a session stops it, waiting first for any shot in flight.
                    DMD_Capture.this.stopCapturingAndStitch();
                }
            }
        }
    };

    /**
     * Counts the images loaded since the last beginStitching, and is set back to 0 there.
     */
    int counter = 0;
    /**
     * Runs on the viewer's GL thread and acts on flags set in Globals by the main thread.
     */
    private GLSurfaceView2.Renderer mRenderer = new GLSurfaceView2.Renderer() {

        @Override
        public void onDrawFrame(GL10 gl) {
            // A reset takes priority over all other work in this frame.
            if (Globals.mIsReset) {
                // Cleared before Core.set, so one request resets Core once.
                Globals.mIsReset = false;
                Core.set();
                // mFinishedReset runs on the main thread only after Core.set has finished.
                DMD_Capture.this.mHandler.post(DMD_Capture.this.mFinishedReset);
            } else {
                // beginStitching runs once per session, with the FOVX_MAX set before
                // startCapturing.
                if (Globals.mIsTellEngineToStartStitching) {
                    // Cleared first, so beginStitching runs once per session.
                    Globals.mIsTellEngineToStartStitching = false;
                    Core.beginStitching(Globals.getPanoHeight(), Globals.FOVX_MAX);
                    // Restarts the count of loaded images for the new session.
                    counter = 0;
                }

                // Loads one queued image per frame. It keeps requesting frames and returns early
                // until the queue is empty, so stitch() never runs with shots still waiting.
                if (Globals.mIsStitchCurrentImage) {
                    // Cleared here and set again below while shots remain.
                    Globals.mIsStitchCurrentImage = false;

                    if ((Globals.mListImageItems != null) && (Globals.mListImageItems.size() > 0)) {
                        // The size check above ensures poll returns an item.
                        ImageItem imageItem = Globals.mListImageItems.poll();

                        // JPEG data passes its byte length and 0 in place of width and height.
                        // Items in any other format are dropped.
                        if (imageItem.getImageFormat() == ImageFormat.NV21)
                            Core.loadImage(imageItem.getData(),
                                    imageItem.getWidth(),
                                    imageItem.getHeight(),
                                    imageItem.getRoll(),
                                    imageItem.getPitch(),
                                    imageItem.getYaw1(),
                                    imageItem.getYaw2());
                        else if (imageItem.getImageFormat() == ImageFormat.JPEG)
                            Core.loadImage(imageItem.getData(),
                                    imageItem.getData().length,
                                    0,
                                    imageItem.getRoll(),
                                    imageItem.getPitch(),
                                    imageItem.getYaw1(),
                                    imageItem.getYaw2());

                        // Counts only after a load was attempted, whatever the item's format.
                        counter++;

                        // Keep rendering until the remaining images are loaded
                        if (Globals.mListImageItems.size() > 0) {
                            // The flag is kept set so that the next frame loads the next shot.
                            Globals.mIsStitchCurrentImage = true;
                            // Render ViewerGLView again
                            DMD_Capture.this.mViewerGLView.requestRender();
                            // Returning here keeps stitch and the clear below from running this
                            // frame.
                            return;
                        }
                    }
                }

                // Set by switchView. In stitch-while-shooting mode the early return above delays
                // it until the queue is empty.
                if (Globals.mIsStitch) {
                    // Stitch
                    this.stitch();

                    // Get FOVX
                    Globals.mFovX = Core.getFx();

                    // Make sure OnDrawFrame is called right after Viewer activity is started
                    Globals.mIsFirstDrawAfterStitch = true;

                    // Reset
                    if (Globals.mIsStitch) {
                        // If stopCamera cleared mIsStitch on the main thread during the stitch, no
                        // completion is posted.
                        Globals.mIsStitch = false;
                        DMD_Capture.this.mHandler.post(DMD_Capture.this.mFinishedStitching);
                    }
                } else if (Globals.mIsClear) {
                    // Clears to opaque black once per request.
                    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    Globals.mIsClear = false;
                }
            }
        }

        // Size changes are ignored. The view is 1x1 and draws nothing visible.
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
        }

        // Core is initialised only when a GL context exists. mCoreInitialized is posted last, so
        // sensor data reaches Core only after this.
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Init Core
            Core.init(DMD_Capture.this.mTempDirectory.getPath(),
                    (Globals.getNumCores() > 1 ? 2 : 3));
            // This runs again whenever the GL surface is recreated, which re-initialises Core with
            // the FOCAL_LENGTH current at that time.
            Core.setF35(Globals.FOCAL_LENGTH);
            // Phones run in portrait, so Core rotates their images.
            Core.setIsRotate(!Globals.isTablet());
            // Core.set runs after the rotation setting and before any beginStitching.
            Core.set();

            // Get MAX_TEXTURE_SIZE
            int[] maxTextureArray = new int[1];
            // MAX_TEXTURE comes from the current GL context.
            gl.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureArray, 0);
            // Stored for later size limits. It is only valid because a GL context exists here.
            Globals.MAX_TEXTURE = maxTextureArray[0];
            // Posted last, so the sensors start feeding Core only after every setting above has
            // been applied.
            DMD_Capture.this.mHandler.post(DMD_Capture.this.mCoreInitialized);
        }

        // Without stitch-while-shooting, all queued images load here. Otherwise onDrawFrame has
        // already drained the queue.
        private void stitch() {
            // In stitch-while-shooting mode, loading is skipped and only the finishing steps below
            // run.
            if (!Globals.IS_STITCH_WHILE_SHOOTING) {
                // Do sanity check
                if ((Globals.mListImageItems == null) || (Globals.mListImageItems.size() < Globals.MIN_IMAGES_TO_STITCH)) {
                    // Fewer than two queued shots skips loading, finishing and initMak altogether.
                    // onDrawFrame still reads mFovX and posts completion.
                    return;
                }

                // Drains the whole queue on the GL thread in one frame.
                while (Globals.mListImageItems.size() > 0) {
                    ImageItem tmpImageItem = Globals.mListImageItems.poll();

                    // NV21 frames pass their size. JPEG data passes its byte length and 0, and
                    // items in any other format are dropped.
                    if (tmpImageItem.getImageFormat() == ImageFormat.NV21) {
                        Core.loadImage(tmpImageItem.getData(),
                                tmpImageItem.getWidth(),
                                tmpImageItem.getHeight(),
                                tmpImageItem.getRoll(),
                                tmpImageItem.getPitch(),
                                tmpImageItem.getYaw1(),
                                tmpImageItem.getYaw2());
                    } else if (tmpImageItem.getImageFormat() == ImageFormat.JPEG) {
                        Core.loadImage(tmpImageItem.getData(),
                                tmpImageItem.getData().length,
                                0,
                                tmpImageItem.getRoll(),
                                tmpImageItem.getPitch(),
                                tmpImageItem.getYaw1(),
                                tmpImageItem.getYaw2());
                    }
                }
            }

            // Core.set follows finishing, then initMak runs on the temp folder.
            Core.finishStitching();
            // Core.set follows the finish, matching the order used after a reset.
            Core.set();

            // Init mak
            Core.initMak(DMD_Capture.this.mTempDirectory.getPath(), true);
            // Anything queued while the stitch ran is dropped here.
            Globals.mListImageItems.clear();
        }
    };
}
