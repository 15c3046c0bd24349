// The backend stand-in's UserService (accounts: register, log in, codes, passwords, profile).
package com.eldatro.stub;

import org.codehaus.jettison.json.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Random;

public class UserService {
	/** The app's name, which the app looks for in an SMS before it reads the code. */
	public static final String APP_NAME = "微知途";
	private static final Random RANDOM = new Random();

	static void install(StubBackend b) {
		State s = b.state;
		b.register("UserService", "checkBuinessWZT", p -> {
			String mobile = p.getString("mobile");
			if (s.user(mobile) != null) {
				return StubBackend.ok(new JSONObject().put("send", "2"));
			}
			sendCode(s, mobile);
			return StubBackend.ok(new JSONObject().put("send", "1"));
		});
		// The code for finding a password goes to an account's number, the one for changing an
		// account's number to the new number: the answer is the same, the later request checks.
		b.register("UserService", "sendVerifyCodeWZT", p -> {
			sendCode(s, p.getString("mobile"));
			return StubBackend.ok(new JSONObject().put("send", "1"));
		});
		b.register("UserService", "register_wzt", p -> {
			String mobile = p.getString("mobile");
			if (!p.optString("verifyCode").equals(s.codes.get(mobile))) {
				return StubBackend.ok(new JSONObject().put("register", "4"));
			}
			return register(s, p);
		});
		b.register("UserService", "register_wztNotCode", p -> register(s, p));
		b.register("UserService", "login_wzt", p -> {
			State.User u = s.user(p.getString("mobile"));
			JSONObject r = new JSONObject();
			if (u == null) {
				return StubBackend.ok(r.put("logonVal", "3"));
			}
			if (!u.password.equals(p.getString("password"))) {
				return StubBackend.ok(r.put("logonVal", "2"));
			}
			return StubBackend.ok(r.put("logonVal", "1").put("bundEq", u.simNo.isEmpty() ? "0" : "1")
					.put("userKey", u.userKey).put("orgUID", u.orgUID));
		});
		b.register("UserService", "getNewPasswordWZT", p -> {
			String mobile = p.optString("mobile");
			State.User u = s.user(mobile);
			JSONObject r = new JSONObject();
			if (mobile.isEmpty()) {
				return StubBackend.ok(r.put("state", "2"));
			}
			if (u == null) {
				return StubBackend.ok(r.put("state", "0"));
			}
			if (!p.optString("verifyCode").equals(s.codes.get(mobile))) {
				return StubBackend.ok(r.put("state", "4"));
			}
			s.codes.remove(mobile);
			String pwd = digits(6);
			u.password = md5(pwd);
			s.sendSms(mobile, "【" + APP_NAME + "】新密码" + pwd + "，请登录后修改");
			return StubBackend.ok(r.put("state", "1"));
		});
		b.register("UserService", "getUserInfoByMobileWZT", p -> {
			State.User u = s.user(p.getString("mobile"));
			if (u == null) {
				return StubBackend.ok(new JSONObject().put("userinfo", "0"));
			}
			return StubBackend.ok(new JSONObject().put("userinfo", "1").put("name", u.name)
					.put("sex", u.sex).put("autograph", u.autograph).put("orgUID", u.orgUID)
					.put("mobile", u.mobile).put("sim_no", u.simNo));
		});
	}

	private static JSONObject register(State s, JSONObject p) throws Exception {
		String mobile = p.getString("mobile");
		if (s.user(mobile) != null) {
			return StubBackend.ok(new JSONObject().put("register", "2"));
		}
		for (State.User other : s.users.values()) {
			if (other.name.equals(p.getString("name"))) {
				return StubBackend.ok(new JSONObject().put("register", "5"));
			}
		}
		State.User u = new State.User();
		u.mobile = mobile;
		u.password = p.getString("password");
		u.name = p.getString("name");
		u.sex = Integer.parseInt(p.optString("sex", "0"));
		u.orgUID = String.valueOf(s.nextId());
		u.userKey = "key" + digits(12);
		s.users.put(mobile, u);
		s.codes.remove(mobile);
		return StubBackend.ok(new JSONObject().put("register", "1"));
	}

	private static void sendCode(State s, String mobile) {
		String code = digits(6);
		s.codes.put(mobile, code);
		// The app reads the six characters after the first six: 【微知途】码123456
		s.sendSms(mobile, "【" + APP_NAME + "】码" + code + "，请在页面中输入");
	}

	private static String digits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(RANDOM.nextInt(10));
		}
		return sb.toString();
	}

	/** The password digest the app sends: 32 lower-case hex digits of MD5. */
	public static String md5(String text) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		return String.format("%032x", new BigInteger(1, d));
	}
}
