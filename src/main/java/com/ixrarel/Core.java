/*
 * Static JNI bridge to the native engine. The static block loads the library before the first
 * native call. DMD_Capture drives the calls in a fixed order. When the GL surface is created, it
 * calls init, setF35, setIsRotate and set. Each sensor sample brings updateGyro or updateCompass,
 * followed by a read of the getters. Each session runs startShooting, then takingPhoto and
 * photoReady around every shot, then beginStitching, loadImage per shot, finishStitching, set and
 * initMak.
 */
package com.ixrarel;

/**
 * The panorama engine: capture guidance, stitching and the stitched panorama's viewer. Every
 * method runs in libcore2x.so, which is loaded when this class is first used; if the library is
 * missing, that first use throws UnsatisfiedLinkError.
 */
public class Core {

    static {
        System.loadLibrary("core2x");
    }

    /**
     * DMD_Capture passes its temp folder, with 2 when the device has more than one core and 3
     * otherwise.
     */
    public static native void init(String tempPath, int numCores);

    public static native void init2(int numCores);

    public static native void set();

    public static native void setF35(double focalLength);

    public static native void setIsRotate(boolean isRotate);

    public static native void setSafeZoneBounds(double lowerBound, double upperBound);

    public static native void resetSafeZones();

    /**
     * Each call is followed by refreshStatus, which reads the getters below.
     */
    public static native void updateGyro(double[] gyroscope, double[] rotationMatrix, double[] quaternion);

    /**
     * DMD_Capture always passes a weight of 1.0.
     */
    public static native void updateCompass(double[] accelerometer, double[] magneticField, double weight);

    /**
     * DMD_Capture reads this and the getters after it right after each sensor update, so they
     * reflect the latest sample.
     */
    public static native double getPosition();

    public static native int getDirection();

    public static native double getLeftObjScl();

    public static native double getLeftObjRot();

    public static native double shootingTime();

    public static native double getRightObjScl();

    public static native double getRightObjRot();

    public static native double getangle();

    public static native double bullsEyeDX();

    public static native double bullsEyeDY();

    public static native int bullsEyeDC();

    public static native double getRoll();

    public static native double getPitch();

    public static native double getPercentage();

    public static native boolean deviceVertical();

    public static native boolean deviceHorizontal();

    public static native boolean CompassInterference();

    public static native boolean isPreparingToShoot();

    public static native boolean cancelPreparingToShoot();

    public static native boolean getMaxFxReached();

    public static native boolean isComplete();

    public static native boolean canTakePhoto();

    public static native void startShooting();

    public static native void takingPhoto();

    public static native void photoReady();

    public static native double getr();

    public static native double getp();

    public static native double gety1();

    public static native double gety2();

    /**
     * Called once per session on the GL thread, with the pano height and the FOV limit, before any
     * loadImage.
     */
    public static native void beginStitching(int panoHeight, int maxFovX);

    /**
     * For NV21 frames, width and height are the frame size. For JPEG data, DMD_Capture passes the
     * byte length as width and 0 as height.
     */
    public static native void loadImage(byte[] data, int width, int height, double roll, double pitch, double yaw1, double yaw2);

    /**
     * DMD_Capture follows this with set and then initMak on the temp folder.
     */
    public static native void finishStitching();

    /**
     * Read on the GL thread right after stitching, and reported to the host as fovx.
     */
    public static native int getFx();

    /**
     * DMD_Capture calls this after stitching with its temp folder and isLoad set to true.
     */
    public static native void initMak(String path, boolean isLoad);

    public static native void genEqui(String path, int height);

    public static native void genEqui1(String path, int height, int width);

    public static native void genEqui2(String path, int height, int width, int maxWidth);

    public static native void genEqui3(String path, int height, int width, int maxWidth, float degrees);

    public static native void genEquiThumbnail(String path, int height, int width);

    public static native void controlStart(float x, float y);

    public static native void controlMove(float x, float y);

    public static native void controlEnd();

    public static native void controlZoom(float x, float y);

    public static native void controlZoom1(float scale);

    public static native void controlSetDim(int width, int height);

    public static native void controlAutoPlay();

    public static native boolean controlAnimate();

    public static native void controlDraw();
}
