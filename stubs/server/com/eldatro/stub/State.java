// In-memory state of the backend stand-in, filled by the app's own requests.
package com.eldatro.stub;

import org.codehaus.jettison.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class State {

	public static class User {
		public String mobile;
		public String password;
		public String name;
		public int sex;
		public String autograph = "";
		public String userKey;
		public String orgUID;
		/** The SIM number of the bound device, "" when none is bound. */
		public String simNo = "";
		/** The portrait's path under the FTP root ("dachebao/portrait/…"), "" when none. */
		public String photo = "";
	}

	/** An SMS that the backend sent to a phone. */
	public static class Sms {
		public final String to;
		public final String body;

		Sms(String to, String body) {
			this.to = to;
			this.body = body;
		}
	}

	public final Map<String, User> users = new LinkedHashMap<String, User>();
	/** Verification codes issued, by mobile. */
	public final Map<String, String> codes = new LinkedHashMap<String, String>();
	public final List<Sms> sms = new ArrayList<Sms>();
	/** Rows of the other services, by table name. */
	public final Map<String, List<JSONObject>> tables = new LinkedHashMap<String, List<JSONObject>>();
	/**
	 * The last position reported for an account (a user's mobile, or a device's SIM number) by the
	 * location-report socket: latitude, longitude (doubles), address, update_datetime.
	 */
	public final Map<String, JSONObject> positions = new LinkedHashMap<String, JSONObject>();
	private final AtomicInteger ids = new AtomicInteger(1000);

	public int nextId() {
		return ids.incrementAndGet();
	}

	public List<JSONObject> table(String name) {
		List<JSONObject> rows = tables.get(name);
		if (rows == null) {
			rows = new ArrayList<JSONObject>();
			tables.put(name, rows);
		}
		return rows;
	}

	public User user(String mobile) {
		return users.get(mobile);
	}

	public User userByOrgUID(String orgUID) {
		for (User u : users.values()) {
			if (u.orgUID.equals(orgUID)) {
				return u;
			}
		}
		return null;
	}

	public User userByKey(String userKey) {
		for (User u : users.values()) {
			if (u.userKey.equals(userKey)) {
				return u;
			}
		}
		return null;
	}

	/** The newest SMS sent to a mobile, or null. */
	public synchronized String lastSms(String mobile) {
		for (int i = sms.size() - 1; i >= 0; i--) {
			if (sms.get(i).to.equals(mobile)) {
				return sms.get(i).body;
			}
		}
		return null;
	}

	synchronized void sendSms(String to, String body) {
		sms.add(new Sms(to, body));
	}
}
