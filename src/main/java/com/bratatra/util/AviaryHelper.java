/*
 * Opens the Aviary editor on an image, then replays the recorded edits on the full-resolution
 * file. startAviary must run first: it makes a session ID, keeps it in the static sessionName, and
 * passes it to FeatherActivity so the editor records its actions under that session.
 * processHiResAviaryImage reads that session's actions from FeatherContentProvider and applies
 * them with MoaHD to the source. It saves the result to the destination, and for a nonzero
 * orientation it also rotates and re-encodes the saved JPEG.
 */
package com.bratatra.util;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.aviary.android.feather.FeatherActivity;
import com.aviary.android.feather.headless.AviaryExecutionException;
import com.aviary.android.feather.headless.AviaryInitializationException;
import com.aviary.android.feather.headless.filters.NativeFilterProxy;
import com.aviary.android.feather.headless.moa.MoaHD;
import com.aviary.android.feather.headless.utils.StringUtils;
import com.aviary.android.feather.library.providers.FeatherContentProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AviaryHelper {

	/**
	 * Static so the ID carries from startAviary to processHiResAviaryImage. A second startAviary
	 * before processing replaces it.
	 */
	public static String sessionName;

	public static void startAviary(Activity activity,
			String sourceImageFilePath, String destinationImageFilePath,
			int WHICH_REQUEST) {

		Intent newIntent = new Intent(activity, FeatherActivity.class);
		File sourceImageFile = new File(sourceImageFilePath);
		// Uri.parse on a plain path yields a URI with no scheme, only the path.
		Uri sourceImageUri = Uri.parse(sourceImageFile.toString());

		newIntent.putExtra("output", Uri.parse("file://"
				+ destinationImageFilePath));
		newIntent.putExtra("output-quality", 100);
		newIntent.setData(sourceImageUri);
		newIntent.putExtra("API_KEY", Constants.AVIARY_API_KEY);
		// The current time in milliseconds is joined with the key and hashed with SHA-256, so
		// launches a millisecond or more apart get different IDs.
		sessionName = StringUtils.getSha256(System.currentTimeMillis()
				+ Constants.AVIARY_API_KEY);

		newIntent.putExtra("output-hires-session-id", sessionName);
		newIntent.putExtra("effect-enable-fast-preview", true);

		// The caller's onActivityResult gets WHICH_REQUEST back, which tells this result apart
		// from others.
		activity.startActivityForResult(newIntent, WHICH_REQUEST);

	}

	public static void processHiResAviaryImage(Activity activity,
			String sourceImageFilePath, String destinationImageFilePath,
			int orientation) {
		// use a global session id and get the session object
		Uri mSessionUrl = FeatherContentProvider.SessionsDbColumns
				.getContentUri(activity, sessionName);

		Cursor sessionCursor = activity.getContentResolver().query(
				mSessionUrl, null, null, null, null);

		// If the provider returns no cursor, nothing is loaded or written.
		if (null != sessionCursor) {
			FeatherContentProvider.SessionsDbColumns.Session session = FeatherContentProvider.SessionsDbColumns.Session
					.Create(sessionCursor);

			Uri actionsUrl = FeatherContentProvider.ActionsDbColumns
					.getContentUri(activity, session.session);

			Cursor cursor = activity.getContentResolver().query(actionsUrl,
					null, null, null, null);

			try {
				// The native filter engine must be set up with the key before MoaHD can load. On
				// failure both cursors are closed and no output is written.
				NativeFilterProxy.init(activity.getBaseContext(),
						Constants.AVIARY_API_KEY);
			} catch (AviaryInitializationException e1) {
				e1.printStackTrace();
				sessionCursor.close();
				cursor.close();
				return;
			}

			MoaHD moaObj = new MoaHD();

			try {
				moaObj.load(sourceImageFilePath);

			} catch (AviaryExecutionException e) {
				e.printStackTrace();
				sessionCursor.close();
				cursor.close();
				return;
			}

			// apply each recorded action of the session to the hires image
			while (cursor.moveToNext()) {
				FeatherContentProvider.ActionsDbColumns.Action action = FeatherContentProvider.ActionsDbColumns.Action
						.Create(cursor);
				if (null != action) {
					// Actions are applied in cursor order, so the editing steps run on the
					// full-size image in the order they were recorded.
					moaObj.applyActions(action.getActions());
				}
			}

			// save the modifications to the hires image
			try {
				moaObj.save(destinationImageFilePath);
			} catch (AviaryExecutionException e) {
				e.printStackTrace();
			} finally {
				// Frees the native image in finally, so it is released even when save throws.
				moaObj.dispose();
			}

			sessionCursor.close();
			cursor.close();

			File hiResImageFile = new File(destinationImageFilePath);

			// Zero skips rotation. Otherwise orientation + 180 is passed to Utils.rotateBitmap, so
			// for example 90 becomes 270.
			if (orientation != 0) {
				if (hiResImageFile.exists()) {

					Bitmap original = BitmapFactory
							.decodeFile(destinationImageFilePath);

					original = Utils.rotateBitmap(original, orientation + 180);

					FileOutputStream out;
					try {
						out = new FileOutputStream(hiResImageFile);
						// Re-encodes at JPEG quality 90 and overwrites the file that moaObj just
						// saved.
						original.compress(Bitmap.CompressFormat.JPEG, 90,
								out);
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						// Frees the bitmap's pixel memory whether or not the write succeeded.
						original.recycle();
					}

				}
			}

		}
	}
}
