// The backend stand-in's OBDShareService: a user shares an OBD car with another account (table
// "obd_shares": id, orgUID (who shares), IMEI, username (the car's name as shared), target_orgUID,
// target_username, update_datetime), lists what they shared (getShare) and what they received
// (receiveOBDShareAll: the car's device row, its owner's name as NAME, and dcbDeviceId, the org
// whose location reports place the car: the owner's phone for a Bluetooth OBD, the device itself
// for a GPS+OBD one), searches them (receiveOBDShareSeek) and ends a share (deleteShare).
// "first"/"end" are the first and last index of the page.
package com.eldatro.stub;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ObdShareMethods {
	public static final String SHARES = "obd_shares";

	static void install(StubBackend b) {
		State s = b.state;
		b.register("OBDShareService", "addShare", p -> {
			JSONObject d = ObdMethods.device(s, p.optString("imei"));
			if (d == null || !d.optString("orgUID").equals(p.optString("orgUID"))) {
				return refuse("没有这个OBD设备");
			}
			if (s.userByOrgUID(p.optString("target_orgUID")) == null) {
				return refuse("对方还不是微知圈用户");
			}
			for (JSONObject r : s.table(SHARES)) {
				if (r.optString("IMEI").equals(p.optString("imei"))
						&& r.optString("target_orgUID").equals(p.optString("target_orgUID"))) {
					return refuse("已经共享给该用户了");
				}
			}
			s.table(SHARES).add(new JSONObject().put("id", s.nextId()).put("orgUID", p.optString("orgUID"))
					.put("IMEI", p.optString("imei")).put("username", p.optString("username"))
					.put("target_orgUID", p.optString("target_orgUID"))
					.put("target_username", p.optString("target_username"))
					.put("update_datetime", p.optString("update_datetime")));
			return StubBackend.ok(new JSONObject().put("addShare", "1"));
		});
		b.register("OBDShareService", "getShare", p -> {
			List<JSONObject> mine = new ArrayList<JSONObject>();
			for (JSONObject r : s.table(SHARES)) {
				if (r.optString("orgUID").equals(p.optString("orgUID"))) {
					mine.add(r);
				}
			}
			return page(mine, p);
		});
		b.register("OBDShareService", "receiveOBDShareAll", p -> {
			List<JSONObject> received = new ArrayList<JSONObject>();
			for (JSONObject r : s.table(SHARES)) {
				if (r.optString("target_orgUID").equals(p.optString("orgUID"))) {
					received.add(received(s, r));
				}
			}
			return page(received, p);
		});
		b.register("OBDShareService", "receiveOBDShareSeek", p -> {
			String me = p.optString("orgUID");
			JSONArray found = new JSONArray();
			for (JSONObject r : s.table(SHARES)) {
				JSONObject row = received(s, r);
				if (r.optString("target_orgUID").equals(me) && p.has("username")
						&& (row.optString("NAME") + row.optString("username")).contains(p.optString("username"))
						|| r.optString("orgUID").equals(me) && p.has("target_username")
								&& r.optString("target_username").contains(p.optString("target_username"))) {
					found.put(row);
				}
			}
			return StubBackend.ok(new JSONObject().put("sum", found.length()).put("result", found));
		});
		b.register("OBDShareService", "deleteShare", p -> {
			JSONObject r = ObdMethods.row(s.table(SHARES), "id", p.optString("id"));
			if (r == null) {
				return StubBackend.fail("共享记录不存在");
			}
			s.table(SHARES).remove(r);
			return StubBackend.ok(new JSONObject().put("deleteShare", "1"));
		});
	}

	/** The app reads a refused share's reason under "result". */
	private static JSONObject refuse(String why) throws Exception {
		return new JSONObject().put("code", 4).put("result", why).put("desc", why);
	}

	/** A share as its receiver sees it: the share, the car's device row and its owner. */
	private static JSONObject received(State s, JSONObject share) throws Exception {
		JSONObject r = new JSONObject(share.toString());
		JSONObject d = ObdMethods.device(s, share.optString("IMEI"));
		State.User owner = s.userByOrgUID(share.optString("orgUID"));
		for (String key : new String[] { "ORGUID", "blu_address", "car_drand_id", "carmodel_id", "carshop_id",
				"mai_distance", "start_time", "displacement", "grade", "type" }) {
			r.put(key, d == null ? "" : d.optString(key));
		}
		r.put("NAME", owner == null ? "" : owner.name);
		r.put("dcbDeviceId", d != null && "2".equals(d.optString("type")) ? d.optString("ORGUID")
				: share.optString("orgUID"));
		return r;
	}

	private static JSONObject page(List<JSONObject> rows, JSONObject p) throws Exception {
		int first = Integer.parseInt(p.optString("first", "0"));
		int end = Integer.parseInt(p.optString("end", String.valueOf(rows.size())));
		JSONArray page = new JSONArray();
		for (int i = first; i <= end && i < rows.size(); i++) {
			page.put(rows.get(i));
		}
		return StubBackend.ok(new JSONObject().put("sum", rows.size()).put("result", page));
	}
}
