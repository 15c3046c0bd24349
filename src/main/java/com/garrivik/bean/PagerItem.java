package com.garrivik.bean;

import android.view.View;

/**
 * Fields are package-private and default to null or zero. Position, page, size and text size have
 * no other defaults.
 */
public class PagerItem {
	int _id;
	int x, y;// 坐标
	int page;// 哪一页
	int dashboardHight;
	int dashboardWidth;
	String dashboardName;// 仪表名称
	int dashboardType;
	int dataType;
	int textSize;
	/**
	 * The held View keeps its Context reachable for as long as this item is referenced.
	 */
	View view;
	public int getX() {
		return x;
	}
	public void setX(int x) {
		this.x = x;
	}
	public int getY() {
		return y;
	}
	public void setY(int y) {
		this.y = y;
	}
	public int getPage() {
		return page;
	}
	public void setPage(int page) {
		this.page = page;
	}
	public int getDashboardHight() {
		return dashboardHight;
	}
	public void setDashboardHight(int dashboardHight) {
		this.dashboardHight = dashboardHight;
	}
	public int getDashboardWidth() {
		return dashboardWidth;
	}
	public void setDashboardWidth(int dashboardWidth) {
		this.dashboardWidth = dashboardWidth;
	}
	public String getDashboardName() {
		return dashboardName;
	}
	public void setDashboardName(String dashboardName) {
		this.dashboardName = dashboardName;
	}
	public int getDashboardType() {
		return dashboardType;
	}
	public void setDashboardType(int dashboardType) {
		this.dashboardType = dashboardType;
	}
	public int getDataType() {
		return dataType;
	}
	public void setDataType(int dataType) {
		this.dataType = dataType;
	}
	public View getView() {
		return view;
	}
	public void setView(View view) {
		this.view = view;
	}
	public int get_id() {
		return _id;
	}
	public void set_id(int _id) {
		this._id = _id;
	}
	
	public int getTextSize() {
		return textSize;
	}
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}
	
	@Override
	public String toString() {
		// Because view is included, the output contains the View's own toString.
		return "PagerItem [_id=" + _id + ", x=" + x + ", y=" + y + ", page=" + page + ", dashboardHight="
				+ dashboardHight + ", dashboardWidth=" + dashboardWidth + ", dashboardName=" + dashboardName
				+ ", dashboardType=" + dashboardType + ", dataType=" + dataType + ", textSize=" + textSize + ", view="
				+ view + "]";
	}
	
	
}
