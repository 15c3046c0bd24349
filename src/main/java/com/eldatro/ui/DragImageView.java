package com.eldatro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.eldatro.activity.mylog.SaveOrgPicPopOutWindow;

/**
 * 可缩放、拖动的图片：两指捏合缩放（以两指中点为中心），一指拖动；长按打开保存原图的窗口。
 * 图片先按屏幕大小居中显示。
 */
public class DragImageView extends ImageView {
	private static final float MIN_SCALE = 0.5f;
	private static final float MAX_SCALE = 4f;
	private static final int NONE = 0, DRAG = 1, ZOOM = 2;

	private Activity mActivity;
	private Bitmap bitmap;
	private String url;
	private int screen_W, screen_H;

	private final Matrix matrix = new Matrix();
	private final Matrix savedMatrix = new Matrix();
	private final PointF start = new PointF();
	private final PointF mid = new PointF();
	private float oldDist = 1f;
	private float baseScale = 1f;
	private int mode = NONE;

	public DragImageView(Context context) {
		super(context);
		init();
	}

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setScaleType(ScaleType.MATRIX);
		setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (mActivity == null || bitmap == null || mode == ZOOM) {
					return false;
				}
				Intent intent = new Intent(mActivity, SaveOrgPicPopOutWindow.class);
				Bundle bundle = new Bundle();
				SaveOrgPicPopOutWindow.bitmap = bitmap;
				bundle.putString("url", url);
				intent.putExtras(bundle);
				mActivity.startActivity(intent);
				return true;
			}
		});
	}

	public void setmActivity(Activity activity) {
		this.mActivity = activity;
	}

	/** 原图，长按保存的就是它 */
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** 保存原图时的文件名 */
	public void setUrl(String url) {
		this.url = url;
	}

	public void setScreen_W(int screen_W) {
		this.screen_W = screen_W;
		center();
	}

	public void setScreen_H(int screen_H) {
		this.screen_H = screen_H;
		center();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		center();
	}

	/** 当前的放大倍数，1 为刚显示时的大小 */
	public float getScale() {
		float[] v = new float[9];
		matrix.getValues(v);
		return v[Matrix.MSCALE_X] / baseScale;
	}

	/** 图片居中，大于屏幕的缩小到屏幕以内 */
	private void center() {
		Drawable d = getDrawable();
		int w = screen_W > 0 ? screen_W : getWidth();
		int h = screen_H > 0 ? screen_H : getHeight();
		matrix.reset();
		baseScale = 1f;
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && w > 0 && h > 0) {
			baseScale = Math.min(1f, Math.min((float) w / d.getIntrinsicWidth(),
					(float) h / d.getIntrinsicHeight()));
			matrix.postScale(baseScale, baseScale);
			matrix.postTranslate((w - d.getIntrinsicWidth() * baseScale) / 2,
					(h - d.getIntrinsicHeight() * baseScale) / 2);
		}
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				mid.set((event.getX(0) + event.getX(1)) / 2,
						(event.getY(0) + event.getY(1)) / 2);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
			} else if (mode == ZOOM && event.getPointerCount() > 1) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					float[] v = new float[9];
					savedMatrix.getValues(v);
					float current = v[Matrix.MSCALE_X] / baseScale;
					float scale = newDist / oldDist;
					// 放大倍数限制在 MIN_SCALE 到 MAX_SCALE 之间
					scale = Math.max(MIN_SCALE / current, Math.min(MAX_SCALE / current, scale));
					matrix.set(savedMatrix);
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			if (event.getActionMasked() != MotionEvent.ACTION_POINTER_UP) {
				mode = NONE;
			}
			break;
		}
		setImageMatrix(matrix);
		super.onTouchEvent(event);
		return true;
	}

	private static float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
