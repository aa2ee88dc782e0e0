/*
 * Shows a splash screen while filling DataManager with the configured key and host, a tracker and
 * the default shared preferences, then opens IssueTableActivity after a fixed delay.
 */
package com.selvimex.npaper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;

import com.selvimex.npaper.config.Config;
import com.selvimex.npaper.data_manager.DataManager;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {

    int total_time = 0;
    Timer t;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        DataManager.sharedManager().key = Config.key;
        DataManager.sharedManager().host = Config.host;

        DataManager.sharedManager().setTracker(SplashActivity.this);
        DataManager.sharedManager().prefManager = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this);

        t = new Timer();
        // The timer ticks every 500 ms from the start. Because the check runs before the add, the
        // tick at 3500 ms is the first to see a total above 3000 and open the list screen.
        t.scheduleAtFixedRate(new TimerTask() {
          public void run() {
            if (total_time > 3000) {
              // Cancelling only stops future runs of this task, so this run still carries on
              // through the lines after it.
              cancel();
              Intent intent = new Intent(SplashActivity.this, IssueTableActivity.class);  
              startActivity(intent);
              finish();
            }
            total_time = total_time + 500;
          }
        }, 0, 500);
    }

    /** A splash closed before its delay ends opens nothing, and its timer's thread ends. */
    @Override
    protected void onDestroy() {
        // Cancelling the task alone does not stop the Timer, so the Timer itself must be cancelled
        // here.
        t.cancel();
        super.onDestroy();
    }

}
