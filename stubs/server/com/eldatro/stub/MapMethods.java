// The backend stand-in's map services: SearchService roundInfo (nearby members) and getUserTrack (a
// member's track), OBDService getOBDPosition (a device's last position; an OBD dongle's is its
// user's), the Baidu map web paths
// the app fetches (/ag/coord/convert: coordinate correction, /geocoder: address of a point) and
// the SOAP service that wbRequestData calls (/services/CFBService/SystemService, SEARCHTAXI).
// Positions are those the location reports recorded: table "positions" rows {orgUID,
// lng|longitude, lat|latitude, time|update_datetime, address, radius} in the order received, and
// State.positions (last position by mobile).
package com.eldatro.stub;

import com.sun.net.httpserver.HttpExchange;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class MapMethods {
	/** A member whose last report is younger than this is online. */
	static final long ONLINE_MS = 10 * 60 * 1000;
	/** A fix with at most this radius (metres) counts as a GPS fix, a wider one as a base-station fix. */
	static final double GPS_RADIUS = 100;

	static void install(StubBackend b) {
		final State s = b.state;
		b.register("SearchService", "roundInfo", p -> {
			String me = p.optString("orgUID");
			double myLng = number(p.opt("longitude")), myLat = number(p.opt("latitude"));
			int online = p.optInt("online", 2);
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (State.User u : s.users.values()) {
				JSONObject last = last(s, u.orgUID);
				if (u.orgUID.equals(me) || last == null) {
					continue;
				}
				String on = System.currentTimeMillis() - millis(last.optString("time")) <= ONLINE_MS ? "1" : "0";
				if (online != 2 && !on.equals(String.valueOf(online))) {
					continue;
				}
				JSONObject right = right(s, me, u.orgUID);
				State.User self = s.userByOrgUID(me);
				rows.add(new JSONObject().put("ORGUID", me).put("username", self == null ? "" : self.name)
						.put("target_orguid", u.orgUID).put("target_username", u.name).put("mobile", u.mobile)
						.put("distance", String.format(Locale.US, "%.4f",
								meters(myLat, myLng, last.getDouble("lat"), last.getDouble("lng")) / 1000))
						.put("update_datetime", last.optString("time")).put("longitude", String.valueOf(last.getDouble("lng")))
						.put("latitude", String.valueOf(last.getDouble("lat")))
						.put("coordinate_type", last.optString("coordinate_type", "4")).put("online", on)
						.put("rights_diary", String.valueOf(right == null ? 0 : right.optInt("rights_diary")))
						.put("rights_position", String.valueOf(right == null ? 0 : right.optInt("rights_position")))
						.put("rights_track", String.valueOf(right == null ? 0 : right.optInt("rights_track"))));
			}
			rows.sort((x, y) -> Double.compare(Double.parseDouble(x.optString("distance")),
					Double.parseDouble(y.optString("distance"))));
			int rowCount = Math.max(1, p.optInt("rowCount", 10));
			int from = (Math.max(1, p.optInt("pageNum", 1)) - 1) * rowCount;
			JSONArray list = new JSONArray();
			for (int i = from; i < rows.size() && i < from + rowCount; i++) {
				list.put(rows.get(i));
			}
			return StubBackend.ok(new JSONObject().put("totalCount", String.valueOf(rows.size())).put("list", list));
		});
		b.register("SearchService", "getUserTrack", p -> {
			String begin = p.optString("beginTime"), end = p.optString("endTime");
			int type = p.optInt("type");
			int rowCount = p.optInt("rowCount", 1000);
			JSONArray list = new JSONArray();
			for (JSONObject pos : positions(s, p.optString("target_orgUID"))) {
				String t = pos.optString("time");
				boolean gps = pos.optDouble("radius", 0) <= GPS_RADIUS;
				if (t.compareTo(begin) < 0 || t.compareTo(end) > 0 || (type == 1 && !gps) || (type == 2 && gps)) {
					continue;
				}
				if (list.length() == rowCount) {
					break;
				}
				list.put(new JSONObject().put("update_datetime", t).put("longitude", pos.getDouble("lng"))
						.put("latitude", pos.getDouble("lat")).put("coordinate_type", pos.optInt("coordinate_type", 4)));
			}
			return StubBackend.ok(new JSONObject().put("totalCount", String.valueOf(list.length())).put("list", list));
		});
		if (!b.registered("OBDService", "getOBDPosition")) {
			b.register("OBDService", "getOBDPosition", p -> {
				JSONObject last = last(s, p.optString("deviceOrgUID"));
				if (last == null) {
					// an OBD dongle reports no position itself: its car is where its user's phone reported
					JSONObject obd = ObdMethods.row(s.table(ObdMethods.DEVICES), "ORGUID", p.optString("deviceOrgUID"));
					last = obd == null ? null : last(s, obd.optString("orgUID"));
				}
				if (last == null) {
					return StubBackend.fail("没有位置信息");
				}
				return StubBackend.ok(new JSONObject().put("latitude", String.valueOf(last.getDouble("lat")))
						.put("longitude", String.valueOf(last.getDouble("lng")))
						.put("update_datetime", last.optString("time")).put("address", last.optString("address")));
			});
		}
		b.registerPath("/ag/coord/convert", ex -> {
			Map<String, String> q = query(ex);
			int from = Integer.parseInt(q.getOrDefault("from", "0"));
			String x = q.getOrDefault("x", ""), y = q.getOrDefault("y", "");
			String[] xs = x.isEmpty() ? new String[0] : x.split(","), ys = y.isEmpty() ? new String[0] : y.split(",");
			JSONArray out = new JSONArray();
			try {
				for (int i = 0; i < xs.length && i < ys.length; i++) {
					double[] c;
					try {
						c = toBaidu(from, Double.parseDouble(xs[i]), Double.parseDouble(ys[i]));
					} catch (NumberFormatException e) {
						out.put(new JSONObject().put("error", 1));
						continue;
					}
					out.put(new JSONObject().put("error", 0).put("x", base64(c[0])).put("y", base64(c[1])));
				}
				send(ex, "application/json; charset=UTF-8", ("1".equals(q.get("mode")) ? out.toString()
						: out.length() > 0 ? out.get(0).toString() : "{\"error\":1}"));
			} catch (Exception e) {
				throw new IOException(e);
			}
		});
		b.registerPath("/geocoder", ex -> {
			String[] loc = query(ex).getOrDefault("location", "").split(",");
			try {
				JSONObject answer;
				if (loc.length != 2) {
					answer = new JSONObject().put("status", "INVALID_PARAMETERS");
				} else {
					double lat = Double.parseDouble(loc[0]), lng = Double.parseDouble(loc[1]);
					String address;
					synchronized (s) {
						address = addressNear(s, lat, lng);
					}
					answer = new JSONObject().put("status", "OK").put("result", new JSONObject()
							.put("location", new JSONObject().put("lng", lng).put("lat", lat))
							.put("formatted_address", address));
				}
				send(ex, "application/json; charset=UTF-8", answer.toString());
			} catch (Exception e) {
				throw new IOException(e);
			}
		});
		b.registerPath("/services/CFBService/SystemService", ex -> {
			try {
				Document d = parse(ex.getRequestBody());
				Element call = first((Element) d.getDocumentElement().getElementsByTagNameNS("*", "Body").item(0));
				String method = call.getLocalName();
				if (!"SEARCHTAXI".equals(method)) {
					send(ex, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>soap:Client</faultcode>"
							+ "<faultstring>no method " + method + "</faultstring></soap:Fault>"));
					return;
				}
				// The vehicles the server knows with their last positions.
				JSONArray taxis = new JSONArray();
				synchronized (s) {
					for (State.User u : s.users.values()) {
						JSONObject last = last(s, u.orgUID);
						if (last != null) {
							taxis.put(new JSONObject().put("name", u.name).put("mobile", u.mobile)
									.put("longitude", last.getDouble("lng")).put("latitude", last.getDouble("lat")));
						}
					}
				}
				String ns = call.getNamespaceURI() == null ? "" : call.getNamespaceURI();
				send(ex, "text/xml; charset=utf-8", envelope("<SEARCHTAXIResponse xmlns=\"" + ns + "\"><SEARCHTAXIResult>"
						+ taxis.toString().replace("&", "&amp;").replace("<", "&lt;")
						+ "</SEARCHTAXIResult></SEARCHTAXIResponse>"));
			} catch (Exception e) {
				throw new IOException(e);
			}
		});
	}

	/** The positions a member or device reported, in the order received, as {lng, lat, time, address, radius}. */
	static List<JSONObject> positions(State s, String orgUID) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject p : s.table("positions")) {
			if (orgUID.equals(p.optString("orgUID"))) {
				rows.add(normal(p));
			}
		}
		if (rows.isEmpty()) {
			State.User u = s.userByOrgUID(orgUID);
			JSONObject p = u == null ? null : s.positions.get(u.mobile);
			if (p != null) {
				rows.add(normal(p));
			}
		}
		return rows;
	}

	/** The latest position, or null. */
	static JSONObject last(State s, String orgUID) throws Exception {
		JSONObject last = null;
		for (JSONObject p : positions(s, orgUID)) {
			if (last == null || p.optString("time").compareTo(last.optString("time")) >= 0) {
				last = p;
			}
		}
		return last;
	}

	private static JSONObject normal(JSONObject p) throws Exception {
		JSONObject n = new JSONObject().put("lng", number(p.has("lng") ? p.opt("lng") : p.opt("longitude")))
				.put("lat", number(p.has("lat") ? p.opt("lat") : p.opt("latitude")))
				.put("time", p.has("time") ? p.optString("time") : p.optString("update_datetime"))
				.put("address", p.optString("address")).put("radius", number(p.opt("radius")));
		if (p.has("coordinate_type")) {
			n.put("coordinate_type", p.optString("coordinate_type"));
		}
		return n;
	}

	/** The share row in which owner gives rights to target, or null. */
	private static JSONObject right(State s, String owner, String target) {
		for (JSONObject r : s.table("rights")) {
			if (owner.equals(r.optString("orgUID")) && target.equals(r.optString("target_orgUID"))) {
				return r;
			}
		}
		return null;
	}

	/** The address of the nearest reported position within 200 m, else one made from the coordinates. */
	static String addressNear(State s, double lat, double lng) throws Exception {
		String best = null;
		double bestDist = 200;
		for (State.User u : s.users.values()) {
			for (JSONObject p : positions(s, u.orgUID)) {
				double d = meters(lat, lng, p.getDouble("lat"), p.getDouble("lng"));
				if (d <= bestDist && !p.optString("address").isEmpty() && !"null".equals(p.optString("address"))) {
					best = p.optString("address");
					bestDist = d;
				}
			}
		}
		return best != null ? best : String.format(Locale.US, "%s%.5f %s%.5f", lat >= 0 ? "北纬" : "南纬",
				Math.abs(lat), lng >= 0 ? "东经" : "西经", Math.abs(lng));
	}

	static double meters(double lat1, double lng1, double lat2, double lng2) {
		double a = Math.toRadians(lat1 - lat2), b = Math.toRadians(lng1 - lng2);
		double h = Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(b / 2), 2);
		return 2 * 6378137.0 * Math.asin(Math.sqrt(h));
	}

	/** Converts a point from a coordinate system (0 GPS/WGS84, 2 GCJ-02, 4 Baidu) to Baidu BD-09; {lng, lat}. */
	static double[] toBaidu(int from, double lng, double lat) {
		if (from == 4) {
			return new double[] { lng, lat };
		}
		double[] gcj = from == 0 ? wgsToGcj(lng, lat) : new double[] { lng, lat };
		double x = gcj[0], y = gcj[1];
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * Math.PI * 3000.0 / 180.0);
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * Math.PI * 3000.0 / 180.0);
		return new double[] { z * Math.cos(theta) + 0.0065, z * Math.sin(theta) + 0.006 };
	}

	private static double[] wgsToGcj(double lng, double lat) {
		if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) {
			return new double[] { lng, lat };
		}
		double a = 6378245.0, ee = 0.00669342162296594323;
		double dLat = tLat(lng - 105.0, lat - 35.0), dLng = tLng(lng - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * Math.PI;
		double magic = 1 - ee * Math.sin(radLat) * Math.sin(radLat);
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI);
		dLng = (dLng * 180.0) / (a / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] { lng + dLng, lat + dLat };
	}

	private static double tLat(double x, double y) {
		double r = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		r += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		r += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		r += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return r;
	}

	private static double tLng(double x, double y) {
		double r = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		r += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		r += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		r += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return r;
	}

	private static String base64(double v) {
		return Base64.getEncoder().encodeToString(String.valueOf(v).getBytes(StandardCharsets.UTF_8));
	}

	private static double number(Object v) {
		if (v instanceof Number) {
			return ((Number) v).doubleValue();
		}
		try {
			return Double.parseDouble(String.valueOf(v));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static long millis(String time) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	private static Map<String, String> query(HttpExchange ex) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return map;
	}

	private static Document parse(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			bytes.write(buf, 0, n);
		}
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(bytes.toByteArray()));
	}

	private static Element first(Element parent) {
		for (org.w3c.dom.Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
				return (Element) c;
			}
		}
		return null;
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\""
				+ "http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	private static void send(HttpExchange ex, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
