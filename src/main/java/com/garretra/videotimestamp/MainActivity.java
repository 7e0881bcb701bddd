package com.garretra.videotimestamp;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.garretra.videotimestamp.resources.R;
import com.garretra.videotimestamp.settings.AppConfig;

/**
 * Home screen, opened behind the licence gate (TrialActivity in the trial build). Its buttons
 * start the jobs; finishHandler closes it when background stamping ends while the app is hidden.
 */
public class MainActivity extends AppCompatActivity {
    public static String knownLimitationsKey = "KNOWN_LIMITATIONS";
    public static Handler finishHandler;
    private static boolean running = false;
    protected boolean trialBuild;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trialBuild = AppConfig.audioLocked;
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().hide();
        running = true;
        finishHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1005) {
                    finish();
                }
            }
        };
    }

    public void record(View view) {
        startActivity(new Intent(this, AndroidRecordActivity.class));
    }

    public void viewVideos(View view) {
        startActivity(new Intent(this, ViewVideosActivity.class));
    }

    /**
     * Opens the known limitations once, then the albums directly. The trial build passes the
     * videos it may still stamp (AndroidRecordActivity.getRemainingTrials).
     */
    public void stampVideos(View view) {
        boolean limitationsSeen = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(knownLimitationsKey, false);
        Intent intent = new Intent(this, limitationsSeen ? AlbumsActivity.class : KnownLimitationsActivity.class);
        if (trialBuild) {
            intent.putExtra("trialVideoLeft", AndroidRecordActivity.getRemainingTrials(this));
        }
        startActivity(intent);
    }

    public void about(View view) {
        startActivity(new Intent(this, AboutUsActivity.class));
    }

    @Override
    protected void onDestroy() {
        running = false;
        finishHandler = null;
        super.onDestroy();
    }
}
