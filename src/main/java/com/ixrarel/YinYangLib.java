/*
 * Binds static native methods of the core2x library, loaded at class initialization, for setup,
 * parameter setting and stepping.
 */
package com.ixrarel;

public class YinYangLib {

    static {
    	//dies "core2x" gehört zu der Biliothek libcore2x.so!
        System.loadLibrary("core2x");
    }
    
    public static native void init(int width, int height, boolean doLoad, boolean doLoadKein);
    
    /**
     * All eleven arguments go to native code in a single call.
     */
    public static native void setParameters(
    	double simScale, int maxLevel,
        double prefixTime,
        double simXOff, double simYOff, double imgXOff, double imgYOff,
        double xDivLow, double xDivHigh, double divFactor,
        int nITERS);

    public static native void step();

}
