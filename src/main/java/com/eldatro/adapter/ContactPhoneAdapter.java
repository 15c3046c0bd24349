/*
 * Fills phone_item rows from a list of PhoneResult entries with the name, the number and a status
 * label and icon chosen by getType. Views are looked up by id on every call, with no holder cache.
 */
package com.eldatro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.bean.PhoneResult;
import com.eldatro.R;

import java.util.List;

/**
 * 通讯录好友列表
 *
 */
public class ContactPhoneAdapter extends BaseAdapter{
	private Context mContext;
	/**
	 * Must not be null: getCount and getItem read it directly, and getItem returns the element
	 * itself.
	 */
	private List<PhoneResult> list=null;
	LayoutInflater inflater;
	public ContactPhoneAdapter(Context mContext,List<PhoneResult> list){
		this.mContext=mContext;
		this.list=list;
		inflater = LayoutInflater.from(mContext);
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// Only new rows are inflated; the child views are still looked up by id each time.
		if(convertView==null){
			convertView=inflater.inflate(R.layout.phone_item,null);
		}
		TextView phone_name=(TextView)convertView.findViewById(R.id.wzt_phone_name);
	
		TextView phone_num=(TextView)convertView.findViewById(R.id.wzt_phone_num);
		TextView phone_type=(TextView)convertView.findViewById(R.id.wzt_phone_type);
		ImageView phone_typepic=(ImageView)convertView.findViewById(R.id.wzt_phone_type_pic);
		
		phone_name.setText(list.get(position).getName());
		phone_num.setText(list.get(position).getTel());
		
		// Type 0 shows the invite label with add_pic1 and type 1 the add label with add_pic2. Any
		// other value shows the already-added label with the icon hidden.
		int type = list.get(position).getType();
		if(0==type){
			//邀请
			phone_type.setText(mContext.getString(R.string.invite));
			phone_type.setTextColor(0xff00a0c6);
			phone_typepic.setVisibility(View.VISIBLE);
			phone_typepic.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.add_pic1));
		}else if(1==type){
			//添加
			phone_type.setText(mContext.getString(R.string.add));
			phone_type.setTextColor(0xff00a33d);
			phone_typepic.setVisibility(View.VISIBLE);
			phone_typepic.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.add_pic2));
		}else{
			//已经添加
			phone_type.setText(mContext.getString(R.string.already_added));
			phone_type.setTextColor(0xffb2b2b2);
			// Visibility is set in every branch because a recycled row may still carry the icon
			// state of its previous type.
			phone_typepic.setVisibility(View.GONE);
		}
		
		
		return convertView;
	}
	
}
