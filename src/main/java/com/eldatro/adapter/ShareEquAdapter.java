/*
 * Binds each shared-device record to a row showing a type icon, the device name, the person it is
 * shared with and their signature. Rows are inflated once and reused, but their views are looked
 * up again on every bind. Text from the server may hold the literal string "null", which is
 * treated like a missing value.
 */
package com.eldatro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.bean.ShareEquInfo;
import com.eldatro.R;

import java.util.List;

public class ShareEquAdapter extends BaseAdapter {

	private Context context;
	private List<ShareEquInfo> list;
	private LayoutInflater inflater;
	
	public ShareEquAdapter(Context context, List<ShareEquInfo> list) {
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = (View) inflater.inflate(R.layout.share_equ_adapter,
					null);
		}
		ImageView img = (ImageView) convertView.findViewById(R.id.img);
		TextView equ_name = (TextView) convertView.findViewById(R.id.my_equ);
		TextView target_name = (TextView) convertView.findViewById(R.id.target);
		TextView signature = (TextView) convertView.findViewById(R.id.signature);
		ShareEquInfo info = list.get(position);
		String typeStr = info.getDevice_type();
		// Types "008" and "007" have their own icons; every other type string uses the default
		// icon.
		if (typeStr.equals("008"))
			img.setImageResource(R.drawable.oo8);
		else if (typeStr.equals("007"))
			img.setImageResource(R.drawable.oo7);
		else
			img.setImageResource(R.drawable.two01);
		equ_name.setText(info.getEqu_name());
		String remark = info.getTarget_remark();
		// A usable remark replaces the target's name; a null, empty or "null" remark falls back to
		// the name.
		if (remark == null || "".equals(remark) || "null".equals(remark)) {
			target_name.setText(info.getTarget_name());
		} else {
			target_name.setText(remark);
		}
		String signatureStr = info.getSignature();
		// Empty text is set rather than skipped so a recycled row doesn't keep the previous row's
		// signature.
		if (signatureStr == null || "null".equals(signatureStr)) {
			signatureStr = "";
		}
		signature.setText(signatureStr);

		return convertView;
	}

}
