/*
 * Shows a scored breakdown of one trip. A worker thread turns the event counts and comma-separated
 * per-event values in the passed HistoryData into penalty rows, each subtracted from a starting
 * score of 100. It posts those rows to a main-thread Handler, which appends them to the adapter's
 * list. The scoreType extra picks the rules: 1 adds high-revs and idle penalties, and any other
 * value adds the long-trip penalty instead. ScoreAdapter renders each row's title and score, picks
 * a background from the row's position, and the total is always the last row.
 */
package com.eldatro.activity.obd;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.HistoryData;
import com.eldatro.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class OBDScoreActivity extends Activity implements View.OnClickListener {

	private ScoreAdapter listAdapter;
	private List<Score> data;
	private ListView listView;
	private Button backButton;
	
	HistoryData historyData;
	
	private int scoreType; //0驾驶评分   1省油评分    
	
	private TextView titleTv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obd_score);
		
		// A missing extra defaults to 0, the driving-score mode; historyData has to be in the
		// extras because every penalty rule reads it.
		scoreType = getIntent().getIntExtra("scoreType", 0);
		historyData = (HistoryData)getIntent().getExtras().getSerializable("historyData");
		
		initViews();
		initViews();
		setListener();
		// The adapter and its backing list must exist before getData() starts, because the finished
		// rows are added to that same list.
		setAdapter();
		getData();
	}

	private void initViews() {
		backButton = (Button) findViewById(R.id.back_button);
		
		listView = (ListView)findViewById(R.id.listView);
		
		titleTv = (TextView)findViewById(R.id.title_TextView);
		// Only mode 1 changes the title; other modes keep the layout's text.
		if(scoreType==1)
		titleTv.setText(getString(R.string.save_fuel_driving_score2));
	}

	private void setAdapter() {
		data = new ArrayList<OBDScoreActivity.Score>();
		listAdapter = new ScoreAdapter(this, data);
		listView.setAdapter(listAdapter);
	}

	private void setListener() {
		backButton.setOnClickListener(this);
	}
	
	private final int MSG_GET_DATA_FINISH = 1;
	
	/**
	 * Rows are built in a local list on the worker thread and never written into the shared data
	 * list there; the Handler adds them on the main thread, where the adapter draws.
	 */
	public void getData() {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				final List<Score> data = new ArrayList<Score>();
				
				delayMs(100);
				
				// The score starts at 100 and each row's penalty is subtracted, so it can go below
				// zero before the clamp further down.
				long total=100;
				
				if(historyData.getOverspeedCount()>0&&!TextUtils.isEmpty(historyData.getOverspeedTime())){
					String [] times = historyData.getOverspeedTime().split(",");
					// A whole category is skipped when the count disagrees with the number of
					// values, e.g. count 2 with "30,45,60".
					if(times.length==historyData.getOverspeedCount()){
						for(int i=0;i<times.length;i++){
							int time = Integer.parseInt(times[i]);
							// One point per started minute: 130 s gives 130/60+1 = 3.
							long reduce = time/60+1;
							total-=reduce;
							Score s = new Score();
							s.title = getString(R.string.overspeed)+time+getString(R.string.second);
							s.score = String.valueOf(-reduce);
							data.add(s);
						}
					}
				}
				
				if(historyData.getAccelerateCount()>0&&!TextUtils.isEmpty(historyData.getAccelerateTime())){
					String [] times = historyData.getAccelerateTime().split(",");
					if(times.length==historyData.getAccelerateCount()){
						for(int i=0;i<times.length;i++){
							float time = Float.parseFloat(times[i]);
							// The value is truncated to an int, rounded down to a multiple of 3,
							// then 2 is added: 7.5 gives 7/3*3+2 = 8.
							long reduce = (int)time/3*3+2;
							total-=reduce;
							
							Score s = new Score();
							s.title = getString(R.string.accelerate)+time+getString(R.string.acceleration_unit);
							s.score = String.valueOf(-reduce);
							data.add(s);
						}
					}
				}
				
				if(historyData.getDecelerateCount()>0&&!TextUtils.isEmpty(historyData.getDecelerateTime())){
					String [] times = historyData.getDecelerateTime().split(",");
					if(times.length==historyData.getDecelerateCount()){
						for(int i=0;i<times.length;i++){
							float time = Float.parseFloat(times[i]);
							// 2 plus 3 per full step of 4: 9.2 gives 2+9/4*3 = 8.
							long reduce = 2+((int)time)/4*3;
							total-=reduce;
							Score s = new Score();
							s.title = getString(R.string.decelerate)+time+getString(R.string.acceleration_unit);
							s.score = String.valueOf(-reduce);
							data.add(s);
						}
					}
				}
				
				if(scoreType==1){
					if(historyData.getHighRevsCount()>0&&!TextUtils.isEmpty(historyData.getHighRevsTime())){ //省油评分   高转速 ， 外加怠速
						String [] times = historyData.getHighRevsTime().split(",");
						if(times.length==historyData.getHighRevsCount()){
							for(int i=0;i<times.length;i++){
								int time = Integer.parseInt(times[i]);
								// 5 plus 5 per full 30 s: 65 s gives 5+65/30*5 = 15.
								long reduce = 5+(time)/30*5;
								total-=reduce;
								Score s = new Score();
								s.title = getString(R.string.highRevs)+time+getString(R.string.second);
								s.score = String.valueOf(-reduce);
								data.add(s);
							}
						}
						
					}
					
					if(historyData.getIdleCount()>0){
						// One row for all idles at 2 points each: 3 idles cost 6.
						long reduce = historyData.getIdleCount()*2;
						total-=reduce;
						Score s = new Score();
						s.title = getString(R.string.idleCount)+historyData.getIdleCount()+getString(R.string.chi);
						s.score = String.valueOf(-reduce);
						data.add(s);
						
					}
				}else{
					if(historyData.getTripTime()>=4*60*60){//疲劳驾驶;4小时以上，每5分钟降2分
						// Integer arithmetic: a 15000 s trip is 600 s past 14400, 600/5/60 = 2
						// steps, so 5+2*2 = 9.
						long reduce = 5+(historyData.getTripTime()-(4*60*60))/5/60*2;
						
						total-=reduce;
						Score s = new Score();
						s.title = getString(R.string.fatigue_driving);
						s.score = String.valueOf(-reduce);
						data.add(s);
						
					}
				}
				
				
				// Only the total is clamped; penalty rows keep their full values, so they can add
				// up to more than 100.
				if(total<0)total=0;
				Score s = new Score();
				s.title = getString(R.string.total_score);
				s.score = String.valueOf(total);
				// The total is appended last, so it gets the bottom background, or the single
				// background when no penalty applies.
				data.add(s);
				
				handler.obtainMessage(MSG_GET_DATA_FINISH, data).sendToTarget();
			
			}
		}).start();

	}
	
	/**
	 * Built during construction on the main thread, so handleMessage runs there and may change the
	 * adapter's list.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GET_DATA_FINISH:

				// The worker's list is copied into the adapter's own list, which the adapter holds
				// by reference.
				data.addAll((List<Score>) msg.obj);
				listAdapter.notifyDataSetChanged();

				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event finishes; auto-repeated events fall through to the default
		// handling.
		boolean isKeyDown = false;

		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {

			finish();

			isKeyDown = true;
		} else {
			isKeyDown = super.onKeyDown(keyCode, event);
		}
		return isKeyDown;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;

		default:
			break;
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Interruption is only logged, so the sleep can end early and the computation goes on.
	 */
	private void delayMs(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void toast(String strMsg) {
		Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_LONG)
				.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause to mark the analytics session for this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Row model: both fields are display strings; score holds a negative penalty or the final
	 * total.
	 */
	private class Score{
		String title,score;
	}

	/**
	 * Reads the same list object the activity fills, so every change must be followed by
	 * notifyDataSetChanged.
	 */
	public class ScoreAdapter extends BaseAdapter {
		private Context mContext;
		private List<Score> list = null;

		public ScoreAdapter(Context mContext, List<Score> list) {
			this.mContext = mContext;
			this.list = list;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			final Score item = list.get(position);

			ViewHolder holder = null;

			// Inflates only when no recycled view exists; the ViewHolder kept as the tag saves
			// repeated findViewById calls.
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.listview_score_item,
						null);
				holder.textView01 = (TextView) convertView
						.findViewById(R.id.textView01);
				holder.textView02 = (TextView) convertView
						.findViewById(R.id.textView02);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.textView01.setText(item.title);
			holder.textView02.setText(item.score);
			
			// Backgrounds depend on the list size at draw time, so after rows are added the redraw
			// gives the old last row the middle background.
			if (list.size() == 1) {
				convertView.setBackgroundResource(R.drawable.obd_single_bg);
			} else {
				if (position == 0) {
					convertView.setBackgroundResource(R.drawable.obd_top_bg_f);
				} else if (position == list.size() - 1) {
					convertView
							.setBackgroundResource(R.drawable.obd_bottom_bg_f);
				} else {
					convertView.setBackgroundResource(R.drawable.obd_middle_bg);
				}
			}

			// The keyed tag stores the position next to the holder tag without replacing it.
			convertView.setTag(R.id.tag_first, position);

			return convertView;
		}
	}

	static final class ViewHolder {
		TextView textView01;
		TextView textView02;
	}

}
