/*
 * Shows and edits the settings of the default OBD device stored for the user id kept in
 * preferences, then saves them to a server and to the local database. onCreate loads the device
 * and fills the form. Taps on rows open popup activities, and their choices come back through
 * onActivityResult. The brand, model and displacement popups get their lists from worker threads
 * that deliver results through defalutHandler. Confirm copies the form into currentDevice, and
 * reqSetting posts it on a worker thread. The reply goes to handler, which updates the database
 * and closes the screen only when the server reports success. Each of the two request paths has
 * its own progress dialog, timeout runnable and message codes, and a reply that arrives after its
 * timeout or a cancel is ignored.
 */
package com.eldatro.activity.obd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.HistoryData;
import com.garrivik.bean.ObdDevice;
import com.garrivik.db.ObdDataAdapter;
import com.garrivik.http.data.HttpRequestOBDCarServiceClient;
import com.garrivik.http.data.HttpRequestOBDClient;
import com.eldatro.R;
import com.eldatro.obd.bluetooth.ObdController;
import com.eldatro.thread.RequestCarInfoThread;
import com.eldatro.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles the clicks of all its clickable rows and buttons itself; setListeners registers this one
 * onClick for each of them.
 */
public class SettingActivity extends Activity implements View.OnClickListener
{
    /**
     * Codes from MSG_NETWORK_ERROR to MSG_GET_DISPLACEMENT are read by defalutHandler, while the
     * MSG_REQ_SET_ codes go to handler. The two sets share values such as 0 and 2, so each code
     * must be sent only to the handler it belongs to.
     */
    public static final int MSG_EXCPTION = 2;

    public static final int MSG_FAILURE = 4;

    private static final int MSG_GET_BRAND = 5;

    private static final int MSG_GET_DISPLACEMENT = 7;

    private static final int MSG_GET_MODEL = 6;

    public static final int MSG_NETWORK_ERROR = 0;

    /**
     * Save-path codes read only by handler: finish carries the server reply, cancel comes from the
     * progress dialog, and timeout comes from the timeout runnable.
     */
    private static final int MSG_REQ_SET_CANCEL = 1;

    private static final int MSG_REQ_SET_FINISH = 0;

    private static final int MSG_REQ_SET_TIMEOUT = 2;

    public static final int MSG_SUCCESS = 3;

    public static final int MSG_TIME_OUT = 1;

    private RelativeLayout auto_displacement;

    private Button backBtn;

    private TextView brand_edt;

    private RelativeLayout brand_layout;

    private Button confirmBtn;

    /**
     * The default device for orgUID, loaded in onCreate. It stays null when none exists; then
     * confirm does nothing and getDistance returns 0. On confirm, the form's edits are written
     * into this object.
     */
    private ObdDevice currentDevice;

    /**
     * Loading dialog for the brand, model and displacement lookups. getDefalutProgressDialog sets
     * it, and defalutHandler dismisses it and sets it back to null.
     */
    private ProgressDialog dialog;

    private TextView displacement_txt;

    /**
     * initViews formats this field with one decimal, so its default 0 shows as 0.0 until onCreate
     * replaces the text.
     */
    private double distance;

    private TextView distance_from_last;

    private TextView equId;

    private EditText equName;

    private EditText fs_edt;

    private RelativeLayout fs_layout;

    private RelativeLayout fuel_id;

    private TextView fuel_id_txt;

    private Button initializeBtn;

    private RelativeLayout maintain_layout;

    /**
     * Start of the maintenance interval in epoch milliseconds, taken from the device's stored
     * maintain time. It is 0 when that value is empty or the text "null", which makes getDistance
     * sum the device's records from the epoch up to now.
     */
    private long maintain_start_time;

    private TextView maintain_txt;

    private ObdDataAdapter obdDBAdapter;

    private String orgUID;

    /**
     * Spinner for the save request. handler treats null as "request already ended by timeout or
     * cancel" and then ignores any later reply.
     */
    ProgressDialog progress;

    private TextView type_edt;

    private RelativeLayout type_layout;

    /**
     * Fuel type labels from R.array.fuel_type; getType matches them to rate by index.
     */
    private String[] types;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private final int FUEL_VIEW = 21;

    private final int DISPLACEMENT_VIEW = 22;

    private final int MAINTAIN_VIEW = 23;

    private final int BRAND_VIEW = 24;

    private final int MODEL_VIEW = 25;

    /**
     * Fuel type code sent on save. onCreate replaces it with the device's stored code, and the
     * fuel popup replaces it with its id extra. The default equals rate[1], the same entry getType
     * falls back to.
     */
    private String rate_id = "725";

    /**
     * Written into the device's maintain time on save when it is not 0. It is 0 unless
     * initialize_record was tapped during this visit.
     */
    private long timeMaintain = 0;

    /**
     * Fuel type codes; rate[i] is displayed as types[i]. Example: "737" is index 2, so getType
     * returns types[2].
     */
    private String[] rate = { "720", "725", "737", "850" };

    /**
     * A second adapter, built with the activity as context and used only by getDistance; onCreate
     * builds obdDBAdapter separately for device reads and writes.
     */
    ObdDataAdapter dbAdapter = new ObdDataAdapter(SettingActivity.this);

    /**
     * Holds the records returned by the last getDistance query.
     */
    List<HistoryData> obdData = new ArrayList<HistoryData>();

    /**
     * True while a lookup is in flight. Workers send their result only while it is true. A cancel,
     * and every plain message defalutHandler handles, set it back to false, so a reply that
     * arrives late is dropped.
     */
    private boolean isRequesting = false;

    /**
     * Filled from the lookup results and kept as a cache. A tap reopens the popup from the
     * cached list and only fetches when the list is empty.
     */
    private ArrayList<String> brands = new ArrayList<String>();

    /**
     * Cached models for the current brand; cleared whenever a brand is picked, so the next tap on
     * the model row fetches again.
     */
    private ArrayList<String> models = new ArrayList<String>();

    /**
     * Cached displacements; cleared whenever a brand or a model is picked.
     */
    private ArrayList<String> displacements = new ArrayList<String>();

    /**
     * Receives the save outcome on the main thread. A non-null progress marks a live request, and
     * each branch dismisses it and sets it to null. Whichever of finish, cancel or timeout arrives
     * first takes effect; the others find null and do nothing.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // No removeCallbacks is needed here, because this message is the timeout itself
                // having fired.
                case MSG_REQ_SET_TIMEOUT:
                    if (progress != null)
                    {
                        progress.dismiss();
                        progress = null;
                        toast(getString(R.string.connection_timeout));
                    }
                    break;
                case MSG_REQ_SET_CANCEL:
                    if (progress != null)
                    {
                        // Removes the still-pending timeout runnable, since the request has
                        // already ended.
                        handler.removeCallbacks(timeout);
                        progress.dismiss();
                        progress = null;
                        toast(getString(R.string.cancel_save));
                    }
                    break;
                case MSG_REQ_SET_FINISH:
                    if (progress != null)
                    {
                        handler.removeCallbacks(timeout);
                        progress.dismiss();
                        progress = null;

                        // The worker stores the reply string under "result". A null reply means
                        // the request returned nothing and is reported as a connection error.
                        Bundle data = msg.getData();
                        String result = data.getString("result");
                        if (result != null)
                        {
                            try {
                                JSONObject obj = new JSONObject(result);
                                int code = obj.getInt("code");
                                // Code 2 marks a handled request whose "result" object carries
                                // setOBD as a string. Any other code shows the reply's desc text
                                // instead.
                                if (code == 2)
                                {
                                    JSONObject jsonObj = obj
                                            .getJSONObject("result");
                                    int state = Integer.parseInt(jsonObj
                                            .getString("setOBD"));
                                    // Only setOBD 1 updates the local database and closes the
                                    // screen, so local data changes only after the server
                                    // confirms. Values 0 and 2 have their own messages, and any
                                    // other value shows unknown_error.
                                    if (state == 1)
                                    {

                                        obdDBAdapter
                                                .updateDevice(currentDevice);
                                        // 取这辆车的油箱容量和标准百公里油耗
                                        new RequestCarInfoThread(getApplicationContext(),
                                                currentDevice.getCarBrand(),
                                                currentDevice.getCarType(),
                                                currentDevice.getEmissions()).start();
                                        // Passes the saved fuel type and displacement to the
                                        // shared controller obtained from the application context.
                                        ObdController
                                                .getObdController(
                                                        getApplicationContext())
                                                .fixData(
                                                        currentDevice
                                                                .getFuelType(),
                                                        currentDevice
                                                                .getEmissions());
                                        toast(getString(R.string.save_setting_success));
                                        // Reports RESULT_OK to the activity that started this one
                                        // before closing.
                                        setResult(RESULT_OK);
                                        finish();
                                    } else if (state == 0)
                                    {
                                        toast(getString(R.string.device_id_not_exist));
                                    } else if (state == 2)
                                    {
                                        toast(getString(R.string.system_error));
                                    } else
                                    {
                                        toast(getString(R.string.unknown_error));
                                    }
                                } else
                                {
                                    String desc = obj.getString("desc");
                                    toast(desc);
                                }
                            } catch (Exception e)
                            {
                                // Covers a malformed reply, a missing key and a non-numeric setOBD
                                // from parseInt; the exception text itself is shown to the user.
                                e.printStackTrace();
                                toast(e.toString());
                            }
                        } else
                        {
                            toast(getString(R.string.connection_error));
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * reqSetting posts this with a 30 second delay. It only sends MSG_REQ_SET_TIMEOUT, so
     * dismissing the dialog stays inside the one switch in handleMessage.
     */
    private Runnable timeout = new Runnable()
    {
        public void run()
        {
            handler.obtainMessage(MSG_REQ_SET_TIMEOUT).sendToTarget();
        }
    };

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        // Pan mode shifts the window instead of resizing it, so the focused text field stays
        // visible above the keyboard.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        initViews();
        setListeners();

        SharedPreferences sp = this.getSharedPreferences(
                "www.weizhitong.com", Context.MODE_APPEND);
        // Falls back to an empty string when no id is stored.
        orgUID = sp.getString("orgUID", "");
        // load recent setting data
        obdDBAdapter = new ObdDataAdapter(getApplicationContext());
        currentDevice = obdDBAdapter.getDefalutDevice(orgUID);
        // types must be loaded before getType is called below.
        types = this.getResources().getStringArray(R.array.fuel_type);
        if (currentDevice != null)
        {
            equName.setText(currentDevice.getObdName());
            equId.setText(currentDevice.getDeviceId());
            equId.setEnabled(false);

            // With no stored fuel type, the label stays empty as initViews left it, and rate_id
            // keeps its default "725".
            if (!TextUtils.isEmpty(currentDevice.getFuelType()))
            {
                fuel_id_txt.setText(getType(currentDevice.getFuelType()));
                rate_id = currentDevice.getFuelType();
            }
            displacement_txt.setText(currentDevice.getEmissions());
            maintain_txt.setText(currentDevice.getMaintainAlert());
            // The stored maintain time is a string; both an empty value and the literal "null"
            // count as having no start time.
            if (TextUtils.isEmpty(currentDevice.getMaintainTime())
                    || currentDevice.getMaintainTime().equals("null"))
            {
                maintain_start_time = 0;
            } else
            {
                maintain_start_time = Long.parseLong(currentDevice
                        .getMaintainTime());
            }
            // The text is the summed distance with one decimal plus "km". Example: records of 12.5
            // and 3.0 give "15.5km".
            distance_from_last.setText(String.format("%.1f",
                    getDistance(maintain_start_time))
                    + "km");

            if (!TextUtils.isEmpty(currentDevice.getCarBrand()))
            {
                brand_edt.setText(currentDevice.getCarBrand());
            }
            if (!TextUtils.isEmpty(currentDevice.getCarType()))
            {
                type_edt.setText(currentDevice.getCarType());
            }
            if (!TextUtils.isEmpty(currentDevice.getStore4S()))
            {
                fs_edt.setText(currentDevice.getStore4S());
            }
            // A shared device is read-only here. The save and reset buttons are hidden, and the
            // name field and every editable row are disabled, so their clicks no longer reach
            // onClick.
            if (currentDevice.getIsShare() == 1)
            {
                confirmBtn.setVisibility(View.INVISIBLE);
                equName.setEnabled(false);
                fs_layout.setEnabled(false);
                fs_edt.setEnabled(false);
                brand_layout.setEnabled(false);
                type_layout.setEnabled(false);
                fuel_id.setEnabled(false);
                auto_displacement.setEnabled(false);
                maintain_layout.setEnabled(false);
                initializeBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the widgets from R.layout.setting. It must run after setContentView and before
     * setListeners, which uses these fields.
     */
    private void initViews()
    {
        backBtn = (Button) findViewById(R.id.back);
        confirmBtn = (Button) findViewById(R.id.confirm);
        initializeBtn = (Button) findViewById(R.id.initialize_record);
        confirmBtn.setTextColor(Color.WHITE);
        initializeBtn.setTextColor(Color.WHITE);
        fs_layout = (RelativeLayout) findViewById(R.id.fs_layout);
        brand_layout = (RelativeLayout) findViewById(R.id.brand_layout);
        type_layout = (RelativeLayout) findViewById(R.id.type_layout);
        maintain_layout = (RelativeLayout) findViewById(R.id.maintain_layout);
        equName = (EditText) findViewById(R.id.equ_name);
        equId = (TextView) findViewById(R.id.imei);
        fuel_id = (RelativeLayout) findViewById(R.id.fuel_layout);
        auto_displacement = (RelativeLayout) findViewById(R.id.auto_displacement_layout);
        fuel_id_txt = (TextView) findViewById(R.id.fuel_txt);
        displacement_txt = (TextView) findViewById(R.id.displacement_content);
        maintain_txt = (TextView) findViewById(R.id.maintain_txt);

        fs_edt = (EditText) findViewById(R.id.fs_txt);
        brand_edt = (TextView) findViewById(R.id.brand_txt);
        type_edt = (TextView) findViewById(R.id.type_txt);
        distance_from_last = (TextView) findViewById(R.id.distance_from_nexttime_txt);
        distance_from_last.setText(String.format("%.1f", distance));
        // Cleared so that a device without stored values shows empty labels; onCreate fills them
        // in when a device exists.
        fuel_id_txt.setText("");
        maintain_txt.setText("");
    }

    private void setListeners()
    {
        fs_layout.setOnClickListener(this);
        brand_layout.setOnClickListener(this);
        type_layout.setOnClickListener(this);
        maintain_layout.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);
        fuel_id.setOnClickListener(this);
        auto_displacement.setOnClickListener(this);
        initializeBtn.setOnClickListener(this);
    }

    /**
     * Every registered row and button is routed here by view id.
     */
    public void onClick(View v)
    {
        Intent intent = null;
        switch (v.getId())
        {
            case R.id.confirm:
                // Without a loaded device there is nothing to write the form into.
                if (currentDevice == null)
                    return;
                // Form values are copied into currentDevice before the request, so the worker
                // thread sends this same object.
                String disp = displacement_txt.getText().toString();
                currentDevice.setObdName(equName.getText().toString().trim());
                currentDevice.setCarBrand(brand_edt.getText().toString().trim());
                currentDevice.setCarType(type_edt.getText().toString().trim());
                currentDevice.setStore4S(fs_edt.getText().toString().trim());
                // The maintain time is overwritten only after initialize_record was tapped;
                // otherwise the stored start time is sent unchanged.
                if (timeMaintain != 0)
                    currentDevice.setMaintainTime(String.valueOf(timeMaintain));
                currentDevice.setEmissions(disp);
                currentDevice.setFuelType(rate_id);
                currentDevice.setMaintainAlert(maintain_txt.getText()
                        .toString());
                reqSetting();

                break;
            case R.id.back:
                this.finish();
                break;
            case R.id.brand_layout:
                // With a cached list the popup opens at once. Otherwise getCarBrands fetches the
                // list, and defalutHandler opens the popup when it arrives.
                if (brands.size() > 0)
                {
                    Intent intent2 = new Intent(SettingActivity.this,
                            BrandPopupActivity.class);
                    intent2.putStringArrayListExtra("brands", brands);
                    startActivityForResult(intent2, BRAND_VIEW);
                } else
                {
                    getCarBrands();
                }
                break;
            case R.id.type_layout:
                // The model lookup needs a brand; an empty brand text stops here with a prompt.
                String brand = brand_edt.getText().toString();
                if (TextUtils.isEmpty(brand))
                {
                    toastInfo(getString(R.string.please_set_car_brand));
                    break;
                }
                if (models.size() > 0)
                {
                    Intent intent2 = new Intent(SettingActivity.this,
                            TypePopupActivity.class);
                    intent2.putStringArrayListExtra("models", models);
                    startActivityForResult(intent2, MODEL_VIEW);
                } else
                {
                    getCarModels(brand);
                }
                break;
            case R.id.auto_displacement_layout:
                // Both brand and model must be set. Brand is checked first, so when both are empty
                // only the brand prompt appears.
                String model = type_edt.getText().toString();
                String brand0 = brand_edt.getText().toString();
                if (TextUtils.isEmpty(brand0))
                {
                    toastInfo(getString(R.string.please_set_car_brand));
                    break;
                }
                if (TextUtils.isEmpty(model))
                {
                    toastInfo(getString(R.string.please_set_car_model));
                    break;
                }
                if (displacements.size() > 0)
                {
                    Intent intent2 = new Intent(SettingActivity.this,
                            DisplacementPopupActivity.class);
                    intent2.putStringArrayListExtra("displacements",
                            displacements);
                    startActivityForResult(intent2, DISPLACEMENT_VIEW);
                } else
                {
                    getCarDisplacements(brand0, model);
                }
                break;
            case R.id.fuel_layout:
                Intent intentFuel = new Intent(SettingActivity.this,
                        FuelPopupActivity.class);
                startActivityForResult(intentFuel, FUEL_VIEW);
                break;
            case R.id.maintain_layout:
                Intent intent1 = new Intent(SettingActivity.this,
                        MaintainPopupActivity.class);
                startActivityForResult(intent1, MAINTAIN_VIEW);
                break;
            // Only records the reset time and shows 0.0km. The time is sent with the next save,
            // and nothing is stored if the screen is left without confirming.
            case R.id.initialize_record:
                timeMaintain = new Date().getTime();
                distance_from_last.setText("0.0" + "km");
                break;
        }
        if (intent != null)
        {
            startActivity(intent);
        }

    }

    /**
     * Applies a popup's choice, chosen by request code. Any result other than RESULT_OK leaves the
     * form unchanged.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                case FUEL_VIEW:
                    if (data != null)
                    {
                        // The fuel popup returns both a label, which is displayed, and a code,
                        // which is kept in rate_id for saving.
                        fuel_id_txt.setText(data.getExtras().getString(
                                "content"));
                        rate_id = data.getExtras().getString("id");
                    }
                    break;
                case DISPLACEMENT_VIEW:
                    displacement_txt.setText(data.getExtras()
                            .getString("content"));
                    break;
                case MAINTAIN_VIEW:
                    maintain_txt.setText(data.getExtras().getString("content"));
                    break;
                case BRAND_VIEW:
                    // A different non-empty brand invalidates the model and displacement already
                    // chosen, so both texts are cleared. The caches are cleared in every case, so
                    // the next lookups use the new brand.
                    String tempBrand = data.getExtras().getString("content");
                    if (!TextUtils.isEmpty(tempBrand)
                            && !tempBrand.equals(brand_edt.getText().toString()))
                    {
                        type_edt.setText("");
                        displacement_txt.setText("");
                    }
                    brand_edt.setText(data.getExtras().getString("content"));
                    models.clear();
                    displacements.clear();
                    break;
                case MODEL_VIEW:
                    // Same rule one level down: a new model clears the displacement text, and the
                    // displacement cache is always dropped.
                    String tempModel = data.getExtras().getString("content");
                    if (!TextUtils.isEmpty(tempModel)
                            && !tempModel.equals(type_edt.getText().toString()))
                    {
                        displacement_txt.setText("");
                    }
                    type_edt.setText(tempModel);
                    displacements.clear();
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 获取某时间至当前时间所行驶的总里程
     * 
     * @param maintain_time
     *            某时间
     * @return 总里程
     */
    private float getDistance(long maintain_time)
    {
        float dis = 0;
        // Sums the distance of every record dbAdapter returns for this device between
        // maintain_time and now. Example: maintain_time 0 covers all of the device's records up to
        // now.
        if (currentDevice == null)
            return dis;
        obdData = dbAdapter.queryObdData(currentDevice.getDeviceId(),
                maintain_time, System.currentTimeMillis());
        for (int i = 0; i < obdData.size(); i++)
        {
            dis += obdData.get(i).getDistance();
        }
        return dis;
    }

    /**
     * Returns the label at the index where str appears in rate; an unknown code falls back to
     * types[1], the label of the default "725". str must not be null, since equals is called on
     * it. Example: "850" is rate[3], giving types[3].
     */
    private String getType(String str)
    {
        int sum = rate.length;
        for (int i = 0; i < sum; i++)
        {
            if (str.equals(rate[i]))
                return types[i];
        }
        return types[1];
    }

    /**
     * Shows a cancelable spinner, arms a 30 second timeout and sends currentDevice from a new
     * thread. The reply string comes back to handler as MSG_REQ_SET_FINISH. With no network, it
     * only shows a toast.
     */
    private void reqSetting()
    {
        if (SystemUtils.isNetworkConnected(getApplicationContext()))
        {
            progress = new ProgressDialog(this);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setMessage(getString(R.string.saving_setting));
            progress.setCancelable(true);
            // Cancelling the dialog sends MSG_REQ_SET_CANCEL to handler. The worker thread keeps
            // running, but its reply is ignored because progress is null by then.
            progress.setCancelMessage(Message.obtain(handler,
                    MSG_REQ_SET_CANCEL));
            progress.show();
            // The timeout is posted before the thread starts, so the finish branch can always
            // remove it.
            handler.postDelayed(timeout, 30000);

            new Thread()
            {
                public void run()
                {
                    String result = HttpRequestOBDClient
                            .requestSaveSetting(currentDevice);
                    Bundle bundle = new Bundle();
                    bundle.putString("result", result);
                    Message msg = new Message();
                    msg.what = MSG_REQ_SET_FINISH;
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }.start();
        } else
        {
            toast(this.getString(R.string.network_disabled));
        }
    }

    /**
     * Long toast on the application context, used by the save path; the lookup path uses toastInfo
     * instead.
     */
    private void toast(String text)
    {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    protected void onResume()
    {
        super.onResume();
        // Paired with the call in onPause, so the analytics agent sees each time this screen is
        // shown and left.
        MobclickAgent.onResume(this);
    }

    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Starts a lookup: it sets isRequesting, arms a 20 second timeout and shows the loading
     * dialog. A worker thread then fetches the list and sends one message to defalutHandler.
     */
    private void getCarBrands()
    {
        isRequesting = true;
        defalutHandler.postDelayed(defalutTimeout, 20 * 1000);
        getDefalutProgressDialog(getString(R.string.loading), true);
        new Thread()
        {
            public void run()
            {
                if (SystemUtils.isNetworkConnected(getApplicationContext()))
                {
                    // msg starts as MSG_FAILURE with the brand failure text, and stays that way
                    // when the reply is null or its code is not 2.
                    Message msg = new Message();
                    msg.what = MSG_FAILURE;
                    msg.obj = getString(R.string.car_brand_load_failure);
                    try {
                        String result = HttpRequestOBDCarServiceClient
                                .getAllCarDrand();
                        if (result != null)
                        {
                            JSONObject obj = new JSONObject(result);
                            int code = obj.getInt("code");
                            if (code == 2)
                            {
                                // A code 2 reply holds result.lsit, an array whose items carry the
                                // brand under car_drand.
                                JSONObject jsonObj = obj.getJSONObject("result");
                                JSONArray resArray = jsonObj
                                        .getJSONArray("lsit");
                                ArrayList<String> list = new ArrayList<String>();
                                for (int i = 0; i < resArray.length(); i++)
                                {
                                    String temp = resArray.getJSONObject(i)
                                            .getString("car_drand");
                                    // Items are collected here and copied into brands on the UI
                                    // thread only when the result is delivered.
                                    list.add(temp);
                                }
                                msg.obj = list;
                                msg.what = MSG_GET_BRAND;
                            }

                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        // Any network or parse error is passed on as the exception itself and
                        // shown with an "error:" prefix.
                        msg.obj = e;
                        msg.what = MSG_EXCPTION;
                    }
                    // Sending only while isRequesting drops a reply that arrives after a cancel or
                    // the timeout.
                    if (isRequesting)
                    {
                        defalutHandler.sendMessage(msg);
                    }
                } else
                {
                    // The no-network message is sent without checking isRequesting; defalutHandler
                    // clears the dialog and timeout for it like any other message.
                    defalutHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
                }
            }
        }.start();
    }

    /**
     * Same flow as getCarBrands, for the displacements of one brand and model, read from
     * result.list items under displacement.
     */
    private void getCarDisplacements(final String carBrand,
            final String carModel)
    {
        isRequesting = true;
        defalutHandler.postDelayed(defalutTimeout, 20 * 1000);
        getDefalutProgressDialog(getString(R.string.loading), true);
        new Thread()
        {
            public void run()
            {
                if (SystemUtils.isNetworkConnected(getApplicationContext()))
                {
                    Message msg = new Message();
                    msg.what = MSG_FAILURE;
                    msg.obj = getString(R.string.car_displacement_load_failure);
                    try {
                        String result = HttpRequestOBDCarServiceClient
                                .getDisplacement(carBrand, carModel);
                        if (result != null)
                        {
                            JSONObject obj = new JSONObject(result);
                            int code = obj.getInt("code");
                            if (code == 2)
                            {
                                JSONObject jsonObj = obj.getJSONObject("result");
                                JSONArray resArray = jsonObj
                                        .getJSONArray("list");
                                ArrayList<String> list = new ArrayList<String>();
                                for (int i = 0; i < resArray.length(); i++)
                                {
                                    String temp = resArray.getJSONObject(i)
                                            .getString("displacement");
                                    list.add(temp);
                                }
                                msg.obj = list;
                                msg.what = MSG_GET_DISPLACEMENT;
                            }

                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        msg.obj = e;
                        msg.what = MSG_EXCPTION;
                    }
                    // Drops the result if the lookup was cancelled or timed out meanwhile.
                    if (isRequesting)
                    {
                        defalutHandler.sendMessage(msg);
                    }
                } else
                {
                    defalutHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
                }
            }
        }.start();
    }

    /**
     * Same flow as getCarBrands, for the models of one brand, read from result.list items under
     * car_model.
     */
    private void getCarModels(final String carBrand)
    {
        isRequesting = true;
        defalutHandler.postDelayed(defalutTimeout, 20 * 1000);
        getDefalutProgressDialog(getString(R.string.loading), true);
        new Thread()
        {
            public void run()
            {
                if (SystemUtils.isNetworkConnected(getApplicationContext()))
                {
                    Message msg = new Message();
                    msg.what = MSG_FAILURE;
                    msg.obj = getString(R.string.car_model_load_failure);
                    try {
                        String result = HttpRequestOBDCarServiceClient
                                .getCarModelByCarDrand(carBrand);
                        if (result != null)
                        {
                            JSONObject obj = new JSONObject(result);
                            int code = obj.getInt("code");
                            if (code == 2)
                            {
                                JSONObject jsonObj = obj.getJSONObject("result");
                                JSONArray resArray = jsonObj
                                        .getJSONArray("list");
                                ArrayList<String> list = new ArrayList<String>();
                                for (int i = 0; i < resArray.length(); i++)
                                {
                                    String temp = resArray.getJSONObject(i)
                                            .getString("car_model");
                                    list.add(temp);
                                }
                                msg.obj = list;
                                msg.what = MSG_GET_MODEL;
                            }

                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        msg.obj = e;
                        msg.what = MSG_EXCPTION;
                    }
                    // Drops the result if the lookup was cancelled or timed out meanwhile.
                    if (isRequesting)
                    {
                        defalutHandler.sendMessage(msg);
                    }
                } else
                {
                    defalutHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
                }
            }
        }.start();
    }

    /**
     * dispatchMessage is overridden so that every sent message, result or timeout, first clears the
     * pending timeout and the loading dialog, and then resets isRequesting once the message is
     * handled.
     */
    private final Handler defalutHandler = new Handler()
    {
        public void dispatchMessage(Message msg)
        {
            // Calls super first so that a posted Runnable, such as the timeout, still runs. Such
            // entries have a callback and return right after, leaving the cleanup to the
            // MSG_TIME_OUT message the runnable sends.
            super.dispatchMessage(msg);
            if (msg.getCallback() != null)
                return;
            removeCallbacks(defalutTimeout);
            if (dialog != null)
            {
                dialog.dismiss();
                dialog = null;
            }
            Intent intent = null;
            switch (msg.what)
            {
                case MSG_NETWORK_ERROR:
                    toastInfo(getString(R.string.no_connection_prompt));
                    break;
                case MSG_GET_BRAND:
                    brands.clear();
                    // The cast relies on the worker putting an ArrayList<String> in obj for this
                    // code. The list is copied into the cache before the popup opens, so a later
                    // tap reuses it.
                    brands.addAll((ArrayList<String>) msg.obj);
                    intent = new Intent(SettingActivity.this,
                            BrandPopupActivity.class);
                    intent.putStringArrayListExtra("brands", brands);
                    startActivityForResult(intent, BRAND_VIEW);
                    break;
                case MSG_GET_MODEL:
                    models.clear();
                    models.addAll((ArrayList<String>) msg.obj);
                    intent = new Intent(SettingActivity.this,
                            TypePopupActivity.class);
                    intent.putStringArrayListExtra("models", models);
                    startActivityForResult(intent, MODEL_VIEW);
                    break;
                case MSG_GET_DISPLACEMENT:
                    displacements.clear();
                    displacements.addAll((ArrayList<String>) msg.obj);
                    intent = new Intent(SettingActivity.this,
                            DisplacementPopupActivity.class);
                    intent.putStringArrayListExtra("displacements",
                            displacements);
                    startActivityForResult(intent, DISPLACEMENT_VIEW);
                    break;
                case MSG_EXCPTION:
                    toastInfo("error:" + ((Exception) msg.obj).toString());
                    break;
                case MSG_FAILURE:
                    toastInfo((String) msg.obj);
                    break;
                case MSG_TIME_OUT:
                    // isRequesting is still true here when the timer ran out during a live lookup.
                    // It is reset after the switch, so the worker's later reply is not sent.
                    if (isRequesting)
                    {
                        toastInfo(getString(R.string.connection_timeout));
                    }
                    break;
                default:
                    break;
            }
            // Reset for every plain message, so after a result, an error or the timeout, no
            // pending worker sends again.
            isRequesting = false;
        }
    };

    /**
     * Sends MSG_TIME_OUT rather than cleaning up itself, so the timeout passes through the same
     * path in dispatchMessage as every other lookup message.
     */
    private final Runnable defalutTimeout = new Runnable()
    {
        public void run()
        {
            Message msg = new Message();
            msg.what = MSG_TIME_OUT;
            defalutHandler.sendMessage(msg);
        }
    };

    /**
     * Creates and shows the lookup dialog, storing it in dialog in place of any earlier one; the
     * dialog is set cancelable in every case.
     */
    private void getDefalutProgressDialog(String message, boolean cancelable)
    {
        dialog = new ProgressDialog(this);
        dialog.setMessage(message);
        dialog.setCancelable(true);
        // A cancel removes the pending timeout and clears isRequesting, so the worker's reply is
        // dropped.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                defalutHandler.removeCallbacks(defalutTimeout);
                isRequesting = false;
            }
        });
        dialog.show();
    }

    /**
     * Long toast on the activity context, used by the lookup path.
     */
    private void toastInfo(String str)
    {
        Toast.makeText(this, str, Toast.LENGTH_LONG).show();
    }

}
