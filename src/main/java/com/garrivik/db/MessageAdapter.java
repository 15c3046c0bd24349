/*
 * Stores and reads chat messages in tbl_message for one org_id, through the database opened with
 * DBOpenHelper. open() must be called first because it sets mDb, the handle every other method
 * uses, and close() releases it. insert() maps one MessageResult to a row, and insertMessageResult
 * runs many inserts in one transaction. queryAllData reads back rows whose target_orguid equals
 * org_id and turns them into beans in ConvertToPhone.
 */
package com.garrivik.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.garrivik.bean.MessageResult;

import java.util.ArrayList;
import java.util.Iterator;

// 消息内容数据库
public class MessageAdapter extends DBAdapter {
	/** DebugLog */
	public static final String TAG = "MessageAdapter";

	/** 数据库表名 */
	public static final String TABLE_NAME = "tbl_message";

	/** 数据库行字段名称 */
	public static final String ID = "_id";
	/**
	 * Filled from MessageResult.getId(); deleteOneByID, updateStatus and the id read back in
	 * ConvertToPhone all work on this column, not on _id.
	 */
	public static final String MESSAGE_ID = "message_id";
	public static final String MESSAGE_CONTENT = "content";
	public static final String MESSAGE_TYPE = "message_type";
	public static final String MESSAGE_STATUS = "status";
	public static final String MESSAGE_OGUID = "orgUID";
	public static final String MESSAGE_TARGID = "target_orguid";
	public static final String MESSAGE_TEL = "tel";
	public static final String MESSAGE_USERNAME = "username";
	public static final String MESSAGE_UPDATETIME = "update_datetime";

	private DBOpenHelper mDBOpenHelper;
	/**
	 * Null until open() and again after close(), so any query or write called outside that window
	 * throws NullPointerException.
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
	public MessageAdapter(Context mContext, String org_id) {
		this.mContext = mContext;
		// Only queryAllData uses org_id, as the target_orguid filter; insert never writes it.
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
			// If no writable handle can be had, a readable one is used instead, and the write
			// methods may then fail.
			mDb = mDBOpenHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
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
	 * 将消息插入到数据库
	 * 
	 * @param rsList
	 *            message
	 */
	public void insertMessageResult(ArrayList<MessageResult> rsList) {
		Iterator<MessageResult> itr = rsList.iterator();
		// All inserts share one transaction, so ending it without setTransactionSuccessful() rolls
		// back every row added in this call. SQLiteDatabase.insert() returns -1 for a rejected row
		// instead of throwing, so only a thrown exception, such as one from a null element, aborts
		// the batch.
		mDb.beginTransaction();
		while (itr.hasNext()) {
			MessageResult cdsRes = (MessageResult) itr.next();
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
	 * 将一条消息添加到数据库中
	 * 
	 * @param messageResult
	 *            消息
	 */
	public long insert(MessageResult messageResult) {
		ContentValues newValues = new ContentValues();
		newValues.put(MESSAGE_ID, messageResult.getId());
		newValues.put(MESSAGE_CONTENT, messageResult.getContent());
		newValues.put(MESSAGE_TYPE, messageResult.getMessage_type());
		newValues.put(MESSAGE_STATUS, messageResult.getStatus());
		newValues.put(MESSAGE_TEL, messageResult.getTel());
		newValues.put(MESSAGE_USERNAME, messageResult.getUserName());
		newValues.put(MESSAGE_OGUID, messageResult.getOrgUID());
		newValues.put(MESSAGE_TARGID, messageResult.getTarget_orgUID());
		newValues.put(MESSAGE_UPDATETIME, messageResult.getUpdate_datetime());
		// Returns the new row ID, or -1 if SQLite rejected the row.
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
		// The id goes into the SQL as a quoted literal; for example, rowId 42 gives
		// message_id='42'.
		String where = MESSAGE_ID + "=" + "'" + rowId + "'";
		return mDb.delete(TABLE_NAME, where, null);
	}

	/**
	 * 查询所有数据库内容
	 */
	public ArrayList<MessageResult> queryAllData() {
		String selection = "(target_orguid=?)";
		// message_id must stay the first projected column, because ConvertToPhone reads the id by
		// index 0. String.valueOf binds a null org_id as the text "null". Rows come out with the
		// latest update_datetime first.
		Cursor result = mDb.query(TABLE_NAME, new String[] { MESSAGE_ID, MESSAGE_CONTENT, MESSAGE_TYPE, MESSAGE_STATUS, MESSAGE_USERNAME, MESSAGE_OGUID, MESSAGE_TARGID, MESSAGE_TEL, MESSAGE_UPDATETIME }, selection, new String[] { String.valueOf(org_id) }, null, null, MESSAGE_UPDATETIME + " DESC");
		ArrayList<MessageResult> chatMessage = this.ConvertToPhone(result);
		if ((result != null) && (!result.isClosed())) {
			result.close();
		}
		// Null, not an empty list, when no message matches.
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
		String sql = "SELECT " + "count(*) FROM " + TABLE_NAME;
		Cursor cursor = mDb.rawQuery(sql, null);
		// count(*) covers every org_id and always yields one row, so moveToFirst() succeeds even
		// on an empty table.
		cursor.moveToFirst();
		long result = cursor.getLong(0);
		if ((cursor != null) && (!cursor.isClosed())) {
			cursor.close();
		}
		return result;
	}

	/**
	 * 修改消息状态
	 * 
	 * @param id
	 *            id
	 * @param status
	 *            status
	 * @return
	 */
	public int updateStatus(int id, String status) {
		ContentValues values = new ContentValues();
		values.put(MESSAGE_STATUS, status);
		// Matches on message_id, not _id, and returns the number of rows changed, 0 if none.
		return mDb.update(TABLE_NAME, values, MESSAGE_ID + "=?", new String[] { id + "" });
	}

	/**
	 * 将结果转换为列表
	 * 
	 * @param cursor
	 *            数据库查到的内容
	 * @return 转换为列表
	 */
	private ArrayList<MessageResult> ConvertToPhone(Cursor cursor) {
		ArrayList<MessageResult> messagedata = null;
		int resultCounts = cursor.getCount();
		// An empty cursor leaves messagedata null, and queryAllData passes that null on to its
		// caller.
		if ((resultCounts != 0) && (cursor.moveToFirst())) {
			messagedata = new ArrayList<MessageResult>();
			// Reads exactly getCount() rows and calls moveToNext() after each one. getInt(0)
			// depends on the caller's projection order.
			for (int i = 0; i < resultCounts; i++) {
				MessageResult m_result = new MessageResult();
				m_result.setId(cursor.getInt(0));
				m_result.setContent(cursor.getString(cursor.getColumnIndex(MESSAGE_CONTENT)));
				m_result.setStatus(cursor.getString(cursor.getColumnIndex(MESSAGE_STATUS)));
				m_result.setMessage_type(cursor.getString(cursor.getColumnIndex(MESSAGE_TYPE)));
				m_result.setTel(cursor.getString(cursor.getColumnIndex(MESSAGE_TEL)));
				m_result.setUserName(cursor.getString(cursor.getColumnIndex(MESSAGE_USERNAME)));
				m_result.setOrgUID(cursor.getString(cursor.getColumnIndex(MESSAGE_OGUID)));
				m_result.setTarget_orgUID(cursor.getString(cursor.getColumnIndex(MESSAGE_TARGID)));
				m_result.setUpdate_datetime(cursor.getString(cursor.getColumnIndex(MESSAGE_UPDATETIME)));
				messagedata.add(m_result);
				cursor.moveToNext();
			}
		}
		return messagedata;
	}

}
