/*
 * Map overlay that shows a single tracked position from a `TrackResult` as a tappable marker.
 * Tapping the marker positions the host activity's info bubble at that point and fills it from the
 * trace and the address given to the constructor. Tapping elsewhere on the map hides the bubble.
 * The context passed in must be a `TraceActivity`, because its views are reached through casts.
 */
package com.eldatro.activity.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.garrivik.bean.TrackResult;
import com.eldatro.R;
import com.eldatro.util.TimeUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class PopOverlay extends ItemizedOverlay<OverlayItem> {

	/**
	 * Holds zero or one item and backs both `createItem` and `size`.
	 */
	private List<OverlayItem> mGeoList = new ArrayList<OverlayItem>();
	private Context mContext;
	private TrackResult traces = new TrackResult();
	private Drawable marker;
	private String address;
	public PopOverlay(Drawable marker, Context context, TrackResult traces, String address, MapView mapView) {
		super(marker, mapView);
		this.marker = marker;
		this.mContext = context;
		this.traces = traces;
		this.address = address;
		// With a null trace the overlay stays empty, and both `onTap` overloads return false.
		if(traces != null) {
			// For example, a latitude of 31.2304567 becomes 31230456 after scaling and truncation.
			int latitude = (int) (traces.getLatitude()*1e6);
			int longitude = (int) (traces.getLongitude()*1e6);
			GeoPoint p = new GeoPoint(latitude, longitude);
			String time = TimeUtils.getDisTime(traces.getRecord_time());
			mGeoList.add(new OverlayItem(p, time, traces.getNickname()));
			// `mGeoList` and the overlay each get their own `OverlayItem`, made from the same
			// point, time and nickname.
			addItem(new OverlayItem(p, time, traces.getNickname()));
		}
	}
	
	@Override
	protected OverlayItem createItem(int i) {
		return mGeoList.get(i);
	}

	@Override
	public int size() {
		return mGeoList.size();
	}
	
	@Override
	protected boolean onTap(int index) {
		boolean flag = false;
		if(size()==0) {
			flag = false;
		}else{
			GeoPoint pt = mGeoList.get(index).getPoint();
			showInfo(pt);
			flag = true;
		}
		return flag;
	}
	
	@Override
	public boolean onTap(GeoPoint pt, MapView mMapView) {
		boolean flag = false;
		if(size()==0) {
			flag = false;
		}else{
			((TraceActivity)mContext).popView.setVisibility(android.view.View.GONE);
			flag = super.onTap(pt, mMapView);
		}
		return flag;
	}
	
	/**
	 * Shows the second bubble, `popView1`, with a distance in meters. The bubble's image closes
	 * it.
	 */
	public void showInfo(GeoPoint pt,Double dis) {
		((TraceActivity)mContext).mMapView.updateViewLayout(((TraceActivity)mContext).popView1,
				new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams
				.WRAP_CONTENT, pt, 0, -30, MapView.LayoutParams.BOTTOM_CENTER));
		((TraceActivity)mContext).popView1.setVisibility(View.VISIBLE);
		TextView car_name = (TextView) ((TraceActivity)mContext).findViewById(R.id.car_name1);
		ImageView map_bubbleImage = (ImageView) ((TraceActivity)mContext).findViewById(R.id.map_bubbleImage1);
		map_bubbleImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((TraceActivity)mContext).popView1.setVisibility(View.GONE);
			}
		});
		TextView car_distance_info = (TextView) ((TraceActivity)mContext).findViewById(R.id.car_distance_info);
		String distance;
		// Under 1000 the distance is truncated to whole meters: 850.7 gives "850" plus the meter
		// string. Otherwise it is shown in kilometers to one decimal: 1234.0 gives "1.2" plus the
		// kilometer string.
		if(dis<1000){
			int intDis = dis.intValue();
			distance =intDis+mContext.getString(R.string.meter);
		}else{
		    Double disDouble = 0.0;
		    disDouble = new Double(disDouble);
		    DecimalFormat df1 = new DecimalFormat("0.0");
		    String disDisG = df1.format(dis/1000.0);
		    distance = disDisG+mContext.getString(R.string.kilometer);
		}
		
		car_distance_info.setText(distance);
		car_name.setText(traces.getNickname());
	}

	/**
	 * Shows the main bubble 30 px above `pt`, anchored at its bottom center. The bubble's image
	 * hides it again.
	 */
	public void showInfo(GeoPoint pt) {
		((TraceActivity)mContext).mMapView.updateViewLayout(((TraceActivity)mContext).popView,
				new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams
				.WRAP_CONTENT, pt, 0, -30, MapView.LayoutParams.BOTTOM_CENTER));
		((TraceActivity)mContext).popView.setVisibility(View.VISIBLE);
		TextView car_name = (TextView) ((TraceActivity)mContext).findViewById(R.id.car_name);
		ImageView map_bubbleImage = (ImageView) ((TraceActivity)mContext).findViewById(R.id.map_bubbleImage);
		map_bubbleImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((TraceActivity)mContext).popView.setVisibility(View.GONE);
			}
		});
		TextView car_times_info = (TextView) ((TraceActivity)mContext).findViewById(R.id.car_times_info);
		TextView car_status_info = (TextView) ((TraceActivity)mContext).findViewById(R.id.car_status_info);
		TextView car_speed_info = (TextView) ((TraceActivity)mContext).findViewById(R.id.car_speed_info);
		TextView car_location_info = (TextView) ((TraceActivity)mContext).findViewById(R.id.car_location_info);
		TextView car_distance_info = (TextView) ((TraceActivity)mContext).findViewById(R.id.car_distance_info);
		
		car_name.setText(traces.getNickname());
		// These fields receive the longitude, the latitude and the raw record time in that order,
		// and the location field receives the constructor's address.
		car_status_info.setText(String.valueOf(traces.getLongitude()));
		car_times_info.setText(String.valueOf(traces.getLatitude()));
		car_speed_info.setText(traces.getRecord_time());
		car_location_info.setText(address);
	}
	
}
