/*
 * Keeps maintenance records for one org_id in tbl_repair_record. open() must run first to set the
 * shared mDb handle. insert() tags each RepairRecord with the adapter's org_id, and
 * insertMessageResult batches those inserts in one transaction. queryAllData returns that owner's
 * records, latest date first, through ConvertToPhone, and an empty result comes back as an empty
 * list, not null.
 */
package com.garrivik.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.garrivik.bean.RepairRecord;

import java.util.ArrayList;
import java.util.Iterator;

// 保养记录数据库
public class RecordAdapter extends DBAdapter {
	/** DebugLog */
	public static final String TAG = "RecordAdapter";

	/** 数据库表名 */
	public static final String TABLE_NAME = "tbl_repair_record";

	/** 数据库行字段名称 */
	public static final String ID = "_id";
	public static final String RECORD_TIME = "time";
	public static final String RECORD_ADDRESS = "address";
	public static final String RECORD_CONTENT = "content";
	public static final String RECORD_DATE = "date";
	/**
	 * Owner column: insert fills it from org_id and queryAllData filters on it, but ConvertToPhone
	 * does not copy it back into the bean.
	 */
	public static final String ORGUID = "orguid";

	private DBOpenHelper mDBOpenHelper;
	/**
	 * Null until open() and again after close(), so any call outside that window throws
	 * NullPointerException.
	 */
	private SQLiteDatabase mDb;
	private Context mContext;

	/** 设备编码 */
	private String org_id;

	/**
	 * constructor
	 * 
	 * @param mContext
	 */
	public RecordAdapter(Context mContext, String org_id) {
		this.mContext = mContext;
		this.org_id = org_id;
	}

	/**
	 * 打开数据库连接
	 * 
	 * @throws SQLiteException
	 */
	public void open() throws SQLiteException {
		mDBOpenHelper = new DBOpenHelper(this.mContext);
		try {
			mDb = mDBOpenHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			// If no writable handle can be had, a readable one is used instead, and the write
			// methods may then fail.
			mDb = mDBOpenHelper.getReadableDatabase();
		}
	}

	/**
	 * 关闭数据库连接
	 */
	public void close() {
		if (mDb != null) {
			mDb.close();
			mDb = null;
		}
	}

	/**
	 * 将保养记录列表添加到数据库中
	 * 
	 * @param rsList
	 *            记录列表
	 */
	public void insertMessageResult(ArrayList<RepairRecord> rsList) {
		Iterator<RepairRecord> itr = rsList.iterator();
		// One transaction covers the whole list, so an exception ends it without
		// setTransactionSuccessful() and undoes the rows already added. Rows that insert() rejects
		// return -1 and do not stop the loop.
		mDb.beginTransaction();
		while (itr.hasNext()) {
			RepairRecord cdsRes = (RepairRecord) itr.next();
			try {
				this.insert(cdsRes);
			} catch (Exception e) {
				e.printStackTrace();
				mDb.endTransaction();
				return;
			}
		}
		mDb.setTransactionSuccessful();
		mDb.endTransaction();
		return;
	}

	/**
	 * 将一条保养记录添加到数据库中
	 * 
	 * @param messageResult
	 *            记录
	 */
	public long insert(RepairRecord messageResult) {
		ContentValues newValues = new ContentValues();
		newValues.put(RECORD_CONTENT, messageResult.getContent());
		newValues.put(RECORD_DATE, messageResult.getDate());
		newValues.put(RECORD_ADDRESS, messageResult.getAddress());
		// Only content, date, address and orguid are written; the time column is left unset.
		newValues.put(ORGUID, org_id);
		return mDb.insert(TABLE_NAME, null, newValues);
	}

	/**
	 * 删除表中所有内容
	 */
	public long deleteAllData() {
		return mDb.delete(TABLE_NAME, null, null);
	}

	/**
	 * 根据ID删除数据库指定内容
	 * 
	 * @param rowId
	 *            id
	 * @return
	 */
	public long deleteOneByID(int rowId) {
		// Matches the local _id; for example, rowId 3 gives _id='3'.
		String where = ID + "=" + "'" + rowId + "'";
		return mDb.delete(TABLE_NAME, where, null);
	}

	/**
	 * 查询所有数据库内容
	 */
	public ArrayList<RepairRecord> queryAllData() {
		String selection = "(orguid=?)";
		// All columns are selected, so getInt(0) in ConvertToPhone reads the table's first
		// declared column.
		Cursor result = mDb.query(TABLE_NAME, null, selection, new String[] { String.valueOf(org_id) }, null, null, RECORD_DATE + " DESC");
		ArrayList<RepairRecord> chatMessage = this.ConvertToPhone(result);
		if ((result != null) && (!result.isClosed())) {
			result.close();
		}
		return chatMessage;
	}

	/**
	 * 统计表中记录总数（参数未使用）
	 * 
	 * @param recodetime
	 *            时间
	 * @param user_id
	 *            id
	 */
	public long getCount(String recodetime, String user_id) {
		// Counts the rows of every org_id, not only this adapter's.
		String sql = "SELECT " + "count(*) FROM " + TABLE_NAME;
		Cursor cursor = mDb.rawQuery(sql, null);
		cursor.moveToFirst();
		long result = cursor.getLong(0);
		if ((cursor != null) && (!cursor.isClosed())) {
			cursor.close();
		}
		return result;
	}

	/**
	 * 将结果转换为列表
	 * 
	 * @param cursor
	 *            数据库查到的内容
	 * @return 转换为列表
	 */
	private ArrayList<RepairRecord> ConvertToPhone(Cursor cursor) {
		// The list is created before the check, so an empty cursor yields an empty list.
		ArrayList<RepairRecord> messagedata = new ArrayList<RepairRecord>();
		int resultCounts = cursor.getCount();
		if ((resultCounts != 0) && (cursor.moveToFirst())) {
			for (int i = 0; i < resultCounts; i++) {
				RepairRecord m_result = new RepairRecord();
				m_result.setId(cursor.getInt(0));
				m_result.setContent(cursor.getString(cursor.getColumnIndex(RECORD_CONTENT)));
				m_result.setDate(cursor.getString(cursor.getColumnIndex(RECORD_DATE)));
				m_result.setAddress(cursor.getString(cursor.getColumnIndex(RECORD_ADDRESS)));
				messagedata.add(m_result);
				cursor.moveToNext();
			}
		}
		return messagedata;
	}

}
