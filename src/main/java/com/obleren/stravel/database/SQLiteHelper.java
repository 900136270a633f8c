/*
 * Creates and versions the app's SQLite file stravel.db with four tables: Journey, Badge, Goal and
 * FailedJourney. Android calls onCreate the first time the database is opened on a device. It
 * calls onUpgrade when the stored version is below DATABASE_VERSION, and onUpgrade drops every
 * table and rebuilds them through onCreate, so any version bump erases all stored rows.
 */
package com.obleren.stravel.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SQLiteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "stravel.db";
    private static final int DATABASE_VERSION = 4;

    private static final String JOURNEY_CREATE = "CREATE TABLE Journey (Id INTEGER PRIMARY KEY AUTOINCREMENT,Date TEXT,Distance TEXT,BikeMiles TEXT);";

    private static final String BADGE_CREATE = "CREATE TABLE Badge (Id INTEGER PRIMARY KEY AUTOINCREMENT,Title TEXT,Description TEXT,ImageUrl TEXT,Progress Integer,Earned Integer,EarnedDate TEXT);";
    private static final String GOAL_CREATE = "CREATE TABLE Goal (Id INTEGER PRIMARY KEY AUTOINCREMENT,Title TEXT,Description TEXT,Target TEXT,Progress Integer);";

    private static final String FAILED_JOURNEY_CREATE = "CREATE TABLE FailedJourney (Id INTEGER PRIMARY KEY AUTOINCREMENT,Distance TEXT,StartPoint TEXT,EndPoint TEXT,Type TEXT,Method TEXT);";

    /**
     * Kept only so onCreate can delete files from the app's private file storage; opening the
     * database itself does not use it.
     */
    private Context context;

    public SQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(JOURNEY_CREATE);
        db.execSQL(BADGE_CREATE);
        db.execSQL(GOAL_CREATE);
        db.execSQL(FAILED_JOURNEY_CREATE);

        // Removes two files from private storage whenever the schema is built. deleteFile just
        // returns false when a file is absent, and because onUpgrade ends in onCreate, an upgrade
        // removes them too.
        context.deleteFile("journeys.data");
        context.deleteFile("gpsdata.data");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(SQLiteHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS Journey");
        db.execSQL("DROP TABLE IF EXISTS Badge");
        db.execSQL("DROP TABLE IF EXISTS Goal");
        db.execSQL("DROP TABLE IF EXISTS FailedJourney");

        onCreate(db);
    }

}
