/*
 * Shows one row per monthly Statistics entry with year, month, total time, fuel, distance, average
 * consumption and average speed. Both averages are computed here from the entry's totals. The year
 * header is hidden when the previous entry has the same year, so entries must arrive grouped by
 * year.
 */
package com.eldatro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eldatro.R;
import com.eldatro.obd.bluetooth.ObdController;
import com.eldatro.obd.bluetooth.Statistics;
import com.eldatro.util.TimeUtils;

import java.util.List;

public class StaticsMonthAdapter extends BaseAdapter {
	

	private Context mContext;
	private List<Statistics> list = null;
	private ObdController controller;
	
	public StaticsMonthAdapter(Context context, List<Statistics> list) {
		this.mContext = context;
		this.list = list;
		controller=ObdController.getObdController(context);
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
		final Statistics data = list.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = ((LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.statics_month_adapter, null);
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
		// Reset because a recycled row may still carry a hidden header from another position.
		viewHolder.time_stamp.setVisibility(View.VISIBLE);
		if (position > 0) {
			String src_str = list
					.get(position - 1).getYear();
			String dest_str = data.getYear();
			if (src_str.equals(dest_str)) {
				viewHolder.time_stamp.setVisibility(View.GONE);
			}
		}
		viewHolder.time_stamp.setText(data.getYear());
		viewHolder.time_head.setText(data.getMonth() + mContext.getString(R.string.month));
		// Duration shows totalTime, while the average speed below divides by tripTime only.
		viewHolder.duration.setText(TimeUtils.secondsToText(data.totalTime,mContext));
		viewHolder.fuel.setText("" + String.format("%.1f", data.fuel) + "L");
		viewHolder.mile.setText("" + String.format("%.1f", data.distance) + "km");
		// For example, 30 L over 400 km gives 7.5 L/100km; a zero distance shows 0 instead of
		// dividing by zero.
		viewHolder.average_fuel.setText(""
				+ String.format("%.1f", data.distance > 0 ? ((data.fuel*100)/data.distance) : 0) + "L/100km");
		// Dividing by 3600. turns trip seconds into hours in floating point, so 400 km over 18000
		// s gives 80.0 km/h; a zero trip time shows 0.
		viewHolder.average_speed.setText(""
				+ String.format("%.1f", data.tripTime > 0 ? data.distance/(data.tripTime/3600.) : 0) + "km/h");
		return convertView;
	}

	/**
	 * Views are looked up once at inflation and reached again through the row's tag when the row
	 * is recycled.
	 */
	final static class ViewHolder {
		public TextView time_stamp; // 年份
		public TextView time_head; // 月份
		public TextView duration;// 行车时间
		public TextView fuel;// 消耗油耗
		public TextView mile;// 里程
		public TextView average_fuel;// 平均油耗
		public TextView average_speed;// 平均速度
	}

}
