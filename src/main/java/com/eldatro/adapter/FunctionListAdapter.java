/*
 * Shows each FunctionResult as its app name and a checkbox that is checked when its status is "1".
 * Tapping a checkbox flips that entry's status between "1" and "0" in resultList and redraws the
 * list. resultList is the list passed in, so the caller sees the changed statuses.
 */
package com.eldatro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garrivik.bean.FunctionResult;
import com.eldatro.R;

import java.util.ArrayList;

public class FunctionListAdapter extends BaseAdapter {
	private ArrayList<FunctionResult> resultList = new ArrayList<FunctionResult>();
	private Context context;
	public FunctionListAdapter(Context context,ArrayList<FunctionResult> m_list){
		this.context = context;
		// A null list keeps the empty list created at the field, so getCount returns 0.
		if (m_list != null) {
			resultList = m_list;
		}
	}
	
	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.function_list_detail, null);
		}
		TextView m_name = (TextView) convertView
				.findViewById(R.id.function_name);
		final CheckBox m_status = (CheckBox) convertView
				.findViewById(R.id.function_checkbox);

		m_name.setText(resultList.get(position).getApp_name());
		if (resultList.get(position).getStatus().equals("1")) {
			m_status.setChecked(true);
		} else {
			m_status.setChecked(false);
		}
		
		// A click listener is used rather than a checked-change listener, so the setChecked calls
		// above do not flip any status when a recycled row is rebound.
		m_status.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Any status other than "1" becomes "1". Redrawing afterwards rebinds every
				// visible row from its status, so each checkbox follows the list.
				if(resultList.get(position).getStatus().equals("1")) {
					resultList.get(position).setStatus("0");;
				} else {
					resultList.get(position).setStatus("1");;
				}
				//刷新
				FunctionListAdapter.this.notifyDataSetChanged();
			}
		});
		
		return convertView;
	}
	
	public int getCount() {
		return resultList.size();
	}

}
