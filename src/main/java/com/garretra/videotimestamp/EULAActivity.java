package com.garretra.videotimestamp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.garretra.middletier.resources.CoreStrings;
import com.garretra.middletier.security.IntegrityChecker;
import com.garretra.middletier.security.StringDecoder;
import com.garretra.middletier.ui.AlertHelper;
import com.garretra.middletier.utility.FileUtils;
import com.garretra.middletier.utility.PrefsHelper;
import com.garretra.middletier.utility.StringUtils;
import com.garretra.videotimestamp.resources.R;
import com.garretra.videotimestamp.settings.AppConfig;
import com.garretra.videotimestamp.trial.TrialActivity;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ValidationException;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.util.UUID;

public class EULAActivity extends AppCompatActivity{
    /**
     * Static so that callbacks running after onCreate can reach it; each dismiss call swallows any
     * exception it throws.
     */
    private static ProgressDialog progressDialog;
    private static String licenseKey = "/OtIf82yyaifnAnUvK2W//PtOjl=";
    private static String TAG = "EULAActivity";
    // Placeholder salt; replace with the app's own random bytes.
    private static final byte[] obfuscationSalt = new byte[]
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Built only in the debugMode branch from the salt, package name and ANDROID_ID.
     * hasStoredLicense and the callback need it, and a marker saved on one device or package fails
     * validation on another.
     */
    private AESObfuscator licenseObfuscator;

    /**
     * Posts the progress dialog's show to the main thread and runs a new access check with the
     * existing checker and callback. The Recheck button calls it, so licenseChecker must already
     * have been created by onCreate's background thread.
     */
    private void checkLicense() {
        mainHandler.post(
                new Runnable() {
                    public void run() {
                        progressDialog.show();
                    }
                }
        );
        licenseChecker.checkAccess(licenseCallback);
    }

    private boolean hasStoredLicense(){
        boolean hasLicense = false;
        final String storedUuid = PrefsHelper.getPreferenceWithDefault(this, "EFgtH&ujm", "");
        final String encodedStoredUuid = PrefsHelper.getPreferenceWithDefault(this, "BT%f#$DFojM", "");
        if (StringUtils.isNullOrEmpty(storedUuid) == false && StringUtils.isNullOrEmpty(encodedStoredUuid) == false){
            String decodedStoredUuid = "";
            try {
                decodedStoredUuid = licenseObfuscator.unobfuscate(encodedStoredUuid,licenseKey);
                if (storedUuid.equals(decodedStoredUuid)){
                    hasLicense = true;
                }
            } catch (ValidationException e) {
                e.printStackTrace();
            }
        }
        return hasLicense;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return new AlertDialog.Builder(this)
                .setTitle(CoreStrings.getString(R.string.license_check_failed))
                .setMessage(CoreStrings.getString(R.string.license_check_failed_instruction))
                .setPositiveButton(CoreStrings.getString(R.string.buy),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://market.android.com/details?id="
                                                + EULAActivity.this.getPackageName()));
                                startActivity(marketIntent);
                                EULAActivity.this.finish();
                            }
                        })
                .setNegativeButton(CoreStrings.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                EULAActivity.this.finish();
                            }
                        })
                .setNeutralButton(CoreStrings.getString(R.string.recheck),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                checkLicense();
                            }
                        }).setCancelable(false).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        EULAActivity.this.finish();
                        return true;
                    }
                }).create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each flag is set by comparing the running package name with a string decoded at runtime,
        // so at most one of them can be true for a given package.
        AppConfig.audioLocked = IntegrityChecker.getAppPackage(this).equals(
                StringDecoder.decode("pbz.nfpraqnccf.ivqrbgvzrfgnzc.gevny", 13));
        AppConfig.debugMode = IntegrityChecker.getAppPackage(this).equals(StringDecoder.decode("pbz.nfpraqnccf.ivqrbgvzrfgnzc", 13));

        // In audioLocked mode, if the package named here is installed, its launch screen opens
        // instead and this activity finishes without showing its own layout.
        if (AppConfig.audioLocked && FileUtils.isPackageInstalled("com.garretra.videotimestamp", getPackageManager())) {
            startActivity(getPackageManager().getLaunchIntentForPackage("com.garretra.videotimestamp"));
            finish();
        }else{
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.setContentView(R.layout.activity_eula);
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            this.getSupportActionBar().hide();
            // When neither flag is set, the package name matched neither expected value; an alert
            // is shown, and OK finishes the activity.
            if (AppConfig.audioLocked == false && AppConfig.debugMode == false) {
                AlertHelper ah = new AlertHelper(this);
                ah.showAlert(new String(Base64.decode("U2VjdXJpdHkgQWxlcnQ=", Base64.DEFAULT)), new String(Base64.decode("VGhpcyBhcHAgaGFzIGJlZW4gbW9kaWZpZWQh", Base64.DEFAULT)), CoreStrings.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EULAActivity.this.finish();
                    }
                });
            } else {
                // A signature that does not match the expected value gets the same alert and
                // finishes the activity.
                if (IntegrityChecker.verifySignature(this, "sg8jjhVE5LG12zkSKcHc+bhD7Bc=") == false) {
                    AlertHelper ah = new AlertHelper(this);
                    ah.showAlert(new String(Base64.decode("U2VjdXJpdHkgQWxlcnQ=", Base64.DEFAULT)), new String(Base64.decode("VGhpcyBhcHAgaGFzIGJlZW4gbW9kaWZpZWQh", Base64.DEFAULT)), CoreStrings.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EULAActivity.this. finish();
                        }
                    });
                } else {
                    boolean debuggable;
                    debuggable = IntegrityChecker.isDebuggable(this);
                    // A debuggable app gets an alert and finishes after OK.
                    if (debuggable) {
                        AlertHelper ah = new AlertHelper(this);
                        ah.showAlert(new String(Base64.decode("U2VjdXJpdHkgQWxlcnQ=", Base64.DEFAULT)), new String(Base64.decode("VGhpcyBhcHAgY2Fubm90IGJlIGRlYnVnZ2FibGUh", Base64.DEFAULT)), CoreStrings.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EULAActivity.this. finish();
                            }
                        });
                    }else{
                        // debugMode runs the licence path; otherwise audioLocked is true here, and
                        // TrialActivity opens instead.
                        if (AppConfig.debugMode){
                            String pkg = IntegrityChecker.getAppPackage(this);
                            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                            licenseObfuscator = new AESObfuscator
                                    (obfuscationSalt, pkg, deviceId);

                            // A valid stored marker skips the network check completely.
                            if (hasStoredLicense()){
                                Intent mainActivity = new Intent(getBaseContext(), MainActivity.class);
                                startActivity(mainActivity);
                                finish();
                            }else {

                                PackageInfo packageInfo = null;
                                try {
                                    // Only used for the version name in the progress message; if
                                    // the lookup fails, packageInfo stays null and the message
                                    // leaves the version out.
                                    packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                                progressDialog = new ProgressDialog(this, 0);

                                progressDialog.setMessage("" + (AppConfig.audioLocked ? getString(R.string.video_timestamp_app_name_trial) : getString(R.string.video_timestamp_app_name)) + " " + (packageInfo != null ? packageInfo.versionName : ""));
                                progressDialog.setTitle(getString(R.string.loading));
                                progressDialog.show();
                                // The checker and callback are created on a new thread that first
                                // prepares a looper of its own, and that thread starts the access
                                // check. The callback may therefore run off the main thread, so it
                                // posts dialog changes through mainHandler.
                                new Thread(new Runnable() {
                                    public void run() {
                                        Looper.prepare();
                                        licenseCallback = new LicenseCallback();

                                        // Construct the LicenseChecker with a policy.
                                        licenseChecker = new LicenseChecker(
                                                EULAActivity.this, new ServerManagedPolicy(EULAActivity.this,licenseObfuscator),
                                                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzV0CqKcwfOiLPwAytqkKBjvww3nnCEaZVNry7yVpG7R+oAzJGlo214lPP/WO9ZYH1eiXBI5SCnJdpu9kpFI+dC0UCv1pJFA3IbGidMDgQ6Ujjih2ekazjszQ6MAOvPNkqzE0N6LsXa9M/pStJV1qMEUJt1ewg/kynd/UAnRMf0yKCbUfkv2u2iCQl4kP8JyTPKfp8LjWTHiGa1T7LrTJSoLgl2qbFu2uANXCx4W97J7nSU1QWWoGx8SPdA091BusXqaH8j/nI9qTBk99oc7Q4Qpr2EgbkOyZY3k4tR7TE6T0MlJOap3PwpGAh1a+8HHlxwPr4S7jalUSBvI3Nuw9GQIDAQAB"
                                        );

                                        licenseChecker.checkAccess(licenseCallback);
                                    }
                                }).start();
                            }
                        }else {
                            Intent trialActivity = new Intent(getBaseContext(), TrialActivity.class);
                            startActivity(trialActivity);
                            finish();
                        }
                    }
                }
            }
        }
    }

    private LicenseCheckerCallback licenseCallback;
    private LicenseChecker licenseChecker;
    /**
     * Created when the class loads, on the looper of the thread that loads it; only post is used,
     * so handleMessage does nothing.
     */
    static Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

        }
    };

    /**
     * Handles the three licensing outcomes. Each one first posts the dismissal of the progress
     * dialog through mainHandler and then decides whether to open MainActivity or show the failure
     * dialog.
     */
    private class LicenseCallback implements LicenseCheckerCallback {

        @Override
        public void allow(int reason) {
            mainHandler.post(
                    new Runnable() {
                        public void run() {
                            try {
                                progressDialog.dismiss();
                            }catch (Exception e){
                            }
                        }
                    }
            );

            if (isFinishing() == false) {
                //Record that the licence check has passed
                String uuid = UUID.randomUUID().toString();
                PrefsHelper.setPreference(EULAActivity.this, "EFgtH&ujm", uuid);
                String encodedUuid = licenseObfuscator.obfuscate(uuid,licenseKey);
                PrefsHelper.setPreference(EULAActivity.this, "BT%f#$DFojM", encodedUuid);

                Intent i = new Intent(getBaseContext(), MainActivity.class);
                startActivity(i);
                finish();
            }
        }

        @Override
        public void dontAllow(int reason) {
            mainHandler.post(
                    new Runnable() {
                        public void run() {
                            try {
                                progressDialog.dismiss();
                            }catch (Exception e){
                            }
                        }
                    }
            );

            if (isFinishing() == false) {
                // 291 is the licensing policy's retry code
                if (reason == 291) {
                    // A retry result with a valid stored marker is let through; any other refusal,
                    // or a retry without a marker, shows the failure dialog with the reason as its
                    // id.
                    if (hasStoredLicense()) {
                        Intent i = new Intent(getBaseContext(), MainActivity.class);
                        startActivity(i);
                        finish();
                    } else {
                        showDialog(reason);
                    }
                } else {
                    showDialog(reason);
                }
            }
        }

        @Override
        public void applicationError(int errorCode) {
            mainHandler.post(
                    new Runnable() {
                        public void run() {
                            try {
                                progressDialog.dismiss();
                            }catch (Exception e){
                            }
                        }
                    }
            );

            if (hasStoredLicense()) {
                Intent i = new Intent(getBaseContext(), MainActivity.class);
                startActivity(i);
                finish();
            }else {
                showDialog(errorCode);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1856) {
            if (resultCode == RESULT_OK) {
                Intent responseIntent = new Intent();
                responseIntent.setData(intent.getData());
                setResult(RESULT_OK, responseIntent);
                finish();
            }else{
                Intent responseIntent = new Intent();
                setResult(RESULT_CANCELED, responseIntent);
                finish();
            }
        }
    }

    @Override
    public void onPause() {
        // The checker is released only when the activity is finishing and a check was actually set
        // up.
        if (this.isFinishing()) {
            if (licenseChecker != null) {
                licenseChecker.onDestroy();
            }
        }
        super.onPause();
    }
}
