/*
 * Stores and looks up car records in table_car_info, where a record is identified by brand, model
 * and displacement together. Each public method gets its own database from the helper and closes
 * it before returning, so no connection stays open between calls. toContentValues and toBean
 * translate between CarInfo and the table's columns.
 */
package com.garrivik.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garrivik.bean.CarInfo;

public class CarInfoAdapter extends TempAdapter {

	public final static String TABLE = "table_car_info";
	public final static String ITEM_ID = "_id";
	public final static String ITEM_BRAND = "brand";
	public final static String ITEM_MODEL = "model";
	public final static String ITEM_DISPLACEMENT = "displacement";
	public final static String ITEM_AVG_FUEL = "avg_fuel";
	public final static String ITEM_FUEL_TANK_CAPACITY = "fuel_tank_capacity";

	private DBOpenHelper dbHelper;

	public CarInfoAdapter(Context context) {
		dbHelper = new DBOpenHelper(context);
	}

	/**
	 * If the plain insert fails and returns -1, the same values are written again with replace.
	 * The returned id is still the first attempt's, so a caller can see -1 even though replace
	 * stored the row.
	 */
	public long insert(CarInfo data) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long row = db.insert(TABLE, null, toContentValues(data));
		if (row == -1) {
			db.replace(TABLE,null,toContentValues(data));
		}
		db.close();
		return row;
	}

	/**
	 * Removes rows only when all three fields match, and returns how many were deleted (0 if
	 * none).
	 */
	public long delete(String brand, String model, String displacement) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long row = db.delete(TABLE, ITEM_BRAND + " = ? AND " + ITEM_MODEL + " = ? AND " + ITEM_DISPLACEMENT + " = ?", new String[]{brand, model, displacement});
		db.close();
		return row;
	}

	/**
	 * Returns the first matching row as a CarInfo, or null when none matches.
	 */
	public CarInfo query(String brand, String model, String displacement) {
		CarInfo data = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(TABLE, null, ITEM_BRAND + " = ? AND " + ITEM_MODEL + " = ? AND " + ITEM_DISPLACEMENT + " = ?", new String[]{brand, model, displacement}, null, null, null);
		if (cursor.moveToFirst()) {
			data = toBean(cursor);
		}
		cursor.close();
		db.close();
		return data;
	}

	private ContentValues toContentValues(CarInfo data) {
		ContentValues cv = new ContentValues();
		cv.put(ITEM_BRAND, data.getBrand());
		cv.put(ITEM_MODEL, data.getModel());
		cv.put(ITEM_DISPLACEMENT, data.getDisplacement());
		cv.put(ITEM_AVG_FUEL, data.getAvg_fuel());
		cv.put(ITEM_FUEL_TANK_CAPACITY, data.getFuel_tank_capacity());
		return cv;
	}

	/**
	 * Columns are looked up by name, so their order in the table does not matter.
	 */
	private CarInfo toBean(Cursor cursor) {
		CarInfo data = new CarInfo();
		data.set_id(cursor.getInt(cursor.getColumnIndex(ITEM_ID)));
		data.setBrand(cursor.getString(cursor.getColumnIndex(ITEM_BRAND)));
		data.setModel(cursor.getString(cursor.getColumnIndex(ITEM_MODEL)));
		data.setDisplacement(cursor.getString(cursor.getColumnIndex(ITEM_DISPLACEMENT)));
		data.setAvg_fuel(cursor.getString(cursor.getColumnIndex(ITEM_AVG_FUEL)));
		data.setFuel_tank_capacity(cursor.getString(cursor.getColumnIndex(ITEM_FUEL_TANK_CAPACITY)));
		return data;
	}
}
