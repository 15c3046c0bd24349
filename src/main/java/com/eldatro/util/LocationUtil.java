/*
 * Computes great-circle distances between two longitude/latitude points given in degrees.
 * getDistance and distanceByLngLat use the haversine formula on a 6378137 m radius and round to
 * four decimals, giving metres; distance uses the spherical law of cosines on a 6371 km radius and
 * returns unrounded kilometres, so the two families differ in unit and slightly in value. mToKm
 * turns an integer metre count into kilometres.
 */
package com.eldatro.util;

//定位工具集
public class LocationUtil {
	
	public static double getDistance(double longitude1, double latitude1, double longitude2,
			double latitude2) {
		double EARTH_RADIUS = 6378137.0; // 地球半径（米）
		double Lat1 = rad(latitude1);
		double Lat2 = rad(latitude2);
		double a = Lat1 - Lat2;
		double b = rad(longitude1) - rad(longitude2);
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(Lat1) * Math.cos(Lat2) * Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		// Math.round(s*10000)/10000 keeps four decimals, e.g. 1234.567891 m becomes 1234.5679.
		return (double) Math.round(s * 10000) / 10000; // 距离，保留四位小数
	}
	
	 private static double rad(double d)
	{      
	    return d * Math.PI / 180.0;  
	} 
	 
	   
	public static double mToKm(int mi)
	{
		return (double)mi / 1000.0;
	}
	
	public static final double distance(double xp1, double yp1, double xp2, double yp2) {
		        double pi = 0.0174532925; // 每度对应的弧度
		        double xpp1 = xp1 * pi;
		        double ypp1 = yp1 * pi;
		        double xpp2 = xp2 * pi;
		        double ypp2 = yp2 * pi;
		        double x1 = Math.cos(ypp1) * Math.cos(-ypp2) * Math.cos(xpp2 - xpp1);
		        double x2 = Math.sin(ypp1) * Math.sin(-ypp2);
		        double x = x1 - x2;
		        // Rounding can push the cosine just above 1, where acos returns NaN; clamping
		        // gives 0 for identical points.
		        if (x > 1)
		        	x = 1;
		        double l = 6371 * Math.acos(x); // 地球半径（千米）
                return l;
	
}
	/**
	 * 根据经纬度，计算两点间的距离
	 * 
	 * @param lng1 方法调用者的经纬度
	 * @param lat1 方法调用者的经纬度
	 * @param lng2 被调用者的经纬度
	 * @param lat2 被调用者的经纬度
	 * @return 距离(单位：米)，四舍五入
	 */
	public static double distanceByLngLat(double lng1, double lat1, double lng2, double lat2) {
		double distance = 0.0;
		// Identical points skip the formula and return 0.0.
		if ((lng1 == lng2) && (lat1 == lat2)) {

		} else {
			double EARTH_RADIUS = 6378137.0; // 单位M
			double radLat1 = (lat1 * Math.PI / 180.0); // 纬度的弧度数
			double radLat2 = (lat2 * Math.PI / 180.0); // 纬度的弧度数
			double a = radLat1 - radLat2;
			double b = (lng1 * Math.PI / 180.0) - (lng2 * Math.PI / 180.0);
			double s = 2 * Math.asin(Math.sqrt(
					Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
			s = s * EARTH_RADIUS;
			distance = (double) Math.round(s * 10000) / 10000; // 距离，保留四位小数
		}
		return distance;
	}
	
}
