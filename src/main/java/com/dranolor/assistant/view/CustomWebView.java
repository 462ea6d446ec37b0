/*
 * A WebView subclass that adds no behaviour of its own and only passes its context to WebView's
 * constructor.
 */
package com.dranolor.assistant.view;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView of the mini and the full-screen browser.
 */
public class CustomWebView extends WebView {

	public CustomWebView(Context context) {
		super(context);
	}
}
