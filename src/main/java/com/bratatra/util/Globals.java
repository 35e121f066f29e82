/*
 * Process-wide static holding the last panorama path set by savePhoto.
 */
package com.bratatra.util;

public class Globals {
	
	public static String mPanoramaPath;

}
