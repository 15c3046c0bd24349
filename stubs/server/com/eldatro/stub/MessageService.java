// The backend stand-in's MessageService (a user's messages: list, unread count) and
// PushService.messagePush (push a location to a circle member as a message).
//
// Table "messages": one row per message: id, message_type ("0" a contact request: someone added
// this user as a contact; "1" a pushed location), content, ext_col1 (the sender's mobile), status
// ("0" open, "1" done: the request was accepted), orgUID / username (the sender),
// target_orgUID (the receiver), update_datetime, delivered (true once getMessage handed it over;
// the app keeps delivered messages in its own database).
// Other services post messages with post(...) / contactAdded(...).
package com.eldatro.stub;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageService {

	static void install(StubBackend b) {
		State s = b.state;
		b.register("MessageService", "getMessage", p -> {
			State.User me = s.userByOrgUID(p.optString("orgUID"));
			if (me == null || !me.userKey.equals(p.optString("userKey"))) {
				return StubBackend.fail("用户验证失败");
			}
			JSONArray list = new JSONArray();
			for (JSONObject m : s.table("messages")) {
				if (me.orgUID.equals(m.getString("target_orgUID")) && !m.getBoolean("delivered")) {
					m.put("delivered", true);
					JSONObject row = new JSONObject(m.toString());
					row.remove("delivered");
					list.put(row);
				}
			}
			return new JSONObject().put("code", 2).put("result", list);
		});
		b.register("MessageService", "getUnreadMessageCount", p -> {
			State.User me = s.userByOrgUID(p.optString("orgUID"));
			if (me == null || !me.userKey.equals(p.optString("userKey"))) {
				return StubBackend.fail("用户验证失败");
			}
			int n = 0;
			for (JSONObject m : s.table("messages")) {
				if (me.orgUID.equals(m.getString("target_orgUID")) && !m.getBoolean("delivered")) {
					n++;
				}
			}
			return new JSONObject().put("code", 2).put("result", String.valueOf(n));
		});
		// orgUID is the receiver, name the sender's user name: the sender is the account of that
		// name. A device cannot take a pushed location (code 3).
		b.register("PushService", "messagePush", p -> {
			String to = p.optString("orgUID");
			State.User target = s.userByOrgUID(to);
			if (target == null) {
				for (JSONObject d : s.table("equipment")) {
					if (to.equals(d.optString("ORGUID"))) {
						return new JSONObject().put("code", 3).put("desc", "设备不能接收推送");
					}
				}
				return StubBackend.fail("用户不存在");
			}
			State.User from = null;
			for (State.User u : s.users.values()) {
				if (u.name != null && u.name.equals(p.optString("name"))) {
					from = u;
				}
			}
			String name = from == null ? p.optString("name") : from.name;
			post(s, from == null ? "" : from.orgUID, name, from == null ? "" : from.mobile, to, "1",
					name + "向您推送了位置：经度" + p.optString("longitude") + "，纬度" + p.optString("latitude"));
			return StubBackend.ok(new JSONObject().put("push", "1"));
		});
	}

	/** Adds a message for the receiver toOrgUID and returns it. */
	public static JSONObject post(State s, String fromOrgUID, String fromName, String fromMobile,
			String toOrgUID, String type, String content) throws Exception {
		JSONObject m = new JSONObject().put("id", s.nextId()).put("message_type", type)
				.put("content", content).put("ext_col1", fromMobile).put("status", "0")
				.put("orgUID", fromOrgUID).put("username", fromName).put("target_orgUID", toOrgUID)
				.put("update_datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
				.put("delivered", false);
		s.table("messages").add(m);
		return m;
	}

	/**
	 * The account from added the phone number mobile to its contacts: the contact requests that
	 * the owner of mobile sent to from are done, and the owner of mobile, when an account, gets a
	 * contact request from from unless this answered one of its requests.
	 */
	public static void contactAdded(State s, State.User from, String mobile) throws Exception {
		State.User to = s.user(mobile);
		if (to == null || to == from) {
			return;
		}
		boolean answered = false;
		for (JSONObject m : s.table("messages")) {
			if ("0".equals(m.getString("message_type")) && from.orgUID.equals(m.getString("target_orgUID"))
					&& to.orgUID.equals(m.getString("orgUID"))) {
				m.put("status", "1");
				answered = true;
			}
		}
		if (!answered) {
			post(s, from.orgUID, from.name, from.mobile, to.orgUID, "0", from.name + "把您加为联系人，是否也加对方为联系人？");
		}
	}
}
