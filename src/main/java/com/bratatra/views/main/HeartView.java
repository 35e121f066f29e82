/*
 * Screen with buttons to share the app as text, rate it in the store, invite Facebook friends and
 * open the app's social pages. onCreate sets the layout before calling the base onCreate so the
 * bottom menu can find its views, then installs a global SimpleFacebook configuration. onResume
 * fetches the SimpleFacebook instance, which the invite button and onActivityResult use. Inviting
 * takes two steps: the button logs in, and the login listener's onLogin sends the invite, whose
 * outcome reaches onInviteListener. Social page buttons go through connectWithUs, which picks the
 * in-app link when that app is installed and the web link otherwise.
 */
package com.bratatra.views.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.bratatra.library.R;
import com.bratatra.util.Utils;
import com.sromku.simple.fb.Permissions;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebook.OnInviteListener;
import com.sromku.simple.fb.SimpleFacebookConfiguration;

public class HeartView extends AbstractMainView {

	/**
	 * Set in onResume rather than onCreate; the invite click and onActivityResult both read it.
	 */
	private SimpleFacebook mSimpleFacebook;

	private String shareSubject;
	private String shareText;

	// Facebook constants
	private final String FACEBOOK_PACKAGE = "com.facebook.katana";
	/**
	 * Each network has a package name plus an app link and a web link; for Instagram and Tumblr
	 * the two links are identical, so the installed check changes nothing there.
	 */
	private final String FACEBOOK_APP_LINK = "fb://profile/100000000000000";
	private final String FACEBOOK_WEB_LINK = "https://www.facebook.com/ExampleApp";

	// Instagram constants
	private final String INSTAGRAM_PACKAGE = "com.instagram.android";
	private final String INSTAGRAM_APP_LINK = "http://instagram.com/exampleapp";
	private final String INSTAGRAM_WEB_LINK = "http://instagram.com/exampleapp";

	// Tumblr constants
	private final String TUMBLR_PACKAGE = "com.tumblr";
	private final String TUMBLR_APP_LINK = "http://blog.example";
	private final String TUMBLR_WEB_LINK = "http://blog.example";

	// Twitter constants
	private final String TWITTER_PACKAGE = "com.twitter.android";
	private final String TWITTER_APP_LINK = "twitter://user?screen_name=ExampleApp";
	private final String TWITTER_WEB_LINK = "https://twitter.com/ExampleApp";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate, which looks up the bottom and top bars in this layout.
		setContentView(R.layout.heart_view);
		super.onCreate(savedInstanceState);

		shareSubject = getString(R.string.shareSubject);
		// The share text resource is formatted with the package name as its argument.
		shareText = getString(R.string.shareText, getPackageName());

		initFacebook();

		Button shareApp = (Button) findViewById(R.id.buttonShareApp);
		Button rateApp = (Button) findViewById(R.id.buttonRateApp);
		Button inviteFriends = (Button) findViewById(R.id.buttonInviteFriends);
		Button facebook = (Button) findViewById(R.id.buttonFacebook);
		Button instagram = (Button) findViewById(R.id.buttonInstagram);
		Button tumblr = (Button) findViewById(R.id.buttonTumblr);
		Button twitter = (Button) findViewById(R.id.buttonTwitter);

		// Call intent to share the app

		shareApp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
				i.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(Intent.createChooser(i,
						getString(R.string.shareChooserTitle)));
			}
		});

		// Call intent to rate the app

		rateApp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				// Without an app that handles market URIs, startActivity throws
				// ActivityNotFoundException, which is turned into a toast instead of a crash.
				try {
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					toast(getString(R.string.errorLaunchMarket));
				}
			}
		});

		// Call intent to invite friends to the app

		inviteFriends.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only starts login; the invite itself is sent from mOnLoginListener.onLogin once
				// login succeeds.
				mSimpleFacebook.login(mOnLoginListener);
			}
		});

		// Call intent to connect with us on facebook

		facebook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				connectWithUs(FACEBOOK_PACKAGE, FACEBOOK_APP_LINK,
						FACEBOOK_WEB_LINK);
			}
		});

		// Call intent to connect with us on Instagram

		instagram.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				connectWithUs(INSTAGRAM_PACKAGE, INSTAGRAM_APP_LINK,
						INSTAGRAM_WEB_LINK);
			}
		});

		// Call intent to connect with us on Tumblr

		tumblr.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				connectWithUs(TUMBLR_PACKAGE, TUMBLR_APP_LINK, TUMBLR_WEB_LINK);
			}
		});

		// Call intent to connect with us on Twitter

		twitter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				connectWithUs(TWITTER_PACKAGE, TWITTER_APP_LINK,
						TWITTER_WEB_LINK);
			}
		});
	}

	private void connectWithUs(String packageName, String appUrl, String webUrl) {

		Intent intent = null;

		if (Utils.isPackageExists(this, packageName)) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
		}

		if (intent != null) {
			startActivity(intent);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Fetched again on every resume, bound to this activity.
		mSimpleFacebook = SimpleFacebook.getInstance(HeartView.this);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarded so SimpleFacebook can finish a login flow that returned through an activity
		// result.
		mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void toast(String message) {
		// Uses the application context, so the toast is not tied to this activity's window.
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT)
				.show();
	}

	/*
	 * Facebook invite friends
	 */

	private SimpleFacebook.OnLoginListener mOnLoginListener = new SimpleFacebook.OnLoginListener() {

		@Override
		public void onFail(String reason) {
			Log.w(TAG, "Failed to login");
		}

		@Override
		public void onException(Throwable throwable) {
			Log.e(TAG, "Bad thing happened", throwable);
		}

		@Override
		public void onThinking() {}

		@Override
		public void onLogin() {
			// Sends the invite with the request message from resources; success, failure and
			// cancel are reported to onInviteListener.
			mSimpleFacebook.invite(getString(R.string.fbRequestMessage), onInviteListener);
		}

		@Override
		public void onNotAcceptingPermissions() {
			// Shown when the user declines the requested permissions, so nothing is sent.
			toast(getString(R.string.errorUserDidntAcceptFBpermissions));
		}
	};

	/**
	 * Only a completed invitation shows a toast; failures and exceptions are just logged, and a
	 * cancel does nothing.
	 */
	final OnInviteListener onInviteListener = new OnInviteListener() {

		// called into exception with Facebook API
		@Override
		public void onException(Throwable throwable) {
			Log.e(TAG, "Bad thing happened", throwable);
		}

		// as failing to connect to the API and basically not able to do something
		@Override
		public void onFail(String reason) {
			Log.w(TAG, reason);
		}

		// user canceled request
		@Override
		public void onCancel() {

		}

		// on complete request/invitation
		@Override
		public void onComplete() {
			toast(getString(R.string.fbInvitationSent));
		}
	};

	/*
	 * Initialize Social SDK
	 */

	private void initFacebook() {

		// Only basic profile information is requested, which is all the login needs before the
		// invite.
		Permissions[] permissions = new Permissions[] { Permissions.BASIC_INFO };

		SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
				.setAppId(getResources().getString(R.string.app_id))
				.setNamespace(getResources().getString(R.string.app_namespace))
				.setPermissions(permissions).build();

		// Installed as a static configuration; it runs in onCreate, before onResume calls
		// getInstance.
		SimpleFacebook.setConfiguration(configuration);
	}
}
