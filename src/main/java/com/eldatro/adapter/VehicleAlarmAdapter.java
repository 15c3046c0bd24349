package com.eldatro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrivik.bean.VehicleAlarm;
import com.eldatro.R;

import java.util.List;

/**
 * 车辆报警列表：每行显示设备名称、设备类型、报警类型、报警时间和定位时间
 */
public class VehicleAlarmAdapter extends BaseAdapter {
	private List<VehicleAlarm> list;
	private Context mContext;

	public VehicleAlarmAdapter(Context mContext, List<VehicleAlarm> list) {
		this.mContext = mContext;
		this.list = list;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		VehicleAlarm alarm = list.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.listview_fence_vehicle_item, null);
			viewHolder.deviceName = (TextView) convertView.findViewById(R.id.device_name);
			viewHolder.deviceType = (TextView) convertView.findViewById(R.id.device_type);
			viewHolder.alarmType = (TextView) convertView.findViewById(R.id.alarm_type);
			viewHolder.alarmTime = (TextView) convertView.findViewById(R.id.alarm_time);
			viewHolder.locationTime = (TextView) convertView.findViewById(R.id.location_time);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.deviceName.setText(alarm.getDeviceName());
		viewHolder.deviceType.setText(alarm.getDeviceType());
		viewHolder.alarmType.setText(mContext.getString(R.string.alarm_type_) + alarm.getAlarmType());
		viewHolder.alarmTime.setText(mContext.getString(R.string.alarm_time_) + alarm.getAlarmTime());
		viewHolder.locationTime.setText(mContext.getString(R.string.location_time_) + alarm.getLocationTime());
		return convertView;
	}

	static class ViewHolder {
		TextView deviceName;
		TextView deviceType;
		TextView alarmType;
		TextView alarmTime;
		TextView locationTime;
	}
}
