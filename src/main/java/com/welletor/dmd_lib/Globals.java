/*
 * Holds process-wide static state and constants for panorama capture, stitching and viewing:
 * capture and stitch flags, screen and orientation readings, preference and intent-extra keys, and
 * enumerated codes. Panorama and equirectangular heights are derived from the CPU core count,
 * which is read once from sysfs and then cached. Helpers also convert a YUV420SP camera frame into
 * rotated ARGB pixels and recognise some device makers and models. Every field is static, and the
 * mutable ones are read and written from wherever callers run, with no locking.
 */
package com.welletor.dmd_lib;

import android.os.Build;
import android.util.Log;


import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Queue;
import java.util.regex.Pattern;

public class Globals {
	
	public static String MANUFACTURER_SAMSUNG = "SAMSUNG"; 
	public static String MANUFACTURER_LG = "LGE";
	public static String DEVICE_NEXUS4 = "NEXUS 4";
	
	public static int NumberShotImages = 0;
	public static boolean IS_ALLOWED_TO_DRAW = false;
	public static boolean IS_STITCH_WHILE_SHOOTING = false;

	public static boolean IS_CAMERA_CAPTURE = true;
	
	
	/**
	* MAX_TEXTURE: used to control the size of equirectangular */
	public static int MAX_TEXTURE;
	public static boolean mIsInitMakViewer = false;
	
	public static boolean mIsFirstDrawAfterStitch = false;
	
	
	/**
	 * Queue of captured frames with their orientation angles; it stays null until some caller
	 * assigns it.
	 */
	public static Queue<ImageItem> mListImageItems = null;
	public static boolean mIsStitch = false, mIsCoreInitialized = false, mIsGenerateEqui, mIsTellEngineToStartStitching = false;
	public static boolean mIsAutoPlay = false, mIsGenerateEqui1 = false, mIsGenerateEqui2 = false, mIsGenerateEqui3 = false;
	public static int mFovX = 0, mGenerateEquiWidth = 0, mGenerateEquiMaxWidth = 0;
	public static float mGenerateEquiDegrees = 0;
	public static boolean mIsClear;
	public static boolean mIsReset, mIsStitchCurrentImage = false;
	public static String mPanoramaName, mPanoramaPath;
	private static ViewerGLView mMyGLSurfaceView = null;
	
	public static ViewerGLView getMyGLSurfaceView() {
		return mMyGLSurfaceView;
	}
	public static void setMyGLSurfaceView(ViewerGLView _mMyGLSurfaceView) {
		mMyGLSurfaceView = _mMyGLSurfaceView;
	}
	
	public static boolean HD_MODE = false;
	public static boolean IS_MAX_PREVIEW_SIZE = true;
	
	public static boolean canUpgradeToHD(){
		// With the current sizes this holds for any core count: one core gives 1024 against 512,
		// and two or more give 2048 against 1024.
		return getPanoHeightHD() > getPanoHeightSD();
	}
	public static int getPanoHeight(){
		// In HD mode the larger of the two heights is taken, so the result never falls below the
		// SD height; a quad-core device, for example, gives 2048 in HD mode and 1024 otherwise.
		return HD_MODE ?
			Math.max(getPanoHeightHD(), getPanoHeightSD()) : getPanoHeightSD();
	}
	
	public static int getPanoHeightSD(){
		// One core gives 512 and any other count gives 1024; the count comes from the cached sysfs
		// scan.
		return (getNumCores() < 2) ? 512 : 1024;
	}
	
	public static int getPanoHeightHD(){
		int max_hd = ((getNumCores() < 2) ? 1024 : (2048));
		// Logged at error level on every call, including the indirect calls from canUpgradeToHD
		// and getPanoHeight.
		Log.e(LOG_TAG, "max hd "+max_hd);
		return max_hd;
	}
		
	public static int equiHeight(){
		int height = Globals.getPanoHeight();
		
		if (height == 4096)
			return 4096;
		
		// A 2048 panorama gets a 2500 equirectangular height only when MAX_TEXTURE is at least
		// 2500, so a MAX_TEXTURE of 4096 yields 2500 and one of 2048 yields 2048; panorama heights
		// of 512 and 1024 both map to 1300.
		if(height == 2048){
			return MAX_TEXTURE >= 2500 ? 2500 : 2048;
		}else{
			return 1300;
		}
	}
	
	public static boolean isTablet(){
		// SCREEN_ASPECT_RATIO starts at 0, so this reports true until that field is assigned.
		return (SCREEN_ASPECT_RATIO < 1);
	}
	
	/**
	 * Cached core count; -1 means the scan has not run yet.
	 */
	private static int mNumberCores = -1;
	
	/**
     * Gets the number of cores available in this device, across all processors.
     * Requires: Ability to peruse the filesystem at "/sys/devices/system/cpu"
     * @return The number of cores, or 1 if failed to get result
     */
	
	public static int getNumCores() {
		
		// Only positive counts are cached, so a scan that finds no matching entries stores 0 and
		// runs again on the next call.
		if(mNumberCores > 0)
			return mNumberCores;
		//Private Class to display only CPU devices in the directory listing
	    class CpuFilter implements FileFilter {
	        @Override
	        public boolean accept(File pathname) {
	            //Check if filename is "cpu", followed by a single digit number
	            if(Pattern.matches("cpu[0-9]", pathname.getName())) {
	                return true;
	            }
	            return false;
	        }
	    }
	    
	    try {
	      //Get directory containing CPU info
	      File dir = new File("/sys/devices/system/cpu/");
	      //Filter to only list the devices we care about
	      File[] files = dir.listFiles(new CpuFilter());
	      
	      //Return the number of cores (virtual CPU devices)
	      mNumberCores = files.length;
	      return files.length;
	    } catch(Exception e) {
	        //Default to return 1 core
	    	mNumberCores = 1;
	        return 1;
	    }
	}
	
	// Returns the first line of /proc/meminfo
	public static String getTotalRAM() {
        // Stays null when the file cannot be opened or read, so callers get null in that case.
        String load = null;
        try (RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r")) {
            load = reader.readLine();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return load;
    }
	
	public static final String PANORAMAS_FOLDER_NAME = "DMD";
	public static final String PREFERENCE_NAME = "DMDPref";
	public static final String PREF_PANO_PATH = "PanoPath";
	public static final String PREF_FOCAL_LENGTH = "DMDFL";
	public static final String PREF_NUMBER_SHOT_PANORAMAS = "NbPanos";
	
	public static final String EXTRA_IMAGE_INDEX = "IMAGE_INDEX";
	public static final String EXTRA_IMAGES_LIST = "IMAGES_LIST";
	public static final String EXTRA_DEGREES_LIST = "DEGREES_LIST";
	
	public static final int MIN_IMAGES_TO_STITCH = 2;
	
	public static double SCREEN_ASPECT_RATIO = 0, ROLL = 0, PERCENTAGE = 0, PITCH = 0;
	public static int SCREEN_WIDTH , SCREEN_HEIGHT, CAMERA_IMAGE_MAX_LENGTH;
	
	public static double FOCAL_LENGTH = 32, EXPOSURE_TIME = 0.043;
	public static int FOVX_MAX = 360;
	
	public static float TEXT_VIEW_INSTRUCTION_TEXT_SIZE = 32;
	
	public static final int CORE_DIRECTION_LEFT = 1;
	public static final int CORE_DIRECTION_RIGHT = -1;
	
	/**
	 * Evaluates to about 1.333, the width-over-height ratio of a 4:3 frame.
	 */
	public static final double ASPECT_RATIO_4_3 = 16/12.0;
	
	public static final int CAMERA_FIXED_PREVIEW_WIDTH = 640;
	public static final int CAMERA_FIXED_PREVIEW_HEIGHT = 480;

	public static final int CAMERA_FIXED_IMAGE_WIDTH = 640;
	public static final int CAMERA_FIXED_IMAGE_HD_WIDTH = 1024;
	public static final int CAMERA_FIXED_IMAGE_HD2_WIDTH = 2048;
	public static final int CAMERA_FIXED_IMAGE_HEIGHT = 480;
	
	public static final int CAMERA_NEXUS4_PREVIEW_WIDTH = 720;
	public static final int CAMERA_NEXUS4_PREVIEW_HEIGHT = 480;
	
	public static final int EXTRA_DRAW_STEPS_COUNT = 120;
	
	public static final double PREVIEW_MAX_VARIATION_PERCENTAGE = 1/4f;
	
	public static final double YIN_YANG_RATIO = 30 / 112.0;
	/**
	 * Half of 30/112, about 0.134.
	 */
	public static final double YIN_YANG_RATIO_TABLET = YIN_YANG_RATIO/2;
	public static final int YIN_YANG_VISIBILITY_DELAY = 250;
	
	public static final double YIN_YANG_TOP_MARGIN_PERCENTAGE = 1/24.0;
	public static final double YIN_YANG_LEFT_RIGHT_MARGIN_PERCENTAGE = 1/16f;
	
	public static final int SAVE_NONE = 0;
	public static final int SAVE_TAKE_ANOTHER = 1;
	
	public static final int EXPOSURE_AUTO = 0;
	public static final int EXPOSURE_LOCKED = 1;
	public static final int EXPOSURE_LOCKED_START = 2;
	public static final int EXPOSURE_NONE = -1;
	
	public static final int SAVE_ANIMATION_FADEOUT_DELAY = 400;
	
	public static final int MENU_ITEM_DISCARD_INDEX = 1;
	
	public static final int VIEW_CAMERA = 1;
	public static final int VIEW_GL = 2;
	
	public static final int VIEWER_MENU_CLOSE_DELAY = 5000;
	
	public static final int FOVX_360 = 360;
	
	public static final int RESET_NONE = 0;
	public static final int RESET_BACK_BUTTON = 1;
	public static final int RESET_ON_PAUSE = 2;
	public static final int RESET_CLICK = 3;
	public static final int RESET_RESTART = 4;
	
	public static final String LOG_TAG = "DMD_Demo";
	
	/**
	 * Converts a width by height YUV420SP frame to ARGB ints and writes it turned a quarter turn,
	 * so each output row holds height pixels. yuv420sp needs width*height luma bytes followed by
	 * an interleaved chroma plane of width bytes per two rows, with V before U; rgbBuf needs
	 * width*height entries.
	 */
	public static void decodeYUV420SP(int[] rgbBuf, byte[] yuv420sp, int width, int height)
    {
		final int frameSize = width * height;

		for (int j = 0, yp = 0; j < height; j++) 
		{       
			// Each pair of luma rows shares one chroma row at frameSize plus (j/2)*width. u and v
			// are refreshed on every even column, so two neighbouring pixels share one V,U pair.
			int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
		  for (int i = 0; i < width; i++, yp++) 
		  {
				// Source pixel (i, j) lands at output row i, column height-1-j; with height 480,
				// for example, the top-left pixel goes to index 479, the end of the first output
				// row.
				int y1 = (yuv420sp[yp]) & 0xff;
					
				if ((i & 1) == 0) 
				{
					v = ((yuv420sp[uvp++]) & 0xff) - 128;
					u = ((yuv420sp[uvp++]) & 0xff) - 128;
			}
			
					
			// Luma is rebased so that 16, the video-range black level, becomes 0, and is floored
			// at 0.
			y1 = y1 - 16;
			  
			if (y1 < 0)
			  y1 = 0;
			
			// Coefficients are fixed point scaled by 1024, so 1192 is about 1.164 and each result
			// carries ten fractional bits above an 8-bit value.
			int y1192 = 1192 * y1;
				
			int r = (y1192 + 1634 * v);
			int g = (y1192  - 833 * v - 400 * u);
			// Worked example: y=235 with u=v=0 gives y1=219 and y1192=261048, so every channel
			// byte comes out as 261048>>10 = 254.
			int b = (y1192 + 2066 * u);

			// clipping RGB values to be inside boundaries [ 0 , 262143 ]
			r = r < 0 ? 0 : (r > 262143 ? 262143 : r);
			// 262143 is 2^18-1, the largest 8-bit value with ten fractional bits. The packing
			// below shifts r left by 6, g right by 2 and b right by 10, so bits 10 to 17 of each
			// land in bytes 2, 1 and 0, leaving the top byte free for the added alpha.
			g = g < 0 ? 0 : (g > 262143 ? 262143 : g);
			b = b < 0 ? 0 : (b > 262143 ? 262143 : b);
			
			// pack into 8 bits per channel RGB
			int	res = ((((r <<  6) & 0xff0000) |
			             ((g >>  2) & 0xff00)   |
			             ((b >> 10) & 0xff)));
			
			// stored rotated, with full alpha
			rgbBuf[(i+1) *height -(j+1)] = res + 0xff000000;
			
			} // End of for loop
		} // End of for loop
	} // End of decode420SP Method

	public static boolean isSamsungDevice(){
		boolean samsung = false;
		
		try{
			// Compares the upper-cased maker name; any exception, such as one from a null field,
			// is swallowed and reported as false.
			samsung = Build.MANUFACTURER.toUpperCase().equals(MANUFACTURER_SAMSUNG);
		}catch(Exception e){ }
		
		return samsung;
	}
	
	public static boolean isNexus4Device(){
		boolean nexus4 = false;
		
		try{
			// Both maker and model must match after upper-casing; any exception counts as not a
			// Nexus 4.
			nexus4 = Build.MANUFACTURER.toUpperCase().equals(MANUFACTURER_LG) && Build.MODEL.toUpperCase().equals(DEVICE_NEXUS4);
		}catch(Exception e){ }
		
		return nexus4;
	}
	
}
