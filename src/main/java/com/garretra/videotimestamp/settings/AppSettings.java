/*
 * Keeps the app's stamping options in static fields that mirror the default SharedPreferences, so
 * the rest of the app can read them without touching storage. loadPreferences must run first: it
 * saves the Context that every setter needs, fills each field from its key or from a default, and
 * loads the custom date patterns through TimestampDatabase. Each setter writes one key with a
 * blocking commit and then updates the matching field, so a reader on the same thread sees the new
 * value once the call returns. formatDate turns a Date into text with one of fourteen fixed
 * patterns or with a custom pattern chosen by id.
 */
package com.garretra.videotimestamp.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garretra.videotimestamp.logging.TimestampDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AppSettings {

    /**
     * Set only by loadPreferences. getPreferences, and so every setter, depends on it.
     */
    private static Context appContext;
    private static String directory;

    /**
     * Shared formatters for the fixed ids in formatDate, one for each case from 0 to 13. All use
     * Locale.US, so month names and AM/PM come out in English whatever the device language.
     */
    private static SimpleDateFormat usDateTime24Format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
    private static SimpleDateFormat usDateTime12Format = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US);
    private static SimpleDateFormat isoDateTime24Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static SimpleDateFormat isoDateTime12Format = new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.US);
    private static SimpleDateFormat usDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
    private static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private static SimpleDateFormat europeanDateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
    private static SimpleDateFormat europeanMonthDateTimeFormat = new SimpleDateFormat("dd.MMM.yyyy HH:mm", Locale.US);
    private static SimpleDateFormat dayMonthNameDateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
    private static SimpleDateFormat monthNameDateFormat = new SimpleDateFormat("MMM dd yyyy", Locale.US);
    private static SimpleDateFormat time24Format = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private static SimpleDateFormat time12Format = new SimpleDateFormat("hh:mm:ss a", Locale.US);
    private static SimpleDateFormat usDateTime12SecFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
    private static SimpleDateFormat monthNameDateTime24Format = new SimpleDateFormat("MMM d yyyy HH:mm:ss", Locale.US);

    /**
     * Custom patterns whose ids start at 1000. The list is public and is replaced as a whole on
     * each loadPreferences call, and it stays null until the first call.
     */
    public static ArrayList<DateFormatEntry> customDateFormats;

    /**
     * Stays empty until loadPreferences reads the directoryUri key. useDirectoryUri is a separate
     * flag, and neither setter changes the other value.
     */
    private static String directoryUri = "";
    private static boolean useDirectoryUri = false;

    /**
     * These initial values are overwritten when loadPreferences runs, so changing a default also
     * means changing the matching default argument passed to getInt, getBoolean or getString
     * there.
     */
    private static int textSize=1;
    private static int textColor=-1007595;
    private static boolean autoProcessing=true;
    private static int dateTimeFormat=0;
    private static int textBorderWidth=1;
    private static int textBorderColor=-13492224;
    private static boolean textBorderEnabled=true;
    private static boolean useBackground=true;
    private static int stampPosition =0;
    private static int elapseTimePosition =0;
    private static int frameCounterPosition =0;
    private static boolean addCaption=false;
    private static String caption="";
    private static int captionPosition =0;

    private static int rotation=0;
    private static int videoQuality=25;
    private static boolean addTimecode =false;
    private static boolean addElapsedTime =false;
    private static boolean addFrameCounter =false;
    private static boolean removeAudio =false;
    private static int textMargin=10;


    /**
     * Reads every key in one pass. A key that has never been saved yields the default argument
     * given here, not the field's initial value.
     */
    public static void loadPreferences(Context context) {
        appContext = context;
        SharedPreferences settings = getPreferences();
        // With no saved directory, this falls back to AppConfig.outputDirectory, which is computed
        // from the external storage root.
        directory = settings.getString("directory", AppConfig.outputDirectory);
        directoryUri = settings.getString("directoryUri", "");

        textSize=settings.getInt("textSize", 1);
        textColor=settings.getInt("textColor", -1007595);
        autoProcessing=settings.getBoolean("autoProcessing", true);
        useDirectoryUri = settings.getBoolean("useDirectoryUri", false);
        dateTimeFormat=settings.getInt("dateTimeFormat", 0);
        textBorderWidth=settings.getInt("textBorderWidth", 1);
        textBorderColor=settings.getInt("textBorderColor", -13492224);
        // The border flag is stored under the key usetextBorder, not under the field name;
        // setTextBorderEnabled writes that same key.
        textBorderEnabled = settings.getBoolean("usetextBorder", true);

        stampPosition =settings.getInt("stampPosition", 0);
        addCaption=settings.getBoolean("addCaption", false);
        caption=settings.getString("caption", "");
        rotation=settings.getInt("rotation", 0);
        videoQuality=settings.getInt("videoQuality", 25);
        addTimecode=settings.getBoolean("addTimecode", false);
        // An unsaved useBackground loads as false, even though the field starts as true.
        useBackground = settings.getBoolean("useBackground", false);
        addElapsedTime =settings.getBoolean("addElapsedTime", false);
        addFrameCounter=settings.getBoolean("addFrameCounter", false);
        // Unsaved elapsed-time and frame-counter positions load as -1, while the fields start at
        // 0.
        elapseTimePosition=settings.getInt("elapseTimePosition", -1);
        frameCounterPosition=settings.getInt("frameCounterPosition", -1);
        captionPosition =settings.getInt("captionPosition", 0);

        textMargin = settings.getInt("textMargin", 10);
        removeAudio = settings.getBoolean("removeAudio", false);
        // Builds a new TimestampDatabase on every load and takes its whole custom format list,
        // which formatDate then searches by id.
        customDateFormats = new TimestampDatabase(context).getDateFormats();
    }

    /**
     * Uses the Context saved by loadPreferences, so a setter called before loadPreferences passes
     * a null Context.
     */
    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    public static String getDirectory() {
        return directory;
    }

    /**
     * Every setter below follows this order: commit() writes the key synchronously on the calling
     * thread, and only then is the cached field updated.
     */
    public static void setDirectory(String dir) {
        SharedPreferences settings = getPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("directory", dir);
        editor.commit();
        directory = dir;
    }

    /**
     * Maps textSize to a scale factor. 0 gives 1/30 (about 0.0333), 1 gives 1/37 (about 0.0270),
     * and any other value, negatives included, gives 1/47 (about 0.0213), so a larger setting
     * means a smaller factor.
     */
    public static float getTextScale() {
        if (textSize==0)
            return 1/30f;
        else
            if (textSize==1)
                return 1/37f;
            else
                return 1/47f;
    }

    public static int getTextSize() {
        return textSize;
    }


    public static void setTextSize(int value) {
        SharedPreferences settings = getPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("textSize", value);
        editor.commit();
        textSize=value;
    }

    public static int getTextColor() {
        return textColor;
    }

    public static void setTextColor(int value) {
        SharedPreferences settings = getPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("textColor", value);
        editor.commit();
        textColor=value;
    }

    /**
     * There is no setter for autoProcessing in this class; its value changes only when
     * loadPreferences reads the autoProcessing key.
     */
    public static boolean isAutoProcessing() {
        return autoProcessing;
    }


    public static int getDateTimeFormat() {
        return dateTimeFormat;
    }

    public static void setDateTimeFormat(int value) {
        SharedPreferences settings = getPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("dateTimeFormat", value);
        editor.commit();
        dateTimeFormat=value;
    }

    public static int getTextBorderColor() {
        return textBorderColor;
    }

    public static void setTextBorderColor(int value) {
        SharedPreferences settings = getPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("textBorderColor", value);
        editor.commit();
        textBorderColor=value;
    }

    public static boolean isTextBorderEnabled() {
        return textBorderEnabled;
    }

    public static void setTextBorderEnabled(boolean value) {
        SharedPreferences settings = getPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("usetextBorder", value);
        editor.commit();
        textBorderEnabled=value;
    }

    public static int getStampPosition() {
        return stampPosition;
    }

    public static void setStampPosition(int value) {
        SharedPreferences settings = getPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("stampPosition", value);
        editor.commit();
        stampPosition =value;
    }

    public static boolean isAddCaption() {
        return addCaption;
    }

    public static void setAddCaption(boolean value) {
        SharedPreferences settings = getPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("addCaption", value);
        editor.commit();
        addCaption=value;
    }

    public static String getCaption() {
        return caption;
    }

    public static void setCaption(String value) {
        SharedPreferences settings = getPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("caption", value);
        editor.commit();
        caption=value;
    }

    /**
     * rotation is also only read by loadPreferences and is never written by this class.
     */
    public static int getRotation() {
        return rotation;
    }


    // Ids from 1000 up refer to custom date format patterns; returns null if none matches.
    public static String formatDate(Date date, int dateTimeFormatId) {
        // For negative ids and for ids 14 through 999, no case matches and the switch has no
        // default, so an empty string is returned.
        String dateTime="";

        // Duplicate ids resolve to the first match. A fresh SimpleDateFormat is built on every
        // call, so an invalid stored pattern throws IllegalArgumentException here.
        if (dateTimeFormatId>=1000) {
            // customDateFormats must already be loaded; before loadPreferences it is null, and
            // this loop throws NullPointerException.
            for (int i=0;i<customDateFormats.size();i++)
                if (customDateFormats.get(i).getFormatId()==dateTimeFormatId) {
                    return new SimpleDateFormat(customDateFormats.get(i).getPattern(), Locale.US).format(date);
                }
            // An unknown custom id returns null, while an unknown fixed id returns an empty
            // string, so callers can get either one.
            return null;
        } else
            switch (dateTimeFormatId) {
                case 0:
                    dateTime = usDateTime24Format.format(date);
                    break;
                case 1:
                    dateTime = usDateTime12Format.format(date);
                    break;
                case 2:
                    dateTime = isoDateTime24Format.format(date);
                    break;
                case 3:
                    dateTime = isoDateTime12Format.format(date);
                    break;
                case 4:
                    dateTime = usDateFormat.format(date);
                    break;
                case 5:
                    dateTime = isoDateFormat.format(date);
                    break;
                case 6:
                    dateTime = europeanDateTimeFormat.format(date);
                    break;
                case 7:
                    dateTime = europeanMonthDateTimeFormat.format(date);
                    break;
                case 8:
                    dateTime = dayMonthNameDateFormat.format(date);
                    break;
                case 9:
                    dateTime = monthNameDateFormat.format(date);
                    break;
                case 10:
                    dateTime = time24Format.format(date);
                    break;
                case 11:
                    dateTime = time12Format.format(date);
                    break;
                case 12:
                    dateTime = usDateTime12SecFormat.format(date);
                    break;
                case 13:
                    dateTime = monthNameDateTime24Format.format(date);
                    break;
            }
        return dateTime;
    }


    public static int getVideoQuality() {
        return videoQuality;
    }

    public static void setVideoQuality(int value) {
        SharedPreferences settings = getPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("videoQuality", value);
        editor.commit();
        videoQuality=value;
    }

    public static boolean isUseBackground() {
        return useBackground;
    }

    public static void setUseBackground(boolean value) {
        SharedPreferences settings = getPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("useBackground", value);
        editor.commit();
        useBackground=value;
    }

    public static boolean isAddElapsedTime() {
        return addElapsedTime;
    }

    public static void setAddElapsedTime(boolean value) {
        SharedPreferences settings = getPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("addElapsedTime", value);
        editor.commit();
        addElapsedTime =value;
    }

    public static boolean isAddFrameCounter() {
        return addFrameCounter;
    }

    public static void setAddFrameCounter(boolean value) {
        SharedPreferences settings = getPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("addFrameCounter", value);
        editor.commit();
        addFrameCounter =value;
    }

    public static int getElapseTimePosition() {
        return elapseTimePosition;
    }

    public static void setElapseTimePosition(int value) {
        SharedPreferences settings = getPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("elapseTimePosition", value);
        editor.commit();
        elapseTimePosition =value;
    }

    public static int getFrameCounterPosition() {
        return frameCounterPosition;
    }

    public static void setFrameCounterPosition(int value) {
        SharedPreferences settings = getPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("frameCounterPosition", value);
        editor.commit();
        frameCounterPosition =value;
    }

    public static int getCaptionPosition() {
        return captionPosition;
    }

    public static void setCaptionPosition(int value) {
        SharedPreferences settings = getPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("captionPosition", value);
        editor.commit();
        captionPosition =value;
    }

    public static int getTextMargin() {
        return textMargin;
    }

    public static void setTextMargin(int value) {
        SharedPreferences settings = getPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("textMargin", value);
        editor.commit();
        textMargin =value;
    }

    /**
     * When AppConfig.audioLocked is set, this returns false without touching the stored
     * removeAudio value, so clearing the lock brings back the saved choice.
     */
    public static boolean isRemoveAudio() {
        if (AppConfig.audioLocked)
            return false;

        return removeAudio;
    }

    public static void setRemoveAudio(boolean value) {
        SharedPreferences settings = getPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("removeAudio", value);
        editor.commit();
        removeAudio=value;
    }

    /**
     * Returned as stored; the value is an empty string until a URI has been saved.
     */
    public static String getDirectoryUri() {
        return directoryUri;
    }

    public static void setDirectoryUri(String value) {
        SharedPreferences settings = getPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("directoryUri", value);
        editor.commit();
        directoryUri = value;
    }

    public static boolean isUseDirectoryUri() {
        return useDirectoryUri;
    }

    public static void setUseDirectoryUri(boolean value) {
        SharedPreferences settings = getPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("useDirectoryUri", value);
        editor.commit();
        useDirectoryUri=value;
    }
}
