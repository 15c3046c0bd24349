// The backend stand-in's OBDService methods (OBD devices of a user, the user's OBD use, the
// device's realtime report, fault codes and logs), answered from State tables that the app's own
// requests (and the devices' own reports) fill. More OBD methods are added here with one
// b.register(...) each; the tables are named by the constants below.
package com.eldatro.stub;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ObdMethods {
	/** OBD devices: IMEI, blu_address, NAME, ORGUID (the device's own), orgUID (its user), type, settings. */
	public static final String DEVICES = "obd_devices";
	/** Users who use OBD mode: orgUID. */
	public static final String USERS = "obd_users";
	/** The latest realtime report of each device: IMEI plus the obdRealTime fields. */
	public static final String REALTIME = "obd_realtime";
	/** Fault codes sent by the app: phoneTime, deviceId, faultCode. */
	public static final String FAULTS = "obd_faults";
	/** The app's web logs: account, deviceid, log. */
	public static final String LOGS = "obd_logs";

	static void install(StubBackend b) {
		State s = b.state;
		b.register("OBDService", "addOBDUseDevice", p -> {
			String imei = p.optString("IMEI");
			String orgUID = p.optString("orgUID");
			JSONObject d = device(s, imei);
			JSONObject r = new JSONObject();
			if (d != null && !orgUID.equals(d.optString("orgUID"))) {
				return StubBackend.ok(r.put("addOBD", "4"));
			}
			String added = "3";
			if (d == null) {
				d = new JSONObject().put("IMEI", imei).put("ORGUID", "obd" + s.nextId()).put("orgUID", orgUID)
						.put("type", "1").put("car_drand_id", "").put("carmodel_id", "").put("carshop_id", "")
						.put("mai_distance", "").put("start_time", "").put("displacement", "").put("grade", "");
				s.table(DEVICES).add(d);
				added = "1";
			}
			d.put("blu_address", p.optString("blu_address")).put("NAME", p.optString("obd_name"));
			return StubBackend.ok(r.put("addOBD", added).put("orguid", d.getString("ORGUID")));
		});
		b.register("OBDService", "getOBDList", p -> {
			JSONArray list = new JSONArray();
			for (JSONObject d : s.table(DEVICES)) {
				if (d.optString("orgUID").equals(p.optString("orgUID"))) {
					list.put(d);
				}
			}
			return StubBackend.ok(new JSONObject().put("getOBDList", list.length() > 0 ? "1" : "0").put("list", list));
		});
		b.register("OBDService", "setUseOBD", p -> {
			String orgUID = p.optString("orgUID");
			if (s.userByOrgUID(orgUID) == null) {
				return StubBackend.ok(new JSONObject().put("setUseOBD", "0"));
			}
			if (row(s.table(USERS), "orgUID", orgUID) == null) {
				s.table(USERS).add(new JSONObject().put("orgUID", orgUID));
			}
			return StubBackend.ok(new JSONObject().put("setUseOBD", "1"));
		});
		b.register("OBDService", "obdRealTime", p -> {
			JSONArray result = new JSONArray();
			JSONObject r = row(s.table(REALTIME), "IMEI", p.optString("IMEI"));
			if (r != null) {
				result.put(r);
			}
			return new JSONObject().put("code", 2).put("result", result);
		});
		b.register("OBDService", "addObdRealFault", p -> {
			JSONArray list = p.optJSONArray("list");
			for (int i = 0; list != null && i < list.length(); i++) {
				s.table(FAULTS).add(list.getJSONObject(i));
			}
			return StubBackend.ok(new JSONObject().put("addObdRealFault", 1));
		});
		b.register("OBDService", "addLogs", p -> {
			s.table(LOGS).add(new JSONObject().put("account", p.optString("account"))
					.put("deviceid", p.optString("deviceid")).put("log", p.optString("log")));
			return StubBackend.ok(new JSONObject().put("addLogs", "1"));
		});
	}

	/** The device with this IMEI, or null. */
	public static JSONObject device(State s, String imei) {
		return row(s.table(DEVICES), "IMEI", imei);
	}

	/** A device's own network report of its readings (what a GPS+OBD device sends to the server). */
	public static void report(StubBackend b, ObdDongle d) throws Exception {
		synchronized (b.state) {
			List<JSONObject> rows = b.state.table(REALTIME);
			JSONObject r = row(rows, "IMEI", d.deviceId);
			if (r == null) {
				r = new JSONObject().put("IMEI", d.deviceId);
				rows.add(r);
			}
			r.put("update_datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
					.put("vss", String.valueOf((int) d.speed)).put("rpm", String.valueOf(d.rpm))
					.put("ins_fuel", String.format("%.1f", d.instantFuel)).put("ect", String.valueOf((int) d.coolant))
					.put("voltage", String.format("%.1f", d.bat)).put("fli", String.valueOf((int) d.percentFuel))
					.put("engine_load", String.valueOf((int) d.load))
					.put("thropos", String.valueOf((int) Math.min(100, d.load + d.speed / 4)))
					.put("air_flow", String.format("%.2f", d.rpm * d.load / 4000))
					.put("intake_pressure", String.valueOf((int) (35 + d.load / 2)))
					.put("air_temp", String.valueOf((int) (d.ambient + 15))).put("fuel_pressure", "300");
		}
	}

	static JSONObject row(List<JSONObject> rows, String key, String value) {
		for (JSONObject r : rows) {
			if (value != null && value.equals(r.optString(key))) {
				return r;
			}
		}
		return null;
	}
}
