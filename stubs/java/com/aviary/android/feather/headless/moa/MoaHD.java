/*
 * Stand-in for the photo editor's (com.aviary.android.feather) full-size processor: it replays
 * the recorded actions of the stand-in editor (FeatherActivity) on an image file.
 */
package com.aviary.android.feather.headless.moa;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.aviary.android.feather.FeatherActivity;
import com.aviary.android.feather.headless.AviaryExecutionException;

import java.io.FileOutputStream;
import java.io.IOException;

public class MoaHD {

    private Bitmap bitmap;

    public void load(String path) throws AviaryExecutionException {
        bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null)
            throw new AviaryExecutionException("cannot read " + path);
    }

    public void applyActions(String actions) {
        // This stub recognises only the mirror action and skips any other name without error.
        for (String action : actions.split(","))
            if (FeatherActivity.MIRROR.equals(action))
                bitmap = FeatherActivity.mirror(bitmap);
    }

    public void save(String path) throws AviaryExecutionException {
        try {
            FileOutputStream out = new FileOutputStream(path);
            try {
                // In this stub the image is always saved as JPEG at quality 100, whatever the
                // path's extension.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new AviaryExecutionException("cannot write " + path);
        }
    }

    public void dispose() {
        if (bitmap != null)
            bitmap.recycle();
        bitmap = null;
    }
}
