/*
 * Stores geofence settings in table_fence, looked up by the pair of device and target organisation
 * ids. Each method gets its own database from the helper and closes it before returning. Latitude
 * and longitude come back as floats, and enable and radius as ints.
 */
package com.garrivik.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garrivik.bean.Fence;

public class FenceAdapter extends TempAdapter {

	public final static String TABLE = "table_fence";
	public final static String ITEM_ID = "_id";
	public final static String ITEM_DEVICE_ORGUID = "device_orguid";
	public final static String ITEM_TARGET_ORGUID = "target_orguid";
	public final static String ITEM_ENABLE = "enable";
	public final static String ITEM_LATITUDE = "latitude";
	public final static String ITEM_LONGITUDE = "longitude";
	public final static String ITEM_RADIUS = "radius";

	private DBOpenHelper dbHelper;

	public FenceAdapter(Context context) {
		dbHelper = new DBOpenHelper(context);
	}

	/**
	 * Returns the new row id, or -1 if the insert fails. Unlike CarInfoAdapter there is no replace
	 * fallback, and nothing here checks for an existing row with the same pair.
	 */
	public long insert(Fence data) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long row = db.insert(TABLE, null, toContentValues(data));
		db.close();
		return row;
	}

	/**
	 * Removes every row for the pair; the number deleted is not returned.
	 */
	public void delete(String deviceOrgUID, String targetOrgUID) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(TABLE, ITEM_DEVICE_ORGUID + " = ? AND " + ITEM_TARGET_ORGUID + " = ?", new String[]{deviceOrgUID, targetOrgUID});
		db.close();
	}

	/**
	 * Returns the first row for the pair, or null when there is none. No order is given, so if
	 * several rows exist, which one comes first is not fixed.
	 */
	public Fence query(String deviceOrgUID, String targetOrgUID) {
		Fence data = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(TABLE, null, ITEM_DEVICE_ORGUID + " = ? AND " + ITEM_TARGET_ORGUID + " = ?", new String[]{deviceOrgUID, targetOrgUID}, null, null, null);
		if (cursor.moveToFirst()) {
			data = toBean(cursor);
		}
		cursor.close();
		db.close();
		return data;
	}

	private ContentValues toContentValues(Fence data) {
		ContentValues cv = new ContentValues();
		cv.put(ITEM_DEVICE_ORGUID, data.getDeviceOrgUID());
		cv.put(ITEM_TARGET_ORGUID, data.getTargetOrgUID());
		cv.put(ITEM_ENABLE, data.getEnable());
		cv.put(ITEM_LATITUDE, data.getLatitude());
		cv.put(ITEM_LONGITUDE, data.getLongitude());
		cv.put(ITEM_RADIUS, data.getRadius());
		return cv;
	}

	/**
	 * Columns are read by name; getFloat narrows latitude and longitude to float precision,
	 * whatever type is stored.
	 */
	private Fence toBean(Cursor cursor) {
		Fence data = new Fence();
		data.set_id(cursor.getInt(cursor.getColumnIndex(ITEM_ID)));
		data.setDeviceOrgUID(cursor.getString(cursor.getColumnIndex(ITEM_DEVICE_ORGUID)));
		data.setTargetOrgUID(cursor.getString(cursor.getColumnIndex(ITEM_TARGET_ORGUID)));
		data.setEnable(cursor.getInt(cursor.getColumnIndex(ITEM_ENABLE)));
		data.setLatitude(cursor.getFloat(cursor.getColumnIndex(ITEM_LATITUDE)));
		data.setLongitude(cursor.getFloat(cursor.getColumnIndex(ITEM_LONGITUDE)));
		data.setRadius(cursor.getInt(cursor.getColumnIndex(ITEM_RADIUS)));
		return data;
	}
}
