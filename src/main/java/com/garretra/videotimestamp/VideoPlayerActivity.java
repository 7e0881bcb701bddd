/*
 * Plays one fixed file, media/1.mp4 under the external storage root, in a VideoView with standard
 * playback controls, and starts it as soon as the activity is created.
 */
package com.garretra.videotimestamp;

import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import com.garretra.videotimestamp.resources.R;

public class VideoPlayerActivity extends AppCompatActivity {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player);
		VideoView videoView = (VideoView) findViewById(R.id.videoView1);
		//create a media controller
		MediaController mediaController = new MediaController(this);
		mediaController.setAnchorView(videoView);
		
		// The path is parsed as a plain file path with no scheme.
		Uri video = Uri.parse("" + Environment.getExternalStorageDirectory().getPath() + "/media/1.mp4");
		
		videoView.setMediaController(mediaController);
		videoView.setVideoURI(video);
		videoView.requestFocus();
		videoView.start();
			
	}

	
}
