// The backend stand-in's IndexService functions ("apps") that an account can switch on and off:
// getAppList lists the server's functions with the account's status ("1" on, "0" off; on until
// switched), manageApp stores the statuses the app sends. Statuses live in the table "apps":
// orgUID, app_id, status.
package com.eldatro.stub;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class AppMethods {
	/** The functions the server offers: id and name. */
	public static final String[][] APPS = { { "1", "日志" }, { "2", "导航" }, { "3", "周边" } };

	static void install(StubBackend b) {
		State s = b.state;
		if (!b.registered("IndexService", "getAppList")) {
			b.register("IndexService", "getAppList", p -> {
				State.User u = s.userByOrgUID(p.optString("orgUID"));
				if (u == null || !u.userKey.equals(p.optString("userKey"))) {
					return StubBackend.fail("用户验证失败");
				}
				JSONArray list = new JSONArray();
				for (String[] app : APPS) {
					JSONObject row = find(s, u.orgUID, Integer.parseInt(app[0]));
					list.put(new JSONObject().put("id", Integer.parseInt(app[0])).put("app_name", app[1])
							.put("status", row == null ? "1" : row.getString("status")));
				}
				return new JSONObject().put("code", 2).put("result", list);
			});
		}
		if (!b.registered("IndexService", "manageApp")) {
			b.register("IndexService", "manageApp", p -> {
				State.User u = s.userByOrgUID(p.optString("orgUID"));
				if (u == null || !u.userKey.equals(p.optString("userKey"))) {
					return StubBackend.fail("用户验证失败");
				}
				JSONArray apps = p.getJSONArray("apps");
				for (int i = 0; i < apps.length(); i++) {
					JSONObject a = apps.getJSONObject(i);
					int id = a.getInt("app_id");
					String status = "1".equals(a.optString("status")) ? "1" : "0";
					JSONObject row = find(s, u.orgUID, id);
					if (row == null) {
						s.table("apps").add(new JSONObject().put("orgUID", u.orgUID).put("app_id", id).put("status", status));
					} else {
						row.put("status", status);
					}
				}
				return StubBackend.ok(new JSONObject());
			});
		}
	}

	private static JSONObject find(State s, String orgUID, int id) throws Exception {
		for (JSONObject row : s.table("apps")) {
			if (orgUID.equals(row.getString("orgUID")) && row.getInt("app_id") == id) {
				return row;
			}
		}
		return null;
	}
}
