// The backend stand-in's OBDCarService: the car brands, a brand's models, a model's displacements
// and a car's fuel tank capacity and fuel per 100 km, from the data file obd_cars.txt in
// stubs/data (brand|model|displacement|fueltankcapacity|hundredkilometers), in the file's order.
package com.eldatro.stub;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;

public class ObdCarMethods {

	static void install(StubBackend b) {
		// the app reads the brands under "lsit"
		b.register("OBDCarService", "getAllCarDrand", p -> StubBackend.ok(new JSONObject().put("lsit",
				distinct(0, "car_drand", null, null, null))));
		b.register("OBDCarService", "getCarModelByCarDrand", p -> StubBackend.ok(new JSONObject().put("list",
				distinct(1, "car_model", p.optString("carDrand"), null, null))));
		b.register("OBDCarService", "getDisplacement", p -> StubBackend.ok(new JSONObject().put("list",
				distinct(2, "displacement", p.optString("carDrand"), p.optString("carModel"), null))));
		b.register("OBDCarService", "getHkilometersAndkcapacity", p -> {
			JSONArray list = new JSONArray();
			for (String[] car : ObdFaultMethods.rows("/obd_cars.txt")) {
				if (matches(car, p.optString("carDrand"), p.optString("carModel"), p.optString("displacement"))) {
					list.put(new JSONObject().put("fueltankcapacity", car[3]).put("hundredkilometers", car[4]));
				}
			}
			return StubBackend.ok(new JSONObject().put("list", list));
		});
	}

	/** The different values of one column among the cars that match the given brand/model/displacement (null: any). */
	private static JSONArray distinct(int column, String key, String brand, String model, String displacement)
			throws Exception {
		Set<String> values = new LinkedHashSet<String>();
		for (String[] car : ObdFaultMethods.rows("/obd_cars.txt")) {
			if (matches(car, brand, model, displacement)) {
				values.add(car[column]);
			}
		}
		JSONArray list = new JSONArray();
		for (String v : values) {
			list.put(new JSONObject().put(key, v));
		}
		return list;
	}

	private static boolean matches(String[] car, String brand, String model, String displacement) {
		return (brand == null || car[0].equals(brand)) && (model == null || car[1].equals(model))
				&& (displacement == null || car[2].equals(displacement));
	}
}
