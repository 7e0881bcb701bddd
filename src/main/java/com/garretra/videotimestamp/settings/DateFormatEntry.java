/*
 * Pairs an id with a SimpleDateFormat pattern. AppSettings.formatDate picks an entry by id when
 * the id is 1000 or above.
 */
package com.garretra.videotimestamp.settings;

public class DateFormatEntry {
    private int formatId;
    private String pattern;
    public int getFormatId() {
        return formatId;
    }

    public void setFormatId(int formatId) {
        this.formatId = formatId;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }
}
