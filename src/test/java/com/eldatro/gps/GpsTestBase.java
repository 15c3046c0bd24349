package com.eldatro.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayItem;
import com.eldatro.AppTestBase;
import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.activity.gps.GPSMainActivity;
import com.eldatro.activity.obd.VehicleMonitorActivity;
import com.eldatro.linearlayout.GPSHomePageLinearLayout;
import com.eldatro.stub.StubServers;
import com.eldatro.ui.VehicleOverlay;
import com.eldatro.ui.wztTab;
import com.garrivik.http.data.HttpRequestSettingClient;

import org.codehaus.jettison.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Shared steps of the GPS tracker mode tests: a tracker, its reports, the home and the monitor. */
public abstract class GpsTestBase extends AppTestBase {
	protected static final String PWD = "secret1";
	private static long nextImei = 870000000000000L + System.nanoTime() % 100000000L * 1000;
	protected String mobile, orgUID, sim, device;
	protected ActivityController<VehicleMonitorActivity> monitorController;

	protected static String imei() {
		return String.valueOf(nextImei++);
	}

	/** A user with one tracker device, added through the app's own request. */
	protected void userWithTracker() throws Exception {
		mobile = newMobile();
		orgUID = registerUser(mobile, PWD, "车主" + mobile.substring(7));
		sim = newMobile();
		HttpRequestSettingClient.requestAddEqu(mobile, imei(), "小车" + sim.substring(7), sim, "xiaoche");
		for (JSONObject d : backend.state.table("equipment")) {
			if (d.getString("MOBILE").equals(sim)) {
				device = d.getString("ORGUID");
			}
		}
		assertNotNull(device);
	}

	/** The tracker reports a position over the location-report socket, as a device does. */
	protected void report(double lat, double lng) throws Exception {
		waitFor("report socket", () -> StubServers.get().reports.isBound());
		try (Socket s = new Socket("127.0.0.1", 5555)) {
			OutputStream out = s.getOutputStream();
			InputStream in = s.getInputStream();
			String address = "深圳市南山区";
			int n = address.getBytes(StandardCharsets.UTF_8).length;
			for (String frame : new String[] { "*DCB,V1," + sim + ",0,0,0,4,0000#",
					"*DCB,V2,1," + lat + "," + lng + ",10," + n + "," + address + "#" }) {
				out.write(frame.getBytes(StandardCharsets.UTF_8));
				out.flush();
				byte[] buf = new byte[64];
				assertTrue(new String(buf, 0, in.read(buf), StandardCharsets.UTF_8).endsWith(",1#"));
			}
		}
	}

	/** Logs in in the GPS tracker mode and shows the home page with the devices listed. */
	/** Shows the home screen's tab that holds the given page. */
	protected static void show(GPSMainActivity m, Class<?> page) {
		ViewFlipper pages = (ViewFlipper) m.findViewById(R.id.tabFlipper);
		for (int i = 0; i < pages.getChildCount(); i++) {
			if (page.isInstance(pages.getChildAt(i))) {
				m.showPage(i);
				return;
			}
		}
		throw new AssertionError(page.getSimpleName() + " is not a tab");
	}

	protected GPSMainActivity home() throws Exception {
		GPSMainActivity m = launch(logIn(mobile, PWD, WeiZhiTongApp.WHAT_APP_GPS));
		ViewFlipper pages = (ViewFlipper) m.findViewById(R.id.tabFlipper);
		for (int i = 0; i < pages.getChildCount(); i++) {
			if (pages.getChildAt(i) instanceof GPSHomePageLinearLayout) {
				m.showPage(i);
			}
		}
		ListView lv = (ListView) m.findViewById(R.id.wzt_equ_list);
		waitFor("the tracker listed", () -> lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount() == 1);
		return m;
	}

	/** Opens the vehicle monitor from the device's row on the GPS home page. */
	protected VehicleMonitorActivity monitor() throws Exception {
		GPSMainActivity m = home();
		ListView lv = (ListView) m.findViewById(R.id.wzt_equ_list);
		int row = lv.getHeaderViewsCount();
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		monitorController = Robolectric.buildActivity(VehicleMonitorActivity.class, waitForStart(m)).setup();
		return monitorController.get();
	}

	/** Taps a tab of the monitor's tab bar (0 track, 1 playback, 2 fence, 3 alarms). */
	protected static void tab(VehicleMonitorActivity a, int index) {
		wztTab tabs = (wztTab) a.findViewById(R.id.Tabs);
		long t = SystemClock.uptimeMillis();
		float x = tabs.getWidth() * (index + 0.5f) / 4;
		tabs.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		shadowOfMain();
	}

	protected static void shadowOfMain() {
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	protected static Fragment shown(VehicleMonitorActivity a) {
		shadowOfMain();
		return a.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The first overlay of the given type on a map. */
	@SuppressWarnings("unchecked")
	protected static <T extends Overlay> T overlay(MapView map, Class<T> type) {
		for (Overlay o : map.getOverlays()) {
			if (type.isInstance(o)) {
				return (T) o;
			}
		}
		return null;
	}

	/** The vehicle marker's point (microdegrees), or null when none is drawn. */
	protected static int[] vehicleAt(MapView map) {
		ItemizedOverlay<OverlayItem> o = overlay(map, VehicleOverlay.class);
		if (o == null || o.size() == 0) {
			return null;
		}
		OverlayItem item = o.getAllItem().get(0);
		return new int[] { item.getPoint().getLatitudeE6(), item.getPoint().getLongitudeE6() };
	}

	protected static void assertAt(double lat, double lng, int[] e6) {
		assertNotNull("a marker", e6);
		assertEquals(lat, e6[0] / 1e6, 1e-5);
		assertEquals(lng, e6[1] / 1e6, 1e-5);
	}
}
