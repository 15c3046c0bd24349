package com.eldatro.equ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.eldatro.AppTestBase;
import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.activity.MainActivity;
import com.eldatro.activity.contacts.ShareMyToActivity;
import com.eldatro.activity.equ.AddMoreEquipmentActivity;
import com.eldatro.activity.equ.EquDetailActivity;
import com.eldatro.activity.equ.EquTopDialog;
import com.eldatro.activity.equ.ShareEquActivity;
import com.eldatro.activity.map.TraceActivity;
import com.eldatro.activity.more.BindEquipmentActivity;
import com.eldatro.activity.more.EquListActivity;
import com.eldatro.linearlayout.EquLinearLayout;
import com.eldatro.stub.State;
import com.garrivik.bean.SelectEquInfo;
import com.garrivik.http.data.HttpRequestSettingClient;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class EquipmentTest extends AppTestBase {
	private static final String PWD = "secret1";
	private static long nextImei = 860000000000000L + System.nanoTime() % 100000000L * 1000;

	private static String imei() {
		return String.valueOf(nextImei++);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void assertError(Activity a, int id, int message) {
		assertEquals(a.getString(message), String.valueOf(((EditText) a.findViewById(id)).getError()));
	}

	private String user(String name) throws Exception {
		String mobile = newMobile();
		registerUser(mobile, PWD, name + mobile);
		return mobile;
	}

	/** Logs in in the circle mode and shows the equipment tab. */
	private MainActivity home(String mobile) throws Exception {
		MainActivity m = launch(logIn(mobile, PWD, WeiZhiTongApp.WHAT_APP_WZQ));
		ViewFlipper pages = (ViewFlipper) m.findViewById(R.id.tabFlipper);
		for (int i = 0; i < pages.getChildCount(); i++) {
			if (pages.getChildAt(i) instanceof EquLinearLayout) {
				m.showPage(i);
			}
		}
		// the tab's first load finds no device yet
		waitFor("first load", () -> ShadowToast.showedToast(m.getString(R.string.no_equ_added)));
		return m;
	}

	private static ListView shown(MainActivity m, int rows) throws Exception {
		ListView lv = (ListView) m.findViewById(R.id.wzt_equ_list);
		waitFor(rows + " devices", () -> lv.getCount() - lv.getHeaderViewsCount() == rows);
		return lv;
	}

	private static ListView refresh(MainActivity m, int rows) throws Exception {
		click(m, R.id.wzt_equ_map);
		return shown(m, rows);
	}

	private static Intent addIntent;

	private static AddMoreEquipmentActivity addForm(MainActivity m) throws Exception {
		click(m, R.id.wzt_equ_add);
		return launch(addIntent = waitForStart(m));
	}

	private static void fill(Activity a, String imei, String sim, String name) {
		type(a, R.id.add_equipment_imei, imei);
		type(a, R.id.add_equipment_sim, sim);
		type(a, R.id.add_equipment_nickname, name);
		click(a, R.id.add_equipment_confirm);
	}

	private static void addDevice(MainActivity m, String imei, String sim, String name) throws Exception {
		AddMoreEquipmentActivity a = addForm(m);
		fill(a, imei, sim, name);
		waitFor("device added", a::isFinishing);
		// the tab reloads on the form's result
		shadowOf(m).receiveResult(addIntent, shadowOf(a).getResultCode(), null);
	}

	private static Intent openRow(MainActivity m, ListView lv, int row) throws Exception {
		lv.performItemClick(null, lv.getHeaderViewsCount() + row, 0);
		return waitForStart(m);
	}

	private static List<SelectEquInfo> rows(ListView lv) {
		List<SelectEquInfo> rows = new ArrayList<SelectEquInfo>();
		for (int i = lv.getHeaderViewsCount(); i < lv.getCount() - lv.getFooterViewsCount(); i++) {
			rows.add((SelectEquInfo) lv.getItemAtPosition(i));
		}
		return rows;
	}

	private static SelectEquInfo device(ListView lv, String name) {
		for (SelectEquInfo e : rows(lv)) {
			if (name.equals(e.getNAME())) {
				return e;
			}
		}
		return null;
	}

	/** Opens the equipment list from the tab's menu. */
	private static EquListActivity equList(MainActivity m, int rows) throws Exception {
		RoboMenu menu = new RoboMenu(m);
		m.onCreateOptionsMenu(menu);
		assertEquals(m.getString(R.string.device_management), menu.getItem(0).getTitle().toString());
		m.onOptionsItemSelected(menu.getItem(0));
		EquListActivity list = launch(waitForStart(m));
		ListView lv = (ListView) list.findViewById(R.id.equ_list_listview);
		waitFor(rows + " listed", () -> lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount() == rows);
		return list;
	}

	private static View listRow(EquListActivity list, String name) {
		ListView lv = (ListView) list.findViewById(R.id.equ_list_listview);
		for (int i = lv.getHeaderViewsCount(); i < lv.getCount() - lv.getFooterViewsCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			if (name.equals(((TextView) row.findViewById(R.id.equ_list_adapter_equNameTxt)).getText().toString())) {
				return row;
			}
		}
		return null;
	}

	@Test
	public void bindDeviceByNumberShowsInTabAndDetails() throws Exception {
		String me = user("甲");
		MainActivity m = home(me);
		String imei = imei(), sim = newMobile();
		addDevice(m, imei, sim, "手表");
		ListView lv = shown(m, 1);
		EquDetailActivity d = launch(openRow(m, lv, 0));
		waitFor("details", () -> text(d, R.id.equ_detail_imei).equals(d.getString(R.string.imei_no) + imei));
		assertEquals(d.getString(R.string.sim_no) + sim, text(d, R.id.equ_detail_sim));
		click(d, R.id.equ_detail_more);
		Intent topIntent = waitForStart(d);
		EquTopDialog top = launch(topIntent);
		click(top, R.id.bind);
		Intent bindIntent = waitForStart(top);
		BindEquipmentActivity b = launch(bindIntent);
		assertEquals(imei, text(b, R.id.bind_equipment_no));
		click(b, R.id.bind_equipment_confirm);
		assertError(b, R.id.bind_equipment_account, R.string.account_null);
		type(b, R.id.bind_equipment_account, "12345");
		click(b, R.id.bind_equipment_confirm);
		assertError(b, R.id.bind_equipment_account, R.string.account_error);
		type(b, R.id.bind_equipment_no, "");
		click(b, R.id.bind_equipment_confirm);
		assertError(b, R.id.bind_equipment_no, R.string.equ_null);
		type(b, R.id.bind_equipment_no, imei);
		type(b, R.id.bind_equipment_account, sim);
		click(b, R.id.bind_equipment_confirm);
		waitForToast(b.getString(R.string.equipment_cant_bind_equipment));
		type(b, R.id.bind_equipment_account, newMobile());
		click(b, R.id.bind_equipment_confirm);
		waitForToast(b.getString(R.string.user_not_exists));
		type(b, R.id.bind_equipment_account, me);
		click(b, R.id.bind_equipment_confirm);
		waitForToast(b.getString(R.string.operate_success));
		assertEquals(13, shadowOf(b).getResultCode());
		assertEquals("1", context().getSharedPreferences("www.weizhitong.com", 0).getString("ifBind", ""));
		assertEquals(sim, backend.state.user(me).simNo);

		shadowOf(top).receiveResult(bindIntent, 13, null);
		assertEquals(1333, shadowOf(top).getResultCode());
		shadowOf(d).receiveResult(topIntent, 1333, shadowOf(top).getResultIntent());
		String name = backend.state.user(me).name;
		waitFor("bound with me", () -> text(d, R.id.bind_content).equals("与" + name + "绑定"));
		// the bind's broadcast shows the bound device's header above the open tab's list
		waitFor("bound header", () -> lv.getHeaderViewsCount() == 4);
		// and the equipment list shows whom it is bound with
		View row = listRow(equList(m, 1), "手表");
		assertEquals("与" + name + "绑定", ((TextView) row.findViewById(R.id.equ_list_adapter_bindwith)).getText().toString());
	}

	@Test
	public void addSeveralDevicesRenameAndUnbindOne() throws Exception {
		String me = user("乙");
		MainActivity m = home(me);
		String imei1 = imei(), sim1 = newMobile(), imei2 = imei(), sim2 = newMobile();
		AddMoreEquipmentActivity a = addForm(m);
		fill(a, "", sim1, "车");
		assertError(a, R.id.add_equipment_imei, R.string.equ_null);
		fill(a, imei1, "", "车");
		assertError(a, R.id.add_equipment_sim, R.string.sim_null);
		fill(a, imei1, sim1, "");
		assertError(a, R.id.add_equipment_nickname, R.string.nickname_null);
		fill(a, "12345", sim1, "车");
		waitForToast(a.getString(R.string.imeino_not_exists));
		fill(a, imei1, sim1, "车");
		waitFor("first added", a::isFinishing);
		addDevice(m, imei2, sim2, "书包");
		a = addForm(m);
		fill(a, imei1, newMobile(), "车2");
		waitForToast(a.getString(R.string.imeino_exists));
		fill(a, imei(), sim2, "车2");
		waitForToast(a.getString(R.string.sim_exists));
		fill(a, imei(), newMobile(), "车");
		waitForToast(a.getString(R.string.name_exists));
		ListView lv = shown(m, 2);

		// rename in the equipment list (the tab's menu)
		EquListActivity list = equList(m, 2);
		View row = listRow(list, "车");
		row.findViewById(R.id.equ_list_adapter_modify).performClick();
		((EditText) row.findViewById(R.id.equ_list_adapter_equName)).setText("书包");
		row.findViewById(R.id.equ_list_adapter_modify).performClick();
		waitForToast(list.getString(R.string.name_exists));
		((EditText) row.findViewById(R.id.equ_list_adapter_equName)).setText("汽车");
		row.findViewById(R.id.equ_list_adapter_modify).performClick();
		waitForToast(list.getString(R.string.operate_success));
		assertTrue(listRow(list, "汽车") != null);
		refresh(m, 2);
		waitFor("renamed", () -> device(lv, "汽车") != null);

		// bound to me, then unbound from its details
		HttpRequestSettingClient.requestBindEqu(imei2, "书包", me);
		// after refreshes the bound device's header stands once and a tap opens the row tapped
		refresh(m, 2);
		refresh(m, 2);
		waitFor("bound header", () -> lv.getHeaderViewsCount() == 4 && device(lv, "书包") != null);
		Intent open = openRow(m, lv, rows(lv).indexOf(device(lv, "书包")));
		assertEquals("书包", ((SelectEquInfo) open.getSerializableExtra("equInfo")).getNAME());
		EquDetailActivity d = launch(open);
		waitFor("bound", () -> d.findViewById(R.id.bind_layout).getVisibility() == View.VISIBLE);
		click(d, R.id.equ_detail_more);
		Intent topIntent = waitForStart(d);
		EquTopDialog top = launch(topIntent);
		assertEquals(top.getString(R.string.unbind), text(top, R.id.bind_txt));
		click(top, R.id.bind);
		waitFor("unbound", top::isFinishing);
		assertEquals(1334, shadowOf(top).getResultCode());
		assertEquals("", backend.state.user(me).simNo);
		assertEquals("0", context().getSharedPreferences("www.weizhitong.com", 0).getString("ifBind", ""));
		shadowOf(d).receiveResult(topIntent, 1334, null);
		assertEquals(View.INVISIBLE, d.findViewById(R.id.bind_layout).getVisibility());
	}

	@Test
	public void shareDeviceWithContactIsListed() throws Exception {
		String me = user("丁"), friend = user("戊");
		MainActivity m = home(me);
		addDevice(m, imei(), newMobile(), "手环");
		ListView lv = shown(m, 1);
		EquDetailActivity d = launch(openRow(m, lv, 0));
		click(d, R.id.equ_detail_shareto);
		ShareMyToActivity share = launch(waitForStart(d));
		type(share, R.id.tel, friend);
		waitFor("contact found", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(backend.state.user(friend).name));
		((CheckBox) share.findViewById(R.id.location_share_right)).setChecked(true);
		click(share, R.id.share_method);
		shadowOf(share).receiveResult(waitForStart(share), 0, null);
		click(share, R.id.share_confirm);
		waitForToast(share.getString(R.string.share_success));

		// the tab's share header lists the device with the contact
		lv.getAdapter().getView(2, null, lv).performClick();
		ShareEquActivity shares = launch(waitForStart(m));
		ListView sl = (ListView) shares.findViewById(R.id.share_equ_list);
		waitFor("share listed", () -> sl.getCount() - sl.getHeaderViewsCount() == 1);
		((com.eldatro.ui.PullToRefreshListview) sl).clickRefresh();
		assertRowsChangeOnlyOnTheUiThread(sl);
		waitFor("share listed again", () -> sl.getCount() - sl.getHeaderViewsCount() == 1);
		View row = sl.getAdapter().getView(sl.getHeaderViewsCount(), null, sl);
		assertEquals("手环", ((TextView) row.findViewById(R.id.my_equ)).getText().toString());
		assertEquals(backend.state.user(friend).name, ((TextView) row.findViewById(R.id.target)).getText().toString());

		// the contact's account sees where the device is
		String device = rows(lv).get(0).getOrguid();
		synchronized (backend.state) {
			backend.state.positions.put(backend.state.table("equipment").stream()
					.filter(e -> device.equals(e.optString("ORGUID"))).findFirst().get().getString("MOBILE"),
					new JSONObject().put("latitude", 30.5).put("longitude", 114.3).put("address", "武汉市")
							.put("update_datetime", "2026-12-16 09:00:00"));
		}
		MainActivity fm = launch(logIn(friend, PWD, WeiZhiTongApp.WHAT_APP_WZQ));
		ListView home = (ListView) fm.findViewById(R.id.wzt_homepage_list);
		waitFor("device on the contact's home page", () -> {
			// the home page loads 500 ms after it is made
			idleFor(50);
			Adapter rows = ((HeaderViewListAdapter) home.getAdapter()).getWrappedAdapter();
			for (int i = 0; rows != null && i < rows.getCount(); i++) {
				View r = rows.getView(i, null, home);
				if ("手环".equals(((TextView) r.findViewById(R.id.remark_name)).getText().toString())
						&& "武汉市".equals(((TextView) r.findViewById(R.id.address)).getText().toString())) {
					return true;
				}
			}
			return false;
		});
		State.User f = backend.state.user(friend);
		String seen = HttpRequestSettingClient.requestShareAndPosition(f.orgUID, device, f.userKey);
		assertEquals("1", new org.json.JSONObject(seen).getJSONObject("result").getString("getRights"));
		State.User stranger = backend.state.user(user("己"));
		seen = HttpRequestSettingClient.requestShareAndPosition(stranger.orgUID, device, stranger.userKey);
		assertEquals("0", new org.json.JSONObject(seen).getJSONObject("result").getString("getRights"));

		// deleting the share from the list ends it
		sl.getOnItemLongClickListener().onItemLongClick(sl, null, sl.getHeaderViewsCount(), 0);
		shares.onContextItemSelected(new RoboMenuItem(2));
		waitFor("share deleted", () -> sl.getCount() - sl.getHeaderViewsCount() == 0);
		// a search typed and cleared afterwards does not bring the deleted share back
		EditText search = (EditText) shares.findViewById(R.id.editText1);
		search.setText("x");
		search.setText("");
		assertEquals(0, sl.getAdapter().getCount() - sl.getHeaderViewsCount());
		seen = HttpRequestSettingClient.requestShareAndPosition(f.orgUID, device, f.userKey);
		assertEquals("0", new org.json.JSONObject(seen).getJSONObject("result").getString("getRights"));
	}

	@Test
	public void tabItemActionsReachTheirScreens() throws Exception {
		String me = user("丙");
		MainActivity m = home(me);
		String imei = imei(), sim = newMobile();
		addDevice(m, imei, sim, "宝宝");
		shown(m, 1);
		HttpRequestSettingClient.requestBindEqu(imei, "宝宝", me);
		ListView lv = refresh(m, 1);
		waitFor("bound header", () -> lv.getHeaderViewsCount() == 4);
		View head2 = lv.getAdapter().getView(2, null, lv);
		head2.performClick();
		waitForToast(m.getString(R.string.not_report));
		synchronized (backend.state) {
			backend.state.positions.put(sim, new JSONObject().put("latitude", 31.2).put("longitude", 121.5)
					.put("address", "上海市").put("update_datetime", "2026-12-16 08:00:00"));
		}
		head2.performClick();
		Intent trace = waitForStart(m);
		assertEquals(TraceActivity.class.getName(), trace.getComponent().getClassName());
		assertEquals("31.2", trace.getStringExtra("latitude"));
		assertEquals("上海市", trace.getStringExtra("address"));
		// and from the device's details
		EquDetailActivity d = launch(openRow(m, lv, 0));
		click(d, R.id.equ_detail_viewlocation);
		trace = waitForStart(d);
		assertEquals(TraceActivity.class.getName(), trace.getComponent().getClassName());
		assertEquals(rows(lv).get(0).getOrguid(), trace.getStringExtra("target_orgid"));
		assertEquals("1", trace.getStringExtra("rights_track"));

		EquLinearLayout tab = (EquLinearLayout) m.getCurrentPage();
		// a device not bound to me goes at once while 宝宝 stays bound
		addDevice(m, imei(), newMobile(), "玩具");
		shown(m, 2);
		int toy = lv.getHeaderViewsCount() + rows(lv).indexOf(device(lv, "玩具"));
		tab.onCreateContextMenu(null, lv, new AdapterView.AdapterContextMenuInfo(null, toy, 0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor("deleted at once", () -> !ShadowDialog.getLatestDialog().isShowing() && rows(lv).size() == 1);
		assertEquals(4, lv.getHeaderViewsCount());
		for (int item : new int[] { 2, 1, 0 }) {
			tab.onCreateContextMenu(null, lv, new AdapterView.AdapterContextMenuInfo(null, lv.getHeaderViewsCount(), 0));
			ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
			assertEquals("宝宝", menu.getTitle().toString());
			BaiduMapNavigation.lastNaviPara = null;
			menu.clickOnItem(item);
			if (item == 2) {
				waitFor("navigation", () -> BaiduMapNavigation.lastNaviPara != null);
				assertEquals(31200000, BaiduMapNavigation.lastNaviPara.endPoint.getLatitudeE6());
			} else if (item == 1) {
				Intent share = waitForStart(m);
				assertEquals(ShareMyToActivity.class.getName(), share.getComponent().getClassName());
				assertEquals(2, share.getIntExtra("type", 0));
			} else {
				waitFor("deleted", () -> lv.getHeaderViewsCount() == 3 && lv.getCount() == 3);
				assertTrue(backend.state.table("equipment").stream().noneMatch(e -> imei.equals(e.optString("IMEI"))));
			}
		}
	}
}
