/*
 * Installs a process-wide handler for uncaught exceptions when the application is created. The
 * handler turns the throwable, its direct cause, and device and firmware details into a plain-text
 * report. It then launches CrashActivity with that report in the "stacktrace" extra and ends the
 * process. CrashActivity reads the same extra key, so the two must stay in step.
 */
package com.garretra.middletier.utility;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.util.DisplayMetrics;

public class AAApplication extends Application {

	/**
	 * Runs on whichever thread threw. It does not pass the exception on to any earlier handler, so
	 * CrashActivity takes the place of the usual crash path.
	 */
	private Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			StackTraceElement[] stackTrace = ex.getStackTrace();

			StringBuffer report = new StringBuffer(ex.toString());
			String lineSeparator = "\r\n";
			report.append(lineSeparator);
			report.append(lineSeparator);
			report.append("--------- Stack trace ---------\n\n");

			for (int i = 0; i < stackTrace.length; i++) {
				report.append("    ");
				report.append(stackTrace[i].toString());
				report.append(lineSeparator);
			}
			// If the exception was thrown in a background thread inside
			// AsyncTask, then the actual exception can be found with getCause
			Throwable cause = ex.getCause();
			// Only one level of cause is reported; the cause's own cause is not walked.
			if (cause != null) {
				report.append("-------------------------------\n\n");

				report.append("--------- Cause ---------\n\n");
				report.append(cause.toString());
				report.append(lineSeparator);
				report.append(lineSeparator);
				stackTrace = cause.getStackTrace();
				for (int i = 0; i < stackTrace.length; i++) {
					report.append("    ");
					report.append(stackTrace[i].toString());
					report.append(lineSeparator);
				}
			}
			report.append("-------------------------------\n\n");

			report.append("--------- Device ---------\n\n");
			report.append("Brand: ");
			report.append(Build.BRAND);
			report.append(lineSeparator);
			report.append("Device: ");
			report.append(Build.DEVICE);
			report.append(lineSeparator);
			report.append("Model: ");
			report.append(Build.MODEL);
			report.append(lineSeparator);
			report.append("Metric: ");
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			// Only four density buckets are named. Any other value, such as 480 for XXHDPI, leaves
			// the "Metric: " line empty.
			switch (displayMetrics.densityDpi) {
				case DisplayMetrics.DENSITY_LOW:
					report.append("LDPI ");
					break;
				case DisplayMetrics.DENSITY_HIGH:
					report.append("HDPI ");
					break;
				case DisplayMetrics.DENSITY_MEDIUM:
					report.append("MDPI ");
					break;
				case DisplayMetrics.DENSITY_XHIGH:
					report.append("XHDPI ");
					break;
			}

			report.append(lineSeparator);
			report.append("Id: ");
			report.append(Build.ID);
			report.append(lineSeparator);
			report.append("Product: ");
			report.append(Build.PRODUCT);
			report.append(lineSeparator);

			report.append("-------------------------------\n\n");

			report.append("--------- Firmware ---------\n\n");
			report.append("SDK: ");
			report.append(Build.VERSION.SDK);
			report.append(lineSeparator);
			report.append("Release: ");
			report.append(Build.VERSION.RELEASE);
			report.append(lineSeparator);
			report.append("Incremental: ");
			report.append(Build.VERSION.INCREMENTAL);
			report.append(lineSeparator);
			report.append("-------------------------------\n\n");

			// NEW_TASK is needed because the start request comes from the Application context,
			// which is not an activity and has no task of its own.
			final Intent intent = new Intent(AAApplication.this, CrashActivity.class);
			intent.putExtra("stacktrace", report.toString());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			startActivity(intent);

			// The crashed process exits right after the start request, so the crash screen runs in
			// a fresh process rather than the failed one.
			System.exit(0);
		}

	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here so it is in place before later app code can throw; it replaces whatever default
		// handler was set before.
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
	}

}
