package com.eldatro.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.eldatro.R;
import com.eldatro.activity.obd.CardsStaticsActivity;
import com.eldatro.activity.obd.OBDAnalysisActivity;
import com.eldatro.activity.obd.OBDCurrentTripActivity;
import com.eldatro.activity.obd.OBDHomeActivity;
import com.eldatro.activity.obd.OBDMainActivity;
import com.eldatro.stub.DongleTrips;
import com.eldatro.stub.ObdTripMethods;
import com.eldatro.stub.StubServers;
import com.eldatro.util.LocationUtil;
import com.eldatro.util.TimeUtils;
import com.garrivik.bean.HistoryData;
import com.garrivik.bean.ObdDevice;
import com.garrivik.db.CarInfoAdapter;
import com.garrivik.bean.RealtimeData;
import com.garrivik.db.ObdDataAdapter;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYSeries;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

/** OBD trips: the current trip, sync to the server, trip list and details, trace, statistics, charts, score. */
public class ObdTripTest extends ObdTestBase {
	private static final long DAY = 86400000L;

	@Test
	public void driveATripTheCurrentTripGrowsIsKeptAndSyncedUp() throws Exception {
		OBDHomeActivity home = logInObd();
		OBDMainActivity main = openMain(home);
		dongle.hold(120, 3000, 85, 50);
		connect(main, dongle.deviceId);
		click(home, R.id.circle_trip);
		ActivityController<OBDCurrentTripActivity> screen = Robolectric.buildActivity(OBDCurrentTripActivity.class,
				waitForStart(home)).setup();
		OBDCurrentTripActivity trip = screen.get();
		waitFor("trip shown", () -> text(trip, R.id.trip_txt).endsWith("km"));
		float km = number(text(trip, R.id.trip_txt));
		String time = text(trip, R.id.trip_time_txt);
		waitFor("distance grows", () -> number(text(trip, R.id.trip_txt)) > km);
		assertNotEquals(time, text(trip, R.id.trip_time_txt));
		// the figures are the trip's: speed = km / driving hours, fuel = km * L/100km / 100
		waitFor("figures of the trip", () -> {
			RealtimeData t = controller().obd.getTrip();
			return text(trip, R.id.trip_txt).equals(String.format("%.1fkm", t.getDistance()))
					&& text(trip, R.id.speed_txt).equals(String.format("%.1fkm/h", t.getDistance() * 3600 / t.getTripTime()))
					&& text(trip, R.id.total_consum_txt).equals(String.format("%.1fL", t.getDistance() * t.getAvgFuel() / 100))
					&& text(trip, R.id.trip_time_txt).equals(TimeUtils.secondsToText(t.getTripTime(), context()));
		});

		// the engine stops: the dongle files the trip; syncing brings it to the phone and up to the server
		String record = DongleTrips.endTrip(dongle, null);
		click(main, R.id.data_sync);
		waitForToast(context().getString(R.string.sync_finish));
		waitFor("trip synced up", () -> serverTrips().size() == 1);
		JSONObject up = serverTrips().get(0);
		assertEquals(Double.parseDouble(record.split(",")[1]), up.getDouble("distance"), 0.001);
		List<HistoryData> local = new ObdDataAdapter(context()).queryObdData(dongle.deviceId);
		assertEquals(1, local.size());
		assertEquals(up.getLong("mobileTime"), local.get(0).getMobileTime());
		waitFor("marked synced", () -> new ObdDataAdapter(context()).queryObdData(dongle.deviceId).get(0).getSync() == 1);
		waitFor("current trip pushed", () -> current() != null);

		// disconnecting keeps the current trip in the phone's database
		main.stopConectOBD();
		RealtimeData kept = new ObdDataAdapter(context()).getTrip(dongle.deviceId);
		assertEquals(controller().obd.getTrip().getDistance(), kept.getDistance(), 0.001);
		screen.pause().stop().destroy();
	}

	@Test
	public void tripListAndDetailsShowTheSyncedTripsAndTheTraceDrawsItsPath() throws Exception {
		waitFor("report socket", () -> StubServers.get().reports.isBound());
		OBDHomeActivity home = logInObd();
		OBDMainActivity main = openMain(home);
		dongle.hold(90, 2500, 85, 50);
		connect(main, dongle.deviceId);
		// the phone in the car reports where it drives: the dongle's link starts the report service,
		// which sends the phone's new position on its next tick
		startReportService(mobile());
		double[][] path = { { 22.540, 113.930 }, { 22.550, 113.940 }, { 22.560, 113.950 } };
		for (double[] p : path) {
			setMyLocation(p[0], p[1]);
			idleFor(60000);
			waitFor("reported", () -> backend.state.positions.containsKey(mobile())
					&& backend.state.positions.get(mobile()).getDouble("latitude") == p[0]);
		}
		Thread.sleep(1100);
		DongleTrips.record(dongle, System.currentTimeMillis() - 3 * DAY, 20, 1500, 120, 60, 1.6, null);
		String driven = DongleTrips.endTrip(dongle, null);
		click(main, R.id.data_sync);
		waitFor("two trips synced up", () -> serverTrips().size() == 2);
		// a newer record on the server lacks a field: the list still comes, the error is shown
		synchronized (backend.state) {
			JSONObject broken = new JSONObject(serverTrips().stream().max((x, y) -> Long.compare(x.optLong("mobileTime"), y.optLong("mobileTime"))).get().toString());
			broken.remove("fixRate");
			backend.state.table(ObdTripMethods.TRIPS).add(broken.put("mobileTime", broken.getLong("mobileTime") + 1));
		}
		// a new phone: the list comes back from the server
		new ObdDataAdapter(context()).deleteAll(dongle.deviceId);

		click(home, R.id.circle_history);
		CardsStaticsActivity list = launch(waitForStart(home));
		ListView rows = (ListView) list.findViewById(R.id.obd_list);
		waitFor("two trips listed", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("fixRate"));
		assertEquals("20.0km", row(rows, 1, R.id.mile_txt));
		assertEquals("8.0L/100km", row(rows, 1, R.id.average_fuel_txt));
		assertEquals(Float.parseFloat(driven.split(",")[1]) + "km", row(rows, 0, R.id.mile_txt));

		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
		Activity details = launch(waitForStart(list));
		assertEquals("20.0km", text(details, R.id.trip_txt));
		assertEquals("1.6L", text(details, R.id.total_consum_txt));
		assertEquals("48.0km/h", text(details, R.id.speed_txt));
		assertEquals(TimeUtils.secondsToText(1500 + 120 + 60, context()), text(details, R.id.total_time_txt));

		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		details = launch(waitForStart(list));
		click(details, R.id.trace_button);
		Activity trace = launch(waitForStart(details));
		MapView map = (MapView) trace.findViewById(R.id.mapview);
		waitIdling("path drawn", () -> graphics(map) != null && graphics(map).size() == 1);
		assertEquals(3, graphics(map).get(0).getGeometry().getPoints().length);
		double meters = LocationUtil.distanceByLngLat(path[0][1], path[0][0], path[1][1], path[1][0])
				+ LocationUtil.distanceByLngLat(path[1][1], path[1][0], path[2][1], path[2][0]);
		assertEquals(context().getString(R.string.current_distance) + String.format("%.1f", meters / 1000)
				+ context().getString(R.string.kilometer), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void statisticsByDayMonthAndCurrentMonthSumTheTrips() throws Exception {
		OBDHomeActivity home = logInObd();
		OBDMainActivity main = openMain(home);
		connect(main, dongle.deviceId);
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 10);
		c.add(Calendar.DATE, -1);
		long yesterday = c.getTimeInMillis();
		long[] times = { yesterday, yesterday + 5 * 3600000L, yesterday - 3 * DAY, yesterday - 40 * DAY, yesterday - 45 * DAY };
		double[] km = { 20, 10, 30, 40, 50 };
		for (int i = 0; i < times.length; i++) {
			DongleTrips.record(dongle, times[i], km[i], (long) (km[i] * 60), 60, 30, km[i] * 0.08, null);
		}
		click(main, R.id.data_sync);
		waitFor("trips synced up", () -> serverTrips().size() == 5);

		// by day: newest first, one date heading a day
		click(home, R.id.circle_history);
		CardsStaticsActivity list = launch(waitForStart(home));
		ListView days = (ListView) list.findViewById(R.id.obd_list);
		waitFor("five trips", () -> days.getAdapter() != null && days.getAdapter().getCount() == 5);
		assertEquals(View.VISIBLE, days.getAdapter().getView(0, null, days).findViewById(R.id.time_stamp).getVisibility());
		assertEquals(View.GONE, days.getAdapter().getView(1, null, days).findViewById(R.id.time_stamp).getVisibility());
		assertEquals("10.0km", row(days, 0, R.id.mile_txt));

		// by month: the sums of each month's trips
		Map<String, double[]> months = new TreeMap<String, double[]>((a, b) -> b.compareTo(a));
		for (int i = 0; i < times.length; i++) {
			double[] m = months.computeIfAbsent(new SimpleDateFormat("yyyyMM").format(times[i]), k -> new double[3]);
			m[0] += km[i];
			m[1] += km[i] * 0.08;
			m[2] += km[i] * 60 + 90;
		}
		click(list, R.id.month_btn);
		Activity monthly = launch(waitForStart(list));
		ListView rows = (ListView) monthly.findViewById(R.id.obd_list);
		waitFor("months", () -> rows.getAdapter().getCount() == months.size());
		int i = 0;
		for (Map.Entry<String, double[]> m : months.entrySet()) {
			assertEquals(m.getKey().substring(4) + context().getString(R.string.month), row(rows, i, R.id.time_head));
			assertEquals(String.format("%.1fkm", m.getValue()[0]), row(rows, i, R.id.mile_txt));
			assertEquals(String.format("%.1fL", m.getValue()[1]), row(rows, i, R.id.fuel_txt));
			assertEquals("8.0L/100km", row(rows, i, R.id.average_fuel_txt));
			assertEquals(TimeUtils.secondsToText((long) m.getValue()[2], context()), row(rows, i, R.id.duration_txt));
			i++;
		}

		// the newest month's trips
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		Activity month = launch(waitForStart(monthly));
		ListView trips = (ListView) month.findViewById(R.id.obd_list);
		String newest = months.keySet().iterator().next();
		long count = java.util.Arrays.stream(times).filter(t -> new SimpleDateFormat("yyyyMM").format(t).equals(newest)).count();
		waitFor("month's trips", () -> trips.getAdapter().getCount() == count);
	}

	@Test
	public void chartsGetTheSeriesOfTheTripsAndOfTheLiveData() throws Exception {
		OBDHomeActivity home = logInObd();
		OBDMainActivity main = openMain(home);
		dongle.hold(72, 2600, 88, 55);
		connect(main, dongle.deviceId);
		long now = System.currentTimeMillis();
		long[] times = { now - DAY, now - 2 * DAY, now - 3 * DAY };
		// 60 km/h at 8.0, 30 km/h at 10.0, 100 km/h at 9.0 L/100km
		DongleTrips.record(dongle, times[0], 30, 1800, 0, 0, 2.4, null);
		DongleTrips.record(dongle, times[1], 10, 1200, 0, 0, 1.0, null);
		DongleTrips.record(dongle, times[2], 50, 1800, 0, 0, 4.5, null);
		click(main, R.id.data_sync);
		waitFor("trips synced up", () -> serverTrips().size() == 3);

		click(home, R.id.circle_analsis);
		OBDAnalysisActivity analysis = launch(waitForStart(home));
		click(analysis, R.id.relativelayout01);
		Activity avg = launch(waitForStart(analysis));
		waitFor("best trip", () -> text(avg, R.id.text_1).equals("8.0L/100km    60.0km/h"));
		XYSeries points = series(avg, R.id.chart_1, 0);
		assertEquals("[30.0,10.0, 60.0,8.0, 100.0,9.0]", points(points));
		assertEquals(3, series(avg, R.id.chart_1, 1).getItemCount());
		// tapping a trip's point of the half-year chart shows its speed and fuel
		((TabHost) avg.findViewById(R.id.tabhost)).setCurrentTab(2);
		GraphicalView chart = (GraphicalView) ((LinearLayout) avg.findViewById(R.id.chart_3)).getChildAt(0);
		idleFor(100);
		int left = (int) (context().getResources().getDimension(R.dimen.textsize_15) * 3);
		float x = left + (chart.getWidth() - left) * 60 / 100f;
		float y = chart.getHeight() - 10 - (chart.getHeight() - 10) * 8 / 20f;
		tap(chart, x, y);
		assertEquals("X=60.0Y=8.0", ShadowToast.getTextOfLatestToast());

		click(analysis, R.id.relativelayout02);
		Activity fuel = launch(waitForStart(analysis));
		Map<Integer, Double> perDay = new TreeMap<Integer, Double>();
		double[] litres = { 2.4, 1.0, 4.5 };
		for (int i = 0; i < times.length; i++) {
			if (TimeUtils.getMonth(times[i]).equals(TimeUtils.getMonth(now))) {
				perDay.merge(Integer.parseInt(TimeUtils.getDay(times[i])), litres[i], Double::sum);
			}
		}
		String expected = perDay.isEmpty() ? "[15.0,0.0]"
				: perDay.entrySet().stream().map(e -> e.getKey() + ".0," + e.getValue()).collect(Collectors.joining(", ", "[", "]"));
		waitFor("fuel by day", () -> expected.equals(points(series(fuel, R.id.chart, 0))));

		// the live charts sample the dongle's speed, revs and instant fuel each second
		click(analysis, R.id.relativelayout03);
		Activity instant = launch(waitForStart(analysis));
		click(instant, R.id.start_button);
		waitIdling("speed and fuel sampled", () -> points(series(instant, R.id.chart, 0)).equals("[72.0,8.6]"));
		click(analysis, R.id.relativelayout04);
		Activity revs = launch(waitForStart(analysis));
		click(revs, R.id.start_button);
		waitIdling("revs and fuel sampled", () -> points(series(revs, R.id.chart_1, 0)).equals("[2600.0,8.6]"));
		dongle.hold(0, 800, 88, 55);
		// the idle chart kept its origin point while it had no sample
		waitIdling("idle sampled", () -> points(series(revs, R.id.chart_2, 0)).equals("[0.0,0.0, 800.0,0.8]"));
	}

	@Test
	public void tripScoresAndTheirDeductionsAreComputedFromTheTrip() throws Exception {
		OBDHomeActivity home = logInObd();
		OBDMainActivity main = openMain(home);
		connect(main, dongle.deviceId);
		// 2 overspeeds (150 s, 70 s), 2 hard accelerations (7.5, 3), 1 hard braking (9), 1 high revs (70 s), 3 idles
		DongleTrips.record(dongle, System.currentTimeMillis() - DAY, 25, 1500, 300, 0, 2.0, "2,150,70,2,7.5,3,1,9,1,70,3");
		click(main, R.id.data_sync);
		waitFor("trip synced up", () -> serverTrips().size() == 1);
		click(home, R.id.circle_history);
		CardsStaticsActivity list = launch(waitForStart(home));
		ListView rows = (ListView) list.findViewById(R.id.obd_list);
		waitFor("trip listed", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		Activity details = launch(waitForStart(list));
		String points = context().getString(R.string.minuts), times = context().getString(R.string.once);
		// safe: 100 - 3 - 2 - 8 - 5 - 8; fuel saving also - 15 (high revs) - 6 (idles)
		assertEquals("74" + points, text(details, R.id.safe_driving_score_text));
		assertEquals("53" + points, text(details, R.id.save_fuel_driving_score_text));
		assertEquals("2" + times, text(details, R.id.text01));
		assertEquals("1" + times, text(details, R.id.text02));
		assertEquals("1" + times, text(details, R.id.text04));
		assertEquals("3" + times, text(details, R.id.text05));

		click(details, R.id.score_layout02);
		Activity score = launch(waitForStart(details));
		ListView deductions = (ListView) score.findViewById(R.id.listView);
		waitFor("deductions", () -> deductions.getAdapter().getCount() == 8);
		assertEquals(context().getString(R.string.save_fuel_driving_score2), text(score, R.id.title_TextView));
		assertEquals(context().getString(R.string.overspeed) + "150" + context().getString(R.string.second),
				row(deductions, 0, R.id.textView01));
		assertEquals("-3", row(deductions, 0, R.id.textView02));
		assertEquals("-8", row(deductions, 4, R.id.textView02));
		assertEquals("-15", row(deductions, 5, R.id.textView02));
		assertEquals("-6", row(deductions, 6, R.id.textView02));
		assertEquals(context().getString(R.string.total_score), row(deductions, 7, R.id.textView01));
		assertEquals("53", row(deductions, 7, R.id.textView02));
	}

	@Test
	public void aGpsObdDevicesCurrentTripIsReadBackFromTheServer() throws Exception {
		OBDHomeActivity home = logInObd();
		OBDMainActivity main = openMain(home);
		dongle.hold(120, 3000, 85, 50);
		connect(main, dongle.deviceId);
		waitFor("driven", () -> controller().obd.getTrip().getDistance() > 0.1);
		click(main, R.id.data_sync);
		waitFor("current trip pushed", () -> current() != null);
		main.stopConectOBD();
		double km = current().getDouble("distance");
		// the same device as a GPS+OBD device, which reports to the server itself: no trip on the phone
		ObdDataAdapter db = new ObdDataAdapter(context());
		ObdDevice d = db.getDefalutDevice(orgUID());
		d.setDeviceType(2);
		db.updateDevice(d);
		controller().obd.setTrip(null);
		click(home, R.id.circle_trip);
		ActivityController<OBDCurrentTripActivity> trip = Robolectric.buildActivity(OBDCurrentTripActivity.class,
				waitForStart(home)).setup();
		waitFor("the server's trip", () -> text(trip.get(), R.id.trip_txt).equals(String.format("%.1fkm", km)));
		assertEquals(dongle.deviceId, controller().obd.getTrip().getDeviceId());
		trip.pause().stop().destroy();
	}

	@Test
	public void theCarsStandardConsumptionCorrectsTheTripsFuel() throws Exception {
		OBDHomeActivity home = logInObd();
		OBDMainActivity main = openMain(home);
		connect(main, dongle.deviceId);
		// the car set in the car settings; its tank and fuel per 100 km come from the server
		click(home, R.id.circle_setting);
		Activity setting = launch(waitForStart(home));
		pick(setting, R.id.brand_layout, "大众");
		pick(setting, R.id.type_layout, "朗逸");
		pick(setting, R.id.auto_displacement_layout, "1.6L");
		click(setting, R.id.confirm);
		waitForToast(getString(R.string.save_setting_success));
		waitFor("standard figures", () -> new CarInfoAdapter(context()).query("大众", "朗逸", "1.6L") != null);
		assertEquals("7.2", new CarInfoAdapter(context()).query("大众", "朗逸", "1.6L").getAvg_fuel());
		// measured 12 L/100km at 48 km/h; the standard 7.2 at that speed (x1.21) is lower: 8.7
		DongleTrips.record(dongle, System.currentTimeMillis() - DAY, 20, 1500, 0, 0, 2.4, null);
		click(main, R.id.data_sync);
		waitFor("trip synced up", () -> serverTrips().size() == 1);
		click(home, R.id.circle_history);
		CardsStaticsActivity list = launch(waitForStart(home));
		ListView rows = (ListView) list.findViewById(R.id.obd_list);
		waitFor("trip listed", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
		assertEquals("8.7L/100km", row(rows, 0, R.id.average_fuel_txt));
		assertEquals("1.7L", row(rows, 0, R.id.fuel_txt));
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		Activity details = launch(waitForStart(list));
		assertEquals("8.7L/100km", text(details, R.id.consumption_txt));
		assertEquals("12.0L/100km", text(details, R.id.consumption_txt2));
	}

	@Test
	public void analysisAndTheTripTraceNeedADeviceAndATrip() throws Exception {
		OBDHomeActivity home = logInObd();
		click(home, R.id.circle_analsis);
		OBDAnalysisActivity analysis = launch(waitForStart(home));
		click(analysis, R.id.relativelayout01);
		assertEquals(context().getString(R.string.please_select_equ), ShadowToast.getTextOfLatestToast());
		click(home, R.id.circle_trip);
		ActivityController<OBDCurrentTripActivity> trip = Robolectric.buildActivity(OBDCurrentTripActivity.class,
				waitForStart(home)).setup();
		click(trip.get(), R.id.trace_button);
		assertEquals(context().getString(R.string.no_trip_trace), ShadowToast.getTextOfLatestToast());
		trip.pause().stop().destroy();

		// connected once and disconnected: the live chart asks for the device
		OBDMainActivity main = openMain(home);
		connect(main, dongle.deviceId);
		main.stopConectOBD();
		click(analysis, R.id.relativelayout03);
		Activity instant = launch(waitForStart(analysis));
		click(instant, R.id.start_button);
		assertEquals(context().getString(R.string.please_connect_device), ShadowToast.getTextOfLatestToast());
	}

	// ---- helpers ----

	private List<JSONObject> serverTrips() {
		synchronized (backend.state) {
			return backend.state.table(ObdTripMethods.TRIPS).stream()
					.filter(r -> dongle.deviceId.equals(r.optString("deviceId"))).collect(Collectors.toList());
		}
	}

	private JSONObject current() {
		synchronized (backend.state) {
			return backend.state.table(ObdTripMethods.CURRENT).stream()
					.filter(r -> dongle.deviceId.equals(r.optString("deviceId"))).findFirst().orElse(null);
		}
	}

	private static String orgUID() {
		return context().getSharedPreferences("www.weizhitong.com", Context.MODE_PRIVATE).getString("orgUID", "");
	}

	private String mobile() {
		return backend.state.userByOrgUID(orgUID()).mobile;
	}

	/** Like waitFor, letting the main looper's clock run (for messages sent with a delay). */
	private static void waitIdling(String what, Callable<Boolean> condition) throws Exception {
		waitFor(what, () -> {
			idleFor(200);
			return condition.call();
		});
	}

	private static List<Graphic> graphics(MapView map) {
		for (Overlay o : map.getOverlays()) {
			if (o instanceof GraphicsOverlay && !((GraphicsOverlay) o).getAllGraphics().isEmpty()) {
				return ((GraphicsOverlay) o).getAllGraphics();
			}
		}
		return null;
	}

	private static XYSeries series(Activity a, int chartId, int index) {
		GraphicalView chart = (GraphicalView) ((LinearLayout) a.findViewById(chartId)).getChildAt(0);
		return chart.getDataset().getSeriesAt(index);
	}

	private static String points(XYSeries s) {
		StringBuilder b = new StringBuilder("[");
		for (int i = 0; i < s.getItemCount(); i++) {
			b.append(i == 0 ? "" : ", ").append(Math.round(s.getX(i) * 10) / 10.0).append(',')
					.append(Math.round(s.getY(i) * 10) / 10.0);
		}
		return b.append(']').toString();
	}

	private static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static String row(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static float number(String text) {
		return Float.parseFloat(text.replaceAll("[^0-9.]", ""));
	}
}
