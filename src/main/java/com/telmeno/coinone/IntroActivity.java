/*
 * Shows the intro layout for 1.5 seconds, then a delayed task on the main thread's Handler sets
 * RESULT_OK and finishes, so the activity that started it for a result can go on.
 */
package com.telmeno.coinone;

import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

public class IntroActivity extends AppCompatActivity {
    final int INTRO_TIME = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setResult(RESULT_OK);
                finish();
            }
        }, INTRO_TIME);
    }
}
