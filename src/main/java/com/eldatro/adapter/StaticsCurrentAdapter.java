/*
 * Shows one row per trip with its date, start and end clock times, driving time, fuel used,
 * distance, average consumption and average speed. The constructor loads a reference consumption
 * and tank capacity for the default device's car. For each row, getView passes these, together
 * with the trip's raw readings, to ObdDataUtils.getAvgFuel, then derives fuel used and speed. A
 * row's date header is hidden when the previous row falls on the same day, so trips must arrive
 * grouped by day.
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

public class StaticsCurrentAdapter extends BaseAdapter {

	private Context mContext;
	private List<HistoryData> list = null;
	private ObdController controller;
	/**
	 * Filled from the car record in initCarInfo; both stay 0 when there is no usable device or car
	 * record.
	 */
	private float standardAvg = 0 ;
	private float tankCapacity = 0 ;

	public StaticsCurrentAdapter(Context context, List<HistoryData> list) {
		this.mContext = context;
		this.list = list;
		controller=ObdController.getObdController(context);
		initCarInfo();
	}

	/**
	 * Looks up the car record only when the default device for the stored orgUID has a non-empty
	 * brand, type and emissions. A value such as "8.5L" has the unit stripped and parses to 8.5.
	 * If tank capacity fails to parse, standardAvg keeps its parsed value and tankCapacity stays
	 * 0.
	 */
	private void initCarInfo(){
		ObdDataAdapter dbAdapter = new ObdDataAdapter(mContext);
		SharedPreferences spf = mContext.getSharedPreferences(
				"www.weizhitong.com", Context.MODE_APPEND);
		String name = spf.getString("orgUID", "");
		ObdDevice device = dbAdapter.getDefalutDevice(name);
		if (device == null
				|| TextUtils.isEmpty(device.getCarBrand())
				|| TextUtils.isEmpty(device.getCarType())
				|| TextUtils.isEmpty(device.getEmissions())) {
		} else {
			CarInfoAdapter db = new CarInfoAdapter(mContext);

			CarInfo carInfo = db.query(device.getCarBrand(),
					device.getCarType(), device.getEmissions());
			if(carInfo!=null&&!TextUtils.isEmpty(carInfo.getAvg_fuel())){
				try {
					standardAvg = Float.parseFloat(carInfo.getAvg_fuel().replace("L", ""));
					tankCapacity = Float.parseFloat(carInfo.getFuel_tank_capacity().replace("L", "")) ;
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int i) {
		return i;
	}

	public View getView(final int position, View convertView, ViewGroup paret) {
		final HistoryData data = list.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = ((LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.statics_current_adapter, null);
			viewHolder.time_stamp = (TextView) convertView
					.findViewById(R.id.time_stamp);
			viewHolder.time_head = (TextView) convertView
					.findViewById(R.id.time_head);
			viewHolder.duration = (TextView) convertView
					.findViewById(R.id.duration_txt);
			viewHolder.fuel = (TextView) convertView
					.findViewById(R.id.fuel_txt);
			viewHolder.mile = (TextView) convertView
					.findViewById(R.id.mile_txt);
			viewHolder.average_fuel = (TextView) convertView
					.findViewById(R.id.average_fuel_txt);
			viewHolder.average_speed = (TextView) convertView
					.findViewById(R.id.average_speed_txt);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Reset first because a recycled row may still have the header hidden from another
		// position.
		viewHolder.time_stamp.setVisibility(View.VISIBLE);
		if (position > 0) {
			String src_str = DateFormat.format("yyyy-MM-dd",
					list.get(position - 1).getMobileTime()).toString();
			String dest_str = DateFormat.format("yyyy-MM-dd",
					list.get(position).getMobileTime()).toString();
			if (src_str.equals(dest_str)) {
				viewHolder.time_stamp.setVisibility(View.GONE);
			}
		}
		
		// Distance is in km and trip time in seconds, so 12 km over 1800 s gives 24.0 km/h; a zero
		// trip time leaves the speed at 0 rather than dividing by zero.
		float speed = 0.0f;
		if(data.getTripTime()!=0){
			speed = data.getDistance() * 3600f / data
					.getTripTime();
		}
		// The end time adds trip, idle and stop seconds, converted to milliseconds, to the start
		// timestamp.
		long totalTime = data.getTripTime() + data.getIdleTime() + data.getStopTime();
		// The first raw average is scaled by the controller's fix_rate entry, chosen by the trip's
		// calculate type.
		float avg_fule = ObdDataUtils.getAvgFuel(data.getAvgFuel()*controller.fix_rate[data.getCalculateType()],data.getAvgFuel2(),
				standardAvg,tankCapacity,data.getDistance(),speed);
		// Consumption is per 100 km, so 12 km at 8.0 L/100km gives 0.96, shown as "1.0L".
		float fule = data.getDistance() * avg_fule / 100;
		viewHolder.time_stamp.setText(DateFormat.format(mContext.getString(R.string.date_format), data.getMobileTime()));
		viewHolder.time_head.setText(DateFormat.format("kk:mm", data.getMobileTime()) + "~" + DateFormat.format("kk:mm", (long)(data.getMobileTime() + totalTime * 1000.0)));
		viewHolder.duration.setText(TimeUtils.secondsToText(data.getTripTime(),mContext));
		viewHolder.fuel.setText("" + String.format("%.1f", fule) + "L");
		viewHolder.mile.setText("" + data.getDistance() + "km");
		viewHolder.average_fuel.setText(""
				+ String.format("%.1f", avg_fule) + "L/100km");
		viewHolder.average_speed.setText(""
				+ String.format("%.1f", speed) + "km/h");
		return convertView;
	}

	/**
	 * Views are looked up once at inflation and reached again through the row's tag when the row
	 * is recycled.
	 */
	final static class ViewHolder {
		public TextView time_stamp; // 日期
		public TextView time_head; // 起止时间
		public TextView duration;// 行车时间
		public TextView fuel;// 消耗油耗
		public TextView mile;// 里程
		public TextView average_fuel;// 平均油耗
		public TextView average_speed;// 平均速度
	}

}
