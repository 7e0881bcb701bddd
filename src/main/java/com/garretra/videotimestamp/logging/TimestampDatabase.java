/*
 * Stores the app's error log, per-file video times and date-format patterns in three SQLite tables
 * of one database file, versioned so onUpgrade can add the later tables. Every query, insert and
 * delete opens its own connection through the helper, keeps it in the shared database field and
 * closes it before returning, so no method depends on another's connection staying open. Error log
 * rows travel as FileEntry objects whose label, path, uri, position and thumbPath carry tag,
 * message, timestamp, _id and filePath. Date formats travel as DateFormatEntry. Callers take ids
 * from the getNext methods before inserting.
 */
package com.garretra.videotimestamp.logging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garretra.videotimestamp.settings.DateFormatEntry;
import com.garretra.videotimestamp.settings.FileEntry;

import java.util.ArrayList;
import java.util.Hashtable;

public class TimestampDatabase extends SQLiteOpenHelper {
    private Context context;
    private SQLiteDatabase database;
    private String errorLogTable = "errorLog";
    private String videoTimeTable = "videoTime";
    private String dateFormatTableName = "dateFormatTable";

    public TimestampDatabase(Context context) {
        // Version 3 is the schema with all three tables; raising it makes SQLiteOpenHelper call
        // onUpgrade on existing files.
        super(context, "videotimestamp.db", null, 3);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only for a new database file, so it builds the full current schema; onUpgrade has
        // to create the same later tables for older files.
        db.execSQL("create table " + errorLogTable + " (_id INTEGER INTEGER PRIMARY KEY,tag TEXT,message TEXT,timestamp TEXT,filePath TEXT);");
        db.execSQL("create table " + videoTimeTable + " (filePath TEXT PRIMARY KEY,time INTEGER);");
        db.execSQL("create table " + dateFormatTableName + " (_id INTEGER PRIMARY KEY,dateFormat TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step checks only oldVersion, so a version 1 file gets both the video time and date
        // format tables in a single upgrade.
        if (oldVersion < 2) {
            db.execSQL("create table " + videoTimeTable + " (filePath TEXT PRIMARY KEY,time INTEGER);");
        }
        if (oldVersion < 3) {
            db.execSQL("create table " + dateFormatTableName + " (_id INTEGER PRIMARY KEY,dateFormat TEXT);");
        }
    }

    /**
     * Reads the distinct ids in ascending order and returns the last plus one, e.g. ids 3, 7, 9
     * give 10; an empty table gives 0.
     */
    public int getNextErrorLogId() {
        int nextId = 0;
        database = this.getReadableDatabase();
        Cursor c = database.query(true, errorLogTable, new String[]{"_id"}, null, null, null, null, "_id", null);
        if (c != null && c.getCount() > 0) {
            c.moveToLast();
            nextId = c.getInt(0);
            c.close();
            database.close();
            return ++nextId;
        }
        if (c != null) c.close();
        database.close();
        return nextId;
    }

    // Checks whether any error log entries are stored.
    public boolean hasErrorLogs() {
        ArrayList<FileEntry> errorLogs = getErrorLogs();
        if (errorLogs.size() > 0) return true;
        return false;
    }

    /**
     * Maps each stored path to its time; empty when nothing is stored. Each path has one row
     * because insertVideoTime deletes before inserting.
     */
    public Hashtable<String, Long> getVideoTimes() {
        database = this.getReadableDatabase();
        Cursor c = database.query(false, videoTimeTable, new String[]{"filePath","time"}, null, null, null, null, null, null);
        Hashtable<String, Long> vtimes=new Hashtable<String,Long>();
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            vtimes.put(c.getString(0),new Long(c.getLong(1)));
            while (c.moveToNext()) {
                vtimes.put(c.getString(0),new Long(c.getLong(1)));
            }
            c.close();
        } else if (c!=null) c.close();
        database.close();
        return vtimes;
    }

    /**
     * No ORDER BY is given, so rows come in SQLite's order; the projection order fixes which
     * cursor index feeds which FileEntry setter.
     */
    public ArrayList<FileEntry> getErrorLogs() {
        database = this.getReadableDatabase();
        Cursor c = database.query(false, errorLogTable, new String[]{"tag", "message", "timestamp","_id","filePath"}, null, null, null, null, null, null);
        ArrayList<FileEntry> logs = new ArrayList<FileEntry>();
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            FileEntry fe = new FileEntry();
            fe.setLabel(c.getString(0));
            fe.setPath(c.getString(1));
            fe.setUri(c.getString(2));
            fe.setPosition(c.getInt(3));
            fe.setThumbPath(c.getString(4));
            logs.add(fe);
            while (c.moveToNext()) {
                fe = new FileEntry();
                fe.setLabel(c.getString(0));
                fe.setPath(c.getString(1));
                fe.setUri(c.getString(2));
                fe.setPosition(c.getInt(3));
                fe.setThumbPath(c.getString(4));
                logs.add(fe);
            }
            c.close();
        } else if (c!=null) c.close();
        database.close();
        return logs;
    }

    /**
     * Uses the same field-to-column mapping getErrorLogs reads, with position as _id. Returns the
     * new row id, or -1 when SQLite rejects the row, such as on a repeated _id.
     */
    public long insertErrorLog(FileEntry fe) {
        long result = -1;
        ContentValues values = new ContentValues();
        database = this.getWritableDatabase();
        values.put("_id", fe.getPosition());
        values.put("tag", fe.getLabel());
        values.put("message", fe.getPath());
        values.put("timestamp", fe.getUri());
        values.put("filePath", fe.getThumbPath());
        result = database.insert(errorLogTable, null, values);
        database.close();
        return result;
    }

    /**
     * The delete runs on its own connection and closes it before this insert opens another, so a
     * path already stored is replaced rather than colliding on the key.
     */
    public long insertVideoTime(String filePath,long time) {
        deleteVideoTime(filePath);
        long result = -1;
        ContentValues values = new ContentValues();
        database = this.getWritableDatabase();
        values.put("filePath", filePath);
        values.put("time", time);
        result = database.insert(videoTimeTable, null, values);
        database.close();
        return result;
    }
    
    public ArrayList<DateFormatEntry> getDateFormats() {
        database = this.getReadableDatabase();
        Cursor c = database.query(true, dateFormatTableName, new String[]{"_id", "dateFormat"}, null, null, null, null, "_id ASC", null);
        ArrayList<DateFormatEntry> dates = new ArrayList<DateFormatEntry>();
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            DateFormatEntry df = new DateFormatEntry();
    		df.setFormatId(c.getInt(0));
    		df.setPattern(c.getString(1));
    		dates.add(df);
            while (c.moveToNext()) {
                df = new DateFormatEntry();
        		df.setFormatId(c.getInt(0));
        		df.setPattern(c.getString(1));
        		dates.add(df);
            }
            c.close();
        } else if (c!=null) c.close();
        database.close();
        return dates;
    }

    /**
     * Same max-plus-one rule as getNextErrorLogId, but an empty table starts at 1000: the first
     * pattern gets 1000, the next 1001.
     */
    public int getNextDateFormatId() {
        int nextId = 1000;
        database = this.getReadableDatabase();
        Cursor c = database.query(true, dateFormatTableName, new String[]{"_id"}, null, null, null, null, "_id", null);
        if (c != null && c.getCount() > 0) {
            c.moveToLast();
            nextId = c.getInt(0);
            c.close();
            database.close();
            return ++nextId;
        }
        if (c != null) c.close();
        database.close();
        return nextId;
    }

    public long insertDateFormat(DateFormatEntry df) {
        long result = -1;
        database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("_id", df.getFormatId());
        values.put("dateFormat", df.getPattern());
        result = database.insert(dateFormatTableName, null, values);
        database.close();
        return result;
    }

    public int deleteErrorLog(int id) {
        database = this.getWritableDatabase();
        // Returns the number of rows removed, 0 when no row has that id.
        int count = database.delete(errorLogTable, "_id=" + id, null);
        database.close();
        return count;
    }

    public int deleteVideoTime(String filePath) {
        database = this.getWritableDatabase();
        // The path is bound as a parameter, so quotes in it need no escaping.
        int count = database.delete(videoTimeTable, "filePath=?", new String[]{String.valueOf(filePath)});
        database.close();
        return count;
    }
}
