package com.eldatro.homepage;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.eldatro.AppTestBase;
import com.eldatro.R;
import com.eldatro.activity.HomepageTopDialog;
import com.eldatro.activity.MainActivity;
import com.eldatro.activity.Homepage.MessageActivity;
import com.eldatro.activity.contacts.ShareMyToActivity;
import com.eldatro.activity.map.TraceActivity;
import com.eldatro.stub.ReportSocketServer;
import com.eldatro.stub.State;
import com.eldatro.stub.StubServers;
import com.eldatro.util.PinyinSearch;
import com.garrivik.db.MessageAdapter;
import com.garrivik.http.data.HttpRequestContactClient;
import com.garrivik.http.data.HttpRequestHomePageClient;
import com.garrivik.http.data.HttpRequestSettingClient;
import com.garrivik.http.data.HttpRequestShareClient;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class HomePageTest extends AppTestBase {
	private static final String PWD = "123456";

	/**
	 * Like waitFor, but the main looper's clock also moves on, so that the page's delayed
	 * messages (its first load is 500 ms after it is created) run.
	 */
	private static void await(String what, Callable<Boolean> condition) throws Exception {
		waitFor(what, () -> {
			idleFor(50);
			return condition.call();
		});
	}

	private static void awaitToast(String text) throws Exception {
		await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static Intent awaitStart(android.app.Activity from) throws Exception {
		Intent[] started = new Intent[1];
		await("next activity", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		return started[0];
	}

	/** A new account whose name starts with the given one (names are unique); returns its mobile. */
	private String user(String name) throws Exception {
		String mobile = newMobile();
		registerUser(mobile, PWD, name + mobile.substring(7));
		return mobile;
	}

	/** owner adds a phone number to its contacts through the app's request. */
	private void addContact(String owner, String name, String mobile) throws Exception {
		HttpRequestContactClient.addcontactbyphone(name, mobile, new PinyinSearch().getPingYin(name),
				backend.state.user(owner).orgUID, backend.state.user(owner).userKey);
	}

	/** A phone or device reports its position over the location-report socket, as TestService does. */
	private static void report(String account, double lat, double lng, String address) throws Exception {
		waitFor("report socket", () -> StubServers.get().reports.isBound());
		try (Socket s = new Socket("127.0.0.1", ReportSocketServer.PORT)) {
			OutputStream out = s.getOutputStream();
			InputStream in = s.getInputStream();
			byte[] addr = address.getBytes(UTF_8);
			out.write(("*DCB,V1," + account + ",0,0,0,4,0000#").getBytes(UTF_8));
			while (in.read() != '#') {
			}
			out.write(("*DCB,V2,1," + lat + "," + lng + ",30," + addr.length + ",").getBytes(UTF_8));
			out.write(addr);
			out.write('#');
			while (in.read() != '#') {
			}
		}
	}

	private MainActivity home(String mobile) throws Exception {
		MainActivity a = launch(logIn(mobile, PWD, 2));
		await("home list", () -> ((HeaderViewListAdapter) list(a).getAdapter()).getWrappedAdapter() != null
				&& ((TextView) list(a).getAdapter().getView(0, null, list(a))
						.findViewById(R.id.head_lastUpdatedTextView)).length() > 0);
		return a;
	}

	private static ListView list(MainActivity a) {
		return (ListView) a.findViewById(R.id.wzt_homepage_list);
	}

	/** The rows of the list: name, address and time of each member or device. */
	private static List<String> rows(MainActivity a) {
		BaseAdapter ad = (BaseAdapter) ((HeaderViewListAdapter) list(a).getAdapter()).getWrappedAdapter();
		List<String> out = new ArrayList<String>();
		for (int i = 0; ad != null && i < ad.getCount(); i++) {
			View row = ad.getView(i, null, list(a));
			out.add(text(row, R.id.remark_name) + "|" + text(row, R.id.address) + "|" + text(row, R.id.time));
		}
		return out;
	}

	/** The time of the account's last report as the list shows a time of today. */
	private String hhmm(String account) throws Exception {
		return backend.state.positions.get(account).getString("update_datetime").substring(11, 16);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** A header view of the home list, found by a view it holds. */
	private static View header(MainActivity a, int childId) {
		ListView l = list(a);
		for (int i = 0; i < l.getHeaderViewsCount(); i++) {
			View h = l.getAdapter().getView(i, null, l);
			if (h.findViewById(childId) != null) {
				return h;
			}
		}
		throw new AssertionError("no header");
	}

	private static void pull(ListView l) {
		long t = SystemClock.uptimeMillis();
		float[] ys = { 0, 200, 400, 600, 800, 1000, 1200 };
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			l.onTouchEvent(MotionEvent.obtain(t, t + i * 50, action, 10, ys[i], 0));
		}
		l.onTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 10, 1200, 0));
	}

	/** Types into the search box and, once the typing has settled on the screen, taps search. */
	private static void search(MainActivity a, String text) {
		View head = header(a, R.id.search);
		((EditText) head.findViewById(R.id.editText1)).setText(text);
		idleFor(100);
		head.findViewById(R.id.search).performClick();
	}

	@Test
	public void homeListsCircleWithLastPositionsRefreshesAndSearches() throws Exception {
		String me = user("王五"), zhang = user("张三"), li = user("李四");
		addContact(me, "张三", zhang);
		String sim = newMobile();
		HttpRequestSettingClient.requestAddEqu(me, "86" + sim.substring(0, 11) + "01", "小车", sim,
				new PinyinSearch().getPingYin("小车"));
		report(zhang, 39.91, 116.40, "北京市东城区");
		report(sim, 39.95, 116.30, "北京市海淀区");
		MainActivity a = home(me);
		await("members and devices", () -> rows(a).size() == 2);
		String all = String.join(",", rows(a));
		assertTrue(all, all.contains("张三|北京市东城区|" + hhmm(zhang)) && all.contains("小车|北京市海淀区|" + hhmm(sim)));

		// a new member shows after pulling the list down
		addContact(me, "李四", li);
		pull(list(a));
		await("refreshed list", () -> rows(a).size() == 3);

		// the search box finds by pinyin initials, by full pinyin and by name
		search(a, "zs");
		await("pinyin initials", () -> rows(a).size() == 1 && rows(a).get(0).startsWith("张三|"));
		search(a, "lisi");
		await("full pinyin", () -> rows(a).size() == 1 && rows(a).get(0).startsWith("李四|"));
		search(a, "小");
		await("by name", () -> rows(a).size() == 1 && rows(a).get(0).startsWith("小车|"));
		search(a, "wangwu");
		await("no match", () -> rows(a).isEmpty());
		((EditText) header(a, R.id.search).findViewById(R.id.editText1)).setText("");
		await("whole list again", () -> rows(a).size() == 3);
	}

	@Test
	public void topMenuChoicesReachTheirScreens() throws Exception {
		String me = user("王五"), zhang = user("张三");
		addContact(me, "张三", zhang);
		MainActivity a = home(me);
		await("member", () -> rows(a).size() == 1);
		// a member taken off the home page comes back with "display all", on the page already open
		State.User u = backend.state.user(me);
		int id = new JSONObject(HttpRequestHomePageClient.gethomepagelist(u.orgUID, u.userKey, "0", "0", 1, 10))
				.getJSONObject("result").getJSONArray("list").getJSONObject(0).getInt("id");
		HttpRequestHomePageClient.deleteformhomepage(u.orgUID, u.userKey, id);
		pull(list(a));
		await("taken off", () -> rows(a).isEmpty());
		a.findViewById(R.id.homepage_fresh).performClick();
		HomepageTopDialog all = launch(awaitStart(a));
		click(all, R.id.list_all_share);
		await("shown again", () -> rows(a).size() == 1);
		assertTrue(all.isFinishing());

		a.findViewById(R.id.homepage_fresh).performClick();
		Intent menu = awaitStart(a);
		assertEquals(HomepageTopDialog.class.getName(), menu.getComponent().getClassName());
		HomepageTopDialog d = launch(menu);
		click(d, R.id.sms_share);
		Intent share = awaitStart(d);
		assertEquals(ShareMyToActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(backend.state.user(me).orgUID, share.getStringExtra("orguid"));
		assertEquals(1, share.getIntExtra("type", 0));
		click(d, R.id.invite_join);
		Intent sms = awaitStart(d);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		assertEquals(a.getString(R.string.set_sms_body), sms.getStringExtra("sms_body"));
	}

	@Test
	public void messagesAreListedStoredAcceptedAndDeleted() throws Exception {
		String me = user("王五"), zhang = user("张三");
		addContact(zhang, "王五", me);
		MainActivity a = home(me);
		ListView contacts = (ListView) a.findViewById(R.id.wzt_contact_list);
		await("no contact", () -> contacts.getAdapter() != null && contacts.getCount() == contacts.getHeaderViewsCount());
		header(a, R.id.message).performClick();
		Intent open = awaitStart(a);
		assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
		MessageActivity m = launch(open);
		ListView l = (ListView) m.findViewById(R.id.wzt_message_list);
		await("messages", () -> l.getAdapter() != null && l.getAdapter().getCount() == 1);
		View row = l.getAdapter().getView(0, null, l);
		assertEquals(backend.state.user(zhang).name, text(row, R.id.message_title));
		assertEquals(m.getString(R.string.add_to_correspondings), text(row, R.id.message_dis));
		MessageAdapter db = new MessageAdapter(m, backend.state.user(me).orgUID);
		db.open();
		assertEquals(1, db.queryAllData().size());

		// accepting adds the sender to the contacts on the server
		row.findViewById(R.id.message_dis).performClick();
		awaitToast(m.getString(R.string.contacts_add_success));
		View done = l.getAdapter().getView(0, null, l);
		assertEquals(View.VISIBLE, done.findViewById(R.id.message_text_dis).getVisibility());
		assertEquals("已添加通讯录", text(done, R.id.message_text_dis));
		assertEquals("1", db.queryAllData().get(0).getStatus());
		// the open contacts page lists the new contact
		await("contact listed", () -> contacts.getCount() - contacts.getHeaderViewsCount() == 1);
		boolean added = false;
		for (JSONObject c : backend.state.table("contacts")) {
			added |= zhang.equals(c.optString("mobile")) && backend.state.user(me).orgUID.equals(c.optString("orgUID"));
		}
		assertTrue(added);

		// a long press offers delete, which removes it from the list and the database
		await("row on screen", () -> l.getChildCount() == 1);
		l.getChildAt(0).findViewById(R.id.message_layout).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		await("deleted", () -> l.getAdapter().getCount() == 0);
		assertNull(db.queryAllData());
		db.close();
	}

	@Test
	public void itemMenuNavigatesAddsContactAndDeniesShare() throws Exception {
		String me = user("王五"), zhang = user("张三"), li = user("李四");
		String meOrg = backend.state.user(me).orgUID, liOrg = backend.state.user(li).orgUID;
		HttpRequestShareClient.addShareData(backend.state.user(zhang).orgUID, meOrg, 0, 1, 1,
				backend.state.user(zhang).userKey, "张三", "王五");
		HttpRequestShareClient.addShareData(liOrg, meOrg, 0, 1, 1, backend.state.user(li).userKey, "李四", "王五");
		report(zhang, 31.23, 121.47, "上海市黄浦区");
		report(li, 39.91, 116.40, "北京市东城区");
		MainActivity a = home(me);
		await("members sharing the position", () -> rows(a).size() == 2);
		// the menu acts on the row long-pressed among the search result
		search(a, "lisi");
		await("search result", () -> rows(a).size() == 1 && rows(a).get(0).startsWith("李四"));
		ListView l = list(a);
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(l, l.getHeaderViewsCount(), 0);
		BaiduMapNavigation.lastNaviPara = null;
		a.onCreateContextMenu(null, l, info);
		assertEquals(5, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith("李四"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		await("navigation", () -> BaiduMapNavigation.lastNaviPara != null);
		assertEquals(39910000, BaiduMapNavigation.lastNaviPara.endPoint.getLatitudeE6(), 1);
		assertEquals(116400000, BaiduMapNavigation.lastNaviPara.endPoint.getLongitudeE6(), 1);

		// "add to contacts" stores the member on the server and the phone; the menu then has one item less
		a.onCreateContextMenu(null, l, info);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		awaitToast(a.getString(R.string.contacts_add_success));
		a.onCreateContextMenu(null, l, info);
		assertEquals(4, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());

		// "deny share" takes back the member's share with me
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		awaitToast(a.getString(R.string.denial_share_success));
		for (JSONObject r : backend.state.table("rights")) {
			if (liOrg.equals(r.optString("orgUID")) && meOrg.equals(r.optString("target_orgUID"))) {
				assertEquals(0, r.getInt("rights_position"));
			}
		}
	}

	@Test
	public void tappingAMemberOpensTheTraceOnlyWhenItSharesItsPosition() throws Exception {
		String me = user("王五"), zhang = user("张三"), li = user("李四");
		addContact(me, "张三", zhang);
		String meOrg = backend.state.user(me).orgUID, liOrg = backend.state.user(li).orgUID;
		HttpRequestShareClient.addShareData(liOrg, meOrg, 0, 1, 1, backend.state.user(li).userKey, "李四", "王五");
		report(li, 31.23, 121.47, "上海市黄浦区");
		MainActivity a = home(me);
		await("two members", () -> rows(a).size() == 2);
		BaseAdapter ad = (BaseAdapter) ((HeaderViewListAdapter) list(a).getAdapter()).getWrappedAdapter();
		for (int i = 0; i < 2; i++) {
			View row = ad.getView(i, null, list(a));
			row.findViewById(R.id.main_layout).performClick();
			if (text(row, R.id.remark_name).equals("张三")) {
				awaitToast(a.getString(R.string.no_relative_info));
			} else {
				Intent trace = awaitStart(a);
				assertEquals(TraceActivity.class.getName(), trace.getComponent().getClassName());
				assertEquals(liOrg, trace.getStringExtra("target_orgid"));
				assertEquals("31.23", trace.getStringExtra("latitude"));
			}
		}
	}

	@Test
	public void pinyinKeysMatchInitialsAndSyllables() {
		PinyinSearch p = new PinyinSearch();
		String key = p.getPingYin("张三丰");
		assertEquals("ZHANG 张 SAN 三 FENG 丰", key);
		assertTrue(p.containCn(key) && p.isPinYin("zs f"));
		assertTrue(p.pyMatches(key, "zsf") && p.pyMatches(key, "zhangsan") && p.pyMatches(key, "sanf"));
		assertTrue(!p.pyMatches(key, "zf") && !p.pyMatches(key, "zhangx") && !p.isPinYin("张"));
		assertEquals("Tom", p.getPingYin("Tom"));
	}
}
