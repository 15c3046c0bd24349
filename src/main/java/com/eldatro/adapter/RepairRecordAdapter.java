package com.eldatro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrivik.bean.RepairRecord;
import com.eldatro.R;

import java.util.List;

/**
 * 维修保养记录列表：每行显示时间、地点和维修内容
 */
public class RepairRecordAdapter extends BaseAdapter {
	private Context mContext;
	private List<RepairRecord> list;

	public RepairRecordAdapter(Context mContext, List<RepairRecord> list) {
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
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.repair_record_item, null);
			holder = new ViewHolder();
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.address = (TextView) convertView.findViewById(R.id.address);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		RepairRecord record = list.get(position);
		holder.time.setText(record.getDate());
		holder.address.setText(record.getAddress());
		holder.content.setText(record.getContent());
		return convertView;
	}

	static final class ViewHolder {
		TextView time;
		TextView address;
		TextView content;
	}
}
