/*
 * Dial panel that turns a value into a pointer angle and a text readout. After inflation it looks
 * up the readout, title and pointer children by id. setValue scales the value by the limits from
 * setProgressLimit, hands the fraction to the pointer and formats the text.
 */
package com.eldatro.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.Animation;
import android.widget.TextView;

import com.eldatro.R;

public class RoundDashboardView extends DashboardBaseView {
	private float maxValue = 100;
	private float minValue = 0;
	private PointerView speedPointer;
	private TextView speedText;
	private TextView titleText;
	private float currentPercent = 0;
	private float currentValue = 0;

	public RoundDashboardView(Context context) {
		super(context);
	}

	public RoundDashboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The child views exist only from here on, so the other methods need inflation to have
		// finished.
		init();
	}

	private void init() {
		speedText = (TextView) findViewById(R.id.dashboard_text);
		titleText = (TextView) findViewById(R.id.dashboard_title);
		speedPointer = (PointerView) findViewById(R.id.dashboard_pointer);
		speedPointer.setPercent(currentPercent, false);
	}

	/**
	 * The limits take effect on the next setValue call; nothing is redrawn here.
	 */
	public void setProgressLimit(float min, float max) {
		this.maxValue = max;
		this.minValue = min;
	}

	public void setAnimationListener(Animation.AnimationListener listener) {
		speedPointer.setAnimationListener(listener);
	}

	@Override
	public void setText(String text) {
		if ("0".equals(text)) {
			speedText.setText("");
		} else {
			speedText.setText(text);
		}

	}

	@Override
	public void setTitle(String text) {
		titleText.setText(text);
	}

	@Override
	public void setValue(float value) {
		// For limits 0 and 100, a value of 25 gives 0.25.
		currentPercent = (value - minValue) / (maxValue - minValue);
		speedPointer.setPercent(currentPercent, false);

		if (value == 0) {
			speedText.setText("");
		} else if (maxValue - minValue > 100) {
			speedText.setText(String.format("%.0f", value));
		} else {
			speedText.setText(String.format("%.1f", value));
		}

		currentValue = value;
	}

	@Override
	public float getValue() {
		return currentValue;
	}

	@Override
	public void setTextSize(int sp) {
		// The size is applied in pixels.
		speedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp);
	}
}
