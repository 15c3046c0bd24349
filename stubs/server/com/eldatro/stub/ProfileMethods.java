// The backend stand-in's UserService methods of the profile ("more" / settings screens): change
// the name, gender, signature, password and mobile number, and register and read the portrait
// that the app uploaded to the FTP stand-in. All of them change the accounts in State.users.
package com.eldatro.stub;

import org.codehaus.jettison.json.JSONObject;

public class ProfileMethods {

	static void install(StubBackend b) {
		State s = b.state;
		// mdUserinfo: 1 changed, 0 the name is taken by another account
		b.register("UserService", "modifyUserinfoWZT", p -> {
			State.User u = s.userByOrgUID(p.optString("orguid"));
			String name = p.optString("name").trim();
			if (u == null) {
				return StubBackend.fail("用户不存在");
			}
			if (name.isEmpty()) {
				return StubBackend.fail("昵称不能为空");
			}
			for (State.User other : s.users.values()) {
				if (other != u && other.name.equals(name)) {
					return StubBackend.ok(new JSONObject().put("mdUserinfo", "0"));
				}
			}
			u.name = name;
			return StubBackend.ok(new JSONObject().put("mdUserinfo", "1"));
		});
		// mdSex: 1 changed ("1" male, "0" female)
		b.register("UserService", "modifySexWZT", p -> {
			State.User u = s.userByOrgUID(p.optString("orguid"));
			String sex = p.optString("sex");
			if (u == null || !("0".equals(sex) || "1".equals(sex))) {
				return StubBackend.ok(new JSONObject().put("mdSex", "0"));
			}
			u.sex = Integer.parseInt(sex);
			return StubBackend.ok(new JSONObject().put("mdSex", "1"));
		});
		// aut: 1 changed, 0 no such account
		b.register("UserService", "modifyAutographWZT", p -> {
			State.User u = s.userByOrgUID(p.optString("orguid"));
			if (u == null) {
				return StubBackend.ok(new JSONObject().put("aut", "0"));
			}
			u.autograph = p.optString("autograph");
			return StubBackend.ok(new JSONObject().put("aut", "1"));
		});
		// modifyResult: 1 changed, 2 no such mobile, 3 wrong old password
		b.register("UserService", "modifyPasswordWZT", p -> {
			State.User u = s.user(p.optString("mobile"));
			if (u == null) {
				return StubBackend.ok(new JSONObject().put("modifyResult", "2"));
			}
			if (!u.password.equals(p.optString("oldPsw"))) {
				return StubBackend.ok(new JSONObject().put("modifyResult", "3"));
			}
			u.password = p.optString("newPsw");
			return StubBackend.ok(new JSONObject().put("modifyResult", "1"));
		});
		// modifyMobile: 1 changed, 0 the new number is taken, 3 not a mobile number, 4 wrong code
		// (the code sent to the new number by sendVerifyCodeWZT); a wrong password fails.
		b.register("UserService", "modifyMobile", p -> {
			State.User u = s.user(p.optString("oldMobile"));
			String mobile = p.optString("newMobile");
			JSONObject r = new JSONObject();
			if (u == null) {
				return StubBackend.fail("用户不存在");
			}
			if (!u.password.equals(p.optString("password"))) {
				return StubBackend.fail("密码错误");
			}
			if (!mobile.matches("1\\d{10}")) {
				return StubBackend.ok(r.put("modifyMobile", "3"));
			}
			if (s.user(mobile) != null) {
				return StubBackend.ok(r.put("modifyMobile", "0"));
			}
			if (!p.optString("verifyCode").equals(s.codes.get(mobile))) {
				return StubBackend.ok(r.put("modifyMobile", "4"));
			}
			s.codes.remove(mobile);
			s.users.remove(u.mobile);
			u.mobile = mobile;
			s.users.put(mobile, u);
			return StubBackend.ok(r.put("modifyMobile", "1"));
		});
		// addPhoto: 1 registered; the file must have reached the FTP stand-in
		b.register("UserService", "addPhotoWZT", p -> {
			State.User u = s.userByOrgUID(p.optString("orgUID"));
			String path = p.optString("photo_url");
			if (u == null || !u.userKey.equals(p.optString("userKey"))) {
				return StubBackend.fail("用户验证失败");
			}
			if (b.filesRoot == null || !new java.io.File(b.filesRoot, path).isFile()) {
				return StubBackend.ok(new JSONObject().put("addPhoto", "0"));
			}
			u.photo = path;
			return StubBackend.ok(new JSONObject().put("addPhoto", "1"));
		});
		// getPhoto: 1 with photo_url (the path the app puts after its image host), 0 none
		b.register("UserService", "getPhotoWZT", p -> {
			State.User u = s.userByOrgUID(p.optString("orgUID"));
			if (u == null || !u.userKey.equals(p.optString("userKey"))) {
				return StubBackend.fail("用户验证失败");
			}
			if (u.photo.isEmpty()) {
				return StubBackend.ok(new JSONObject().put("getPhoto", "0"));
			}
			return StubBackend.ok(new JSONObject().put("getPhoto", "1").put("photo_url", u.photo));
		});
	}
}
