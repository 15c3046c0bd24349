package com.garrivik.bean;

/**
 * 图表上的一个点：x 为横坐标（如平均速度），y 为纵坐标（如百公里油耗）
 */
public class Point {
	public double x;
	public double y;

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
