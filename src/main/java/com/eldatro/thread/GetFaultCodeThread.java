/*
 * Runs a worker loop that fetches the latest fault codes for the connected OBD device. Each pass
 * runs only when the network is up and an OBD device is set. It requests fault codes by the
 * device's serial and parses the reply down to its list. The thread then waits on its own monitor
 * until startGet wakes it for another pass.
 */
package com.eldatro.thread;

import android.content.Context;
import android.util.Log;

import com.garrivik.http.data.HttpRequestOBDClient;
import com.eldatro.obd.bluetooth.ObdController;
import com.eldatro.util.SystemUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetFaultCodeThread extends Thread {

    private final static String TAG = "GetFaultCodeThread";

    private ObdController controller;
    private boolean stop = false;
    boolean isSync = false;
    private Context context;

    public GetFaultCodeThread(Context context) {
        this.context = context;
        this.controller = ObdController.getObdController(context);
    }

    @Override
    public void run() {
        while (!stop) {
            // While isSync is true, calls to startGet do nothing, so a request made during a fetch
            // is dropped rather than queued.
            isSync = true;
            try {
                if (SystemUtils.isNetworkConnected(context)
                        && (controller.obd != null)) {
                    Log.d(TAG, "-->GetFaultCodeThread...");
                    String reuslt = HttpRequestOBDClient
                            .getLastFaultCode(controller.obd.getObdSn());
                    if (reuslt != null) {
                        JSONObject jRoot = new JSONObject(reuslt);
                        int code = jRoot.getInt("code");
                        // A code of 2 is the success value; every other code leaves the pass with
                        // no further work.
                        if (code == 2) {
                            JSONObject jResult = jRoot.getJSONObject("result");
                            JSONArray list = jResult.getJSONArray("list");
                            if (list != null) {
                                int len = list.length();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "current sync:" + e.toString());
                e.printStackTrace();
            }

            // isSync is cleared and wait() entered under the same lock that startGet takes, so a
            // startGet can never slip in between and lose its notify.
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
     * cancel does not notify, so a thread blocked in wait() leaves the loop only after the next
     * startGet wakes it.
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
