package com.eldatro.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.MapView;
import com.eldatro.R;
import com.eldatro.activity.gps.GPSMainActivity;
import com.eldatro.activity.obd.VehicleAlarmActivity;
import com.eldatro.activity.obd.VehicleMonitorActivity;
import com.eldatro.linearlayout.GPSFindLinearLayout;
import com.eldatro.stub.ElectronFenceService;
import com.garrivik.db.FenceAdapter;
import com.garrivik.fragment.ElectronicFenceFragment;
import com.garrivik.fragment.HistoryPlaybackFragment;
import com.garrivik.fragment.RealtimeDeviceDetailFragment;
import com.garrivik.fragment.RealtimeTrackFragment;
import com.garrivik.fragment.TimeSetFragment;
import com.garrivik.fragment.VehicleAlarmFragment;
import com.garrivik.http.data.HttpElectronFenceServiceClient;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class VehicleMonitorTest extends GpsTestBase {

	@Test
	public void realtimeTrackShowsTheLatestPositionAndFollowsNewReports() throws Exception {
		userWithTracker();
		report(22.5431, 113.9345);
		VehicleMonitorActivity a = monitor();
		View v = ((RealtimeTrackFragment) shown(a)).getView();
		MapView map = (MapView) v.findViewById(R.id.mapView);
		waitFor("the vehicle drawn", () -> vehicleAt(map) != null);
		assertAt(22.5431, 113.9345, vehicleAt(map));
		assertEquals("小车" + sim.substring(7), text(map, R.id.car_name));
		waitFor("its address", () -> text(v, R.id.address).length() > 0);

		report(22.5502, 113.9411);
		// the position poll restarts one second after the screen comes back
		monitorController.pause().resume();
		waitFor("the vehicle moved", () -> Math.abs(vehicleAt(map)[0] - 22550200) < 20);
		assertAt(22.5502, 113.9411, vehicleAt(map));
	}

	@Test
	public void deviceDetailShowsTheTrackerAndGoesBackToTheMap() throws Exception {
		userWithTracker();
		report(22.5431, 113.9345);
		VehicleMonitorActivity a = monitor();
		MapView map = (MapView) shown(a).getView().findViewById(R.id.mapView);
		waitFor("the vehicle drawn", () -> map.findViewById(R.id.car_info) != null);
		map.findViewById(R.id.car_info).performClick();
		View detail = ((RealtimeDeviceDetailFragment) shown(a)).getView();
		assertEquals("小车" + sim.substring(7), text(detail, R.id.equ_name));
		assertEquals(device, text(detail, R.id.equ_id));
		detail.findViewById(R.id.back_button).performClick();
		assertTrue(shown(a) instanceof RealtimeTrackFragment);
	}

	@Test
	public void playbackPlaysTodaysTrackAndAnEmptyRangeShowsTheMessage() throws Exception {
		userWithTracker();
		double[][] track = { { 22.5400, 113.9300 }, { 22.5410, 113.9310 }, { 22.5420, 113.9325 } };
		for (double[] p : track) {
			report(p[0], p[1]);
		}
		VehicleMonitorActivity a = monitor();
		tab(a, 1);
		View time = ((TimeSetFragment) shown(a)).getView();
		time.findViewById(R.id.time_confirm).performClick();
		HistoryPlaybackFragment playback = (HistoryPlaybackFragment) shown(a);
		MapView map = (MapView) playback.getView().findViewById(R.id.mapView_playback);
		waitFor("the track loaded", () -> playback.points_list.size() == 3);
		Button play = (Button) playback.getView().findViewById(R.id.play);
		play.performClick();
		assertEquals(a.getString(R.string.pause), play.getText().toString());
		waitFor("the track played", () -> a.getString(R.string.play).equals(play.getText().toString()));
		// one trail drawn per point played
		assertEquals(3, overlay(map, GraphicsOverlay.class).getAllGraphics().size());

		playback.getView().findViewById(R.id.back_button).performClick();
		time = ((TimeSetFragment) shown(a)).getView();
		time.findViewById(R.id.custom_layout).performClick();
		time.findViewById(R.id.time_confirm).performClick();
		((TextView) time.findViewById(R.id.from_calendar_date)).setText("2020-01-01");
		((TextView) time.findViewById(R.id.to_calendar_date)).setText("2020-01-02");
		time.findViewById(R.id.time_confirm2).performClick();
		waitForToast(a.getString(R.string.no_location_data2));
		assertTrue(shown(a) instanceof TimeSetFragment);
	}

	@Test
	public void timeSetRejectsAnEndBeforeTheStartAndMoreThanThreeDays() throws Exception {
		userWithTracker();
		VehicleMonitorActivity a = monitor();
		tab(a, 1);
		View time = ((TimeSetFragment) shown(a)).getView();
		time.findViewById(R.id.custom_layout).performClick();
		time.findViewById(R.id.time_confirm).performClick();
		assertEquals(View.VISIBLE, time.findViewById(R.id.custom_set_time).getVisibility());
		((TextView) time.findViewById(R.id.from_calendar_date)).setText("2020-01-05");
		((TextView) time.findViewById(R.id.to_calendar_date)).setText("2020-01-04");
		time.findViewById(R.id.time_confirm2).performClick();
		waitForToast(a.getString(R.string.date_pick_error));
		((TextView) time.findViewById(R.id.to_calendar_date)).setText("2020-01-09");
		time.findViewById(R.id.time_confirm2).performClick();
		waitForToast(a.getString(R.string.date_pick_error2));
		assertTrue(shown(a) instanceof TimeSetFragment);
	}

	@Test
	public void fenceIsSetSwitchedAndItsExitRaisesAnAlarmThatIsListedAndCleared() throws Exception {
		userWithTracker();
		setMyLocation(22.54, 113.93);
		VehicleMonitorActivity a = monitor();
		tab(a, 2);
		View v = ((ElectronicFenceFragment) shown(a)).getView();
		waitForToast("尚未设置电子围栏");
		FenceAdapter local = new FenceAdapter(context());
		// the new fence starts at the phone's position
		assertEquals(22.54, local.query(device, orgUID).getLatitude(), 1e-4);
		assertEquals(113.93, local.query(device, orgUID).getLongitude(), 1e-4);

		// draw: edit, widen the circle to 500 m, drop it on the map, save
		v.findViewById(R.id.button01).performClick();
		((SeekBar) v.findViewById(R.id.seekbar)).setProgress(400);
		MapView map = (MapView) v.findViewById(R.id.mapView);
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		v.findViewById(R.id.button01).performClick();
		waitForToast(a.getString(R.string.save_success2));
		JSONObject server = backend.state.table("fences").stream()
				.filter(r -> r.optString("orgUID").equals(device)).findFirst().get();
		assertEquals(orgUID, server.getString("target_orgUID"));
		assertEquals(500, server.getInt("radius"));
		assertEquals(500, local.query(device, orgUID).getRadius());
		assertEquals(1, overlay(map, GraphicsOverlay.class).getAllGraphics().size());

		// switch it on: the stand-in now watches the tracker's reports
		v.findViewById(R.id.button02).performClick();
		waitForToast(a.getString(R.string.open_success));
		assertEquals(1, server.getInt("enable"));
		assertEquals(1, local.query(device, orgUID).getEnable());
		assertEquals(a.getString(R.string.close_fence), ((Button) v.findViewById(R.id.button02)).getText());
		report(server.getDouble("latitude"), server.getDouble("longitude"));
		report(22.56, 113.95);
		report(22.561, 113.951);

		// the device's alarms: the one exit, then cleared with a long press
		tab(a, 3);
		View alarms = ((VehicleAlarmFragment) shown(a)).getView();
		ListView list = (ListView) alarms.findViewById(R.id.listView);
		waitFor("the exit alarm", () -> list.getAdapter().getCount() - list.getHeaderViewsCount()
				- list.getFooterViewsCount() == 1);
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertEquals(a.getString(R.string.alarm_type_) + ElectronFenceService.FENCE_EXIT, text(row, R.id.alarm_type));
		list.getOnItemLongClickListener().onItemLongClick(list, row, list.getHeaderViewsCount(), 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(a.getString(R.string.delete_success));
		assertEquals(0, backend.state.table("vehicle_alarms").stream()
				.filter(r -> r.optString("orgUID").equals(device)).count());

		// switch it off: a later exit raises nothing
		tab(a, 2);
		v = ((ElectronicFenceFragment) shown(a)).getView();
		v.findViewById(R.id.button02).performClick();
		waitForToast(a.getString(R.string.close_success));
		assertEquals(0, local.query(device, orgUID).getEnable());
		report(server.getDouble("latitude"), server.getDouble("longitude"));
		report(22.57, 113.96);
		JSONObject none = new JSONObject(HttpElectronFenceServiceClient.getCarAlarmList(device, orgUID, 0, 10));
		assertEquals(0, none.getJSONObject("result").getInt("sum"));
	}

	@Test
	public void theUsersAlarmsAreListedAndCleared() throws Exception {
		userWithTracker();
		VehicleMonitorActivity a = monitor();
		tab(a, 2);
		waitForToast("尚未设置电子围栏");
		View v = ((ElectronicFenceFragment) shown(a)).getView();
		v.findViewById(R.id.button01).performClick();
		v.findViewById(R.id.button01).performClick();
		waitForToast(a.getString(R.string.save_success2));
		v.findViewById(R.id.button02).performClick();
		waitForToast(a.getString(R.string.open_success));
		report(23.0, 114.0);

		// the GPS find page's alarm row
		GPSMainActivity m = home();
		show(m, GPSFindLinearLayout.class);
		click(m, R.id.alerm);
		VehicleAlarmActivity alarms = launch(waitForStart(m));
		ListView list = (ListView) alarms.findViewById(R.id.listView);
		waitFor("the user's alarm", () -> list.getAdapter().getCount() - list.getHeaderViewsCount()
				- list.getFooterViewsCount() == 1);
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertEquals("小车" + sim.substring(7), text(row, R.id.device_name));
		list.getOnItemLongClickListener().onItemLongClick(list, row, list.getHeaderViewsCount(), 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(alarms.getString(R.string.delete_success));
		assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
	}
}
