// The backend stand-in's OBDService device methods beyond ObdMethods: adding a GPS+OBD device by
// its number (addOBDAndGPS: the number must be a device the server has heard from, i.e. one with a
// realtime report in ObdMethods.REALTIME), deleting a device by its own ORGUID (delOBDDevice,
// delOBDAndGPS; its shares go with it), saving a device's car settings (setOBDDevice), and
// OBDOpinionService.opinionFeedback (table "obd_opinions": orgUID, opinion, time).
package com.eldatro.stub;

import org.codehaus.jettison.json.JSONObject;

import java.util.Iterator;

public class ObdDeviceMethods {
	public static final String OPINIONS = "obd_opinions";

	static void install(StubBackend b) {
		State s = b.state;
		b.register("OBDService", "addOBDAndGPS", p -> {
			String imei = p.optString("IMEI");
			String sim = p.optString("SIM");
			JSONObject r = new JSONObject();
			if (s.userByOrgUID(p.optString("orgUID")) == null) {
				return StubBackend.ok(r.put("addOBD", "2"));
			}
			if (ObdMethods.row(s.table(ObdMethods.REALTIME), "IMEI", imei) == null) {
				return StubBackend.ok(r.put("addOBD", "0"));
			}
			if (ObdMethods.device(s, imei) != null) {
				return StubBackend.ok(r.put("addOBD", "3"));
			}
			if (ObdMethods.row(s.table(ObdMethods.DEVICES), "SIM", sim) != null) {
				return StubBackend.ok(r.put("addOBD", "4"));
			}
			JSONObject d = new JSONObject().put("IMEI", imei).put("ORGUID", "obd" + s.nextId())
					.put("orgUID", p.optString("orgUID")).put("type", "2").put("SIM", sim)
					.put("NAME", p.optString("obd_name")).put("blu_address", "").put("car_drand_id", "")
					.put("carmodel_id", "").put("carshop_id", "").put("mai_distance", "").put("start_time", "")
					.put("displacement", "").put("grade", "");
			s.table(ObdMethods.DEVICES).add(d);
			return StubBackend.ok(r.put("addOBD", "1").put("orguid", d.getString("ORGUID")));
		});
		b.register("OBDService", "delOBDDevice", p -> delete(s, p.optString("orgUID")));
		b.register("OBDService", "delOBDAndGPS", p -> delete(s, p.optString("orgUID")));
		b.register("OBDService", "setOBDDevice", p -> {
			JSONObject d = ObdMethods.device(s, p.optString("IMEI"));
			if (d == null) {
				return StubBackend.ok(new JSONObject().put("setOBD", "0"));
			}
			d.put("NAME", p.optString("obdName")).put("car_drand_id", p.optString("car_drand_id"))
					.put("carmodel_id", p.optString("car_model_id")).put("carshop_id", p.optString("car_shop_id"))
					.put("mai_distance", p.optString("mai_distance")).put("start_time", p.optString("start_time"))
					.put("displacement", p.optString("displacement")).put("grade", p.optString("grade"));
			return StubBackend.ok(new JSONObject().put("setOBD", "1"));
		});
		b.register("OBDOpinionService", "opinionFeedback", p -> {
			if (s.userByOrgUID(p.optString("orgUID")) == null) {
				return StubBackend.fail("用户不存在");
			}
			if (p.optString("opinion").trim().isEmpty()) {
				return StubBackend.fail("反馈内容不能为空");
			}
			s.table(OPINIONS).add(new JSONObject().put("orgUID", p.optString("orgUID"))
					.put("opinion", p.optString("opinion")).put("time", System.currentTimeMillis()));
			return StubBackend.ok(new JSONObject().put("opinionFeedback", "1"));
		});
	}

	/** delOBD "1": the device (by its own ORGUID) and its shares are removed; "0": no such device. */
	private static JSONObject delete(State s, String deviceOrgUID) throws Exception {
		JSONObject d = ObdMethods.row(s.table(ObdMethods.DEVICES), "ORGUID", deviceOrgUID);
		if (d == null) {
			return StubBackend.ok(new JSONObject().put("delOBD", "0"));
		}
		s.table(ObdMethods.DEVICES).remove(d);
		for (Iterator<JSONObject> it = s.table(ObdShareMethods.SHARES).iterator(); it.hasNext();) {
			if (it.next().optString("IMEI").equals(d.optString("IMEI"))) {
				it.remove();
			}
		}
		return StubBackend.ok(new JSONObject().put("delOBD", "1"));
	}
}
