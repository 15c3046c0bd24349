/*
 * Defines the pager.db schema. DBOpenHelper creates table_pager with one column per PagerDatabase
 * field, and when the stored version is older than DB_VERSION it drops the table and recreates it.
 */
package com.garrivik.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PagerDatabaseAdapter {

	
	/** debug*/
	@SuppressWarnings("unused")  
	private static final String TAG = "PagerDBAdapter";
	  
	
	/* database name*/
	public static final String DB_NAME = "pager.db"; 	
	/* database version*/
	private static final int DB_VERSION = 3;
    /**
     * This is a non-static inner class, so it needs an enclosing PagerDatabaseAdapter.
     * PagerDatabase supplies one by extending this class.
     */
    public class DBOpenHelper extends SQLiteOpenHelper {
    	
    	public Context mContext;

    	/**
    	 * 创建本地数据库点
    	 * */
    	
    	private static final String CREATE_DB_TABLE_PAGER =   "CREATE TABLE " + PagerDatabase.TABLE + " (" 
    		+ PagerDatabase.ITEM_ID + " integer primary key autoincrement, "
    		+ PagerDatabase.ITEM_X + " integer , "
    		+ PagerDatabase.ITEM_Y + " integer , "
    		+ PagerDatabase.ITEM_PAGE + " integer , "
    		+ PagerDatabase.ITEM_DASHBOARD_HIGHT + " integer , "
    		+ PagerDatabase.ITEM_DASHBOARD_WIDTH + " integer , "
    		+ PagerDatabase.ITEM_DASHBOARD_NAME + " text ,"
    		+ PagerDatabase.ITEM_DASHBOARD_TYPE + " integer ,"
    		+ PagerDatabase.ITEM_TEXT_SIZE + " integer ,"
    		+ PagerDatabase.ITEM_DATA_TYPE + " integer ) ";

    	public DBOpenHelper(Context context) {
    		// The helper compares version 3 with the stored version to choose between onCreate and
    		// onUpgrade.
    		super(context, DB_NAME , null, DB_VERSION);
    		mContext = context;
    	}

    	@Override
    	public void onCreate(SQLiteDatabase db) {
    		// create database table
    		db.execSQL(CREATE_DB_TABLE_PAGER);
    	}

    	@Override
    	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    		// An upgrade loses every stored item, because the table is rebuilt empty from
    		// CREATE_DB_TABLE_PAGER.
    		db.execSQL("DROP TABLE IF EXISTS " + PagerDatabase.TABLE);
    		onCreate(db);
    	}
    }
	
}
