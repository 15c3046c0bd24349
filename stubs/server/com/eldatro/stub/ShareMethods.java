// The backend stand-in's share rights of a person (the "more" screens' share management and share
// settings): SettingService.manageRight sets what one account shares with another (log, position,
// track), SearchService.getRights_p2m lists who shares with me and getRights_m2p whom I share with.
// Rows live in the table "rights" (see EquipmentMethods: id, orgUID = who shares, target_orgUID,
// mobile, rights_diary, rights_position, rights_track, position_validate, username,
// target_username, type); deleteRight is EquipmentMethods'. getRights_m2p adds what the app's
// contact list shows, from the table "contacts" (IndexService: id, orgUID = owner, remark_name,
// sort_key, target_orguid) and the accounts.
package com.eldatro.stub;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ShareMethods {

	static void install(StubBackend b) {
		State s = b.state;
		if (!b.registered("SettingService", "manageRight")) {
			// Adds or changes the rights that orgUID gives each target; answers result 1.
			b.register("SettingService", "manageRight", p -> {
				if (s.userByKey(p.optString("userKey")) == null) {
					return StubBackend.fail("用户未登录");
				}
				String owner = p.optString("orgUID");
				JSONArray rights = p.getJSONArray("rights");
				for (int i = 0; i < rights.length(); i++) {
					JSONObject r = rights.getJSONObject(i);
					String target = r.optString("target_orgUID");
					if (owner.equals(target)) {
						return StubBackend.fail("不能分享给自己");
					}
					JSONObject row = find(s, owner, target);
					if (row == null) {
						State.User t = s.userByOrgUID(target);
						row = new JSONObject().put("id", s.nextId()).put("orgUID", owner)
								.put("target_orgUID", target).put("mobile", t == null ? "" : t.mobile)
								.put("position_validate", "").put("type", 0);
						s.table("rights").add(row);
					}
					row.put("rights_diary", r.optInt("rights_diary")).put("rights_position", r.optInt("rights_position"))
							.put("rights_track", r.optInt("rights_track")).put("username", r.optString("username"))
							.put("target_username", r.optString("target_username"));
				}
				return new JSONObject().put("code", 2).put("result", 1);
			});
		}
		if (!b.registered("SearchService", "getRights_p2m")) {
			// The rights that others give m_orgUID.
			b.register("SearchService", "getRights_p2m", p -> {
				if (s.userByKey(p.optString("userKey")) == null) {
					return StubBackend.fail("用户未登录");
				}
				String me = p.optString("m_orgUID");
				List<JSONObject> rows = new ArrayList<JSONObject>();
				for (JSONObject r : s.table("rights")) {
					if (me.equals(r.optString("target_orgUID"))) {
						State.User owner = s.userByOrgUID(r.optString("orgUID"));
						State.User target = s.userByOrgUID(me);
						rows.add(new JSONObject().put("id", r.getInt("id")).put("orgUID", r.optString("orgUID"))
								.put("username", owner == null ? r.optString("username") : owner.name)
								.put("target_orgUID", me)
								.put("target_username", target == null ? r.optString("target_username") : target.name)
								.put("rights_diary", r.optInt("rights_diary")).put("rights_position", r.optInt("rights_position"))
								.put("rights_track", r.optInt("rights_track")));
					}
				}
				return page(p, rows);
			});
		}
		if (!b.registered("SearchService", "getRights_m2p")) {
			// The accounts that m_orgUID gives rights to, as the contact list shows them.
			b.register("SearchService", "getRights_m2p", p -> {
				if (s.userByKey(p.optString("userKey")) == null) {
					return StubBackend.fail("用户未登录");
				}
				String me = p.optString("m_orgUID");
				List<JSONObject> rows = new ArrayList<JSONObject>();
				for (JSONObject r : s.table("rights")) {
					if (!me.equals(r.optString("orgUID"))) {
						continue;
					}
					String target = r.optString("target_orgUID");
					State.User t = s.userByOrgUID(target);
					JSONObject contact = null;
					for (JSONObject c : s.table("contacts")) {
						if (me.equals(c.optString("orgUID")) && target.equals(c.optString("target_orguid"))) {
							contact = c;
						}
					}
					rows.add(new JSONObject().put("id", r.getInt("id"))
							.put("address_id", contact == null ? JSONObject.NULL : contact.get("id"))
							.put("target_orgUID", target)
							.put("target_username", t == null ? r.optString("target_username") : t.name)
							.put("photo_url", t == null || t.photo.isEmpty() ? JSONObject.NULL : b.url() + "/files/" + t.photo)
							.put("remark_name", contact == null ? JSONObject.NULL : contact.opt("remark_name"))
							.put("sort_key", contact == null ? JSONObject.NULL : contact.opt("sort_key"))
							.put("autograph", t == null ? "" : t.autograph)
							.put("mobile", t == null ? r.optString("mobile") : t.mobile)
							.put("rights_diary", r.optInt("rights_diary")).put("rights_position", r.optInt("rights_position"))
							.put("rights_track", r.optInt("rights_track")));
				}
				return page(p, rows);
			});
		}
	}

	private static JSONObject find(State s, String owner, String target) {
		for (JSONObject r : s.table("rights")) {
			if (owner.equals(r.optString("orgUID")) && target.equals(r.optString("target_orgUID"))) {
				return r;
			}
		}
		return null;
	}

	/** One page (pageNum from 1, rowCount rows) with the total count. */
	private static JSONObject page(JSONObject p, List<JSONObject> rows) throws Exception {
		int count = Math.max(p.optInt("rowCount", 20), 1);
		int from = (Math.max(p.optInt("pageNum", 1), 1) - 1) * count;
		JSONArray list = new JSONArray();
		for (int i = from; i < rows.size() && i < from + count; i++) {
			list.put(rows.get(i));
		}
		return StubBackend.ok(new JSONObject().put("list", list).put("totalCount", rows.size()));
	}
}
