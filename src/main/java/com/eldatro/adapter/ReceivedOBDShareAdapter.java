/*
 * Each row shows the owner and the device name. The check box is set on the device that was the
 * stored default when the adapter was built. All rows share one click listener, which reads the
 * row's position from a view tag and marks that device default with the current time. It then
 * replaces any stored shared device for the same owner ID, adds this one, reports RESULT_OK and
 * finishes the hosting screen. The context passed in must therefore be an Activity.
 */
package com.eldatro.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garrivik.bean.ObdDevice;
import com.garrivik.db.ObdDataAdapter;
import com.eldatro.R;
import com.eldatro.activity.obd.ReceivedOBDShareActivity;

import java.util.List;

/**
 * Lists devices shared with this user. A tap stores the chosen device and closes the screen (a
 * ReceivedOBDShareActivity or OBDEquListActivity).
 */
public class ReceivedOBDShareAdapter extends BaseAdapter {

	private Context mContext;
	private List<ObdDevice> list = null;
	private String orgUID;
	private ObdDevice currentDevice;
	private ObdDataAdapter db;
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The position is stored under the layout id as tag key, separate from the ViewHolder
			// tag.
			int pos = (Integer) v.getTag(R.layout.obd_equ_list_item);
			ObdDevice data = list.get(pos);
			data.setIsDefault(System.currentTimeMillis());
			// Any stored shared device for this owner ID is removed before the chosen one is
			// added.
			db.deleteShareDevice(data.getOrgUID());
			db.addDevice(data);
			((Activity)mContext).setResult(Activity.RESULT_OK);
			((Activity)mContext).finish();
		}
	};

	public ReceivedOBDShareAdapter(Context context, List<ObdDevice> list) {
		this.mContext = context;
		this.list = list;
		SharedPreferences share = context.getSharedPreferences(
				"www.weizhitong.com", Context.MODE_APPEND);
		orgUID = share.getString("orgUID", "");
		db=new ObdDataAdapter(mContext);
		// Loaded once, so the check marks do not follow later changes to the default device.
		currentDevice = db.getDefalutDevice(orgUID);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder viewHolder = null;
		ObdDevice data = list.get(position);

		if (view == null) {
			viewHolder = new ViewHolder();
			view = ((LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.obd_equ_list_item, null);

			viewHolder.textView = (TextView) view
					.findViewById(R.id.obd_equ_list_item_text01);

			viewHolder.checkBox = (CheckBox) view
					.findViewById(R.id.obd_equ_list_item_checkbox01);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		viewHolder.textView.setText(data.getBelongTo()+"的"+data.getObdName());

		// currentDevice is null when no default exists, which leaves every box unchecked.
		if (currentDevice!=null&&currentDevice.getDeviceId().equals(data.getDeviceId())) {
			viewHolder.checkBox.setChecked(true);
		} else {
			viewHolder.checkBox.setChecked(false);
		}

		// A single row uses the single-row background; otherwise the first, last and middle rows
		// each get their own drawable.
		if (list.size() == 1) {
			view.setBackgroundResource(R.drawable.obd_single_bg);
		} else if (position == 0) {
			view.setBackgroundResource(R.drawable.obd_top_bg_f);
		} else if (position == list.size() - 1) {
			view.setBackgroundResource(R.drawable.obd_bottom_bg_f);
		} else {
			view.setBackgroundResource(R.drawable.obd_middle_bg);
		}

		view.setTag(R.layout.obd_equ_list_item, position);
		view.setOnClickListener(clickListener);

		return view;
	}

	static final class ViewHolder {
		public TextView textView;
		public CheckBox checkBox;
	}

}
