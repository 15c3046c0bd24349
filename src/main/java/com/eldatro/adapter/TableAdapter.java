package com.eldatro.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * The TableAdapter interface provides the methods required to populate the
 * TableView. <br />
 * 表格视图被构造的适配器 <br />
 * 
 */
public interface TableAdapter {

	/**
	 * Get identifier for row/column, view of which is ignored by TableView
	 * <br />
	 * 表格视图的表格中被TableView忽略的行列标识 <br />
	 */
	public static final int IGNORE_ITEM_VIEW_TYPE = -1;

	/* 获得表格的行数 */
	public int getRowCount();

	/* 获得表格的列数 */
	public int getColumnCount();

	/* 注册一个对表格数据的变化进行观察的观察者 */
	public void registerDataSetObserver(DataSetObserver observer);

	/* 注销一个对表格数据的变化进行观察的观察者 */
	public void unregisterDataSetObserver(DataSetObserver observer);

	/* 获得一个根据位置关联到表格的视图 */
	public View getView(int row, int column, View convertView, ViewGroup parent);

	/* 获得某一位置的适配器类型；即相面提到的IGNORE_ITEM_VIEW_TYPE */
	public int getItemViewType(int row, int column);

	/* 获得适配器中指定列的宽度 */
	public int getWidth(int column);

	/* 获得适配器中指定行的高度 */
	public int getHeight(int row);

	/* 获得适配器中视图的比例或类型的数量 */
	public int getViewTypeCount();
}
