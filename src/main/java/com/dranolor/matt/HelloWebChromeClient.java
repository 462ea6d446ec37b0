/*
 * Logs a WebView's page-loading progress, which Android reports as a percentage from 0 to 100, and
 * does nothing else.
 */
package com.dranolor.matt;

import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class HelloWebChromeClient extends WebChromeClient {
	@Override
	public void onProgressChanged(WebView view, int newProgress)
	{
		Log.d("WebChromeClient", "browser loading progress " + newProgress);
	}
	
	 
}
