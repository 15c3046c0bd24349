// The OBD dongle stand-in's trip memory (a device, a plain stand-in): when a trip ends (engine off)
// the device files it as a history record in ObdDongle.history, the "04" payload of the V02
// protocol that ObdController reads on a history sync ("0F"), and the next trip counts from zero.
// Tests may also file trips driven earlier, with their own times and driving events.
package com.eldatro.stub;

import java.util.Locale;

public class DongleTrips {

	/**
	 * The trip driven so far ends now: it is filed with the car's counters (distance, times, fuel)
	 * and the counters restart. Returns the record.
	 */
	public static String endTrip(ObdDongle d, String events) {
		synchronized (d) {
			String r = record(d, System.currentTimeMillis(), d.distance, d.tripTime, d.idleTime, d.stopTime, d.fuel,
					events);
			d.distance = 0;
			d.fuel = 0;
			d.tripTime = 0;
			d.idleTime = 0;
			d.stopTime = 0;
			return r;
		}
	}

	/**
	 * Files a trip that ended at time: km driven, seconds driving, idling and stopped, litres used.
	 * events are the driving events in record order, null for none: overspeed count and each one's
	 * seconds, hard acceleration count and levels, hard braking count and levels, high revs count
	 * and seconds, idle count; e.g. "1,150,2,7.5,3,0,1,70,2".
	 */
	public static String record(ObdDongle d, long time, double km, long tripTime, long idleTime, long stopTime,
			double fuel, String events) {
		double avg = km > 0 ? fuel * 100 / km : 0;
		String r = ObdDongle.timeString(time) + "," + f(km) + "," + tripTime + "," + idleTime + "," + stopTime + ","
				+ f(fuel) + "," + f(avg) + ",1.0,0," + (events == null ? "0,0,0,0,0" : events) + ","
				+ (tripTime > 0 ? 1800 : 800) + "," + f(fuel) + "," + f(avg);
		d.history.add(r);
		return r;
	}

	private static String f(double v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}
}
