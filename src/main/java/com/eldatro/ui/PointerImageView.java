/*
 * Shows a gauge needle as an image that turns about its centre between 60 and 300 degrees, driven
 * by a fraction of full scale. setPercent turns the fraction into an angle and starts an animated
 * rotation from the last target angle, optionally sweeping back to the start angle first. The
 * rotation is applied only as an animation held after it ends, so mCurrentDegree is the one record
 * of where the needle points.
 */
package com.eldatro.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class PointerImageView extends ImageView {
	private static final long ANIM_DURATION = 600;
	private Animation.AnimationListener mAnimListener;
	private Animation mAnimation;
	
	/**
	 * Angle for a fraction of 0; with mEndDegree the sweep spans 240 degrees.
	 */
	private float mStartDegree = 60;;
	private float mEndDegree  = 300;
	/**
	 * Updated to each new target as soon as an animation is built, not when it finishes, so a call
	 * made mid-animation starts from the previous target rather than the needle's drawn position.
	 */
	private float mCurrentDegree = 60;;	
	
	public PointerImageView(Context context) {
		this(context, null);
	}
	
	public PointerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);		
	} 	
	
	@Override 
	protected void onFinishInflate() { 
		super.onFinishInflate();		
	}
	
    /**
     * With doReset, the first rotation returns the needle to mStartDegree and a second one,
     * delayed by ANIM_DURATION, adds to minus mStartDegree on top of it; e.g. from 180 to 120: 180
     * to 60, then +60, ending at 120. Fill-after keeps the final angle drawn once the set ends.
     */
    private Animation getAnim(float from, float to, boolean doReset) {
    	setAnimation(null);
		AnimationSet animSet = new AnimationSet(false);
        Animation anim = new RotateAnimation(mCurrentDegree, doReset ? mStartDegree : to, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                					         RotateAnimation.RELATIVE_TO_SELF, 0.5f); 
        anim.setDuration(ANIM_DURATION); 
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        animSet.addAnimation(anim);
        if(doReset) {
		    Animation anim2 = new RotateAnimation(0, to - mStartDegree, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
		    		RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		    anim2.setStartOffset(ANIM_DURATION);
		    anim2.setDuration(ANIM_DURATION);
		    anim2.setInterpolator(new AccelerateDecelerateInterpolator());
		    animSet.addAnimation(anim2);
        }
        animSet.setFillAfter(true);
        animSet.setAnimationListener(mAnimListener);        
        mCurrentDegree = to;
        return animSet;
    }
    
    /**
     * Values outside 0 to 1 are not clamped, e.g. 1.2 gives 348 degrees.
     */
    void setPercent(float percent, boolean resetZero) {  
    	float to = percent2Degree(percent);
    	mAnimation = getAnim(mCurrentDegree, to, resetZero);
    	startAnimation(mAnimation);    	
    }
    
    private float percent2Degree(float percent) {    
    	return mStartDegree + (mEndDegree - mStartDegree) * percent;
    }
    
    
    /**
     * Must be set before setPercent, since it is attached when the animation set is built.
     */
    void setAnimationListener(Animation.AnimationListener listener) {
    	mAnimListener = listener;
    }
    
}
