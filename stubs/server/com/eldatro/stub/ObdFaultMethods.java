// The backend stand-in's OBDService fault-code methods: the latest fault codes a device's user sent
// (getLastFaultCode, from the table ObdMethods.FAULTS that addObdRealFault fills) and the
// explanation of one code (getObdFaultdetails, from the data file obd_fault_codes.txt in
// stubs/data: code|Flag|Category|CH_Definition|Meaning|Solution).
package com.eldatro.stub;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ObdFaultMethods {

	static void install(StubBackend b) {
		State s = b.state;
		b.register("OBDService", "getLastFaultCode", p -> {
			JSONObject last = null;
			for (JSONObject f : s.table(ObdMethods.FAULTS)) {
				if (f.optString("deviceId").equals(p.optString("deviceId"))
						&& (last == null || f.optLong("phoneTime") >= last.optLong("phoneTime"))) {
					last = f;
				}
			}
			JSONArray list = new JSONArray();
			if (last != null) {
				list.put(new JSONObject().put("phoneTime", last.optLong("phoneTime"))
						.put("deviceId", last.optString("deviceId")).put("faultCode", last.optString("faultCode")));
			}
			return StubBackend.ok(new JSONObject().put("list", list));
		});
		b.register("OBDService", "getObdFaultdetails", p -> {
			String code = p.optString("faultCode");
			for (String[] row : rows("/obd_fault_codes.txt")) {
				if (row[0].equalsIgnoreCase(code)) {
					return StubBackend.ok(new JSONObject().put("DTC", code).put("Flag", row[1])
							.put("Category", row[2]).put("CH_Definition", row[3]).put("Meaning", row[4])
							.put("Solution", row[5]));
				}
			}
			return StubBackend.fail("没有找到故障码" + code + "的说明");
		});
	}

	/** The rows of a data file of stubs/data (on the test class path): fields split at "|", "#" lines skipped. */
	static List<String[]> rows(String resource) throws Exception {
		List<String[]> rows = new ArrayList<String[]>();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(
				ObdFaultMethods.class.getResourceAsStream(resource), StandardCharsets.UTF_8))) {
			String line;
			while ((line = r.readLine()) != null) {
				if (!line.trim().isEmpty() && !line.startsWith("#")) {
					rows.add(line.split("\\|"));
				}
			}
		}
		return rows;
	}
}
