/*
 * Opens the main screen with AppConfig.audioLocked set to true beforehand, so MainActivity's
 * onCreate already sees the lock.
 */
package com.garretra.videotimestamp.trial;

import android.os.Bundle;

import com.garretra.videotimestamp.MainActivity;
import com.garretra.videotimestamp.settings.AppConfig;

public class TrialActivity extends MainActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppConfig.audioLocked=true;
		super.onCreate(savedInstanceState);
	}
}
