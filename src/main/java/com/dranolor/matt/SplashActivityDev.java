/*
 * Shows the splash layout, points MainActivity's static base-URL fields at a development host over
 * plain HTTP with an empty port, and sets the development flag. A message delayed by three seconds
 * then starts MainActivity and finishes the splash.
 */
package com.dranolor.matt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class SplashActivityDev extends Activity{
    SplashHandler splashHandler = new SplashHandler();
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.splash);
    	
    	MainActivity.BASE_URL_DOMAIN_ONLY = "dev.app.example";
    	MainActivity.BASE_URL_PORT = "";
    	MainActivity.BASE_URL_PREFIX = "http://";
    	MainActivity.DEVELOPMENT_BUILD = true;
    	
    	// The what value -1 only tags the message so onDestroy can remove it; if the splash closes
    	// early, MainActivity is then not started.
    	splashHandler.sendEmptyMessageDelayed(-1, 3000);
     }

	@Override
	protected void onDestroy()
	{
		splashHandler.removeMessages(-1);
		super.onDestroy();
	}

	class SplashHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Intent i = new Intent(SplashActivityDev.this, MainActivity.class);
			SplashActivityDev.this.startActivity(i);
			SplashActivityDev.this.finish();
		}
	}

}
