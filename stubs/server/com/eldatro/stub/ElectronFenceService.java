// The backend stand-in's ElectronFenceService: addElectronFence, getElectronFence, openOrCloseEF,
// getCarAlarmList, userAlarmList, removeAlarmList. A fence (table "fences") is a circle that a user
// (target_orgUID) sets on a device (orgUID). While it is open, every position the device reports
// (table "positions", filled by the location-report socket stand-in) is checked against it in the order
// received; a position outside the circle after one inside it (or the first one checked) raises a
// fence-exit alarm (table "vehicle_alarms").
package com.eldatro.stub;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

public class ElectronFenceService {

	/** The alarm type text of a fence exit. */
	public static final String FENCE_EXIT = "越界报警";

	static void install(StubBackend b) {
		State s = b.state;
		b.register("ElectronFenceService", "addElectronFence", p -> {
			String device = p.optString("orgUID"), target = p.optString("target_orgUID");
			if (device.isEmpty() || target.isEmpty()) {
				return failResult("设备不存在");
			}
			int radius = p.optInt("radius");
			if (radius <= 0) {
				return failResult("围栏半径无效");
			}
			JSONObject fence = fence(s, device, target);
			if (fence == null) {
				fence = new JSONObject().put("id", s.nextId()).put("orgUID", device)
						.put("target_orgUID", target).put("enable", 0);
				s.table("fences").add(fence);
			}
			fence.put("latitude", p.optDouble("latitude")).put("longitude", p.optDouble("longitude"))
					.put("radius", radius);
			// a moved circle is checked afresh from the next reported position
			fence.put("checked", positions(s, device).size()).remove("outside");
			return StubBackend.ok(new JSONObject().put("id", fence.getInt("id")));
		});
		b.register("ElectronFenceService", "getElectronFence", p -> {
			JSONObject fence = fence(s, p.optString("orgUID"), p.optString("target_orgUID"));
			if (fence == null) {
				return failResult("尚未设置电子围栏");
			}
			return StubBackend.ok(new JSONObject().put("enable", fence.getInt("enable"))
					.put("latitude", fence.getDouble("latitude"))
					.put("longitude", fence.getDouble("longitude"))
					.put("radius", fence.getInt("radius")));
		});
		b.register("ElectronFenceService", "openOrCloseEF", p -> {
			String device = p.optString("orgUID");
			JSONObject fence = fence(s, device, p.optString("target_orgUID"));
			if (fence == null) {
				return failResult("请先保存电子围栏");
			}
			check(s);
			int enable = p.optInt("enable") == 1 ? 1 : 0;
			if (enable == 1 && fence.getInt("enable") == 0) {
				// only positions reported after opening count
				fence.put("checked", positions(s, device).size()).remove("outside");
			}
			fence.put("enable", enable);
			return StubBackend.ok(new JSONObject().put("enable", enable));
		});
		b.register("ElectronFenceService", "getCarAlarmList", p -> {
			String device = p.optString("orgUID"), target = p.optString("target_orgUID");
			return alarms(s, p, a -> a.optString("orgUID").equals(device)
					&& a.optString("target_orgUID").equals(target));
		});
		b.register("ElectronFenceService", "userAlarmList", p -> {
			String target = p.optString("target_orgUID");
			return alarms(s, p, a -> a.optString("target_orgUID").equals(target));
		});
		b.register("ElectronFenceService", "removeAlarmList", p -> {
			check(s);
			for (JSONObject a : s.table("vehicle_alarms")) {
				if (a.getInt("id") == p.optInt("id") && a.optString("orgUID").equals(p.optString("orgUID"))
						&& a.optString("target_orgUID").equals(p.optString("target_orgUID"))) {
					s.table("vehicle_alarms").remove(a);
					return StubBackend.ok(new JSONObject());
				}
			}
			return StubBackend.fail("报警记录不存在");
		});
	}

	/** A failure whose text is in "result", where these screens read it (and in "desc"). */
	private static JSONObject failResult(String text) throws Exception {
		return StubBackend.fail(text).put("result", text);
	}

	private static JSONObject fence(State s, String device, String target) {
		for (JSONObject f : s.table("fences")) {
			if (f.optString("orgUID").equals(device) && f.optString("target_orgUID").equals(target)) {
				return f;
			}
		}
		return null;
	}

	/** One page (offset first, end rows) of the matching alarms, newest first, with the total. */
	private static JSONObject alarms(State s, JSONObject p, Predicate<JSONObject> match) throws Exception {
		check(s);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject a : s.table("vehicle_alarms")) {
			if (match.test(a)) {
				rows.add(0, a);
			}
		}
		int first = Math.max(0, p.optInt("first")), count = p.optInt("end");
		JSONArray list = new JSONArray();
		for (int i = first; i < rows.size() && i < first + count; i++) {
			list.put(rows.get(i));
		}
		return StubBackend.ok(new JSONObject().put("sum", rows.size()).put("list", list));
	}

	/** Checks the positions that open fences have not seen yet and raises the exit alarms. */
	static void check(State s) throws Exception {
		for (JSONObject f : s.table("fences")) {
			if (f.getInt("enable") != 1) {
				continue;
			}
			List<JSONObject> pos = positions(s, f.getString("orgUID"));
			for (int i = f.optInt("checked"); i < pos.size(); i++) {
				JSONObject p = pos.get(i);
				double lat = p.optDouble("lat"), lon = p.optDouble("lng");
				boolean outside = distance(f.getDouble("latitude"), f.getDouble("longitude"), lat, lon) > f
						.getInt("radius");
				if (outside && !f.optBoolean("outside", false)) {
					String time = time(p);
					s.table("vehicle_alarms").add(new JSONObject().put("id", s.nextId())
							.put("orgUID", f.getString("orgUID")).put("target_orgUID", f.getString("target_orgUID"))
							.put("device_name", deviceName(s, f.getString("orgUID")))
							.put("decice_type", deviceType(s, f.getString("orgUID")))
							.put("alarmType", FENCE_EXIT).put("alarmtime", time).put("pointtime", time)
							.put("latitude", lat).put("longitude", lon));
				}
				f.put("outside", outside);
			}
			f.put("checked", pos.size());
		}
	}

	/**
	 * The positions a device (or user) reported, in the order received: the rows of the table
	 * "positions" of its account (a device's SIM, a user's mobile).
	 */
	static List<JSONObject> positions(State s, String orgUID) {
		JSONObject e = equipment(s, orgUID);
		State.User u = s.userByOrgUID(orgUID);
		String account = e != null ? e.optString("MOBILE") : u != null ? u.mobile : null;
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject p : s.table("positions")) {
			if (orgUID.equals(p.optString("orgUID")) || p.optString("mobile").equals(account)) {
				rows.add(p);
			}
		}
		return rows;
	}

	private static String time(JSONObject p) {
		String t = p.optString("time");
		return t.isEmpty() ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) : t;
	}

	/** The name the device is known by: its equipment row, or the user's name. */
	private static String deviceName(State s, String orgUID) {
		JSONObject e = equipment(s, orgUID);
		if (e != null) {
			return e.optString("NAME");
		}
		State.User u = s.userByOrgUID(orgUID);
		return u == null ? orgUID : u.name;
	}

	private static String deviceType(State s, String orgUID) {
		JSONObject e = equipment(s, orgUID);
		return e == null ? "" : e.optString("device_type");
	}

	private static JSONObject equipment(State s, String orgUID) {
		for (JSONObject e : s.table("equipment")) {
			if (orgUID.equals(e.optString("ORGUID"))) {
				return e;
			}
		}
		return null;
	}

	/** Metres between two points (haversine on a sphere of the earth's mean radius). */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double r = 6371008.8, dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * r * Math.asin(Math.sqrt(a));
	}
}
