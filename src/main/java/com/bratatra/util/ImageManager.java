/*
 * Makes small JPEG thumbnails and records the originals of a freshly shot panorama. Every
 * thumbnail goes through writeThumbnail. The image comes either from decodeFile, which reads the
 * header through getImageSize and then decodes subsampled, or from a resource decoded at full
 * size. writeThumbnail turns the image, scales it to a height from rowHeight (which depends on the
 * activity's screen density) and writes it. savePhoto reads the shared Globals.mPanoramaPath,
 * creates one original record per JPEG through the data source, then clears the path, so one
 * panorama is reported only once.
 */
package com.bratatra.util;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.bratatra.dao.datasource.OriginalPictureDataSource;
import com.bratatra.dao.datasource.PanoramicInfoDataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Thumbnails and the recording of a shot panorama's originals. A thumbnail is a JPEG beside its
 * image, in a Thumbnail folder: <id>/Thumbnail/<id>.jpg for a gallery item and
 * <panorama id>/Originals/Thumbnail/<picture id>.jpg for an original.
 */
public class ImageManager {

	private OriginalPictureDataSource originalPictureDataSource;
	/**
	 * Used only to read the display density in rowHeight.
	 */
	private Activity activity;

	public ImageManager(OriginalPictureDataSource originalPictureDataSource,
			PanoramicInfoDataSource panoramicInfoDataSource, Activity activity) {
		this.originalPictureDataSource = originalPictureDataSource;
		this.activity = activity;
	}

	/**
	 * A file on disk becomes the gallery thumbnail of id. The landscape flag picks the row height,
	 * and no rotation is applied.
	 */
	public void generateThumbnails(String id, String path, boolean landscape) throws FileNotFoundException {
		writeThumbnail(decodeFile(path), galleryThumbnail(id), rowHeight(landscape), 0);
	}

	/**
	 * The resource is decoded at full size, without the subsampling that decodeFile applies to
	 * files.
	 */
	public void generateThumbnails(String id, Resources res, int resId, boolean landscape) throws FileNotFoundException {
		writeThumbnail(BitmapFactory.decodeResource(res, resId), galleryThumbnail(id), rowHeight(landscape), 0);
	}

	/**
	 * Always uses the portrait row height. The caller supplies the rotation in degrees, and a
	 * multiple of 360 leaves the bitmap as decoded.
	 */
	public void generatePortraitThumbnails(Resources res, int resId, String id, int rotation) throws FileNotFoundException {
		writeThumbnail(BitmapFactory.decodeResource(res, resId), galleryThumbnail(id), rowHeight(false), rotation);
	}

	public void generatePortraitThumbnails(String path, String id, int rotation) throws FileNotFoundException {
		writeThumbnail(decodeFile(path), galleryThumbnail(id), rowHeight(false), rotation);
	}

	/**
	 * The image's size, read from its header without decoding it; null when it can't be read.
	 */
	public Point getImageSize(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds, decodeFile returns no bitmap and only fills outWidth and
		// outHeight.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// A missing or undecodable file leaves the sizes non-positive, which is turned into null
		// here.
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;
		return new Point(options.outWidth, options.outHeight);
	}

	/**
	 * When the panorama saved at Globals.mPanoramaPath exists, records each JPEG of
	 * <imageId>/Originals as an original of imageId with its thumbnail, clears the path and returns
	 * {path, number of originals}; otherwise null.
	 */
	public String[] savePhoto(String imageId) {
		String path = Globals.mPanoramaPath;
		// With no recorded path, or a path whose file is gone, nothing is recorded and the shared
		// path is left as it was.
		if (path == null || !new File(path).exists())
			return null;
		File originals = new File(Constants.CYGLO_GALLERY + File.separator + imageId + File.separator
				+ Constants.ORIGINAL_FOLDER);
		int count = 0;
		// listFiles returns null for a missing or unreadable folder. In that case count stays 0,
		// but the path is still cleared and returned.
		File[] files = originals.listFiles();
		if (files != null) {
			for (File file : files) {
				String name = file.getName();
				// Only regular files whose name ends in .jpg, in any letter case, count. The
				// Thumbnail subfolder fails isFile and is skipped.
				if (!file.isFile() || !name.toLowerCase().endsWith(".jpg"))
					continue;
				// Drops the four characters of the extension, so IMG_7.JPG gives the id IMG_7.
				String pictureId = name.substring(0, name.length() - 4);
				// The record is created before its thumbnail, so an original whose thumbnail fails
				// still has a record and is still counted.
				originalPictureDataSource.createOriginalPicture(pictureId, imageId);
				try {
					// The thumbnail is turned by the original's EXIF angle so it stands upright,
					// and it lands in Originals/Thumbnail/<pictureId>.jpg.
					writeThumbnail(decodeFile(file.getPath()), new File(originals, Constants.THUMBNAIL_FOLDER
							+ File.separator + pictureId + ".jpg"), rowHeight(false),
							Utils.getExifOrientationAngle(file.getPath()));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				count++;
			}
		}
		// Cleared so that a second call returns null until a new panorama path is set.
		Globals.mPanoramaPath = null;
		// Example: three JPEGs in the folder give {path, "3"}.
		return new String[] { path, String.valueOf(count) };
	}

	private File galleryThumbnail(String id) {
		return new File(Constants.CYGLO_GALLERY + File.separator + id + File.separator + Constants.THUMBNAIL_FOLDER
				+ File.separator + id + ".jpg");
	}

	private int rowHeight(boolean landscape) {
		float dp = landscape ? Constants.ROW_HEIGHT_LANDSCAPE : Constants.ROW_HEIGHT_PORTRAIT;
		// Converts the dp row height to pixels. Example: a 100 dp row at density 2.0 gives 200 px.
		// The floor of 1 keeps the scaling from ever getting a zero height.
		return Math.max(1, Math.round(dp * activity.getResources().getDisplayMetrics().density));
	}

	/**
	 * Decodes at the smallest power-of-two reduction that still leaves twice a row's height.
	 */
	private Bitmap decodeFile(String path) {
		Point size = getImageSize(path);
		if (size == null)
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// Always compares against the landscape row height, whichever row the thumbnail is for.
		// Example with a 200 px row and a 3000 px tall image: 3000/2 = 1500 ≥ 400, so the factor
		// becomes 2. Then 3000/4 = 750 ≥ 400, so it becomes 4. Then 3000/8 = 375 < 400, so it
		// stops at 4, giving a decoded height of 750.
		while (size.y / (options.inSampleSize * 2) >= 2 * rowHeight(true))
			options.inSampleSize *= 2;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Scales the bitmap to the given height, turned by rotation degrees, and writes it as JPEG.
	 */
	private void writeThumbnail(Bitmap bitmap, File thumbnail, int height, int rotation) throws FileNotFoundException {
		// A null bitmap, from an unreadable file or resource, writes nothing and throws nothing.
		if (bitmap == null)
			return;
		bitmap = Utils.rotateBitmap(bitmap, rotation);
		// The width keeps the aspect ratio of the bitmap as rotated. Example: 750x1000 scaled to
		// height 200 gives width round(150.0) = 150.
		int width = Math.max(1, Math.round((float) bitmap.getWidth() * height / bitmap.getHeight()));
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		// Creates the Thumbnail folders on first use. A FileNotFoundException from opening the
		// stream propagates to the caller.
		thumbnail.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(thumbnail);
		// Quality 90 on the 0 to 100 scale. An existing thumbnail of the same name is overwritten.
		scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
		try {
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
