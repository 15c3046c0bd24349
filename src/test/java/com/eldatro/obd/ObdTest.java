package com.eldatro.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.eldatro.R;
import com.eldatro.activity.MainActivity;
import com.eldatro.activity.StartActivity;
import com.eldatro.activity.gps.GPSMainActivity;
import com.eldatro.activity.obd.CarStatusActivity;
import com.eldatro.activity.obd.OBDFeedbackActivity;
import com.eldatro.activity.obd.OBDHomeActivity;
import com.eldatro.activity.obd.OBDMainActivity;
import com.eldatro.activity.obd.OBDMainTopDialog;
import com.eldatro.activity.obd.OBDReadActivity;
import com.eldatro.activity.obd.OBDRealtimePagerActivity;
import com.eldatro.activity.obd.RealtimeCarStateActivity;
import com.eldatro.linearlayout.OBDFindLinearLayout;
import com.eldatro.linearlayout.OBDHomePageLinearLayout;
import com.eldatro.linearlayout.OBDMoreLinearLayout;
import com.eldatro.stub.ObdMethods;
import com.eldatro.ui.DashboardBaseView;
import com.eldatro.ui.wztTab;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ObdTest extends ObdTestBase {

	@Test
	public void homeMenuOpensEachObdScreenAndMainTabsSwitch() throws Exception {
		OBDHomeActivity home = logInObd();
		int[] buttons = { R.id.circle_monitor, R.id.circle_status, R.id.circle_trip, R.id.circle_history,
				R.id.circle_analsis, R.id.circle_alarm, R.id.circle_log, R.id.circle_share, R.id.circle_setting,
				R.id.circle_more };
		String[] screens = { "OBDMainActivity", "CarStatusActivity", "OBDCurrentTripActivity", "CardsStaticsActivity",
				"OBDAnalysisActivity", "OBDAlarmActivity", "OBDRepairRecordActivity", "MyOBDShareActivity",
				"SettingActivity", "OBDMoreActivity" };
		for (int i = 0; i < buttons.length; i++) {
			click(home, buttons[i]);
			assertEquals("com.eldatro.activity.obd." + screens[i], waitForStart(home).getComponent().getClassName());
		}
		click(home, R.id.circle_monitor);
		ActivityController<OBDMainActivity> screen = Robolectric.buildActivity(OBDMainActivity.class, waitForStart(home)).setup();
		OBDMainActivity main = screen.get();
		ViewFlipper pages = (ViewFlipper) main.findViewById(R.id.obd_tabFlipper);
		wztTab tabs = (wztTab) main.findViewById(R.id.obd_Tabs);
		int n = pages.getChildCount();
		for (int i = n - 1; i >= 0; i--) {
			float x = tabs.getWidth() * (i + 0.5f) / n;
			tabs.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
			assertEquals(i, pages.getDisplayedChild());
		}
		assertTrue(pages.getChildAt(0) instanceof OBDHomePageLinearLayout);
		assertTrue(pages.getChildAt(1) instanceof OBDFindLinearLayout);
		assertTrue(pages.getChildAt(2) instanceof OBDMoreLinearLayout);
		click(main, R.id.wzt_more_obd_feedback);
		assertEquals(OBDFeedbackActivity.class.getName(), waitForStart(main).getComponent().getClassName());
		assertEquals(getString(R.string.title_not_connected), main.getTitle().toString());
		// the home page's trip polling ends with the screen
		long polling = tripPolling();
		screen.pause().stop().destroy();
		waitFor("trip polling ended", () -> tripPolling() == polling - 1);

		// the top menu answers with the chosen item: 1 pairs, 2 syncs, 3 shares
		OBDMainTopDialog top = Robolectric.buildActivity(OBDMainTopDialog.class).setup().get();
		click(top, R.id.bluetooth_pair_layout);
		assertEquals(1, shadowOf(top).getResultCode());
		assertTrue(top.isFinishing());
	}

	private static long tripPolling() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getName().endsWith("OBDHomePageLinearLayout$CurrentThread")).count();
	}

	@Test
	public void findEntriesRecordTheModeTheyOpenForTheNextStart() throws Exception {
		// OBD home -> More -> find: the GPS row
		OBDHomeActivity home = logInObd();
		click(home, R.id.circle_more);
		Activity more = launch(waitForStart(home));
		click(more, R.id.wzt_more_obd_find);
		Activity find = launch(waitForStart(more));
		click(find, R.id.obd_find_gps);
		assertEquals(GPSMainActivity.class.getName(), waitForStart(find).getComponent().getClassName());
		assertTrue(home.isFinishing() && more.isFinishing() && find.isFinishing());
		assertEquals(GPSMainActivity.class.getName(), waitForStart(
				Robolectric.buildActivity(StartActivity.class).setup().get()).getComponent().getClassName());

		// the monitor's find tab: the circle row
		home = logInObd();
		OBDMainActivity main = openMain(home);
		main.showPage(1);
		click(main, R.id.obd_find_circle);
		assertEquals(MainActivity.class.getName(), waitForStart(main).getComponent().getClassName());
		assertTrue(home.isFinishing() && main.isFinishing());
		assertEquals(MainActivity.class.getName(), waitForStart(
				Robolectric.buildActivity(StartActivity.class).setup().get()).getComponent().getClassName());
	}

	@Test
	public void pickTheDongleConnectDetectV02ReadRealtimeAndDisconnect() throws Exception {
		OBDMainActivity main = openMain(logInObd());
		connect(main, dongle.deviceId.toLowerCase());
		waitForToast(getString(R.string.connect_success));
		JSONObject device = ObdMethods.device(backend.state, dongle.deviceId);
		assertEquals(dongle.address, device.getString("blu_address"));
		assertEquals(2, controller().obd.getTrip().getDataVersion());
		assertTrue(main.getTitle().toString().startsWith(getString(R.string.title_connected_to)));

		dongle.hold(72, 2600, 88, 55);
		waitFor("speed 72", () -> controller().obd.getTrip().getSpeed() == 72);
		assertEquals(2600, controller().obd.getTrip().getRevs());
		assertEquals(88f, controller().obd.getTrip().getCoolant(), 0.01);
		assertEquals(55f, controller().obd.getTrip().getPercentFuel(), 0.01);

		// history sync: the dongle opens it ("0F,0") and closes it with its start-up record
		main.startObdSync();
		waitForToast(getString(R.string.sync_finish));

		main.stopConectOBD();
		assertEquals(getString(R.string.disconnect_finish), ShadowToast.getTextOfLatestToast());
		assertFalse(controller().isContected());
		assertEquals(getString(R.string.title_not_connected), main.getTitle().toString());

		// the device is known now: picking it again connects at once
		pickDongle(main);
		waitFor("connected again", () -> controller().isContected());
	}

	@Test
	public void aV01DongleIsReadWithTheV01Layout() throws Exception {
		dongle = newDongle(serial("A01"));
		dongle.hold(40, 1800, 70, 30);
		OBDMainActivity main = openMain(logInObd());
		connect(main, dongle.deviceId);
		waitFor("speed 40", () -> controller().obd.getTrip().getSpeed() == 40);
		assertEquals(1, controller().obd.getTrip().getDataVersion());
		assertEquals(1800, controller().obd.getTrip().getRevs());
		// a moving car: the values change as the dongle reports them
		dongle.driving = true;
		waitFor("speed changes", () -> controller().obd.getTrip().getSpeed() != 40);
	}

	@Test
	public void realtimeDashboardsShowTheDongleValuesAndFollowThem() throws Exception {
		dongle.hold(72, 2600, 88, 55);
		OBDMainActivity main = openMain(logInObd());
		connect(main, dongle.deviceId);
		OBDRealtimePagerActivity pager = Robolectric.buildActivity(OBDRealtimePagerActivity.class).setup().get();
		idleFor(500);
		ViewPager viewPager = (ViewPager) pager.findViewById(R.id.viewPager);
		waitFor("speed dashboard 72", () -> "72".equals(dashboardText(viewPager, 2, 0)));
		dongle.hold(95, 3100, 90, 54);
		waitFor("speed dashboard 95", () -> "95".equals(dashboardText(viewPager, 2, 0)));

		viewPager.setCurrentItem(1);
		waitFor("rpm dashboard 3100", () -> "3100".equals(dashboardText(viewPager, 1, 0)));
		viewPager.setCurrentItem(3);
		waitFor("coolant dashboard 90", () -> "90".equals(dashboardText(viewPager, 3, 0)));
		// fuel left: 4th dashboard of page 3
		waitFor("fuel dashboard 54", () -> "54".equals(dashboardText(viewPager, 3, 3)));

		main.stopConectOBD();
		waitFor("dashboards at 0", () -> "".equals(dashboardText(viewPager, 3, 0)));
		pager.finish();
	}

	private static String dashboardText(ViewPager viewPager, int page, int index) {
		FrameLayout layout = (FrameLayout) ((com.eldatro.adapter.ViewPagerAdapter) viewPager.getAdapter())
				.instantiateItem(viewPager, page);
		if (layout.getChildCount() <= index) {
			return null;
		}
		DashboardBaseView d = (DashboardBaseView) layout.getChildAt(index);
		return ((TextView) d.findViewById(R.id.dashboard_text)).getText().toString();
	}

	@Test
	public void carStateAndReadListShowTheValuesReadOrAskForTheDongle() throws Exception {
		OBDHomeActivity home = logInObd();
		click(home, R.id.circle_status);
		ActivityController<CarStatusActivity> status = Robolectric.buildActivity(CarStatusActivity.class,
				waitForStart(home)).setup();
		click(status.get(), R.id.car_status_other_btn);
		ActivityController<OBDReadActivity> read = Robolectric.buildActivity(OBDReadActivity.class,
				waitForStart(status.get())).setup();
		assertEquals(getString(R.string.please_connect_bluetooth), ShadowToast.getTextOfLatestToast());
		read.pause().stop().destroy();
		status.pause().stop().destroy();

		dongle.hold(72, 2600, 88, 55);
		connect(openMain(home), dongle.deviceId);
		CarStatusActivity s = Robolectric.buildActivity(CarStatusActivity.class).setup().get();
		waitFor("speed gauge 72", () -> "72".equals(text(s.findViewById(R.id.one), R.id.speed_text)));
		assertEquals("2600", text(s.findViewById(R.id.two), R.id.speed_text));
		// the coolant gauge shows the reading itself; the fuel-left gauge the dongle's fuel level
		waitFor("coolant gauge 88", () -> "88".equals(text(s.findViewById(R.id.five), R.id.speed_text)));
		waitFor("fuel gauge 55", () -> "55".equals(text(s.findViewById(R.id.three), R.id.speed_text)));

		read = Robolectric.buildActivity(OBDReadActivity.class).setup();
		ListView list = (ListView) read.get().findViewById(R.id.obd_read_list);
		waitFor("speed and rpm read", () -> "2600rpm".equals(value(list, 1)));
		assertEquals("72km/h", value(list, 0));
		waitFor("coolant and fuel read", () -> value(list, 3) != null && !value(list, 3).isEmpty());
		assertEquals("88°C", value(list, 2));
		assertEquals("54%", value(list, 3));
		assertTrue(dongle.received.stream().anyMatch(f -> f.equals("16" + dongle.deviceId + "040100" + com.eldatro.obd.bluetooth.OBDBase.getCheckSum("16" + dongle.deviceId + "040100"))));
		read.pause().stop().destroy();
	}

	@Test
	public void realtimeCarStateShowsTheDevicesReportOrTheError() throws Exception {
		OBDMainActivity main = openMain(logInObd());
		Intent it = new Intent(context(), RealtimeCarStateActivity.class).putExtra("updateTime", "2026-12-16 08:00:00");
		Robolectric.buildActivity(RealtimeCarStateActivity.class, it).setup();
		// no device in use: the code's own connection message
		waitFor("error toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast())
				.startsWith(getString(R.string.connection_excption)));

		dongle.hold(64, 2200, 86, 40);
		ObdMethods.report(backend, dongle);
		connect(main, dongle.deviceId);
		RealtimeCarStateActivity a = Robolectric.buildActivity(RealtimeCarStateActivity.class, it).setup().get();
		waitFor("car state", () -> a.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
		assertEquals("2026-12-16 08:00:00", text(a.getWindow().getDecorView(), R.id.text01));
		assertEquals("64km/h", text(a.getWindow().getDecorView(), R.id.text02));
		assertEquals("2200rpm", text(a.getWindow().getDecorView(), R.id.text03));
		assertEquals("86°C", text(a.getWindow().getDecorView(), R.id.text05));
		assertEquals("40%", text(a.getWindow().getDecorView(), R.id.text07));
	}

	@Test
	public void devicesAreCheckedBeforeConnecting() throws Exception {
		OBDMainActivity main = openMain(logInObd());
		main.startConectOBD();
		assertEquals(getString(R.string.please_add_device), ShadowToast.getTextOfLatestToast());
		main.startObdSync();
		assertEquals(getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());

		pickDongle(main);
		typeDeviceId("A02");
		waitForToast(getString(R.string.error_input_device_id));

		// another user's device
		String other = serial("A02");
		backend.state.table(ObdMethods.DEVICES).add(new JSONObject().put("IMEI", other).put("orgUID", "x"));
		pickDongle(main);
		typeDeviceId(other);
		waitForToast(getString(R.string.already_bind_user));

		// a device ID that is not the dongle's: it connects, but no data carries that ID
		pickDongle(main);
		typeDeviceId(serial("A02"));
		waitForToast(getString(R.string.connect_success));
		idleFor(10000);
		assertEquals(getString(R.string.frist_check_obd_error), ShadowToast.getTextOfLatestToast());
		assertFalse(controller().isContected());
	}

	private static String value(ListView list, int row) {
		Object v = list.getAdapter().getItem(row);
		return v == null ? null : v.toString();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
