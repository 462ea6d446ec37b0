/*
 * Runs speech recognition and hands the top result to MainActivity. onCreate starts the
 * recognizer; onActivityResult, for a matching request code with RESULT_OK, stores the first match
 * (an empty string when there are none) in resumeData, with WIDGET_SAYIT_REQUEST_CODE as
 * resumeCode, and starts MainActivity.
 */
package com.dranolor.matt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;

import java.util.ArrayList;

public class StartSTTActivity extends Activity{
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.d("STTActvity", "==============>onCreate");
        // The request code must match the check in onActivityResult.
        CommonHelper.startVoiceRecognitionActivity(this, MainActivity.VOICE_RECOGNITION_REQUEST_CODE);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("STTActvity", "==============>onActivityResult, request " + requestCode + " result " + resultCode);
		
		if ( requestCode == MainActivity.VOICE_RECOGNITION_REQUEST_CODE && resultCode == Activity.RESULT_OK ){
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
	
			StringBuilder res = new StringBuilder();
			if ( matches.size() > 0 ) res.append(matches.get(0));
			MainActivity.resumeCode = MainActivity.WIDGET_SAYIT_REQUEST_CODE;
			MainActivity.resumeData = res.toString();
			Intent i = new Intent(this, MainActivity.class);
			startActivity(i);
		}
		// Reached on cancel or a foreign request code as well, so this activity never stays open.
		this.finish();
	}

}
