/*
 * Persists received SI messages in a local SQLite table and mirrors each one as a row in the
 * system SMS content provider. The two rows are linked by the SMS row URI and the received time.
 * open() must run before any other method, since it creates the helper and the writable database
 * that every query, insert and delete uses. addSi writes the SMS row first and the SI row second,
 * and removes the SMS row again if the second insert fails. deleteHelper and synchronizeSi later
 * find the SMS row by its last path segment and a date equal to the stored received time, so those
 * two values must stay in step.
 */
package com.motorola.wappushsi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

/**
 * The database adapter class.
 * Initializes and opens the database persisting the SI messages.
 */
public class SiDbAdapter {
    // Database creation sql statement
    private static class SiDatabaseHelper extends SQLiteOpenHelper {

        /**
         * Opens or creates the file named by SIMSG_DB at DATABASE_VERSION with the default cursor
         * factory.
         */
        private SiDatabaseHelper(Context context) {
            super(context, SiDbAdapter.SIMSG_DB, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file is first created. _id is the row key, si_id holds
            // the identifier from the message, and sms_uri holds the provider URI of the mirrored
            // SMS.
            db.execSQL(
                    "CREATE TABLE " + TABLE_NAME + " (" +
                        SI_ID_COL + " INTEGER PRIMARY KEY," +
                        SI_MSG_URI_COL + " TEXT," +
                        SI_EXT_ID_COL + " TEXT," +
                        SI_HREF_COL + " TEXT," +
                        SI_CREATED_TIME_COL + " INTEGER DEFAULT 0," +
                        SI_EXPIRY_TIME_COL + " INTEGER DEFAULT 0," +
                        SI_RCV_TIME_COL + " INTEGER DEFAULT 0," +
                        SI_ACTION_COL + " INTEGER," +
                        SI_READ_COL + " INTEGER DEFAULT 0);");
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            // Repeats the schema with IF NOT EXISTS on every open, so a database file that exists
            // without the si table still gets one before any query runs. It must stay identical to
            // onCreate.
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                            SI_ID_COL + " INTEGER PRIMARY KEY," +
                            SI_MSG_URI_COL + " TEXT," +
                            SI_EXT_ID_COL + " TEXT," +
                            SI_HREF_COL + " TEXT," +
                            SI_CREATED_TIME_COL + " INTEGER DEFAULT 0," +
                            SI_EXPIRY_TIME_COL + " INTEGER DEFAULT 0," +
                            SI_RCV_TIME_COL + " INTEGER DEFAULT 0," +
                            SI_ACTION_COL + " INTEGER," +
                            SI_READ_COL + " INTEGER DEFAULT 0);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    // SI DB Columns
    public static final String SI_ID_COL = "_id";
    public static final String SI_MSG_URI_COL = "sms_uri";
    public static final String SI_EXT_ID_COL = "si_id";
    public static final String SI_HREF_COL = "href";
    public static final String SI_CREATED_TIME_COL = "created_time";
    public static final String SI_EXPIRY_TIME_COL = "expired_time";
    public static final String SI_RCV_TIME_COL = "received_time";
    public static final String SI_ACTION_COL = "action";
    public static final String SI_READ_COL = "read";

    /**
     * Projection used by querySi and querySiExpiry, so their cursors return every column in this
     * order.
     */
    public static final String[] SI_TABLE_COLUMNS = {
        SI_ID_COL,
        SI_MSG_URI_COL,
        SI_EXT_ID_COL,
        SI_HREF_COL,
        SI_CREATED_TIME_COL,
        SI_EXPIRY_TIME_COL,
        SI_RCV_TIME_COL,
        SI_ACTION_COL,
        SI_READ_COL
    };

    private static final Uri SMS_URI = Uri.parse("content://sms");

    private static final String SIMSG_DB = "simsg.db";

    private static final String TABLE_NAME = "si";
    private final Context mCtx;
    private SiDatabaseHelper mSiDbHelper;
    private SQLiteDatabase mSiDb;

    private static final int DATABASE_VERSION = 1;

    /**
     * Constructor - takes the context to allow the database to be opened/created
     *
     * @param ctx the Context within which to work
     */
    public SiDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Open the SI DB. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     *
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     * @throws SQLException if the database could be neither opened or created
     */
    public SiDbAdapter open() throws SQLException {
        mSiDbHelper = new SiDatabaseHelper(mCtx);
        mSiDb = mSiDbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Must follow open(), because before it mSiDbHelper is null. Closing the helper also closes
     * mSiDb, so the adapter needs open() again before further use.
     */
    public void close() {
        mSiDbHelper.close();
    }

    /**
     * Helper method to check the SI messages for any expiry information.
     * @return all SI messages which have some expiry information.
     */
    public Cursor querySiExpiry() {
        // Rows start with an expiry of 0 from the column default, and the parser leaves 0 when no
        // expiration attribute is present, so a positive value means an expiry was given.
        String whereClause = SI_EXPIRY_TIME_COL + " > 0";
        return mSiDb.query(TABLE_NAME,
                SI_TABLE_COLUMNS,
                whereClause,
                null,//selectionArgs
                null,//groupBy
                null,//having
                null//sortOrder
        );
    }

    /**
     * Helper method to check the SI messages based on SI ID or Message URI.
     * @param siValues - Content values.
     * @return all SI messages with given SI ID or Message URI.
     */
    public Cursor querySi(ContentValues siValues) {
        // A null clause makes the query return every row; synchronizeSi relies on this by passing
        // empty values.
        String whereClause = null;

        String siExtId = siValues.getAsString(SiDbAdapter.SI_EXT_ID_COL);
        // The SI ID wins when both keys are present; the URI is used only when there is no ID.
        if (siExtId != null) {
            // sqlEscapeString quotes the value, so ID text that contains quotes still forms one
            // literal.
            whereClause = SiDbAdapter.SI_EXT_ID_COL + " = " + DatabaseUtils.sqlEscapeString(siExtId);
        } else {
            String msgUri = siValues.getAsString(SiDbAdapter.SI_MSG_URI_COL);
            if (msgUri != null) {
                whereClause = SiDbAdapter.SI_MSG_URI_COL + " = " + DatabaseUtils.sqlEscapeString(msgUri);
            }
        }

        return mSiDb.query(TABLE_NAME,
                SI_TABLE_COLUMNS,
                whereClause,
                null,//selectionArgs
                null,//groupBy
                null,//having
                null//sortOrder
        );
    }

    /**
     * Deletes the SI and associated SMS based on the SI Id.
     * @param id - SI Id.
     * @return number of SI messages deleted from the SI database.
     */
    public int deleteSi(String id) {
        // String.valueOf turns a null id into the text null, which then matches only rows whose
        // si_id is that literal text.
        String whereClause = SI_EXT_ID_COL + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(id));
        return deleteHelper(whereClause);
    }

    /**
     * Deletes the SI and associated SMS based on the Message URI.
     * @param uri - Message URI of the SI.
     * @return number of SI messages deleted from the SI database.
     */
    public int deleteSi(Uri uri) {
        // Matches the stored sms_uri by the exact text that addSi wrote with uri.toString().
        String whereClause = SI_MSG_URI_COL + " = \"" + uri.toString() + "\"";
        return deleteHelper(whereClause);
    }

    /**
     * Looks up the first matching SI row and deletes its mirrored SMS by provider row id and date.
     * It then deletes the SI rows that match the clause and share that received time. Returns 0
     * for a null clause or no match. The count covers SI rows only, not the SMS delete.
     */
    public int deleteHelper(String whereClause) {
        if (whereClause == null){
            return 0;
        }
        long rcvTime;
        String columns[] = {SI_MSG_URI_COL, SI_RCV_TIME_COL};
        Cursor cursor = mSiDb.query(TABLE_NAME, columns, whereClause, null, null, null, null);

        if (cursor != null) {
            if (cursor.getCount() == 0) {
                cursor.close();
                return 0;
            }
            // Only one row is expected per SI message; the first one is used.
            // Delete message from SMS database
            cursor.moveToFirst();
            // The stored sms_uri names the provider row; its last path segment is the row id used
            // in the SMS where clause.
            Uri tempUri = Uri.parse(cursor.getString(0));
            String msgId = tempUri.getLastPathSegment();
            rcvTime = cursor.getLong(1);
            // Matching on date as well as _id removes the SMS only if its date still equals the
            // received time that addSi stored for this SI.
            String smsUriWhere = "_id=\"" + msgId +
                "\" and date=" + rcvTime;

            mCtx.getContentResolver().delete(tempUri, smsUriWhere, null);

            if (cursor != null)  {
                cursor.close();
            }

            // Delete from SI Db
            whereClause += " and " + SiDbAdapter.SI_RCV_TIME_COL + "=" + rcvTime;
            return mSiDb.delete(TABLE_NAME, whereClause, null);
        }
        else {
            return 0;
        }
    }

    /**
     * Helper method which adds an SI.
     * @param siMsg - SI message Object.
     * @return URI of SI.
     */
    public Uri addSi(SIMessage siMsg) {
        // Inserts the SMS row first so its URI can be stored in the SI row; the same ContentValues
        // object is cleared and reused for the SI insert.
        ContentValues smsValues = new ContentValues();
        Uri uri;
        String originatingAddress = mCtx.getString(R.string.from);

        if (siMsg == null) {
            return null;
        }

        //Add SI message to SMS database
        smsValues.put("body", siMsg.getMsgBody());
        smsValues.put("address", originatingAddress);
        // Without a created time, the stored received time is used as the SMS date. Otherwise
        // created time plus offset is used and written back as the received time. For example,
        // created 1000 and offset 500 give date 1500 and received time 1500, so both rows carry
        // the value that later deletes match on.
        if (siMsg.getCreatedTime() == 0) {
            smsValues.put("date",siMsg.getReceivedTime());
        } else {
            smsValues.put("date",(siMsg.getCreatedTime() + siMsg.getTimeOffset()));
            siMsg.setReceivedTime(siMsg.getCreatedTime() + siMsg.getTimeOffset());
        }

        // A null URI means the provider did not add the row, and nothing is written to the SI
        // table.
        uri = mCtx.getContentResolver().insert(SMS_URI, smsValues);
        if (uri == null) {
            Log.e("SiDbProvider", "Error adding message to sms table");
            return null;
        }

        //Add SI message to SI database
        smsValues.clear();
        smsValues.put(SI_EXT_ID_COL, siMsg.getSiId());
        smsValues.put(SI_MSG_URI_COL, uri.toString());
        smsValues.put(SI_HREF_COL, siMsg.getHref());
        smsValues.put(SI_CREATED_TIME_COL, siMsg.getCreatedTime());
        smsValues.put(SI_EXPIRY_TIME_COL, siMsg.getExpiredTime());
        smsValues.put(SI_RCV_TIME_COL, siMsg.getReceivedTime());
        smsValues.put(SI_ACTION_COL, siMsg.getAction());

        // insert returns -1 on failure; the SMS row just added is then deleted so no SMS is left
        // without its SI row.
        if (mSiDb.insert(SiDbAdapter.TABLE_NAME, null, smsValues) == -1) {
             Log.e("SiDbProvider", "Error adding message to si table");
             // Delete from SMS table
             String where =
                 "_id=\"" + uri.getLastPathSegment() + "\"";

             mCtx.getContentResolver().delete(uri, where, null);
             return null;
        }

        return uri;
    }

    /**
     * Synchronizes the SI db contents with SMS db contents.
     * @return number of SI messages synchronized.
     */
    public int synchronizeSi() {
        // This function synchronizes SI database with the SMS database.
        // First step is to query SI database for all the records and
        // then query the SMS database with received date.
        // If the SMS is not there in SMS database, then delete the records from SI
        // database. Else get the records from SI and SMS databases and compare the
        // READ field from both the tables and update the SI read if SMS read field is different.

        int recCount;
        ContentValues values = new ContentValues();

        // Empty values give querySi a null clause, so the cursor holds every SI row.
        Cursor siCur = querySi(values);
        int extractCount = siCur.getCount();
        //SI messages deleted count.
        int msgDeleted = 0;

        if (extractCount == 0) {
            siCur.close();
            return extractCount;
        }else {
            siCur.moveToFirst();
            //Go through all the SI messages
            for (int i = 0; i < extractCount; i++) {
                // Each SI row is matched to its SMS by provider row id and a date equal to the
                // stored received time.
                long rcvTime = siCur.getLong(siCur.getColumnIndexOrThrow(SiDbAdapter.SI_RCV_TIME_COL));
                String smsUri = siCur.getString(siCur.getColumnIndexOrThrow(SiDbAdapter.SI_MSG_URI_COL));
                String id = Uri.parse(smsUri).getLastPathSegment();
                int keyID = siCur.getInt(siCur.getColumnIndexOrThrow(SiDbAdapter.SI_ID_COL));

                // The received time is repeated in the SI clause so the update or delete applies
                // only while the row still carries the time read here.
                String siWhereClause = SiDbAdapter.SI_ID_COL + " = " + keyID +
                                             " and " + SiDbAdapter.SI_RCV_TIME_COL + " = " + rcvTime;
                String smsWhereClause = "_id=\"" + id  +
                                             "\" and date=" + rcvTime;

                // To get the SMS READ status
                String columns[] = {"read"};

                // Query to get the sms read status.
                Cursor smsCur =  mCtx.getContentResolver().query(SMS_URI, columns,
                                                      smsWhereClause, null, null);

                // A null cursor or an empty result is treated as the SMS being gone.
                if(smsCur != null && smsCur.getCount() > 0) {
                    int siRead, smsRead;
                    //Get SI read from SI Cursor
                    smsCur.moveToFirst();
                    siRead = siCur.getInt(siCur.getColumnIndexOrThrow(SiDbAdapter.SI_READ_COL));
                    //Get SMS READ status from SMS Cursor
                    smsRead = smsCur.getInt(0);
                    //Check the READ status of SI and SMS, if it's different, update
                    if ((siRead != smsRead) && (siRead == 0)) {
                        // Every column is rewritten with the values just read, so only read
                        // actually changes.
                        values.clear();
                        values.put(SiDbAdapter.SI_ID_COL, keyID);
                        values.put(SiDbAdapter.SI_MSG_URI_COL, smsUri);
                        values.put(SiDbAdapter.SI_EXT_ID_COL,
                                   siCur.getString(siCur.getColumnIndexOrThrow(SiDbAdapter.SI_EXT_ID_COL)));
                        values.put(SiDbAdapter.SI_HREF_COL,
                                   siCur.getString(siCur.getColumnIndexOrThrow(SiDbAdapter.SI_HREF_COL)));
                        values.put(SiDbAdapter.SI_CREATED_TIME_COL,
                                   siCur.getLong(siCur.getColumnIndexOrThrow(SiDbAdapter.SI_CREATED_TIME_COL)));
                        values.put(SiDbAdapter.SI_EXPIRY_TIME_COL,
                                   siCur.getLong(siCur.getColumnIndexOrThrow(SiDbAdapter.SI_EXPIRY_TIME_COL)));
                        values.put(SiDbAdapter.SI_RCV_TIME_COL, rcvTime);
                        values.put(SiDbAdapter.SI_ACTION_COL,
                                   siCur.getInt(siCur.getColumnIndexOrThrow(SiDbAdapter.SI_ACTION_COL)));
                        values.put(SiDbAdapter.SI_READ_COL, smsRead);
                        recCount = mSiDb.update(SiDbAdapter.TABLE_NAME, values, siWhereClause, null);
                        if (recCount == 0) {
                            Log.e("SiDbProvider", "synchronizeSi: Error updating SI record");
                        }
                    }
                } else {
                    // if no match found in SMS db, remove SI message as it is deleted
                    recCount = mSiDb.delete(SiDbAdapter.TABLE_NAME, siWhereClause, null);
                    if (recCount == 0) {
                        Log.e("SiDbProvider", "synchronizeSi: Error deleting SI record");
                    }else{
                        msgDeleted++;
                    }
                }
                if (smsCur != null) {
                    smsCur.close();
                }
                siCur.moveToNext();
            }
        }

        if (siCur != null) {
            siCur.close();
        }

        // Returns rows found minus rows deleted; for example, 5 SI rows with 2 missing SMS give 3.
        // Rows whose delete failed still count as kept.
        return (extractCount-msgDeleted);
    }
}
