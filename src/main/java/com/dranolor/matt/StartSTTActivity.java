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
        // Request code 1001 must match the check in onActivityResult.
        CommonHelper.startVoiceRecognitionActivity(this, 1001);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("STTActvity", "==============>onActivityResult, request " + requestCode + " result " + resultCode);
		
		// A cancelled or unrelated result only finishes this activity, without starting
		// MainActivity.
		if ( requestCode == 1001 && resultCode == Activity.RESULT_OK ){
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
	
			StringBuilder res = new StringBuilder();
			// Only the top match is passed on, and an empty list yields an empty string.
			if ( matches.size() > 0 ) res.append(matches.get(0));
			// The code and data are set before MainActivity starts so it can read them on resume.
			MainActivity.resumeCode = 2002;
			MainActivity.resumeData = res.toString();
			Intent i = new Intent(StartSTTActivity.this, MainActivity.class);
			StartSTTActivity.this.startActivity(i);
		}
		this.finish();
	}

}
