/*
 * Static helpers that measure text with a Paint, scale, rotate, thumbnail and round bitmaps, and
 * convert dp to pixels. The two measure methods share one static Rect as scratch space, so
 * concurrent calls from several threads would overwrite each other's bounds. Some methods recycle
 * their input bitmap, so callers must not draw that source after passing it in.
 */
package com.garretra.middletier.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.util.DisplayMetrics;

import com.garretra.middletier.common.TextImage;

public class BitmapUtils {

    /**
     * Reused by both measure methods to avoid an allocation per call; its contents are overwritten
     * on each call.
     */
    private static Rect bounds = new Rect();

    /**
     * Width comes from the tight text bounds and height from the font's ascent, negated because
     * ascent is negative above the baseline. Null or empty text gives 0 by 0.
     */
    public static TextImage measureTextWidthAndAscent(String text, Paint textPaint) {
        TextImage result = null;
        if (text == null || text.equals("")) {
            result = new TextImage();
            result.setWidth(0);
            result.setHeight(0);
        } else {
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            result = new TextImage();
            result.setWidth(bounds.right - bounds.left);
            result.setHeight((int) (-textPaint.getFontMetrics().ascent));
        }
        return result;
    }

    /**
     * Unlike measureTextWidthAndAscent, height is the tight bound of the glyphs actually drawn, so
     * "ace" measures shorter than "Ag".
     */
    public static TextImage measureTextBox(String text, Paint textPaint) {
        TextImage result = null;
        if (text == null || text.equals("")) {
            result = new TextImage();
            result.setWidth(0);
            result.setHeight(0);
        } else {
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            result = new TextImage();
            result.setWidth(bounds.right - bounds.left);
            result.setHeight(bounds.bottom - bounds.top);
        }
        return result;
    }

    //
    //Returning a bitmap might cause out of memory exception
    //
    public static Bitmap transformBitmap(Bitmap srcBitmap, float rotationAngle, float scale, boolean recycleSrcBitmap) {
        Bitmap result = null;
        if (srcBitmap == null) {
            result = null;
        } else {
            Matrix matrix = new Matrix();
            // Scale is applied before rotation, and the output grows to hold the rotated image.
            // For example, a 100x50 source scaled by 2 and rotated 90 degrees gives 100x200.
            matrix.postScale(scale, scale);

            if (rotationAngle != 0) {
                matrix.postRotate(rotationAngle);
            }

            result = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);

            // createBitmap may hand back the source itself, which must then stay usable.
            if (recycleSrcBitmap && !srcBitmap.isRecycled() && result != srcBitmap) {
                srcBitmap.recycle();
            }
        }

        return result;
    }

    public static Bitmap decodeThumbnail(String path, int thumbSize) {
        Bitmap result = null;
        try {

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions and allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int originalWidth = options.outWidth;
            int originalHeight = options.outHeight;
            options = new BitmapFactory.Options();
            int xScale = originalWidth / thumbSize;
            int yScale = originalHeight / thumbSize;
            // Takes the smaller ratio so that neither side falls below thumbSize, then rounds down
            // to 8, 4, 2 or 1; because the tests are strict, a factor of exactly 8 picks 4.
            // Example: 4000x3000 with thumbSize 200 gives ratios 20 and 15, so min is 15,
            // inSampleSize is 8, and the image decodes at 500x375.
            int scaleFactor = Math.min(xScale, yScale);

            if (scaleFactor > 8) {
                options.inSampleSize = 8;
            } else if (scaleFactor > 4) {
                options.inSampleSize = 4;
            } else if (scaleFactor > 2) {
                options.inSampleSize = 2;
            } else {
                options.inSampleSize = 1;
            }

            Bitmap bitmap = BitmapFactory.decodeFile(path, options);

            if (bitmap != null) {
                // Center-crops the decoded image to a thumbSize square.
                result = ThumbnailUtils.extractThumbnail(bitmap, thumbSize, thumbSize);
                // A decode that is already a thumbSize square comes back as the same bitmap.
                if (result != bitmap) {
                    bitmap.recycle();
                }
                bitmap = null;
            }
        } catch (OutOfMemoryError ex) {

        }
        // Stays null when the decode fails or runs out of memory.
        return result;
    }

    public static Bitmap roundBitmapWithBorder(Bitmap source, int size, int borderWidth, float corner_radius_w, float corner_radius_h, int strokeWidth) {
        Bitmap result = null;

        if (source == null) {
            result = null;
        } else {
            // The output adds a border on each side. For example, size 100 with borderWidth 4
            // gives 108x108, with the source drawn at offset 4.
            result = Bitmap.createBitmap(size + 2 * borderWidth, size + 2 * borderWidth, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(result);

            Paint roundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG
                    | Paint.FILTER_BITMAP_FLAG);
            roundPaint.setStyle(Paint.Style.STROKE);
            roundPaint.setColor(Color.WHITE);
            roundPaint.setStrokeWidth(strokeWidth);

            //create mask
            Bitmap mask = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas maskCanvas = new Canvas(mask);

            Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            maskPaint.setColor(Color.RED);
            // The mask is an opaque rounded rectangle; only its alpha matters, not its colour.
            maskCanvas.drawRoundRect(new RectF(0, 0, size, size), corner_radius_w, corner_radius_h, maskPaint);
            // Set after the mask is drawn, so DST_IN applies when the mask is composited onto the
            // result: existing pixels keep their alpha only where the mask is opaque, which cuts
            // the corners round.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

            RectF borderRect = new RectF(borderWidth, borderWidth, size + borderWidth, size + borderWidth);

            // The source is drawn unscaled at the border offset, so it is expected to be size by
            // size already.
            canvas.drawBitmap(source, borderWidth, borderWidth, null);

            canvas.drawBitmap(mask, borderWidth, borderWidth, maskPaint);
            // The white stroke is drawn last so that it sits on top of the cut edge.
            canvas.drawRoundRect(borderRect, corner_radius_w, corner_radius_h, roundPaint);

            // The caller's source bitmap is no longer usable after this call.
            source.recycle(); //recycle the originalBitmap, we no longer need it

        }

        return result;
    }

    public static float dpToPx(float dp, Context context) {
        // Multiplies dp by densityDpi over 160 and rounds to a whole pixel; on a 480 dpi screen,
        // 10 dp gives 30.0.
        return Math.round(((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT) * dp);
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

}
