/*
 * Static helpers for file copying, bitmap rotation, recursive deletion and installed-package
 * lookup. ImageManager and PlanViewerActivity pair getExifOrientationAngle with rotateBitmap to
 * show images upright.
 */
package com.bratatra.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

	/**
	 * Streams in 1 KB chunks. dst is created or truncated, and both streams are closed even when a
	 * read or write throws.
	 */
	public static void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0)
					out.write(buf, 0, len);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Returns the bitmap itself when degrees is a multiple of 360.
	 */
	public static Bitmap rotateBitmap(Bitmap source, int degrees) {
		// Also covers negative multiples such as -360, since % gives 0 for them.
		if (degrees % 360 == 0)
			return source;
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// Filtering is on for a smooth result. At 90 or 270 degrees the result's width and height
		// are swapped.
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	/**
	 * 0, 90, 180 or 270, from the image's EXIF orientation; 0 when it has none or can't be read.
	 */
	public static int getExifOrientationAngle(String path) {
		try {
			// The default NORMAL means a missing tag gives 0. Mirrored and transposed orientations
			// also fall to 0.
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * Depth first: children are deleted before their parent, because a directory must be empty to
	 * be deleted. A failed delete is not reported.
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		File[] children = fileOrDirectory.listFiles();
		if (children != null)
			for (File child : children)
				deleteRecursive(child);
		fileOrDirectory.delete();
	}

	public static boolean isPackageExists(Context context, String packageName) {
		try {
			// Flag 0 asks for no extra package details. Only the NameNotFoundException outcome
			// matters.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
