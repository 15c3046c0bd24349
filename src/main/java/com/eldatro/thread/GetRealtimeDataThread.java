/*
 * Runs a worker loop that fetches the OBD record for the connected device's serial, once per
 * wakeup. A pass runs only with a network connection and an OBD device present, and it parses the
 * response as far as its list. Afterwards the thread blocks in wait() until startGet notifies it.
 * cancel sets the stop flag.
 */
package com.eldatro.thread;

import android.content.Context;
import android.util.Log;

import com.garrivik.http.data.HttpRequestOBDClient;
import com.eldatro.obd.bluetooth.ObdController;
import com.eldatro.util.SystemUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetRealtimeDataThread extends Thread {

    private final static String TAG = "GetRealtimeDataThread";

    private ObdController controller;
    private boolean stop = false;
    boolean isSync = false;
    private Context context;

    public GetRealtimeDataThread(Context context) {
        this.context = context;
        this.controller = ObdController.getObdController(context);
    }

    @Override
    public void run() {
        while (!stop) {
            // Marks the thread busy, so a startGet during the request is ignored.
            isSync = true;
            try {
                if (SystemUtils.isNetworkConnected(context)
                        && (controller.obd != null)) {
                    Log.d(TAG, "-->get...");
                    String reuslt = HttpRequestOBDClient.getObdRec(controller.obd.getObdSn());
                    if(reuslt != null){
                        JSONObject jRoot = new JSONObject(reuslt);
                        int code = jRoot.getInt("code");
                        // Only code 2 leads on to reading "result.list"; a missing key throws a
                        // JSONException, which the catch below logs.
                        if (code == 2) {
                            JSONObject jResult = jRoot.getJSONObject("result");
                            JSONArray list = jResult.getJSONArray("list");
                            if(list != null){
                                int len = list.length();
                            }
                        }
                    }

                }
            } catch (Exception e) {
                Log.d(TAG, "error:" + e.toString());
                e.printStackTrace();
            }

            // Clearing isSync and waiting happen in one synchronized block, matching the lock
            // taken by startGet. A wakeup therefore arrives either after the thread is waiting, or
            // while it is busy, in which case it is dropped.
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

    /**
     * Because nothing is notified here, a waiting thread ends only after a later startGet call.
     */
    public void cancel() {
        stop = true;
    }

    public synchronized void startGet() {
        if (!isSync) {
            notify();
        }
    }
}
