/*
 * Declares the temp.db schema. DBOpenHelper creates table_fence (device_orguid, target_orguid,
 * enable, latitude, longitude, radius) and table_car_info, whose columns after _id are all text.
 */
package com.garrivik.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TempAdapter {

	/* database version */
	private static final int DB_VERSION = 2;
	/* database name */
	public static final String DB_NAME = "temp.db";
	/** debug */
	@SuppressWarnings("unused")
	private static final String TAG = "TempAdapter";

	/**
	 * This is a non-static inner class, so each instance needs an enclosing TempAdapter.
	 */
	public class DBOpenHelper extends SQLiteOpenHelper {

		public Context mContext;

		public DBOpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
			mContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE_FENCE);
			db.execSQL(CREATE_CAR_INFO);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade from an older version drops both tables and rebuilds them empty, so all
			// stored fence and car rows are lost.
			db.execSQL("DROP TABLE IF EXISTS " + "table_fence");
			db.execSQL("DROP TABLE IF EXISTS " + "table_car_info");
			onCreate(db);
		}

		// 创建表表,电子围栏
		private static final String CREATE_TABLE_FENCE = "CREATE TABLE " + "table_fence" + " (" + "_id" + " integer primary key autoincrement, " +
							 "device_orguid" + " text , " + "target_orguid" + " text , " + "enable" + " integer , " + "latitude" + " float , "
							 + "longitude" + " float , " + "radius" + " integer ) ";

		// 创建表表,车辆信息
		private static final String CREATE_CAR_INFO = "CREATE TABLE " + "table_car_info" + " (" + "_id" + " integer primary key autoincrement, " + "brand" + " text , "
						+ "model" + " text , " + "displacement" + " text , " + "avg_fuel" + " text , " + "fuel_tank_capacity"
						+ " text ) ";

	}

}
