// The backend stand-in's OBDRepairRecordService: a device's repair and maintenance records
// (table "obd_repair_records": id, IMEI, datetime (ms), address, particulars), newest first.
package com.eldatro.stub;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ObdRecordMethods {
	public static final String RECORDS = "obd_repair_records";

	static void install(StubBackend b) {
		State s = b.state;
		b.register("OBDRepairRecordService", "addRepairRecord", p -> {
			if (ObdMethods.device(s, p.optString("imei")) == null) {
				return StubBackend.fail("设备不存在");
			}
			if (p.optString("particulars").trim().isEmpty()) {
				return StubBackend.fail("维修内容不能为空");
			}
			s.table(RECORDS).add(new JSONObject().put("id", s.nextId()).put("IMEI", p.optString("imei"))
					.put("datetime", Long.parseLong(p.optString("datetime"))).put("address", p.optString("address"))
					.put("particulars", p.optString("particulars")));
			return StubBackend.ok(new JSONObject().put("addRepairRecord", "1"));
		});
		// "first" is the index of the first record, "end" the number of records of the page
		b.register("OBDRepairRecordService", "getRepairRecord", p -> {
			List<JSONObject> mine = new ArrayList<JSONObject>();
			for (JSONObject r : s.table(RECORDS)) {
				if (r.optString("IMEI").equals(p.optString("imei"))) {
					mine.add(0, r);
				}
			}
			int first = Integer.parseInt(p.optString("first", "0"));
			int count = Integer.parseInt(p.optString("end", "10"));
			JSONArray page = new JSONArray();
			for (int i = first; i < mine.size() && i < first + count; i++) {
				JSONObject r = mine.get(i);
				page.put(new JSONObject().put("id", r.getInt("id")).put("IMEI", r.getString("IMEI"))
						.put("datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(r.getLong("datetime"))))
						.put("address", r.getString("address")).put("particulars", r.getString("particulars")));
			}
			return StubBackend.ok(new JSONObject().put("sum", mine.size()).put("result", page));
		});
		b.register("OBDRepairRecordService", "deleteRepairRecord", p -> {
			JSONObject r = ObdMethods.row(s.table(RECORDS), "id", p.optString("id"));
			if (r == null) {
				return StubBackend.fail("记录不存在");
			}
			s.table(RECORDS).remove(r);
			return StubBackend.ok(new JSONObject().put("deleteRepairRecord", "1"));
		});
	}
}
