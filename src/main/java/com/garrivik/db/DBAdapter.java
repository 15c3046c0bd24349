/*
 * Defines the local SQLite file name and schema version, plus an open-helper that creates twelve
 * tables. These hold tracks, templates, upload logs, phone contacts, equipment, messages, OBD
 * readings, trips, fault codes and repair records. The helper is an inner class, so subclasses of
 * DBAdapter such as EquAdapter construct it through themselves. When an existing database has an
 * older version than DB_VERSION, every table is dropped and recreated, so upgrades discard all
 * locally saved rows.
 */
package com.garrivik.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBAdapter {
	private static final String TAG = "DBAdapter";
	/**
	 * File name handed to SQLiteOpenHelper; changing it opens a new, empty database rather than
	 * renaming the old one.
	 */
	public static final String DB_NAME = "garrivik_weizhiquan.db";
	/**
	 * Raising this number makes onUpgrade run on existing databases, which wipes every table
	 * listed below.
	 */
	private static final int DB_VERSION = 20;

	/**
	 * Non-static inner class: each instance needs an enclosing DBAdapter, so a bare new works only
	 * from instance code of DBAdapter or its subclasses.
	 */
	public class DBOpenHelper extends SQLiteOpenHelper {
		public Context mContext;
		/**
		 * send_type and content are NOT NULL, so an insert missing either one fails.
		 */
		private static final String DB_CREATE_UPLOG =
				"CREATE TABLE tbl_uplog (" +
				"_id integer primary key autoincrement, " +
				"url TEXT, " +
				"send_type INTEGER not null, " +
				"update_time TEXT , " +
				"content TEXT not null" +
				");";
		private static final String DB_CREATE_TEMPLATE =
				"CREATE TABLE tbl_template (" +
				"_id integer primary key autoincrement, " +
				"user_id TEXT not null, " + "content TEXT" +
				");";
		private static final String DB_CREATE_TRACK =
				"CREATE TABLE tbl_track (" +
				"_id integer primary key autoincrement, " +
				"user_id TEXT, " +
				"nickname TEXT, " +
				"longitude TEXT not null, " +
				"latitude TEXT not null," +
				"tel TEXT," +
				"record_time TEXT not null" +
				");";
		/**
		 * org_id, tel, sort_key, homepage and address_id are NOT NULL; the other columns may be
		 * left empty.
		 */
		private static final String DB_CREATE_PHONE =
				"CREATE TABLE tbl_phone (" +
				"_id integer primary key autoincrement, " +
				"org_id TEXT not null, " + // 所属机构号
				"pic_url TEXT , " + // 头像
				"tel TEXT not null, " + // 电话
				"signature TEXT , " + // 签名
				"name TEXT , " + // 用户名称
				"sort_key TEXT not null, " + // 拼音
				"remark_name TEXT , " + // 用户备注名称
				"target_orguid TEXT , " + // 机构号
				"homepage INTEGER not null, " +
				"address_id INTEGER not null" +
				");";
		/**
		 * These column names must match the constants in EquAdapter, which reads columns by name;
		 * NAME is spelled in capitals there too.
		 */
		private static final String DB_CREATE_EQU =
				"CREATE TABLE tbl_equ (" +

				"_id integer primary key autoincrement, "  +
				"address TEXT , " + // 地址
				"autograph TEXT , " + // 签名
				"device_type TEXT not null , " + // 设备类型
				"NAME TEXT not null , " + // 设备名称
				"sort_key TEXT , " + // 索引号
				"update_datetime TEXT ," + // 时间
				"distance TEXT , " + // 距离
				"target_orguid TEXT , " +
				"orguid TEXT ," +
				"bundle_orguid TEXT" +
						" ) ";

		/**
		 * SQLite accepts any type name. A name like "long" contains none of INT, CHAR, CLOB, TEXT,
		 * BLOB, REAL, FLOA or DOUB, so such columns get NUMERIC affinity, while "float" columns
		 * get REAL.
		 */
		private static final String DB_CREATE_OBD_DEVICE =
				"CREATE TABLE tbl_obd_device (" +

						"_id integer primary key autoincrement, "  +
						"org_uid TEXT , " + // 用户的orguid
						"device_id TEXT , " + // 设备id
						"device_org_uid TEXT , " + // 设备的orguid
						"bt_addr TEXT , " + // 蓝牙地址
						"obd_name TEXT , " + // obd名称
						"car_brand TEXT , " + // 车品牌
						"car_type TEXT , " + // 车类型
						"store_4s TEXT , " + // 4s店
						"maintain_alert TEXT, " + // 保养提醒
						"maintain_time TEXT, " + //保养时间
						"emissions TEXT , " + // 排放量
						"fuelType TEXT , " + // 油品做代号
						"device_belong_to TEXT , " + // 所属
						"own_org_uid TEXT , " + // 机构id
						"is_share integer , " + // 是否分享
						"device_type integer , " + // 设备类型
						"is_default long" +
						" ) ";


		/**
		 * The leading columns up to calculate_type repeat in tbl_obd_trip; this table adds counts
		 * of driving events and a text column for their times.
		 */
		private static final String DB_CREATE_OBD_DATA =
				"CREATE TABLE tbl_obd_data (" +
						"_id integer primary key autoincrement, "  +
						"device_id TEXT , " + // 设备id
						"sync integer , " + // 是否已同步
						"mobile_time long , " + // 本地时间
						"device_time long , " + // obd时间
						"distance float , " + // 里程
						"fuel float ," + // 油耗 L
						"avg_fuel float ," + // 平均油耗
						"trip_time long , " + // 驾驶时间
						"idle_time long , " + // 怠速时间
						"stop_time long , " + // 停车时间
						"fuel_correction float , " + // 油量修正
						"fix_rate float , " +
						"calculate_type integer," +
						"fuel2 float ," +
						"avg_fuel2 float ," +
						"data_version integer," +
						"overspeed_count integer," +//	超速次数
						"overspeed_time TEXT , " +//	超速时间段
						"accelerate_count integer," +//急加速次数
						"accelerate_time TEXT , " +
						"decelerate_count integer," +//急减速次数
						"decelerate_time TEXT , " +
						"high_revs_count integer," +//高转速次数
						"high_revs_time TEXT , " +
						"idle_count integer," +//怠速次数
						"avg_revs integer" + //平均转速
				" ) ";


		/**
		 * Shares the leading columns with tbl_obd_data and adds live readings such as battery,
		 * revs, speed, coolant and load.
		 */
		private static final String DB_CREATE_OBD_TRIP =
				"CREATE TABLE tbl_obd_trip (" +
						"_id integer primary key autoincrement, "  +
						"device_id TEXT , " + // 设备id
						"sync integer , " + // 是否已同步
						"mobile_time long , " + // 本地时间
						"device_time long , " + // obd时间
						"distance float , " + // 里程
						"fuel float ," + // 油耗 L
						"avg_fuel float ," + // 平均油耗
						"trip_time long , " + // 驾驶时间
						"idle_time long , " + // 怠速时间
						"stop_time long , " + // 停车时间
						"fuel_correction float , " + // 油量修正
						"fix_rate float , " +
						"calculate_type integer , " +
						"bat float , " +
						"revs integer , " +
						"speed float , " +
						"coolant float , " +
						"load float , " +
						"percent_fuel float , " +
						"instant_fuel float , " +
						"instant_fuel2 float , " +
						"fuel2 float ," +
						"avg_fuel2 float ," +
						"update_time long , " +
						"data_version integer" +
						" ) ";

		private static final String DB_CREATE_OBD_FAULT_CODE_DATA =
				"CREATE TABLE tbl_obd_fault_code (" +
						"_id integer primary key autoincrement , "  +
						"device_id TEXT , " + // 设备id
						"sync integer , " + // 是否已同步
						"mobile_time long , " + // 本地时间
						"device_time long , " + // obd时间
						"fault_code TEXT" + // 故障码
						" ) ";


		/**
		 * A second fault-code table that keeps start and end times plus category, definition,
		 * meaning and solution text for each code.
		 */
		private static final String DB_CREATE_OBD_FAULT_CODE_DATA2 =
				"CREATE TABLE tbl_obd_fault_code2 (" +
						"_id integer primary key autoincrement , "  +
						"device_id TEXT , " + // 设备id
						"is_current integer , " +
						"start_time long , " +
						"end_time long , " +
						"flag TEXT , " +
						"category TEXT , " +
						"definition TEXT , " +
						"meaning TEXT , " +
						"solution TEXT , " +
						"sync integer , " +
						"fault_code TEXT" +// 故障码
						" ) ";

		/**
		 * Every column except tel is NOT NULL, so an insert must supply all of them.
		 */
		private static final String DB_CREATE_MESSAGE =
				"CREATE TABLE tbl_message (" +
				"_id integer primary key autoincrement, " +
				"message_id INTEGER not null, " + // 消息ID
				"message_type TEXT not null , " + // 消息类型
				"content TEXT not null , " + // 消息内容
				"status TEXT not null, " + // 消息状态
				"tel TEXT , " + "username TEXT not null, " + // 用户名称
				"orgUID TEXT not null, " + // 用户orguid
				"target_orguid TEXT not null, " +
				"update_datetime TEXT not null" + // 更新时间
				");";
		private static final String DB_CREATE_OBD_REPAIR_RECORD =
				"CREATE TABLE tbl_repair_record (" +
						"_id integer primary key autoincrement, "  +
						"orguid TEXT , " + // obd机构id
						"content TEXT , " + // 内容
						"date TEXT ," + // 日期
						"address TEXT ," + // 地址
						"time TEXT" + // 时间
						" ) ";

		public DBOpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
			mContext = context;
		}

		/**
		 * Runs once, when the database is first created. The tables declare no foreign keys, so
		 * their creation order carries no dependency.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DB_CREATE_TRACK);
			db.execSQL(DB_CREATE_TEMPLATE);
			db.execSQL(DB_CREATE_UPLOG);
			db.execSQL(DB_CREATE_PHONE);
			db.execSQL(DB_CREATE_EQU);
			db.execSQL(DB_CREATE_MESSAGE);
			db.execSQL(DB_CREATE_OBD_DATA);
			db.execSQL(DB_CREATE_OBD_FAULT_CODE_DATA);
			db.execSQL(DB_CREATE_OBD_FAULT_CODE_DATA2);
			db.execSQL(DB_CREATE_OBD_DEVICE);
			db.execSQL(DB_CREATE_OBD_TRIP);
			db.execSQL(DB_CREATE_OBD_REPAIR_RECORD);
		}

		/**
		 * Ignores both version numbers: it drops every table, then onCreate rebuilds the current
		 * schema. IF EXISTS keeps a drop from failing when an older database lacked that table.
		 * tbl_equ is named through EquAdapter.TABLE_NAME, which must stay equal to the name in
		 * DB_CREATE_EQU.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion,
				int _newVersion) {
			_db.execSQL("DROP TABLE IF EXISTS tbl_track");
			_db.execSQL("DROP TABLE IF EXISTS tbl_template");
			_db.execSQL("DROP TABLE IF EXISTS tbl_uplog");
			_db.execSQL("DROP TABLE IF EXISTS tbl_phone");
			_db.execSQL("DROP TABLE IF EXISTS " + EquAdapter.TABLE_NAME);
			_db.execSQL("DROP TABLE IF EXISTS tbl_message");
			_db.execSQL("DROP TABLE IF EXISTS tbl_obd_data");
			_db.execSQL("DROP TABLE IF EXISTS tbl_obd_fault_code");
			_db.execSQL("DROP TABLE IF EXISTS tbl_obd_fault_code2");
			_db.execSQL("DROP TABLE IF EXISTS tbl_obd_device");
			_db.execSQL("DROP TABLE IF EXISTS tbl_obd_trip");
			_db.execSQL("DROP TABLE IF EXISTS tbl_repair_record");
			onCreate(_db);
		}

	}
}
