/*
 * Sits in front of another uncaught-exception handler. On a crash it builds a text report with the
 * app version, package, the "do not keep activities" flag, stack traces, and device and firmware
 * data. It appends the report to a file in app-private storage, then passes the exception on to
 * the wrapped handler. Density and display metrics come in through the constructor, so the handler
 * itself reads no resources at crash time.
 */
package com.garretra.middletier.utility;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class ErrorReportHandler implements Thread.UncaughtExceptionHandler
{
	protected String versionName = "";
	protected String packageName = "";
	protected int	densityDpi;
	protected DisplayMetrics displayMetrics;
	/**
	 * Receives every exception once the report is written, so the report does not replace the
	 * normal crash path.
	 */
	protected Thread.UncaughtExceptionHandler defaultHandler;
	/**
	 * Printed as "Do not keep activities"; PrefsHelper.isAlwaysFinishActivities reads the matching
	 * system setting.
	 */
	protected boolean finishActivities;
	protected Context context;
		
	public ErrorReportHandler(int densityDpi, DisplayMetrics displayMetrics, String versionName, String packageName, Thread.UncaughtExceptionHandler defaultHandler, boolean finishActivities, Context context)
	{
		this.defaultHandler = defaultHandler;
		this.densityDpi = densityDpi;
		this.displayMetrics = displayMetrics;
		this.versionName = versionName;
		this.finishActivities = finishActivities;
		this.packageName = packageName;
		this.context = context;
	}
	
	/**
	 * Creates the "error" directory under getFilesDir on demand; the file itself appears only on
	 * the first write. The same path is returned on every call, so readers and writers agree.
	 */
	public static File getErrorFile(Context context)
	{
		File directory = new File(context.getFilesDir(), "error");
		if (!directory.exists())
		{
			directory.mkdirs();
		}
		File errorFile = new File(directory, "error.txt");
		return errorFile;
	}
	
	@Override
	public void uncaughtException(Thread t, Throwable ex)
	{
		StackTraceElement[] stackTrace = ex.getStackTrace();

		StringBuffer report = new StringBuffer(ex.toString());				
		String lineSeparator = "\r\n";
		report.append(lineSeparator);
		report.append(lineSeparator);
		report.append("Version: ");
		report.append(versionName);
		report.append(lineSeparator);
		report.append("Package Name: ");
		report.append(packageName);
		report.append(lineSeparator);	
		report.append("Do not keep activities: " + Boolean.toString(finishActivities));
		report.append(lineSeparator);
		report.append(lineSeparator);
		report.append("--------- Stack trace ---------\n\n");
		for (int i = 0; i < stackTrace.length; i++)
		{
			report.append("    ");
			// The "at " prefix mirrors Java's own stack trace format.
			report.append("at " + stackTrace[i].toString());
			report.append(lineSeparator);
		}
		// If the exception was thrown in a background thread inside
		// AsyncTask, then the actual exception can be found with getCause
		Throwable cause = ex.getCause();
		// Only the first cause is reported; deeper causes are not walked.
		if (cause != null)
		{
			report.append("-------------------------------\n\n");

			report.append("--------- Cause ---------\n\n");
			report.append(cause.toString());
			report.append(lineSeparator);
			report.append(lineSeparator);
			stackTrace = cause.getStackTrace();
			for (int i = 0; i < stackTrace.length; i++)
			{
				report.append("    ");
				report.append("at " + stackTrace[i].toString());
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
		report.append("ABI: ");
		report.append(Build.CPU_ABI);
		report.append(lineSeparator);
		report.append("ABI2: ");
		report.append(Build.CPU_ABI2);
		report.append(lineSeparator);			
		report.append("Metric: ");
		// Names the bucket from the value passed to the constructor; any other density shows only
		// the numeric part below.
		switch (densityDpi)
		{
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
		if (displayMetrics != null)
		{			
			// Produces text such as "1080x1920  480dpi" after the bucket name.
			report.append(String.valueOf(displayMetrics.widthPixels) + "x" + String.valueOf(displayMetrics.heightPixels) + "  "+ String.valueOf(displayMetrics.densityDpi) + "dpi");			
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

		try {
			File errorFile = getErrorFile(this.context);
			// Appends only while the file is under 2,000,000 bytes; after that, new reports are
			// not written. A single write can carry the file past the limit.
			if (errorFile.length() < 2000000L) {
				FileWriter writer = new FileWriter(errorFile, true);
				try {
					writer.write(report.toString());
				} finally {
					writer.close();
				}
			}
		} catch (IOException error ) {
			error.printStackTrace();
		}

		// Runs even when writing the file failed, so the wrapped handler still gets the crash.
		defaultHandler.uncaughtException(t, ex);
	}
}
