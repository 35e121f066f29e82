/*
 * Stand-in for the photo editor (com.aviary.android.feather), a small working replacement: it
 * shows the source image with one tool, Mirror, and Done. Done writes the edited image to the
 * "output" Uri and records the session and its actions for MoaHD to replay on the full-size file.
 */
package com.aviary.android.feather;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.aviary.android.feather.library.providers.FeatherContentProvider;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FeatherActivity extends Activity {

    public static final String MIRROR = "mirror";

    private Bitmap image;
    private ImageView imageView;
    private final List<String> actions = new ArrayList<String>();

    public static Bitmap mirror(Bitmap source) {
        Matrix matrix = new Matrix();
        matrix.preScale(-1, 1);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        image = BitmapFactory.decodeFile(getIntent().getData().getPath());
        imageView = new ImageView(this);
        imageView.setImageBitmap(image);

        Button mirrorButton = new Button(this);
        mirrorButton.setText("Mirror");
        mirrorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                image = mirror(image);
                imageView.setImageBitmap(image);
                actions.add(MIRROR);
            }
        });
        Button doneButton = new Button(this);
        doneButton.setText("Done");
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });

        LinearLayout tools = new LinearLayout(this);
        tools.addView(mirrorButton);
        tools.addView(doneButton);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(tools);
        root.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    private void done() {
        Uri output = getIntent().getParcelableExtra("output");
        try {
            FileOutputStream out = new FileOutputStream(output.getPath());
            try {
                // In this stub the image is always written as JPEG, at the "output-quality" extra
                // or 90 when that extra is absent; only Mirror actions can be recorded.
                image.compress(Bitmap.CompressFormat.JPEG, getIntent().getIntExtra("output-quality", 90), out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        String session = getIntent().getStringExtra("output-hires-session-id");
        if (session != null) {
            getContentResolver().insert(FeatherContentProvider.SessionsDbColumns.getContentUri(this, session),
                    new ContentValues());
            for (String action : actions) {
                ContentValues values = new ContentValues();
                values.put(FeatherContentProvider.ActionsDbColumns.ACTIONS, action);
                getContentResolver().insert(FeatherContentProvider.ActionsDbColumns.getContentUri(this, session), values);
            }
        }
        setResult(RESULT_OK);
        finish();
    }
}
