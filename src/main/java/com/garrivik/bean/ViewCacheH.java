/*
 * Lazily finds and caches eight child views of baseView: a progress bar, remark name, image, time,
 * signal, address, distance and the main_layout container. Each getter runs findViewById on its
 * first call, stores the result and returns it afterwards, so binding the same view again skips
 * the search.
 */
package com.garrivik.bean;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eldatro.R;

public class ViewCacheH {
	private View baseView;
	/**
	 * Holds a ProgressBar found by address_progressBar, not a TextView, despite the tv prefix.
	 */
	private ProgressBar tvProgressBar;
	private TextView tvRemark_name;
	private ImageView thumbnail;
	private TextView tvTime;
	private TextView tvSignal;
	private TextView tvAddress;
	private TextView tvDistance;
	private LinearLayout layout;

	public ViewCacheH(View baseView) {
		this.baseView = baseView;
	}

	public ProgressBar getProgressBar() {
		if (tvProgressBar == null) {
			tvProgressBar = (ProgressBar) baseView
					.findViewById(R.id.address_progressBar);
		}
		return tvProgressBar;
	}

	public TextView getRemark_name() {
		if (tvRemark_name == null) {
			tvRemark_name = (TextView) baseView.findViewById(R.id.remark_name);
		}
		return tvRemark_name;
	}

	public TextView getDistance() {
		if (tvDistance == null) {
			tvDistance = (TextView) baseView.findViewById(R.id.distance);
		}
		return tvDistance;
	}
	/**
	 * Casts main_layout to LinearLayout; if the layout declares another type there, the cast
	 * throws ClassCastException.
	 */
	public LinearLayout getLayout(){
		if (layout == null) {
			layout = (LinearLayout) baseView.findViewById(R.id.main_layout);
		}
		return layout;
	}
	public ImageView getThumbnail() {
		if (thumbnail == null) {
			thumbnail = (ImageView) baseView.findViewById(R.id.homepage_img);
		}
		return thumbnail;
	}

	public TextView getTime() {
		if (tvTime == null) {
			tvTime = (TextView) baseView.findViewById(R.id.time);
		}
		return tvTime;
	}

	public TextView getSignal() {
		if (tvSignal == null) {
			tvSignal = (TextView) baseView.findViewById(R.id.signal);
		}
		return tvSignal;
	}

	public TextView getAddress() {
		if (tvAddress == null) {
			tvAddress = (TextView) baseView.findViewById(R.id.address);
		}
		return tvAddress;
	}

}
