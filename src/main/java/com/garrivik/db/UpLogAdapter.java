/*
 * Records request entries in tbl_uplog, each holding a target url, a data content and an integer
 * send type, and stamps each with the current time on insert. open() must be called before any
 * other method and close() afterwards. Entries are read all at once in _id order. They can be
 * deleted one at a time by id, by exact content, or all together, and getCount reports how many
 * remain.
 */
package com.garrivik.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.garrivik.bean.UplogResult;
import com.eldatro.util.TimeUtils;

import java.util.ArrayList;

public class UpLogAdapter extends DBAdapter {

	public static final String TAG = "UpLogAdapter";

	private DBOpenHelper mDBOpenHelper;
	private SQLiteDatabase mDb;
	private Context mContext;

	public static final String TABLE_NAME = "tbl_uplog";

	// 请求地址
	public static final String UPLOG_URL = "url";
	// 更新时间
	public static final String UPLOG_UPDATETIME = "update_time";
	// 发送的数据内容
	public static final String UPLOG_CONTENT = "content";
	// 发送的类型
	public static final String UPLOG_SENDTYPE = "send_type";
	public static final String ID = "_id";

	public UpLogAdapter(Context context) {
		mContext = context;
	}

	public void open() throws SQLiteException {

		mDBOpenHelper = new DBOpenHelper(mContext);

		try {
			mDb = mDBOpenHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			mDb = mDBOpenHelper.getReadableDatabase();
		}
	}

	public void close() {
		if (mDb != null) {
			mDb.close();
			mDb = null;
		}
	}

	public long insert(String content, String url, int type) {
		ContentValues newValues = new ContentValues();
		newValues.put(UPLOG_CONTENT, content);
		newValues.put(UPLOG_URL, url);
		// update_time is filled from TimeUtils when the row is inserted, not supplied by the
		// caller.
		newValues.put(UPLOG_UPDATETIME, TimeUtils.getCurrentDateTime());
		newValues.put(UPLOG_SENDTYPE, type);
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

	public long deleteDataById(int id) {
		// Removes the row with this _id and returns how many rows were deleted, which is 0 when no
		// such row exists.
		String selection = "(" + ID + "=" + "'" + id + "'" + ")";
		return mDb.delete(TABLE_NAME, selection, null);
	}

	public long deleteDataByContent(String content) {
		// Every row whose content equals the argument exactly is deleted, so duplicate entries all
		// go at once; the return value is how many rows were removed.
		String selection = "(" + UPLOG_CONTENT + "=?" + ")";
		return mDb.delete(TABLE_NAME, selection,
				new String[] { String.valueOf(content) });
	}

	/**
	 * 查询当前数据表的所有数据
	 * 
	 * @return
	 */
	public ArrayList<UplogResult> queryAllData() {
		String selection = null;
		// update_time is not in the projection, so the returned UplogResult objects never carry
		// it.
		Cursor result = mDb.query(TABLE_NAME, new String[] { ID, UPLOG_URL,
				UPLOG_CONTENT, UPLOG_SENDTYPE }, selection, null, null, null,
				ID);
		ArrayList<UplogResult> chatMessage = ConvertToRentalCar(result);
		if (result != null && !result.isClosed()) {
			result.close();
		}
		return chatMessage;
	}

	public long getCount() {
		String sql = "SELECT count(*) FROM " + TABLE_NAME ;
		Cursor cursor = mDb.rawQuery(sql, null);
		// count(*) always returns one row, so an empty table gives 0.
		cursor.moveToFirst();
		long result = cursor.getLong(0);
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return result;
	}

	private ArrayList<UplogResult> ConvertToRentalCar(Cursor cursor) {
		final int resultCounts = cursor.getCount();
		// Returns null rather than an empty list when the table is empty.
		if (resultCounts == 0 || !cursor.moveToFirst()) {
			return null;
		}
		ArrayList<UplogResult> rentalCar = new ArrayList<UplogResult>();
		for (int i = 0; i < resultCounts; i++) {
			UplogResult m_result = new UplogResult();
			m_result.setContent(cursor.getString(cursor
					.getColumnIndex(UPLOG_CONTENT)));
			m_result.setUrl(cursor.getString(cursor.getColumnIndex(UPLOG_URL)));
			m_result.setSend_type(cursor.getInt(cursor
					.getColumnIndex(UPLOG_SENDTYPE)));
			// Column 0 is _id, the first column in queryAllData's projection.
			m_result.setId(cursor.getInt(0));
			rentalCar.add(m_result);
			cursor.moveToNext();
		}

		return rentalCar;
	}

}
