/*
 * Turns queued video segments into copies with a timestamp burned into the picture, working on one
 * background thread for as long as the service lives. onCreate makes the job queue, starts the
 * JobLoop worker and takes a partial wake lock, and onDestroy undoes them in reverse order. The
 * worker polls the queue. For each segment, processJob decodes the source with FFmpeg, turns each
 * video frame upright, draws the Stamp lines on it, turns it back and encodes it to an H.264/AAC
 * MP4. The output goes either straight into the output directory or into a temp file that is then
 * copied into a document tree. Static fields publish progress, frame position, the current file
 * and the converting flag, and other code polls them through the static getters.
 */
package com.garretra.videotimestamp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.support.v4.provider.DocumentFile;
import android.text.format.DateUtils;

import com.garretra.middletier.resources.CoreStrings;
import com.garretra.middletier.utility.FileUtils;
import com.garretra.videotimestamp.resources.R;
import com.garretra.videotimestamp.logging.TimestampDatabase;
import com.garretra.videotimestamp.settings.AppConfig;
import com.garretra.videotimestamp.settings.AppSettings;
import com.garretra.videotimestamp.settings.FileEntry;
import com.garretra.videotimestamp.settings.VideoSegment;
import com.garretra.videotimestamp.trial.TrialActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.opencv_core.IplImage;
import org.bytedeco.opencv.opencv_core.CvPoint;
import org.bytedeco.opencv.opencv_core.CvScalar;
import org.bytedeco.opencv.opencv_core.CvSize;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_imgproc.CvFont;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;

public class TimestampService extends Service {
    private Thread workerThread;
    /**
     * Acquired without a timeout in onCreate and released in onDestroy, after the worker has been
     * joined, so the CPU keeps running for the whole time jobs can be processed.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Fraction from 0 to 1 of the current job. It is reset to 0 when a job starts, only rises
     * while frames are encoded, and is set to 1 only when a job succeeds.
     */
    private static float progress;
    private static long startTime;
    /**
     * Number of video frames stamped in the current job, reset to 0 at the start of each job.
     */
    private static long position;
    /**
     * True from onCreate until onDestroy.
     */
    private static boolean serviceActive = false;

    static String TAG = "TimestampService";
    /**
     * Written by onDestroy on the main thread and read by the worker both in its loop and once per
     * frame, hence volatile.
     */
    private volatile boolean stopping = false;
    /**
     * Set in onCreate and cleared in onDestroy; the worker uses it to stop the service.
     */
    private static TimestampService instance;
    /**
     * A concurrent queue, so other threads can add segments while the worker polls. A new, empty
     * queue is made in each onCreate, and the field is null before the first one.
     */
    private static Queue<VideoSegment> pendingJobs;
    VideoSegment currentJob;
    /**
     * True while the worker holds a job; set false whenever a poll finds the queue empty.
     */
    private static boolean converting = false;
    /**
     * Only used to format the time written into each error log entry.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * A fixed id, so each completion notification replaces the one before it.
     */
    private static int NOTIFICATION_ID = 17658;
    /**
     * Source path of the job being processed. It keeps its value after the job ends, until the
     * next job starts or the service is recreated.
     */
    private static String currentFilePath = "";
    /**
     * When true, the worker stops the service once the queue is empty, so queued jobs still finish
     * first.
     */
    private static volatile boolean stopRequested = false;
    private static boolean wakeRequested = false;
    /**
     * True only while the finished temp file is being copied into the document tree.
     */
    private static boolean savingToExternal = false;

    public TimestampService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        setServiceActive(true);
        instance = this;
        // The queue is made before the worker starts, so the worker's first poll finds it in
        // place.
        pendingJobs = new ConcurrentLinkedQueue<VideoSegment>();

        stopping = false;
        setStopRequested(false);
        workerThread = new Thread(new JobLoop());
        workerThread.start();

        PowerManager mgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
        wakeLock.acquire();

        progress = 0;
        setStartTime(0);
        setPosition(0);
        currentFilePath = "";
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The intent is not read: jobs come in through getPendingJobs, not through start commands.
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        setServiceActive(false);
        // Makes the worker leave its loop and abandon any running job at its next frame.
        stopping = true;

        try {
            // Blocks until the worker exits, which can take up to its 2-second sleep or the time
            // to finish one frame and delete the partial output.
            workerThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        wakeLock.release();
        instance = null;
        converting = false;
        super.onDestroy();
    }

    /**
     * Copies the six font fields read here into a new font, so the outline font can get a thicker
     * stroke without changing the main font.
     */
    private static CvFont copyFont(CvFont srcFont) {
        CvFont newFont = new CvFont();
        newFont.font_face(srcFont.font_face());
        newFont.hscale(srcFont.hscale());
        newFont.line_type(srcFont.line_type());
        newFont.shear(srcFont.shear());
        newFont.thickness(srcFont.thickness());
        newFont.vscale(srcFont.vscale());

        return newFont;
    }

    // Scales the font until the text height reaches the requested fraction of the shorter frame side.
    private static void fitFontScale(int width, int height, CvFont font, int textSize,
                              float textScale) {
        // The font passed in is filled in place. Thickness is chosen first from the shorter frame
        // side and textSize: sides of 480 or less, or a textSize outside 0 to 2, keep 2, while for
        // example a 1080 side with textSize 1 gets 3. The current date is then measured in the
        // configured format, and the scale is shrunk by 0.9 or grown by 1.1 until the height
        // crosses textScale. For example, with a 1080 side and textScale 0.05 the target is 54
        // pixels; text 12 pixels high at scale 1 grows for 16 steps to about 55 pixels.
        CvSize size = new CvSize();
        String testString = AppSettings.formatDate(new Date(), AppSettings.getDateTimeFormat());
        int[] baseline = new int[1];
        double actualFontScale = 1;
        double fontScale = 1;
        int thickness = 2;
        int minSize = Math.min(height, width);
        if (minSize > 480 && minSize <= 720) {
            if (textSize == 0) {
                thickness = 3;
            } else if (textSize == 1) {
                thickness = 2;
            } else if (textSize == 2) {
                thickness = 1;
            }
        } else if (minSize > 720 && minSize <= 1080) {
            if (textSize == 0) {
                thickness = 4;
            } else if (textSize == 1) {
                thickness = 3;
            } else if (textSize == 2) {
                thickness = 2;
            }
        } else if (minSize > 1080) {
            if (textSize == 0) {
                thickness = 5;
            } else if (textSize == 1) {
                thickness = 4;
            } else if (textSize == 2) {
                thickness = 3;
            }
        }

        opencv_imgproc.cvInitFont(font, opencv_imgproc.CV_FONT_HERSHEY_PLAIN, fontScale, fontScale, 0f,
                thickness, opencv_imgproc.CV_AA);
        opencv_imgproc.cvGetTextSize(testString, font, size, baseline);
        float actualHeight = (float) size.height() / (float) minSize;

        // Shrinking ends at the first scale whose height is below the target. Growing ends at the
        // first scale whose height is at or above it.
        if (actualHeight >= textScale) {
            while (actualHeight >= textScale) {
                actualFontScale = actualFontScale * 0.9;
                fontScale = fontScale * 0.9;
                opencv_imgproc.cvInitFont(font, opencv_imgproc.CV_FONT_HERSHEY_PLAIN, actualFontScale, fontScale,
                        0f, thickness, opencv_imgproc.CV_AA);
                opencv_imgproc.cvGetTextSize(testString, font, size, baseline);
                actualHeight = (float) size.height() / (float) minSize;
            }
        } else {
            while (actualHeight < textScale) {
                actualFontScale = actualFontScale * 1.1;
                fontScale = fontScale * 1.1;
                opencv_imgproc.cvInitFont(font, opencv_imgproc.CV_FONT_HERSHEY_PLAIN, actualFontScale, fontScale,
                        0f, thickness, opencv_imgproc.CV_AA);
                opencv_imgproc.cvGetTextSize(testString, font, size, baseline);
                actualHeight = (float) size.height() / (float) minSize;
            }
        }
    }

    /**
     * Transposing and then flipping around the x axis (code 0) turns the image a quarter turn
     * counterclockwise into a new image with width and height swapped. The caller owns the result.
     * The input is released only when releaseInput is set.
     */
    static IplImage rotateCounterClockwise(
            IplImage input, boolean releaseInput) {
        IplImage rotated = IplImage.create(
                input.height(), input.width(), input.depth(), input.nChannels());
        opencv_core.cvTranspose(input, rotated);
        opencv_core.cvFlip(rotated, rotated, 0);

        if (releaseInput)
            input.release();

        return rotated;
    }

    /**
     * Transposing and then flipping around the y axis (code 1) gives a quarter turn clockwise, in
     * a new image with width and height swapped.
     */
    static IplImage rotateClockwise(IplImage input,
                                                 boolean releaseInput) {
        IplImage rotated = IplImage.create(
                input.height(), input.width(), input.depth(), input.nChannels());
        opencv_core.cvTranspose(input, rotated);
        opencv_core.cvFlip(rotated, rotated, 1);
        if (releaseInput)
            input.release();

        return rotated;
    }

    /**
     * Flipping around both axes (code -1) gives a half turn, with the same size as the input.
     */
    static IplImage rotate180(IplImage input,
                                           boolean releaseInput) {
        IplImage rotated = IplImage.create(
                input.width(), input.height(), input.depth(), input.nChannels());
        opencv_core.cvFlip(input, rotated, -1);
        if (releaseInput)
            input.release();

        return rotated;
    }

    private static void drawText(IplImage frame, String text, CvPoint textPoint,
                          CvFont font, CvScalar color) {
        opencv_imgproc.cvPutText(frame, text, textPoint, font, color);
    }

    /**
     * DateUtils gives "MM:SS" under an hour and "H:MM:SS" above, so this pads to HH:MM:SS. For
     * example, 75 becomes "01:15" and then "00:01:15", and 3725 becomes "1:02:05" and then
     * "01:02:05". From 36000 on, the text already has two hour digits and is left as is.
     */
    private static String formatElapsed(long seconds) {
        String result = DateUtils.formatElapsedTime(seconds);
        if (seconds < 3600) {
            result = "00:" + result;
        } else if (seconds < 36000) {
            result = "0" + result;
        }

        return result;
    }


    // Draws one line of text in the chosen corner and returns the height it takes up.
    private static int drawTimestampLine(IplImage frame, int width, int height,
                                  int rotation, String text, int positionIndex, CvFont font,
                                  CvFont borderFont, CvScalar textColor,
                                  CvScalar borderColor, CvSize textSize, CvSize borderSize, int[] baseline,
                                  int[] borderBaseline, CvPoint textPoint, CvPoint textBorderPoint,
                                  CvPoint textBorderPoint2, int border, int offsetX, int offsetY) {
        // The points are shared between calls, so x is reset to the margin before each line is
        // placed.
        textPoint.x(border);
        textBorderPoint.x(border);
        opencv_imgproc.cvGetTextSize(text, font, textSize, baseline);
        if (AppSettings.isTextBorderEnabled())
            opencv_imgproc.cvGetTextSize(text, borderFont, borderSize, borderBaseline);

        // Position 0 is bottom left, 1 bottom right, 2 top left and 3 top right; any other value
        // lands top left. Bottom lines sit their baseline at the margin above the lower edge. Top
        // lines sit it at the text height plus the margin plus 5.
        if (rotation == 0) {
            if (positionIndex == 1 || positionIndex == 0) {
                textPoint.y(height - border);
            } else {
                textPoint.y(textSize.height() + border + 5);
            }
            if (positionIndex == 1 || positionIndex == 3) {
                textPoint.x(width - textSize.width() - border);
            }
        } else if (rotation == 90) {
            if (positionIndex == 1 || positionIndex == 0) {
                textPoint.y(width - border);
            } else {
                textPoint.y(textSize.height() + border + 5);

            }
            if (positionIndex == 1 || positionIndex == 3) {
                textPoint.x(height - textSize.width() - border);
            }
        } else if (rotation == 270) {
            if (positionIndex == 1 || positionIndex == 0) {
                textPoint.y(width - border);
            } else {
                textPoint.y(textSize.height() + border + 5);

            }
            if (positionIndex == 1 || positionIndex == 3) {
                textPoint.x(height - textSize.width() - border);
            }
        } else {
            if (positionIndex == 1 || positionIndex == 0) {
                textPoint.y(height - border);
            } else {
                textPoint.y(textSize.height() + border + 5);

            }
            if (positionIndex == 1 || positionIndex == 3) {
                textPoint.x(width - textSize.width() - border);
            }
        }

        // The offsets move the whole line; draw passes a negative y to stack a second line above
        // the first.
        textPoint.x(textPoint.x() + offsetX);
        textPoint.y(textPoint.y() + offsetY);

        // For an outline, the thicker text is drawn first, centred on where the main text will go,
        // so the main text covers its middle.
        if (AppSettings.isTextBorderEnabled()) {
            textBorderPoint.y(textPoint.y() - (borderSize.height() - textSize.height()) / 2);
            textBorderPoint.x(textPoint.x() - (borderSize.width() - textSize.width()) / 2);

            drawText(frame, text, textBorderPoint, borderFont, borderColor);
        } else if (AppSettings.isUseBackground()) {
            textBorderPoint.x(textPoint.x());
            textBorderPoint.y(textPoint.y() - textSize.height() - font.thickness() - baseline[0]);
            textBorderPoint2.x(textPoint.x() + textSize.width());
            textBorderPoint2.y(textPoint.y() + textSize.height());
            opencv_imgproc.cvRectangle(frame, textBorderPoint, textBorderPoint2, borderColor, opencv_imgproc.CV_FILLED, opencv_imgproc.LINE_8, 0);

        }
        drawText(frame, text, textPoint, font, textColor);
        // Returns the height the line takes: text height plus thickness plus baseline, and that
        // extra counted twice with a background. For example, height 30, thickness 3 and baseline
        // 6 give 39, or 48 with a background.
        return AppSettings.isUseBackground() ? textSize.height() + (font.thickness() + baseline[0]) * 2 : textSize.height() + (font.thickness() + baseline[0]);
    }


    /**
     * The stamp that the settings shape: fonts and colours made once per job from the source's
     * size, then the date, caption, elapsed time and frame counter lines drawn on each upright
     * frame. Both services stamp through it.
     */
    static class Stamp {
        private final int width;
        private final int height;
        /**
         * Sized by fitFontScale once per job; later changes to the size settings do not reach a
         * Stamp already built.
         */
        private final CvFont font = new CvFont();
        private final CvFont borderFont;
        private final int border;
        /**
         * The points, sizes and baseline arrays are scratch space reused by every line and every
         * frame, so one Stamp serves one thread at a time.
         */
        private final CvPoint textPoint;
        private final CvPoint textBorderPoint;
        private final CvPoint textBorderPoint2;
        private final CvScalar textColor;
        private final CvScalar borderColor;
        private final CvSize textSize;
        private final CvSize textSizeBorder;
        private final int[] baseLineArray = new int[1];
        private final int[] borderBaseLineArray = new int[1];

        Stamp(int width, int height) {
            this.width = width;
            this.height = height;
            fitFontScale(width, height, font, AppSettings.getTextSize(), AppSettings.getTextScale());
            borderFont = copyFont(font);

            // The outline stroke is 2 thicker than the text. For the smallest text size on frames
            // whose shorter side is 480 or less it is only 1 thicker.
            borderFont.thickness(borderFont.thickness() + 2);
            if (AppSettings.getTextSize() == 2 && Math.min(width, height) <= 480)
                borderFont.thickness(font.thickness() + 1);

            border = AppSettings.getTextMargin();
            textPoint = new CvPoint();
            textPoint.x(10);

            textBorderPoint = new CvPoint();
            textBorderPoint.x(10);
            textBorderPoint2 = new CvPoint();


            // Only the red, green and blue parts of the colour settings are carried over; alpha is
            // dropped.
            int fontColor = AppSettings.getTextColor();
            textColor = new CvScalar();
            textColor.red(Color.red(fontColor));
            textColor.blue(Color.blue(fontColor));
            textColor.green(Color.green(fontColor));

            int borderFontColor = AppSettings.getTextBorderColor();
            borderColor = new CvScalar();
            borderColor.red(Color.red(borderFontColor));
            borderColor.blue(Color.blue(borderFontColor));
            borderColor.green(Color.green(borderFontColor));

            textSize = new CvSize();
            textSizeBorder = new CvSize();
        }

        /**
         * Settings that pick lines and corners are read again on every frame. Caption position 2
         * puts the caption before the date on one line and 3 puts it after. Position 0 draws the
         * date and then the caption above it, and 1 draws the caption and then the date above it.
         * Any other caption position draws neither line.
         */
        void draw(IplImage rotatedFrame, int originalRotation, String dateString, long elapsedTime, int frameCount) {
            if (AppSettings.isAddCaption()) {
                if (AppSettings.getCaptionPosition() == 2) {
                    drawTimestampLine(rotatedFrame, width, height, originalRotation,
                            AppSettings.getCaption() + "  " + dateString, AppSettings.getStampPosition(), font, borderFont,
                            textColor, borderColor, textSize, textSizeBorder, baseLineArray, borderBaseLineArray,
                            textPoint, textBorderPoint, textBorderPoint2, border, 0, 0);
                } else if (AppSettings.getCaptionPosition() == 3) {
                    drawTimestampLine(rotatedFrame, width, height, originalRotation,
                            dateString + "  " + AppSettings.getCaption(), AppSettings.getStampPosition(), font, borderFont,
                            textColor, borderColor, textSize, textSizeBorder, baseLineArray, borderBaseLineArray,
                            textPoint, textBorderPoint, textBorderPoint2, border, 0, 0);
                } else if (AppSettings.getCaptionPosition() == 0) {
                    int offset = drawTimestampLine(rotatedFrame, width, height, originalRotation,
                            dateString, AppSettings.getStampPosition(), font, borderFont,
                            textColor, borderColor, textSize, textSizeBorder, baseLineArray, borderBaseLineArray,
                            textPoint, textBorderPoint, textBorderPoint2, border, 0, 0);

                    // The second line is raised by the first line's height plus a gap of 20 with a
                    // background or 10 without. For example, a 39-pixel line puts the next one 49
                    // pixels higher.
                    if (AppSettings.isUseBackground())
                        offset += 20;
                    else
                        offset = offset + 10;
                    drawTimestampLine(rotatedFrame, width, height, originalRotation,
                            AppSettings.getCaption(), AppSettings.getStampPosition(), font, borderFont,
                            textColor, borderColor, textSize, textSizeBorder, baseLineArray, borderBaseLineArray,
                            textPoint, textBorderPoint, textBorderPoint2, border, 0, -offset);
                } else if (AppSettings.getCaptionPosition() == 1) {
                    int offset = drawTimestampLine(rotatedFrame, width, height, originalRotation,
                            AppSettings.getCaption(), AppSettings.getStampPosition(), font, borderFont,
                            textColor, borderColor, textSize, textSizeBorder, baseLineArray, borderBaseLineArray,
                            textPoint, textBorderPoint, textBorderPoint2, border, 0, 0);
                    if (AppSettings.isUseBackground())
                        offset += 20;
                    else
                        offset = offset + 10;
                    drawTimestampLine(rotatedFrame, width, height, originalRotation,
                            dateString, AppSettings.getStampPosition(), font, borderFont,
                            textColor, borderColor, textSize, textSizeBorder, baseLineArray, borderBaseLineArray,
                            textPoint, textBorderPoint, textBorderPoint2, border, 0, -offset);
                }
            } else {
                drawTimestampLine(rotatedFrame, width, height, originalRotation,
                        dateString, AppSettings.getStampPosition(), font, borderFont,
                        textColor, borderColor, textSize, textSizeBorder, baseLineArray, borderBaseLineArray,
                        textPoint, textBorderPoint, textBorderPoint2, border, 0, 0);
            }

            // Elapsed time and the frame counter go to their own corner settings and are not
            // stacked against the other lines.
            if (AppSettings.isAddElapsedTime()) {
                String elapsedTimeString = formatElapsed(elapsedTime);

                drawTimestampLine(rotatedFrame, width, height, originalRotation,
                        elapsedTimeString, AppSettings.getElapseTimePosition(), font, borderFont,
                        textColor, borderColor, textSize, textSizeBorder, baseLineArray, borderBaseLineArray,
                        textPoint, textBorderPoint, textBorderPoint2, border, 0, 0);
            }

            if (AppSettings.isAddFrameCounter()) {
                drawTimestampLine(rotatedFrame, width, height, originalRotation,
                        frameCount + "", AppSettings.getFrameCounterPosition(), font, borderFont,
                        textColor, borderColor, textSize, textSizeBorder, baseLineArray, borderBaseLineArray,
                        textPoint, textBorderPoint, textBorderPoint2, border, 0, 0);
            }
        }
    }

    private void processJob(VideoSegment newSegment) {

        // If no directory exists, create the directory
        File outputDirectory = new File(AppSettings.getDirectory());
        // The output directory must exist or be creatable even when output goes to a document
        // tree. If it cannot be made, the error is logged and the source is never opened.
        if (!outputDirectory.exists()) {
            if (outputDirectory.mkdirs()) {
            } else {
                logError(newSegment.getLabel(), "Cannot create " + AppSettings.getDirectory() + " directory", this);
                return;
            }
        }

        FrameGrabber grabber = null;
        FFmpegFrameRecorder recorder = null;

        String outputFileName = FileUtils.getFileName(newSegment.getLabel());
        // The name without extension, "_AAVTS." and the source extension, spaces as '_', as
        // SelectVideosActivity2.isAlreadyConverted looks for it: "my clip.mp4" becomes
        // "my_clip_AAVTS.mp4" and "GOPR.MP4" becomes "GOPR_AAVTS.MP4".
        outputFileName = FileUtils.getNameWithoutExtension(outputFileName) + "_AAVTS." + FileUtils.getExtension(outputFileName);
        outputFileName = outputFileName.replace(' ', '_');
        // The bare name is kept for the document tree and the media scan, because outputFileName
        // gains a directory prefix below.
        String finalFileName = outputFileName;
        currentFilePath = newSegment.getLabel();
        // In document-tree mode the recorder writes to a plain file under AppConfig.tempDirectory,
        // and the file is copied into the tree after encoding.
        if (AppSettings.isUseDirectoryUri()) {
            File tempDirectory = new File(AppConfig.tempDirectory);
            if (!tempDirectory.exists())
                tempDirectory.mkdirs();
            outputFileName = AppConfig.tempDirectory + "/" + outputFileName;
        } else {
            outputFileName = AppSettings.getDirectory() + "/" + outputFileName;
        }


        try {
            File outputFile = new File(outputFileName);
            // An earlier output with the same name is removed, so stamping a source again replaces
            // it.
            if (outputFile.exists()) {
                outputFile.delete();
            }
            progress = 0;
            setStartTime(0);
            setPosition(0);
            savingToExternal = false;
            grabber = new FFmpegFrameGrabber(newSegment.getLabel());
            // Forces the MP4 demuxer, whatever the file's extension.
            grabber.setFormat("mp4");
            grabber.start();

            // The first frame is grabbed before the recorder is made, so the recorder is built
            // only for a source that yields a frame. The loop below starts from this frame, so it
            // is not lost.
            Frame firstFrame = grabber.grabFrame();
            int originalRotation = newSegment.getRotation();

            if (firstFrame == null) {
                recorder = null;
            } else {
                // The output has the source's stored, unrotated size, its audio channel count and,
                // below, its frame rate and sample rate.
                recorder = new FFmpegFrameRecorder(outputFileName, grabber.getImageWidth(), grabber.getImageHeight(), grabber.getAudioChannels());
                recorder.setFormat("mp4");
                recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
                recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
                // The x264 ultrafast preset trades file size for encoding speed.
                recorder.setVideoOption("preset", "ultrafast");
                recorder.setFrameRate(grabber.getFrameRate());
                // FFmpeg's AAC encoder takes planar floats; the recorder converts the samples.
                recorder.setSampleFormat(avutil.AV_SAMPLE_FMT_FLTP);
                recorder.setSampleRate(grabber.getSampleRate());
                recorder.setVideoQuality(AppSettings.getVideoQuality());

                // A 180 frame is flipped in pixels and never flipped back, so its rotation becomes
                // 0. Frames at 90 and 270 are turned back before recording, so they keep the
                // source's rotation for players to apply. The display matrix counts
                // counterclockwise, the source's rotation clockwise.
                if (originalRotation == 180) {
                    recorder.setDisplayRotation(0);
                } else {
                    recorder.setDisplayRotation(-originalRotation);
                }

                recorder.start();
            }


            int height = grabber.getImageHeight();
            int width = grabber.getImageWidth();

            Stamp stamp = new Stamp(width, height);
            // The grabber reports microseconds; dividing by 1000 gives milliseconds.
            long start = (grabber.getTimestamp() / 1000);
            int frameCount = 0;
            long elapsedTime = 0;

            Frame originalFrame = firstFrame;
            OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
            for (; originalFrame != null; originalFrame = grabber.grabFrame()) {
                long currentGrabTime = grabber.getTimestamp() / 1000;

                // Checked once per frame. When the service is being destroyed, the partial output
                // is closed and deleted, and the job ends without setting progress to 1 or showing
                // a notification.
                if (stopping) {
                    recorder.stop();
                    recorder.release();
                    grabber.stop();
                    grabber.release();
                    outputFile = new File(outputFileName);
                    outputFile.delete();
                    return;
                }

                if (originalFrame.image != null) {
                    IplImage original = converter
                            .convert(originalFrame);
                    IplImage rotatedFrame = null;
                    // With no rotation, the image is the converter's own buffer and is not
                    // released here. Every rotated image is a new allocation and is released after
                    // it is recorded.
                    boolean ownsRotatedFrame = true;
                    if (originalRotation == 0) {
                        rotatedFrame = original;
                        ownsRotatedFrame = false;
                    } else if (originalRotation == 90) {
                        rotatedFrame = rotateClockwise(original, false);
                    } else if (originalRotation == 270) {
                        rotatedFrame = rotateCounterClockwise(original,
                                false);
                    } else {
                        rotatedFrame = rotate180(original, false);
                    }

                    // The wall-clock time of the frame is the segment's start plus the frame's
                    // offset. For example, a start of 1,000,000 ms and a frame at 2,500 ms give
                    // 1,002,500.
                    Date timeStamp = new Date(newSegment.getStartMillis() + currentGrabTime);
                    String dateString = AppSettings.formatDate(timeStamp, AppSettings.getDateTimeFormat());

                    stamp.draw(rotatedFrame, originalRotation, dateString, elapsedTime, frameCount);

                    // The recorder's clock follows the source's timestamps in microseconds and is
                    // only ever moved forward.
                    long nextTimestamp = grabber.getTimestamp();
                    if (nextTimestamp > recorder.getTimestamp())
                        recorder.setTimestamp(nextTimestamp);


                    // Quarter-turned frames are turned back to the source orientation, reversing
                    // the direction used above and releasing the upright copy.
                    if (originalRotation == 90) {
                        rotatedFrame = rotateCounterClockwise(
                                rotatedFrame, true);
                    } else if (originalRotation == 270) {
                        rotatedFrame = rotateClockwise(rotatedFrame,
                                true);

                    }

                    Frame rotatedOutput = converter
                            .convert(rotatedFrame);

                    recorder.record(rotatedOutput);
                    rotatedOutput.keyFrame = originalFrame.keyFrame;

                    if (ownsRotatedFrame)
                        rotatedFrame.release();
                    // elapsedTime counts whole seconds since the first frame and rises by at most
                    // one per video frame. For example, at a frame 2,100 ms after start, 2 is
                    // greater than 1, so it becomes 2. The first second shows 00:00:00.
                    frameCount = frameCount + 1;
                    if ((currentGrabTime - start) / 1000 > elapsedTime)
                        elapsedTime++;

                    // Progress is the frame time over the segment length, capped at 1 and never
                    // lowered. For example, 15,000 ms of 60,000 gives 0.25.
                    progress = Math.max(Math.min((float) currentGrabTime / (float) newSegment.getDurationMillis(), 1), progress);
                    setPosition(getPosition() + 1);
                } else if (originalFrame.samples != null) {
                    // Audio frames pass through unchanged unless the settings remove audio.
                    if (!AppSettings.isRemoveAudio())
                        recorder.record(originalFrame);
                }
            }

            recorder.stop();
            recorder.release();
            // Nulling the recorder and grabber keeps the catch block from stopping them again if a
            // later step throws.
            recorder = null;
            grabber.stop();
            grabber.release();
            grabber = null;
            if (AppSettings.isUseDirectoryUri()) {
                savingToExternal = true;

                DocumentFile pickedDir = DocumentFile.fromTreeUri(this, Uri.parse(AppSettings.getDirectoryUri()));
                // A file of the same name is deleted first, so createFile is not given a name
                // already taken in the tree.
                DocumentFile newFile = pickedDir.findFile(finalFileName);
                if (newFile != null && newFile.exists())
                    newFile.delete();


                newFile = pickedDir.createFile("video/mp4", finalFileName);
                File tempFile = new File(outputFileName);
                FileUtils.copyFileToUri(tempFile, newFile, getContentResolver());
                tempFile.delete();
                // The scan is pointed at the name under the output directory, because the temp
                // file is gone by now.
                outputFileName = AppSettings.getDirectory() + "/" + finalFileName;
                MediaScannerConnection
                        .scanFile(this, new String[]{outputFileName},
                                null, null);
                savingToExternal = false;
            } else {
                MediaScannerConnection
                        .scanFile(this, new String[]{outputFileName},
                                null, null);
            }


            progress = 1;
            // When AppConfig.audioLocked is set, each successful job is counted through
            // AlbumsActivity.
            if (AppConfig.audioLocked)
                AlbumsActivity.addNumVideosStamped(this, 1);

            // Shown only when nothing is left in the queue, so a batch of jobs ends with one
            // notification.
            if (pendingJobs.isEmpty())
                showNotification();
        } catch (Exception e) {
            logError(newSegment.getLabel(), e.getMessage(), this);
            e.printStackTrace();
            if (recorder != null) {
                try {
                    recorder.stop();
                    recorder.release();
                } catch (FrameRecorder.Exception stopError) {
                    stopError.printStackTrace();
                }
            }
            if (grabber != null) {
                try {
                    grabber.stop();
                    grabber.release();
                } catch (FrameGrabber.Exception stopError) {
                    stopError.printStackTrace();
                }
            }
            File outputFile = new File(outputFileName);
            if (outputFile.exists()) {
                outputFile.delete();
            }
        }
    }

    /**
     * Writes one entry to the error log, reusing FileEntry fields. The id comes from the
     * database's next error id, path holds the localised error text, label holds the file name
     * text, uri holds the time and thumbPath the raw source path. It opens a new database helper
     * on each call.
     */
    public static void logError(String path, String error, Context c) {
        TimestampDatabase tdb = new TimestampDatabase(c);
        FileEntry logEntry = new FileEntry();
        logEntry.setPosition(tdb.getNextErrorLogId());
        logEntry.setPath(CoreStrings.getString(R.string.error) + ": " + error);
        logEntry.setLabel(CoreStrings.getString(R.string.file_name) + ": " + path);
        logEntry.setUri(dateFormat.format(new Date()));
        logEntry.setThumbPath(path);
        tdb.insertErrorLog(logEntry);
    }


    public static boolean isServiceActive() {
        return serviceActive;
    }

    public static void setServiceActive(boolean serviceActive) {
        TimestampService.serviceActive = serviceActive;
    }

    /**
     * Tapping the notification opens TrialActivity when AppConfig.audioLocked is set and
     * MainActivity otherwise, as a launcher intent. It clears itself on tap, plays the default
     * sound and vibration, and blinks blue for 500 ms every 3000 ms.
     */
    private void showNotification() {
        String message = CoreStrings.getString(R.string.app_notification);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(CoreStrings.getString(R.string.video_timestamp_app_name))
                        .setAutoCancel(true)
                        .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                        .setLights(Color.BLUE, 500, 3000)
                        .setContentText(message);
        // Creates an explicit intent for an Activity in your app
        Intent resultIntent;
        if (AppConfig.audioLocked) {
            resultIntent = new Intent(this, TrialActivity.class);
        } else {
            resultIntent = new Intent(this, MainActivity.class);
        }
        resultIntent.setAction(Intent.ACTION_MAIN);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, 0, resultIntent, 0);

        builder.setContentIntent(resultPendingIntent);

// Build the notification and issues it with notification manager.
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Runs every job on this one thread, one after another. The queue is polled every 2 seconds,
     * and a job is processed in full before the next poll.
     */
    private class JobLoop implements Runnable {

        @Override
        public void run() {
            // Background priority keeps encoding from competing with the UI thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            while (!stopping) {
                try {
                    Thread.sleep(2 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                VideoSegment nextJob = pendingJobs.poll();
                if (nextJob != null) {
                    currentJob = nextJob;
                    converting = true;
                    processJob(currentJob);
                } else {
                    converting = false;
                    // The size is checked again because a job may be added after the poll returned
                    // nothing. stopSelf leads to onDestroy, which sets stopping, so this loop ends
                    // after its next sleep.
                    if (isStopRequested() && pendingJobs.size() == 0) {

                        instance.stopSelf();
                    }
                }
            }
        }

    }

    /**
     * Read by other threads while the worker writes it.
     */
    public static float getProgress() {
        return progress;
    }

    public static boolean isConverting() {
        return converting;
    }

    public static void setConverting(boolean converting) {
        TimestampService.converting = converting;
    }

    /**
     * Callers add segments to this queue to start jobs. It is null until the service is first
     * created.
     */
    public static Queue<VideoSegment> getPendingJobs() {
        return pendingJobs;
    }

    public static String getCurrentFilePath() {
        return currentFilePath;
    }


    public static long getPosition() {
        return position;
    }

    public static void setPosition(long position) {
        TimestampService.position = position;
    }

    public static void setStartTime(long startTime) {
        TimestampService.startTime = startTime;
    }


    public static boolean isStopRequested() {
        return stopRequested;
    }

    /**
     * Setting this to true lets the queued jobs finish and then stops the service. onCreate resets
     * it to false.
     */
    public static void setStopRequested(boolean stopRequested) {
        TimestampService.stopRequested = stopRequested;
    }


    public static boolean isSavingToExternal() {
        return savingToExternal;
    }
}
