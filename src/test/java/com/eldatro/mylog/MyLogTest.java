package com.eldatro.mylog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eldatro.AppTestBase;
import com.eldatro.R;
import com.eldatro.activity.MainActivity;
import com.eldatro.activity.mylog.ImageDialogActivity;
import com.eldatro.activity.mylog.LogHistoryActivity;
import com.eldatro.activity.mylog.MyLogDetailActivity;
import com.eldatro.activity.mylog.MyLogTemplate;
import com.eldatro.activity.mylog.SaveOrgPicPopOutWindow;
import com.eldatro.activity.mylog.SavePicPopupWindow;
import com.eldatro.activity.mylog.UploadService;
import com.eldatro.activity.mylog.WriteMicroBlog;
import com.eldatro.linearlayout.DybaUpdateLinearLayout;
import com.eldatro.linearlayout.MyLogLinearLayout;
import com.eldatro.ui.PullToRefreshListview;
import com.eldatro.stub.StubServers;
import com.eldatro.ui.DragImageView;
import com.eldatro.util.Values;
import com.garrivik.bean.LogInfo;
import com.garrivik.db.TemplateAdapter;
import com.garrivik.http.data.HttpRequestShareClient;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

public class MyLogTest extends AppTestBase {
	private String mobile;
	private String orgUID;
	private String name;

	@Before
	public void account() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mobile = newMobile();
		name = "小王" + mobile.substring(7);
		orgUID = registerUser(mobile, "pw123", name);
	}

	private MainActivity home(String mobile) throws Exception {
		return launch(logIn(mobile, "pw123", 2));
	}

	private static MyLogLinearLayout myLogPage(MainActivity main) {
		ViewGroup flipper = (ViewGroup) main.findViewById(R.id.tabFlipper);
		for (int i = 0; i < flipper.getChildCount(); i++) {
			if (flipper.getChildAt(i) instanceof MyLogLinearLayout) {
				return (MyLogLinearLayout) flipper.getChildAt(i);
			}
		}
		throw new AssertionError("no my-log tab");
	}

	/** The rows a log list shows, after the app's threads have filled it. */
	private static ListView rows(View list, int atLeast) throws Exception {
		ListView lv = (ListView) list;
		waitFor(atLeast + " rows", () -> ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter()
				.getCount() >= atLeast);
		return lv;
	}

	private static String rowText(ListView lv, int row, int id) {
		View v = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getView(row, null, lv);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Writes a photo as the camera does. */
	private static void takePhoto(File to) throws Exception {
		BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		img.getGraphics().fillRect(10, 10, 100, 100);
		to.getParentFile().mkdirs();
		ImageIO.write(img, "jpg", to);
	}

	/** Lets the started UploadService do its work and waits until the backend holds n logs. */
	private void runUpload(Activity from, int n) throws Exception {
		Intent service;
		do {
			service = shadowOf(from.getApplication()).getNextStartedService();
		} while (!UploadService.class.getName().equals(service.getComponent().getClassName()));
		Robolectric.buildIntentService(UploadService.class, service).create().handleIntent();
		waitFor("log saved", () -> logs().size() == n);
	}

	/** My logs in the backend. */
	private List<JSONObject> logs() {
		List<JSONObject> mine = new java.util.ArrayList<JSONObject>();
		for (JSONObject log : backend.state.table("daily")) {
			if (orgUID.equals(log.optString("orgUID"))) {
				mine.add(log);
			}
		}
		return mine;
	}

	/** Writes a log from the my-log tab: text, the emotion ":)" and (optionally) a camera photo. */
	private void writeLog(MainActivity main, String text, boolean photo) throws Exception {
		click(main, R.id.mylog_write);
		WriteMicroBlog w = launch(waitForStart(main));
		type(w, R.id.etMicroBlog, text);
		((EditText) w.findViewById(R.id.etMicroBlog)).setSelection(text.length());
		w.onFace_Click(w.findViewById(R.id.llFace));
		GridView emotions = (GridView) shadowOf(w.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.popwindow_gridview);
		emotions.performItemClick(null, 10, 10);
		if (photo) {
			w.onCapture_Click(w.findViewById(R.id.llCamera));
			Intent camera = shadowOf(w).getNextStartedActivityForResult().intent;
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
			takePhoto(new File(((android.net.Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
			shadowOf(w).receiveResult(camera, Activity.RESULT_OK, null);
			Intent size = shadowOf(w).getNextStartedActivityForResult().intent;
			SavePicPopupWindow sizes = launch(size);
			click(sizes, R.id.origin_pic);
			shadowOf(w).receiveResult(size, shadowOf(sizes).getResultCode(), null);
		}
		click(w, R.id.btnPost);
		assertTrue(w.isFinishing());
		runUpload(w, logs().size() + 1);
	}

	@Test
	public void writeLogWithEmotionAndPhotoShowsInMyLogsAndInContactsUpdates() throws Exception {
		MainActivity main = home(mobile);
		MyLogLinearLayout page = myLogPage(main);
		writeLog(main, "出门办事", true);
		JSONObject log = logs().get(0);
		assertEquals("出门办事:)", log.getString("content"));
		String photo = log.getString("photo_url_1");
		assertTrue(photo, photo.startsWith("dachebao/") && photo.contains("/" + orgUID + "/"));
		assertTrue(new File(StubServers.get().ftp.root, photo).length() > 0);

		page.onRefresh();
		ListView mine = rows(page.findViewById(R.id.wzt_mylog_list), 1);
		assertEquals("出门办事:)", rowText(mine, 0, R.id.wdzj_list_detail_content));
		// The tab shows the photo's thumbnail, which the image host makes from the uploaded photo.
		main.showPage(((ViewGroup) page.getParent()).indexOfChild(page));
		waitFor("thumbnail", () -> {
			ImageView thumb = (ImageView) mine.findViewWithTag(photo);
			return thumb != null && thumb.getVisibility() == View.VISIBLE && thumb.getDrawable() instanceof BitmapDrawable
					&& bitmap(thumb).getWidth() == 160;
		});

		// A contact who shares logs with me, and to whom I share mine, sees the log in his updates.
		String friend = newMobile();
		String friendName = "老李" + friend.substring(7);
		String friendOrg = registerUser(friend, "pw123", friendName);
		HttpRequestShareClient.addShareData(orgUID, friendOrg, 1, 0, 0, backend.state.user(mobile).userKey, name,
				friendName);
		HttpRequestShareClient.addShareData(friendOrg, orgUID, 1, 0, 0, backend.state.user(friend).userKey,
				friendName, name);
		home(friend);
		DybaUpdateLinearLayout updates = Robolectric.buildActivity(DybaUpdateLinearLayout.class).setup().get();
		ListView theirs = rows(updates.findViewById(R.id.wzt_dtgx_list), 1);
		assertEquals(name, rowText(theirs, 0, R.id.hyzj_list_detail_name));
		assertEquals("出门办事:)", rowText(theirs, 0, R.id.hyzj_list_detail_content));
	}

	@Test
	public void emptyLogCannotBePostedAndTheCountShowsTheLimit() throws Exception {
		MainActivity main = home(mobile);
		click(main, R.id.mylog_write);
		WriteMicroBlog w = launch(waitForStart(main));
		Button post = (Button) w.findViewById(R.id.btnPost);
		assertFalse(post.isEnabled());
		TextView count = (TextView) w.findViewById(R.id.tvRemainWordCount);
		assertEquals("还可以输入140字", count.getText().toString());
		type(w, R.id.etMicroBlog, new String(new char[145]).replace('\0', '字'));
		assertEquals("已超出5字", count.getText().toString());
		assertEquals(Color.RED, count.getCurrentTextColor());
	}

	@Test
	public void pickSavedTemplateIntoNewLog() throws Exception {
		MainActivity main = home(mobile);
		click(main, R.id.mylog_write);
		WriteMicroBlog w = launch(waitForStart(main));
		w.onTopic_Click(w.findViewById(R.id.llTopic));
		Intent pick = shadowOf(w).getNextStartedActivityForResult().intent;
		MyLogTemplate t = launch(pick);
		String[] defaults = context().getResources().getStringArray(R.array.template_arr);
		ListView list = (ListView) t.findViewById(R.id.wzt_template_list);
		assertEquals(defaults.length, list.getAdapter().getCount());
		// Edit the first template on the first opening; the edit goes to the local database.
		t.onMenuItemClick(1013, 1);
		ShadowAlertDialog edit = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		((EditText) edit.getView().findViewById(R.id.editText1)).setText("巡检完毕");
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		TemplateAdapter db = new TemplateAdapter(context(), orgUID);
		db.open();
		assertEquals(defaults.length, db.getCount(orgUID));
		assertEquals("巡检完毕", db.queryAllData(orgUID).get(0).getContent());
		db.close();
		t = launch(pick);
		assertEquals("巡检完毕", ((TextView) ((ListView) t.findViewById(R.id.wzt_template_list)).getAdapter()
				.getView(0, null, null)).getText().toString());
		list = (ListView) t.findViewById(R.id.wzt_template_list);
		list.performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
		shadowOf(w).receiveResult(pick, Activity.RESULT_OK, shadowOf(t).getResultIntent());
		assertEquals("巡检完毕\r\n", ((EditText) w.findViewById(R.id.etMicroBlog)).getText().toString());
	}

	@Test
	public void historyListsLogsByDateAndDetailShowsPhotoThatZoomsAndSaves() throws Exception {
		MainActivity main = home(mobile);
		context().getSharedPreferences("writeposition", 0).edit().putString("address", "北京市海淀区中关村")
				.putString("my_longitude", "116.3").putString("my_latitude", "39.9").commit();
		writeLog(main, "第一条", false);
		Thread.sleep(1100);
		writeLog(main, "第二条", true);
		DybaUpdateLinearLayout updates = Robolectric.buildActivity(DybaUpdateLinearLayout.class).setup().get();
		ListView ul = rows(updates.findViewById(R.id.wzt_dtgx_list), 2);
		((PullToRefreshListview) ul).clickRefresh();
		assertRowsChangeOnlyOnTheUiThread(ul);
		rows(ul, 2);
		((HeaderViewListAdapter) ul.getAdapter()).getWrappedAdapter().getView(0, null, ul)
				.findViewById(R.id.hyzj_list_detail_name).performClick();
		LogHistoryActivity history = launch(waitForStart(updates));
		assertEquals(name + "的历史日志", ((TextView) history.findViewById(R.id.log_history_who)).getText().toString());
		ListView hl = rows(history.findViewById(R.id.log_history_listview), 2);
		((PullToRefreshListview) hl).clickRefresh();
		assertRowsChangeOnlyOnTheUiThread(hl);
		rows(hl, 2);
		assertEquals("第二条:)", rowText(hl, 0, R.id.wdzj_list_detail_content));
		assertEquals("第一条:)", rowText(hl, 1, R.id.wdzj_list_detail_content));

		// The detail of the newest log, as the log map opens it.
		LogInfo info = (LogInfo) ((HeaderViewListAdapter) hl.getAdapter()).getWrappedAdapter().getItem(0);
		Bundle b = new Bundle();
		b.putSerializable("logInfo", info);
		MyLogDetailActivity detail = launch(new Intent(context(), MyLogDetailActivity.class).putExtras(b));
		assertEquals("位置：北京市海淀区中关村",
				((TextView) detail.findViewById(R.id.mylog_details_addressTxt)).getText().toString());
		assertEquals("第二条:)", ((TextView) detail.findViewById(R.id.mylog_details_messageTxt)).getText().toString());
		waitFor("photo", () -> detail.findViewById(R.id.mylog_details_progressBar).getVisibility() == View.GONE);
		assertEquals(240, bitmap((ImageView) detail.findViewById(R.id.mylog_details_img)).getHeight()); // 4:3 photo
		click(detail, R.id.mylog_details_img);
		ImageDialogActivity dialog = launch(waitForStart(detail));
		waitFor("full photo", () -> dialog.findViewById(R.id.image_dialog_progressBar).getVisibility() == View.GONE);

		DragImageView img = (DragImageView) dialog.findViewById(R.id.origin_image_img);
		assertEquals(240, bitmap(img).getHeight());
		long t = SystemClock.uptimeMillis();
		img.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 1, 100));
		img.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100));
		img.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 2, 200));
		assertEquals(2f, img.getScale(), 0.01f);

		assertTrue(dialog.findViewById(R.id.origin_image_layout).performLongClick());
		Intent saveIntent = waitForStart(dialog);
		SaveOrgPicPopOutWindow save = launch(saveIntent);
		click(save, R.id.save_pic);
		String url = info.getPhoto_url_1();
		assertEquals("图片已保存为：" + url, ShadowToast.getTextOfLatestToast());
		assertTrue(new File(Values.getImagePath(), url).length() > 0);
	}

	private static android.graphics.Bitmap bitmap(ImageView v) {
		return ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	private static MotionEvent touch(long t, int action, int pointers, float spread) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for (int i = 0; i < pointers; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 200 + (i == 0 ? -spread / 2 : spread / 2);
			coords[i].y = 300;
		}
		return MotionEvent.obtain(t, t, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void deletedLogLeavesTheLists() throws Exception {
		MainActivity main = home(mobile);
		writeLog(main, "要删除的", false);
		writeLog(main, "留下的", false);
		MyLogLinearLayout page = myLogPage(main);
		page.onRefresh();
		assertRowsChangeOnlyOnTheUiThread((ListView) page.findViewById(R.id.wzt_mylog_list));
		ListView mine = rows(page.findViewById(R.id.wzt_mylog_list), 2);
		assertEquals("要删除的:)", rowText(mine, 1, R.id.wdzj_list_detail_content));
		View doomed = ((HeaderViewListAdapter) mine.getAdapter()).getWrappedAdapter().getView(1, null, mine);
		doomed.performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		assertRowsChangeOnlyOnTheUiThread(mine);
		waitFor("deleted", () -> logs().size() == 1
				&& ((HeaderViewListAdapter) mine.getAdapter()).getWrappedAdapter().getCount() == 1);
		assertEquals("留下的:)", rowText(mine, 0, R.id.wdzj_list_detail_content));
		DybaUpdateLinearLayout updates = Robolectric.buildActivity(DybaUpdateLinearLayout.class).setup().get();
		ListView ul = rows(updates.findViewById(R.id.wzt_dtgx_list), 1);
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, ((HeaderViewListAdapter) ul.getAdapter()).getWrappedAdapter().getCount());
	}

	@Test
	public void longListsLoadEachPageOnceAndAgainAfterItFailed() throws Exception {
		MainActivity main = home(mobile);
		writeLog(main, "第1条", false);
		synchronized (backend.state) {
			JSONObject first = logs().get(0);
			for (int n = 2; n <= 25; n++) {
				backend.state.table("daily").add(new JSONObject(first.toString()).put("id", backend.state.nextId())
						.put("content", "第" + n + "条"));
			}
		}
		MyLogLinearLayout page = myLogPage(main);
		page.onRefresh();
		loadPages(rows(page.findViewById(R.id.wzt_mylog_list), 10), R.id.wdzj_list_detail_content);
		DybaUpdateLinearLayout updates = Robolectric.buildActivity(DybaUpdateLinearLayout.class).setup().get();
		ListView ul = rows(updates.findViewById(R.id.wzt_dtgx_list), 10);
		((HeaderViewListAdapter) ul.getAdapter()).getWrappedAdapter().getView(0, null, ul)
				.findViewById(R.id.hyzj_list_detail_name).performClick();
		LogHistoryActivity history = launch(waitForStart(updates));
		loadPages(ul, R.id.hyzj_list_detail_content);
		loadPages(rows(history.findViewById(R.id.log_history_listview), 10), R.id.wdzj_list_detail_content);
	}

	/**
	 * At the list's end: offline, the next page fails; online again, two scrolls before it comes
	 * load it once, in order; more scrolls load the rest.
	 */
	private static void loadPages(ListView lv, int content) throws Exception {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		android.widget.AbsListView.OnScrollListener scroll = org.robolectric.util.ReflectionHelpers.getField(lv,
				"mOnScrollListener");
		android.widget.ListAdapter rows = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		Thread.sleep(300);
		idleFor(100);
		assertTrue(rows.getCount() < 25);
		shadowOf(cm).setActiveNetworkInfo(null);
		for (int scrolls = 1; rows.getCount() < 25; scrolls = 1) {
			lv.setSelection(lv.getCount() - 1);
			idleFor(100);
			if (cm.getActiveNetworkInfo() == null) {
				scroll.onScrollStateChanged(lv, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
				idleFor(500);
				shadowOf(cm).setActiveNetworkInfo(online);
				scrolls = 2;
			}
			int before = rows.getCount();
			for (int i = 0; i < scrolls; i++) {
				scroll.onScrollStateChanged(lv, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			}
			waitFor("next page", () -> rows.getCount() > before);
			Thread.sleep(300);
			idleFor(100);
			assertEquals(Math.min(before + 10, 25), rows.getCount());
			assertEquals("第" + (25 - before) + "条", rowText(lv, before, content));
		}
	}

	@Test
	public void aLogTheServerSendsWithoutAFieldEndsTheLoadWithAnError() throws Exception {
		MainActivity main = home(mobile);
		writeLog(main, "第1条", false);
		synchronized (backend.state) {
			logs().get(0).remove("sex");
		}
		myLogPage(main).onRefresh();
		waitForToast(main.getString(R.string.connection_error));
		ShadowToast.reset();
		Robolectric.buildActivity(DybaUpdateLinearLayout.class).setup();
		waitForToast(main.getString(R.string.connection_error));
	}
}
