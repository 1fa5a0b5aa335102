/*
 * Keeps the app's local SQLite store in three tables: credentials, activities and images.
 * Activities hold patient identity, start and end dates, duration, type, notes and three integer
 * flags; images hold text-encoded image data keyed by activity id. Each insert, update and delete
 * helper opens the database on its own, and each read builds Activity, Credentials or Image
 * objects from a cursor. The isSync flag drives syncing: getAllData gathers the credentials plus
 * every unsynced activity with its images, and updateActivitySync sets the flag on every row. A
 * schema change is handled by dropping and recreating all three tables.
 */
package it.valremex.vivisol.vivisol.SQLite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import it.valremex.vivisol.vivisol.object.Activity;
import it.valremex.vivisol.vivisol.object.Credentials;
import it.valremex.vivisol.vivisol.object.Image;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Every public method gets its database handle from SQLiteOpenHelper, so callers need only
 * construct the helper with a Context. The first call creates or upgrades the file through
 * onCreate or onUpgrade.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Name of the database file in the app's private storage; changing it starts a new, empty
     * database.
     */
    public static final String DATABASE_NAME = "Vivisol.db";
    //Table credentials
    public static final String CREDENTIALS_TABLE_NAME = "credentials";
    /**
     * These column names are shared by the schema in onCreate and by every query. Renaming one
     * changes the stored schema, and installed databases only pick that up after a version bump in
     * the constructor.
     */
    public static final String CREDENTIALS_COLUMN_ID = "id";
    public static final String CREDENTIALS_COLUMN_SURNAME = "surname";
    public static final String CREDENTIALS_COLUMN_NAME = "name";
    public static final String CREDENTIALS_COLUMN_IDROLE = "idRole";
    public static final String CREDENTIALS_COLUMN_EMAIL = "email";
    public static final String CREDENTIALS_COLUMN_IMEI = "imei";
    //Table activities
    public static final String ACTIVITIES_TABLE_NAME = "activities";
    public static final String ACTIVITIES_COLUMN_ID = "id";
    public static final String ACTIVITIES_COLUMN_SURNAME = "surname";
    public static final String ACTIVITIES_COLUMN_NAME = "name";
    public static final String ACTIVITIES_COLUMN_CITY = "city";
    public static final String ACTIVITIES_COLUMN_FISCALCODE = "fiscalCode";
    public static final String ACTIVITIES_COLUMN_STARTDATE = "startDate";
    public static final String ACTIVITIES_COLUMN_ENDDATE = "endDate";
    public static final String ACTIVITIES_COLUMN_DURATION = "duration";
    public static final String ACTIVITIES_COLUMN_TYPE = "type";
    public static final String ACTIVITIES_COLUMN_NOTES = "notes";
    /**
     * Integer 0/1 flag. getPatients, getPatientsName and getAllDataActivitiesGroupByFiscalCode
     * read only rows where it is 0, and deleteNotBeepedActivities removes rows where it is 1.
     */
    public static final String ACTIVITIES_COLUMN_FISCALCODEMODIFIED = "isFiscalCodeModified";
    public static final String ACTIVITIES_COLUMN_DURATIONMODIFIED = "isDurationModified";
    /**
     * Integer 0/1 flag, written as 0 on insert and set to 1 on all rows by updateActivitySync.
     * getActivitiesNumber and getAllDataActivities read only rows where it is 0.
     */
    public static final String ACTIVITIES_COLUMN_SYNC = "isSync";
    //Table images
    public static final String IMAGES_TABLE_NAME = "images";
    public static final String IMAGES_COLUMN_ID = "id";
    public static final String IMAGES_COLUMN_IDACTIVITY = "idActivity";
    /**
     * Image data is stored as TEXT, so the caller passes it already encoded as a string.
     */
    public static final String IMAGES_COLUMN_IMAGEBYTE = "imageByte";

    public DBHelper(Context context) {

        // Schema version 4; raising it makes onUpgrade run on existing installs, which drops every
        // table.
        super(context, DATABASE_NAME, null, 4);
    }

    @Override

    public void onCreate(SQLiteDatabase db) {
        // The credentials id is INTEGER PRIMARY KEY, an alias of SQLite's rowid, so
        // insertCredentials leaves it out and SQLite assigns it.
        String CREATE_TABLE_CREDENTIALS = "CREATE TABLE " + CREDENTIALS_TABLE_NAME + " (" +
                CREDENTIALS_COLUMN_ID + " INTEGER PRIMARY KEY," +
                CREDENTIALS_COLUMN_NAME + " TEXT NOT NULL," +
                CREDENTIALS_COLUMN_SURNAME + " TEXT NOT NULL," +
                CREDENTIALS_COLUMN_IDROLE + " INTEGER NOT NULL," +
                CREDENTIALS_COLUMN_EMAIL + " TEXT NOT NULL," +
                CREDENTIALS_COLUMN_IMEI + " TEXT NOT NULL" +
                ");";
        db.execSQL(CREATE_TABLE_CREDENTIALS);
        // AUTOINCREMENT stops activity ids from being reused after deletes, so an id stored in
        // images.idActivity cannot later point to a different activity.
        String CREATE_TABLE_ACTIVITIES = "CREATE TABLE " + ACTIVITIES_TABLE_NAME + " ("
                + ACTIVITIES_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                ACTIVITIES_COLUMN_SURNAME + " TEXT NOT NULL," +
                ACTIVITIES_COLUMN_NAME + " TEXT NOT NULL," +
                ACTIVITIES_COLUMN_CITY + " TEXT NOT NULL," +
                ACTIVITIES_COLUMN_FISCALCODE + " TEXT NOT NULL," +
                ACTIVITIES_COLUMN_STARTDATE + " TEXT NOT NULL," +
                ACTIVITIES_COLUMN_ENDDATE + " TEXT," +
                ACTIVITIES_COLUMN_DURATION + " TEXT NOT NULL," +
                ACTIVITIES_COLUMN_TYPE + " TEXT NOT NULL," +
                ACTIVITIES_COLUMN_NOTES + " TEXT," +
                ACTIVITIES_COLUMN_FISCALCODEMODIFIED + " INTEGER," +
                ACTIVITIES_COLUMN_DURATIONMODIFIED + " INTEGER," +
                ACTIVITIES_COLUMN_SYNC + " INTEGER" +
                ");";
        db.execSQL(CREATE_TABLE_ACTIVITIES);
        // idActivity carries no foreign key constraint, so deleting an activity leaves its images
        // in place; removing them needs deleteImages(idActivity).
        String CREATE_TABLE_IMAGES = "CREATE TABLE " + IMAGES_TABLE_NAME + " ("
                + IMAGES_COLUMN_ID + " INTEGER PRIMARY KEY," +
                IMAGES_COLUMN_IDACTIVITY + " INTEGER NOT NULL," +
                IMAGES_COLUMN_IMAGEBYTE + " TEXT NOT NULL" +
                ");";
        db.execSQL(CREATE_TABLE_IMAGES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Any upgrade discards all stored data, unsynced activities included, because the tables
        // are dropped rather than migrated.
        if (newVersion > oldVersion) {
            // Images are dropped first and credentials last; with IF EXISTS each statement also
            // succeeds when the table is absent.
            db.execSQL("DROP TABLE IF EXISTS " + IMAGES_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + ACTIVITIES_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + CREDENTIALS_TABLE_NAME);
            // Recreating through onCreate keeps a single schema definition for both fresh installs
            // and upgrades.
            onCreate(db);
        }
    }

    /**
     * Returns true whatever insert returns; the new row id, or -1, is discarded.
     */
    public boolean
    insertCredentials(String name, String surname, String email, int idRole, String imei) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(CREDENTIALS_COLUMN_NAME, name);
        contentValues.put(CREDENTIALS_COLUMN_SURNAME, surname);
        contentValues.put(CREDENTIALS_COLUMN_EMAIL, email);
        contentValues.put(CREDENTIALS_COLUMN_IDROLE, idRole);
        contentValues.put(CREDENTIALS_COLUMN_IMEI, imei);
        db.insert(CREDENTIALS_TABLE_NAME, null, contentValues);
        // Closing here means the next call reopens the database through getWritableDatabase or
        // getReadableDatabase.
        db.close();
        return true;
    }

    /**
     * Returns true when at least one activity row already has this fiscal code; moveToFirst is
     * false on an empty result.
     */
    public boolean isFiscalcode(String fcode) {
        boolean hasObject = false;
        SQLiteDatabase db = this.getReadableDatabase();
        // sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so O'X
        // becomes 'O''X' before it is spliced into the query.
        String query = "SELECT * FROM " + ACTIVITIES_TABLE_NAME + " WHERE " + ACTIVITIES_COLUMN_FISCALCODE + " = " + (DatabaseUtils.sqlEscapeString(fcode));
        Cursor res = db.rawQuery(query, null);
        if (res.moveToFirst()) {
            hasObject = true;
        }
        res.close();
        db.close();
        return hasObject;
    }

    /**
     * Inserts a new activity row whether or not the fiscal code already exists; the lookup only
     * decides what is stored in isFiscalCodeModified. Both branches store isSync as 0, so the new
     * row counts as unsynced. Always returns true.
     */
    public boolean
    insertActivity(String surname, String name, String city, String fiscalCode,
                   String startDate, String endDate, String duration,
                   String type, String notes, int isCFModified, int isDurationModified) {

        // isFiscalcode opens and closes its own handle, so the write handle is taken only after it
        // returns.
        if (isFiscalcode(fiscalCode)) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(ACTIVITIES_COLUMN_SURNAME, surname);
            contentValues.put(ACTIVITIES_COLUMN_NAME, name);
            contentValues.put(ACTIVITIES_COLUMN_CITY, city);
            contentValues.put(ACTIVITIES_COLUMN_FISCALCODE, fiscalCode);
            contentValues.put(ACTIVITIES_COLUMN_STARTDATE, startDate);
            contentValues.put(ACTIVITIES_COLUMN_ENDDATE, endDate);
            contentValues.put(ACTIVITIES_COLUMN_DURATION, duration);
            contentValues.put(ACTIVITIES_COLUMN_TYPE, type);
            contentValues.put(ACTIVITIES_COLUMN_NOTES, notes);
            contentValues.put(ACTIVITIES_COLUMN_DURATIONMODIFIED, isDurationModified);
            // When the fiscal code already exists, the flag is stored as 0 whatever isCFModified
            // holds, so the row stays visible to the queries that filter on isFiscalCodeModified =
            // 0.
            contentValues.put(ACTIVITIES_COLUMN_FISCALCODEMODIFIED, 0);
            contentValues.put(ACTIVITIES_COLUMN_SYNC, 0);
            db.insert(ACTIVITIES_TABLE_NAME, null, contentValues);
            db.close();
        } else {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(ACTIVITIES_COLUMN_SURNAME, surname);
            contentValues.put(ACTIVITIES_COLUMN_NAME, name);
            contentValues.put(ACTIVITIES_COLUMN_CITY, city);
            contentValues.put(ACTIVITIES_COLUMN_FISCALCODE, fiscalCode);
            contentValues.put(ACTIVITIES_COLUMN_STARTDATE, startDate);
            contentValues.put(ACTIVITIES_COLUMN_ENDDATE, endDate);
            contentValues.put(ACTIVITIES_COLUMN_DURATION, duration);
            contentValues.put(ACTIVITIES_COLUMN_TYPE, type);
            contentValues.put(ACTIVITIES_COLUMN_NOTES, notes);
            contentValues.put(ACTIVITIES_COLUMN_DURATIONMODIFIED, isDurationModified);
            // Only a code not seen before keeps the caller's isCFModified. With a value of 1, the
            // row is left out of the patient lookups and is removed by deleteNotBeepedActivities.
            contentValues.put(ACTIVITIES_COLUMN_FISCALCODEMODIFIED, isCFModified);
            contentValues.put(ACTIVITIES_COLUMN_SYNC, 0);
            db.insert(ACTIVITIES_TABLE_NAME, null, contentValues);
            db.close();
        }
        return true;
    }

    /**
     * Returns false instead of throwing when the insert fails. insertOrThrow raises the
     * SQLException that plain insert would swallow, so a NOT NULL violation from a null imageByte
     * reaches the catch and is logged.
     */
    public boolean
    insertImage(int idActivity, String imageByte) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(IMAGES_COLUMN_IDACTIVITY, idActivity);
            contentValues.put(IMAGES_COLUMN_IMAGEBYTE, imageByte);
            db.insertOrThrow(IMAGES_TABLE_NAME, null, contentValues);
            db.close();
            return true;
        } catch (Exception e) {
            Log.e("it.valremex.vivisol", e.getMessage());
            return false;
        }

    }

    /**
     * Overwrites endDate, duration and notes on the row with this id. Returns true however many
     * rows matched, zero included. A null id throws NullPointerException when it is unboxed for
     * Integer.toString.
     */
    public boolean
    updateActivity(Integer id, String endDate, String duration, String notes) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(ACTIVITIES_COLUMN_ENDDATE, endDate);
        contentValues.put(ACTIVITIES_COLUMN_DURATION, duration);
        contentValues.put(ACTIVITIES_COLUMN_NOTES, notes);

        db.update(ACTIVITIES_TABLE_NAME, contentValues, ACTIVITIES_COLUMN_ID + " = ? ", new String[]{Integer.toString(id)});
        return true;
    }

    /**
     * Also sets isDurationModified to 1, a flag that getAllDataActivities passes on; endDate is
     * left unchanged.
     */
    public boolean
    updateDurationActivity(Integer id, String duration, String notes) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(ACTIVITIES_COLUMN_DURATION, duration);
        contentValues.put(ACTIVITIES_COLUMN_NOTES, notes);
        contentValues.put(ACTIVITIES_COLUMN_DURATIONMODIFIED, 1);

        db.update(ACTIVITIES_TABLE_NAME, contentValues, ACTIVITIES_COLUMN_ID + " = ? ", new String[]{Integer.toString(id)});
        return true;
    }

    /**
     * Marks every activity as synced, whether or not it was part of the last getAllData result, so
     * activities inserted after that read are marked too.
     */
    public boolean
    updateActivitySync() {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(ACTIVITIES_COLUMN_SYNC, 1);

        // An empty where clause makes SQLiteDatabase.update apply to every row.
        db.update(ACTIVITIES_TABLE_NAME, contentValues, "", new String[]{});
        return true;
    }

    /**
     * Returns the number of rows deleted, which is 0 when no credentials row has this id.
     */
    public Integer
    deleteCredentials(Integer id) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(CREDENTIALS_TABLE_NAME, CREDENTIALS_COLUMN_ID + " = ? ", new String[]{Integer.toString(id)});
    }

    public Integer
    deleteActivity(Integer id) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(ACTIVITIES_TABLE_NAME, ACTIVITIES_COLUMN_ID + " = ? ", new String[]{Integer.toString(id)});
    }

    /**
     * Removes every image stored for one activity and returns how many were removed.
     */
    public Integer
    deleteImages(Integer idActivity) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(IMAGES_TABLE_NAME, IMAGES_COLUMN_IDACTIVITY + " = ? ", new String[]{Integer.toString(idActivity)});
    }

    /**
     * The empty where clause deletes every image; returns the count.
     */
    public Integer
    deleteImages() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(IMAGES_TABLE_NAME, "", new String[]{});
    }

    /**
     * Deletes every activity row but not the images, which need a separate deleteImages() call.
     */
    public Integer
    deleteActivities() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(ACTIVITIES_TABLE_NAME, "", new String[]{});
    }

    /**
     * Deletes only rows whose isFiscalCodeModified flag is 1, whatever their sync state.
     */
    public Integer
    deleteNotBeepedActivities() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(ACTIVITIES_TABLE_NAME, ACTIVITIES_COLUMN_FISCALCODEMODIFIED + " = 1", new String[]{});
    }

    /**
     * Returns the email of every credentials row in cursor order, one entry per row even when
     * emails repeat.
     */
    public ArrayList<String> getAllContacts() {
        ArrayList<String> array_list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("SELECT * FROM " + CREDENTIALS_TABLE_NAME, null);
        while (res.moveToNext()) {
            array_list.add(res.getString(res.getColumnIndex(CREDENTIALS_COLUMN_EMAIL)));
        }
        res.close();
        return array_list;
    }

    /**
     * Fills only id, fiscal code, start date, duration, type, notes and isSync; name, surname,
     * city and end date stay unset on each Activity.
     */
    public ArrayList<Activity> getAllActivities() {
        ArrayList<Activity> array_list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // datetime() parses the stored text. A startDate SQLite cannot read yields NULL, and NULLs
        // sort after all other rows in DESC order.
        Cursor res = db.rawQuery("SELECT * FROM " + ACTIVITIES_TABLE_NAME + " ORDER BY datetime(" + ACTIVITIES_COLUMN_STARTDATE + ") DESC", null);
        while (res.moveToNext()) {
            Activity activity = new Activity();
            activity.setId(res.getInt(res.getColumnIndex(ACTIVITIES_COLUMN_ID)));
            activity.setFiscalCode(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_FISCALCODE)));
            activity.setStartDate(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_STARTDATE)));
            activity.setDuration(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_DURATION)));
            activity.setType(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_TYPE)));
            activity.setNotes(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_NOTES)));
            activity.setIsSync(res.getInt(res.getColumnIndex(ACTIVITIES_COLUMN_SYNC)));
            array_list.add(activity);
        }
        res.close();
        return array_list;
    }

    /**
     * Returns the ids of activities whose startDate falls before the moment 45 days ago.
     */
    public ArrayList<Integer> getOldActivities() {
        ArrayList<Integer> ids = new ArrayList<>();
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        // Calendar subtracts whole days and keeps the time of day, so a call at 10:30 gives a
        // cutoff of 10:30 forty-five days earlier.
        c.add(Calendar.DATE, -45);

        // The cutoff is formatted in the default locale and time zone. The comparison only means
        // "earlier" if stored startDate values use the same yyyy-MM-dd HH:mm local-time text.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Date resultDate = new Date(c.getTimeInMillis());
        String resultDateString = sdf.format(resultDate);
        SQLiteDatabase db = this.getReadableDatabase();
        // This is a string comparison. It follows chronological order only because the
        // fixed-width, zero-padded pattern puts the most significant field first; a value stored
        // with seconds or different separators compares by characters, not by time.
        Cursor res = db.rawQuery("SELECT id FROM " + ACTIVITIES_TABLE_NAME + " WHERE startDate < '" + resultDateString + "'", null);
        while (res.moveToNext()) {
            ids.add(res.getInt(res.getColumnIndex(ACTIVITIES_COLUMN_ID)));
        }
        res.close();
        return ids;
    }

    /**
     * Returns surnames only, one entry for each distinct surname and name pair among rows with
     * isFiscalCodeModified = 0. Two patients who share a surname produce that surname twice.
     */
    public ArrayList<String> getPatients() {
        ArrayList<String> patients = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select surname, name from activities where isFiscalCodeModified = 0 group by surname, name", null);
        while (res.moveToNext()) {
            patients.add(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_SURNAME)));
        }
        res.close();
        return patients;
    }

    public ArrayList<String> getPatientsName() {
        ArrayList<String> names = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // DISTINCT applies to name alone, so this list does not line up index by index with
        // getPatients.
        Cursor res = db.rawQuery("select distinct name from activities where isFiscalCodeModified = 0", null);
        while (res.moveToNext()) {
            names.add(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_NAME)));
        }
        res.close();
        return names;
    }

    /**
     * Returns a new, empty Activity when no row has this id; because id is the primary key, at
     * most one row can match. The end date and the two modified flags are not copied.
     */
    public Activity getActivity(int id) {
        Activity activity = new Activity();
        SQLiteDatabase db = this.getReadableDatabase();
        // id is an int, so concatenating it into the query cannot add SQL text.
        Cursor res = db.rawQuery("SELECT  * FROM " + ACTIVITIES_TABLE_NAME + " WHERE " + ACTIVITIES_COLUMN_ID + " =" + id, null);
        while (res.moveToNext()) {
            activity.setId(res.getInt(res.getColumnIndex(ACTIVITIES_COLUMN_ID)));
            activity.setFiscalCode(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_FISCALCODE)));
            activity.setName(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_NAME)));
            activity.setSurname(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_SURNAME)));
            activity.setCity(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_CITY)));
            activity.setStartDate(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_STARTDATE)));
            activity.setDuration(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_DURATION)));
            activity.setType(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_TYPE)));
            activity.setNotes(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_NOTES)));
            activity.setIsSync(res.getInt(res.getColumnIndex(ACTIVITIES_COLUMN_SYNC)));
        }
        res.close();
        return activity;
    }

    /**
     * Picks the newest row for the fiscal code, the one with the highest id. With no match, the
     * freshly constructed Activity is returned unchanged.
     */
    public Activity getActivityByFiscalCode(String fcode) {
        Activity activity = new Activity();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("SELECT * FROM " + ACTIVITIES_TABLE_NAME + " WHERE " + ACTIVITIES_COLUMN_FISCALCODE + " = " + (DatabaseUtils.sqlEscapeString(fcode)) + " order by " + ACTIVITIES_COLUMN_ID + " desc limit 1", null);
        while (res.moveToNext()) {
            activity.setId(res.getInt(res.getColumnIndex(ACTIVITIES_COLUMN_ID)));
            activity.setFiscalCode(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_FISCALCODE)));
            activity.setName(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_NAME)));
            activity.setSurname(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_SURNAME)));
            activity.setCity(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_CITY)));
            activity.setStartDate(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_STARTDATE)));
            activity.setDuration(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_DURATION)));
            activity.setType(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_TYPE)));
            activity.setNotes(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_NOTES)));
            activity.setIsSync(res.getInt(res.getColumnIndex(ACTIVITIES_COLUMN_SYNC)));
        }
        res.close();
        return activity;
    }

    /**
     * Works like getActivityByFiscalCode but matches the surname. With SQLite's default BINARY
     * collation the match is exact, case included.
     */
    public Activity getActivityBySurname(String surname) {
        Activity activity = new Activity();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + ACTIVITIES_TABLE_NAME + " WHERE " + ACTIVITIES_COLUMN_SURNAME + " = " + (DatabaseUtils.sqlEscapeString(surname)) + " order by " + ACTIVITIES_COLUMN_ID + " desc limit 1";
        Cursor res = db.rawQuery(query, null);
        while (res.moveToNext()) {
            activity.setId(res.getInt(res.getColumnIndex(ACTIVITIES_COLUMN_ID)));
            activity.setFiscalCode(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_FISCALCODE)));
            activity.setName(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_NAME)));
            activity.setSurname(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_SURNAME)));
            activity.setCity(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_CITY)));
            activity.setStartDate(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_STARTDATE)));
            activity.setDuration(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_DURATION)));
            activity.setType(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_TYPE)));
            activity.setNotes(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_NOTES)));
            activity.setIsSync(res.getInt(res.getColumnIndex(ACTIVITIES_COLUMN_SYNC)));
        }
        res.close();
        return activity;
    }

    /**
     * Matches by name, with the highest id winning. A name shared by different patients returns
     * whichever of them was inserted last.
     */
    public Activity getActivityByName(String name) {
        Activity activity = new Activity();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("SELECT * FROM " + ACTIVITIES_TABLE_NAME + " WHERE " + ACTIVITIES_COLUMN_NAME + " = " + (DatabaseUtils.sqlEscapeString(name)) + " order by " + ACTIVITIES_COLUMN_ID + " desc limit 1", null);
        while (res.moveToNext()) {
            activity.setId(res.getInt(res.getColumnIndex(ACTIVITIES_COLUMN_ID)));
            activity.setFiscalCode(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_FISCALCODE)));
            activity.setName(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_NAME)));
            activity.setSurname(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_SURNAME)));
            activity.setCity(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_CITY)));
            activity.setStartDate(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_STARTDATE)));
            activity.setDuration(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_DURATION)));
            activity.setType(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_TYPE)));
            activity.setNotes(res.getString(res.getColumnIndex(ACTIVITIES_COLUMN_NOTES)));
            activity.setIsSync(res.getInt(res.getColumnIndex(ACTIVITIES_COLUMN_SYNC)));
        }
        res.close();
        return activity;
    }

    /**
     * Returns the duration text of the activity, or an empty string when no row has the id.
     */
    public String getActivityDuration(int id) {
        String duration = "";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query(ACTIVITIES_TABLE_NAME, new String[]{ACTIVITIES_COLUMN_DURATION},
                ACTIVITIES_COLUMN_ID + "=?",
                new String[]{Integer.toString(id)}, null, null, null);
        while (c.moveToNext()) {
            duration = c.getString(c.getColumnIndex(ACTIVITIES_COLUMN_DURATION));
        }
        c.close();
        return duration;
    }

    /**
     * Returns an empty string when no row has this id. endDate is the one date column allowed to
     * be NULL, and updateActivity fills it later.
     */
    public String getActivityEndDate(int id) {
        String endDate = "";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query(ACTIVITIES_TABLE_NAME, new String[]{ACTIVITIES_COLUMN_ENDDATE},
                ACTIVITIES_COLUMN_ID + "=?",
                new String[]{Integer.toString(id)}, null, null, null);
        while (c.moveToNext()) {
            endDate = c.getString(c.getColumnIndex(ACTIVITIES_COLUMN_ENDDATE));
        }
        c.close();
        return endDate;
    }

    /**
     * idRole is an INTEGER column read with getString, so SQLite returns its text form; a stored 2
     * becomes "2".
     */
    public ArrayList<Credentials> getCredentials() {
        ArrayList<Credentials> array_list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("SELECT * FROM " + CREDENTIALS_TABLE_NAME, null);
        while (res.moveToNext()) {
            Credentials c = new Credentials();
            c.setId(res.getInt(res.getColumnIndex(CREDENTIALS_COLUMN_ID)));
            c.setSurname(res.getString(res.getColumnIndex(CREDENTIALS_COLUMN_SURNAME)));
            c.setEmail(res.getString(res.getColumnIndex(CREDENTIALS_COLUMN_EMAIL)));
            c.setImei(res.getString(res.getColumnIndex(CREDENTIALS_COLUMN_IMEI)));
            c.setName(res.getString(res.getColumnIndex(CREDENTIALS_COLUMN_NAME)));
            c.setRole(res.getString(res.getColumnIndex(CREDENTIALS_COLUMN_IDROLE)));
            array_list.add(c);
        }
        res.close();
        return array_list;
    }

    /**
     * Scans every credentials row and keeps the role of the last one in cursor order; returns -1
     * when the table is empty.
     */
    public int getRoleId() {
        int id = -1;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query(CREDENTIALS_TABLE_NAME, new String[]{CREDENTIALS_COLUMN_IDROLE},
                null, null, null, null, null);
        while (c.moveToNext()) {
            id = c.getInt(c.getColumnIndex(CREDENTIALS_COLUMN_IDROLE));
        }
        c.close();
        return id;
    }

    /**
     * Counts only unsynced activities. A count aggregate always returns exactly one row, so the
     * loop runs once and a result of 0 is a real count.
     */
    public int getActivitiesNumber() {
        int numberOfActivities = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("select count(" + ACTIVITIES_COLUMN_ID + ") as numOfActivities from " + ACTIVITIES_TABLE_NAME + " where " + ACTIVITIES_COLUMN_SYNC + " = 0", null);
        while (c.moveToNext())
            numberOfActivities = c.getInt(c.getColumnIndex("numOfActivities"));
        c.close();
        return numberOfActivities;
    }

    /**
     * Number of images saved for one activity; the id is passed as a bound argument rather than
     * spliced into the SQL.
     */
    public int getImageNumber(int id) {
        int numberOfImages = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("select count(" + IMAGES_COLUMN_ID + ") as numOfImages from " + IMAGES_TABLE_NAME + " where " + IMAGES_COLUMN_IDACTIVITY + " = ?", new String[]{Integer.toString(id)});
        while (c.moveToNext())
            numberOfImages = c.getInt(c.getColumnIndex("numOfImages"));
        c.close();
        return numberOfImages;
    }

    /**
     * Highest activity id currently stored. With AUTOINCREMENT this is the newest row that still
     * exists; if that row has been deleted, the maximum falls back to an older id.
     */
    public int getLastRowId() {
        int lastId = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT MAX(" + ACTIVITIES_COLUMN_ID + ") as id FROM " + ACTIVITIES_TABLE_NAME + " LIMIT 1", null);
        while (c.moveToNext()) {
            lastId = c.getInt(c.getColumnIndex("id"));
        }
        c.close();
        return lastId;
    }

    /**
     * Builds the sync payload: the credential fields of the last credentials row, without its id,
     * plus every unsynced activity with its images.
     */
    public Credentials getAllData() {
        Credentials credentials = new Credentials();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("select * from " + CREDENTIALS_TABLE_NAME, null);
        while (c.moveToNext()) {
            credentials.setEmail(c.getString(c.getColumnIndex(CREDENTIALS_COLUMN_EMAIL)));
            credentials.setName(c.getString(c.getColumnIndex(CREDENTIALS_COLUMN_NAME)));
            credentials.setSurname(c.getString(c.getColumnIndex(CREDENTIALS_COLUMN_SURNAME)));
            credentials.setImei(c.getString(c.getColumnIndex(CREDENTIALS_COLUMN_IMEI)));
            credentials.setRole(c.getString(c.getColumnIndex(CREDENTIALS_COLUMN_IDROLE)));

        }
        c.close();
        // The credentials cursor is closed first, so the activity and image queries run on their
        // own cursors.
        credentials.setActivities(getAllDataActivities());
        return credentials;
    }

    /**
     * Reads each unsynced activity with every column except isSync, newest start first, and
     * attaches its images.
     */
    public ArrayList<Activity> getAllDataActivities() {
        ArrayList<Activity> array_list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM " + ACTIVITIES_TABLE_NAME + " where " + ACTIVITIES_COLUMN_SYNC + " = 0 ORDER BY datetime(" + ACTIVITIES_COLUMN_STARTDATE + ") DESC ", null);
        while (c.moveToNext()) {
            Activity activity = new Activity();
            activity.setId(c.getInt(c.getColumnIndex(ACTIVITIES_COLUMN_ID)));
            activity.setCity(c.getString(c.getColumnIndex(ACTIVITIES_COLUMN_CITY)));
            activity.setFiscalCode(c.getString(c.getColumnIndex(ACTIVITIES_COLUMN_FISCALCODE)));
            activity.setStartDate(c.getString(c.getColumnIndex(ACTIVITIES_COLUMN_STARTDATE)));
            activity.setDuration(c.getString(c.getColumnIndex(ACTIVITIES_COLUMN_DURATION)));
            activity.setType(c.getString(c.getColumnIndex(ACTIVITIES_COLUMN_TYPE)));
            activity.setEndDate(c.getString(c.getColumnIndex(ACTIVITIES_COLUMN_ENDDATE)));
            activity.setName(c.getString(c.getColumnIndex(ACTIVITIES_COLUMN_NAME)));
            activity.setSurname(c.getString(c.getColumnIndex(ACTIVITIES_COLUMN_SURNAME)));
            activity.setNotes(c.getString(c.getColumnIndex(ACTIVITIES_COLUMN_NOTES)));
            activity.setIsDurationModified(c.getInt(c.getColumnIndex(ACTIVITIES_COLUMN_DURATIONMODIFIED)));
            activity.setIsFiscalCodeModified(c.getInt(c.getColumnIndex(ACTIVITIES_COLUMN_FISCALCODEMODIFIED)));
            array_list.add(activity);
        }
        c.close();
        // Images are loaded only after the activity cursor is closed, one query per activity, so n
        // activities cost n + 1 queries.
        for (Activity a : array_list) {
            a.setImages(getAllDataImages(a.getId()));
        }
        return array_list;
    }

    /**
     * Returns one row per fiscal code among rows with isFiscalCodeModified = 0. SQLite takes the
     * non-grouped columns from one row of each group without fixing which, so the id, dates and
     * images may belong to any activity with that code.
     */
    public ArrayList<Activity> getAllDataActivitiesGroupByFiscalCode() {
        ArrayList<Activity> array_list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM " + ACTIVITIES_TABLE_NAME + " where " + ACTIVITIES_COLUMN_FISCALCODEMODIFIED + " = 0" + " group by " + ACTIVITIES_COLUMN_FISCALCODE, null);
        while (c.moveToNext()) {
            Activity activity = new Activity();
            activity.setId(c.getInt(c.getColumnIndex(ACTIVITIES_COLUMN_ID)));
            activity.setCity(c.getString(c.getColumnIndex(ACTIVITIES_COLUMN_CITY)));
            activity.setFiscalCode(c.getString(c.getColumnIndex(ACTIVITIES_COLUMN_FISCALCODE)));
            activity.setStartDate(c.getString(c.getColumnIndex(ACTIVITIES_COLUMN_STARTDATE)));
            activity.setDuration(c.getString(c.getColumnIndex(ACTIVITIES_COLUMN_DURATION)));
            activity.setType(c.getString(c.getColumnIndex(ACTIVITIES_COLUMN_TYPE)));
            activity.setEndDate(c.getString(c.getColumnIndex(ACTIVITIES_COLUMN_ENDDATE)));
            activity.setName(c.getString(c.getColumnIndex(ACTIVITIES_COLUMN_NAME)));
            activity.setSurname(c.getString(c.getColumnIndex(ACTIVITIES_COLUMN_SURNAME)));
            activity.setNotes(c.getString(c.getColumnIndex(ACTIVITIES_COLUMN_NOTES)));
            activity.setIsDurationModified(c.getInt(c.getColumnIndex(ACTIVITIES_COLUMN_DURATIONMODIFIED)));
            activity.setIsFiscalCodeModified(c.getInt(c.getColumnIndex(ACTIVITIES_COLUMN_FISCALCODEMODIFIED)));
            array_list.add(activity);
        }
        c.close();
        for (Activity a : array_list) {
            a.setImages(getAllDataImages(a.getId()));
        }
        return array_list;
    }

    /**
     * Returns an empty list if the query fails, because the exception is logged and swallowed.
     * Each Image gets only the photo text, not the id read alongside it.
     */
    public ArrayList<Image> getAllDataImages(int idActivity) {
        ArrayList<Image> array_list = new ArrayList<>();
        // Declared outside the try so that the finally block can close a cursor opened before an
        // exception.
        Cursor c = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            c = db.query(IMAGES_TABLE_NAME, new String[]{IMAGES_COLUMN_ID,
                            IMAGES_COLUMN_IMAGEBYTE}, IMAGES_COLUMN_IDACTIVITY + "=?",
                    new String[]{Integer.toString(idActivity)}, null, null, null);
            while (c.moveToNext()) {
                Image i = new Image();
                i.setPhoto(c.getString(c.getColumnIndex(IMAGES_COLUMN_IMAGEBYTE)));
                array_list.add(i);
            }
        } catch (Exception e) {
            Log.e("it.valremex.vivisol", e.getMessage());
        } finally {
            if (c != null)
                c.close();
        }
        return array_list;
    }
}
