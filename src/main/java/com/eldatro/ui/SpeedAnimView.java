/*
 * Frame holding a pointer image and a number text. setCurProgress divides by the maximum from
 * setMaxProgress, so the maximum must be set first. It passes the fraction to the pointer and
 * shows the progress as a whole number.
 */
package com.eldatro.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.eldatro.R;

public class SpeedAnimView extends FrameLayout implements
android.view.View.OnClickListener {

	private float mMaxProgress;

	private float mCurPercent;

	private PointerImageView speedPointer;

	private TextView speedText;
	private int type ;
	
	public void setType(int type) {
		this.type = type;
	}

	public SpeedAnimView(Context context) {
		super(context, null);
	}

	public SpeedAnimView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		speedPointer = (PointerImageView) findViewById(R.id.speed_pointer);
		speedText = (TextView) findViewById(R.id.speed_text);
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * 设置当前进度
	 * 
	 * @param progress
	 */
	public void setCurProgress(float progress) {
		// Before setMaxProgress is called the maximum is 0, which gives an infinite or NaN
		// fraction.
		mCurPercent = progress / mMaxProgress;
		speedPointer.setPercent(mCurPercent, true);
		// The cast truncates before the subtraction: with type 5, a progress of 90.7 shows 50.
		int value = type != 5 ? (int) progress : (int) progress -40;
		speedText.setText(value + "");
	}

	/**
	 * 设置最大进度
	 * 
	 * @param maxProgress
	 */
	public void setMaxProgress(float maxProgress) {
		mMaxProgress = maxProgress;
	}

	public float getCurPercent() {
		return mCurPercent;
	}

	/**
	 * 设置动画监听
	 * 
	 * @param listener
	 */
	public void setAnimationListener(Animation.AnimationListener listener) {
		speedPointer.setAnimationListener(listener);
	}

}
