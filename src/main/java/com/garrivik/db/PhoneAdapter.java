/*
 * Keeps a contact list for one org_id in tbl_phone. After open() sets the shared mDb handle,
 * insert() stamps each row with this adapter's org_id, and insertContractsResult batches inserts
 * in one transaction. queryAllData and queryData then read back only rows that carry that org_id.
 * Deletes and homepage changes match rows by _id, but remark changes match by address_id, so
 * callers must pass the right kind of id.
 */
package com.garrivik.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.garrivik.bean.PhoneResult;

import java.util.ArrayList;
import java.util.Iterator;

// 手机号码数据库
public class PhoneAdapter extends DBAdapter {
	/** DebugLog */
	public static final String TAG = "PhoneAdapter";

	/** 数据库表名 */
	public static final String TABLE_NAME = "tbl_phone";

	/** 数据库行字段名称 */
	public static final String ID = "_id";
	public static final String PHONE_PICURL = "pic_url";
	public static final String PHONE_TEL = "tel";
	public static final String PHONE_SIGNATURE = "signature";
	public static final String PHONE_NAME = "name";
	public static final String PHONE_REMARKNAME = "remark_name";
	public static final String PHONE_HOMEPAGE = "homepage";
	public static final String PHONE_SORTKEY = "sort_key";
	public static final String PHONE_ORGID = "org_id";
	public static final String PHONE_ADDRESSID = "address_id";
	/**
	 * Together with org_id, this column picks out the one contact that queryData returns.
	 */
	public static final String PHONE_TARGID = "target_orguid";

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
	public PhoneAdapter(Context mContext, String org_id) {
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
	 * 将好友插入到数据库
	 * 
	 * @param rsList
	 *            message
	 */
	public void insertContractsResult(ArrayList<PhoneResult> rsList) {
		Iterator<PhoneResult> itr = rsList.iterator();
		// All inserts share one transaction, so ending it without setTransactionSuccessful() rolls
		// back every row added in this call. insert() returns -1 for a rejected row rather than
		// throwing, so only a thrown exception aborts the batch.
		mDb.beginTransaction();
		while (itr.hasNext()) {
			PhoneResult cdsRes = (PhoneResult) itr.next();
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
	 * 将一条好友记录添加到数据库中
	 * 
	 * @param phoneResult
	 *            好友
	 */
	public long insert(PhoneResult phoneResult) {
		ContentValues newValues = new ContentValues();
		newValues.put(PHONE_PICURL, phoneResult.getPic_url());
		newValues.put(PHONE_TEL, phoneResult.getTel());
		newValues.put(PHONE_SIGNATURE, phoneResult.getSignature());
		newValues.put(PHONE_NAME, phoneResult.getName());
		newValues.put(PHONE_REMARKNAME, phoneResult.getRemake_name());
		newValues.put(PHONE_HOMEPAGE, phoneResult.getHomepage());
		newValues.put(PHONE_SORTKEY, phoneResult.getSort_key());
		// The owner comes from the adapter, not from phoneResult. That is what lets queryAllData
		// and queryData find the row again.
		newValues.put(PHONE_ORGID, org_id);
		newValues.put(PHONE_TARGID, phoneResult.getTarget_orguid());
		newValues.put(PHONE_ADDRESSID, phoneResult.getAddress_id());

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
		// Matches the local _id, quoted as a literal; for example, rowId 7 gives _id='7'.
		String where = ID + "=" + "'" + rowId + "'";
		return mDb.delete(TABLE_NAME, where, null);
	}

	/**
	 * 查询所有数据库内容
	 */
	public ArrayList<PhoneResult> queryAllData() {
		String selection = "(org_id=?)";
		// _id is projected first because ConvertToPhone reads the id by index 0. Results come in
		// ascending sort_key order, and a null org_id is bound as the text "null".
		Cursor result = mDb.query(TABLE_NAME, new String[] { ID, PHONE_PICURL, PHONE_TEL, PHONE_SIGNATURE, PHONE_NAME, PHONE_REMARKNAME, PHONE_HOMEPAGE, PHONE_SORTKEY, PHONE_ADDRESSID, PHONE_TARGID }, selection, new String[] { String.valueOf(org_id) }, null, null, PHONE_SORTKEY + " ASC");
		ArrayList<PhoneResult> chatMessage = this.ConvertToPhone(result);
		if ((result != null) && (!result.isClosed())) {
			result.close();
		}
		// Null, not an empty list, when this org_id has no contacts.
		return chatMessage;
	}

	/**
	 * 查询指定数据
	 */
	public PhoneResult queryData(String target_orguid) {
		PhoneResult m_result = null;
		// All columns are selected, so getInt(0) below reads the table's first declared column.
		// Only the first matching row is used, and null is returned when none match.
		Cursor cursor = mDb.query(TABLE_NAME, null, PHONE_ORGID + " = ? AND " + PHONE_TARGID + " = ?", new String[] { org_id, target_orguid }, null, null, null);
		if (cursor.moveToFirst()) {
			m_result = new PhoneResult();
			m_result.setId(cursor.getInt(0));
			m_result.setPic_url(cursor.getString(cursor.getColumnIndex(PHONE_PICURL)));
			m_result.setTel(cursor.getString(cursor.getColumnIndex(PHONE_TEL)));
			m_result.setSignature(cursor.getString(cursor.getColumnIndex(PHONE_SIGNATURE)));
			m_result.setName(cursor.getString(cursor.getColumnIndex(PHONE_NAME)));
			m_result.setRemake_name(cursor.getString(cursor.getColumnIndex(PHONE_REMARKNAME)));
			// homepage is held as an integer, the same type that updateHomePage writes.
			m_result.setHomepage(cursor.getInt(cursor.getColumnIndex(PHONE_HOMEPAGE)));
			m_result.setSort_key(cursor.getString(cursor.getColumnIndex(PHONE_SORTKEY)));
			m_result.setTarget_orguid(cursor.getString(cursor.getColumnIndex(PHONE_TARGID)));
			m_result.setAddress_id(cursor.getInt(cursor.getColumnIndex(PHONE_ADDRESSID)));
		}
		cursor.close();
		return m_result;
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
		// count(*) counts the rows of every org_id and always returns one row, so moveToFirst()
		// cannot fail here.
		cursor.moveToFirst();
		long result = cursor.getLong(0);
		if ((cursor != null) && (!cursor.isClosed())) {
			cursor.close();
		}
		return result;
	}

	/**
	 * 修改首页显示
	 * 
	 * @param id
	 *            id
	 * @param homepage
	 *            homepage
	 * @return
	 */
	public int updateHomePage(int id, int homepage) {
		ContentValues values = new ContentValues();
		values.put(PHONE_HOMEPAGE, homepage);
		// Matches the local _id, unlike updateRemark, and returns the number of rows changed, 0 if
		// none.
		return mDb.update(TABLE_NAME, values, ID + "=?", new String[] { id + "" });
	}

	/**
	 * 修改备注
	 * 
	 * @param id
	 *            id
	 * @param remark
	 *            remark
	 * @return
	 */
	public int updateRemark(int id, String remark) {
		ContentValues values = new ContentValues();
		values.put(PHONE_REMARKNAME, remark);
		Log.i("devlog", "id " + id);
		// The caller passes the server's address_id (RemarkNameActivity gets it from the
		// contact), so the row is matched on address_id. A 0 return means no contact had that id.
		return mDb.update(TABLE_NAME, values, PHONE_ADDRESSID + "=?", new String[] { id + "" });
	}

	/**
	 * 将结果转换为列表
	 * 
	 * @param cursor
	 *            数据库查到的内容
	 * @return 转换为列表
	 */
	private ArrayList<PhoneResult> ConvertToPhone(Cursor cursor) {
		ArrayList<PhoneResult> phonedata = null;
		int resultCounts = cursor.getCount();
		// An empty cursor leaves phonedata null, and queryAllData returns that null.
		if ((resultCounts != 0) && (cursor.moveToFirst())) {
			phonedata = new ArrayList<PhoneResult>();
			// Reads exactly getCount() rows and advances after each one. The id at index 0 depends
			// on queryAllData projecting _id first.
			for (int i = 0; i < resultCounts; i++) {
				PhoneResult m_result = new PhoneResult();
				m_result.setId(cursor.getInt(0));
				m_result.setPic_url(cursor.getString(cursor.getColumnIndex(PHONE_PICURL)));
				m_result.setTel(cursor.getString(cursor.getColumnIndex(PHONE_TEL)));
				m_result.setSignature(cursor.getString(cursor.getColumnIndex(PHONE_SIGNATURE)));
				m_result.setName(cursor.getString(cursor.getColumnIndex(PHONE_NAME)));
				m_result.setRemake_name(cursor.getString(cursor.getColumnIndex(PHONE_REMARKNAME)));
				m_result.setHomepage(cursor.getInt(cursor.getColumnIndex(PHONE_HOMEPAGE)));
				m_result.setSort_key(cursor.getString(cursor.getColumnIndex(PHONE_SORTKEY)));
				m_result.setTarget_orguid(cursor.getString(cursor.getColumnIndex(PHONE_TARGID)));
				m_result.setAddress_id(cursor.getInt(cursor.getColumnIndex(PHONE_ADDRESSID)));
				phonedata.add(m_result);
				cursor.moveToNext();
			}
		}
		return phonedata;
	}

}
