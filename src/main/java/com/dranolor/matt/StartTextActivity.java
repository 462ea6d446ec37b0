package com.dranolor.matt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StartTextActivity extends Activity{
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MainActivity reads this code when it resumes; this activity finishes at once.
        MainActivity.resumeCode = MainActivity.WIDGET_TEXT_REQUEST_CODE;
        Intent i = new Intent(this, MainActivity.class);
		this.startActivity(i);
		this.finish();
    }
}
