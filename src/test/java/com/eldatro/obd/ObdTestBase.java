package com.eldatro.obd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.eldatro.AppTestBase;
import com.eldatro.R;
import com.eldatro.activity.obd.DeviceListActivity;
import com.eldatro.activity.obd.OBDHomeActivity;
import com.eldatro.activity.obd.OBDMainActivity;
import com.eldatro.obd.bluetooth.ObdController;
import com.eldatro.service.TestService;
import com.eldatro.stub.ObdDongle;
import com.eldatro.stub.StubServers;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

/** OBD mode: a user logged in in OBD mode, the dongle stand-in switched on, a fresh ObdController. */
public abstract class ObdTestBase extends AppTestBase {
	protected ObdDongle dongle;
	/** The report service a test started; stopped after the test, which frees its static socket. */
	private ServiceController<TestService> reportService;

	@Before
	public void startDongle() throws Exception {
		resetController();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		dongle = newDongle(serial("A02"));
	}

	private static int nextSerial = 0;

	/** A device ID not used before in this run (the backend stand-in keeps devices across tests). */
	protected static String serial(String prefix) {
		return prefix + String.format("%08d", (System.nanoTime() / 1000 % 1000000) * 100 + nextSerial++ % 100);
	}

	protected ObdDongle newDongle(String deviceId) {
		if (dongle != null) {
			dongle.stop();
		}
		return new ObdDongle("GARRIVIK-OBD", "00:11:22:33:44:55", deviceId).start();
	}

	@After
	public void stopDongle() throws Exception {
		if (reportService != null) {
			reportService.destroy();
		}
		ObdController c = ObdController.getObdController(context());
		c.setHandler(null);
		if (c.obd != null) {
			c.stopObdService();
		}
		dongle.stop();
		resetController();
	}

	/** The controller is a process-wide singleton holding its first context: each test starts a new one. */
	private static void resetController() throws Exception {
		Field f = ObdController.class.getDeclaredField("obdController");
		f.setAccessible(true);
		f.set(null, null);
	}

	protected static ObdController controller() {
		return ObdController.getObdController(context());
	}

	/** Registers and logs in in OBD mode; returns the OBD home screen. */
	protected OBDHomeActivity logInObd() throws Exception {
		String mobile = newMobile();
		registerUser(mobile, "pw123456", "车主" + mobile.substring(7));
		Intent home = logIn(mobile, "pw123456", 0);
		assertEquals(OBDHomeActivity.class.getName(), home.getComponent().getClassName());
		return launch(home);
	}

	/** From the OBD home, the monitor button opens the OBD main screen. */
	protected OBDMainActivity openMain(OBDHomeActivity home) throws Exception {
		click(home, R.id.circle_monitor);
		return launch(waitForStart(home));
	}

	/** Picks the dongle in the Bluetooth device list, as the home page's pairing item does. */
	protected void pickDongle(OBDMainActivity main) throws Exception {
		main.OpenDevicesList();
		chooseDongle(main);
	}

	/** Chooses the dongle in the Bluetooth device list that the screen opened, and hands it the result. */
	protected void chooseDongle(Activity from) throws Exception {
		Intent listIntent = waitForStart(from);
		assertEquals(DeviceListActivity.class.getName(), listIntent.getComponent().getClassName());
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, listIntent).setup().get();
		ListView devices = (ListView) list.findViewById(R.id.new_devices);
		waitFor("dongle found", () -> devices.getAdapter().getCount() > 0);
		shadowOf(devices).populateItems();
		devices.getChildAt(0).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		shadowOf(from).receiveResult(listIntent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
	}

	/** Picks a choice in the popup list that a car-settings row opens. */
	protected void pick(Activity setting, int rowId, String choice) throws Exception {
		click(setting, rowId);
		Intent it = waitForStart(setting);
		Activity popup = launch(it);
		ListView lv = (ListView) popup.findViewById(R.id.listView);
		ListAdapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (choice.equals(a.getItem(i))) {
				lv.performItemClick(null, i, i);
			}
		}
		assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());
		shadowOf(setting).receiveResult(it, Activity.RESULT_OK, shadowOf(popup).getResultIntent());
	}

	/** Picks the dongle, types its device ID in the app's dialog and waits until realtime data comes. */
	protected void connect(OBDMainActivity main, String deviceId) throws Exception {
		pickDongle(main);
		typeDeviceId(deviceId);
		waitFor("realtime data", () -> controller().isContected() && controller().obd.getTrip() != null);
	}

	/** Types the device ID in the dialog that a new dongle brings up. */
	protected static void typeDeviceId(String id) {
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(input).getView()).setText(id);
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	protected static String getString(int id) {
		return context().getString(id);
	}

	/**
	 * Runs the report service that the dongle's link started, as the system would: it registers
	 * the account on the report socket, then ticks each minute.
	 */
	protected void startReportService(String mobile) throws Exception {
		reportService = Robolectric.buildService(TestService.class, startedService(TestService.class)).create();
		waitFor("registered", () -> StubServers.get().reports.isRegistered(mobile));
		reportService.startCommand(0, 1);
	}
}
