/*
 * Lets the user pick a share duration from eight labels laid out along a stepped image, and
 * returns it with result code 1323 and an int extra named time. The current value arrives as a
 * String extra, and initViews highlights the matching step through changeTime. A pick can come
 * from two paths: onClick on a label, or onTouchEvent when a touch lands inside a box drawn around
 * a label's position. Both paths send the same value for each label and close the screen.
 */
package com.eldatro.activity.contacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldatro.R;

public class ShareTimeActivity extends Activity implements View.OnClickListener{
	
	private ImageView img;
	private TextView first;
	private TextView second;
	private TextView third;
	private TextView fourth;
	private TextView fifth;
	private TextView sixth;
	private TextView seventh;
	private TextView eighth;
	private String time;
	/**
	 * Two-element arrays, x then y, refilled by getLocationInWindow on each touch.
	 */
	private int[] first_location = new int[2];
	private int[] second_location = new int[2];
	private int[] third_location = new int[2];
	private int[] fourth_location = new int[2];
	private int[] fifth_location = new int[2];
	private int[] sixth_location = new int[2];
	private int[] seventh_location = new int[2];
	private int[] eighth_location = new int[2];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before initViews because initViews reads time.
		getLastPageInfo();
		setContentView(R.layout.share_time);
		initViews();
		setListeners();
	}
	
	private void initViews(){
		img = (ImageView)findViewById(R.id.img);
		first = (TextView)findViewById(R.id.first);
		second = (TextView)findViewById(R.id.second);
		third = (TextView)findViewById(R.id.third);
		fourth = (TextView)findViewById(R.id.fourth);
		fifth = (TextView)findViewById(R.id.fifth);
		sixth = (TextView)findViewById(R.id.sixth);
		seventh = (TextView)findViewById(R.id.seventh);
		eighth = (TextView)findViewById(R.id.eighth);
		
		// Check order matters: "30" is tested before "3" because it contains "3", and "48" before
		// "8"; for example "48" stops at level 7, while "8" falls through to level 4.
		if(time.contains("30")){
			changeTime(1);
		}else if(time.contains("3")){
			changeTime(3);
		}else if(time.contains("48")){
			changeTime(7);
		}else if(time.contains("12")){
			changeTime(5);
		}else if(time.contains("24")){
			changeTime(6);
		}else if(time.contains("8")){
			changeTime(4);
		}else {
			// Any other value, for example "50", shows the highest level, 8.
			changeTime(8);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		switch(v.getId()){
		// The first and second labels both select level 1 and return 0.
		case R.id.first:
		case R.id.second:
			changeTime(1);
			bundle.putInt("time", 0);
			intent.putExtras(bundle);
			ShareTimeActivity.this.setResult(1323, intent);
			finish();
			break;
		case R.id.third:
			changeTime(3);
			bundle.putInt("time", 3);
			intent.putExtras(bundle);
			ShareTimeActivity.this.setResult(1323, intent);
			finish();
			break;
		case R.id.fifth:
			changeTime(5);
			// Returned values per label: third 3, fourth 8, fifth 12, sixth 24, seventh 48, eighth
			// 50.
			bundle.putInt("time", 12);
			intent.putExtras(bundle);
			ShareTimeActivity.this.setResult(1323, intent);
			finish();
			break;
		case R.id.fourth:
			changeTime(4);
			bundle.putInt("time", 8);
			intent.putExtras(bundle);
			ShareTimeActivity.this.setResult(1323, intent);
			finish();
			break;
		case R.id.seventh:
			changeTime(7);
			bundle.putInt("time", 48);
			intent.putExtras(bundle);
			ShareTimeActivity.this.setResult(1323, intent);
			finish();
			break;
		case R.id.sixth:
			changeTime(6);
			bundle.putInt("time", 24);
			intent.putExtras(bundle);
			ShareTimeActivity.this.setResult(1323, intent);
			finish();
			break;
		case R.id.eighth:
			changeTime(8);
			bundle.putInt("time", 50);
			intent.putExtras(bundle);
			ShareTimeActivity.this.setResult(1323, intent);
			finish();
			break;
		}
		
	}
	
	private void changeTime(int i){
		switch(i){
		// Levels 1 and 2 only swap the image; label colours keep whatever they were set to before.
		case 1:
		case 2:
			img.setImageResource(R.drawable.m1);
			break;
		case 3:
			img.setImageResource(R.drawable.m2);
			third.setTextColor(getResources().getColor(R.color.time_active));
			fourth.setTextColor(getResources().getColor(R.color.time_inactive));
			fifth.setTextColor(getResources().getColor(R.color.time_inactive));
			sixth.setTextColor(getResources().getColor(R.color.time_inactive));
			seventh.setTextColor(getResources().getColor(R.color.time_inactive));
			eighth.setTextColor(getResources().getColor(R.color.time_inactive));
			break;
		// Levels 3 to 8 mark labels third up to the matching label active and the rest inactive;
		// for example, level 4 activates third and fourth only.
		case 4:
			img.setImageResource(R.drawable.m3);
			third.setTextColor(getResources().getColor(R.color.time_active));
			fourth.setTextColor(getResources().getColor(R.color.time_active));
			fifth.setTextColor(getResources().getColor(R.color.time_inactive));
			sixth.setTextColor(getResources().getColor(R.color.time_inactive));
			seventh.setTextColor(getResources().getColor(R.color.time_inactive));
			eighth.setTextColor(getResources().getColor(R.color.time_inactive));
			break;
		case 5:
			img.setImageResource(R.drawable.m4);
			third.setTextColor(getResources().getColor(R.color.time_active));
			fourth.setTextColor(getResources().getColor(R.color.time_active));
			fifth.setTextColor(getResources().getColor(R.color.time_active));
			sixth.setTextColor(getResources().getColor(R.color.time_inactive));
			seventh.setTextColor(getResources().getColor(R.color.time_inactive));
			eighth.setTextColor(getResources().getColor(R.color.time_inactive));
			break;
		case 6:
			img.setImageResource(R.drawable.m5);
			third.setTextColor(getResources().getColor(R.color.time_active));
			fourth.setTextColor(getResources().getColor(R.color.time_active));
			fifth.setTextColor(getResources().getColor(R.color.time_active));
			sixth.setTextColor(getResources().getColor(R.color.time_active));
			seventh.setTextColor(getResources().getColor(R.color.time_inactive));
			eighth.setTextColor(getResources().getColor(R.color.time_inactive));
			break;
		case 7:
			img.setImageResource(R.drawable.m6);
			third.setTextColor(getResources().getColor(R.color.time_active));
			fourth.setTextColor(getResources().getColor(R.color.time_active));
			fifth.setTextColor(getResources().getColor(R.color.time_active));
			sixth.setTextColor(getResources().getColor(R.color.time_active));
			seventh.setTextColor(getResources().getColor(R.color.time_active));
			eighth.setTextColor(getResources().getColor(R.color.time_inactive));
			break;
		case 8:
			img.setImageResource(R.drawable.m7);
			third.setTextColor(getResources().getColor(R.color.time_active));
			fourth.setTextColor(getResources().getColor(R.color.time_active));
			fifth.setTextColor(getResources().getColor(R.color.time_active));
			sixth.setTextColor(getResources().getColor(R.color.time_active));
			seventh.setTextColor(getResources().getColor(R.color.time_active));
			eighth.setTextColor(getResources().getColor(R.color.time_active));
			break;
		}
	}
	
	private void getLastPageInfo(){
		Bundle bundle = getIntent().getExtras();
		// The launching Intent must carry extras with a String under time, since initViews calls
		// contains on it.
		time = bundle.getString("time");
	}
	
	private void setListeners(){
		first.setOnClickListener(this);
		second.setOnClickListener(this);
		third.setOnClickListener(this);
		fourth.setOnClickListener(this);
		fifth.setOnClickListener(this);
		sixth.setOnClickListener(this);
		seventh.setOnClickListener(this);
		eighth.setOnClickListener(this);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Positions are read again on every touch, so each hit test uses the current layout.
		first.getLocationInWindow(first_location);
		second.getLocationInWindow(second_location);
		third.getLocationInWindow(third_location);
		fourth.getLocationInWindow(fourth_location);
		fifth.getLocationInWindow(fifth_location);
		sixth.getLocationInWindow(sixth_location);
		seventh.getLocationInWindow(seventh_location);
		eighth.getLocationInWindow(eighth_location);
		
		float x = event.getX();
		float y = event.getY();
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// Each box is placed around a label's top-left corner; for a label at (200, 400), a touch
		// at (150, 420) passes 120 < 150 < 250 and 320 < 420 < 450, so it picks the first label.
		if((x>first_location[0]-80)&&(x<first_location[0]+50)&&(y>first_location[1]-80)&&(y<first_location[1]+50)){
			changeTime(1);
			bundle.putInt("time", 0);
			intent.putExtras(bundle);
			ShareTimeActivity.this.setResult(1323, intent);
			finish();
		}else if((x>second_location[0]-80)&&(x<second_location[0]+50)&&(y>second_location[1]-80)&&(y<second_location[1]+50)){
			changeTime(1);
			bundle.putInt("time", 0);
			intent.putExtras(bundle);
			ShareTimeActivity.this.setResult(1323, intent);
			finish();
		}else if((x>third_location[0]-50)&&(x<third_location[0]+50)&&(y>third_location[1]-80)&&(y<third_location[1]+50)){
			changeTime(3);
			bundle.putInt("time", 3);
			intent.putExtras(bundle);
			ShareTimeActivity.this.setResult(1323, intent);
			finish();
		}else if((x>fourth_location[0]-80)&&(x<fourth_location[0]+80)&&(y>fourth_location[1]-80)&&(y<fourth_location[1]+80)){
			changeTime(4);
			bundle.putInt("time", 8);
			intent.putExtras(bundle);
			ShareTimeActivity.this.setResult(1323, intent);
			finish();
		}else if((x>fifth_location[0]-50)&&(x<fifth_location[0]+150)&&(y>fifth_location[1]-50)&&(y<fifth_location[1]+50)){
			changeTime(5);
			bundle.putInt("time", 12);
			intent.putExtras(bundle);
			ShareTimeActivity.this.setResult(1323, intent);
			finish();
		}else if((x>sixth_location[0]-50)&&(x<sixth_location[0]+150)&&(y>sixth_location[1]-50)&&(y<sixth_location[1]+80)){
			changeTime(6);
			bundle.putInt("time", 24);
			intent.putExtras(bundle);
			ShareTimeActivity.this.setResult(1323, intent);
			finish();
		}else if((x>seventh_location[0]-60)&&(x<seventh_location[0]+60)&&(y>seventh_location[1]-200)&&(y<seventh_location[1]+80)){
			changeTime(7);
			bundle.putInt("time", 48);
			intent.putExtras(bundle);
			ShareTimeActivity.this.setResult(1323, intent);
			finish();
		}else if((x>eighth_location[0]-80)&&(x<eighth_location[0]+50)&&(y>eighth_location[1]-80)&&(y<eighth_location[1]+50)){
			changeTime(8);
			bundle.putInt("time", 50);
			intent.putExtras(bundle);
			ShareTimeActivity.this.setResult(1323, intent);
			finish();
		}
		// The action type is not checked, so a down, move or up event inside a box can pick a
		// label; the default result is returned either way.
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes without a result, so the caller gets RESULT_CANCELED and no time extra.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
}
