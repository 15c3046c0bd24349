// The backend stand-in's DailyService (logs): saveDaily, listMyDaily, newestDaily, deleteDaily.
// Logs live in the table "daily"; newestDaily shows a user's own logs and those of users whose
// rights rows (table "rights": orgUID shares with target_orgUID) grant rights_diary 1.
package com.eldatro.stub;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

public class DailyService {

	static void install(StubBackend b) {
		State s = b.state;
		b.register("DailyService", "saveDaily", p -> {
			State.User u = s.userByOrgUID(p.optString("orgUID"));
			if (u == null || !u.userKey.equals(p.optString("userKey"))) {
				return StubBackend.fail("用户验证失败");
			}
			JSONObject row = new JSONObject().put("id", s.nextId()).put("orgUID", u.orgUID)
					.put("username", p.optString("username").isEmpty() ? u.name : p.optString("username"))
					.put("sex", u.sex).put("title", p.optString("title"))
					.put("content", p.optString("content")).put("address", p.optString("address"))
					.put("latitude", number(p.optString("latitude")))
					.put("longitude", number(p.optString("longitude")))
					.put("photo_url_1", p.optString("photo_url_1"))
					.put("source_channel", p.optString("source_channel", "1"))
					.put("update_datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			s.table("daily").add(row);
			return StubBackend.ok(new JSONObject().put("id", row.getInt("id")));
		});
		b.register("DailyService", "listMyDaily", p -> {
			if (s.userByKey(p.optString("userKey")) == null) {
				return StubBackend.fail("用户验证失败");
			}
			String orgUID = p.optString("orgUID");
			return page(s, p, row -> orgUID.equals(row.optString("orgUID")));
		});
		b.register("DailyService", "newestDaily", p -> {
			State.User me = s.userByKey(p.optString("userKey"));
			if (me == null) {
				return StubBackend.fail("用户验证失败");
			}
			return page(s, p, row -> row.optString("orgUID").equals(me.orgUID)
					|| sharesDiary(s, row.optString("orgUID"), me.orgUID));
		});
		b.register("DailyService", "deleteDaily", p -> {
			State.User u = s.userByOrgUID(p.optString("orgUID"));
			if (u == null || !u.userKey.equals(p.optString("userKey"))) {
				return StubBackend.fail("用户验证失败");
			}
			for (JSONObject row : s.table("daily")) {
				if (row.getInt("id") == p.optInt("id") && row.getString("orgUID").equals(u.orgUID)) {
					s.table("daily").remove(row);
					return StubBackend.ok(new JSONObject());
				}
			}
			return StubBackend.fail("日志不存在");
		});
	}

	/** Whether owner shares his logs with viewer. */
	static boolean sharesDiary(State s, String owner, String viewer) {
		for (JSONObject r : s.table("rights")) {
			if (owner.equals(r.optString("orgUID")) && viewer.equals(r.optString("target_orgUID"))
					&& r.optInt("rights_diary") == 1) {
				return true;
			}
		}
		return false;
	}

	/** One page of the matching logs, newest first. */
	private static JSONObject page(State s, JSONObject p, Predicate<JSONObject> match) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject row : s.table("daily")) {
			if (match.test(row)) {
				rows.add(0, row);
			}
		}
		int pageNum = Math.max(1, p.optInt("pageNum", 1));
		int rowCount = Math.max(1, p.optInt("rowCount", 10));
		JSONArray list = new JSONArray();
		for (int i = (pageNum - 1) * rowCount; i < Math.min(rows.size(), pageNum * rowCount); i++) {
			list.put(rows.get(i));
		}
		return StubBackend.ok(new JSONObject().put("list", list).put("totalCount", rows.size()));
	}

	private static double number(String s) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
