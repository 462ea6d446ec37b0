/*
 * A link span that posts its URL to MainActivity's UI handler, then passes the click's uptime to
 * blockNextClickOnAnswer.
 */
package com.dranolor.matt.data;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

import com.dranolor.matt.MainActivity;

class CustomClickableSpan extends ClickableSpan
{
	String url;

	public CustomClickableSpan(String url)
	{
		this.url = url;
	}

	@Override
	public void onClick(View widget)
	{
		Log.e("CustomClickableSpan", "click on url - " + url);
		
		Handler h = MainActivity.getUIHandler();
		// Sends MSG_PROCESS_URL with the URL as obj to MainActivity's UI handler.
		h.sendMessage(Message.obtain(h, MainActivity.MSG_PROCESS_URL, url));
		// Uptime is used, so changes to the wall clock do not shift the stamp.
		MainActivity.blockNextClickOnAnswer(SystemClock.uptimeMillis());
	}
}
