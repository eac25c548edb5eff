/*
 * Shows the page whose URL arrives in the DOC extra in a WebView with JavaScript enabled, and
 * reports RESULT_CANCELED to the caller whatever the user does.
 */
package com.ixtario;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

public class HelpRegisterActivity extends Activity {
	WebView webView;
	Intent intent;
	
	@SuppressLint("MissingPermission")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_register);	
		intent = getIntent();
		// A missing DOC extra gives a null URL, which is passed straight to loadUrl.
		String url = intent.getStringExtra("DOC");
		webView = findViewById(R.id.help_web);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
		setResult(RESULT_CANCELED);
	}

	@SuppressLint("MissingPermission")
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
