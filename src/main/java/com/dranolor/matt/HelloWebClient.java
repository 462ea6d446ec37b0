/*
 * Sends every address a WebView is about to load to MainActivity.processURL, with true as the
 * third argument. Its boolean result tells the WebView whether to skip loading that address
 * itself.
 */
package com.dranolor.matt;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hands every address a page goes to over to MainActivity, so sti:// addresses run their commands.
 */
public class HelloWebClient extends WebViewClient {

	private final MainActivity mainActivity;

	public HelloWebClient(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return mainActivity.processURL(view, url, true);
	}
}
