/*
 * Shows the crash report passed in the "stacktrace" extra and lets the user send it by email or
 * close the screen. The two click methods take a View, the signature Android uses for onClick
 * handlers named in layouts.
 */
package com.garretra.middletier.utility;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garretra.middletier.R;

public class CrashActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crashreport);

		Intent intent = getIntent();
		String report = intent.getStringExtra("stacktrace");

		TextView txtCrash = (TextView) this.findViewById(R.id.txtCrash);
		txtCrash.setText(report);
	}

	public void btnSend_Click(View view) {
		TextView txtCrash = (TextView) this.findViewById(R.id.txtCrash);

		// ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "crash@app.example", null));

		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// The subject falls back to a plain title when the package lookup fails.
		if (packageInfo != null) {
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, packageInfo.packageName + " Crash Report");
		} else {
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Crash Report");
		}
		// Sends the text as it appears in the view, read back from txtCrash.
		emailIntent.putExtra(Intent.EXTRA_TEXT, txtCrash.getText().toString());
		startActivity(Intent.createChooser(emailIntent, "Send error to author..."));
	}

	public void btnExit_Click(View view) {
		finish();
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}
