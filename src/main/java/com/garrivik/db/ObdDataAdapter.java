/*
 * Stores and reads OBD trip history, fault codes, paired devices and live trip snapshots in five
 * SQLite tables. It maps each row to a bean and each bean back to ContentValues. Every public
 * method gets a database from the one DBOpenHelper, runs a single insert, update, delete or query,
 * closes any cursor, then closes the database, so no open handle leaves a method. Column names are
 * shared string constants, and several of them, such as device_id, sync and mobile_time, are
 * reused across tables. Every filter value is bound through ? placeholders rather than joined into
 * the SQL text.
 */
package com.garrivik.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garrivik.bean.HistoryData;
import com.garrivik.bean.ObdDevice;
import com.garrivik.bean.ObdFaultCode;
import com.garrivik.bean.ObdFaultCode2;
import com.garrivik.bean.RealtimeData;

import java.util.ArrayList;
import java.util.List;

public class ObdDataAdapter extends DBAdapter {
	public static final String TAG = "ObdAdapter";
	/**
	 * The names from here down to ITEM_AVG_REVS are the tbl_obd_data columns that toBean and
	 * toContentValues(HistoryData) read and write one for one, so a new column has to be added to
	 * both mappers.
	 */
	public static final String TABLE_NAME = "tbl_obd_data";
	/**
	 * _id is the row key used by delete, update, getObdData, updateFaultCode and deleteDevice; no
	 * toContentValues overload puts it, so an update never changes a stored key.
	 */
	public static final String ID = "_id";
	public static final String ITEM_DEVICE_ID = "device_id";
	/**
	 * Rows with sync 0 are what queryNotSynObdData and queryNotSynFaultCode return; the flag
	 * changes only when a bean with a different sync value is written back through update or
	 * updateFaultCode.
	 */
	public static final String ITEM_SYNC = "sync";
	/**
	 * mobile_time is the sort key for the newest/oldest lookups and the filter for the time-range
	 * queries.
	 */
	public static final String ITEM_MOBILE_TIME = "mobile_time";
	public static final String ITEM_DEVICE_TIME = "device_time";
	public static final String ITEM_DISTANCE = "distance";
	public static final String ITEM_FUEL = "fuel";
	/**
	 * Although listed with the history columns, obd_name is written and read only by the device
	 * mappers.
	 */
	public static final String ITEM_OBD_NAME = "obd_name";
	public static final String ITEM_TRIP_TIME = "trip_time";
	public static final String ITEM_IDLE_TIME = "idle_time";
	public static final String ITEM_STOP_TIME = "stop_time";
	public static final String ITEM_FUEL_CORRECTION = "fuel_correction";
	public static final String ITEM_CALCULATE_TYPE = "calculate_type";
	public static final String ITEM_AVG_FUEL = "avg_fuel";
	public static final String ITEM_FIX_RATE = "fix_rate";
	public static final String ITEM_DATA_VERSION = "data_version";
	public static final String ITEM_FUEL2 = "fuel2";
	public static final String ITEM_AVG_FUEL2 = "avg_fuel2";

	/**
	 * Counts in this group are read as ints, while each matching *_time column is read and written
	 * as a string.
	 */
	public static final String ITEM_OVERSPEED_COUNT = "overspeed_count";
	public static final String ITEM_OVERSPEED_TIME = "overspeed_time";
	public static final String ITEM_ACCELERATE_COUNT = "accelerate_count";
	public static final String ITEM_ACCELERATE_TIME = "accelerate_time";
	public static final String ITEM_DECELERATE_COUNT = "decelerate_count";
	public static final String ITEM_DECELERATE_TIME = "decelerate_time";
	public static final String ITEM_HIGH_REVS_COUNT = "high_revs_count";
	public static final String ITEM_HIGH_REVS_TIME = "high_revs_time";
	public static final String ITEM_IDLE_COUNT = "idle_count";
	public static final String ITEM_AVG_REVS = "avg_revs";

	/**
	 * Kept only to build dbHelper in the constructor.
	 */
	private Context context;
	/**
	 * The single helper through which every method opens and closes its database.
	 */
	private DBOpenHelper dbHelper;

	public ObdDataAdapter(Context context) {
		this.context = context;
		// No database is opened here; the first open happens on the first method call.
		dbHelper = new DBOpenHelper(this.context);
	}
	public void insert(HistoryData o) {
		// The bean's _id is ignored because toContentValues leaves it out, and the row id returned
		// by insert is dropped, so the bean is not given its new key.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = toContentValues(o);
		db.insert(TABLE_NAME, null, cv);
		db.close();
	}

	public void delete(int _id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// A key that matches no row deletes nothing and raises no error.
		db.delete(TABLE_NAME, ID + " = ?",
				new String[] { String.valueOf(_id) });
		db.close();
	}
	public void deleteAll(String deviceId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Clears only the history rows for this device id; its trip, fault-code and device rows
		// are left alone.
		db.delete(TABLE_NAME, ITEM_DEVICE_ID + " = ?",
				new String[]{deviceId});
		db.close();
		
	}
	public void update(HistoryData o) {
		// Rewrites every mapped column of the row whose _id equals the bean's, so the bean needs
		// the key it was read with; if no row has that key, nothing changes.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = toContentValues(o);
		db.update(TABLE_NAME, cv, ID + " = ?",
				new String[] { String.valueOf(o.get_id()) });
		db.close();
	}

	public HistoryData queryRecentObdData(String deviceId) {
		HistoryData bean = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The limit "0,1" means offset 0 and one row, so descending mobile_time gives the single
		// newest entry; bean stays null when the device has no rows.
		Cursor cursor = db.query(TABLE_NAME, null, ITEM_DEVICE_ID + " = ?",
				new String[] {deviceId}, null, null, ITEM_MOBILE_TIME + " DESC", "0,1");
		if (cursor.moveToFirst()) {
			bean = toBean(cursor);
		}
		cursor.close();
		db.close();

		return bean;
	}
	public HistoryData getObdData(int _id) {
		HistoryData bean = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Null is returned when no row has this key.
		Cursor cursor = db.query(TABLE_NAME, null, ID + " = ?",
				new String[] { String.valueOf(_id) }, null, null, null, null);
		if (cursor.moveToFirst()) {
			bean = toBean(cursor);
		}
		cursor.close();
		db.close();

		return bean;
	}
	public HistoryData queryOldestObdData(String deviceId) {
		HistoryData bean = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Same as queryRecentObdData but ascending, so the row with the earliest mobile_time comes
		// back.
		Cursor cursor = db.query(TABLE_NAME, null, ITEM_DEVICE_ID + " = ?",
				new String[] {deviceId}, null, null, ITEM_MOBILE_TIME + " ASC", "0,1");
		if (cursor.moveToFirst()) {
			bean = toBean(cursor);
		}
		cursor.close();
		db.close();

		return bean;
	}
	// get all obd data of the device
	public List<HistoryData> queryObdData(String deviceId) {
		// No order clause is given, so rows come in SQLite's scan order; an unknown device yields
		// an empty list, not null.
		List<HistoryData> beans = new ArrayList<HistoryData>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, ITEM_DEVICE_ID + " = ?",
				new String[] { deviceId }, null, null, null);
		// The moveToFirst guard keeps an empty cursor from being read, and the do/while then
		// visits each row once.
		if (cursor.moveToFirst()) {
			do {
				beans.add(toBean(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();

		return beans;
	}

	// get up to 5 not synchronized obd data of the device, oldest first
	public List<HistoryData> queryNotSynObdData(String deviceId) {
		List<HistoryData> beans = new ArrayList<HistoryData>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The limit "0,5" caps each batch at five rows, oldest first; a caller looping over
		// batches must write the rows back with sync changed, or the same five return on the next
		// call.
		Cursor cursor = db.query(TABLE_NAME, null, ITEM_DEVICE_ID + " = ? AND " + 
					ITEM_SYNC + " = ?",	new String[] { deviceId, "0" }, null, null, ITEM_MOBILE_TIME+" ASC", "0,5");
		if (cursor.moveToFirst()) {
			do {
				beans.add(toBean(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();

		return beans;
	}

	public List<HistoryData> queryObdData(String deviceId, long startTime, long endTime) {
		List<HistoryData> beans = new ArrayList<HistoryData>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Both bounds are exclusive: with startTime 1000 and endTime 2000, rows stamped 1000 or
		// 2000 are left out and one stamped 1500 is kept. Results are newest first.
		Cursor cursor = db.query(TABLE_NAME, null, 
				ITEM_DEVICE_ID + " = ? AND " + ITEM_MOBILE_TIME + " > ? AND " + ITEM_MOBILE_TIME + " < ?",
				new String[] { deviceId, String.valueOf(startTime), String.valueOf(endTime) },
				null, null, ITEM_MOBILE_TIME+" DESC");
		
		if (cursor.moveToFirst()) {
			do {
				beans.add(toBean(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();

		return beans;
	}
	public List<HistoryData> queryObdDataByASC(String deviceId, long startTime, long endTime) {
		List<HistoryData> beans = new ArrayList<HistoryData>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Same filter as the other ranged queryObdData, but oldest first; if startTime is not
		// below endTime the list is empty.
		Cursor cursor = db.query(TABLE_NAME, null, 
				ITEM_DEVICE_ID + " = ? AND " + ITEM_MOBILE_TIME + " > ? AND " + ITEM_MOBILE_TIME + " < ?",
				new String[] { deviceId, String.valueOf(startTime), String.valueOf(endTime) },
				null, null, ITEM_MOBILE_TIME+" ASC");
		
		if (cursor.moveToFirst()) {
			do {
				beans.add(toBean(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();

		return beans;
	}

	public HistoryData queryOldestData(String deviceId) {
		HistoryData bean = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// With ascending order and no limit, the cursor spans every row of the device, but only
		// the first, the earliest mobile_time, becomes a bean, giving the same row as
		// queryOldestObdData.
		Cursor cursor = db.query(TABLE_NAME, null, ITEM_DEVICE_ID + " = ?",
				new String[] {deviceId}, null, null, ITEM_MOBILE_TIME + " ASC");
		if (cursor.moveToFirst()) {
			bean = toBean(cursor);
		}
		cursor.close();
		db.close();

		return bean;
	}
	
	// ------------------------------ Fault Code
	// ------------------------------------------------------------
	public static final String TABLE_NAME_FAULT_CODE = "tbl_obd_fault_code";
	/**
	 * fault_code is a column of both fault-code tables; in tbl_obd_fault_code2 it pairs with
	 * device_id to pick the row for getFaultCode2, updateFaultCode2 and deleteFaultCode2.
	 */
	public static final String ITEM_FAULT_CODE = "fault_code";

	// add ObdFaultCode
	public void addFaultCode(ObdFaultCode o) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = toContentValues(o);
		// No lookup is made before inserting, so the same device and code can be added as separate
		// rows.
		db.insert(TABLE_NAME_FAULT_CODE, null, cv);
		db.close();
	}
	
	//delete all fault code
	public void deleteAllFaultCode(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// With a null where clause and no arguments, this clears the whole table for every device,
		// unlike the other deletes, which filter by device id or key.
		db.delete(TABLE_NAME_FAULT_CODE, null, null);
		db.close();
	}

	public List<ObdFaultCode> queryFaultCodeData(String deviceId) {
		List<ObdFaultCode> beans = new ArrayList<ObdFaultCode>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// No order clause, so rows come in scan order; an empty list, not null, when the device
		// has none.
		Cursor cursor = db.query(TABLE_NAME_FAULT_CODE, null, ITEM_DEVICE_ID + " = ?",
				new String[] { deviceId }, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				beans.add(toFaultCodeBean(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return beans;
	}
	
	public ObdFaultCode queryRecentFaultCodeData(String deviceId) {
		ObdFaultCode bean = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Newest fault code by mobile_time through the one-row limit; null when the device has
		// none stored.
		Cursor cursor = db.query(TABLE_NAME_FAULT_CODE, null, ITEM_DEVICE_ID + " = ?",
				new String[] { deviceId }, null, null, ITEM_MOBILE_TIME + " DESC", "0,1");
		if (cursor.moveToFirst()) {
			bean = toFaultCodeBean(cursor);
		}
		cursor.close();
		db.close();
		return bean;
	}

	public List<ObdFaultCode> queryNotSynFaultCode(String deviceId) {
		List<ObdFaultCode> beans = new ArrayList<ObdFaultCode>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Unlike queryNotSynObdData, the limit argument is null, so every unsynced fault code of
		// the device comes back, oldest first.
		Cursor cursor = db.query(TABLE_NAME_FAULT_CODE, null,
				ITEM_DEVICE_ID + " = ? AND "+ITEM_SYNC+" = ?",
				new String[] { deviceId, "0" }, null, null, ITEM_MOBILE_TIME +" ASC", null);
		if (cursor.moveToFirst()) {
			do {
				beans.add(toFaultCodeBean(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return beans;
	}
	
	public void updateFaultCode(ObdFaultCode o) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = toContentValues(o);
		// Matches by _id, which toFaultCodeBean sets, so the bean should come from one of the
		// fault-code queries.
		db.update(TABLE_NAME_FAULT_CODE, cv, ID + " = ?",
				new String[] { String.valueOf(o.get_id()) });
		db.close();
	}
	// ------------------------------ OBD Device
	// ------------------------------------------------------------
	public static final String TABLE_NAME_DEVICE = "tbl_obd_device";

	/**
	 * Device lookups, updateDevice and most deletes filter by org_uid together with device_id or
	 * bt_addr; is_share is compared with "0" and "1" to split an org's own devices from shared
	 * ones.
	 */
	public static final String ITEM_ORG_UID = "org_uid";
	public static final String ITEM_BT_ADDR = "bt_addr";
	public static final String ITEM_CAR_BRAND = "car_brand";
	public static final String ITEM_CAR_TYPE = "car_type";
	public static final String ITEM_STORE_4S = "store_4s";
	public static final String ITEM_MAINTAIN_ALERT = "maintain_alert";
	public static final String ITEM_MAINTAIN_TIME = "maintain_time";
	public static final String ITEM_EMISSIONS = "emissions";
	public static final String ITEM_FUEL_TYPE = "fuelType";
	public static final String ITEM_IS_DEFAULT = "is_default";
	public static final String ITEM_OWN_ORG_UID = "own_org_uid";
	public static final String ITEM_DEVICE_ORG_UID = "device_org_uid";
	public static final String ITEM_DEVICE_BELONG = "device_belong_to";
	public static final String ITEM_IS_SHARE = "is_share";
	public static final String ITEM_DEVICE_TYPE = "device_type";

	/*
	 * get obd device by orgUID and device id
	 */
	public ObdDevice getDeviceByBlueAddress(String orgUID, String deviceId) {
		ObdDevice bean = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Matches org_uid and device_id, the same filter getDeviceByDeviceId uses; bt_addr plays
		// no part. Only the first matching row is mapped, and null comes back when there is none.
		Cursor cursor = db.query(TABLE_NAME_DEVICE, null, 
				ITEM_ORG_UID + " = ? AND " + ITEM_DEVICE_ID + " = ?",
				new String[] { orgUID, deviceId }, null, null, null);
		if (cursor.moveToFirst()) {
			bean = toDeviceBean(cursor);
		}
		cursor.close();
		db.close();

		return bean;
	}
	
	/*
	 * get obd device by blue tooth address
	 */
	public ObdDevice getDeviceBtAddress(String orgId, String btAddr) {
		ObdDevice bean = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Finds the device by Bluetooth address within the given org; null when that address is
		// not stored for it.
		Cursor cursor = db.query(TABLE_NAME_DEVICE, null, 
				ITEM_ORG_UID + " = ? AND " + ITEM_BT_ADDR + " = ?",
				new String[] { orgId, btAddr }, null, null, null);
		if (cursor.moveToFirst()) {
			bean = toDeviceBean(cursor);
		}
		cursor.close();
		db.close();

		return bean;
	}

	/*
	 * get obd device by device id
	 */
	public ObdDevice getDeviceByDeviceId(String orgId, String deviceId) {
		ObdDevice bean = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// With no order clause, if several rows share the org and device id, which one is mapped
		// depends on SQLite's scan order.
		Cursor cursor = db.query(TABLE_NAME_DEVICE, null, 
				ITEM_ORG_UID + " = ? AND " + ITEM_DEVICE_ID + " = ?",
				new String[] { orgId, deviceId }, null, null, null);
		if (cursor.moveToFirst()) {
			bean = toDeviceBean(cursor);
		}
		cursor.close();
		db.close();

		return bean;
	}
	
	// add obd device
	public void addDevice(ObdDevice o) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = toContentValues(o);
		// No existing-row check is made, so adding a device already stored for the org leaves two
		// rows; updateDevice changes an existing pair in place instead.
		db.insert(TABLE_NAME_DEVICE, null, cv);
		db.close();
	}

	// delete the obd device
	public void deleteDevice(int obdId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Matches the table key, as read into the bean by toDeviceBean.
		db.delete(TABLE_NAME_DEVICE, ID + " = ?",
				new String[] { String.valueOf(obdId) });
		db.close();
	}
	// delete the obd device by orgUID
	public void deleteAllDevice(String orgId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// String.valueOf on a String gives the string itself, and a null orgId becomes the text
		// "null" instead of a null binding.
		db.delete(TABLE_NAME_DEVICE, ITEM_ORG_UID + " = ?",
				new String[] { String.valueOf(orgId) });
		db.close();
	}
	
	public void deleteOwnDevice(String orgId){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Removes only is_share 0 rows of the org, keeping its shared devices.
		db.delete(TABLE_NAME_DEVICE, ITEM_ORG_UID + " = ? AND " + ITEM_IS_SHARE + " = ?",
				new String[] { String.valueOf(orgId), "0" });
		db.close();
	}
	
	public void deleteShareDevice(String orgId){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The counterpart of deleteOwnDevice for is_share 1 rows; together they clear what
		// deleteAllDevice clears when is_share holds only 0 or 1.
		db.delete(TABLE_NAME_DEVICE, ITEM_ORG_UID + " = ? AND "+ITEM_IS_SHARE+" = ?",
				new String[] { String.valueOf(orgId), "1" });		
		db.close();
	}

	/*
	 * get default obd device
	 */
	public ObdDevice getDefalutDevice(String orgId) {
		ObdDevice bean = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Sorting is_default descending and taking one row picks the device with the largest flag.
		// If none is flagged, another device of the org is still returned, and null only when the
		// org has none. Shared devices are included because is_share is not filtered.
		Cursor cursor = db.query(TABLE_NAME_DEVICE, null,
				ITEM_ORG_UID + " = ?",
				new String[] {orgId}, null, null, ITEM_IS_DEFAULT+" DESC", "0,1");
		if (cursor.moveToFirst()) {
			bean = toDeviceBean(cursor);
		}
		cursor.close();
		db.close();

		return bean;
	}
	/*
	 * get not shared devices by orgUID
	 */
	public List<ObdDevice> getDevice(String orgId) {
		List<ObdDevice> beans = new ArrayList<ObdDevice>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		// Only is_share 0 rows are selected, so shared devices never appear in this list.
		Cursor cursor = db.query(TABLE_NAME_DEVICE, null,
				ITEM_ORG_UID + " = ?  AND "+ITEM_IS_SHARE+" = ?",
				new String[] {orgId, "0"}, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				beans.add(toDeviceBean(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return beans;
	}
	
	public void updateDevice(ObdDevice device) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = toContentValues(device);
		// The row is found by org_uid and device_id, not _id, and the values rewrite every mapped
		// column, those two included; every row with that pair is changed.
		db.update(TABLE_NAME_DEVICE, cv, 
				ITEM_ORG_UID + " = ? AND "+ITEM_DEVICE_ID+" = ?",
				new String[] { device.getOrgUID(), String.valueOf(device.getDeviceId()) });
		db.close();
	}
	/*
	 * trip
	 */
	public static final String TABLE_NAME_TRIP = "tbl_obd_trip";
	/**
	 * Columns of tbl_obd_trip, which holds the live snapshot per device; it also reuses the
	 * distance, fuel and time columns of the history table.
	 */
	public static final String ITEM_BAT = "bat";
	public static final String ITEM_REVS = "revs";
	public static final String ITEM_SPEED = "speed";
	public static final String ITEM_COOLANT = "coolant";
	public static final String ITEM_LOAD = "load";
	public static final String ITEM_PERCENT_FUEL = "percent_fuel";
	public static final String ITEM_INSTANT_FUEL = "instant_fuel";
	public static final String ITEM_UPDATE_TIME = "update_time";
	public static final String ITEM_INSTANT_FUEL2 = "instant_fuel2";

	public RealtimeData getTrip(String deviceId) {
		RealtimeData bean = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Reads the first row for the device in scan order; null if no snapshot is stored.
		Cursor cursor = db.query(TABLE_NAME_TRIP, null, 
				ITEM_DEVICE_ID + " = ?",
				new String[] { deviceId }, null, null, null, null);
		if (cursor.moveToFirst()) {
			bean = toRealtimeDataBean(cursor);
		}
		cursor.close();
		db.close();
		return bean;
	}
	
	public void updateTrip(RealtimeData data) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = toContentValues(data);
		// Matches by device_id, so every trip row of the device takes these values; with no row
		// yet nothing is written, and addTrip must store one first.
		db.update(TABLE_NAME_TRIP, cv, 
				ITEM_DEVICE_ID + " = ?", new String[] { String.valueOf(data.getDeviceId()) });
		db.close();
	}
	
	public void addTrip(RealtimeData data){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = toContentValues(data);
		// A second addTrip for the same device leaves two rows, and getTrip then maps whichever
		// comes first in scan order.
		db.insert(TABLE_NAME_TRIP, null, cv);
		db.close();
	}

	public void deleteTrip(String deviceId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Removes every trip row of the device.
		db.delete(TABLE_NAME_TRIP, ITEM_DEVICE_ID + " = ?",
				new String[] {deviceId});
		db.close();
		
	}
	

	/*
	 * 
	 * fault code
	 */
	public final static String TABLE_NAME_FAULT_CODE2 = "tbl_obd_fault_code2";
	/**
	 * Columns of tbl_obd_fault_code2, whose rows are selected by device_id and fault_code
	 * together, since neither its mappers nor its queries use _id.
	 */
	public final static String ITEM_START_TIME = "start_time";
	public final static String ITEM_END_TIME = "end_time";
	public final static String ITEM_FLAG = "flag";
	public final static String ITEM_CATEGORY = "category";
	public final static String ITEM_DEFINITION = "definition";
	public final static String ITEM_MEANING = "meaning";
	public final static String ITEM_SOLUTION = "solution";
	public static final String ITEM_IS_CURRENT = "is_current";

	public ObdFaultCode2 getFaultCode2(String deviceId, String faultCode) {
		ObdFaultCode2 bean = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Looks up one code of one device; null when that pair is not stored.
		Cursor cursor = db.query(TABLE_NAME_FAULT_CODE2, null, 
				ITEM_DEVICE_ID + " = ? AND " + ITEM_FAULT_CODE + " = ?",
				new String[] { deviceId, faultCode }, null, null, null, null);
		if (cursor.moveToFirst()) {
			bean = toFaultCode2Bean(cursor);
		}
		cursor.close();
		db.close();
		return bean;
	}
	
	public void updateFaultCode2(ObdFaultCode2 data) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = toContentValues(data);
		// The bean's own device id and code both select the row and are written back, so this
		// cannot rename a stored code; with no matching row nothing is written.
		db.update(TABLE_NAME_FAULT_CODE2, cv, 
						ITEM_DEVICE_ID + " = ? AND " + ITEM_FAULT_CODE + " = ?",
						new String[] { data.getDeviceId(), data.getFaultCode()});
		db.close();
	}
	
	public void addFaultCode2(ObdFaultCode2 data){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = toContentValues(data);
		// No check for an existing pair is made, so a repeated call can store the same device and
		// code twice; getFaultCode2 would then map whichever row comes first.
		db.insert(TABLE_NAME_FAULT_CODE2, null, cv);
		db.close();
	}
	
	public void deleteFaultCode2(String deviceId,String faultCode){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Removes every row holding this device and code pair.
		db.delete(TABLE_NAME_FAULT_CODE2, 
					ITEM_DEVICE_ID + " = ? AND " + ITEM_FAULT_CODE + " = ?",
					new String[] { deviceId, faultCode});
		db.close();
		
	}
	public void deleteAllFaultCode2(String deviceId){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Removes every second-table fault code of the device.
		db.delete(TABLE_NAME_FAULT_CODE2, ITEM_DEVICE_ID + " = ?",
				new String[] { deviceId});
		db.close();
	}
	public List<ObdFaultCode2> getAllFaultCode2(String deviceId){
		List<ObdFaultCode2> lists = new ArrayList<ObdFaultCode2>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Newest end_time first; a null limit returns all rows of the device.
		Cursor cursor = db.query(TABLE_NAME_FAULT_CODE2, null, ITEM_DEVICE_ID + " = ?",
				new String[] { deviceId }, null, null, ITEM_END_TIME + " DESC", null);
		if (cursor.moveToFirst()) {
			do {
				lists.add(toFaultCode2Bean(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return lists;
	}
	
	public void updateFaultCode2NotCurrent(String deviceId){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Only is_current is put, so the update leaves all other columns unchanged while setting
		// the flag to 0 on every fault code of the device.
		ContentValues cv = new ContentValues();
		cv.put(ITEM_IS_CURRENT, 0);
		db.update(TABLE_NAME_FAULT_CODE2,cv, ITEM_DEVICE_ID + " = ?",
							new String[] {  String.valueOf(deviceId) });
		db.close();
	}

	/**
	 * Queries pass a null projection, which selects all columns, so each name read here must exist
	 * in the table; getColumnIndex returns -1 for a missing column, and reading that index fails.
	 */
	private HistoryData toBean(Cursor cursor) {
		HistoryData bean = new HistoryData();
		bean.set_id(cursor.getInt(cursor.getColumnIndex(ID)));
		bean.setDeviceId(cursor.getString(cursor.getColumnIndex(ITEM_DEVICE_ID)));
		bean.setSync(cursor.getInt(cursor.getColumnIndex(ITEM_SYNC)));
		bean.setMobileTime(cursor.getLong(cursor.getColumnIndex(ITEM_MOBILE_TIME)));
		bean.setDeviceTime(cursor.getLong(cursor.getColumnIndex(ITEM_DEVICE_TIME)));
		bean.setDistance(cursor.getFloat(cursor.getColumnIndex(ITEM_DISTANCE)));
		bean.setFuel(cursor.getFloat(cursor.getColumnIndex(ITEM_FUEL)));
		bean.setTripTime(cursor.getLong(cursor.getColumnIndex(ITEM_TRIP_TIME)));
		bean.setIdleTime(cursor.getLong(cursor.getColumnIndex(ITEM_IDLE_TIME)));
		bean.setStopTime(cursor.getLong(cursor.getColumnIndex(ITEM_STOP_TIME)));
		bean.setFuelCorrection(cursor.getFloat(cursor.getColumnIndex(ITEM_FUEL_CORRECTION)));
		bean.setCalculateType(cursor.getInt(cursor.getColumnIndex(ITEM_CALCULATE_TYPE)));
		bean.setAvgFuel(cursor.getFloat(cursor.getColumnIndex(ITEM_AVG_FUEL)));
		bean.setFixRate(cursor.getFloat(cursor.getColumnIndex(ITEM_FIX_RATE)));
		bean.setDataVersion(cursor.getInt(cursor.getColumnIndex(ITEM_DATA_VERSION)));
		bean.setFuel2(cursor.getFloat(cursor.getColumnIndex(ITEM_FUEL2)));
		bean.setAvgFuel2(cursor.getFloat(cursor.getColumnIndex(ITEM_AVG_FUEL2)));

		bean.setOverspeedCount(cursor.getInt(cursor.getColumnIndex(ITEM_OVERSPEED_COUNT)));
		bean.setOverspeedTime(cursor.getString(cursor.getColumnIndex(ITEM_OVERSPEED_TIME)));
		bean.setAccelerateCount(cursor.getInt(cursor.getColumnIndex(ITEM_ACCELERATE_COUNT)));
		bean.setAccelerateTime(cursor.getString(cursor.getColumnIndex(ITEM_ACCELERATE_TIME)));
		bean.setDecelerateCount(cursor.getInt(cursor.getColumnIndex(ITEM_DECELERATE_COUNT)));
		bean.setDecelerateTime(cursor.getString(cursor.getColumnIndex(ITEM_DECELERATE_TIME)));
		bean.setHighRevsCount(cursor.getInt(cursor.getColumnIndex(ITEM_HIGH_REVS_COUNT)));
		bean.setHighRevsTime(cursor.getString(cursor.getColumnIndex(ITEM_HIGH_REVS_TIME)));
		bean.setIdleCount(cursor.getInt(cursor.getColumnIndex(ITEM_IDLE_COUNT)));
		bean.setAvgRevs(cursor.getInt(cursor.getColumnIndex(ITEM_AVG_REVS)));

		return bean;
	}
	
	/**
	 * Maps a tbl_obd_trip row; unlike toBean it reads no sync or driving-behaviour columns, but
	 * adds the live sensor readings and update_time.
	 */
	private RealtimeData toRealtimeDataBean(Cursor cursor) {
		RealtimeData bean = new RealtimeData();
		bean.set_id(cursor.getInt(cursor.getColumnIndex(ID)));
		bean.setDeviceId(cursor.getString(cursor.getColumnIndex(ITEM_DEVICE_ID)));
		bean.setMobileTime(cursor.getLong(cursor.getColumnIndex(ITEM_MOBILE_TIME)));
		bean.setDeviceTime(cursor.getLong(cursor.getColumnIndex(ITEM_DEVICE_TIME)));
		bean.setDistance(cursor.getFloat(cursor.getColumnIndex(ITEM_DISTANCE)));
		bean.setFuel(cursor.getFloat(cursor.getColumnIndex(ITEM_FUEL)));
		bean.setTripTime(cursor.getLong(cursor.getColumnIndex(ITEM_TRIP_TIME)));
		bean.setIdleTime(cursor.getLong(cursor.getColumnIndex(ITEM_IDLE_TIME)));
		bean.setStopTime(cursor.getLong(cursor.getColumnIndex(ITEM_STOP_TIME)));
		bean.setFuelCorrection(cursor.getFloat(cursor.getColumnIndex(ITEM_FUEL_CORRECTION)));
		bean.setCalculateType(cursor.getInt(cursor.getColumnIndex(ITEM_CALCULATE_TYPE)));
		bean.setAvgFuel(cursor.getFloat(cursor.getColumnIndex(ITEM_AVG_FUEL)));
		bean.setFixRate(cursor.getFloat(cursor.getColumnIndex(ITEM_FIX_RATE)));
		bean.setBat(cursor.getFloat(cursor.getColumnIndex(ITEM_BAT)));
		bean.setRevs(cursor.getInt(cursor.getColumnIndex(ITEM_REVS)));
		bean.setSpeed(cursor.getFloat(cursor.getColumnIndex(ITEM_SPEED)));
		bean.setCoolant(cursor.getFloat(cursor.getColumnIndex(ITEM_COOLANT)));
		bean.setLoad(cursor.getFloat(cursor.getColumnIndex(ITEM_LOAD)));
		bean.setPercentFuel(cursor.getFloat(cursor.getColumnIndex(ITEM_PERCENT_FUEL)));
		bean.setInstantFuel(cursor.getFloat(cursor.getColumnIndex(ITEM_INSTANT_FUEL)));
		bean.setDataVersion(cursor.getInt(cursor.getColumnIndex(ITEM_DATA_VERSION)));
		bean.setUpdateTime(cursor.getLong(cursor.getColumnIndex(ITEM_UPDATE_TIME)));
		bean.setInstantFuel2(cursor.getFloat(cursor.getColumnIndex(ITEM_INSTANT_FUEL2)));
		bean.setFuel2(cursor.getFloat(cursor.getColumnIndex(ITEM_FUEL2)));
		bean.setAvgFuel2(cursor.getFloat(cursor.getColumnIndex(ITEM_AVG_FUEL2)));
		return bean;
	}


	/**
	 * Leaves out _id, so an insert does not set the key and an update keeps it; sync is written
	 * here, which is how update can mark a row synced.
	 */
	private ContentValues toContentValues(HistoryData o) {
		ContentValues cv = new ContentValues();
		cv.put(ITEM_DEVICE_ID, o.getDeviceId());
		cv.put(ITEM_SYNC, o.getSync());
		cv.put(ITEM_MOBILE_TIME, o.getMobileTime());
		cv.put(ITEM_DEVICE_TIME, o.getDeviceTime());
		cv.put(ITEM_DISTANCE, o.getDistance());
		cv.put(ITEM_FUEL, o.getFuel());
		cv.put(ITEM_TRIP_TIME, o.getTripTime());
		cv.put(ITEM_IDLE_TIME, o.getIdleTime());
		cv.put(ITEM_STOP_TIME, o.getStopTime());
		cv.put(ITEM_FUEL_CORRECTION,o.getFuelCorrection());
		cv.put(ITEM_CALCULATE_TYPE, o.getCalculateType());
		cv.put(ITEM_AVG_FUEL, o.getAvgFuel());
		cv.put(ITEM_FIX_RATE, o.getFixRate());
		cv.put(ITEM_DATA_VERSION, o.getDataVersion());
		cv.put(ITEM_FUEL2, o.getFuel2());
		cv.put(ITEM_AVG_FUEL2, o.getAvgFuel2());

		cv.put(ITEM_OVERSPEED_COUNT, o.getOverspeedCount());
		cv.put(ITEM_OVERSPEED_TIME, o.getOverspeedTime());
		cv.put(ITEM_ACCELERATE_COUNT, o.getAccelerateCount());
		cv.put(ITEM_ACCELERATE_TIME, o.getAccelerateTime());
		cv.put(ITEM_DECELERATE_COUNT, o.getDecelerateCount());
		cv.put(ITEM_DECELERATE_TIME, o.getDecelerateTime());
		cv.put(ITEM_HIGH_REVS_COUNT, o.getHighRevsCount());
		cv.put(ITEM_HIGH_REVS_TIME, o.getHighRevsTime());
		cv.put(ITEM_IDLE_COUNT, o.getIdleCount());
		cv.put(ITEM_AVG_REVS, o.getAvgRevs());

		
		
		return cv;
	}
	
	
	/**
	 * Writes no sync column, matching toRealtimeDataBean, which reads none either.
	 */
	private ContentValues toContentValues(RealtimeData data) {
		ContentValues cv = new ContentValues();
		cv.put(ITEM_DEVICE_ID, data.getDeviceId());
		cv.put(ITEM_MOBILE_TIME, data.getMobileTime());
		cv.put(ITEM_DEVICE_TIME, data.getDeviceTime());
		cv.put(ITEM_DISTANCE, data.getDistance());
		cv.put(ITEM_FUEL, data.getFuel());
		cv.put(ITEM_TRIP_TIME, data.getTripTime());
		cv.put(ITEM_IDLE_TIME, data.getIdleTime());
		cv.put(ITEM_STOP_TIME, data.getStopTime());
		cv.put(ITEM_FUEL_CORRECTION,data.getFuelCorrection());
		cv.put(ITEM_CALCULATE_TYPE, data.getCalculateType());
		cv.put(ITEM_AVG_FUEL, data.getAvgFuel());
		cv.put(ITEM_FIX_RATE, data.getFixRate());
		cv.put(ITEM_BAT, data.getBat());
		cv.put(ITEM_REVS, data.getRevs());
		cv.put(ITEM_SPEED, data.getSpeed());
		cv.put(ITEM_COOLANT, data.getCoolant());
		cv.put(ITEM_LOAD, data.getLoad());
		cv.put(ITEM_PERCENT_FUEL, data.getPercentFuel());
		cv.put(ITEM_INSTANT_FUEL, data.getInstantFuel());
		cv.put(ITEM_DATA_VERSION, data.getDataVersion());
		cv.put(ITEM_UPDATE_TIME, data.getUpdateTime());
		cv.put(ITEM_FUEL2, data.getFuel2());
		cv.put(ITEM_AVG_FUEL2, data.getAvgFuel2());
		cv.put(ITEM_INSTANT_FUEL2,data.getInstantFuel2());
		return cv;
	}

	/**
	 * Writes the five mapped fault-code columns; _id is not put.
	 */
	private ContentValues toContentValues(ObdFaultCode o) {
		ContentValues cv = new ContentValues();
		cv.put(ITEM_DEVICE_ID, o.getDeviceId());
		cv.put(ITEM_SYNC, o.getSync());
		cv.put(ITEM_MOBILE_TIME, o.getMobileTime());
		cv.put(ITEM_DEVICE_TIME,o.getDeviceTime());
		cv.put(ITEM_FAULT_CODE, o.getFaultCode());
		return cv;
	}
	
	/**
	 * Writes is_current and sync along with the descriptive text columns, but no _id.
	 */
	private ContentValues toContentValues(ObdFaultCode2 o) {
		ContentValues cv = new ContentValues();
		cv.put(ITEM_DEVICE_ID, o.getDeviceId());
		cv.put(ITEM_IS_CURRENT, o.getIsCurrent());
		cv.put(ITEM_START_TIME, o.getStartTime());
		cv.put(ITEM_END_TIME, o.getEndTime());
		cv.put(ITEM_FAULT_CODE,o.getFaultCode());
		cv.put(ITEM_FLAG, o.getFlag());
		cv.put(ITEM_CATEGORY, o.getCategory());
		cv.put(ITEM_DEFINITION, o.getDefinition());
		cv.put(ITEM_MEANING, o.getMeaning());
		cv.put(ITEM_SOLUTION, o.getSolution());

		cv.put(ITEM_SYNC, o.getSync());
		return cv;
	}

	/**
	 * Reads _id so a bean from these queries can be handed back to updateFaultCode.
	 */
	private ObdFaultCode toFaultCodeBean(Cursor cursor) {
		ObdFaultCode bean = new ObdFaultCode();
		bean.set_id(cursor.getInt(cursor.getColumnIndex(ID)));
		bean.setDeviceId(cursor.getString(cursor.getColumnIndex(ITEM_DEVICE_ID)));
		bean.setSync(cursor.getInt(cursor.getColumnIndex(ITEM_SYNC)));
		bean.setMobileTime(cursor.getLong(cursor.getColumnIndex(ITEM_MOBILE_TIME)));
		bean.setDeviceTime(cursor.getLong(cursor.getColumnIndex(ITEM_DEVICE_TIME)));
		bean.setFaultCode(cursor.getString(cursor.getColumnIndex(ITEM_FAULT_CODE)));
		return bean;
	}
	/**
	 * _id is not read here, so the bean keeps whatever id a new ObdFaultCode2 starts with; its
	 * table is addressed by device id and code.
	 */
	private ObdFaultCode2 toFaultCode2Bean(Cursor cursor) {
		ObdFaultCode2 bean = new ObdFaultCode2();
		bean.setDeviceId(cursor.getString(cursor.getColumnIndex(ITEM_DEVICE_ID)));
		bean.setStartTime(cursor.getLong(cursor.getColumnIndex(ITEM_START_TIME)));
		bean.setEndTime(cursor.getLong(cursor.getColumnIndex(ITEM_END_TIME)));
		bean.setFaultCode(cursor.getString(cursor.getColumnIndex(ITEM_FAULT_CODE)));
		bean.setIsCurrent(cursor.getInt(cursor.getColumnIndex(ITEM_IS_CURRENT)));
		bean.setFlag(cursor.getString(cursor.getColumnIndex(ITEM_FLAG)));
		bean.setCategory(cursor.getString(cursor.getColumnIndex(ITEM_CATEGORY)));
		bean.setDefinition(cursor.getString(cursor.getColumnIndex(ITEM_DEFINITION)));
		bean.setMeaning(cursor.getString(cursor.getColumnIndex(ITEM_MEANING)));
		bean.setSolution(cursor.getString(cursor.getColumnIndex(ITEM_SOLUTION)));
		bean.setSync(cursor.getInt(cursor.getColumnIndex(ITEM_SYNC)));
		return bean;
	}
	
	/**
	 * Writes both selection columns, org_uid and device_id, plus obd_name and the sharing fields.
	 */
	private ContentValues toContentValues(ObdDevice o) {
		ContentValues cv = new ContentValues();
		cv.put(ITEM_ORG_UID, o.getOrgUID());
		cv.put(ITEM_DEVICE_ID, o.getDeviceId());
		cv.put(ITEM_BT_ADDR, o.getBtAddr());
		cv.put(ITEM_OBD_NAME, o.getObdName());
		cv.put(ITEM_CAR_BRAND, o.getCarBrand());
		cv.put(ITEM_CAR_TYPE, o.getCarType());
		cv.put(ITEM_STORE_4S, o.getStore4S());
		cv.put(ITEM_MAINTAIN_ALERT, o.getMaintainAlert());
		cv.put(ITEM_MAINTAIN_TIME, o.getMaintainTime());
		cv.put(ITEM_EMISSIONS, o.getEmissions());
		cv.put(ITEM_FUEL_TYPE, o.getFuelType());
		cv.put(ITEM_IS_DEFAULT, o.getIsDefault());
		cv.put(ITEM_DEVICE_ORG_UID, o.getDeviceOrgUID());
		cv.put(ITEM_DEVICE_BELONG, o.getBelongTo());
		cv.put(ITEM_OWN_ORG_UID, o.getOwnOrgUID());
		cv.put(ITEM_IS_SHARE, o.getIsShare());
		cv.put(ITEM_DEVICE_TYPE, o.getDeviceType());
		return cv;
	}

	/**
	 * is_default is read as a long, and is_share and device_type as ints; the rest are strings.
	 * _id is read so the bean can be passed to deleteDevice.
	 */
	private ObdDevice toDeviceBean(Cursor cursor) {
		ObdDevice bean = new ObdDevice();
		bean.set_id(cursor.getInt(cursor.getColumnIndex(ID)));
		bean.setOrgUID(cursor.getString(cursor.getColumnIndex(ITEM_ORG_UID)));
		bean.setDeviceId(cursor.getString(cursor.getColumnIndex(ITEM_DEVICE_ID)));
		bean.setBtAddr(cursor.getString(cursor.getColumnIndex(ITEM_BT_ADDR)));
		bean.setObdName(cursor.getString(cursor.getColumnIndex(ITEM_OBD_NAME)));
		bean.setCarBrand(cursor.getString(cursor.getColumnIndex(ITEM_CAR_BRAND)));
		bean.setCarType(cursor.getString(cursor.getColumnIndex(ITEM_CAR_TYPE)));
		bean.setStore4S(cursor.getString(cursor.getColumnIndex(ITEM_STORE_4S)));
		bean.setMaintainAlert(cursor.getString(cursor.getColumnIndex(ITEM_MAINTAIN_ALERT)));
		bean.setMaintainTime(cursor.getString(cursor.getColumnIndex(ITEM_MAINTAIN_TIME)));
		bean.setEmissions(cursor.getString(cursor.getColumnIndex(ITEM_EMISSIONS)));
		bean.setFuelType(cursor.getString(cursor.getColumnIndex(ITEM_FUEL_TYPE)));
		bean.setIsDefault(cursor.getLong(cursor.getColumnIndex(ITEM_IS_DEFAULT)));
		bean.setDeviceOrgUID(cursor.getString(cursor.getColumnIndex(ITEM_DEVICE_ORG_UID)));
		bean.setIsShare(cursor.getInt(cursor.getColumnIndex(ITEM_IS_SHARE)));
		bean.setOwnOrgUID(cursor.getString(cursor.getColumnIndex(ITEM_OWN_ORG_UID)));
		bean.setBelongTo(cursor.getString(cursor.getColumnIndex(ITEM_DEVICE_BELONG)));
		bean.setDeviceType(cursor.getInt(cursor.getColumnIndex(ITEM_DEVICE_TYPE)));

		return bean;
	}
}
