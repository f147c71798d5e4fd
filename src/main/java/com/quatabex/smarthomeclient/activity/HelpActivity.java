/*
 * Shows help by loading the bundled help.html asset page into the layout's WebView when the
 * activity is created.
 */
package com.quatabex.smarthomeclient.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.quatabex.smarthomeclient.R;

public class HelpActivity extends Activity{
	
	private WebView container;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		container = (WebView) findViewById(R.id.container);
		container.loadUrl("file:///android_asset/help.html");
	}

}
