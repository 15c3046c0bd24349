// The backend stand-in's OBDService trip methods: the trip records the app syncs up from its local
// database (addCarFuel) and reads back by time (getCarFuelByTime, getCarFuel, getObdRec), the
// current trip it pushes (addActualtimeCarFuel) and reads back (getObdTrip), and the server time
// (getDatetime). A Bluetooth OBD device has no GPS of its own: its track (SearchService
// getUserTrack with the device's ORGUID) is the positions its user's phone reported.
package com.eldatro.stub;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ObdTripMethods {
	/** Trip records synced by the app: the fields of its upload (deviceId, mobileTime, distance, ...). */
	public static final String TRIPS = "obd_trips";
	/** The current trip of each device, as last pushed: deviceId, mobileTime, distance, fuel, ... */
	public static final String CURRENT = "obd_current_trips";

	static void install(StubBackend b) {
		final State s = b.state;
		b.register("OBDService", "addCarFuel", p -> {
			JSONArray list = p.optJSONArray("list");
			if (list == null) {
				return StubBackend.fail("没有数据");
			}
			for (int i = 0; i < list.length(); i++) {
				JSONObject r = list.getJSONObject(i);
				if (r.optString("deviceId").isEmpty() || r.optLong("mobileTime") == 0) {
					return StubBackend.ok(new JSONObject().put("addCarFuel", 0));
				}
			}
			for (int i = 0; i < list.length(); i++) {
				JSONObject r = list.getJSONObject(i);
				// a record sent again (its upload was not confirmed) replaces the first copy
				JSONObject old = trip(s, r.getString("deviceId"), r.getLong("mobileTime"));
				if (old != null) {
					s.table(TRIPS).remove(old);
				}
				s.table(TRIPS).add(r);
			}
			return StubBackend.ok(new JSONObject().put("addCarFuel", 1));
		});
		b.register("OBDService", "getCarFuelByTime", p -> StubBackend.ok(new JSONObject().put("list",
				trips(s, p.optString("deviceId"), p.optLong("firstTime"), p.optLong("endTime")))));
		b.register("OBDService", "getCarFuel", p -> StubBackend.ok(new JSONObject().put("list",
				trips(s, p.optString("deviceId"), p.optLong("mobileTime") + 1, Long.MAX_VALUE))));
		b.register("OBDService", "getObdRec", p -> StubBackend.ok(new JSONObject().put("list",
				trips(s, p.optString("IMEI"), 0, Long.MAX_VALUE))));
		b.register("OBDService", "addActualtimeCarFuel", p -> {
			String deviceId = p.optString("deviceId");
			if (deviceId.isEmpty()) {
				return StubBackend.ok(new JSONObject().put("addActualtimeCarFuel", 0));
			}
			JSONObject old = ObdMethods.row(s.table(CURRENT), "deviceId", deviceId);
			if (old != null) {
				s.table(CURRENT).remove(old);
			}
			s.table(CURRENT).add(p);
			return StubBackend.ok(new JSONObject().put("addActualtimeCarFuel", 1));
		});
		b.register("OBDService", "getObdTrip", p -> {
			JSONArray list = new JSONArray();
			JSONObject t = ObdMethods.row(s.table(CURRENT), "deviceId", p.optString("IMEI"));
			if (t != null) {
				list.put(new JSONObject().put("IMEI", t.getString("deviceId"))
						.put("update_datetime", time(t.getLong("mobileTime")))
						.put("mileage", t.optDouble("distance")).put("cur_fuel", t.optDouble("fuel"))
						.put("avg_fuel", t.optDouble("avgfuel")).put("trip_time", t.optLong("tripTime"))
						.put("idle_time", t.optLong("idleTime")).put("stop_time", t.optLong("stopTime"))
						.put("Long_term_fuel", t.optDouble("fuelCorrection"))
						.put("calc_Fuel", t.optInt("calculateType")));
			}
			return StubBackend.ok(new JSONObject().put("list", list));
		});
		b.register("OBDService", "getDatetime",
				p -> StubBackend.ok(new JSONObject().put("datetime", time(System.currentTimeMillis()))));

		// an OBD device's track: the positions of the phone of the user it belongs to
		final StubBackend.Method track = b.method("SearchService", "getUserTrack");
		if (track != null) {
			b.register("SearchService", "getUserTrack", p -> {
				JSONObject d = ObdMethods.row(s.table(ObdMethods.DEVICES), "ORGUID", p.optString("target_orgUID"));
				if (d != null) {
					p.put("target_orgUID", d.optString("orgUID"));
				}
				return track.call(p);
			});
		}
	}

	/** The device's synced records with firstTime <= mobileTime <= endTime, oldest first. */
	static JSONArray trips(State s, String deviceId, long firstTime, long endTime) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject r : s.table(TRIPS)) {
			long t = r.optLong("mobileTime");
			if (deviceId.equals(r.optString("deviceId")) && t >= firstTime && t <= endTime) {
				rows.add(r);
			}
		}
		rows.sort((x, y) -> Long.compare(x.optLong("mobileTime"), y.optLong("mobileTime")));
		JSONArray list = new JSONArray();
		for (JSONObject r : rows) {
			list.put(r);
		}
		return list;
	}

	/** The device's synced record of a time, or null. */
	public static JSONObject trip(State s, String deviceId, long mobileTime) {
		for (JSONObject r : s.table(TRIPS)) {
			if (deviceId.equals(r.optString("deviceId")) && r.optLong("mobileTime") == mobileTime) {
				return r;
			}
		}
		return null;
	}

	private static String time(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}
}
