/*
 * Shows the app's known-limitations text, read from a raw resource, with an OK button that leads
 * on to AlbumsActivity. If the don't-show-again box is checked, OK first saves a flag under
 * MainActivity.knownLimitationsKey in the default shared preferences. When AppConfig.audioLocked
 * is set, the remaining trial video count is read from the incoming intent and passed on to the
 * next screen.
 */
package com.garretra.videotimestamp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garretra.middletier.utility.FileUtils;
import com.garretra.videotimestamp.resources.R;
import com.garretra.videotimestamp.settings.AppConfig;

public class KnownLimitationsActivity extends AppCompatActivity {
    private int trialVideosLeft;
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_known_limitations);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().hide();
        // In the locked case the launching intent is expected to carry the "trialVideoLeft" extra.
        if(AppConfig.audioLocked) {
            Bundle bundle = getIntent().getExtras();
            trialVideosLeft = bundle.getInt("trialVideoLeft");
        }

        final CheckBox checkBoxDontShowAgain = (CheckBox) findViewById(R.id.checkBoxDontShowAgain);
        Button buttonOK = (Button) findViewById(R.id.buttonOK);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkBoxDontShowAgain.isChecked()){
                    SharedPreferences settings =
                            PreferenceManager.getDefaultSharedPreferences(KnownLimitationsActivity.this);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean(MainActivity.knownLimitationsKey, true);
                    // commit writes the preference synchronously, before the screen switches.
                    editor.commit();
                }
                Intent intent = new Intent(getBaseContext(), AlbumsActivity.class);
                if(AppConfig.audioLocked) {
                    intent.putExtra("trialVideoLeft", trialVideosLeft);
                }
                KnownLimitationsActivity.this.startActivity(intent);
                // Finishing removes this screen from the back stack, so Back from the albums
                // screen does not return here.
                KnownLimitationsActivity.this.finish();
            }
        });

        //read limitations text and show them out
        String text = FileUtils.readRawResource(this, R.raw.limitations);
        // The resource marks line breaks as <br/>, which a plain-text TextView would show
        // literally, so each one becomes a newline.
        text = text.replace("<br/>", "\n");
        TextView limitationsText = (TextView)findViewById(R.id.textViewContent);
        limitationsText.setText(text);
    }
}
