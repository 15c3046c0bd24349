/*
 * Shows live vehicle readings as gauges spread over five swipeable pages, where the user can add,
 * drag and delete gauges by long-pressing. Saved gauge records are read from a PagerDatabase and
 * turned into views in two delayed handler steps. A background thread then asks the handler once a
 * second to repaint the gauges on the visible page from the shared ObdController. Touch position,
 * move mode and the in-memory list of PagerItem records are shared between the touch handler, the
 * chain of option dialogs and the database writes. Coordinates are always stored in a portrait
 * frame and swapped when the page is wider than tall.
 */
package com.eldatro.activity.obd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.garrivik.bean.PagerItem;
import com.garrivik.db.PagerDatabase;
import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.adapter.ViewPagerAdapter;
import com.eldatro.obd.bluetooth.ObdController;
import com.eldatro.ui.DashboardBaseView;
import com.eldatro.ui.DashboardFactory;
import com.eldatro.ui.DashboardFactory.DashboardType;
import com.eldatro.ui.DashboardFactory.DataType;
import com.eldatro.ui.ViewPagerControl;
import com.eldatro.ui.ViewPagerControl.OnPageControlListener;
import com.eldatro.util.LogUtils;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for page changes, page-indicator taps, long clicks and touches on the
 * page layouts and gauges, and for the two title-bar buttons.
 */
public class OBDRealtimePagerActivity extends Activity implements
		OnPageControlListener, OnPageChangeListener, OnLongClickListener,
		OnTouchListener, OnClickListener {
	/**
	 * Handler message ids: the first load step covers pages 1 to 3, the second covers pages 0 and
	 * 4, and refresh repaints the visible page.
	 */
	private static final int MSG_LOAD_DASHBOARD = 1;
	private static final int MSG_REFRESH = 2;
	private static final int MSG_LOAD_DASHBOARD_STEP2 = 3;
	/**
	 * With DEFAULT_PAGE in the middle and an offscreen limit of 2, all five pages stay alive, so
	 * gauges added to any page keep their views.
	 */
	private static final int TOTAL_PAGE = 5;
	private static final int DEFAULT_PAGE = 2;

	private ViewPagerAdapter viewPagerAdapter;
	private ViewPager viewPager;
	private ArrayList<View> views;
	private ViewPagerControl pagerControlView;

	/**
	 * Last touch position in pixels relative to the area below the status and title bars; onTouch
	 * writes it, and the add-gauge dialogs later read it as the new gauge's centre.
	 */
	private Point point = new Point();
	/**
	 * Offset between the finger and the dragged view's top-left margin, captured on ACTION_DOWN so
	 * the view does not jump under the finger.
	 */
	private int _xDelta;
	private int _yDelta;

	/**
	 * True from choosing the move option until the next ACTION_UP; while set, long presses open no
	 * menus and touches drag moveView.
	 */
	private boolean isMove = false;
	private View moveView;
	/**
	 * In-memory copy of the stored gauges; each entry links its database row to its live view, and
	 * refresh, move and delete all search this list.
	 */
	private List<PagerItem> pagerItems;
	private PagerDatabase database;

	private RefreshThread refreshThread;
	private ObdController controller;
	private int statusBarHeight;
	private int titleBarHeight;
	/**
	 * Tracks whether the instant-fuel title currently shows the idle unit, so the title is only
	 * reset when the vehicle state flips.
	 */
	private boolean isIdle = false;
	/**
	 * Refresh messages are ignored while the activity is paused.
	 */
	private boolean isResume = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obd_realtime_pager);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// initView must run before the bar heights are measured, and both heights must be known
		// before init(), which subtracts them when placing the first-run gauges.
		initView();

		statusBarHeight = getStatusBarHeight(this);
		Log.d("OBD", "statusBarHeight=" + statusBarHeight);
		titleBarHeight = (int) getResources()
				.getDimension(R.dimen.dimen_48dip);

		database = new PagerDatabase(getApplicationContext());
		// init() runs before getAll() so that first-run default gauges are already in the database
		// when the list is read.
		init();
		controller = ObdController.getObdController(getApplicationContext());

		pagerItems = database.getAll();
		// getLayoutParams reads the pages' measured sizes, which stay zero until a layout pass has
		// run; posting the load with a delay instead of running it here lets that pass happen
		// first.
		handler.sendMessageDelayed(handler.obtainMessage(MSG_LOAD_DASHBOARD),
				50);
		refreshThread = new RefreshThread();
		refreshThread.start();
	}

	private Button backButton;
	private Button moreButton;

	private void initView() {
		backButton = (Button) findViewById(R.id.car_status_back);
		moreButton = (Button) findViewById(R.id.car_status_other_btn);

		backButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		views = new ArrayList<View>();
		viewPagerAdapter = new ViewPagerAdapter(views);

		LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// Each page is an empty FrameLayout; long-pressing it opens the add menu, and its touches
		// update point and drive dragging.
		for (int i = 0; i < TOTAL_PAGE; i++) {
			FrameLayout layout = new FrameLayout(this.getApplication());
			layout.setLayoutParams(params);
			layout.setOnLongClickListener(this);
			layout.setOnTouchListener(this);
			views.add(layout);
		}

		viewPager.setAdapter(viewPagerAdapter);
		viewPager.setOnPageChangeListener(this);

		pagerControlView = (ViewPagerControl) findViewById(R.id.pagerControlView);
		pagerControlView.initPagerControl(TOTAL_PAGE);
		pagerControlView.setCurrentPage(DEFAULT_PAGE);
		pagerControlView.setOnPageChangeListener(this);

		viewPager.setCurrentItem(DEFAULT_PAGE);
		// Keeps two pages on each side of the current page alive, which with five pages and a
		// start on page 2 covers every page.
		viewPager.setOffscreenPageLimit(2);
	}

	// Reads the internal status bar height resource; falls back to the visible display frame
	private int getStatusBarHeight(Context context) {
		int statusBarHeight;
		try {
			// The resource id is read by reflection from the platform's internal dimension class;
			// any failure, such as the class or field being absent, falls through to the catch
			// branch.
			Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
			Object dimenObject = dimenClass.newInstance();
			Field field = dimenClass.getField("status_bar_height");
			int resourceId = Integer.parseInt(field.get(dimenObject)
					.toString());
			statusBarHeight = context.getResources()
					.getDimensionPixelSize(resourceId);
		} catch (Exception e) {
			e.printStackTrace();
			Rect frame = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			statusBarHeight = frame.top;
		}
		return statusBarHeight;
	}

	@Override
	public void onPageControlChange(int currentPage) {
		viewPager.setCurrentItem(currentPage);
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageSelected(int currentPage) {
		pagerControlView.setCurrentPage(currentPage);

	}

	@Override
	public boolean onLongClick(View v) {
		// Long presses on a page are ignored during a drag so a menu does not pop up mid-move.
		if (!isMove) {
			pagerMenu();
		}
		// Returning false leaves the event unconsumed.
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		point.x = (int) event.getRawX();
		// Converts the raw screen position to content coordinates by removing the status and title
		// bar heights; this runs on every touch, which is how the long-press location reaches
		// addDashboard.
		point.y = (int) event.getRawY() - statusBarHeight - titleBarHeight;

		if (isMove) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) moveView
						.getLayoutParams();
				// Offsets are taken against the current margins, so the next two lines leave the
				// margins unchanged and later moves keep the same grab point.
				_xDelta = point.x - lParams.leftMargin;
				_yDelta = point.y - lParams.topMargin;
				lParams.leftMargin = point.x - _xDelta;
				lParams.topMargin = point.y - _yDelta;
				lParams.rightMargin = -250;
				lParams.bottomMargin = -250;
				moveView.setLayoutParams(lParams);
				break;
			case MotionEvent.ACTION_UP:
				FrameLayout layout = (FrameLayout) views.get(viewPager.getCurrentItem());
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) moveView
						.getLayoutParams();
				// The stored centre is the top-left margin plus half the gauge size, the same
				// convention getLayoutParams uses when placing it.
				PagerItem pagerItem = getPagerItem(moveView);
				if (pagerItem != null) {
					point.x = layoutParams.leftMargin
							+ pagerItem.getDashboardWidth() / 2;
					point.y = layoutParams.topMargin
							+ pagerItem.getDashboardHight() / 2;

					// Portrait keeps x and y as is; landscape stores them swapped so the record
					// stays in the portrait frame that getLayoutParams expects.
					if (layout.getMeasuredHeight() > layout.getMeasuredWidth()) {
						pagerItem.setX(point.x);
						pagerItem.setY(point.y);
					} else {
						pagerItem.setX(point.y);
						pagerItem.setY(point.x);
					}
					// Re-running the clamp keeps a gauge dropped partly off-screen fully inside
					// the page, and the clamped margins become its layout.
					layoutParams = getLayoutParams(
							layout.getMeasuredWidth(),
							layout.getMeasuredHeight(),
							pagerItem.getDashboardWidth(),
							pagerItem.getDashboardHight(), pagerItem.getX(),
							pagerItem.getY());
					moveView.setLayoutParams(layoutParams);
					// Only the record's own fields are written; the clamped position is not copied
					// back into pagerItem, so the saved centre may lie outside the page.
					database.update(pagerItem);
				}

				// Any finger lift ends move mode, even when the dragged view has no matching
				// record.
				isMove = false;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				break;
			case MotionEvent.ACTION_POINTER_UP:
				break;
			// Each move sets the top-left margin to the finger position minus the grab offset, so
			// the view follows the finger.
			case MotionEvent.ACTION_MOVE:
				FrameLayout.LayoutParams _layoutParams = (FrameLayout.LayoutParams) moveView
						.getLayoutParams();
				_layoutParams.leftMargin = point.x - _xDelta;
				_layoutParams.topMargin = point.y - _yDelta;
				_layoutParams.rightMargin = -250;
				_layoutParams.bottomMargin = -250;
				moveView.setLayoutParams(_layoutParams);
				break;
			}
		}
		return false;
	}

	/**
	 * Linear search by view; returns null when no record holds this view.
	 */
	private PagerItem getPagerItem(View view) {
		PagerItem item = null;
		for (PagerItem pagerItem : pagerItems) {
			if (pagerItem.getView().equals(view)) {
				item = pagerItem;
				break;
			}
		}
		return item;
	}

	private void pagerMenu() {
		String[] items = { getString(R.string.add_dashboard) };
		Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.options);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					pagerMenuDataType();
				}
			}
		});
		builder.show();
	}

	/**
	 * The chosen position is passed on and later used as a DataType ordinal, so the order of these
	 * labels has to follow that enum.
	 */
	private void pagerMenuDataType() {
		String[] items = { getString(R.string.drive_speed),
				getString(R.string.engin_speed),
				getString(R.string.temperature),
				getString(R.string.calculated_engine_load),
				getString(R.string.voltage), getString(R.string.remain_fuel),
				getString(R.string.instance_cosumption),
				getString(R.string.environmental_temperature),
				getString(R.string.fuel_pressure),
				getString(R.string.intake_pressure),
				getString(R.string.timing_advance),
				getString(R.string.intake_temperature),
				getString(R.string.intake_flow),
				getString(R.string.throttle_position),
				getString(R.string.commanded_egr), getString(R.string.egr_error),
				getString(R.string.barometric_pressure) };
		Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.add_dashboard);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				pagerMenuDashboardType(item);
			}
		});
		builder.show();
	}

	/**
	 * The picked index is used as a DashboardType ordinal; only one shape is offered, so it is
	 * always 0.
	 */
	private void pagerMenuDashboardType(final int dataType) {
		String[] items = { getString(R.string.circle) };
		Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dashboard_shape);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				pagerMenuDashboardSize(dataType, item);
			}
		});
		builder.show();

	}

	private void pagerMenuDashboardSize(final int dataType,
			final int dashboardType) {
		// The five labels map by position to sizeType 0 (largest) through 4 (smallest) in
		// getDashboardSize.
		String[] items = { "超大", "大", "中", "小", "超小" };
		Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dashboard_size);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Uses the shared point field, which still holds the position of the long press
				// unless a later touch changed it.
				addDashboard(point, dataType, dashboardType, item);
			}
		});
		builder.show();
	}

	private void dashboardMenu(final View view) {
		String[] items = { getString(R.string.move), getString(R.string.delete) };
		Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.options);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					// Move mode starts with the next touch on a view that has this activity as its
					// touch listener.
					isMove = true;
					moveView = view;
				} else if (item == 1) {
					FrameLayout layout = (FrameLayout) views.get(viewPager.getCurrentItem());
					PagerItem pagerItem = getPagerItem(view);
					// Removes the row, the list entry and the view together, so refresh and later
					// lookups no longer see the gauge.
					database.delete(pagerItem.get_id());
					pagerItems.remove(pagerItem);
					layout.removeView(view);
				}
			}
		});
		builder.show();
	}

	// Clamps the dashboard center inside the parent; in landscape x and y are swapped
	private LayoutParams getLayoutParams(int parent_w, int parent_h,
			int child_w, int child_h, int x, int y) {
		// Gauges are anchored top-left and positioned only through margins, so x and y are the
		// gauge centre.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				child_w, child_h);
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

		// Portrait example: parent 1080 by 1700, child 300 by 300, x = 1000 is clamped to 930,
		// giving left margin 780 and right margin 0.
		if (parent_h > parent_w) {
			if (x > parent_w - child_w / 2) {
				x = parent_w - child_w / 2;
			}
			if (x < child_w / 2) {
				x = child_w / 2;
			}
			if (y > parent_h - child_h / 2) {
				y = parent_h - child_h / 2;
			}
			if (y < child_h / 2) {
				y = child_h / 2;
			}
			layoutParams.setMargins(x - child_w / 2, y - child_h / 2,
					parent_w - x - child_w / 2, parent_h - y - child_h / 2);
		} else {
			// In landscape the stored y is used as the horizontal position and x as the vertical
			// one, matching how onTouch and addDashboard swap them when saving.
			if (y > parent_w - child_w / 2) {
				y = parent_w - child_w / 2;
			}
			if (y < child_w / 2) {
				y = child_w / 2;
			}
			if (x > parent_h - child_h / 2) {
				x = parent_h - child_h / 2;
			}
			if (x < child_h / 2) {
				x = child_h / 2;
			}
			layoutParams.setMargins(y - child_w / 2, x - child_h / 2,
					parent_w - y - child_w / 2, parent_h - x - child_h / 2);
		}
		return layoutParams;
	}

	/**
	 * Pixel size and text size for one gauge preset.
	 */
	private class Size {
		public int width;
		public int hight;
		public int textSize;
	}

	/**
	 * Only sizeType affects the result: 0 to 4 step from 300dip down to 120dip squares with
	 * shrinking text, and any other value keeps the 150dip and textsize_13 defaults.
	 */
	private Size getDashboardSize(int dashboardType, int sizeType) {
		Size size = new Size();
		size.width = (int) getResources().getDimension(R.dimen.dimen_150dip);
		size.hight = (int) getResources().getDimension(R.dimen.dimen_150dip);
		size.textSize = getResources().getDimensionPixelSize(
				R.dimen.textsize_13);
		switch (sizeType) {
		case 0:
			size.width = (int) getResources()
					.getDimension(R.dimen.dimen_300dip);
			size.hight = (int) getResources()
					.getDimension(R.dimen.dimen_300dip);
			size.textSize = getResources().getDimensionPixelSize(
					R.dimen.textsize_15);
			break;
		case 1:
			size.width = (int) getResources()
					.getDimension(R.dimen.dimen_240dip);
			size.hight = (int) getResources()
					.getDimension(R.dimen.dimen_240dip);
			size.textSize = getResources().getDimensionPixelSize(
					R.dimen.textsize_13);
			break;
		case 2:
			size.width = (int) getResources()
					.getDimension(R.dimen.dimen_180dip);
			size.hight = (int) getResources()
					.getDimension(R.dimen.dimen_180dip);
			size.textSize = getResources().getDimensionPixelSize(
					R.dimen.textsize_12);
			break;
		case 3:
			size.width = (int) getResources()
					.getDimension(R.dimen.dimen_150dip);
			size.hight = (int) getResources()
					.getDimension(R.dimen.dimen_150dip);
			size.textSize = getResources().getDimensionPixelSize(
					R.dimen.textsize_11);
			break;
		case 4:
			size.width = (int) getResources()
					.getDimension(R.dimen.dimen_120dip);
			size.hight = (int) getResources()
					.getDimension(R.dimen.dimen_120dip);
			size.textSize = getResources().getDimensionPixelSize(
					R.dimen.textsize_9);
			break;
		default:
			break;
		}
		return size;
	}

	private void addDashboard(Point point, int dataType, int dashboardType,
			int sizeType) {
		// The gauge lands on whichever page is visible, centred on the last touch point.
		Size size = getDashboardSize(dashboardType, sizeType);

		int currentPage = viewPager.getCurrentItem();
		FrameLayout layout = (FrameLayout) views.get(currentPage);
		int h = layout.getMeasuredHeight();
		int w = layout.getMeasuredWidth();

		PagerItem pagerItem = new PagerItem();
		pagerItem.setPage(currentPage);
		pagerItem.setDashboardHight(size.hight);
		pagerItem.setDashboardWidth(size.width);
		pagerItem.setTextSize(size.textSize);
		pagerItem.setDashboardType(dashboardType);
		pagerItem.setDataType(dataType);

		if (h > w) {
			pagerItem.setX(point.x);
			pagerItem.setY(point.y);
		} else {
			pagerItem.setX(point.y);
			pagerItem.setY(point.x);
		}

		// Stored types are enum ordinals, so reordering DashboardType or DataType would change
		// what saved gauges show.
		DashboardBaseView dashboardView = DashboardFactory.createDashboard(
				this,
				DashboardFactory.DashboardType.values()[pagerItem
						.getDashboardType()],
				DashboardFactory.DataType.values()[pagerItem.getDataType()]);
		// Gauges get their own long-press menu but share this activity's touch handler, which is
		// what lets a selected gauge be dragged.
		dashboardView.setOnLongClickListener(pagerItemOnLongClickListener);
		dashboardView.setOnTouchListener(this);
		dashboardView.setTextSize(pagerItem.getTextSize());

		FrameLayout.LayoutParams layoutParams = getLayoutParams(
				layout.getMeasuredWidth(), layout.getMeasuredHeight(),
				pagerItem.getDashboardWidth(), pagerItem.getDashboardHight(),
				pagerItem.getX(), pagerItem.getY());

		layout.addView(dashboardView, layoutParams);

		pagerItem.setView(dashboardView);
		// The insert's row id becomes the record id, which delete later uses; the record is added
		// to the list so refresh, move and delete can find it.
		long row = database.insert(pagerItem);
		pagerItem.set_id((int) row);
		pagerItems.add(pagerItem);

	}

	/**
	 * Rebuilds the view for a record already in the database; nothing is written back, only the
	 * view link is set.
	 */
	private void addDashboardView(PagerItem pagerItem) {
		FrameLayout layout = (FrameLayout) views.get(pagerItem.getPage());
		DashboardBaseView dashboardView = DashboardFactory.createDashboard(
				this,
				DashboardFactory.DashboardType.values()[pagerItem
						.getDashboardType()],
				DashboardFactory.DataType.values()[pagerItem.getDataType()]);
		dashboardView.setOnLongClickListener(pagerItemOnLongClickListener);
		dashboardView.setOnTouchListener(this);
		dashboardView.setTextSize(pagerItem.getTextSize());

		LayoutParams layoutParams = getLayoutParams(
				layout.getMeasuredWidth(), layout.getMeasuredHeight(),
				pagerItem.getDashboardWidth(), pagerItem.getDashboardHight(),
				pagerItem.getX(), pagerItem.getY());

		pagerItem.setView(dashboardView);
		layout.addView(dashboardView, layoutParams);

	}

	private View.OnLongClickListener pagerItemOnLongClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// Gauge long presses open the move/delete menu unless a drag is already in progress.
			if (!isMove) {
				dashboardMenu(v);
			}
			return false;
		}
	};

	private View.OnTouchListener pagerItemOnTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			return false;
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.car_status_back:
			// The app-wide activity registry is updated before finishing.
			WeiZhiTongApp.getInstance().removeActivity(this);
			finish();
			break;
		case R.id.car_status_other_btn:
			Intent intent = new Intent(this, OBDReadActivity.class);
			startActivity(intent);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled only on its first press, not on key repeats.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			WeiZhiTongApp.getInstance().removeActivity(this);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void finish() {
		// Stops the refresh thread; clearing the field keeps onDestroy from cancelling it a second
		// time.
		if (refreshThread != null) {
			refreshThread.cancel();
			refreshThread = null;
		}
		super.finish();
	}

	/**
	 * Ticks about once a second and posts MSG_REFRESH to the handler, so all view work stays on
	 * the main thread.
	 */
	private class RefreshThread extends Thread {

		private boolean stop = false;

		@Override
		public void run() {
			// The loop ends only once cancel sets the flag; an interrupted sleep is logged and the
			// loop goes on.
			while (!stop) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.obtainMessage(MSG_REFRESH).sendToTarget();
			}
		}

		public void cancel() {
			stop = true;
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_DASHBOARD:
				// First step: builds views for pages 1 to 3, the visible page and its neighbours,
				// then schedules pages 0 and 4 for 100 ms later.
				for (PagerItem item : pagerItems) {
					if (item.getPage() == 1 || item.getPage() == 2
							|| item.getPage() == 3) {
						LogUtils.Log(item.toString());
						addDashboardView(item);
					}

				}
				handler.sendMessageDelayed(
						handler.obtainMessage(MSG_LOAD_DASHBOARD_STEP2), 100);
				break;
			case MSG_REFRESH:
				// Ticks that arrive while paused are dropped, not queued for later.
				if (isResume) {
					refreshPager();
				}

				break;
			case MSG_LOAD_DASHBOARD_STEP2:
				for (PagerItem item : pagerItems) {
					if (item.getPage() == 0 || item.getPage() == 4) {
						LogUtils.Log(item.toString());
						addDashboardView(item);
					}

				}
				break;
			}
		}
	};

	/**
	 * Only gauges on the visible page are repainted each second.
	 */
	private void refreshPager() {
		int current = viewPager.getCurrentItem();
		for (PagerItem item : pagerItems) {
			if (item.getPage() == current) {
				dataToView(item);
			}
		}
	}

	public void dataToView(PagerItem item) {
		try {
			// Records with no view yet, for example before the delayed load has run, are skipped.
			if (item.getView() == null) {
				return;
			}
			float value = 0;
			String cmd;
			String data;
			DataType type = DataType.values()[item.getDataType()];

			// With no OBD session, no trip or no connection, the gauge shows 0.
			if (controller.obd == null || controller.obd.getTrip() == null
					|| controller.isContected() == false) {
				((DashboardBaseView) item.getView()).setValue(0);
				return;
			}

			switch (type) {
			case CAR_SPEED:
				value = controller.obd.getTrip().getSpeed();
				break;

			case ENGINE_RPM:
				value = controller.obd.getTrip().getRevs();
				break;
			case COOLANT_TEMPERATRUE:
				value = controller.obd.getTrip().getCoolant();
				// When the trip reports 0 coolant, this falls back to the cached PID reply: the
				// first hex byte minus 40, so "5A" gives 90 - 40 = 50.
				if (value == 0) {
					cmd = "0105";
					data = controller.obd.getPid().getData(cmd);
					if (data != null) {
						value = Integer.parseInt(data.substring(0, 2), 16) - 40;
					}
					// Each refresh queues the PID request again, so the next tick reads a newer
					// cached reply; until a reply exists the value stays 0.
					controller.addCmd(controller.convertCmd("16", cmd));
				}
				break;
			case ENGINE_LOAD:
				value = controller.obd.getTrip().getLoad();
				break;
			case BATTERY_VOLTAGE:
				value = controller.obd.getTrip().getBat();
				break;
			case REMAINING_FUEL:
				value = controller.obd.getTrip().getPercentFuel();
				break;
			case INSTANT_FUEL:
				// The trip's instant fuel is scaled by the controller's fix_rate entry chosen by
				// the trip's calculation type.
				float fix = controller.fix_rate[controller.obd.getTrip()
						.getCalculateType()];
				value = controller.obd.getTrip().getInstantFuel() * fix;

				// Speed 0 with the engine running switches the title to L/h, and moving again
				// switches it back to L/100km; the title only changes when that state flips.
				if (!isIdle && controller.obd.getTrip().getSpeed() == 0
						&& controller.obd.getTrip().getRevs() != 0) {
					((DashboardBaseView) item.getView())
							.setTitle("L/h\n"
									+ getString(R.string.instance_cosumption));
					isIdle = true;
				} else if (isIdle && controller.obd.getTrip().getSpeed() != 0
						&& controller.obd.getTrip().getRevs() != 0) {
					((DashboardBaseView) item.getView())
							.setTitle("L/100km\n"
									+ getString(R.string.instance_cosumption));
					isIdle = false;
				}
				break;
			case ENVIRONMENTAL_TEMPERATURE:
				cmd = "0146";
				data = controller.obd.getPid().getData(cmd);
				if (data != null) {
					value = Integer.parseInt(data.substring(0, 2), 16) - 40;
				}
				controller.addCmd(controller.convertCmd("16", cmd));

				break;
			case FUEL_PRESSURE:
				cmd = "010A";
				data = controller.obd.getPid().getData(cmd);
				if (data != null) {
					// Fuel pressure is the first byte times 3, so "20" gives 32 × 3 = 96.
					value = Integer.parseInt(data.substring(0, 2), 16) * 3;
				}
				controller.addCmd(controller.convertCmd("16", cmd));
				break;
			case INTAKE_PRESSURE:
				cmd = "010B";
				data = controller.obd.getPid().getData(cmd);
				if (data != null) {
					value = Integer.parseInt(data.substring(0, 2), 16);
				}
				controller.addCmd(controller.convertCmd("16", cmd));
				break;
			case TIMING_ADVANCE:
				cmd = "010E";
				data = controller.obd.getPid().getData(cmd);
				if (data != null) {
					// Integer maths: "90" gives 144 / 2 - 64 = 8.
					value = (Integer.parseInt(data.substring(0, 2), 16) / 2 - 64);
				}
				controller.addCmd(controller.convertCmd("16", cmd));
				break;
			case INTAKE_TEMPERATURE:
				cmd = "010F";
				data = controller.obd.getPid().getData(cmd);
				if (data != null) {
					value = Integer.parseInt(data.substring(0, 2), 16) - 40;
				}
				controller.addCmd(controller.convertCmd("16", cmd));
				break;
			case INTAKE_FLOW:
				cmd = "0110";
				data = controller.obd.getPid().getData(cmd);
				if (data != null) {
					// Uses two bytes: "0190" gives 400 / 100 = 4.0.
					value = Integer.parseInt(data.substring(0, 4), 16) / 100f;
				}
				controller.addCmd(controller.convertCmd("16", cmd));
				break;
			case THROTTLE_POSITION:
				cmd = "0111";
				data = controller.obd.getPid().getData(cmd);
				if (data != null) {
					// Integer division truncates: "80" gives 128 × 100 / 255 = 50.
					value = Integer.parseInt(data.substring(0, 2), 16) * 100
							/ 255;
				}
				controller.addCmd(controller.convertCmd("16", cmd));
				break;
				
			case COMMANDED_EGR:
				cmd = "012C";
				data = controller.obd.getPid().getData(cmd);
				if (data != null) {
					value = Integer.parseInt(data.substring(0, 2), 16) * 100
							/ 255;
				}
				controller.addCmd(controller.convertCmd("16", cmd));
				break;
			case EGR_ERROR:
				cmd = "012D";
				data = controller.obd.getPid().getData(cmd);
				if (data != null) {
					// Signed around 128: "40" gives (64 - 128) × 100 / 128 = -50.
					value = (Integer.parseInt(data.substring(0, 2), 16) - 128) * 100
							/ 128;
				}
				controller.addCmd(controller.convertCmd("16", cmd));
				break;
			case BAROMETRIC_PRESSURE:
				cmd = "0133";
				data = controller.obd.getPid().getData(cmd);
				if (data != null) {
					value = Integer.parseInt(data.substring(0, 2), 16);
				}
				controller.addCmd(controller.convertCmd("16", cmd));
				break;
			}
			((DashboardBaseView) item.getView()).setValue(value);
		} catch (Exception e) {
			// Parse errors or too-short replies are logged only, and the gauge keeps its previous
			// value.
			e.printStackTrace();
		}
	}

	private void init() {
		boolean isInit = false;
		// A stored flag makes the default layout a one-time seed; after that the database alone
		// decides what is shown.
		SharedPreferences shared = getSharedPreferences("config", MODE_PRIVATE);
		isInit = shared.getBoolean("dashboardInit_v3", false);

		if (!isInit) {
			// x is the shorter screen side and y the longer side minus the bars, so the defaults
			// are laid out in the portrait frame used for all stored coordinates.
			int x = Math.min(getWindow().getWindowManager().getDefaultDisplay()
					.getWidth(), getWindow().getWindowManager()
					.getDefaultDisplay().getHeight());
			int y = Math.max(getWindow().getWindowManager().getDefaultDisplay()
					.getWidth(), getWindow().getWindowManager()
					.getDefaultDisplay().getHeight());
			y = y - statusBarHeight - titleBarHeight;

			// One record is reused for every insert; each insert saves the field values at that
			// moment.
			PagerItem pagerItem = new PagerItem();

			// Page 2 gets a single largest-size speed gauge centred on the page.
			pagerItem.setPage(2);
			pagerItem.setDashboardType(0);
			pagerItem.setDataType(DashboardType.ROUND.ordinal());
			pagerItem.setDataType(DataType.CAR_SPEED.ordinal());
			Size size = getDashboardSize(pagerItem.getDashboardType(), 0);
			pagerItem.setDashboardHight(size.hight);
			pagerItem.setDashboardWidth(size.width);
			pagerItem.setTextSize(size.textSize);
			pagerItem.setX(x / 2);
			pagerItem.setY(y / 2);
			database.insert(pagerItem);

			size = getDashboardSize(pagerItem.getDashboardType(), 1);
			// Page 1 stacks two gauges at a quarter and three quarters of y, dropping to the next
			// size when two would not fit: with y = 1700 the centres are (540, 425) and (540,
			// 1275) on a 1080-wide screen.
			if (y < size.hight * 2) {
				size = getDashboardSize(pagerItem.getDashboardType(), 2);
			}
			pagerItem.setDashboardHight(size.hight);
			pagerItem.setDashboardWidth(size.width);
			pagerItem.setTextSize(size.textSize);
			pagerItem.setPage(1);

			pagerItem.setDataType(DataType.ENGINE_RPM.ordinal());
			pagerItem.setX(x / 2);
			pagerItem.setY(y / 4);
			database.insert(pagerItem);

			pagerItem.setDataType(DataType.INSTANT_FUEL.ordinal());
			pagerItem.setX(x / 2);
			pagerItem.setY(y / 4 + y / 2);
			database.insert(pagerItem);

			size = getDashboardSize(pagerItem.getDashboardType(), 2);
			// Page 3 holds a two-by-two grid centred at quarters of x and y, shrinking one size if
			// two gauges do not fit across.
			if (x < size.width * 2) {
				size = getDashboardSize(pagerItem.getDashboardType(), 3);
			}
			pagerItem.setDashboardHight(size.hight);
			pagerItem.setDashboardWidth(size.width);
			pagerItem.setTextSize(size.textSize);
			pagerItem.setPage(3);
			pagerItem.setDataType(DataType.COOLANT_TEMPERATRUE.ordinal());

			pagerItem.setX(x / 4);
			pagerItem.setY(y / 4);
			database.insert(pagerItem);

			pagerItem.setDataType(DataType.ENGINE_LOAD.ordinal());
			pagerItem.setX(x / 4 + x / 2);
			pagerItem.setY(y / 4);
			database.insert(pagerItem);

			pagerItem.setDataType(DataType.BATTERY_VOLTAGE.ordinal());
			pagerItem.setX(x / 4);
			pagerItem.setY(y / 4 + y / 2);
			database.insert(pagerItem);

			pagerItem.setDataType(DataType.REMAINING_FUEL.ordinal());
			pagerItem.setX(x / 4 + x / 2);
			pagerItem.setY(y / 4 + y / 2);
			database.insert(pagerItem);

			size = getDashboardSize(pagerItem.getDashboardType(), 3);
			if (y < size.hight * 3) {
				size = getDashboardSize(pagerItem.getDashboardType(), 4);
			}
			pagerItem.setDashboardHight(size.hight);
			pagerItem.setDashboardWidth(size.width);
			pagerItem.setTextSize(size.textSize);
			pagerItem.setPage(3);

			// Page 4 uses size 3, or size 4 when three of them would not fit down the page.
			size = getDashboardSize(pagerItem.getDashboardType(),
					y < getDashboardSize(pagerItem.getDashboardType(), 3).hight * 3 ? 4 : 3);
			pagerItem.setDashboardHight(size.hight);
			pagerItem.setDashboardWidth(size.width);
			pagerItem.setTextSize(size.textSize);

			pagerItem.setPage(4);
			pagerItem.setDataType(DataType.ENVIRONMENTAL_TEMPERATURE.ordinal());
			// Page 4 is a two-column, three-row grid with rows centred near y/6, y/2 and 5y/6;
			// page 0 gets no default gauges.
			pagerItem.setX(x / 4);
			pagerItem.setY(y / 6);
			database.insert(pagerItem);
			pagerItem.setDataType(DataType.FUEL_PRESSURE.ordinal());
			pagerItem.setX(x / 4 + x / 2);
			pagerItem.setY(y / 6);
			database.insert(pagerItem);
			pagerItem.setDataType(DataType.INTAKE_PRESSURE.ordinal());
			pagerItem.setX(x / 4);
			pagerItem.setY(y / 6 + y / 3);
			database.insert(pagerItem);
			pagerItem.setDataType(DataType.TIMING_ADVANCE.ordinal());
			pagerItem.setX(x / 4 + x / 2);
			pagerItem.setY(y / 6 + y / 3);
			database.insert(pagerItem);
			pagerItem.setDataType(DataType.INTAKE_TEMPERATURE.ordinal());
			pagerItem.setX(x / 4);
			pagerItem.setY(y / 6 + y * 2 / 3);
			database.insert(pagerItem);
			pagerItem.setDataType(DataType.INTAKE_FLOW.ordinal());
			pagerItem.setX(x / 4 + x / 2);
			pagerItem.setY(y / 6 + y * 2 / 3);
			database.insert(pagerItem);

			Editor editor = shared.edit();
			editor.putBoolean("dashboardInit_v3", true);
			// The flag is only saved after every default row has been inserted.
			editor.commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Refresh ticks are only honoured between onResume and onPause.
		isResume = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		isResume = false;
	}

	@Override
	protected void onDestroy() {
		// Stops the refresh thread here too, in case the activity is destroyed without passing
		// through finish().
		if (refreshThread != null) {
			refreshThread.cancel();
			refreshThread = null;
		}
		super.onDestroy();
	}

}
