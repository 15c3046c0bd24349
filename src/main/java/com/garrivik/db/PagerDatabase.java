/*
 * Saves PagerItem layout entries (position, page, dashboard size, name and type, data type, text
 * size) in table_pager of pager.db. The helper comes from the parent PagerDatabaseAdapter. Each
 * public method gets a database from it, runs one statement and closes it again, so callers need
 * no open/close pairing. toContentValues and toBean convert in the two directions between
 * PagerItem and a row.
 */
package com.garrivik.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garrivik.bean.PagerItem;

import java.util.ArrayList;
import java.util.List;

public class PagerDatabase extends PagerDatabaseAdapter {
	
	public static final String TABLE = "table_pager";

	/**
	 * SQLite's autoincrement assigns this value on insert. toContentValues never writes it, so it
	 * serves only as the key for update and delete.
	 */
	public static final String ITEM_ID = "_id";
	public static final String ITEM_X = "x";
	public static final String ITEM_Y = "y";
	public static final String ITEM_PAGE = "page";
	public static final String ITEM_DASHBOARD_HIGHT = "dashboard_hight";
	public static final String ITEM_DASHBOARD_WIDTH = "dashboard_width";
	public static final String ITEM_DASHBOARD_NAME = "dashboard_name";
	public static final String ITEM_DASHBOARD_TYPE = "dashboard_type";
	public static final String ITEM_DATA_TYPE = "data_type";
	public static final String ITEM_TEXT_SIZE = "text_size";

	private DBOpenHelper dbHelper;

	/**
	 * DBOpenHelper is an inner class of PagerDatabaseAdapter, so this instance acts as its
	 * enclosing object.
	 */
	public PagerDatabase(Context context) {
		dbHelper = new DBOpenHelper(context);
	}

	public long insert(PagerItem item) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Returns the new _id, or -1 if the row was rejected.
		long row = db.insert(TABLE, null, toContentValues(item));
		db.close();
		return row;
	}

	public void delete(int _id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// An _id that has no row deletes nothing and raises no error.
		db.delete(TABLE, ITEM_ID + " = ?", new String[] { String.valueOf(_id) });
		db.close();
	}

	public void update(PagerItem item) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Rewrites every mapped column of the row whose _id equals item.get_id(). If no row has
		// that id, nothing changes.
		db.update(TABLE, toContentValues(item), ITEM_ID + " = ?", new String[] { String.valueOf(item.get_id()) });
		db.close();
	}

	public List<PagerItem> getAll() {
		List<PagerItem> items = new ArrayList<PagerItem>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// There is no ORDER BY, so row order is not fixed. An empty table gives an empty list,
		// never null.
		Cursor cursor = db.query(TABLE, null, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				PagerItem item = toBean(cursor);
				items.add(item);
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
		return items;
	}

	private ContentValues toContentValues(PagerItem item) {
		ContentValues cv = new ContentValues();
		cv.put(ITEM_X, item.getX());
		cv.put(ITEM_Y, item.getY());
		cv.put(ITEM_PAGE, item.getPage());
		cv.put(ITEM_DASHBOARD_HIGHT, item.getDashboardHight());
		cv.put(ITEM_DASHBOARD_WIDTH, item.getDashboardWidth());
		cv.put(ITEM_DASHBOARD_NAME, item.getDashboardName());
		cv.put(ITEM_DASHBOARD_TYPE, item.getDashboardType());
		cv.put(ITEM_DATA_TYPE, item.getDataType());
		cv.put(ITEM_TEXT_SIZE, item.getTextSize());

		return cv;
	}

	private PagerItem toBean(Cursor cursor) {
		PagerItem item = new PagerItem();
		item.set_id(cursor.getInt(cursor.getColumnIndex(ITEM_ID)));
		item.setX(cursor.getInt(cursor.getColumnIndex(ITEM_X)));
		item.setY(cursor.getInt(cursor.getColumnIndex(ITEM_Y)));
		item.setPage(cursor.getInt(cursor.getColumnIndex(ITEM_PAGE)));
		item.setDashboardHight(cursor.getInt(cursor.getColumnIndex(ITEM_DASHBOARD_HIGHT)));
		item.setDashboardWidth(cursor.getInt(cursor.getColumnIndex(ITEM_DASHBOARD_WIDTH)));
		item.setDashboardName(cursor.getString(cursor.getColumnIndex(ITEM_DASHBOARD_NAME)));
		item.setDashboardType(cursor.getInt(cursor.getColumnIndex(ITEM_DASHBOARD_TYPE)));
		item.setDataType(cursor.getInt(cursor.getColumnIndex(ITEM_DATA_TYPE)));
		item.setTextSize(cursor.getInt(cursor.getColumnIndex(ITEM_TEXT_SIZE)));
		return item;
	}
	
	
}
