/*
 * Shows a splash screen for three seconds, then opens MainActivity and closes itself. First it
 * sets MainActivity's static URL parts and turns development mode off, so those values are already
 * in place when MainActivity starts.
 */
package com.dranolor.matt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class SplashActivity extends Activity {

	SplashHandler splashHandler = new SplashHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        getWindow().setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.splash);

        MainActivity.BASE_URL_DOMAIN_ONLY = "api.assistant.example";    
        MainActivity.BASE_URL_PORT = "";

        MainActivity.BASE_URL_PREFIX = "https://";
        MainActivity.DEVELOPMENT_BUILD = false;
        
		// keep the splash up for about 3 seconds, then the handler opens the main screen
	    splashHandler.sendEmptyMessageDelayed(-1, 3000);
	}
	
	@Override
	protected void onDestroy() {
		// Removing the pending message stops MainActivity from opening after the splash screen has
		// already been destroyed.
		splashHandler.removeMessages(-1);
		super.onDestroy();
	}
	
	class SplashHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			Intent i = new Intent(SplashActivity.this, MainActivity.class);
			startActivity(i);
			finish();
		}
	};
}
