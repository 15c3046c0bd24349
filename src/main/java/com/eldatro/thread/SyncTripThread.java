/*
 * Pushes the current trip held by the OBD controller to the server. This happens once a minute, or
 * sooner when startSync wakes the thread. A pass sends only when the controller is connected, the
 * network is up, and an OBD device with a trip is present. The server's response is not examined.
 */
package com.eldatro.thread;

import android.content.Context;
import android.util.Log;

import com.garrivik.bean.RealtimeData;
import com.garrivik.http.data.HttpRequestOBDClient;
import com.eldatro.obd.bluetooth.ObdController;
import com.eldatro.util.SystemUtils;

public class SyncTripThread extends Thread {

    private final static String TAG = "SyncTripThread";

    private ObdController controller;
    private volatile boolean stop = false;
    boolean isSync = false;
    private Context context;

    public SyncTripThread(Context context) {
        this.context = context;
        this.controller = ObdController.getObdController(context);
    }

    @Override
    public void run() {
        while (!stop) {
            // While this is true, startSync does not notify; the timed wait below still starts the
            // next pass within the minute.
            isSync = true;
            try {
                if ((controller.isContected())
                        && SystemUtils.isNetworkConnected(context)
                        && (controller.obd != null)
                        && controller.obd.getTrip() != null) {
                    RealtimeData trip = controller.obd.getTrip();
                    Log.d("OBD", "-->current trip sync...");
                    HttpRequestOBDClient.requestSyncCurrent(trip);

                }
            } catch (Exception e) {
                Log.d(TAG, "current sync:" + e.toString());
                e.printStackTrace();
            }

            try {
                synchronized (this) {
                    isSync = false;
                    // 1 * 60 * 1000 gives a 60000 ms timeout. After cancel, which does not notify,
                    // the loop therefore ends within about a minute.
                    wait(1 * 60 * 1000);
                }
            } catch (InterruptedException e) {

                e.printStackTrace();
            }
        }
    }

    public void cancel() {
        stop = true;
    }

    public synchronized void startSync() {
        if (!isSync) {
            notify();
        }
    }
}
