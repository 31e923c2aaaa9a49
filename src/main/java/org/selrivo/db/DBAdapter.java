/*
 * Wraps the app's one SQLite database. open() builds the helper and keeps a writable handle in
 * mDb, the public fetch, insert, delete and exec methods run on that handle, and close() releases
 * it through the helper. The helper creates nothing in onCreate and migrates an existing database
 * one version step at a time up to version 3. Those steps add a column to three tables and rewrite
 * stored user passwords. Callers must call open() before any query method, because mDb stays null
 * until then.
 */
package org.selrivo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elvorio.wsy.items.Macro;
import com.elvorio.wsy.items.UserItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.selrivo.DebugLog;
import org.selrivo.MD5Util;
import org.selrivo.MyUtil;

public class DBAdapter {
    /**
     * Raising this number makes getWritableDatabase run onUpgrade with the stored version as
     * oldVersion and this value as newVersion.
     */
    private static final int DB_VERSION = 3;
    private static final String DB_PRIMARY_KEY = "id";

    private DBHelper mDbHelper;
    private SQLiteDatabase mDb;
    private final Context mCtx;

    private class DBHelper extends SQLiteOpenHelper {
        public DBHelper(Context context) {
            super(context, Macro.DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // do nothing
        }

        /**
         * Reads an asset SQL script line by line and joins lines until one ends in a semicolon. It
         * then runs the joined statement with every semicolon removed. The whole script runs in
         * one transaction, and an exception skips setTransactionSuccessful, so endTransaction in
         * the finally block rolls everything back.
         */
        private void executeAssetsSQL(SQLiteDatabase db, String schemaName) {
            BufferedReader buf = null;
            DebugLog.i("begin");
            try {
                buf = new BufferedReader(new InputStreamReader(mCtx.getAssets()
                        .open(schemaName)));
                String line;
                String strBuf = "";
                db.beginTransaction();
                while ((line = buf.readLine()) != null) {
                    strBuf += line;
                    if (line.trim().endsWith(";")) {
                        db.execSQL(strBuf.replace(";", ""));
                        strBuf = "";
                    }
                }
                db.setTransactionSuccessful();
                DebugLog.i("success1");
            } catch (Exception e) {
                DebugLog.e(e.toString());
            } finally {
                DebugLog.i("success2");
                try {
                    if (buf != null)
                        buf.close();
                    if (db != null)
                        db.endTransaction();

                } catch (IOException e) {
                    DebugLog.e(e.toString());
                }
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each pass applies the step from ver to ver+1, so going from 1 to 3 runs
            // upgradeToVersion2 and then upgradeToVersion3. A version without a case does nothing.
            for (int ver = oldVersion; ver < newVersion; ver++) {
                switch (ver) {
                    case 1:
                        upgradeToVersion2(db);
                        break;
                    case 2:
                        upgradeToVersion3(db);
                        break;
                }
            }
        }

        /**
         * Adds a friendComment column to three message tables. SQLite rejects ALTER TABLE for a
         * column that already exists, and that exception leaves onUpgrade.
         */
        private void upgradeToVersion2(SQLiteDatabase db) {
            String strQuery = "ALTER TABLE tb_news ADD COLUMN friendComment VARCHAR";
            db.execSQL(strQuery);
            strQuery = "ALTER TABLE tb_msg_friend ADD COLUMN friendComment VARCHAR";
            db.execSQL(strQuery);
            strQuery = "ALTER TABLE tb_msg_group ADD COLUMN friendComment VARCHAR";
            db.execSQL(strQuery);
        }

        /**
         * First clears the saved password and runs MyUtil's first-logout routine. It then reads
         * every tb_user row, replaces each userPassword with the MD5Util.MD5LC result of the
         * stored value, and writes it back by userIdx.
         */
        private void upgradeToVersion3(SQLiteDatabase db) {
            MyUtil.clearUserPassword(mCtx);
            MyUtil.processFirstLogout(mCtx);
            String strQuery = "select * FROM tb_user";
            Cursor mCursor = db.rawQuery(strQuery, null);
            // An empty table still reaches the else branch, which closes the cursor.
            if (mCursor != null && mCursor.getCount() > 0) {
                List<UserItem> userList = new ArrayList<UserItem>();

                while (mCursor.moveToNext()) {
                    UserItem item = new UserItem();
                    item.setUserIdx(mCursor.getInt(mCursor.getColumnIndex("userIdx")));
                    item.setUserPassword(MD5Util.MD5LC(mCursor.getString(mCursor.getColumnIndex("userPassword"))));
                    userList.add(item);
                }

                int nCount = userList.size();
                for (int i = 0; i < nCount; i++) {
                    UserItem item = userList.get(i);
                    String strUpdateQuery = "UPDATE tb_user set userPassword = '" + item.getUserPassword() + "' WHERE userIdx = " + (int) item.getUserIdx();
                    db.execSQL(strUpdateQuery);
                }
                mCursor.close();
            } else if (mCursor != null) {
                mCursor.close();
            }
        }
    }

    public DBAdapter(Context ctx) {
        mCtx = ctx;
    }

    public DBAdapter open() {
        mDbHelper = new DBHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public SQLiteDatabase getDB() {
        return mDb;
    }

    public void close() {
        mDbHelper.close();
    }

    /**
     * Returns null instead of throwing when the query fails, for example on an unknown table name,
     * so callers must check for null.
     */
    public Cursor FetchAllData(String tblName) {
        String strQuery = "SELECT * FROM " + tblName;
        Cursor mCursor = null;
        try {
            mCursor = mDb.rawQuery(strQuery, null);
        } catch (Exception e) {
        }
        return mCursor;
    }

    /**
     * Joins the field names with commas and cuts the last comma: {"a","b"} on table t gives
     * "SELECT a,b FROM t". An empty array makes substring(0, -1) throw.
     */
    public Cursor FetchRequiredData(String tblName, String[] field) {
        String strQuery = "";
        for (int i = 0; i < field.length; i++) {
            strQuery += field[i] + ",";
        }

        strQuery = strQuery.substring(0, strQuery.length() - 1);
        strQuery = "SELECT " + strQuery + " FROM " + tblName;

        Cursor mCursor = mDb.rawQuery(strQuery, null);
        return mCursor;
    }

    /**
     * Sets only one column in the new row. SQLiteDatabase.insert returns the new row id, or -1 on
     * error.
     */
    public long InsertRecord(String tblName, String fieldName, String data) {
        ContentValues mValue = new ContentValues();
        mValue.put(fieldName, data);
        return mDb.insert(tblName, null, mValue);
    }

    /**
     * Matches on the id column and returns true only if at least one row was deleted.
     */
    public boolean DeleteRecord(String tblName, int rowID) {
        return mDb.delete(tblName, DB_PRIMARY_KEY + "=" + Integer.toString(rowID), null) > 0;
    }

    /**
     * Like FetchAllData, this returns null on any exception, so callers must check for null.
     */
    public Cursor execQuery(String strQuery) {
        Cursor mCursor = null;
        try {
            mCursor = mDb.rawQuery(strQuery, null);
        } catch (Exception e) {

        }
        return mCursor;
    }

    /**
     * Any failure is swallowed, so the caller gets no sign that the statement did not run.
     */
    public void execRawQuery(String strQuery) {
        try {
            mDb.execSQL(strQuery);
        } catch (Exception e) {

        }
    }
}
