/*
 * Uploads locally stored driving history and fault codes that are not yet synced, for one device,
 * to the server. It marks them synced once the server accepts them. The thread loops, doing one
 * sync pass per wakeup. startSync sets the device id and wakes it, and cancel stops it. Records
 * whose upload fails stay unsynced and are retried on a later pass.
 */
package com.eldatro.thread;

import android.content.Context;
import android.util.Log;

import com.garrivik.bean.HistoryData;
import com.garrivik.bean.ObdFaultCode;
import com.garrivik.db.ObdDataAdapter;
import com.garrivik.http.data.HttpRequestOBDClient;
import com.eldatro.util.SystemUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncHistoryThread extends Thread {
    private final static boolean D = true;
    private final static String TAG = "SyncHistoryThread";

    /**
     * Guarded by this object's monitor: true while a pass runs, so startSync calls made during it
     * are dropped.
     */
    boolean isSync = false;
    /**
     * Null until the first accepted startSync; while it is null, a pass only logs and syncs
     * nothing.
     */
    String deviceId = null;
    volatile boolean stop = false;

    ObdDataAdapter dbAdapter;
    private Context context;

    public SyncHistoryThread(Context context) {
        dbAdapter = new ObdDataAdapter(context);
        this.context = context;
    }

    @Override
    public void run() {
        Log.d(TAG, "同步线程启动");
        while (!stop) {
            synchronized (this) {
                isSync = true;
            }

            try {
                if (deviceId != null
                        && SystemUtils.isNetworkConnected(context)) {
                    // History is sent in batches until a query returns nothing or an upload fails.
                    // The loop ends only because marking a batch synced takes it out of the next
                    // query's results.
                    while (true) {
                        List<HistoryData> historys = dbAdapter.queryNotSynObdData(deviceId);
                        if (historys.size() > 0) {
                            Log.d(TAG, "syn size " + historys.size());
                            boolean result = false;

                            JSONArray ja = new JSONArray();
                            for (HistoryData temp : historys) {
                                ja.put(dataToJSON(temp));
                            }
                            // The whole batch goes in one request as a JSON array. For three
                            // pending records that is an array of three objects, all marked synced
                            // together when addCarFuel is 1.
                            String reuslt = HttpRequestOBDClient.requestSyncOBDData(ja.toString());
                            if (reuslt != null) {
                                JSONObject jRoot = new JSONObject(reuslt);
                                int code = jRoot.getInt("code");
                                if (code == 2) {
                                    JSONObject jResult = jRoot.getJSONObject("result");
                                    int addCarFuel = jResult.getInt("addCarFuel");
                                    if (addCarFuel == 1) {
                                        result = true;
                                    }
                                }
                            }
                            if (result) {
                                Log.d(TAG, "syn ok size" + historys.size());
                                for (HistoryData temp : historys) {
                                    temp.setSync(1);
                                    dbAdapter.update(temp);
                                }
                            } else {
                                // A failed batch stops the history loop, but the fault-code step
                                // below still runs in the same pass.
                                Log.d(TAG, "syn fail");
                                break;
                            }
                        } else {
                            Log.d(TAG, "syn not new data");
                            break;
                        }
                    }

                    // Fault codes are sent as a single batch per pass. If the upload is refused,
                    // they stay unsynced until a later wakeup.
                    List<ObdFaultCode> obdDatas = dbAdapter
                            .queryNotSynFaultCode(deviceId);
                    if (obdDatas.size() > 0) {
                        Log.d(TAG, "syn fault code size " + obdDatas.size());
                        boolean result = false;
                        JSONArray ja = new JSONArray();
                        for (ObdFaultCode temp : obdDatas) {
                            ja.put(faultToJSON(temp));
                        }
                        String reuslt = HttpRequestOBDClient.requestSyncOBDFaultCode(ja.toString());
                        if (reuslt != null) {
                            JSONObject jRoot = new JSONObject(reuslt);
                            int code = jRoot.getInt("code");
                            if (code == 2) {
                                JSONObject jResult = jRoot.getJSONObject("result");
                                int addObdRealFault = jResult.getInt("addObdRealFault");
                                if (addObdRealFault == 1) {
                                    result = true;
                                }
                            }
                        }
                        if (result) {
                            Log.d(TAG, "syn fault code ok size" + obdDatas.size());
                            for (ObdFaultCode temp : obdDatas) {
                                temp.setSync(1);
                                dbAdapter.updateFaultCode(temp);
                            }
                        }
                    }

                } else {
                    Log.d(TAG, "not syn");
                }

            } catch (Exception e1) {
                e1.printStackTrace();
                Log.e(TAG, "syn " + e1.toString());
            }

            // isSync is cleared under the lock, and stop is rechecked before waiting. A cancel
            // that arrives after the pass therefore stops the thread instead of leaving it
            // blocked.
            try {
                synchronized (this) {
                    isSync = false;
                    if (!stop) {
                        wait();
                    }
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The device id changes only when the thread is idle; a call during a pass is dropped together
     * with its id.
     */
    public synchronized void startSync(String deviceId) {
        if (!isSync) {
            this.deviceId = deviceId;
            notify();
        }
    }

    /**
     * cancel notifies as well as setting stop, so a thread already in wait() wakes, finds stop
     * set, and exits.
     */
    public void cancel() {
        Log.d(TAG, "同步线程停止");
        synchronized (this) {
            this.stop = true;
            notify();
        }
    }

    /**
     * Each history record is flattened into one JSON object with the key names the server expects,
     * such as "avgfuel".
     */
    private JSONObject dataToJSON(HistoryData data) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("mobileTime", data.getMobileTime());
        jo.put("deviceId", data.getDeviceId());
        jo.put("distance", data.getDistance());
        jo.put("fuel", data.getFuel());
        jo.put("avgfuel", data.getAvgFuel());
        jo.put("tripTime", data.getTripTime());
        jo.put("idleTime", data.getIdleTime());
        jo.put("stopTime", data.getStopTime());
        jo.put("fuelCorrection", data.getFuelCorrection());
        jo.put("calculateType", data.getCalculateType());
        jo.put("fixRate", data.getFixRate());
        jo.put("overspeedCount", data.getOverspeedCount());
        jo.put("overspeedTime", data.getOverspeedTime());
        jo.put("accelerateCount", data.getAccelerateCount());
        jo.put("accelerateTime", data.getAccelerateTime());
        jo.put("decelerateCount", data.getDecelerateCount());
        jo.put("decelerateTime", data.getDecelerateTime());
        jo.put("highRevsCount", data.getHighRevsCount());
        jo.put("highRevsTime", data.getHighRevsTime());
        jo.put("avgRevs", data.getAvgRevs());
        jo.put("fuel2", data.getFuel2());
        jo.put("avgFuel2", data.getAvgFuel2());
        return jo;

    }

    /**
     * The record's mobile time is sent under the key "phoneTime".
     */
    private JSONObject faultToJSON(ObdFaultCode data) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("phoneTime", data.getMobileTime());
        jo.put("deviceId", data.getDeviceId());
        jo.put("faultCode", data.getFaultCode());
        return jo;
    }
}
