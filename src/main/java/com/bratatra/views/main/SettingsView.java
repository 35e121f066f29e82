/*
 * Settings screen with three buttons. One opens the FAQ page in a browser, one starts an email to
 * support through an app chooser, and one sets the sample reload flag and then calls the inherited
 * openPano.
 */
package com.bratatra.views.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.bratatra.BratatraApp;
import com.bratatra.library.R;

public class SettingsView extends AbstractMainView {
    private final String FAQ_LINK = "http://faq.example/mobile/faq.html";

    private final String SUPPORT_EMAIL = "support@mail.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, as in the gallery screens, so the parent's
        // setup already sees it.
        setContentView(R.layout.settings_view);
        super.onCreate(savedInstanceState);

        final Button faq = (Button) findViewById(R.id.buttonFaq);
        final Button support = (Button) findViewById(R.id.buttonSupport);
        final Button loadSamples = (Button) findViewById(R.id.buttonLoadSamples);

        faq.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(FAQ_LINK));
                startActivity(browserIntent);
            }
        });

        support.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Builds a mailto URI from the support address, followed by subject and body taken
                // from string resources, in the form mailto:address?subject=S&body=B.
                StringBuffer buffer = new StringBuffer();
                buffer.append("mailto:");
                buffer.append(SUPPORT_EMAIL);
                buffer.append("?subject=");
                buffer.append(getString(R.string.settings_email_subject));
                buffer.append("&body=");
                buffer.append(getString(R.string.settings_email_body));

                // Only spaces are percent-encoded, as %20. Every other character of the subject
                // and body reaches Uri.parse unchanged.
                final String uriString = buffer.toString().replace(" ", "%20");

                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle that
                // scheme.
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri.parse(uriString)),
                        "Contact Developer"));

            }
        });

        loadSamples.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This is the same file and key that MainActivity.onCreate reads.
                SharedPreferences settings = getSharedPreferences(BratatraApp.PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // samples are reloaded the next time the panorama gallery opens
                editor.putInt("firstTime", 1);
                // commit writes synchronously, so the flag is stored before openPano runs.
                // MainActivity.onCreate then stores 0 once it has started loading the samples.
                editor.commit();

                openPano();
            }
        });

    }

    protected void onResume() {
        super.onResume();
    }
}
