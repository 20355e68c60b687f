package net.alvetix.android;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;

/**
 * Plays the YouTube video in the "VIDEO_ID" extra full screen, in a WebView on the video's embed
 * page. With "force_fullscreen" set it also turns the screen to landscape.
 */
public class YouTubeActivity extends Activity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (getIntent().getBooleanExtra("force_fullscreen", false)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		webView = new WebView(this);
		webView.setBackgroundColor(Color.BLACK);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setMediaPlaybackRequiresUserGesture(false);
		webView.setWebChromeClient(new WebChromeClient());
		// Keeps links inside this WebView instead of opening a browser.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);

		String videoId = getIntent().getStringExtra("VIDEO_ID");
		// The embed player can refuse to play without a referrer, so one naming the app is sent.
		webView.loadUrl("https://www.youtube.com/embed/" + videoId + "?autoplay=1",
				Collections.singletonMap("Referer", "https://" + getPackageName()));
	}

	@Override
	protected void onPause() {
		super.onPause();
		webView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		webView.onResume();
	}

	@Override
	protected void onDestroy() {
		// Stops the sound as well as the picture.
		webView.destroy();
		super.onDestroy();
	}
}
