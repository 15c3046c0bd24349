package com.eldatro.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class Position {
	
	private double _lng =0;
	private double _lat =0;
	private int _radiu=0;
	private String _address="";

	private Context _context;
	
	public static final Position Instance = new Position();
	
	private Position() {
		
	}
	
	public void setPosition(double lng,double lat,int Radiu, String address,int lbsResult,String lastTime) {
		
		_lng= lng;		
		_lat= lat;
		_radiu= Radiu;
		_address= address;
		
		if(_context != null) {
			SharedPreferences settings = _context.getSharedPreferences("writeposition", Context.MODE_PRIVATE);
			String last_longitude=settings.getString("my_longitude", "0.0");
			String last_latitude=settings.getString("my_latitude", "0.0");	
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("my_longitude", String.valueOf(_lng));
			editor.putString("my_latitude", String.valueOf(_lat));
			editor.putString("last_longitude", last_longitude);
			editor.putString("last_latitude", last_latitude);
			editor.putString("RADIU", String.valueOf(_radiu));
			editor.putString("address", String.valueOf(_address));
			editor.putInt("lbsResult", lbsResult);
			editor.putString("lastTime", lastTime);
			if(editor.commit()){
				Log.d("SharedPreferences","OK");
			}
			else{	
				Log.d("SharedPreferences", "Err");
			}
		}
	}
	
	public void setContext(Context context){
		_context = context;
	}
	

}
