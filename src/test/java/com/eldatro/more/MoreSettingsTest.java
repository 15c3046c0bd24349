package com.eldatro.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.activity.Exit;
import com.eldatro.activity.LoginActivity;
import com.eldatro.activity.MainActivity;
import com.eldatro.activity.gps.GPSMainActivity;
import com.eldatro.activity.more.ExitFromSettings;
import com.eldatro.activity.more.FunctionActivity;
import com.eldatro.activity.more.LocationReportActivity;
import com.eldatro.activity.more.OfflineMapActivity;
import com.eldatro.activity.obd.OBDHomeActivity;
import com.eldatro.linearlayout.FindLinearLayout;
import com.eldatro.linearlayout.MoreLinearLayout;
import com.eldatro.service.TestService;
import com.eldatro.stub.StubServers;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MoreSettingsTest extends MoreTestBase {

	@Test
	public void functionsAreListedAndSwitchedOffAndOn() throws Exception {
		String mobile = user("f");
		MainActivity m = home(mobile, PWD, MoreLinearLayout.class);
		for (String status : new String[] { "0", "1" }) {
			FunctionActivity f = open(m, R.id.wzt_more_function);
			ListView list = (ListView) f.findViewById(R.id.wzt_function_list);
			waitFor("functions listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
			View row = list.getAdapter().getView(0, null, list);
			assertEquals("日志", ((TextView) row.findViewById(R.id.function_name)).getText());
			assertEquals("0".equals(status), ((CheckBox) row.findViewById(R.id.function_checkbox)).isChecked());
			row.findViewById(R.id.function_checkbox).performClick();
			ShadowToast.reset();
			click(f, R.id.function_confirm);
			shown(f.getString(R.string.function_success));
			assertTrue(f.isFinishing());
			ListView home = (ListView) m.findViewById(R.id.wzt_homepage_list);
			// the open home page shows the log header (the contacts' log updates) only while the log
			// function is on
			waitFor("home page follows", () -> (header(home, m.getString(R.string.tab_dtgx)) != null) == "1".equals(status));
			String orgUID = backend.state.user(mobile).orgUID;
			waitFor("status stored", () -> {
				synchronized (backend.state) {
					return backend.state.table("apps").stream().anyMatch(r -> orgUID.equals(r.optString("orgUID"))
							&& r.optInt("app_id") == 1 && status.equals(r.optString("status")));
				}
			});
		}
	}

	@Test
	public void chosenIntervalsAreUsedAndThePositionReachesTheSocketServer() throws Exception {
		String mobile = user("r");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(22.543);
		fix.setLongitude(114.058);
		fix.setAccuracy(30);
		shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		MainActivity m = home(mobile, PWD, MoreLinearLayout.class);
		LocationReportActivity report = open(m, R.id.wzt_more_locationRpt);
		((Spinner) report.findViewById(R.id.location_report_changeSpn)).setSelection(1);
		((Spinner) report.findViewById(R.id.location_report_stillSpn)).setSelection(2);
		waitFor("chosen", () -> true);
		click(report, R.id.location_report_confirm);
		assertEquals(180, context().getSharedPreferences("setpositionparam", 0).getInt("time1", 0));
		assertEquals(3600, context().getSharedPreferences("setpositionparam", 0).getInt("time2", 0));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(180000, alarms.getScheduledAlarms().get(0).interval);

		// The reporting service registers with the socket server and sends the position.
		StubServers servers = StubServers.get();
		// another test run on this machine may hold the port for a while
		for (long end = System.currentTimeMillis() + 120000; !servers.reports.isBound()
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(100);
		}
		assertTrue("socket server up", servers.reports.isBound());
		Intent started = startedService(TestService.class);
		TestService service = Robolectric.buildService(TestService.class, started).create().get();
		waitFor("registered", () -> servers.reports.isRegistered(mobile));
		service.onStart(started, 1);
		waitFor("position stored", () -> positions(mobile) == 1);
		JSONObject row = last(mobile);
		assertEquals(22.543, row.getDouble("lat"), 1e-9);
		assertEquals(114.058, row.getDouble("lng"), 1e-9);
		assertEquals(backend.state.user(mobile).orgUID, row.getString("orgUID"));
		// so does the receiver that the alarm wakes
		alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
		waitFor("alarm report stored", () -> positions(mobile) == 2);
		service.onDestroy();

		// new intervals restart the service: it connects again and goes on reporting
		int connections = servers.reports.registrations(mobile);
		report = open(m, R.id.wzt_more_locationRpt);
		((Spinner) report.findViewById(R.id.location_report_changeSpn)).setSelection(2);
		click(report, R.id.location_report_confirm);
		Intent restarted = startedService(TestService.class);
		TestService again = Robolectric.buildService(TestService.class, restarted).create().get();
		waitFor("registered again", () -> servers.reports.registrations(mobile) == connections + 1);
		again.onStart(restarted, 1);
		waitFor("report after new intervals", () -> positions(mobile) == 3);
		again.onDestroy();
	}

	private int positions(String mobile) {
		synchronized (backend.state) {
			return (int) backend.state.table("positions").stream().filter(r -> mobile.equals(r.optString("mobile"))).count();
		}
	}

	private JSONObject last(String mobile) {
		synchronized (backend.state) {
			return backend.state.table("positions").stream().filter(r -> mobile.equals(r.optString("mobile")))
					.reduce((a, b) -> b).get();
		}
	}

	@Test
	public void offlineMapListsCitiesDownloadsAndDeletes() throws Exception {
		MainActivity m = home(user("o"), PWD, MoreLinearLayout.class);
		OfflineMapActivity map = open(m, R.id.wzt_more_offlinemap);
		LinearLayout hot = (LinearLayout) map.findViewById(R.id.offline_map_all_container);
		LinearLayout downloads = (LinearLayout) map.findViewById(R.id.offline_map_download_container);
		assertEquals(4, hot.getChildCount());
		View beijing = hot.findViewWithTag(131);
		assertEquals("北京市", ((TextView) beijing.findViewById(R.id.offline_city_name)).getText());
		beijing.findViewById(R.id.offline_city_button).performClick();
		assertEquals(View.VISIBLE, downloads.getVisibility());
		shown("北京市" + map.getString(R.string.offline_map_success_tip));
		View item = downloads.findViewWithTag(131);
		assertEquals(map.getString(R.string.offline_map_downloaded),
				((TextView) item.findViewById(R.id.offline_map_download_status)).getText());
		assertEquals("100%", ((TextView) item.findViewById(R.id.offline_map_download_percent)).getText());
		item.findViewById(R.id.offline_map_download_delete).performClick();
		shown(map.getString(R.string.offline_map_delete));
		assertNull(downloads.findViewWithTag(131));
	}

	@Test
	public void bindingWeiboKeepsTheToken() throws Exception {
		MainActivity m = home(user("s"), PWD, MoreLinearLayout.class);
		click(m, R.id.wzt_more_bind_sina);
		shown("认证成功");
		assertTrue(MoreLinearLayout.accessToken.isSessionValid());
		assertEquals(MoreLinearLayout.accessToken.getToken(),
				context().getSharedPreferences("com_weibo_sdk_android", 0).getString("token", ""));
	}

	@Test
	public void findTabSwitchesToGpsAndToObdMode() throws Exception {
		String mobile = user("g");
		MainActivity m = home(mobile, PWD, FindLinearLayout.class);
		click(m, R.id.find_gps);
		assertEquals(GPSMainActivity.class.getName(), waitForStart(m).getComponent().getClassName());
		assertTrue(m.isFinishing());
		assertEquals(WeiZhiTongApp.WHAT_APP_GPS, WeiZhiTongApp.getInstance().getWhatApp());
		m = home(mobile, PWD, FindLinearLayout.class);
		click(m, R.id.find_obd);
		assertEquals(OBDHomeActivity.class.getName(), waitForStart(m).getComponent().getClassName());
		assertTrue(m.isFinishing());
		assertEquals(WeiZhiTongApp.WHAT_APP_OBD, WeiZhiTongApp.getInstance().getWhatApp());
	}

	@Test
	public void exitFromSettingsLogsOutOrClosesTheApp() throws Exception {
		String mobile = user("e");
		MainActivity m = home(mobile, PWD, MoreLinearLayout.class);
		ExitFromSettings exit = open(m, R.id.wzt_more_logout);
		click(exit, R.id.exitBtn0);
		assertEquals(LoginActivity.class.getName(), waitForStart(exit).getComponent().getClassName());
		assertTrue(m.isFinishing());
		assertFalse(context().getSharedPreferences("www.weizhitong.com", 0).contains("userKey"));

		m = home(mobile, PWD, MoreLinearLayout.class);
		exit = open(m, R.id.wzt_more_logout);
		Exit confirm = open(exit, R.id.exitBtn1);
		CountDownLatch exited = new CountDownLatch(1);
		SecurityManager before = System.getSecurityManager();
		try {
			System.setSecurityManager(new SecurityManager() {
				@Override
				public void checkPermission(Permission perm) {
				}

				@Override
				public void checkExit(int status) {
					exited.countDown();
					throw new SecurityException("the test keeps running");
				}
			});
		} catch (UnsupportedOperationException e) {
			return; // this Java cannot stop System.exit
		}
		try {
			click(confirm, R.id.exitBtn0);
			assertTrue(m.isFinishing());
			assertTrue(exited.await(5, TimeUnit.SECONDS));
		} finally {
			System.setSecurityManager(before);
		}
	}
}
