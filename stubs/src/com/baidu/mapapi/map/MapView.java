// Stand-in for the Baidu map SDK (a renderer): a plain view group that draws no map. It keeps its
// overlays in a real list, a MapController with centre and zoom, and places child views (popups)
// at their GeoPoint. A drag moves the centre and ends with onMapMoveFinish; a tap is offered, as a
// GeoPoint, to the ItemizedOverlays from the top one down.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private static final int TOUCH_SLOP = 8;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MKMapViewListener listener;
	private boolean builtInZoomControls;
	private boolean satellite;
	private float downX, downY, lastX, lastY;
	private boolean dragged;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void refresh() {
		invalidate();
	}

	public GeoPoint getMapCenter() {
		return controller.center;
	}

	public float getZoomLevel() {
		return controller.zoom;
	}

	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	public void setSatellite(boolean on) {
		satellite = on;
	}

	/** Registers the listener; the map "loads" on the main looper. */
	public void regMapViewListener(BMapManager manager, MKMapViewListener listener) {
		this.listener = listener;
		if (listener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (MapView.this.listener != null) {
						MapView.this.listener.onMapLoadFinish();
					}
				}
			});
		}
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void destroy() {
		handler.removeCallbacksAndMessages(null);
		listener = null;
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("mapview.latE6", controller.center.getLatitudeE6());
		outState.putInt("mapview.lonE6", controller.center.getLongitudeE6());
		outState.putFloat("mapview.zoom", controller.zoom);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null && savedInstanceState.containsKey("mapview.latE6")) {
			controller.setCenter(new GeoPoint(savedInstanceState.getInt("mapview.latE6"),
					savedInstanceState.getInt("mapview.lonE6")));
			controller.setZoom(savedInstanceState.getFloat("mapview.zoom"));
		}
	}

	void animationFinished() {
		if (listener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onMapAnimationFinish();
					}
				}
			});
		}
	}

	/** Degrees per pixel at a zoom level (level 0 shows 360 degrees in 256 pixels). */
	static double degreesPerPixel(float zoom) {
		return 360.0 / (256.0 * Math.pow(2, zoom));
	}

	/** Where a point lies in this view, the centre being the middle of the view. */
	Point toPixels(GeoPoint p) {
		double perPixel = degreesPerPixel(controller.zoom);
		GeoPoint c = controller.center;
		int x = getWidth() / 2 + (int) Math.round((p.getLongitudeE6() - c.getLongitudeE6()) / 1e6 / perPixel);
		int y = getHeight() / 2 - (int) Math.round((p.getLatitudeE6() - c.getLatitudeE6()) / 1e6 / perPixel);
		return new Point(x, y);
	}

	GeoPoint fromPixels(float x, float y) {
		double perPixel = degreesPerPixel(controller.zoom);
		GeoPoint c = controller.center;
		return new GeoPoint((int) Math.round(c.getLatitudeE6() - (y - getHeight() / 2f) * perPixel * 1e6),
				(int) Math.round(c.getLongitudeE6() + (x - getWidth() / 2f) * perPixel * 1e6));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			dragged = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(event.getX() - downX) > TOUCH_SLOP || Math.abs(event.getY() - downY) > TOUCH_SLOP) {
				dragged = true;
			}
			if (dragged) {
				GeoPoint c = controller.center;
				double perPixel = degreesPerPixel(controller.zoom) * 1e6;
				controller.setCenter(new GeoPoint((int) Math.round(c.getLatitudeE6() + (event.getY() - lastY) * perPixel),
						(int) Math.round(c.getLongitudeE6() - (event.getX() - lastX) * perPixel)));
				lastX = event.getX();
				lastY = event.getY();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragged) {
				if (listener != null) {
					listener.onMapMoveFinish();
				}
			} else if (controller.clickEnabled) {
				GeoPoint pt = fromPixels(event.getX(), event.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					Overlay overlay = overlays.get(i);
					if (overlay instanceof ItemizedOverlay && ((ItemizedOverlay<?>) overlay).onTap(pt, this)) {
						break;
					}
				}
				performClick();
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int x = 0;
			int y = 0;
			int align = LayoutParams.TOP_LEFT;
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				Point anchor = lp.point != null ? toPixels(lp.point) : new Point(0, 0);
				x = anchor.x + lp.x;
				y = anchor.y + lp.y;
				align = lp.alignment;
			}
			int horizontal = align & Gravity.HORIZONTAL_GRAVITY_MASK;
			int vertical = align & Gravity.VERTICAL_GRAVITY_MASK;
			if (horizontal == Gravity.CENTER_HORIZONTAL) {
				x -= w / 2;
			} else if (horizontal == Gravity.RIGHT) {
				x -= w;
			}
			if (vertical == Gravity.CENTER_VERTICAL) {
				y -= h / 2;
			} else if (vertical == Gravity.BOTTOM) {
				y -= h;
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	/** Places a child view at a map point (or, with no point, at x/y in the view). */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int TOP_LEFT = Gravity.TOP | Gravity.LEFT;
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public GeoPoint point;
		public int x;
		public int y;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			this(width, height, point, 0, 0, alignment);
		}

		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}
}
