/*
 * Lets the user choose a time window for playback: today, the last few days, or a custom range set
 * with date and time pickers. The window is kept in startTime and endTime as "yyyy-MM-dd HH:mm:ss"
 * strings. Two panels swap places: layout1 holds the preset choices and layout2 the custom
 * pickers. Each confirm button checks the choice and posts a message code to the handler. The
 * handler copies the window into VehicleMonitorActivity's static fields and calls the host's
 * changeToMap, or shows a toast on error; the host must implement ConfirmListener, which onAttach
 * checks.
 */
package com.garrivik.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.garrivik.db.ObdDataAdapter;
import com.eldatro.R;
import com.eldatro.activity.obd.VehicleMonitorActivity;
import com.eldatro.util.SystemUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * All state lives in instance fields, written by click and picker callbacks on the UI thread and
 * read later by the handler.
 */
public class TimeSetFragment extends Fragment {
    private View view;
    private Button backBtn;
    private Button backBtn2;
    private CheckBox currentDay;
    private CheckBox customDay;
    private CheckBox lastDays;
    private Button confirmBtn;
    private Button confirmBtn2;
    private LinearLayout layout1;
    private LinearLayout layout2;
    private TextView fromDate;
    private TextView fromTime;
    private TextView toDate;
    private TextView toTime;
    private TextView dateTxt;

    /**
     * Values for timeType, one per selectable row; only CUSTOM_DAY changes what confirmBtn does.
     */
    private static final int CURRENT_DAY = 1;
    private static final int LAST_DAYS = 2;
    private static final int CUSTOM_DAY = 3;
    /**
     * Message codes for the handler; each picks one branch of its switch.
     */
    private static final int CHANGE_MAP = 11;
    private static final int TIME_CHOOSE_ERROR = 12;
    private static final int TIME_CHOOSE_ERROR2 = 13;
    private static final int NETWORK_ERROE = 444;
    /**
     * Starts as CURRENT_DAY, which matches the today window that initViews writes into startTime
     * and endTime.
     */
    private int timeType = CURRENT_DAY;
    private String date;
    private String startTime;
    private String endTime;
    /**
     * cal holds the custom range's start and cal2 its end. Both begin at the moment the fragment
     * is built, and the pickers overwrite only the fields they set.
     */
    private Calendar cal = Calendar.getInstance();
    private Calendar cal2 = Calendar.getInstance();
    /**
     * format1 gives the date part and format2 the 24-hour minute part; the custom range is later
     * rebuilt from the text they produce.
     */
    private SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat format2 = new SimpleDateFormat("HH:mm");
    private ProgressDialog dialog;
    ObdDataAdapter obdDBAdapter;
    RelativeLayout currentDayLayout;
    RelativeLayout lastDaysLayout;
    RelativeLayout customLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.playback_time, container, false);
        // Must run before setListeners, since the listeners are attached to the views that
        // initViews looks up.
        initViews();
        setListeners();

        return view;
    }

    private void initViews() {
        backBtn = (Button) view.findViewById(R.id.back_button);
        backBtn2 = (Button) view.findViewById(R.id.back);
        currentDay = (CheckBox) view.findViewById(R.id.current_day);
        lastDays = (CheckBox) view.findViewById(R.id.last_days);
        customDay = (CheckBox) view.findViewById(R.id.custom);
        confirmBtn = (Button) view.findViewById(R.id.time_confirm);
        dateTxt = (TextView) view.findViewById(R.id.time);
        confirmBtn2 = (Button) view.findViewById(R.id.time_confirm2);
        layout1 = (LinearLayout) view.findViewById(R.id.playback_set_time);
        layout2 = (LinearLayout) view.findViewById(R.id.custom_set_time);
        fromDate = (TextView) view.findViewById(R.id.from_calendar_date);
        fromTime = (TextView) view.findViewById(R.id.from_calendar_time);
        toDate = (TextView) view.findViewById(R.id.to_calendar_date);
        toTime = (TextView) view.findViewById(R.id.to_calendar_time);
        currentDayLayout = (RelativeLayout) view.findViewById(R.id.current_day_layout);
        lastDaysLayout = (RelativeLayout) view.findViewById(R.id.last_days_layout);
        customLayout = (RelativeLayout) view.findViewById(R.id.custom_layout);
        obdDBAdapter = new ObdDataAdapter(getActivity());
        // Both ends show the current date and minute, so an untouched custom range has zero length
        // and passes the order and three-day checks.
        fromDate.setText(format1.format(cal.getTime()));
        fromTime.setText(format2.format(cal.getTime()));
        toDate.setText(format1.format(cal2.getTime()));
        toTime.setText(format2.format(cal2.getTime()));
        // The default window is all of today, from 00:00:00 to 23:59:59, so pressing confirm
        // without choosing a row sends today.
        startTime = new StringBuilder().append(format1.format(cal2.getTime())).append(" 00:00:00")
                .toString();
        endTime = new StringBuilder().append(format1.format(cal2.getTime())).append(" 23:59:59")
                .toString();
    }

    private void setListeners() {
        currentDayLayout.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                currentDay.setChecked(true);
                lastDays.setChecked(false);
                customDay.setChecked(false);
                timeType = CURRENT_DAY;
                lastDays.setChecked(false);
                customDay.setChecked(false);
                // Today's date is read at click time, not taken from cal, so the window follows
                // the clock even if the fragment was built the day before.
                startTime = new StringBuilder().append(format1.format(Calendar.getInstance().getTime()))
                        .append(" 00:00:00").toString();
                endTime = new StringBuilder().append(format1.format(Calendar.getInstance().getTime()))
                        .append(" 23:59:59").toString();
            }
        });
        
        lastDaysLayout.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                currentDay.setChecked(false);
                lastDays.setChecked(true);
                customDay.setChecked(false);
                timeType = LAST_DAYS;
                currentDay.setChecked(false);
                customDay.setChecked(false);
                // ca is a fresh copy of now, so the shared cal and cal2 used by the custom pickers
                // stay unchanged.
                Calendar ca = Calendar.getInstance();
                // A lenient Calendar turns a day of zero or less into a day of the previous month;
                // for example, on the 1st, 1 - 2 = -1 lands two days earlier. The window spans
                // three calendar days, from two days ago through today.
                ca.set(Calendar.DAY_OF_MONTH, (ca.get(Calendar.DAY_OF_MONTH) - 2));
                startTime = new StringBuilder().append(format1.format(ca.getTime()))
                        .append(" 00:00:00").toString();
                endTime = new StringBuilder().append(format1.format(Calendar.getInstance()
                        .getTime())).append(" 23:59:59").toString();
            }
        });
        
        customLayout.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Only records the choice; startTime and endTime keep their old values until
                // confirmBtn2 rebuilds them from the pickers.
                timeType = CUSTOM_DAY;
                currentDay.setChecked(false);
                lastDays.setChecked(false);
                customDay.setChecked(true);
            }
        });
        
        backBtn.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Closes the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });
        
        backBtn2.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Returns to the preset panel without changing timeType or the stored window.
                layout2.setVisibility(View.GONE);
                layout1.setVisibility(View.VISIBLE);
            }
        });

        confirmBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // For a custom choice, confirm only opens the picker panel; sending happens from
                // confirmBtn2.
                if (timeType == CUSTOM_DAY) {
                    layout2.setVisibility(View.VISIBLE);
                    layout1.setVisibility(View.GONE);
                } else if (!TextUtils.isEmpty(startTime)) {
                    if (SystemUtils.isNetworkConnected(getActivity())) {
                        handler.sendEmptyMessage(CHANGE_MAP);
                    } else {
                        handler.sendEmptyMessage(NETWORK_ERROE);
                    }
                }
            }
        });

        confirmBtn2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Joins the date and time texts into "yyyy-MM-dd HH:mm", then adds ":00" for
                    // the seconds the pickers don't offer.
                    String beginTime = new StringBuilder().append(fromDate.getText().toString())
                            .append(" ").append(fromTime.getText().toString()).toString();
                    String finishTime = new StringBuilder().append(toDate.getText().toString())
                            .append(" ").append(toTime.getText().toString()).toString();
                    // The fields are overwritten before validation, so a range that fails the
                    // checks still stays in startTime and endTime.
                    startTime = new StringBuilder().append(beginTime).append(":00").toString();
                    endTime = new StringBuilder().append(finishTime).append(":00").toString();
                    // This local formatter hides the field format1 inside this method only; the
                    // field keeps formatting dates without times.
                    SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date d1 = format1.parse(endTime);
                    Date d2 = format1.parse(startTime);
                    // For example, from 10:30 to 09:00 on the same day gives a negative diff and
                    // TIME_CHOOSE_ERROR.
                    long diff = d1.getTime() - d2.getTime();
                    if (diff < 0) {
                        handler.sendEmptyMessage(TIME_CHOOSE_ERROR);
                    } else if (diff > 259200000L) { // three days in milliseconds
                        handler.sendEmptyMessage(TIME_CHOOSE_ERROR2);
                    } else if (!SystemUtils.isNetworkConnected(getActivity())) {
                        handler.sendEmptyMessage(NETWORK_ERROE);
                    } else {
                        // On success the preset panel is shown again, so the next visit starts
                        // from layout1.
                        layout1.setVisibility(View.VISIBLE);
                        layout2.setVisibility(View.GONE);
                        VehicleMonitorActivity.startTime = startTime;
                        VehicleMonitorActivity.endTime = endTime;
                        handler.sendEmptyMessage(CHANGE_MAP);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
        
        fromDate.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // The picker's month is zero-based like Calendar.MONTH, so it can be
                        // stored directly. Only cal and the text change here; startTime waits for
                        // confirmBtn2.
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, month);
                        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        fromDate.setText(format1.format(cal.getTime()));
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        toDate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Same as the start picker, but for cal2 and the end of the range.
                        cal2.set(Calendar.YEAR, year);
                        cal2.set(Calendar.MONTH, month);
                        cal2.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        toDate.setText(format1.format(cal2.getTime()));
                    }
                }, cal2.get(Calendar.YEAR), cal2.get(Calendar.MONTH), cal2.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        
        fromTime.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The last argument true makes the picker use a 24-hour clock, matching the HH:mm
                // text that confirmBtn2 parses.
                new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Seconds and milliseconds in cal are left untouched, but the text keeps
                        // only hours and minutes, so they never reach the range.
                        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        cal.set(Calendar.MINUTE, minute);
                        fromTime.setText(format2.format(cal.getTime()));
                    }
                }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
            }
        });
        
        toTime.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        cal2.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        cal2.set(Calendar.MINUTE, minute);
                        toTime.setText(format2.format(cal2.getTime()));
                    }
                }, cal2.get(Calendar.HOUR_OF_DAY), cal2.get(Calendar.MINUTE), true).show();
            }
        });
    }
    
    /**
     * Implemented by the host activity; called once the window has been copied into
     * VehicleMonitorActivity.
     */
    public interface ConfirmListener {
        public void changeToMap();
    }
    
    private ConfirmListener confirmListener;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            // Casting here makes a host that lacks the interface fail when the fragment is
            // attached, rather than later on confirm.
            confirmListener = (ConfirmListener) activity;
        } catch (ClassCastException cce){
            throw new ClassCastException(activity.toString() +
                    "must implement OnbtnSendClickListener");
        }
    }

    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds the fragment. Messages posted from the click listeners run after the click callback
     * returns.
     */
    private Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            // The default dispatch runs first; the switch below then handles the message code,
            // since handleMessage isn't overridden.
            super.dispatchMessage(msg);
            // Any shown progress dialog is closed on every message, whatever its code.
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            switch (msg.what) {
                case CHANGE_MAP:
                    // Reads startTime and endTime when the message is handled, so the preset
                    // windows reach the activity through this copy.
                    VehicleMonitorActivity.startTime = startTime;
                    VehicleMonitorActivity.endTime = endTime;
                    confirmListener.changeToMap();
                    break;
                
                case TIME_CHOOSE_ERROR:
                    // The same toast layout is used for each error code; only the string resource
                    // differs.
                    Toast.makeText(getActivity(), getActivity().getString(R.string.date_pick_error),
                            Toast.LENGTH_LONG).show();
                    break;
                
                case TIME_CHOOSE_ERROR2:
                    Toast.makeText(getActivity(), getActivity().getString(R.string.date_pick_error2),
                            Toast.LENGTH_LONG).show();
                    break;
                    
                case NETWORK_ERROE:
                    Toast.makeText(getActivity(), getActivity().getString(R.string.no_connection_prompt),
                            Toast.LENGTH_LONG).show();
                    break;

                default:
                    break;
            }
        }
    };
}
