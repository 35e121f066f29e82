/*
 * Shared constants: the editor key, list row heights, and gallery directory paths. Both paths are
 * built once, when the class loads, from the external storage root plus DCIM/CycloGallery.
 */
package com.bratatra.util;

import android.os.Environment;

import java.io.File;

public class Constants {
	
	public static final String AVIARY_API_KEY = "YOUR_AVIARY_API_KEY";
	
	// Screen dependent constants
	
	public static final float ROW_HEIGHT_PORTRAIT = 110f;
	public static final float ROW_HEIGHT_LANDSCAPE = 88f;
	
	// Directory locations
	public static final String CYGLO_GALLERY = Environment.getExternalStorageDirectory().getPath() 
			+ File.separator + "DCIM" + File.separator 
			+ "CycloGallery";
	
	/**
	 * The same gallery folder as CYGLO_GALLERY, with an OriginalTemp subfolder added.
	 */
	public static final String CYGLO_GALLERY_ORIGINAL_TEMP = Environment.getExternalStorageDirectory().getPath() 
			+ File.separator + "DCIM" + File.separator 
			+ "CycloGallery" + File.separator + "OriginalTemp";
	
	/**
	 * Folder names only, not full paths, so callers must join them to a parent directory.
	 */
	public static final String THUMBNAIL_FOLDER = "Thumbnail";
	public static final String ORIGINAL_FOLDER = "Originals";
}
