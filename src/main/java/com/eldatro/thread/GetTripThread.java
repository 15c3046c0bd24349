/*
 * On each wakeup, fetches the device's latest trip from the server and copies its first row into
 * the in-memory RealtimeData held by the OBD controller. This creates that object if the
 * controller has none. The thread then waits until startGet notifies it again, and cancel sets the
 * stop flag the loop tests.
 */
package com.eldatro.thread;

import android.content.Context;
import android.util.Log;

import com.garrivik.bean.RealtimeData;
import com.garrivik.http.data.HttpRequestOBDClient;
import com.eldatro.obd.bluetooth.ObdController;
import com.eldatro.util.SystemUtils;
import com.eldatro.util.TimeUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetTripThread extends Thread {

    private final static String TAG = "SyncTripThread";

    private ObdController controller;
    private boolean stop = false;
    boolean isSync = false;
    private Context context;

    public GetTripThread(Context context) {
        this.context = context;
        this.controller = ObdController.getObdController(context);
    }

    @Override
    public void run() {
        while (!stop) {
            // Set true for the duration of the fetch, during which startGet calls are ignored.
            isSync = true;
            try {
                if (SystemUtils.isNetworkConnected(context)
                        && (controller.obd != null)) {
                    Log.d("OBD", "-->getObdTrip...");
                    String reuslt = HttpRequestOBDClient
                            .getObdTrip(controller.obd.getObdSn());
                    if (reuslt != null) {
                        JSONObject jRoot = new JSONObject(reuslt);
                        int code = jRoot.getInt("code");
                        if (code == 2) {
                            JSONObject jResult = jRoot.getJSONObject("result");
                            JSONArray list = jResult.getJSONArray("list");
                            // An empty list leaves the existing trip unchanged and creates none.
                            if (list != null && list.length() > 0) {
                                // When the controller holds no trip yet, a new one is created,
                                // given the device's Bluetooth address as its id, and attached.
                                // Later syncs then work on the same object.
                                RealtimeData trip = controller.obd.getTrip();
                                if (trip == null) {
                                    trip = new RealtimeData();
                                    trip.setDeviceId(controller.obd.getObdAddr());
                                    controller.obd.setTrip(trip);
                                }

                                // Only the first row is used. All of its fields are read before
                                // any setter runs, so a missing key throws before the trip's
                                // values are changed. A trip created just above is still attached
                                // in that case.
                                JSONObject row = list.getJSONObject(0);
                                String imei = row.getString("IMEI");
                                String mobileTime = row
                                        .getString("update_datetime");
                                double mileage = row.getDouble("mileage");
                                double curFuel = row.getDouble("cur_fuel");
                                double avgFuel = row.getDouble("avg_fuel");
                                long tripTime = row.getLong("trip_time");
                                long idleTime = row.getLong("idle_time");
                                long stopTime = row.getLong("stop_time");
                                double fuelCorrection = row
                                        .getDouble("Long_term_fuel");
                                int calculateType = row.getInt("calc_Fuel");

                                // The id from the row's IMEI replaces the address set when the
                                // trip was created.
                                trip.setDeviceId(imei);
                                // The server's date-time text is converted to a long through
                                // TimeUtils. The doubles below are narrowed to float, and the fix
                                // rate is set to 1.0.
                                trip.setMobileTime(TimeUtils
                                        .getLongFromDateTime(mobileTime));
                                trip.setDistance((float) mileage);
                                trip.setFuel((float) curFuel);
                                trip.setAvgFuel((float) avgFuel);
                                trip.setTripTime(tripTime);
                                trip.setIdleTime(idleTime);
                                trip.setStopTime(stopTime);
                                trip.setFuelCorrection((float) fuelCorrection);
                                trip.setCalculateType(calculateType);
                                trip.setFixRate(1.0f);
                            }

                        }
                    }

                }
            } catch (Exception e) {
                Log.d(TAG, "current sync:" + e.toString());
                e.printStackTrace();
            }

            try {
                synchronized (this) {
                    isSync = false;
                    wait();
                }
            } catch (InterruptedException e) {

                e.printStackTrace();
            }
        }
    }

    public void cancel() {
        stop = true;
    }

    public synchronized void startGet() {
        if (!isSync) {
            notify();
        }
    }
}
