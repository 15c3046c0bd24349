/*
 * Shows the organisation's default OBD device, whose name, id and type come from the local
 * ObdDataAdapter when the view is created. The hosting activity must implement
 * BackToRealtimeMapListener, which onAttach checks, and the back button calls it.
 */
package com.garrivik.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garrivik.bean.ObdDevice;
import com.garrivik.db.ObdDataAdapter;
import com.eldatro.R;

/**
 * 设备详情
 */
public class RealtimeDeviceDetailFragment extends Fragment {
	private View view;
	private Button backBtn;
	private TextView equName, equId, license, deviceType, simNum;
	/**
	 * Set in onAttach to the host activity; the back-button click relies on it being non-null.
	 */
	private BackToRealtimeMapListener backToRealtimeMapListener;
	private String orgUID;
	ObdDataAdapter obdDBAdapter;
	ObdDevice currentDevice = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.realtime_equ_details, container, false);
		// initViews must run before setListeners, because setListeners uses the backBtn found in
		// initViews.
		initViews();
		setListeners();
		return view;
	}

	private void initViews() {
		backBtn = (Button) view.findViewById(R.id.back_button);
		equName = (TextView) view.findViewById(R.id.equ_name);
		equId = (TextView) view.findViewById(R.id.equ_id);
		license = (TextView) view.findViewById(R.id.car_num);
		deviceType = (TextView) view.findViewById(R.id.type);
		simNum = (TextView) view.findViewById(R.id.car_sim);
		
		obdDBAdapter = new ObdDataAdapter(getActivity());
		
		SharedPreferences sp = getActivity().getSharedPreferences(
				"www.weizhitong.com", Context.MODE_APPEND);
		// When no orgUID is stored, the empty default is passed to the adapter unchanged.
		orgUID = sp.getString("orgUID", "");

		currentDevice = obdDBAdapter.getDefalutDevice(orgUID);
		// With no default device, the text views keep whatever the layout defines.
		if (currentDevice != null) {
			equName.setText(currentDevice.getObdName());
			equId.setText(currentDevice.getDeviceId());
			deviceType.setText(currentDevice.getCarType());
		}
	}

	private void setListeners() {
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backToRealtimeMapListener.backToRealtimeMap();
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host without the interface fails here at attach time, with a message naming the
			// activity, rather than later on the first back click.
			backToRealtimeMapListener = (BackToRealtimeMapListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ "must implement BackToRealtimeMapListener");
		}
	}

	public interface BackToRealtimeMapListener {
		public void backToRealtimeMap();
	}
}
