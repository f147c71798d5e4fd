/*
 * Shows the bundled asset page protocol.html in the layout's WebView when the screen is created.
 */
package com.quatabex.smarthomeclient.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.quatabex.smarthomeclient.R;

public class ProtocolActivity extends Activity {

	private WebView container;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_protocol);

		container = (WebView) findViewById(R.id.container);
		container.loadUrl("file:///android_asset/protocol.html");
	}

}
