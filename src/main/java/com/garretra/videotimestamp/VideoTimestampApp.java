/*
 * Sets up state for the whole process before any screen or service runs. It loads shared strings,
 * saved preferences and fonts, in that order. Then it installs an uncaught-exception handler given
 * the screen density, version name, package name and the handler it replaces.
 */
package com.garretra.videotimestamp;

import android.app.Application;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import com.garretra.middletier.resources.CoreStrings;
import com.garretra.middletier.utility.ErrorReportHandler;
import com.garretra.middletier.utility.PrefsHelper;
import com.garretra.videotimestamp.settings.Fonts;
import com.garretra.videotimestamp.settings.AppSettings;

public class VideoTimestampApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate(); 
        CoreStrings.init(this);
        AppSettings.loadPreferences(this);
        Fonts.loadFonts(getAssets());

		DisplayMetrics dm = getResources().getDisplayMetrics(); 
		int densityDpi = dm.densityDpi;
		// Stays empty if the package lookup fails.
		String versionName="";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// The current default handler is read before it is replaced and is passed to the new one.
		Thread.setDefaultUncaughtExceptionHandler(new ErrorReportHandler(densityDpi, null, versionName, getPackageName(),Thread.getDefaultUncaughtExceptionHandler(),PrefsHelper.isAlwaysFinishActivities(this),this));  
    }       
	
 }
