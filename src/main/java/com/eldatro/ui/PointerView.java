/*
 * Rotates an image about its own center to show a fraction of a dial. setPercent maps the fraction
 * onto an angle between mStartDegree and mEndDegree. getAnim builds the rotation from the last
 * target angle to the new one, records the new target and attaches the listener stored by
 * setAnimationListener. That listener is captured when the animation is built, so it must be set
 * before the call it should observe.
 */
package com.eldatro.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class PointerView extends ImageView{

	private float mStartDegree = 0.0f;

	/**
	 * With mStartDegree this gives a span of 359 degrees for fractions 0 to 1.
	 */
	private float mEndDegree = 359.0f;

	private Animation.AnimationListener mAnimListener;

	private Animation mAnimation;

	private static final long ANIM_DURATION = 600;
	
	private float mCurrentDegree = 0;

	public PointerView(Context context) {
		this(context, null);
	}

	public PointerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	/**
	 * 获取动画
	 * 
	 * @param fromDegree
	 *            开始角度
	 * @param toDegree
	 *            结束角度
	 * @param appendFromToStart
	 *            0->起始位置->终点的动画
	 * @return
	 */
	private Animation getAnim(float fromDegree, float toDegree,
			boolean appendFromToStart) {
		// Clears any animation still attached to the view before the new set is started.
		setAnimation(null);
		AnimationSet animSet = new AnimationSet(false);
		Animation a1 = new RotateAnimation(fromDegree, toDegree,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		a1.setDuration(ANIM_DURATION);
		a1.setInterpolator(new AccelerateDecelerateInterpolator());
		animSet.addAnimation(a1);

		// The extra rotation waits one full duration, and the set combines its rotation with the
		// first one.
		if (appendFromToStart) {
			Animation a2 = new RotateAnimation(0, toDegree - mStartDegree,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			a2.setStartOffset(ANIM_DURATION);
			a2.setDuration(ANIM_DURATION);
			a2.setInterpolator(new AccelerateDecelerateInterpolator());
			animSet.addAnimation(a2);
		}

		// Keeps the last frame so the pointer stays at the target angle instead of snapping back.
		animSet.setFillAfter(true);

		animSet.setAnimationListener(mAnimListener);
		// The next call starts its rotation from this angle.
		mCurrentDegree = toDegree;
		return animSet;
	}

	/**
	 * 设置当前百分比，角度计算方式：(当前 - 0) /（最大 - 最小）
	 * 
	 * @param percent
	 * @param appendFromToStart
	 */
	void setPercent(float percent, boolean appendFromToStart) {
		// With the default span, a fraction of 0.5 gives 359 * 0.5 + 0 = 179.5 degrees.
		mAnimation = getAnim(mCurrentDegree, (mEndDegree - mStartDegree)
				* percent + mStartDegree, appendFromToStart);
		startAnimation(mAnimation);
	}

	/**
	 * 设置动画监听
	 * 
	 * @param listener
	 */
	void setAnimationListener(Animation.AnimationListener listener) {
		mAnimListener = listener;
	}
}
