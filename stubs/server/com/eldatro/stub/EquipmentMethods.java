// The backend stand-in's SettingService methods for equipment (devices): add, list, update and
// delete devices, bind a device to an account and unbind it, device details, who a device is
// shared with, and the position rights of a device or a person (getWZTRights); also sharing itself
// (manageRight2) and ending a share (deleteRight) when no other service class answers them.
// A device number is a 15-digit IMEI; adding any other number answers "no such device".
//
// Table "equipment": one row per device: ORGUID (the device's own org id), IMEI, MOBILE (its SIM),
// NAME, sort_key, device_type, autograph, owner (the mobile of the account that added it),
// bundle_orguid / bundle_mobile / bundle_name (the account it is bound to, absent when unbound).
// Table "rights": one row per share, as manageRight2 receives it: id, orgUID (who shares: a person
// or a device), target_orgUID, mobile, rights_diary, rights_position, rights_track,
// position_validate, username, target_username, type.
// Positions come from State.positions (filled by the location-report socket), by SIM or mobile.
package com.eldatro.stub;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class EquipmentMethods {

	static void install(StubBackend b) {
		State s = b.state;
		b.register("SettingService", "addEquipment", p -> {
			JSONObject r = new JSONObject();
			String imei = p.optString("IMEINO");
			String sim = p.optString("SIM");
			String name = p.optString("name");
			String owner = p.optString("mobile");
			if (s.user(owner) == null) {
				return StubBackend.ok(r.put("addEqu", "0"));
			}
			// A device number is the 15-digit IMEI of the handset module.
			if (!imei.matches("\\d{15}")) {
				return StubBackend.ok(r.put("addEqu", "3"));
			}
			for (JSONObject d : s.table("equipment")) {
				if (d.getString("IMEI").equals(imei)) {
					return StubBackend.ok(r.put("addEqu", "8"));
				}
			}
			if (s.user(sim) != null || bySim(s, sim) != null) {
				return StubBackend.ok(r.put("addEqu", "2"));
			}
			for (JSONObject d : s.table("equipment")) {
				if (d.getString("owner").equals(owner) && d.getString("NAME").equals(name)) {
					return StubBackend.ok(r.put("addEqu", "5"));
				}
			}
			s.table("equipment").add(new JSONObject().put("ORGUID", String.valueOf(s.nextId()))
					.put("IMEI", imei).put("MOBILE", sim).put("NAME", name)
					.put("sort_key", p.optString("sort_key")).put("device_type", "001")
					.put("autograph", "").put("owner", owner));
			return StubBackend.ok(r.put("addEqu", "1"));
		});
		// updateAE: 1 changed, 0 the owner has another device of that name, 7 the SIM is taken,
		// 8 no such device
		b.register("SettingService", "updateAddEquipment", p -> {
			JSONObject d = byOrgUID(s, p.optString("orguid"));
			if (d == null) {
				return StubBackend.ok(new JSONObject().put("updateAE", "8"));
			}
			String name = p.optString("name", d.getString("NAME"));
			String sim = p.optString("SIM", d.getString("MOBILE"));
			for (JSONObject other : owned(s, d.getString("owner"))) {
				if (other != d && other.getString("NAME").equals(name)) {
					return StubBackend.ok(new JSONObject().put("updateAE", "0"));
				}
			}
			JSONObject other = bySim(s, sim);
			if ((other != null && other != d) || s.user(sim) != null) {
				return StubBackend.ok(new JSONObject().put("updateAE", "7"));
			}
			d.put("NAME", name).put("MOBILE", sim);
			return StubBackend.ok(new JSONObject().put("updateAE", "1"));
		});
		b.register("SettingService", "delAddEquipment", p -> {
			JSONObject d = byOrgUID(s, p.optString("orguid"));
			if (d == null) {
				return StubBackend.ok(new JSONObject().put("delAE", "0"));
			}
			unbind(s, d);
			s.table("equipment").remove(d);
			for (Iterator<JSONObject> it = s.table("rights").iterator(); it.hasNext();) {
				if (d.getString("ORGUID").equals(it.next().optString("orgUID"))) {
					it.remove();
				}
			}
			return StubBackend.ok(new JSONObject().put("delAE", "1"));
		});
		b.register("SettingService", "listAddEquipment", p -> {
			List<JSONObject> mine = owned(s, p.optString("mobile"));
			int rows = p.optInt("rowCount", 20);
			int from = (p.optInt("pageNum", 1) - 1) * rows;
			JSONArray list = new JSONArray();
			for (int i = Math.max(from, 0); i < mine.size() && i < from + rows; i++) {
				JSONObject d = mine.get(i);
				list.put(new JSONObject().put("ORGUID", d.getString("ORGUID")).put("IMEI", d.getString("IMEI"))
						.put("NAME", d.getString("NAME")).put("MOBILE", d.getString("MOBILE"))
						.put("bundle_orguid", d.opt("bundle_orguid") == null ? JSONObject.NULL : d.get("bundle_orguid"))
						.put("bundMobile", d.opt("bundle_mobile") == null ? JSONObject.NULL : d.get("bundle_mobile"))
						.put("bundName", d.opt("bundle_name") == null ? JSONObject.NULL : d.get("bundle_name")));
			}
			return StubBackend.ok(new JSONObject().put("listAE", list.length() > 0 ? "1" : "0")
					.put("total", mine.size()).put("list", list));
		});
		b.register("SettingService", "getListAddEquipment", p -> {
			State.User me = s.userByOrgUID(p.optString("orguid"));
			JSONObject r = new JSONObject();
			JSONObject bound = me == null ? null : boundTo(s, me);
			r.put("bundle_orguid", bound == null ? "" : bound.getString("ORGUID"));
			r.put("name", bound == null ? "" : bound.getString("NAME"));
			List<JSONObject> mine = me == null ? new ArrayList<JSONObject>() : owned(s, me.mobile);
			double lat = parse(p.optString("latitude")), lng = parse(p.optString("longitude"));
			JSONArray list = new JSONArray();
			for (JSONObject d : mine) {
				JSONObject pos = position(s, d);
				Object distance = JSONObject.NULL;
				if (pos != null && (lat != 0 || lng != 0)) {
					distance = String.format("%.2f", km(lat, lng, pos.getDouble("latitude"), pos.getDouble("longitude")));
				}
				list.put(new JSONObject().put("NAME", d.getString("NAME"))
						.put("address", pos == null ? JSONObject.NULL : pos.get("address"))
						.put("autograph", d.getString("autograph")).put("device_type", d.getString("device_type"))
						.put("distance", distance)
						.put("update_datetime", pos == null ? JSONObject.NULL : pos.get("update_datetime"))
						.put("sort_key", d.getString("sort_key")).put("orguid", d.getString("ORGUID"))
						.put("bundle_orguid", d.opt("bundle_orguid") == null ? "" : d.get("bundle_orguid")));
			}
			return StubBackend.ok(r.put("getlist", list.length() > 0 ? "1" : "0").put("total", list.length()).put("list", list));
		});
		b.register("SettingService", "getDeviceDetails", p -> {
			JSONObject d = byOrgUID(s, p.optString("orguid"));
			JSONArray list = new JSONArray();
			if (d != null) {
				list.put(new JSONObject().put("IMEI", d.getString("IMEI")).put("MOBILE", d.getString("MOBILE"))
						.put("bundle_name", d.opt("bundle_name") == null ? JSONObject.NULL : d.get("bundle_name"))
						.put("bundle_mobile", d.opt("bundle_mobile") == null ? JSONObject.NULL : d.get("bundle_mobile")));
			}
			return StubBackend.ok(new JSONObject().put("getDetails", d == null ? "0" : "1").put("list", list));
		});
		b.register("SettingService", "BindingEquipment", p -> {
			JSONObject d = null;
			for (JSONObject e : s.table("equipment")) {
				if (e.getString("IMEI").equals(p.optString("IMEINO"))) {
					d = e;
				}
			}
			if (d == null) {
				return StubBackend.fail("设备号不存在");
			}
			String mobile = p.optString("mobile");
			JSONObject r = new JSONObject();
			if (bySim(s, mobile) != null) {
				return StubBackend.ok(r.put("BindEqu", "5"));
			}
			State.User u = s.user(mobile);
			if (u == null) {
				return StubBackend.ok(r.put("BindEqu", "2"));
			}
			if (!u.simNo.isEmpty() || d.opt("bundle_mobile") != null) {
				return StubBackend.ok(r.put("BindEqu", "0"));
			}
			u.simNo = d.getString("MOBILE");
			d.put("bundle_orguid", u.orgUID).put("bundle_mobile", u.mobile).put("bundle_name", u.name);
			return StubBackend.ok(r.put("BindEqu", "1"));
		});
		b.register("SettingService", "listBindingEquipment", p -> {
			State.User u = s.user(p.optString("mobile"));
			if (u == null || u.simNo.isEmpty()) {
				return StubBackend.ok(new JSONObject().put("listBE", "0"));
			}
			return StubBackend.ok(new JSONObject().put("listBE", "1").put("sim_no", u.simNo));
		});
		b.register("SettingService", "delBindingEquipment", p -> {
			State.User u = s.user(p.optString("mobile"));
			JSONObject d = u == null ? null : boundTo(s, u);
			if (d == null) {
				return StubBackend.ok(new JSONObject().put("delEqu", "0"));
			}
			unbind(s, d);
			return StubBackend.ok(new JSONObject().put("delEqu", "1"));
		});
		b.register("SettingService", "getEquipmentShare", p -> {
			State.User me = s.userByOrgUID(p.optString("orguid"));
			JSONArray list = new JSONArray();
			if (me != null && me.userKey.equals(p.optString("userKey"))) {
				for (JSONObject d : owned(s, me.mobile)) {
					for (JSONObject right : s.table("rights")) {
						if (!d.getString("ORGUID").equals(right.optString("orgUID"))) {
							continue;
						}
						State.User t = s.userByOrgUID(right.optString("target_orgUID"));
						if (t == null) {
							continue;
						}
						list.put(new JSONObject().put("id", right.getInt("id")).put("ORGUID", d.getString("ORGUID"))
								.put("device_type", d.getString("device_type")).put("username", d.getString("NAME"))
								.put("autograph", d.getString("autograph")).put("target_username", t.name)
								.put("remark_name", remark(s, me, t)).put("target_orgUID", t.orgUID)
								.put("mobile", t.mobile).put("sort_key", d.getString("sort_key")));
					}
				}
			}
			return StubBackend.ok(new JSONObject().put("equipmentShare", list.length() > 0 ? "1" : "0").put("list", list));
		});
		b.register("SettingService", "getMyselfAddress", p -> {
			JSONObject d = byOrgUID(s, p.optString("orguid"));
			if (d == null || s.userByKey(p.optString("userKey")) == null) {
				return StubBackend.ok(new JSONObject().put("getAddress", "2"));
			}
			JSONObject pos = position(s, d);
			if (pos == null) {
				return StubBackend.ok(new JSONObject().put("getAddress", "0"));
			}
			return StubBackend.ok(located(new JSONObject().put("getAddress", "1"), pos));
		});
		b.register("SettingService", "getWZTRights", p -> {
			State.User me = s.userByOrgUID(p.optString("orguid"));
			String target = p.optString("target_orguid");
			if (me == null || !me.userKey.equals(p.optString("userKey"))) {
				return StubBackend.fail("用户未登录");
			}
			JSONObject d = byOrgUID(s, target);
			int track = 0;
			boolean rights = false;
			JSONObject pos;
			if (d != null) {
				if (me.mobile.equals(d.getString("owner")) || me.mobile.equals(d.optString("bundle_mobile"))) {
					rights = true;
					track = 1;
				}
				pos = position(s, d);
			} else {
				State.User t = s.userByOrgUID(target);
				if (t == me) {
					rights = true;
					track = 1;
				}
				pos = t == null ? null : s.positions.get(t.mobile);
			}
			if (!rights) {
				String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
				for (JSONObject right : s.table("rights")) {
					String until = right.optString("position_validate");
					if (target.equals(right.optString("orgUID")) && me.orgUID.equals(right.optString("target_orgUID"))
							&& right.optInt("rights_position") == 1
							&& (until.isEmpty() || "null".equals(until) || until.compareTo(now) > 0)) {
						rights = true;
						track = right.optInt("rights_track");
					}
				}
			}
			if (!rights) {
				return StubBackend.ok(new JSONObject().put("getRights", "0"));
			}
			if (pos == null) {
				return StubBackend.ok(new JSONObject().put("getRights", "2"));
			}
			return StubBackend.ok(located(new JSONObject().put("getRights", "1"), pos).put("rights_position", 1)
					.put("rights_track", track).put("coordinate_type", 0));
		});
		if (!b.registered("SettingService", "manageRight2")) {
			// Sharing with another account (type 0) or by SMS (type 1) or another app (type 2); the
			// answer is the web address of the share.
			b.register("SettingService", "manageRight2", p -> {
				State.User me = s.userByKey(p.optString("userKey"));
				if (me == null) {
					return StubBackend.fail("用户未登录");
				}
				JSONObject r = p.getJSONObject("rights");
				int id = s.nextId();
				JSONObject row = new JSONObject().put("id", id).put("orgUID", p.optString("orgUID"))
						.put("type", p.optInt("type"));
				for (Iterator<?> it = r.keys(); it.hasNext();) {
					String k = (String) it.next();
					row.put(k, r.get(k));
				}
				for (Iterator<JSONObject> it = s.table("rights").iterator(); it.hasNext();) {
					JSONObject old = it.next();
					if (old.optString("orgUID").equals(row.optString("orgUID"))
							&& old.optString("target_orgUID").equals(row.optString("target_orgUID"))) {
						it.remove();
					}
				}
				s.table("rights").add(row);
				return new JSONObject().put("code", 2).put("result", "/share?id=" + id);
			});
		}
		if (!b.registered("SettingService", "deleteRight")) {
			b.register("SettingService", "deleteRight", p -> {
				State.User me = s.userByKey(p.optString("userKey"));
				if (me == null) {
					return StubBackend.fail("用户未登录");
				}
				for (Iterator<JSONObject> it = s.table("rights").iterator(); it.hasNext();) {
					if (it.next().optInt("id") == p.optInt("id")) {
						it.remove();
						return StubBackend.ok(new JSONObject().put("deleteRight", "1"));
					}
				}
				return StubBackend.ok(new JSONObject().put("deleteRight", "0"));
			});
		}
	}

	/** The name the user gave an account in its address book (table "contacts"), or null. */
	private static Object remark(State s, State.User me, State.User t) throws Exception {
		for (JSONObject c : s.table("contacts")) {
			if (me.orgUID.equals(c.optString("orgUID")) && t.orgUID.equals(c.optString("target_orguid"))
					&& !c.optString("remark_name").isEmpty()) {
				return c.getString("remark_name");
			}
		}
		return JSONObject.NULL;
	}

	private static List<JSONObject> owned(State s, String mobile) throws Exception {
		List<JSONObject> mine = new ArrayList<JSONObject>();
		for (JSONObject d : s.table("equipment")) {
			if (d.getString("owner").equals(mobile)) {
				mine.add(d);
			}
		}
		return mine;
	}

	private static JSONObject byOrgUID(State s, String orguid) throws Exception {
		for (JSONObject d : s.table("equipment")) {
			if (d.getString("ORGUID").equals(orguid)) {
				return d;
			}
		}
		return null;
	}

	private static JSONObject bySim(State s, String sim) throws Exception {
		for (JSONObject d : s.table("equipment")) {
			if (d.getString("MOBILE").equals(sim)) {
				return d;
			}
		}
		return null;
	}

	/** The device bound to an account, or null. */
	private static JSONObject boundTo(State s, State.User u) throws Exception {
		for (JSONObject d : s.table("equipment")) {
			if (u.mobile.equals(d.optString("bundle_mobile"))) {
				return d;
			}
		}
		return null;
	}

	private static void unbind(State s, JSONObject d) {
		State.User u = s.user(d.optString("bundle_mobile"));
		if (u != null) {
			u.simNo = "";
		}
		d.remove("bundle_orguid");
		d.remove("bundle_mobile");
		d.remove("bundle_name");
	}

	/** A device reports under its SIM; a bound device without its own report is where its holder is. */
	private static JSONObject position(State s, JSONObject d) throws Exception {
		JSONObject pos = s.positions.get(d.getString("MOBILE"));
		if (pos == null && d.opt("bundle_mobile") != null) {
			pos = s.positions.get(d.getString("bundle_mobile"));
		}
		return pos;
	}

	private static JSONObject located(JSONObject r, JSONObject pos) throws Exception {
		return r.put("longitude", pos.getDouble("longitude")).put("latitude", pos.getDouble("latitude"))
				.put("update_datetime", pos.optString("update_datetime")).put("address", pos.optString("address"));
	}

	private static double parse(String v) {
		try {
			return Double.parseDouble(v);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Great-circle distance in kilometres. */
	private static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
