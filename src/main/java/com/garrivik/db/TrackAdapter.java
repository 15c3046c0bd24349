/*
 * Keeps location track points in tbl_track and reads them back as TrackResult objects; each point
 * holds a user id, nickname, latitude, longitude, phone and record time. open() must run before
 * any other call, and close() releases the handle. Writes go through insert, and insertTrackResult
 * can batch them in one transaction. Reads return rows newest first by record_time: all of them,
 * only those inside a rectangle set by two GeoPoints, or just the latest one. The multi-row reads
 * share ConvertToRentalCar, which returns null instead of an empty list when nothing matches.
 */
package com.garrivik.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.garrivik.bean.TrackResult;

import java.util.ArrayList;
import java.util.Iterator;

public class TrackAdapter extends DBAdapter {

	public static final String TAG = "TrackAdapter";

	private DBOpenHelper mDBOpenHelper;
	private SQLiteDatabase mDb;
	private Context mContext;

	public static final String TABLE_NAME = "tbl_track";

	// 编号
	public static final String TRACK_USERID = "user_id";
	public static final String TRACK_NICKNAME = "nickname";
	//纬度
	public static final String TRACK_LATITUDE = "latitude";
	//经度
	public static final String TRACK_LONGITUDE = "longitude";
	public static final String TRACK_TEL = "tel";
	//记录时间
	public static final String TRACK_RECODETIME = "record_time";

	public static final String ID = "_id";

	public TrackAdapter(Context context) {
		mContext = context;
	}

	public void open() throws SQLiteException {

		mDBOpenHelper = new DBOpenHelper(mContext);

		try {
			mDb = mDBOpenHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			// Falls back to a read-only handle, on which insert and deleteAllData cannot succeed.
			mDb = mDBOpenHelper.getReadableDatabase();
		}
	}

	public void close() {
		if (mDb != null) {
			mDb.close();
			mDb = null;
		}
	}

	public void insertTrackResult(ArrayList<TrackResult> rsList) {
		Iterator<TrackResult> itr = rsList.iterator();
		// All inserts in the list commit together. An exception ends the transaction unmarked,
		// which rolls back every row this call inserted.
		mDb.beginTransaction();
		while (itr.hasNext()) {
			TrackResult cdsRes = itr.next();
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
	 * Each TrackResult becomes one row, and _id is not set here. SQLiteDatabase.insert returns the
	 * new row id, or -1 if the row could not be inserted.
	 */
	public long insert(TrackResult trackResult) {
		ContentValues newValues = new ContentValues();
		newValues.put(TRACK_USERID, trackResult.getUser_id());
		newValues.put(TRACK_NICKNAME, trackResult.getNickname());
		newValues.put(TRACK_LONGITUDE, trackResult.getLongitude());
		newValues.put(TRACK_LATITUDE, trackResult.getLatitude());
		newValues.put(TRACK_TEL, trackResult.getTel());
		newValues.put(TRACK_RECODETIME, trackResult.getRecord_time());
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
	public ArrayList<TrackResult> queryAllData() {
		// Sorting on record_time in descending order puts the newest record first in the returned
		// list.
		Cursor result = mDb.query(TABLE_NAME,
				new String[] { ID, TRACK_USERID, TRACK_NICKNAME,
						TRACK_LONGITUDE, TRACK_LATITUDE, TRACK_TEL,
						TRACK_RECODETIME },null, null, null,
				null, TRACK_RECODETIME + " DESC");
		ArrayList<TrackResult> chatMessage = ConvertToRentalCar(result);
		if (result != null && !result.isClosed()) {
			result.close();
		}
		return chatMessage;
	}
	public long getCount(String recodetime,String user_id) {
		// count(*) always returns one row, so moveToFirst succeeds and an empty table gives 0.
		String sql = "SELECT count(*) FROM " + TABLE_NAME;
		Cursor cursor = mDb.rawQuery(sql, null);
		cursor.moveToFirst();
		long result = cursor.getLong(0);
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return result;
	}
	public double round( int i) {
		// Converts a coordinate given in millionths of a degree, as GeoPoint.getLatitudeE6 and
		// getLongitudeE6 return it, to degrees. For example, 39915000 becomes 39.915.
		double f =(double) Math.round(i)/ 1E6;
		return f;
	}
	public ArrayList<TrackResult> queryDataFromPos(GeoPoint pt1,GeoPoint pt2) {
		// pt1 supplies the lower bounds and pt2 the upper bounds. All four comparisons are strict,
		// so a point lying exactly on an edge is left out. For example, latitudes 39900000 and
		// 39950000 keep only rows whose latitude is between 39.9 and 39.95.
		String selection = "(" 
		+ TRACK_LATITUDE + ">" + "'" + round(pt1.getLatitudeE6())+ "' and " 
		+ TRACK_LATITUDE + "<" + "'" + round(pt2.getLatitudeE6()) + "' and " 
		+ TRACK_LONGITUDE + ">" + "'" + round(pt1.getLongitudeE6()) + "' and "+ TRACK_LONGITUDE + "<" + "'" + round(pt2.getLongitudeE6()) + "'"
		+")";
		Cursor result = mDb.query(TABLE_NAME,
				new String[] { ID, TRACK_USERID, TRACK_NICKNAME,
						TRACK_LONGITUDE, TRACK_LATITUDE, TRACK_TEL,
						TRACK_RECODETIME }, selection, null, null,
				null, TRACK_RECODETIME + " DESC");
		ArrayList<TrackResult> chatMessage = ConvertToRentalCar(result);
		if (result != null && !result.isClosed()) {
			result.close();
		}
		return chatMessage;
	}
	public TrackResult getLatestData() {
		// With descending order on record_time, the first row has the highest record_time. The
		// result is null when the table is empty.
		Cursor cursor = mDb.query(TABLE_NAME, null, null, null, null, null,
				TRACK_RECODETIME + " DESC");
		TrackResult rca = null;
		if (cursor.moveToFirst()) {
			rca = new TrackResult();
			rca.setUser_id(cursor.getString(cursor.getColumnIndex(TRACK_USERID)));
			rca.setNickname(cursor.getString(cursor
					.getColumnIndex(TRACK_NICKNAME)));
			rca.setLongitude(cursor.getDouble(cursor
					.getColumnIndex(TRACK_LONGITUDE)));
			// Columns are looked up by name because the query passes a null projection, which
			// returns every column of the table.
			rca.setId(cursor.getInt(cursor.getColumnIndex(ID)));
			rca.setLatitude(cursor.getDouble(cursor
					.getColumnIndex(TRACK_LATITUDE)));
			rca.setTel(cursor.getString(cursor.getColumnIndex(TRACK_TEL)));
			rca.setRecord_time(cursor.getString(cursor
					.getColumnIndex(TRACK_RECODETIME)));
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return rca;

	}
	private ArrayList<TrackResult> ConvertToRentalCar(Cursor cursor) {
		final int resultCounts = cursor.getCount();
		// An empty result gives null rather than an empty list.
		if (resultCounts == 0 || !cursor.moveToFirst()) {
			return null;
		}
		ArrayList<TrackResult> rentalCar = new ArrayList<TrackResult>();
		for (int i = 0; i < resultCounts; i++) {
			TrackResult m_result = new TrackResult();
			// Index 0 is _id because both queryAllData and queryDataFromPos list it first in their
			// projection.
			m_result.setId(cursor.getInt(0));
			m_result.setUser_id(cursor.getString(cursor
					.getColumnIndex(TRACK_USERID)));
			m_result.setNickname(cursor.getString(cursor
					.getColumnIndex(TRACK_NICKNAME)));
			m_result.setLongitude(cursor.getDouble(cursor
					.getColumnIndex(TRACK_LONGITUDE)));
			m_result.setLatitude(cursor.getDouble(cursor
					.getColumnIndex(TRACK_LATITUDE)));
			m_result.setTel(cursor.getString(cursor.getColumnIndex(TRACK_TEL)));
			m_result.setRecord_time(cursor.getString(cursor
					.getColumnIndex(TRACK_RECODETIME)));
			rentalCar.add(m_result);
			cursor.moveToNext();
		}

		return rentalCar;
	}

}
