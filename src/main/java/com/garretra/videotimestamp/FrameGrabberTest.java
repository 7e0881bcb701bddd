/*
 * A test screen that, when its button is pressed, uses JavaCV's FFmpeg grabbers and recorder on a
 * background thread to build a new mp4. The new file combines the video frames of one recording
 * with audio taken from an mp3 file. The recorder's frame size and frame rate come from the video
 * grabber, and its channel count and sample rate come from the audio grabber. Both grabbers must
 * therefore be started before the recorder is built and started. A toast posted through the UI
 * thread reports when the job is done.
 */
package com.garretra.videotimestamp;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.garretra.videotimestamp.resources.R;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;

public class FrameGrabberTest extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);	// this and next line are used to turn on full screen and hide title bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.frame_grabber_test);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Button button = (Button) findViewById(R.id.buttonTest);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Grabbing and encoding block, so they run off the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            FFmpegFrameGrabber grabber = new FFmpegFrameGrabber("/mnt/sdcard" +
                                    "/AATimestampVideo/Videos/2014-06-13-21-14-20_AAVTS.mp4");
                            FFmpegFrameGrabber grabberAudio = new FFmpegFrameGrabber("/mnt/sdcard" +
                                    "/Music/little_chimes.mp3");
                            // The grabbers are started first because their width, height, channel,
                            // frame rate and sample rate values are read from the opened streams.
                            grabber.start();
                            grabberAudio.start();
                            FrameRecorder recorder = new FFmpegFrameRecorder("/mnt/sdcard" +
                                    "/2014-06-13-21-14-20_AAVTS_test.mp4",
                                    grabber.getImageWidth(), grabber.getImageHeight(),
                                    grabberAudio.getAudioChannels());
                            recorder.setFormat("mp4");
                            recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
                            recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
                            recorder.setVideoOption("preset", "ultrafast");
                            recorder.setFrameRate(grabber.getFrameRate());
                            recorder.setSampleRate(grabberAudio.getSampleRate());
                            recorder.setVideoQuality(25);
                            recorder.start();
                            int i = 0;
                            // The loop ends only when the video grabber returns null at end of
                            // stream. Frames without an image are skipped, so the source video's
                            // own audio is not copied.
                            do {
                                Frame frame = grabber.grabFrame();

                                if (frame == null) {
                                    break;
                                }
                                if (frame.image != null) {
                                    // Each video frame keeps its original timestamp from the
                                    // source.
                                    recorder.setTimestamp(grabber.getTimestamp());
                                    recorder.record(frame);
                                    // At most one audio frame is recorded per video frame. Once
                                    // the mp3 yields nothing, the remaining video is written
                                    // without new audio.
                                    Frame audioFrame = grabberAudio.grabFrame();
                                    if (audioFrame != null && audioFrame.samples != null) {
                                        recorder.record(audioFrame);
                                        Log.e("", "audio grabbed " + i);
                                    }
                                    // i counts recorded video frames. The audio log line uses its
                                    // value before the increment.
                                    i++;
                                    Log.e("", "frame grabbed " + i);
                                }
                            }while(true);
                            // This cleanup and the toast run only when the loop finishes normally.
                            // A grabber or recorder exception just prints its stack trace and ends
                            // the thread.
                            recorder.stop();
                            recorder.release();
                            grabber.stop();
                            grabberAudio.stop();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(FrameGrabberTest.this, "Test is done", Toast.LENGTH_LONG).show();
                                }
                            });
                        } catch (FrameRecorder.Exception e) {
                            e.printStackTrace();
                        } catch (FrameGrabber.Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
    }
}
