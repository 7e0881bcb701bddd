package com.garretra.videotimestamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.RadioButton;

import com.garretra.videotimestamp.resources.R;
import com.garretra.videotimestamp.settings.AppSettings;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;

/** Native graphics: the host measures text as the device does. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class RecordJobTest {

    /** The host's back camera and its 480p camcorder profile. */
    @Before
    public void setUpCamera() {
        // Camera id 0 is a back-facing camera, and id 0 gets a QUALITY_480P profile: MPEG-4 with
        // H.264 at 1000000 bit/s, 30 fps, 640x480, and AAC audio at 96000 bit/s, 44100 Hz, one
        // channel.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                1000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
    }

    /** Host metadata and a frame for a video file, as the device's retriever would report them. */
    static void describeVideo(String path) {
        // The host retriever knows nothing about real files, so it is told that the video is
        // 320x240 and 1000 ms long.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // The frame is registered at 500000 µs, the middle of the 1000 ms video, as a blank
        // 320x240 ARGB bitmap.
        ShadowMediaMetadataRetriever.addFrame(path, 500000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
    }

    /** Pixels of a box of one frame that are of the stamp's text (orange) or background (dark brown). */
    static int[] stampPixels(Frame frame, int left, int top, int width, int height) {
        // Reads the first image plane as packed 3-byte pixels with blue first and red third, so
        // the box must lie inside the frame or get() runs past the buffer.
        ByteBuffer pixels = (ByteBuffer) frame.image[0];
        int[] found = new int[2];
        for (int y = top; y < top + height; y++) {
            for (int x = left; x < left + width; x++) {
                // The byte offset comes from the row stride, not from width times three, so padded
                // rows are read correctly. For example, pixel (40, 280) starts at 280 * stride +
                // 120.
                int i = y * frame.imageStride + x * 3;
                int blue = pixels.get(i) & 0xff, red = pixels.get(i + 2) & 0xff;
                // found[0] counts orange text pixels (red above 0xc0, blue below 0x60) and
                // found[1] counts dark brown background pixels (red below 0x60, blue below 0x18).
                // Green is not read.
                found[0] += red > 0xc0 && blue < 0x60 ? 1 : 0;
                found[1] += red < 0x60 && blue < 0x18 ? 1 : 0;
            }
        }
        // Returns the two counts for the box, each from 0 to width * height.
        return found;
    }

    @Test
    public void anUprightOrTurnedTakeIsQueuedAndItsCopyComesOutAsShownStampedAsChosenInSettings() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The record button must open AndroidRecordActivity, and building that screen must in turn
        // start TimestampService2. The service is created here from the recorded start Intent,
        // because Robolectric does not create services on its own.
        home.findViewById(R.id.buttonRecord).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AndroidRecordActivity.class.getName(), open.getComponent().getClassName());
        AndroidRecordActivity screen = Robolectric.buildActivity(AndroidRecordActivity.class, open).setup().get();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TimestampService2.class.getName(), started.getComponent().getClassName());
        ServiceController<TimestampService2> service = Robolectric.buildService(TimestampService2.class, started).create();
        // The service is destroyed in finally, even when an assertion fails.
        try {
            // The settings, opened from this screen: the stamp on a background in the upper right.
            screen.findViewById(R.id.imageButtonSettings).performClick();
            Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            SettingsActivity chosen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
            ((RadioButton) chosen.findViewById(R.id.radioButtonAddBackground)).performClick();
            ((RadioButton) chosen.findViewById(R.id.radioButtonTextPositionUpperRight)).performClick();
            // The phone held upright, as the orientation sensor reports it.
            ((OrientationEventListener) ReflectionHelpers.getField(screen, "orientationListener")).onOrientationChanged(0);

            View shutter = screen.findViewById(R.id.imageButtonShutter);
            // The first click starts a take and the second stops it. In between, a one-second file
            // is written at the recorder's output path, standing in for the camera.
            shutter.performClick();
            MediaRecorder recorder = ReflectionHelpers.getField(screen, "mediaRecorder");
            // What the device's camera would write: a second of grey 320x240 frames, with sound.
            StampExistingVideosTest.writeVideo(shadowOf(recorder).getOutputPath(), 0x80, 0, null);
            shutter.performClick();

            // Exactly one original is expected in OriginalVideo after a single take.
            File[] originals = new File(AppSettings.getDirectory(), "OriginalVideo").listFiles();
            assertEquals(1, originals.length);
            // NAME_start_duration_orientation_width_height.mp4
            assertTrue(originals[0].getName().matches("[-0-9]+_\\d+_\\d+_90_320_240\\.mp4"));
            // The stamped copy goes into the app directory itself, not OriginalVideo, with _AAVTS
            // inserted before .mp4.
            String stampedPath = AppSettings.getDirectory() + "/" + originals[0].getName().replace(".mp4", "_AAVTS.mp4");
            // Both paths are described so that thumbnails and sizes read through the retriever
            // work for the original and for the copy.
            describeVideo(originals[0].getPath());
            describeVideo(stampedPath);

            View stampedThumb = screen.findViewById(R.id.imageButtonTimestampedThumbnail);
            // Waits up to 600 rounds of 100 ms (one minute), idling the main looper, for the
            // stamped thumbnail to appear. That button becomes visible once the service has
            // finished the copy.
            for (int i = 0; i < 600 && stampedThumb.getVisibility() != View.VISIBLE; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            assertEquals(View.VISIBLE, stampedThumb.getVisibility());

            FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(stampedPath);
            grabber.start();
            assertEquals(avcodec.AV_CODEC_ID_H264, grabber.getVideoCodec());
            assertEquals(1, grabber.getAudioChannels());
            // Width 240 and height 320: the 320x240 take with rotation 90 comes out turned into an
            // upright picture, not just flagged for rotation.
            assertEquals(240, grabber.getImageWidth());
            assertEquals(320, grabber.getImageHeight());
            int frames = 0;
            for (Frame frame = grabber.grabImage(); frame != null; frame = grabber.grabImage()) {
                // In the 240x320 copy, the upper-right box spans x 120 to 240, y 0 to 50, and the
                // lower-left box spans x 0 to 120, y 270 to 320.
                int[] upperRight = stampPixels(frame, 120, 0, 120, 50);
                int[] lowerLeft = stampPixels(frame, 0, 270, 120, 50);
                assertTrue(upperRight[0] > 20);
                // With the background chosen in settings, the box holds more dark background than
                // orange text. The lower-left box must hold no stamp colours at all.
                assertTrue(upperRight[1] > upperRight[0]);
                assertEquals(0, lowerLeft[0] + lowerLeft[1]);
                // The camera's lower right corner is the upright picture's lower left, unsqueezed.
                ByteBuffer pixels = (ByteBuffer) frame.image[0];
                // The blue byte is dark at x 40 but bright at x 100 on row 280, so the corner mark
                // keeps its size after turning and is not stretched across the width.
                assertTrue((pixels.get(280 * frame.imageStride + 40 * 3) & 0xff) < 0x40);
                assertTrue((pixels.get(280 * frame.imageStride + 100 * 3) & 0xff) > 0x60);
                frames++;
            }
            grabber.stop();
            grabber.release();
            // All 10 decoded frames passed the checks above.
            assertEquals(10, frames);

            // Held sideways the other way round, the camera writes its take turned by 180.
            ((OrientationEventListener) ReflectionHelpers.getField(screen, "orientationListener")).onOrientationChanged(90);
            shutter.performClick();
            recorder = ReflectionHelpers.getField(screen, "mediaRecorder");
            StampExistingVideosTest.writeVideo(shadowOf(recorder).getOutputPath(), 0x80, 180, null);
            shutter.performClick();
            File turned = new File(AppSettings.getDirectory(), "OriginalVideo").listFiles((dir, name) -> name.contains("_180_"))[0];
            File turnedCopy = new File(AppSettings.getDirectory(), turned.getName().replace(".mp4", "_AAVTS.mp4"));
            // The file appearing stands for the service having finished. Idling afterwards lets
            // the screen handle the service's result before the copy is read.
            StampExistingVideosTest.waitFor(turnedCopy::exists);
            shadowOf(Looper.getMainLooper()).idle();
            grabber = new FFmpegFrameGrabber(turnedCopy);
            Frame frame = StampExistingVideosTest.firstImage(grabber);
            // The copy carries no display rotation, so the 180-degree turn is in its pixels. It
            // stays 320 wide, and x 160 to 320, y 0 to 50 is its upper-right box.
            assertEquals(0, grabber.getDisplayRotation(), 0.1);
            assertTrue(stampPixels(frame, 160, 0, 160, 50)[0] > 20);
            // A player shows the camera's lower right corner of the original at the upper left.
            ByteBuffer pixels = (ByteBuffer) frame.image[0];
            // The dark mark is read at (40, 70), the upper left, and the picture is bright at
            // (280, 200), so the picture has been turned by 180 degrees.
            assertTrue((pixels.get(70 * frame.imageStride + 40 * 3) & 0xff) < 0x40);
            assertTrue((pixels.get(200 * frame.imageStride + 280 * 3) & 0xff) > 0x60);
            grabber.stop();
            grabber.release();
        } finally {
            service.destroy();
        }
    }
}
