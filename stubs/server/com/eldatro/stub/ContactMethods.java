// The backend stand-in's address book, public circles and share status of two persons (the
// contacts tab and its screens): AddressService (list, add, invite, delete, put on the home page,
// check phone numbers, remark names), UserService.getUserInfoByMobile_WZQ, SettingService
// (getShareStatus, getOwnerAddress, getOwnerInfoByMobile) and CircleService (members of a circle,
// join, leave, search).
//
// Table "contacts": one row per entry of an address book: id, orgUID (the owner), name, mobile,
// remark_name, sort_key, target_orguid ("" when the number has no account), homepage (1/0).
// Table "circle_members": circle_id, orgUID, id. Shares are the rows of the table "rights"
// (EquipmentMethods: orgUID shares with target_orgUID, rights_position, position_validate ...).
// Positions are State.positions (the location reports) by mobile.
package com.eldatro.stub;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContactMethods {

	static void install(StubBackend b) {
		State s = b.state;
		b.register("AddressService", "getAddressList", p -> {
			State.User me = me(s, p);
			if (me == null) {
				return StubBackend.fail("用户验证失败");
			}
			JSONArray list = new JSONArray();
			for (JSONObject c : s.table("contacts")) {
				if (me.orgUID.equals(c.optString("orgUID"))) {
					list.put(row(s, c));
				}
			}
			return new JSONObject().put("code", 2).put("result", list);
		});
		b.register("AddressService", "addAddress", p -> add(s, p, false));
		b.register("AddressService", "invite", p -> add(s, p, true));
		b.register("AddressService", "deleteAddress", p -> {
			State.User me = me(s, p);
			JSONObject c = me == null ? null : contact(s, me, p.optInt("address_id"));
			if (c == null) {
				return failResult("联系人不存在");
			}
			s.table("contacts").remove(c);
			return StubBackend.ok(new JSONObject().put("deleteAddress", "1"));
		});
		b.register("AddressService", "addToIndex", p -> {
			State.User me = me(s, p);
			JSONObject c = me == null ? null : contact(s, me, p.optInt("address_id"));
			if (c == null) {
				return failResult("联系人不存在");
			}
			c.put("homepage", 1);
			return StubBackend.ok(new JSONObject().put("addToIndex", "1"));
		});
		// For each number: 0 no account (invite), 1 an account not in the book (add), 2 in the book.
		b.register("AddressService", "checkAddress", p -> {
			State.User me = me(s, p);
			if (me == null) {
				return StubBackend.fail("用户验证失败");
			}
			JSONArray mobiles = p.optJSONArray("mobiles");
			JSONArray types = new JSONArray();
			for (int i = 0; mobiles != null && i < mobiles.length(); i++) {
				String mobile = mobiles.getString(i);
				types.put(byMobile(s, me, mobile) != null ? 2 : s.user(mobile) != null ? 1 : 0);
			}
			return new JSONObject().put("code", 2).put("result", types);
		});
		b.register("AddressService", "modifyRemark", p -> {
			State.User owner = s.userByOrgUID(p.optString("orgUID"));
			JSONObject c = owner == null ? null : contact(s, owner, p.optInt("address_id"));
			if (c == null) {
				return StubBackend.ok(new JSONObject().put("remark", "0"));
			}
			c.put("remark_name", p.optString("remark_name"));
			return StubBackend.ok(new JSONObject().put("remark", "1"));
		});
		if (!b.registered("UserService", "getUserInfoByMobile_WZQ")) {
			b.register("UserService", "getUserInfoByMobile_WZQ", p -> {
				State.User u = s.user(p.optString("mobile"));
				if (u == null) {
					return StubBackend.ok(new JSONObject().put("userinfo", "0"));
				}
				return StubBackend.ok(new JSONObject().put("userinfo", "1").put("name", u.name)
						.put("orgUID", u.orgUID).put("mobile", u.mobile).put("sex", u.sex)
						.put("autograph", u.autograph));
			});
		}
		// shareStatus: 0 none, 1 orgUID shares with the target, 2 the target with orgUID, 3 both
		b.register("SettingService", "getShareStatus", p -> {
			String me = p.optString("orgUID"), him = p.optString("target_orguid");
			if (s.userByOrgUID(me) == null) {
				return StubBackend.fail("用户验证失败");
			}
			int status = (sharing(s, me, him) ? 1 : 0) + (sharing(s, him, me) ? 2 : 0);
			return StubBackend.ok(new JSONObject().put("shareStatus", String.valueOf(status)));
		});
		// What orguid (a person or its device) shares with target_orguid, and where the target is.
		b.register("SettingService", "getOwnerAddress", p -> {
			if (s.userByKey(p.optString("userKey")) == null) {
				return StubBackend.fail("用户验证失败");
			}
			String target = p.optString("target_orguid");
			JSONObject right = right(s, p.optString("orguid"), target);
			if (right == null) {
				return StubBackend.ok(new JSONObject().put("getOwnerAddress", "0"));
			}
			State.User t = s.userByOrgUID(target);
			JSONObject pos = t == null ? null : s.positions.get(t.mobile);
			return StubBackend.ok(rights(new JSONObject().put("getOwnerAddress", "1"), right)
					.put("diary", t == null ? 0 : 1).put("rights_track", right.optInt("rights_track"))
					.put("longitude", pos == null ? 0.0 : pos.getDouble("longitude"))
					.put("latitude", pos == null ? 0.0 : pos.getDouble("latitude")));
		});
		// The account of a mobile and what orguid already shares with it.
		b.register("SettingService", "getOwnerInfoByMobile", p -> {
			if (s.userByKey(p.optString("userKey")) == null) {
				return StubBackend.fail("用户验证失败");
			}
			State.User t = s.user(p.optString("mobile"));
			if (t == null) {
				return StubBackend.ok(new JSONObject().put("getInfoByMobile", "0"));
			}
			JSONObject right = right(s, p.optString("orguid"), t.orgUID);
			JSONObject r = new JSONObject().put("getInfoByMobile", "1").put("diary", 1)
					.put("orguid", t.orgUID).put("name", t.name);
			if (right == null) {
				return StubBackend.ok(r.put("position_validate", "").put("rights_position", "")
						.put("rights_diary", ""));
			}
			return StubBackend.ok(rights(r, right));
		});
		b.register("CircleService", "ListCircleByID", p -> members(b, p, ""));
		b.register("CircleService", "ListCircleDimByID", p -> members(b, p, p.optString("name")));
		b.register("CircleService", "joinCircle", p -> {
			State.User me = me(s, p);
			if (me == null || member(s, p.optString("circle_id"), me.orgUID) != null) {
				return StubBackend.fail(me == null ? "用户验证失败" : "已在圈子中");
			}
			s.table("circle_members").add(new JSONObject().put("id", s.nextId())
					.put("circle_id", p.optString("circle_id")).put("orgUID", me.orgUID));
			return StubBackend.ok(new JSONObject().put("joinCircle", "1"));
		});
		b.register("CircleService", "withdrawn", p -> {
			State.User me = me(s, p);
			JSONObject m = me == null ? null : member(s, p.optString("circle_id"), me.orgUID);
			if (m == null) {
				return StubBackend.fail("不在圈子中");
			}
			s.table("circle_members").remove(m);
			return StubBackend.ok(new JSONObject().put("withdrawn", "1"));
		});
	}

	/** The account that sends the request: orgUID with its userKey. */
	private static State.User me(State s, JSONObject p) {
		State.User u = s.userByOrgUID(p.optString("orgUID"));
		return u != null && u.userKey.equals(p.optString("userKey")) ? u : null;
	}

	/** AddressService answers a failure with its text in "result". */
	private static JSONObject failResult(String text) throws Exception {
		return new JSONObject().put("code", 4).put("result", text);
	}

	private static JSONObject add(State s, JSONObject p, boolean invite) throws Exception {
		State.User me = me(s, p);
		if (me == null) {
			return StubBackend.fail("用户验证失败");
		}
		String mobile = p.optString("mobile");
		if (!mobile.matches("1\\d{10}")) {
			return failResult("手机号码格式错误");
		}
		if (mobile.equals(me.mobile)) {
			return failResult("不能添加自己");
		}
		if (byMobile(s, me, mobile) != null) {
			return failResult("该联系人已添加");
		}
		State.User u = s.user(mobile);
		String name = p.optString("name");
		if (name.isEmpty() || "null".equals(name)) {
			name = u != null ? u.name : mobile;
		}
		JSONObject c = new JSONObject().put("id", s.nextId()).put("orgUID", me.orgUID).put("name", name)
				.put("mobile", mobile).put("remark_name", "").put("sort_key", p.optString("sort_key"))
				.put("target_orguid", u == null ? "" : u.orgUID).put("homepage", 1);
		s.table("contacts").add(c);
		// the added account gets a contact request (or its own request to me is answered)
		MessageService.contactAdded(s, me, mobile);
		if (invite && u == null) {
			s.sendSms(mobile, "【" + UserService.APP_NAME + "】" + me.name + "邀请您使用" + UserService.APP_NAME);
		}
		return new JSONObject().put("code", 2).put("result", row(s, c));
	}

	/** A contact as the app reads it. */
	private static JSONObject row(State s, JSONObject c) throws Exception {
		State.User u = s.user(c.getString("mobile"));
		return new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name"))
				.put("mobile", c.getString("mobile")).put("remark_name", c.getString("remark_name"))
				.put("sort_key", c.getString("sort_key")).put("homepage", c.optInt("homepage", 1))
				.put("target_orguid", u == null ? "" : u.orgUID)
				.put("autograph", u == null ? "" : u.autograph)
				.put("photo_url", u == null || u.photo.isEmpty() ? "" : "files/" + u.photo);
	}

	private static JSONObject contact(State s, State.User owner, int id) {
		for (JSONObject c : s.table("contacts")) {
			if (owner.orgUID.equals(c.optString("orgUID")) && c.optInt("id") == id) {
				return c;
			}
		}
		return null;
	}

	private static JSONObject byMobile(State s, State.User owner, String mobile) {
		for (JSONObject c : s.table("contacts")) {
			if (owner.orgUID.equals(c.optString("orgUID")) && mobile.equals(c.optString("mobile"))) {
				return c;
			}
		}
		return null;
	}

	private static JSONObject right(State s, String from, String to) {
		for (JSONObject r : s.table("rights")) {
			if (from.equals(r.optString("orgUID")) && to.equals(r.optString("target_orgUID"))) {
				return r;
			}
		}
		return null;
	}

	/** Whether from lets to see its position now (shared and not expired). */
	private static boolean sharing(State s, String from, String to) {
		JSONObject r = right(s, from, to);
		if (r == null || r.optInt("rights_position") != 1) {
			return false;
		}
		String until = r.optString("position_validate");
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		return until.isEmpty() || "null".equals(until) || until.compareTo(now) > 0;
	}

	private static JSONObject rights(JSONObject r, JSONObject right) throws Exception {
		String until = right.optString("position_validate");
		return r.put("position_validate", "null".equals(until) ? "" : until)
				.put("rights_position", String.valueOf(right.optInt("rights_position")))
				.put("rights_diary", String.valueOf(right.optInt("rights_diary")));
	}

	private static JSONObject member(State s, String circle, String orgUID) {
		for (JSONObject m : s.table("circle_members")) {
			if (circle.equals(m.optString("circle_id")) && orgUID.equals(m.optString("orgUID"))) {
				return m;
			}
		}
		return null;
	}

	/** One page of a circle's members, those whose name or remark contains the filter. */
	private static JSONObject members(StubBackend b, JSONObject p, String filter) throws Exception {
		State s = b.state;
		State.User me = me(s, p);
		if (me == null) {
			return StubBackend.fail("用户验证失败");
		}
		String circle = p.optString("circle_id");
		double lat = number(p.optString("latitude")), lng = number(p.optString("longitude"));
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject m : s.table("circle_members")) {
			State.User u = s.userByOrgUID(m.optString("orgUID"));
			if (u == null || !circle.equals(m.optString("circle_id"))) {
				continue;
			}
			JSONObject c = byMobile(s, me, u.mobile);
			String remark = c == null ? "" : c.optString("remark_name");
			if (!filter.isEmpty() && !u.name.contains(filter) && !remark.contains(filter)) {
				continue;
			}
			JSONObject pos = s.positions.get(u.mobile);
			String distance = "";
			if (pos != null && (lat != 0 || lng != 0)) {
				distance = String.format("%.2f", km(lat, lng, pos.getDouble("latitude"), pos.getDouble("longitude")));
			}
			rows.add(new JSONObject().put("id", m.getInt("id")).put("orgUID", u.orgUID).put("name", u.name)
					.put("remark_name", remark).put("sort_key", c == null ? "" : c.optString("sort_key"))
					.put("autograph", u.autograph).put("mobile", u.mobile).put("distance", distance)
					.put("photo_url", u.photo.isEmpty() ? "" : "files/" + u.photo).put("coordinate_type", "0")
					.put("update_datetime", pos == null ? "" : pos.optString("update_datetime"))
					.put("address", pos == null ? "" : pos.optString("address"))
					.put("longitude", pos == null ? "" : String.valueOf(pos.getDouble("longitude")))
					.put("latitude", pos == null ? "" : String.valueOf(pos.getDouble("latitude"))));
		}
		int count = Math.max(p.optInt("rowCount", 20), 1);
		int from = (Math.max(p.optInt("pageNum", 1), 1) - 1) * count;
		JSONArray list = new JSONArray();
		for (int i = from; i < rows.size() && i < from + count; i++) {
			list.put(rows.get(i));
		}
		return StubBackend.ok(new JSONObject().put("list", list).put("totalCount", rows.size())
				.put("inCircle", member(s, circle, me.orgUID) == null ? "0" : "1"));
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
