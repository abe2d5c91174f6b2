/*
 * Shows a web page, with JavaScript enabled, at the address passed in the "url" extra of the
 * launching intent; the floating button just finishes the activity.
 */
package com.rentenex.fotospot.activities;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;

import com.rentenex.fotospot.R;

public class WebViewInstagramActivty extends AppCompatActivity {
	private static final String URL = "url";
	private WebView webView;
	private FloatingActionButton fab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view_instagram_activty);
		webView = (WebView) findViewById(R.id.activty_web_instagram_webview);
		fab = (FloatingActionButton) findViewById(R.id.activty_web_instagram_fabbtn);
		webView.getSettings().setJavaScriptEnabled(true);
		// The caller has to put the page address in the "url" extra, since no fallback address is
		// given here.
		webView.loadUrl(getIntent().getStringExtra(URL));
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
}
