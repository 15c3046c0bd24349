// The backend stand-in's IndexService for the circle home page ("index"): the list of a user's
// circle (its contacts on the home page and its devices) with their last positions, the search in
// it, set on top, remove from it and restore it.
//
// Entries are computed from the tables of the other services: "contacts" (rows of AddressService:
// id, orgUID = owner, name, remark_name, mobile, sort_key, target_orguid, homepage 1/0), "rights"
// (SettingService shares: id, orgUID = who shares, target_orgUID, rights_position 1/0: who shares
// the position with the user is in its circle) and "equipment" (SettingService devices: ORGUID,
// NAME, MOBILE = SIM, sort_key, owner = mobile, bundle_mobile; also a device that shares its position
// with the user through "rights"). Positions are State.positions (the location reports) by mobile or SIM.
// Table "index": per owner and entry: owner (orgUID), index_id, top (a growing number, 0 when not
// on top), removed (a device taken off the home page; a contact is taken off by homepage = 0).
package com.eldatro.stub;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class IndexService {

	static void install(StubBackend b) {
		State s = b.state;
		b.register("IndexService", "getIndexList", p -> {
			State.User me = me(s, p);
			if (me == null) {
				return StubBackend.fail("用户验证失败");
			}
			return page(entries(s, me, p), p);
		});
		b.register("IndexService", "getIndexDimList", p -> {
			State.User me = me(s, p);
			if (me == null) {
				return StubBackend.fail("用户验证失败");
			}
			String q = p.optString("name").trim();
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject e : entries(s, me, p)) {
				if (matches(e, q)) {
					found.add(e);
				}
			}
			return page(found, p);
		});
		b.register("IndexService", "setTop", p -> {
			State.User me = me(s, p);
			if (me == null) {
				return StubBackend.fail("用户验证失败");
			}
			JSONObject row = indexRow(s, me, p.optInt("index_id"), entries(s, me, p));
			if (row == null) {
				return StubBackend.fail("没有这一项");
			}
			row.put("top", s.nextId());
			return new JSONObject().put("code", 2).put("result", 1);
		});
		b.register("IndexService", "delFromIndex", p -> {
			State.User me = me(s, p);
			if (me == null) {
				return StubBackend.fail("用户验证失败");
			}
			int id = p.optInt("index_id");
			JSONObject row = indexRow(s, me, id, entries(s, me, p));
			if (row == null) {
				return StubBackend.fail("没有这一项");
			}
			JSONObject contact = contact(s, me, id);
			if (contact != null) {
				contact.put("homepage", 0);
			} else {
				row.put("removed", true);
			}
			row.put("top", 0);
			return new JSONObject().put("code", 2).put("result", 1);
		});
		b.register("IndexService", "renewIndex", p -> {
			State.User me = me(s, p);
			if (me == null) {
				return StubBackend.fail("用户验证失败");
			}
			for (JSONObject c : s.table("contacts")) {
				if (me.orgUID.equals(c.optString("orgUID"))) {
					c.put("homepage", 1);
				}
			}
			for (JSONObject row : s.table("index")) {
				if (me.orgUID.equals(row.getString("owner"))) {
					row.put("removed", false);
				}
			}
			return new JSONObject().put("code", 2).put("result", 1);
		});
	}

	private static State.User me(State s, JSONObject p) {
		State.User u = s.userByOrgUID(p.optString("orgUID"));
		return u != null && u.userKey.equals(p.optString("userKey")) ? u : null;
	}

	private static JSONObject page(List<JSONObject> all, JSONObject p) throws Exception {
		int rows = Math.max(p.optInt("rowCount", 8), 1);
		int from = Math.max((p.optInt("pageNum", 1) - 1) * rows, 0);
		JSONArray list = new JSONArray();
		for (int i = from; i < all.size() && i < from + rows; i++) {
			JSONObject e = new JSONObject(all.get(i).toString());
			e.remove("top");
			list.put(e);
		}
		return StubBackend.ok(new JSONObject().put("totalCount", all.size()).put("list", list));
	}

	/** The user's home page entries, topped ones first, then the latest position first. */
	private static List<JSONObject> entries(State s, State.User me, JSONObject p) throws Exception {
		double lat = number(p.optString("latitude")), lng = number(p.optString("longitude"));
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject c : s.table("contacts")) {
			if (!me.orgUID.equals(c.optString("orgUID")) || c.optInt("homepage", 1) == 0) {
				continue;
			}
			int id = c.optInt("id");
			JSONObject row = indexRow(s, me, id, null);
			String mobile = c.optString("mobile");
			State.User member = s.user(mobile);
			JSONObject e = entry(id, member == null ? "" : member.orgUID, c.optString("name"),
					c.optString("remark_name"), mobile, c.optString("sort_key"),
					member == null ? "" : member.autograph, s.positions.get(mobile), lat, lng);
			list.add(e.put("top", row.getInt("top")));
		}
		// those who share their position with the user, when not among its contacts
		for (JSONObject r : s.table("rights")) {
			State.User member = s.userByOrgUID(r.optString("orgUID"));
			if (member == null || !me.orgUID.equals(r.optString("target_orgUID")) || r.optInt("rights_position") != 1
					|| listed(list, member.mobile)) {
				continue;
			}
			int id = r.getInt("id");
			JSONObject row = indexRow(s, me, id, null);
			if (row.getBoolean("removed")) {
				continue;
			}
			JSONObject e = entry(id, member.orgUID, member.name, "", member.mobile,
					sortKey(member.name), member.autograph, s.positions.get(member.mobile), lat, lng);
			list.add(e.put("top", row.getInt("top")));
		}
		for (JSONObject d : s.table("equipment")) {
			boolean mine = me.mobile.equals(d.optString("owner")) || me.mobile.equals(d.optString("bundle_mobile"))
					|| sharesPosition(s, d.getString("ORGUID"), me);
			if (!mine) {
				continue;
			}
			int id = Integer.parseInt(d.getString("ORGUID"));
			JSONObject row = indexRow(s, me, id, null);
			if (row.getBoolean("removed")) {
				continue;
			}
			JSONObject pos = s.positions.get(d.optString("MOBILE"));
			if (pos == null && d.opt("bundle_mobile") != null) {
				pos = s.positions.get(d.getString("bundle_mobile"));
			}
			JSONObject e = entry(id, d.getString("ORGUID"), d.optString("NAME"), "", d.optString("MOBILE"),
					d.optString("sort_key"), d.optString("autograph"), pos, lat, lng);
			list.add(e.put("top", row.getInt("top")));
		}
		Collections.sort(list, (a, b2) -> {
			int t = Integer.compare(b2.optInt("top"), a.optInt("top"));
			return t != 0 ? t : b2.optString("update_datetime").compareTo(a.optString("update_datetime"));
		});
		return list;
	}

	/** Whether a device shares its position with the user (a row of "rights", see EquipmentMethods). */
	private static boolean sharesPosition(State s, String orgUID, State.User me) {
		for (JSONObject r : s.table("rights")) {
			if (orgUID.equals(r.optString("orgUID")) && me.orgUID.equals(r.optString("target_orgUID"))
					&& r.optInt("rights_position") == 1) {
				return true;
			}
		}
		return false;
	}

	private static boolean listed(List<JSONObject> list, String mobile) {
		for (JSONObject e : list) {
			if (mobile.equals(e.optString("mobile"))) {
				return true;
			}
		}
		return false;
	}

	/** The sort key of an account's name, as the phone's contacts write it: "ZHANG 张 SAN 三". */
	private static String sortKey(String name) {
		android.icu.text.Transliterator t = android.icu.text.Transliterator.getInstance("Han-Latin; Latin-ASCII");
		StringBuilder sb = new StringBuilder();
		for (char c : name.toCharArray()) {
			if (c >= '\u4e00' && c <= '\u9fa5') {
				sb.append(' ').append(t.transliterate(String.valueOf(c)).trim().toUpperCase(Locale.US)).append(' ').append(c);
			} else {
				sb.append(c);
			}
		}
		return sb.toString().trim();
	}

	private static JSONObject entry(int id, String orgUID, String name, String remark, String mobile,
			String sortKey, String autograph, JSONObject pos, double lat, double lng) throws Exception {
		JSONObject e = new JSONObject().put("id", id).put("orgUID", orgUID).put("name", name)
				.put("remark_name", remark).put("mobile", mobile).put("sort_key", sortKey)
				.put("autograph", autograph).put("photo_url", "").put("coordinate_type", "4");
		if (pos == null) {
			return e.put("distance", "").put("update_datetime", "").put("address", "")
					.put("longitude", "").put("latitude", "");
		}
		double plat = pos.getDouble("latitude"), plng = pos.getDouble("longitude");
		String distance = lat == 0 && lng == 0 ? "" : String.format(Locale.US, "%.3f", km(lat, lng, plat, plng));
		return e.put("distance", distance).put("update_datetime", pos.optString("update_datetime"))
				.put("address", pos.optString("address")).put("longitude", String.valueOf(plng))
				.put("latitude", String.valueOf(plat));
	}

	/** The owner's index row for an entry; with entries given, only for an entry listed there. */
	private static JSONObject indexRow(State s, State.User me, int id, List<JSONObject> entries) throws Exception {
		if (entries != null) {
			boolean listed = false;
			for (JSONObject e : entries) {
				listed |= e.getInt("id") == id;
			}
			if (!listed) {
				return null;
			}
		}
		for (JSONObject row : s.table("index")) {
			if (me.orgUID.equals(row.getString("owner")) && row.getInt("index_id") == id) {
				return row;
			}
		}
		JSONObject row = new JSONObject().put("owner", me.orgUID).put("index_id", id).put("top", 0)
				.put("removed", false);
		s.table("index").add(row);
		return row;
	}

	private static JSONObject contact(State s, State.User me, int id) {
		for (JSONObject c : s.table("contacts")) {
			if (me.orgUID.equals(c.optString("orgUID")) && c.optInt("id") == id) {
				return c;
			}
		}
		return null;
	}

	/** By name or remark name, or by pinyin: the initials or the starts of the sort key's syllables. */
	private static boolean matches(JSONObject e, String q) {
		if (q.isEmpty()) {
			return true;
		}
		if (e.optString("name").contains(q) || e.optString("remark_name").contains(q)) {
			return true;
		}
		if (!q.matches("[A-Za-z]+")) {
			return false;
		}
		List<String> words = new ArrayList<String>();
		for (String w : e.optString("sort_key").split("\\s+")) {
			if (w.matches("[A-Za-z]+")) {
				words.add(w.toLowerCase(Locale.US));
			}
		}
		for (int i = 0; i < words.size(); i++) {
			if (syllables(words, i, q.toLowerCase(Locale.US))) {
				return true;
			}
		}
		return false;
	}

	private static boolean syllables(List<String> words, int i, String q) {
		if (q.isEmpty()) {
			return true;
		}
		if (i == words.size()) {
			return false;
		}
		String w = words.get(i);
		for (int k = Math.min(w.length(), q.length()); k >= 1; k--) {
			if (q.startsWith(w.substring(0, k)) && syllables(words, i + 1, q.substring(k))) {
				return true;
			}
		}
		return false;
	}

	private static double number(String v) {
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
