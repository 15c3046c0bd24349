/*
 * Keeps a local list of equipment entries in tbl_equ for one organisation id given at
 * construction. open() must be called before any read or write, because mDb is null until then;
 * close() releases it, and the same instance can be reopened. Inserted rows are stamped with that
 * organisation id in the orguid column, and queryAllData returns only those rows, sorted by
 * sort_key. inserEqusResult wraps a batch of inserts in one transaction.
 */
package com.garrivik.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.garrivik.bean.SelectEquInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EquAdapter extends DBAdapter {
    public static final String TAG = "EquAdapter";
    private SQLiteDatabase mDb;
    private DBOpenHelper mDBOpenHelper;
    private Context mContext;
    public static final String TABLE_NAME = "tbl_equ";
    public static final String ID = "_id";
    public static final String EQU_ADDRESS = "address";
    public static final String EQU_AUTOGRAPH = "autograph";
    public static final String EQU_DEVICE_TYPE = "device_type";
    public static final String EQU_NAME = "NAME";
    public static final String EQU_SORT_KEY = "sort_key";
    public static final String EQU_DISTANCE = "distance";
    public static final String EQU_TIME = "update_datetime";
    public static final String EQU_TARGET_ORGUID = "target_orguid";
    public static final String EQU_ORGUID = "orguid";
    public static final String EQU_BIND_ORGUID = "bundle_orguid";
    private String org_id = "";
    public EquAdapter(Context context,String org_id) {
        this.mContext = context;
        this.org_id = org_id;
    }

    /**
     * Falls back to a read-only handle when a writable one cannot be opened; in that case later
     * inserts and deletes on mDb fail.
     */
    public void open() throws SQLiteException {
        mDBOpenHelper = new DBOpenHelper(mContext);
        try {
            mDb = mDBOpenHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            mDb = mDBOpenHelper.getReadableDatabase();
        }
    }

    public void close() {
        if (mDb != null) {
            mDb.close();
            mDb = null;
        }
    }

    /**
     * Only an exception from insert aborts the batch: the transaction ends without being marked
     * successful, so every row already inserted in it is rolled back. SQLiteDatabase.insert
     * reports most failures by returning -1 rather than throwing, so such rows are skipped while
     * the rest commit.
     */
    public void inserEqusResult(List<SelectEquInfo> rsList){
        Iterator<SelectEquInfo> itr = rsList.iterator();
        mDb.beginTransaction();
        while (itr.hasNext()) {
            SelectEquInfo cdsRes = itr.next();
            try {
                insert(cdsRes);
            } catch (Exception e) {
                e.printStackTrace();
                mDb.endTransaction();
                return;
            }
        }
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
    }

    /**
     * The bean's orguid goes into target_orguid, while the orguid column always gets this
     * adapter's org_id; ConvertToEqu maps target_orguid back to the bean's orguid. Returns the new
     * row id, or -1 on failure.
     */
    public long insert(SelectEquInfo equ) {
        ContentValues newValues = new ContentValues();
        newValues.put(EQU_ADDRESS, equ.getAddress());
        newValues.put(EQU_AUTOGRAPH, equ.getAutograph());
        newValues.put(EQU_DEVICE_TYPE, equ.getDevice_type());
        newValues.put(EQU_DISTANCE, equ.getDistance());
        newValues.put(EQU_NAME, equ.getNAME());
        newValues.put(EQU_TARGET_ORGUID, equ.getOrguid());
        newValues.put(EQU_ORGUID, org_id);
        newValues.put(EQU_SORT_KEY, equ.getSort_key());
        newValues.put(EQU_TIME, equ.getTime());
        newValues.put(EQU_BIND_ORGUID, equ.getBundle_orguid());
        return mDb.insert(TABLE_NAME, null, newValues);
    }

    /**
     * Clears the rows of every organisation, not only org_id, and returns the number deleted.
     */
    public long deleteAllData() {
        return mDb.delete(TABLE_NAME, null, null);
    }


    public long deleteOneByID(int id) {
        // For id 5 the clause is (_id='5'); the INTEGER affinity of _id makes the quoted text
        // compare equal to 5.
        String selection = "(" + ID + "='" + id + "')";
        return mDb.delete(TABLE_NAME, selection, null);
    }

    /**
     * Matches only rows whose orguid equals this adapter's org_id; an empty list comes back when
     * none match.
     */
    public List<SelectEquInfo> queryAllData() {
        String selection ="("+EQU_ORGUID+"=?)";
        Cursor result = mDb.query(TABLE_NAME, new String[]{ID, EQU_ADDRESS
                , EQU_AUTOGRAPH, EQU_DEVICE_TYPE, EQU_DISTANCE, EQU_NAME,EQU_TARGET_ORGUID,
                EQU_SORT_KEY, EQU_TIME,EQU_BIND_ORGUID},
                selection, new String[]{String.valueOf(org_id)}, null, null, EQU_SORT_KEY+" ASC");
        List<SelectEquInfo> chatMessage = ConvertToEqu(result);
        if (result != null && !result.isClosed()) {
            result.close();
        }
        return chatMessage;
    }

    /**
     * Counts every row of tbl_equ across all organisations.
     */
    public long getCount(String recodetime ,String user_id) {
        long result = 0;
        String sql = "SELECT count(*) FROM " + TABLE_NAME;


        Cursor cursor = mDb.rawQuery(sql, null);
        // count(*) always yields exactly one row, so moveToFirst finds it.
        cursor.moveToFirst();
        result = cursor.getLong(0);
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return result;
    }

    private List<SelectEquInfo> ConvertToEqu(Cursor cursor) {
        // The loop runs getCount times rather than testing moveToNext's result; the caller closes
        // the cursor.
        int resultCounts = cursor.getCount();
        List<SelectEquInfo> data = new ArrayList<>();
        if (resultCounts == 0 || !cursor.moveToFirst()) {
            // Nothing found, return the empty list
            return data;
        }
        for (int i = 0; i < resultCounts; i++) {
            SelectEquInfo info = new SelectEquInfo();
            // Index 0 holds _id only because queryAllData lists ID first in its projection.
            info.setId(cursor.getInt(0));
            info.setAddress(cursor.getString(cursor
                    .getColumnIndex(EQU_ADDRESS)));
            info.setAutograph(cursor.getString(cursor
                    .getColumnIndex(EQU_AUTOGRAPH)));
            info.setDevice_type(cursor.getString(cursor
                    .getColumnIndex(EQU_DEVICE_TYPE)));
            // distance is declared TEXT but read as a double, relying on SQLite converting the
            // stored value.
            info.setDistance(cursor.getDouble(cursor
                    .getColumnIndex(EQU_DISTANCE)));
            info.setNAME(cursor.getString(cursor
                    .getColumnIndex(EQU_NAME)));
            info.setTime(cursor.getString(cursor
                    .getColumnIndex(EQU_TIME)));
            info.setSort_key(cursor.getString(cursor
                    .getColumnIndex(EQU_SORT_KEY)));
            info.setOrguid(cursor.getString(cursor
                    .getColumnIndex(EQU_TARGET_ORGUID)));
            info.setBundle_orguid(cursor.getString(cursor
                    .getColumnIndex(EQU_BIND_ORGUID)));
            data.add(info);
            cursor.moveToNext();
        }
        return data;
    }
}
