/*
 * Declares static native entry points into the equiviewer library for setup, sizing, drawing and
 * touch input. The library loads when the class initializes, so any first call fails if it is
 * missing.
 */
package com.ixrarel;

public class EquiViewerLib {

    static {
    	//dies "equiviewer" gehört zu der Biliothek libequiviewer.so!
    	System.loadLibrary("equiviewer");
    }
    
    public static native void init(String path, int viewmode);
    
    public static native void setDim(int x, int y);
    
    public static native void draw();
    
    public static native void clear();
    
    public static native void touchStart(double x, double y);
    
    public static native void touchMove(double x, double y);
    
    public static native void touchZoom(double dist, double o);

    public static native void touchZoom1(double z);
    
    public static native void touchEnd();
    
    /**
     * This is the only method here that returns a value, and its int comes entirely from native
     * code.
     */
    public static native int calculateFx(int x, int y, int r, int b, float currentGyroX, float currentGyroY, boolean changeOrientation);
}
