package com.eldatro.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.activity.MainActivity;
import com.eldatro.activity.gps.GPSMainActivity;
import com.eldatro.activity.obd.OBDHomeActivity;
import com.eldatro.activity.obd.VehicleMonitorActivity;
import com.eldatro.activity.more.ExitFromSettings;
import com.eldatro.activity.more.FunctionActivity;
import com.eldatro.activity.more.LocationReportActivity;
import com.eldatro.activity.more.OfflineMapActivity;
import com.eldatro.activity.more.UserInfoActivity;
import com.eldatro.activity.contacts.ContactDetailActivity;
import com.eldatro.linearlayout.GPSContactLinearLayout;
import com.eldatro.linearlayout.GPSFindLinearLayout;
import com.garrivik.bean.SelectEquInfo;
import com.garrivik.http.data.HttpRequestContactClient;
import com.garrivik.http.data.HttpRequestSettingClient;
import com.eldatro.linearlayout.GPSMoreLinearLayout;
import com.garrivik.fragment.RealtimeTrackFragment;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

public class GpsTabsTest extends GpsTestBase {

	@Test
	public void homeListsTheTrackerWithItsStateAndItOpensTheVehicleMonitor() throws Exception {
		userWithTracker();
		report(22.5431, 113.9345);
		GPSMainActivity m = home();
		ListView lv = (ListView) m.findViewById(R.id.wzt_equ_list);
		View row = lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv);
		assertEquals("小车" + sim.substring(7), text(row, R.id.my_equ_item_type));
		assertTrue(text(row, R.id.my_equ_item_address).contains("深圳市南山区"));
		assertTrue(text(row, R.id.my_equ_item_time).length() > 0);

		VehicleMonitorActivity a = monitor();
		assertTrue(shown(a) instanceof RealtimeTrackFragment);
	}

	@Test
	public void homeListsAnAddedDeviceAtOnceKeepsItsRowsOnRefreshAndDropsADeletedOne() throws Exception {
		userWithTracker();
		GPSMainActivity m = home();
		ListView lv = (ListView) m.findViewById(R.id.wzt_equ_list);
		Callable<Integer> rows = () -> lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
		String watch = imei();
		for (String[] d : new String[][] { { watch, "手表" }, { imei(), "书包" } }) {
			int before = rows.call();
			click(m, R.id.wzt_equ_add);
			Intent it = waitForStart(m);
			Activity add = launch(it);
			type(add, R.id.add_equipment_imei, d[0]);
			type(add, R.id.add_equipment_sim, newMobile());
			type(add, R.id.add_equipment_nickname, d[1]);
			click(add, R.id.add_equipment_confirm);
			waitFor("added", add::isFinishing);
			Shadows.shadowOf(m).receiveResult(it, Shadows.shadowOf(add).getResultCode(), null);
			waitFor(d[1] + " listed", () -> rows.call() == before + 1);
		}

		// the watch is bound to me: its header comes, and it stays one header and the rows stay
		// through refreshes, also while the header is scrolled off screen
		HttpRequestSettingClient.requestBindEqu(watch, "手表", mobile);
		View pull = lv.getAdapter().getView(0, null, lv);
		for (int i = 0; i < 3; i++) {
			click(m, R.id.wzt_equ_map);
			waitFor("refreshed", () -> pull.findViewById(R.id.head_progressBar).getVisibility() == View.GONE
					&& lv.getHeaderViewsCount() == 4 && rows.call() == 3);
			lv.setSelection(lv.getCount() - 1);
			idleFor(100);
			assertTrue("bound header off screen", lv.getFirstVisiblePosition() > 2);
		}

		// with the bound header off screen, a tap and a long-press act on the row touched
		int bag = -1;
		String bagOrgUID = null;
		for (int i = lv.getHeaderViewsCount(); i < lv.getCount() - lv.getFooterViewsCount(); i++) {
			if ("书包".equals(((SelectEquInfo) lv.getItemAtPosition(i)).getNAME())) {
				bag = i;
				bagOrgUID = ((SelectEquInfo) lv.getItemAtPosition(i)).getOrguid();
			}
		}
		lv.performItemClick(lv.getAdapter().getView(bag, null, lv), bag, bag);
		assertEquals("书包", ((SelectEquInfo) waitForStart(m).getSerializableExtra("equInfo")).getNAME());
		// deleting another device closes the wait and drops its row at once
		m.onCreateContextMenu(null, lv, new AdapterView.AdapterContextMenuInfo(null, bag, 0));
		ShadowAlertDialog menu = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("书包", menu.getTitle().toString());
		menu.clickOnItem(0);
		waitFor("deleted at once", () -> !ShadowDialog.getLatestDialog().isShowing() && rows.call() == 2);
		String deleted = bagOrgUID;
		assertTrue(backend.state.table("equipment").stream().noneMatch(e -> deleted.equals(e.optString("ORGUID"))));
	}

	@Test
	public void findSwitchesToTheCircleAndTheObdMode() throws Exception {
		userWithTracker();
		GPSMainActivity m = home();
		show(m, GPSFindLinearLayout.class);
		click(m, R.id.gps_find_circle);
		Intent next = waitForStart(m);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(m.isFinishing());
		assertEquals(WeiZhiTongApp.WHAT_APP_WZQ, WeiZhiTongApp.getInstance().getWhatApp());

		m = home();
		show(m, GPSFindLinearLayout.class);
		click(m, R.id.gps_find_obd);
		assertEquals(OBDHomeActivity.class.getName(), waitForStart(m).getComponent().getClassName());
		assertEquals(WeiZhiTongApp.WHAT_APP_OBD, WeiZhiTongApp.getInstance().getWhatApp());
	}

	@Test
	public void moreOpensTheSameScreensAsInTheCircleMode() throws Exception {
		userWithTracker();
		GPSMainActivity m = home();
		show(m, GPSMoreLinearLayout.class);
		Object[][] rows = { { R.id.wzt_more_personal_info, UserInfoActivity.class },
				{ R.id.wzt_more_locationRpt, LocationReportActivity.class },
				{ R.id.wzt_more_function, FunctionActivity.class },
				{ R.id.wzt_more_offlinemap, OfflineMapActivity.class },
				{ R.id.wzt_more_logout, ExitFromSettings.class } };
		for (Object[] row : rows) {
			click(m, (Integer) row[0]);
			assertEquals(((Class<?>) row[1]).getName(), waitForStart(m).getComponent().getClassName());
		}
	}

	@Test
	public void contactsListsTheCircleAndOpensAContactAsInTheCircleMode() throws Exception {
		userWithTracker();
		for (String name : new String[] { "Li Si", "Zhang San" }) {
			String other = newMobile();
			registerUser(other, PWD, name);
			HttpRequestContactClient.addcontactbyphone(name, other, name.toLowerCase(), orgUID,
					backend.state.user(mobile).userKey);
		}
		GPSMainActivity m = home();
		show(m, GPSContactLinearLayout.class);
		ListView lv = (ListView) m.findViewById(R.id.wzt_contact_list);
		waitFor("2 contacts", () -> lv.getAdapter() != null && lv.getCount() - lv.getHeaderViewsCount() == 2);
		assertEquals("Li Si", text(lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv), R.id.title));
		Shadows.shadowOf(lv).performItemClick(lv.getHeaderViewsCount());
		Intent open = Shadows.shadowOf(m).getNextStartedActivityForResult().intent;
		assertEquals(ContactDetailActivity.class.getName(), open.getComponent().getClassName());
	}
}
