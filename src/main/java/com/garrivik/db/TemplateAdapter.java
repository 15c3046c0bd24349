/*
 * Stores and reads text templates in the tbl_template table, and each new row is tagged with the
 * user id given to the constructor. Callers must call open() before any other method, because
 * every query and write goes through mDb, and close() when done. insertTemplateResult wraps many
 * inserts in one transaction. Reads filter by a user id passed with each call and turn rows into
 * TemplateResult objects through ConvertToRentalCar.
 */
package com.garrivik.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.garrivik.bean.TemplateResult;

import java.util.ArrayList;
import java.util.Iterator;

public class TemplateAdapter extends DBAdapter {

	public static final String TAG = "TemplateAdapter";

	private DBOpenHelper mDBOpenHelper;
	private SQLiteDatabase mDb;
	private Context mContext;
	/**
	 * User id written into the user_id column of each row that insert adds; queryAllData and
	 * getCount take their own id argument instead.
	 */
	private String org_id;

	public static final String TABLE_NAME = "tbl_template";

	public static final String TEMPLATE_CONTENT = "content";
	public static final String TEMPLATE_USERID = "user_id";

	public static final String ID = "_id";

	public TemplateAdapter(Context context, String user_id) {
		mContext = context;
		org_id = user_id;
	}

	public void open() throws SQLiteException {

		mDBOpenHelper = new DBOpenHelper(mContext);

		try {
			mDb = mDBOpenHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			// If a writable handle cannot be opened, a read-only handle is used instead, so write
			// methods cannot succeed on it.
			mDb = mDBOpenHelper.getReadableDatabase();
		}
	}

	public void close() {
		if (mDb != null) {
			mDb.close();
			// Clearing the field makes a second close() call do nothing.
			mDb = null;
		}
	}

	public void insertTemplateResult(ArrayList<TemplateResult> rsList) {
		Iterator<TemplateResult> itr = rsList.iterator();
		// The rows are committed only if the whole loop finishes. An exception ends the
		// transaction without setTransactionSuccessful, so every row this call inserted is rolled
		// back.
		mDb.beginTransaction();
		while (itr.hasNext()) {
			TemplateResult cdsRes = itr.next();
			try {

				insert(cdsRes.getContent());
			} catch (Exception e) {
				e.printStackTrace();
				mDb.endTransaction();
				return;
			}
		}
		mDb.setTransactionSuccessful();
		mDb.endTransaction();
	}

	public long insert(String content) {
		ContentValues newValues = new ContentValues();
		newValues.put(TEMPLATE_USERID, org_id);
		newValues.put(TEMPLATE_CONTENT, content);
		return mDb.insert(TABLE_NAME, null, newValues);
	}

	/**
	 * 删除当前数据库的所有数据
	 * 
	 * @return
	 */
	public long deleteAllData() {
		return mDb.delete(TABLE_NAME, null, null);
	}

	/**
	 * 查询当前数据表的所有数据
	 * 
	 * @return
	 */
	public ArrayList<TemplateResult> queryAllData(String localOrgUID) {
		String selection = "(" + TEMPLATE_USERID + "=?" + ")";
		// _id comes first in the projection because ConvertToRentalCar reads the id from column
		// index 0. Rows are returned in ascending _id order.
		Cursor result = mDb.query(TABLE_NAME, new String[] { ID,
				TEMPLATE_CONTENT }, selection,
				new String[] { String.valueOf(localOrgUID) }, null, null, ID);
		ArrayList<TemplateResult> chatMessage = ConvertToRentalCar(result);
		if (result != null && !result.isClosed()) {
			result.close();
		}
		return chatMessage;
	}

	public long getCount(String localOrgUID) {
		String selection = "(" + TEMPLATE_USERID + "=?" + ")";
		String sql = "SELECT count(*) FROM " + TABLE_NAME + " WHERE "
				+ selection;
		Cursor cursor = mDb.rawQuery(sql,
				new String[] { String.valueOf(localOrgUID) });
		// count(*) always yields exactly one row, so moveToFirst succeeds and the result is 0 when
		// no row matches.
		cursor.moveToFirst();
		long result = cursor.getLong(0);
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return result;
	}

	public int update(int id, String content) {
		ContentValues values = new ContentValues();
		values.put(TEMPLATE_CONTENT, content);
		return mDb.update(TABLE_NAME, values, ID + "=?",
				new String[] { id + "" });
	}

	private ArrayList<TemplateResult> ConvertToRentalCar(Cursor cursor) {
		final int resultCounts = cursor.getCount();
		// An empty result gives null rather than an empty list, so callers must check for null.
		if (resultCounts == 0 || !cursor.moveToFirst()) {
			return null;
		}
		ArrayList<TemplateResult> rentalCar = new ArrayList<TemplateResult>();
		for (int i = 0; i < resultCounts; i++) {
			TemplateResult m_result = new TemplateResult();
			m_result.setContent(cursor.getString(cursor
					.getColumnIndex(TEMPLATE_CONTENT)));
			m_result.setId(cursor.getInt(0));
			rentalCar.add(m_result);
			cursor.moveToNext();

		}

		return rentalCar;
	}

}
