/*
 * A single static call launches the system picker over external-storage images. The caller should
 * use a requestCode that none of its other requests share, because that code is how the picked
 * result is told apart in onActivityResult.
 */
package com.bratatra.util;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

public class ImagePickHelper {

	/**
	 * The media store answers onActivityResult with the picked image's Uri, under requestCode.
	 */
	public static void openImagePicker(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(intent, requestCode);
	}
}
