package com.eldatro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.eldatro.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期时间选择对话框：以传入的时间（yyyy-MM-dd HH:mm）为初值，确定后写回结束时间，
 * 并按进度（每格30分钟）算出开始时间。
 */
public class DateTimePickDialogUtil implements DatePicker.OnDateChangedListener,
		TimePicker.OnTimeChangedListener {
	private static final String FORMAT = "yyyy-MM-dd HH:mm";

	private Activity activity;
	private String initDateTime;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private AlertDialog ad;
	private String dateTime;

	public DateTimePickDialogUtil(Activity activity, String initDateTime) {
		this.activity = activity;
		this.initDateTime = initDateTime;
	}

	private void init(DatePicker datePicker, TimePicker timePicker) {
		Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime(new SimpleDateFormat(FORMAT).parse(initDateTime));
		} catch (Exception e) {
			// 初值不能解析时用当前时间
			initDateTime = new SimpleDateFormat(FORMAT).format(calendar.getTime());
		}
		datePicker.init(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), this);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		timePicker.setOnTimeChangedListener(this);
	}

	/**
	 * 弹出对话框。确定时 inputDate 取选中的时间，startTime 为其前 process×30 分钟。
	 */
	public AlertDialog dateTimePicKDialog(final EditText inputDate,
			final TextView startTime, final int process) {
		LinearLayout dateTimeLayout = (LinearLayout) activity
				.getLayoutInflater().inflate(R.layout.common_datetime, null);
		datePicker = (DatePicker) dateTimeLayout.findViewById(R.id.datepicker);
		timePicker = (TimePicker) dateTimeLayout.findViewById(R.id.timepicker);
		init(datePicker, timePicker);
		dateTime = initDateTime;
		ad = new AlertDialog.Builder(activity).setTitle(initDateTime)
				.setView(dateTimeLayout)
				.setPositiveButton(activity.getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								onDateChanged(null, 0, 0, 0);
								inputDate.setText(dateTime);
								try {
									long end = new SimpleDateFormat(FORMAT).parse(dateTime).getTime();
									startTime.setText(new SimpleDateFormat(FORMAT).format(new Date(end
											- process * 30L * 60 * 1000)));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						})
				.setNegativeButton(activity.getString(R.string.btn_cancel), null)
				.show();
		onDateChanged(null, 0, 0, 0);
		return ad;
	}

	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		onDateChanged(null, 0, 0, 0);
	}

	/** 由两个选择器的当前值拼出时间，并显示在标题上 */
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(datePicker.getYear(), datePicker.getMonth(),
				datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
				timePicker.getCurrentMinute(), 0);
		dateTime = new SimpleDateFormat(FORMAT).format(calendar.getTime());
		if (ad != null) {
			ad.setTitle(dateTime);
		}
	}
}
