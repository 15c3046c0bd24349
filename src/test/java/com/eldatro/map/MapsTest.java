package com.eldatro.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.TextOverlay;
import com.eldatro.activity.MainActivity;
import com.eldatro.activity.map.PickLocationActivity;
import com.eldatro.activity.map.PositionMapActivity;
import com.eldatro.adapter.AmbitusListAdapter;
import com.eldatro.ui.PullToRefreshListview;
import com.garrivik.bean.HomePageResult;
import org.robolectric.shadows.ShadowToast;
import java.util.ArrayList;

import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.eldatro.AppTestBase;
import com.eldatro.R;
import com.eldatro.activity.NaviMapActivity;
import com.eldatro.activity.map.PopOverlay;
import com.eldatro.activity.map.TraceActivity;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MapsTest extends AppTestBase {

	/** A position as the location-report stand-in records it. */
	private void report(String orgUID, double lat, double lng, long time, String address) throws Exception {
		report(orgUID, lat, lng, time, address, 20);
	}

	private void report(String orgUID, double lat, double lng, long time, String address, int radius) throws Exception {
		synchronized (backend.state) {
			backend.state.table("positions").add(new JSONObject().put("orgUID", orgUID).put("lat", lat).put("lng", lng)
					.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)))
					.put("address", address).put("radius", radius));
		}
	}

	/** Like waitFor, but lets the main looper's clock run too (the screens post delayed steps). */
	static void waitTicking(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			idleFor(100);
			Thread.sleep(20);
		}
	}

	private static <T extends Overlay> T overlay(MapView map, Class<T> type) {
		for (Overlay o : map.getOverlays()) {
			if (type.isInstance(o) && !(o instanceof PopOverlay)) {
				return type.cast(o);
			}
		}
		return null;
	}

	private static int names;

	/** A new member with a name of its own (names are unique on the server). */
	private String member(String name) throws Exception {
		return registerUser(newMobile(), "pw1234", name + (++names) + System.nanoTime() % 100000);
	}

	private TraceActivity openTrace(String me, String target) {
		Intent i = new Intent(context(), TraceActivity.class).putExtra("orgid", me).putExtra("target_orgid", target)
				.putExtra("latitude", "22.56").putExtra("longitude", "113.95").putExtra("targetUserName", "Bob")
				.putExtra("record_time", "2026-01-01 10:00:00").putExtra("address", "Shenzhen");
		return Robolectric.buildActivity(TraceActivity.class, i).setup().get();
	}

	/** Opens the time dialog, moves the start two hours back and confirms. */
	private static void askTrack(TraceActivity a) {
		a.findViewById(R.id.zbxx_track).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < 4; i++) {
			d.findViewById(R.id.next_time).performClick();
		}
		// the end time comes from the date-time picker; the start stays two hours before it
		TextView end = (TextView) d.findViewById(R.id.EndTime), start = (TextView) d.findViewById(R.id.StartTime);
		end.performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(2 * 3600000L, com.eldatro.util.TimeUtils.getLongFromStrTime(end.getText().toString())
				- com.eldatro.util.TimeUtils.getLongFromStrTime(start.getText().toString()));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void traceDrawsTrackBetweenChosenTimes() throws Exception {
		String me = member("Ann");
		String bob = member("Bob");
		long now = System.currentTimeMillis();
		for (int i = 0; i < 3; i++) {
			report(bob, 22.56 + 0.009 * i, 113.95, now - (50 - 10 * i) * 60000L, "Road " + i);
		}
		report(bob, 23.5, 114.5, now - 5 * 3600000L, "too early");
		TraceActivity a = openTrace(me, bob);
		waitFor("member's position popup", () -> a.popitem != null);
		assertEquals("Bob", ((android.widget.TextView) a.findViewById(R.id.car_name)).getText().toString());
		askTrack(a);
		waitTicking("distance toast", () -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
				.startsWith(a.getString(R.string.current_distance)));
		MapView map = (MapView) a.findViewById(R.id.bmapsView);
		assertEquals(1, overlay(map, GraphicsOverlay.class).getAllGraphics().size());
		ItemizedOverlay<?> points = overlay(map, ItemizedOverlay.class);
		assertTrue(points.size() >= 2 && points.size() <= 3);
	}

	@Test
	public void traceWithoutPointsOfTheChosenTypeSaysSo() throws Exception {
		String me = member("Ann");
		String bob = member("Bob");
		// a base-station fix only, while the dialog asks for GPS fixes
		report(bob, 22.56, 113.95, System.currentTimeMillis() - 30 * 60000L, "Cell", 800);
		TraceActivity a = openTrace(me, bob);
		waitFor("member's position popup", () -> a.popitem != null);
		askTrack(a);
		waitForToast(a.getString(R.string.internal_in_one_day));
	}

	@Test
	public void navigationHandsRouteToBaiduNavi() throws Exception {
		setMyLocation(22.54, 113.93);
		Intent i = new Intent(context(), NaviMapActivity.class).putExtra("name", "Bob").putExtra("longitude", "113.95")
				.putExtra("latitude", "22.56").putExtra("id", 7);
		NaviMapActivity a = Robolectric.buildActivity(NaviMapActivity.class, i).setup().get();
		MapView map = (MapView) a.findViewById(R.id.mapView);
		waitFor("planned route", () -> overlay(map, RouteOverlay.class) != null);
		BaiduMapNavigation.appInstalled = true;
		a.findViewById(R.id.navi_location_push).performClick();
		assertEquals(22540000, BaiduMapNavigation.lastNaviPara.startPoint.getLatitudeE6());
		assertEquals(113950000, BaiduMapNavigation.lastNaviPara.endPoint.getLongitudeE6());
		// without the Baidu Maps app the code offers to fetch it
		BaiduMapNavigation.appInstalled = false;
		int asked = BaiduMapNavigation.latestAppRequests;
		a.findViewById(R.id.navi).performClick();
		BaiduMapNavigation.appInstalled = true;
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.not_install_baidu_map), shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(asked + 1, BaiduMapNavigation.latestAppRequests);
	}

	private String mobileOf(String orgUID) {
		return backend.state.userByOrgUID(orgUID).mobile;
	}

	private static AmbitusListAdapter nearbyAdapter(ListView list) {
		return (AmbitusListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** A text of the row at an adapter position, as the list shows it. */
	private static String row(ListView list, int i, int id) {
		return ((TextView) nearbyAdapter(list).getView(i, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void nearbyListsMembersByDistanceRefreshesAndOpensOnMap() throws Exception {
		String me = member("Ann");
		String near = member("Near"), far = member("Far");
		long now = System.currentTimeMillis();
		report(far, 45.17, 125.43, now - 60000, "Far Street");
		report(near, 45.125, 125.43, now - 60000, "Near Street");
		setMyLocation(45.12, 125.43);
		MainActivity home = launch(logIn(mobileOf(me), "pw1234", 2));
		PullToRefreshListview list = (PullToRefreshListview) home.findViewById(R.id.wzt_zbxx_list);
		String address = home.getString(R.string.zbxx_address_head);
		// other members the server knows are farther away
		waitTicking("nearby members with addresses", () -> nearbyAdapter(list).getCount() >= 2
				&& (address + "Far Street").equals(row(list, 1, R.id.zbxx_address)));
		assertEquals(backend.state.userByOrgUID(near).name, row(list, 0, R.id.name));
		assertEquals(address + "Near Street", row(list, 0, R.id.zbxx_address));
		assertEquals("556" + home.getString(R.string.dis_meter), row(list, 0, R.id.zbxx_distance));
		assertEquals("5.6" + home.getString(R.string.dis_kilometre), row(list, 1, R.id.zbxx_distance));
		// pull to refresh reloads from the server
		String other = member("Other");
		report(other, 45.121, 125.43, now, "Next Door");
		// a pull while the page still looks up addresses is ignored, so pull again as a user would
		long[] pulled = { 0 };
		waitTicking("refreshed list", () -> {
			if (System.currentTimeMillis() - pulled[0] > 2000) {
				pulled[0] = System.currentTimeMillis();
				list.clickRefresh();
			}
			return nearbyAdapter(list).getCount() >= 3
					&& (address + "Near Street").equals(row(list, 1, R.id.zbxx_address));
		});
		assertEquals(backend.state.userByOrgUID(other).name, row(list, 0, R.id.name));
		// an item opens on the map
		list.performItemClick(list.getChildAt(0), 2, 2);
		Intent trace = shadowOf(home).getNextStartedActivity();
		assertEquals(TraceActivity.class.getName(), trace.getComponent().getClassName());
		assertEquals(near, trace.getStringExtra("target_orgid"));
		assertEquals("Near Street", trace.getStringExtra("address"));
		// the map button shows them all on the position map
		home.findViewById(R.id.zbxx_map).performClick();
		PositionMapActivity map = launch(shadowOf(home).getNextStartedActivity());
		ArrayList<String> shown = new ArrayList<String>();
		for (Object item : overlay((MapView) map.findViewById(R.id.mapview), ItemizedOverlay.class).getAllItem()) {
			shown.add(((com.baidu.mapapi.map.OverlayItem) item).getTitle());
		}
		assertTrue(shown.contains(backend.state.userByOrgUID(near).name) && shown.contains(backend.state.userByOrgUID(other).name));
		// the refresh button asks the server again (twice) for the circle, where Near shares its
		// position: each label shows once, mine too
		synchronized (backend.state) {
			backend.state.table("rights").add(new JSONObject().put("id", backend.state.nextId()).put("orgUID", near)
					.put("target_orgUID", me).put("rights_position", 1));
			backend.state.positions.put(mobileOf(near), new JSONObject().put("latitude", 45.125).put("longitude", 125.43)
					.put("address", "Near Street").put("update_datetime", "2026-12-16 09:00:00"));
		}
		waitTicking("my location", () -> map.m_personal != null);
		for (int i = 0; i < 2; i++) {
			click(map, R.id.zbxx_fresh);
			android.app.Dialog wait = org.robolectric.shadows.ShadowDialog.getLatestDialog();
			waitTicking("refreshed", () -> !wait.isShowing());
		}
		ArrayList<String> labels = new ArrayList<String>();
		for (com.baidu.mapapi.map.TextItem t : overlay((MapView) map.findViewById(R.id.mapview), TextOverlay.class).getAllText()) {
			labels.add(t.text);
		}
		assertTrue(labels.toString(), labels.contains(map.getString(R.string.me)) && labels.contains(backend.state.userByOrgUID(near).name));
		assertEquals(labels.toString(), new java.util.HashSet<String>(labels).size(), labels.size());
	}

	@Test
	public void positionMapShowsMemberWithAddressAndMe() throws Exception {
		setMyLocation(22.54, 113.93);
		HomePageResult bob = new HomePageResult();
		bob.setName("Bob");
		bob.setLatitude("22.56");
		bob.setLongitude("113.95");
		bob.setAddress("Bob Road");
		ArrayList<HomePageResult> members = new ArrayList<HomePageResult>();
		members.add(bob);
		Intent i = new Intent(context(), PositionMapActivity.class).putParcelableArrayListExtra("parcelableUser", members)
				.putExtra("position", 0);
		ActivityController<PositionMapActivity> c = Robolectric.buildActivity(PositionMapActivity.class, i).setup();
		PositionMapActivity a = c.get();
		MapView map = (MapView) a.findViewById(R.id.mapview);
		waitFor("my location", () -> a.m_personal != null);
		assertEquals(22540000, a.m_personal.getLatitudeE6());
		assertEquals(2, overlay(map, TextOverlay.class).getAllText().size());
		// a tap on the member's marker shows name and address
		map.getController().setCenter(new com.baidu.platform.comapi.basestruct.GeoPoint(22560000, 113950000));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0));
		assertEquals("Bob", ((TextView) a.findViewById(R.id.popview_nickname_txt)).getText().toString());
		assertEquals("Bob Road", ((TextView) a.findViewById(R.id.popview_address_txt)).getText().toString());
		// once the map is closed, its location fixes (each 5 s) stop
		c.pause().stop().destroy();
		idleFor(6000);
		// a member without a position opens the map where it is
		bob.setLatitude("");
		bob.setLongitude("");
		Robolectric.buildActivity(PositionMapActivity.class, new Intent(i)).setup().destroy();
	}

	@Test
	public void pickedLocationWithItsAddressGoesToTheMember() throws Exception {
		String me = member("Ann"), bob = member("Bob");
		String myName = backend.state.userByOrgUID(me).name;
		report(me, 45.16, 125.43, System.currentTimeMillis(), "Harbour Road");
		context().getSharedPreferences("www.weizhitong.com", Context.MODE_PRIVATE).edit().putString("username", myName).commit();
		setMyLocation(45.12, 125.43);
		PickLocationActivity a = Robolectric.buildActivity(PickLocationActivity.class,
				new Intent(context(), PickLocationActivity.class).putExtra("orguid", bob)).setup().get();
		TextView address = (TextView) a.findViewById(R.id.textview);
		waitFor("first fix", () -> address.getText().length() > 0);
		// drag the map so that its centre lies at the reported place
		MapView map = (MapView) a.findViewById(R.id.mapView);
		map.getController().setZoom(12);
		float perPixel = (float) (360.0 / (256.0 * Math.pow(2, 12)));
		float dy = 0.04f / perPixel;
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 10 + dy, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 10 + dy, 0));
		waitFor("address of the picked place", () -> "Harbour Road".equals(address.getText().toString()));
		a.findViewById(R.id.pick_location_push).performClick();
		waitForToast(a.getString(R.string.delivered_successs));
		JSONObject m = backend.state.table("messages").get(backend.state.table("messages").size() - 1);
		assertEquals(bob, m.getString("target_orgUID"));
		assertTrue(m.getString("content"), m.getString("content").contains("45.16"));
	}

	@Test
	public void soapTaxiSearchAnswersWithKnownVehicles() throws Exception {
		String taxi = member("Taxi");
		report(taxi, 22.5, 113.9, System.currentTimeMillis(), "Rank");
		java.lang.reflect.Method call = com.garrivik.webserivce.wbRequestData.class.getDeclaredMethod("getRequestData");
		call.setAccessible(true);
		String answer = (String) call.invoke(new com.garrivik.webserivce.wbRequestData());
		assertTrue(answer, answer.startsWith("SEARCHTAXIResponse{SEARCHTAXIResult=")
				&& answer.contains(backend.state.userByOrgUID(taxi).name));
	}
}
