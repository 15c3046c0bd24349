package com.eldatro.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.eldatro.R;
import com.eldatro.activity.obd.OBDAlarmActivity;
import com.eldatro.activity.obd.OBDFaultCodeDetailsActivity;
import com.eldatro.activity.obd.OBDHomeActivity;
import com.eldatro.activity.obd.OBDMainActivity;
import com.eldatro.activity.obd.SettingActivity;
import com.eldatro.activity.obd.VehicleMonitorActivity;
import com.eldatro.stub.ObdDeviceMethods;
import com.eldatro.stub.ObdDongle;
import com.eldatro.stub.ObdMethods;
import com.eldatro.stub.ObdRecordMethods;
import com.eldatro.stub.ObdShareMethods;
import com.eldatro.stub.ReportSocketServer;
import com.eldatro.stub.StubServers;
import com.eldatro.ui.LinearLayoutForListView;
import com.eldatro.ui.VehicleOverlay;
import com.garrivik.bean.ObdDevice;
import com.garrivik.db.ObdDataAdapter;
import com.garrivik.http.data.HttpRequestOBDClient;
import com.garrivik.fragment.RealtimeTrackFragment;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** Fault alarms, repair records, car settings, devices, sharing and feedback of OBD mode. */
public class ObdManageTest extends ObdTestBase {

	@Test
	public void faultCodesAreListedWithTheServersDescriptionsAndClearedThroughTheTopDialog() throws Exception {
		OBDHomeActivity home = logInObd();
		connect(openMain(home), dongle.deviceId);
		dongle.faultCodes.add("0133");
		dongle.faultCodes.add("0300");
		waitFor("codes stored", () -> new ObdDataAdapter(context()).getAllFaultCode2(dongle.deviceId).size() == 2);

		click(home, R.id.circle_alarm);
		OBDAlarmActivity alarm = launch(waitForStart(home));
		ListView list = (ListView) alarm.findViewById(R.id.obd_alarm_listview);
		Map<String, View> rows = new HashMap<String, View>();
		waitFor("both described", () -> {
			rows.clear();
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				if (text(row, R.id.error_content).length() > 0) {
					rows.put(text(row, R.id.error_code), row);
				}
			}
			return rows.size() == 2;
		});
		assertEquals("氧传感器电路响应慢（第1排传感器1）", text(rows.get("0133"), R.id.error_content));
		assertEquals("检测到随机/多缸失火", text(rows.get("0300"), R.id.error_content));

		// a code's details: the server's explanation
		rows.get("0133").performClick();
		OBDFaultCodeDetailsActivity details = launch(waitForStart(alarm));
		assertEquals("0133", text(details, R.id.title_textview));
		assertEquals("所有车型", text(details, R.id.textview01));
		assertTrue(text(details, R.id.textview03).startsWith("上游氧传感器"));

		// the top dialog's "clear" has the dongle clear its codes
		click(alarm, R.id.obd_alarm_right_button);
		Intent top = waitForStart(alarm);
		Activity dialog = launch(top);
		click(dialog, R.id.clear_layout);
		shadowOf(alarm).receiveResult(top, shadowOf(dialog).getResultCode(), null);
		waitForToast(getString(R.string.clear_fault_code_finsh));
		assertTrue(dongle.faultCodes.isEmpty());
	}

	@Test
	public void aRepairRecordIsWrittenListedAndDeleted() throws Exception {
		OBDHomeActivity home = logInObd();
		connect(openMain(home), dongle.deviceId);
		context().getSharedPreferences("writeposition", 0).edit().putString("address", "深圳市南山区科技园").commit();
		click(home, R.id.circle_log);
		Activity records = launch(waitForStart(home));
		ListView list = (ListView) records.findViewById(R.id.list);
		waitFor("empty list", () -> records.findViewById(R.id.no_img).getVisibility() == View.VISIBLE);

		click(records, R.id.confirm);
		Intent write = waitForStart(records);
		Activity w = launch(write);
		type(w, R.id.content, "更换机油和机油滤芯");
		click(w, R.id.confirm);
		waitForToast(getString(R.string.send_success));
		assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
		shadowOf(records).receiveResult(write, Activity.RESULT_OK, null);
		assertRowsChangeOnlyOnTheUiThread(list);
		waitFor("the record listed", () -> list.getVisibility() == View.VISIBLE && rows(list) == 1);
		View row = row(list, 0);
		assertEquals("更换机油和机油滤芯", text(row, R.id.content));
		assertEquals("深圳市南山区科技园", text(row, R.id.address));

		// long press, confirm: deleted on the server, the list is empty again
		list.getOnItemLongClickListener().onItemLongClick(list, row, list.getHeaderViewsCount(), 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertRowsChangeOnlyOnTheUiThread(list);
		waitFor("deleted", () -> records.findViewById(R.id.no_img).getVisibility() == View.VISIBLE);
		assertTrue(backend.state.table(ObdRecordMethods.RECORDS).stream()
				.noneMatch(r -> r.optString("IMEI").equals(dongle.deviceId)));
	}

	@Test
	public void carSettingsArePickedSavedAndShownAgain() throws Exception {
		OBDHomeActivity home = logInObd();
		connect(openMain(home), dongle.deviceId);
		click(home, R.id.circle_setting);
		SettingActivity setting = launch(waitForStart(home));
		// a model needs a brand first
		click(setting, R.id.type_layout);
		assertEquals(getString(R.string.please_set_car_brand), ShadowToast.getTextOfLatestToast());
		pick(setting, R.id.brand_layout, "丰田");
		pick(setting, R.id.type_layout, "凯美瑞");
		pick(setting, R.id.auto_displacement_layout, "2.5L");
		pick(setting, R.id.fuel_layout, "97号汽油");
		pick(setting, R.id.maintain_layout, "7500");
		click(setting, R.id.confirm);
		waitForToast(getString(R.string.save_setting_success));
		JSONObject d = ObdMethods.device(backend.state, dongle.deviceId);
		assertEquals("凯美瑞", d.getString("carmodel_id"));
		assertEquals("737", d.getString("grade"));

		click(home, R.id.circle_setting);
		SettingActivity again = launch(waitForStart(home));
		assertEquals("丰田", text(again, R.id.brand_txt));
		assertEquals("凯美瑞", text(again, R.id.type_txt));
		assertEquals("2.5L", text(again, R.id.displacement_content));
		assertEquals("97号汽油", text(again, R.id.fuel_txt));
		assertEquals("7500", text(again, R.id.maintain_txt));
	}

	@Test
	public void devicesAreAddedByNumberListedChosenAndDeleted() throws Exception {
		OBDMainActivity main = openMain(logInObd());
		String[] ids = { serial("B02"), serial("B02") };
		for (String id : ids) {
			ObdMethods.report(backend, new ObdDongle("GPS-OBD", "00:11:22:33:44:66", id));
		}
		click(main, R.id.obd_add_device);
		Activity devices = launch(waitForStart(main));
		// empty and unknown numbers: the code's messages
		Activity add = openAdd(devices);
		click(add, R.id.add_equipment_confirm);
		assertEquals(getString(R.string.equ_null), ((EditText) add.findViewById(R.id.add_equipment_imei)).getError());
		type(add, R.id.add_equipment_imei, "B0299999999");
		type(add, R.id.add_equipment_sim, newMobile());
		type(add, R.id.add_equipment_nickname, "我的车");
		click(add, R.id.add_equipment_confirm);
		waitForToast(getString(R.string.add_obd_device_id_not_exist));
		for (String id : ids) {
			Activity a = id == ids[0] ? add : openAdd(devices);
			type(a, R.id.add_equipment_imei, id);
			type(a, R.id.add_equipment_sim, newMobile());
			type(a, R.id.add_equipment_nickname, "车" + id.substring(8));
			click(a, R.id.add_equipment_confirm);
			waitFor("added", () -> a.isFinishing());
			Thread.sleep(5);
		}
		String orgUID = context().getSharedPreferences("www.weizhitong.com", 0).getString("orgUID", "");
		ObdDataAdapter db = new ObdDataAdapter(context());
		assertEquals(ids[1], db.getDefalutDevice(orgUID).getDeviceId());

		// the list from the home page: both, the one in use checked; choose the other
		click(main, R.id.equ_name_layout);
		Activity list = launch(waitForStart(main));
		LinearLayoutForListView rows = (LinearLayoutForListView) list.findViewById(R.id.wzt_obd_equ_list);
		assertEquals(2, rows.getChildCount());
		int first = text(rows.getChildAt(0), R.id.obd_equ_list_item_text01).contains(ids[0]) ? 0 : 1;
		assertFalse(((CheckBox) rows.getChildAt(first).findViewById(R.id.obd_equ_list_item_checkbox01)).isChecked());
		rows.getChildAt(first).performClick();
		assertEquals(ids[0], db.getDefalutDevice(orgUID).getDeviceId());

		// delete it: gone from the server and the list
		click(main, R.id.equ_name_layout);
		list = launch(waitForStart(main));
		rows = (LinearLayoutForListView) list.findViewById(R.id.wzt_obd_equ_list);
		int row = text(rows.getChildAt(0), R.id.obd_equ_list_item_text01).contains(ids[0]) ? 0 : 1;
		rows.getChildAt(row).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(getString(R.string.delete_obd_success));
		assertNull(ObdMethods.device(backend.state, ids[0]));
		assertEquals(1, rows.getChildCount());
	}

	@Test
	public void loggingInOnACleanInstallBringsTheAccountsDevices() throws Exception {
		String mobile = newMobile();
		String orgUID = registerUser(mobile, "pw123456", "车主" + mobile.substring(7));
		HttpRequestOBDClient.requestAddOBDEqu(orgUID, dongle.deviceId, dongle.address, "我的车");
		OBDHomeActivity home = launch(logIn(mobile, "pw123456", 0));
		ObdDataAdapter db = new ObdDataAdapter(context());
		waitFor("the account's device", () -> db.getDefalutDevice(orgUID) != null);
		assertEquals(dongle.address, db.getDefalutDevice(orgUID).getBtAddr());
		OBDMainActivity main = openMain(home);
		click(main, R.id.equ_name_layout);
		LinearLayoutForListView rows = (LinearLayoutForListView) launch(waitForStart(main))
				.findViewById(R.id.wzt_obd_equ_list);
		assertEquals(1, rows.getChildCount());
		assertTrue(text(rows.getChildAt(0), R.id.obd_equ_list_item_text01).contains(dongle.deviceId));
	}

	@Test
	public void aDonglePickedInDeviceManagementIsConnected() throws Exception {
		OBDMainActivity main = openMain(logInObd());
		click(main, R.id.obd_add_device);
		Intent manage = waitForStart(main);
		Activity devices = launch(manage);
		click(devices, R.id.obd_add_device);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		chooseDongle(devices);
		assertTrue(devices.isFinishing());
		shadowOf(main).receiveResult(manage, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
		typeDeviceId(dongle.deviceId);
		waitFor("connected", () -> controller().isContected());
		assertEquals(dongle.address, ObdMethods.device(backend.state, dongle.deviceId).getString("blu_address"));
	}

	@Test
	public void aSharedCarReachesTheContactWhoSeesItsPositionUntilItIsRemoved() throws Exception {
		String friend = newMobile();
		registerUser(friend, "pw123456", "朋友" + friend.substring(7));
		ReportSocketServer reports = StubServers.get().reports;
		waitFor("report socket", () -> reports.isBound());
		OBDHomeActivity home = logInObd();
		String mobile = context().getSharedPreferences("www.weizhitong.com", 0).getString("cell", "");
		OBDMainActivity ownerMain = openMain(home);
		connect(ownerMain, dongle.deviceId);
		String carOrg = new ObdDataAdapter(context()).getDefalutDevice(backend.state.user(mobile).orgUID).getDeviceOrgUID();
		// the dongle's link starts the report service before the phone has a fix; once the fix
		// comes, the service sends the phone's position as the car's
		startReportService(mobile);
		setMyLocation(22.5431, 113.9345);
		idleFor(60000);
		waitFor("reported", () -> backend.state.positions.containsKey(mobile));
		click(home, R.id.circle_share);
		Activity share = launch(waitForStart(home));
		ListView shared = (ListView) share.findViewById(R.id.list);
		// the first page has loaded (no shares yet: the list is hidden) before the user adds one
		waitFor("loaded", () -> shared.getVisibility() == View.GONE);
		type(share, R.id.search, friend);
		click(share, R.id.search_button);
		waitForToast(getString(R.string.just_add_success));
		assertRowsChangeOnlyOnTheUiThread(shared);
		waitFor("listed", () -> rows(shared) == 1);
		assertEquals("朋友" + friend.substring(7), text(row(shared, 0), R.id.list_item_text01));
		// the owner's car stands where the phone reported
		assertEquals(22.5431, carOnMap(ownerMain), 1e-5);

		// the friend picks the received car and sees where it is
		Intent friendHome = logIn(friend, "pw123456", 0);
		OBDMainActivity main = openMain(launch(friendHome));
		click(main, R.id.equ_name_layout);
		Activity list = launch(waitForStart(main));
		click(list, R.id.share_obd_layout);
		Activity received = launch(waitForStart(list));
		ListView rl = (ListView) received.findViewById(R.id.list);
		waitFor("received", () -> rows(rl) == 1);
		View car = row(rl, 0);
		assertTrue(text(car, R.id.obd_equ_list_item_text01).startsWith("车主"));
		car.performClick();
		String friendOrg = backend.state.user(friend).orgUID;
		ObdDevice current = new ObdDataAdapter(context()).getDefalutDevice(friendOrg);
		assertEquals(dongle.deviceId, current.getDeviceId());
		assertEquals(1, current.getIsShare());
		assertEquals(carOrg, current.getDeviceOrgUID());
		assertEquals(22.5431, carOnMap(main), 1e-5);

		// the owner removes the share: the friend receives nothing any more
		shared.getOnItemLongClickListener().onItemLongClick(shared, null, shared.getHeaderViewsCount(), 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("removed", () -> backend.state.table(ObdShareMethods.SHARES).stream()
				.noneMatch(r -> r.optString("target_orgUID").equals(friendOrg)));
		Activity again = launch(new Intent(context(), com.eldatro.activity.obd.ReceivedOBDShareActivity.class));
		ListView rl2 = (ListView) again.findViewById(R.id.list);
		waitFor("nothing received", () -> rl2.getVisibility() == View.GONE);

		// the phone stays put: a heartbeat and no new position; it moves: the next report moves the car
		int positions = backend.state.table("positions").size();
		int beats = reports.heartbeats(mobile);
		idleFor(60000);
		waitFor("heartbeat", () -> reports.heartbeats(mobile) > beats);
		assertEquals(positions, backend.state.table("positions").size());
		setMyLocation(22.6012, 113.9871);
		idleFor(60000);
		waitFor("moved", () -> backend.state.table("positions").size() > positions);
		assertEquals(22.6012, carOnMap(ownerMain), 1e-5);
	}

	/** The car position item: the latitude of the car on the monitor's map. */
	private static double carOnMap(OBDMainActivity main) throws Exception {
		click(main, R.id.vehicle_location);
		VehicleMonitorActivity monitor = launch(waitForStart(main));
		MapView map = (MapView) ((RealtimeTrackFragment) monitor.getSupportFragmentManager()
				.findFragmentById(R.id.container)).getView().findViewById(R.id.mapView);
		waitFor("the car on the map", () -> map.getOverlays().stream().anyMatch(
				o -> o instanceof VehicleOverlay && ((VehicleOverlay) o).size() > 0));
		VehicleOverlay o = (VehicleOverlay) map.getOverlays().stream().filter(v -> v instanceof VehicleOverlay)
				.findFirst().get();
		return o.getAllItem().get(0).getPoint().getLatitudeE6() / 1e6;
	}

	@Test
	public void theAddScreenFindsTheAccountByNumberAndSharesTheCarWithIt() throws Exception {
		String friend = newMobile();
		registerUser(friend, "pw123456", "朋友" + friend.substring(7));
		OBDHomeActivity home = logInObd();
		connect(openMain(home), dongle.deviceId);
		click(home, R.id.circle_share);
		Activity share = launch(waitForStart(home));
		click(share, R.id.obd_add);
		Intent it = waitForStart(share);
		Activity add = launch(it);
		type(add, R.id.search, newMobile());
		click(add, R.id.search_button);
		waitForToast(getString(R.string.not_wzq_user));
		type(add, R.id.search, friend);
		click(add, R.id.search_button);
		waitFor("found", () -> add.findViewById(R.id.wzt_contact_search_info).getVisibility() == View.VISIBLE);
		assertEquals("朋友" + friend.substring(7), text(add, R.id.wzt_contacts_name));
		click(add, R.id.wzt_contact_search_info);
		waitForToast(getString(R.string.just_add_success));
		shadowOf(share).receiveResult(it, shadowOf(add).getResultCode(), null);
		ListView shared = (ListView) share.findViewById(R.id.list);
		waitFor("listed", () -> rows(shared) == 1);
	}

	@Test
	public void feedbackIsSentAndAnEmptyOneRefused() throws Exception {
		OBDMainActivity main = openMain(logInObd());
		click(main, R.id.wzt_more_obd_feedback);
		Activity f = launch(waitForStart(main));
		View edit = f.findViewById(R.id.feedback_edit);
		// the user types in the text field: it has the focus that the screen hides the keyboard of
		shadowOf(f).setCurrentFocus(edit);
		click(f, R.id.feedback_button);
		assertEquals(getString(R.string.feedback_cannot_null), ShadowToast.getTextOfLatestToast());
		type(f, R.id.feedback_edit, "希望增加胎压提醒");
		click(f, R.id.feedback_button);
		waitForToast(getString(R.string.feedback_success));
		assertTrue(f.isFinishing());
		assertTrue(backend.state.table(ObdDeviceMethods.OPINIONS).stream()
				.anyMatch(r -> r.optString("opinion").equals("希望增加胎压提醒")));
	}

	/** Opens a car-setting picker from its row, taps the choice and hands its answer back. */
	/** Device management: "add OBD device", then "GPS OBD" in its menu. */
	private Activity openAdd(Activity devices) throws Exception {
		click(devices, R.id.obd_add_device);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(1);
		return launch(waitForStart(devices));
	}

	/** Rows of a list with a header and footer (pull-to-refresh lists). */
	private static int rows(ListView list) {
		return list.getAdapter() == null ? 0
				: list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static View row(ListView list, int i) {
		int p = list.getHeaderViewsCount() + i;
		return list.getAdapter().getView(p, null, list);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
