/*
 * Lists trip history records, one row per trip. Each row shows a date header, start and end time,
 * duration, fuel used, distance, average consumption and average speed. The constructor looks up
 * the default device for the stored owner ID, then that car model's standard consumption and tank
 * capacity. These two values feed ObdDataUtils.getAvgFuel for every row. Records must be in time
 * order, since the date header is hidden when the previous record falls on the same day.
 */
package com.eldatro.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrivik.bean.CarInfo;
import com.garrivik.bean.HistoryData;
import com.garrivik.bean.ObdDevice;
import com.garrivik.db.CarInfoAdapter;
import com.garrivik.db.ObdDataAdapter;
import com.eldatro.R;
import com.eldatro.obd.bluetooth.ObdController;
import com.eldatro.obd.bluetooth.ObdDataUtils;
import com.eldatro.util.TimeUtils;

import java.util.List;

public class StaticsAdapter extends BaseAdapter{
	
	private List<HistoryData> list = null;
	private ObdController controller;
	/**
	 * Both stay 0 when the default device, its car details or the model's data are missing.
	 */
	private float standardAvg = 0;//标准油耗 L/hm
	private float tankCapacity = 0;//油箱容量
	
	private Context mContext; 
	public StaticsAdapter (Context c,List<HistoryData> l) {
		mContext = c;
		this.list = l;
		controller = ObdController.getObdController(mContext);
		initCarInfo();
	}
	
	/**
	 * Each early return leaves both values at 0. A value such as "8.5L" becomes 8.5 once "L" is
	 * removed. A parse error stops before any later assignment, so tankCapacity can stay 0 after
	 * standardAvg is set.
	 */
	private void initCarInfo() {
		ObdDataAdapter dbAdapter=new ObdDataAdapter(mContext);
		SharedPreferences share = mContext.getSharedPreferences(
				"www.weizhitong.com", Context.MODE_APPEND);
		String orgUID = share.getString("orgUID", "");
		ObdDevice device = dbAdapter.getDefalutDevice(orgUID);
		if (device==null||
				TextUtils.isEmpty(device.getCarBrand())||
				TextUtils.isEmpty(device.getCarType())||
				TextUtils.isEmpty(device.getEmissions()))
			return;
		
		CarInfoAdapter db = new CarInfoAdapter(mContext);
		CarInfo carInfo = db.query(device.getCarBrand(), device.getCarType(), device.getEmissions());
		if(carInfo==null||TextUtils.isEmpty(carInfo.getAvg_fuel()))
			return;
		
		try {
			standardAvg = Float.parseFloat(carInfo.getAvg_fuel().replace("L", ""));
			tankCapacity = Float.parseFloat(carInfo.getFuel_tank_capacity().replace("L", ""));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
	
	public int getCount() {
		return list.size();
	}
 
	public Object getItem(int position) {
		return null;
	}
 
	public long getItemId(int position) {
		return position;
	}
 
	public View getView(int position, View convertView, ViewGroup parent) {
 
		ViewHolder viewHolder = null;
		HistoryData data = list.get(position);

		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = ((LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.statics_adapter, null);

			viewHolder.time_stamp = (TextView)convertView.findViewById(R.id.time_stamp);
			viewHolder.time_head = (TextView)convertView.findViewById(R.id.time_head);
			viewHolder.duration = (TextView)convertView.findViewById(R.id.duration_txt); 
			viewHolder.fuel = (TextView)convertView.findViewById(R.id.fuel_txt); 
			viewHolder.mile = (TextView)convertView.findViewById(R.id.mile_txt); 
			viewHolder.average_fuel = (TextView)convertView.findViewById(R.id.average_fuel_txt);
			viewHolder.average_speed = (TextView)convertView.findViewById(R.id.average_speed_txt);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Reset first, because a recycled row may have had its header hidden.
		viewHolder.time_stamp.setVisibility(View.VISIBLE);
		// Example: trips at 09:00 and 18:00 on the same day show the date only above the first.
		if(position>0){
			String date1 = DateFormat.format("yyyy-MM-dd", list.get(position-1).getMobileTime()).toString();
			String date2 = DateFormat.format("yyyy-MM-dd",  list.get(position).getMobileTime()).toString();
			if (date1.equals(date2))
				viewHolder.time_stamp.setVisibility(View.GONE);
		}

		float averageSpeed = 0;
		// Distance in km over trip time in seconds, scaled to km/h: 12 km in 1800 s gives 24.0.
		// Zero trip time leaves speed at 0 rather than dividing.
		if (data.getTripTime()!=0) {
			averageSpeed = data.getDistance()*3600.0F / data.getTripTime();
		}
		// Driving, idle and stopped seconds together make up the whole trip duration.
		long totalTime = data.getTripTime()+data.getIdleTime()+data.getStopTime();
		// The first raw average is scaled by the controller's factor for this record's calculation
		// type before it is combined with the second average and the model data.
		float avgFuel = ObdDataUtils.getAvgFuel(data.getAvgFuel()*controller.fix_rate[data.getCalculateType()], 
				data.getAvgFuel2(), standardAvg, tankCapacity, data.getDistance(), averageSpeed);
		
		// Liters used from L/100km: 12 km at 8.0 gives 0.96, shown as "1.0L".
		float fuel = data.getDistance()*avgFuel/100;

		viewHolder.time_stamp.setText(DateFormat.format(mContext.getString(R.string.date_format), data.getMobileTime()));
		// The start time is the record time minus the total duration in milliseconds, so 1800 s
		// ending at 14:30 shows "14:00~14:30".
		viewHolder.time_head.setText(DateFormat.format("kk:mm", data.getMobileTime()-totalTime*1000)+"~"+
				DateFormat.format("kk:mm", data.getMobileTime()));
		viewHolder.duration.setText(TimeUtils.secondsToText(totalTime, mContext));
		viewHolder.fuel.setText(String.format("%.1f", fuel)+"L");
		viewHolder.mile.setText(String.valueOf(data.getDistance())+"km");
		viewHolder.average_fuel.setText(String.format("%.1f", avgFuel)+"L/100km");
		viewHolder.average_speed.setText(String.format("%.1f", averageSpeed)+"km/h"); 

		return convertView;
	}
	
	static final class ViewHolder {
		TextView time_stamp;
		TextView time_head;
		TextView duration;
		TextView fuel;
		TextView mile;
		TextView average_fuel;
		TextView average_speed;
	}
}
