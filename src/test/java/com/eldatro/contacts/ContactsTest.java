package com.eldatro.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.eldatro.AppTestBase;
import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.activity.MainActivity;
import com.eldatro.activity.contacts.ContactDetailActivity;
import com.eldatro.activity.contacts.ContactsGroupActivity;
import com.eldatro.activity.contacts.ContactsOpenActivity;
import com.eldatro.activity.contacts.OpenTrackConfirmActivity;
import com.eldatro.activity.contacts.PhoneContactsActivity;
import com.eldatro.activity.contacts.RemarkNameActivity;
import com.eldatro.activity.contacts.SearchContactsActivity;
import com.eldatro.activity.contacts.SelectEquActivity;
import com.eldatro.activity.contacts.ShareMyToActivity;
import com.eldatro.activity.contacts.ShareToHimActivity;
import com.eldatro.activity.contacts.WZQContactsActivity;
import com.eldatro.activity.map.TraceActivity;
import com.eldatro.linearlayout.ContactLinearLayout;
import com.eldatro.linearlayout.HomePageLinearLayout;
import com.eldatro.ui.SideBar;
import com.eldatro.util.PinyinSearch;
import com.garrivik.bean.PhoneResult;
import com.garrivik.bean.SelectEquInfo;
import com.garrivik.http.data.HttpRequestContactClient;
import com.garrivik.http.data.HttpRequestSettingClient;
import com.garrivik.http.data.HttpRequestUserInfoClient;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The contacts tab of the circle mode: contacts, adding them, remark names, circles and sharing. */
public class ContactsTest extends AppTestBase {
	private static final String PWD = "secret1";
	private MainActivity home;
	private ContactLinearLayout page;

	/** Registers an account; names are unique on the stand-in, so the number's end is added. */
	private String user(String name) throws Exception {
		String mobile = newMobile();
		registerUser(mobile, PWD, name + mobile.substring(7));
		return mobile;
	}

	private String name(String mobile) {
		return backend.state.user(mobile).name;
	}

	private String orgUID(String mobile) {
		return backend.state.user(mobile).orgUID;
	}

	/** Adds a contact through the app's own request, as the search screen does. */
	private void addContact(String owner, String mobile, String name) {
		HttpRequestContactClient.addcontactbyphone(name, mobile, new PinyinSearch().getPingYin(name), orgUID(owner),
				backend.state.user(owner).userKey);
	}

	private JSONObject contactOf(String owner, String mobile) throws Exception {
		for (JSONObject c : backend.state.table("contacts")) {
			if (orgUID(owner).equals(c.getString("orgUID")) && mobile.equals(c.getString("mobile"))) {
				return c;
			}
		}
		return null;
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.findViewById(id));
	}

	/** Logs in in the circle mode and shows the contacts tab. */
	private void home(String mobile) throws Exception {
		home = launch(logIn(mobile, PWD, WeiZhiTongApp.WHAT_APP_WZQ));
		ViewFlipper pages = (ViewFlipper) home.findViewById(R.id.tabFlipper);
		for (int i = 0; i < pages.getChildCount(); i++) {
			if (pages.getChildAt(i) instanceof ContactLinearLayout) {
				home.showPage(i);
				page = (ContactLinearLayout) pages.getChildAt(i);
			}
		}
	}

	private ListView contacts(int rows) throws Exception {
		ListView lv = (ListView) page.findViewById(R.id.wzt_contact_list);
		waitFor(rows + " contacts", () -> lv.getAdapter() != null && lv.getCount() - lv.getHeaderViewsCount() == rows);
		return lv;
	}

	private static String row(ListView lv, int i) {
		return text(lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv).findViewById(R.id.title));
	}

	/** Opens a screen that the given one starts for a result, and hands its result back. */
	private static <T extends Activity> T open(Activity from, Runnable action, java.util.function.Consumer<T> work)
			throws Exception {
		action.run();
		Intent started = waitForStart(from);
		T screen = launch(started);
		work.accept(screen);
		shadowOf(from).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		return screen;
	}

	@Test
	public void tabListsIndexesSearchesAndShowsRemarks() throws Exception {
		String a = user("甲"), b = user("李四"), c = user("张三");
		addContact(a, c, "张三");
		addContact(a, b, "李四");
		home(a);
		ListView lv = contacts(2);
		assertEquals("李四", row(lv, 0));
		// the side bar shows the touched letter and jumps to its first row
		SideBar bar = (SideBar) page.findViewById(R.id.sideBar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		float h = bar.getHeight() > 0 ? bar.getHeight() : 28;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, h * 26.5f / 28, 0));
		TextView letter = ReflectionHelpers.getField(bar, "mDialogText");
		assertEquals("Z", text(letter));
		SectionIndexer index = (SectionIndexer) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		assertEquals(lv.getHeaderViewsCount() + 1, index.getPositionForSection('Z'));
		// search by the name's pinyin
		((TextView) lv.findViewById(R.id.editText1)).setText("zhangs");
		assertEquals(1, lv.getCount() - lv.getHeaderViewsCount());
		((TextView) lv.findViewById(R.id.editText1)).setText("");
		// the detail opens and a remark saved there shows in the list
		ContactDetailActivity detail = open(home, () -> shadowOf(lv).performItemClick(lv.getHeaderViewsCount()),
				(ContactDetailActivity d) -> {
					assertEquals("李四", text(d, R.id.contact_detail_name));
					try {
						open(d, () -> click(d, R.id.contact_detail_remark), (RemarkNameActivity r) -> {
							type(r, R.id.remark_name, "老李");
							click(r, R.id.remark_name_confirm);
							try {
								waitFor("remark saved", r::isFinishing);
							} catch (Exception e) {
								throw new IllegalStateException(e);
							}
						});
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
					click(d, R.id.contact_detail_back);
				});
		assertEquals(detail.getString(R.string.remark_name) + "老李", text(detail, R.id.contact_detail_remark));
		waitFor("remark in the list", () -> "老李".equals(row(lv, 0)) || "老李".equals(row(lv, 1)));
	}

	@Test
	public void addByNumberAndPickFromTheWzqList() throws Exception {
		String a = user("张三"), b = user("李四");
		home(a);
		contacts(0);
		open(home, () -> page.findViewById(R.id.contacts_add).performClick(), (Activity add) -> {
			try {
				click(add, R.id.wzt_contact_searchnum);
				Intent started = waitForStart(add);
				SearchContactsActivity search = launch(started);
				click(search, R.id.search_contact_confirm);
				assertEquals(search.getString(R.string.account_hint), String.valueOf(((EditText) search.findViewById(R.id.search_contact)).getError()));
				type(search, R.id.search_contact, "12345");
				click(search, R.id.search_contact_confirm);
				assertEquals(search.getString(R.string.account_error), String.valueOf(((EditText) search.findViewById(R.id.search_contact)).getError()));
				type(search, R.id.search_contact, b);
				click(search, R.id.search_contact_confirm);
				waitFor("found", () -> name(b).equals(text(search, R.id.wzt_contacts_name)));
				click(search, R.id.wzt_contact_search_info);
				waitForToast(search.getString(R.string.contacts_add_success));
				click(search, R.id.search_contact_back);
				shadowOf(add).receiveResult(started, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
				click(add, R.id.add_contacts_back);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		ListView lv = contacts(1);
		assertEquals(name(b), row(lv, 0));
		assertEquals(name(b), contactOf(a, b).getString("name"));
		// the WZQ list offers the new contact as a share target
		ShareMyToActivity shareTo = Robolectric.buildActivity(ShareMyToActivity.class).setup().get();
		click(shareTo, R.id.open_contact);
		Intent pick = waitForStart(shareTo);
		org.robolectric.android.controller.ActivityController<WZQContactsActivity> picker = Robolectric
				.buildActivity(WZQContactsActivity.class, pick).setup();
		WZQContactsActivity wzq = picker.get();
		ListView list = (ListView) wzq.findViewById(R.id.wzt_contactsphone_list);
		waitFor("WZQ contacts", () -> list.getAdapter() != null && list.getCount() == 2);
		// a search filters the list; clearing it shows the whole list again
		((EditText) wzq.findViewById(R.id.editText1)).setText("zzz");
		assertRowsChangeOnlyOnTheUiThread(list);
		waitFor("no match", () -> list.getCount() == 1);
		((EditText) wzq.findViewById(R.id.editText1)).setText("");
		waitFor("WZQ contacts again", () -> list.getCount() == 2);
		shadowOf(list).performItemClick(1);
		shadowOf(shareTo).receiveResult(pick, shadowOf(wzq).getResultCode(), shadowOf(wzq).getResultIntent());
		assertEquals(b, text(shareTo, R.id.tel));
		// the closed list's search thread ends
		Thread search = org.robolectric.util.ReflectionHelpers.getField(wzq, "searchThread");
		picker.pause().stop().destroy();
		waitFor("search ended", () -> !search.isAlive());
		waitForToast(shareTo.getString(R.string.cell_available) + "\n" + shareTo.getString(R.string.hint) + name(b));
	}

	/** The phone's contacts provider: name, number and sort key of each entry. */
	public static class PhoneBook extends ContentProvider {
		static Object[][] rows = {};

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "display_name", "data1", "sort_key" });
			for (Object[] r : rows) {
				c.addRow(r);
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void addFromPhoneContacts() throws Exception {
		String a = user("王五"), b = user("赵六"), c = newMobile(), d = user("孙七");
		PhoneBook.rows = new Object[][] { { 1, "Zhao", "+86" + b, "zhao" }, { 2, "Bad", "12345", "bad" },
				{ 3, "Qian", c, "qian" }, { 4, "Sun", d, "sun" } };
		Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
		home(a);
		contacts(0);
		page.findViewById(R.id.contacts_add).performClick();
		Activity add = launch(waitForStart(home));
		click(add, R.id.wzt_contact_fromphone);
		PhoneContactsActivity phone = launch(waitForStart(add));
		ListView list = (ListView) phone.findViewById(R.id.wzt_contactsphone_list);
		waitFor("3 valid numbers", () -> list.getAdapter() != null && list.getCount() == 4);
		// numbers without an account (invite) come first, then accounts (add); the invalid one is left out
		assertEquals(c, ((PhoneResult) list.getItemAtPosition(1)).getTel());
		assertEquals(phone.getString(R.string.invite), text(list.getAdapter().getView(1, null, list).findViewById(R.id.wzt_phone_type)));
		shadowOf(list).performItemClick(1);
		waitForToast(phone.getString(R.string.contacts_add_success));
		assertTrue(backend.state.lastSms(c).contains(name(a)));
		shadowOf(list).performItemClick(2);
		waitFor("added", () -> contactOf(a, b) != null);
		assertEquals(orgUID(b), contactOf(a, b).getString("target_orguid"));
	}

	private ContactsGroupActivity circle(String mobile) throws Exception {
		home(mobile);
		ViewFlipper pages = (ViewFlipper) home.findViewById(R.id.tabFlipper);
		for (int i = 0; i < pages.getChildCount(); i++) {
			if (pages.getChildAt(i) instanceof HomePageLinearLayout) {
				((View) ReflectionHelpers.getField(pages.getChildAt(i), "head1")).performClick();
			}
		}
		ContactsOpenActivity open = launch(waitForStart(home));
		click(open, R.id.wzt_contact_logistics);
		ContactsGroupActivity g = launch(waitForStart(open));
		assertEquals(open.getString(R.string.contacts_logistics), text(g, R.id.group_title));
		idleFor(500);
		loaded(g);
		return g;
	}

	private static int members(ContactsGroupActivity g) {
		ListView lv = (ListView) g.findViewById(R.id.wzt_contact_list);
		return lv.getAdapter() == null ? -1 : lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/** Waits until the members are shown. */
	private static void loaded(ContactsGroupActivity g) throws Exception {
		TextView more = (TextView) g.findViewById(R.id.listview_foot_more);
		waitFor("members", () -> g.getString(R.string.all_loaded).equals(text(more)));
		more.setText("");
	}

	/** Joins or leaves the circle with the button and its confirmation. */
	private static void joinOrLeave(ContactsGroupActivity g, int toast, int button) throws Exception {
		click(g, R.id.add_group_confirm);
		ShadowDialog.getLatestDialog().findViewById(R.id.exitBtn0).performClick();
		waitForToast(g.getString(toast));
		loaded(g);
		waitFor("button", () -> g.getString(button).equals(text(g, R.id.add_group_confirm)));
	}

	@Test
	public void circlesJoinListSearchAndLeave() throws Exception {
		String a = user("物流甲"), b = user("物流乙");
		ContactsGroupActivity g = circle(a);
		int before = members(g);
		assertEquals(g.getString(R.string.contacts_join), text(g, R.id.add_group_confirm));
		joinOrLeave(g, R.string.contacts_join_group_success, R.string.contacts_exit);
		assertEquals(before + 1, members(g));
		ContactsGroupActivity gb = circle(b);
		assertEquals(before + 1, members(gb));
		joinOrLeave(gb, R.string.contacts_join_group_success, R.string.contacts_exit);
		assertEquals(before + 2, members(gb));
		// search the circle by name
		type(gb, R.id.editText1, "物流乙");
		shadowOf(Looper.getMainLooper()).idle();
		click(gb, R.id.search);
		waitFor("found", () -> members(gb) == 1);
		joinOrLeave(gb, R.string.contacts_exit_group_success, R.string.contacts_join);
		assertEquals(before + 1, members(gb));
	}

	private static int shareStatus(String me, String him) throws Exception {
		return new JSONObject(HttpRequestUserInfoClient.getShareInfo(me, him)).getJSONObject("result")
				.getInt("shareStatus");
	}

	/** Shows the contact menu of a row of the tab and picks an item. */
	private void menu(ListView lv, int row, int item) {
		page.onCreateContextMenu(null, lv, new AdapterView.AdapterContextMenuInfo(null, row + lv.getHeaderViewsCount(), 0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** Opens a picker that the share screen starts, picks in it and hands its result back. */
	private static void pick(Activity from, int button, int choice) throws Exception {
		click(from, button);
		Intent started = waitForStart(from);
		Activity picker = launch(started);
		click(picker, choice);
		shadowOf(from).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	@Test
	public void shareLocationForAChosenTimeThenStop() throws Exception {
		String a = user("周一"), b = user("吴二");
		addContact(a, b, "吴二");
		addContact(b, a, "周一");
		backend.state.positions.put(a, new JSONObject().put("latitude", 31.2).put("longitude", 121.5)
				.put("update_datetime", "2026-01-01 08:00:00").put("address", "上海"));
		String sim = newMobile();
		HttpRequestSettingClient.requestAddEqu(a, "86" + sim.substring(0, 11) + "01", "手表", sim, "shoubiao");
		home(a);
		menu(contacts(1), 0, 3);
		ShareToHimActivity share = launch(waitForStart(home));
		// the position shared is the phone's own
		click(share, R.id.i_wanna_share);
		Intent select = waitForStart(share);
		SelectEquActivity source = launch(select);
		// the sources: the phone itself, then the user's devices
		ListView sources = (ListView) source.findViewById(R.id.select_equ_list);
		waitFor("the user's device", () -> sources.getCount() == sources.getHeaderViewsCount() + 1);
		assertEquals("手表", ((SelectEquInfo) sources.getItemAtPosition(sources.getHeaderViewsCount())).getNAME());
		shadowOf(sources).performItemClick(1);
		shadowOf(share).receiveResult(select, shadowOf(source).getResultCode(), shadowOf(source).getResultIntent());
		assertEquals(share.getString(R.string.my_cell_location), text(share, R.id.share_txt));
		pick(share, R.id.share_valid_time, R.id.third);
		assertEquals("3" + share.getString(R.string.hours), text(share, R.id.share_time_txt));
		pick(share, R.id.share_method, R.id.weizhiquan);
		assertEquals(share.getString(R.string.app_name), text(share, R.id.share_method_txt));
		click(share, R.id.share_confirm);
		waitForToast(share.getString(R.string.share_success));
		assertEquals(1, shareStatus(orgUID(a), orgUID(b)));
		// the other account sees the share, asks to see the position and confirms tracking
		home(b);
		ListView lv = contacts(1);
		shadowOf(lv).performItemClick(lv.getHeaderViewsCount());
		ContactDetailActivity detail = launch(waitForStart(home));
		waitFor("share shown", () -> shadowOf(((android.widget.ImageView) detail.findViewById(R.id.him_to_me))
				.getDrawable()).getCreatedFromResId() == R.drawable.him_to_me_y);
		click(detail, R.id.check_position);
		Intent trace = waitForStart(detail);
		assertEquals(TraceActivity.class.getName(), trace.getComponent().getClassName());
		assertEquals("31.2", trace.getStringExtra("latitude"));
		OpenTrackConfirmActivity confirm = Robolectric.buildActivity(OpenTrackConfirmActivity.class).setup().get();
		click(confirm, R.id.exitBtn0);
		assertEquals(1, shadowOf(confirm).getResultCode());
		// stop sharing
		home(a);
		menu(contacts(1), 0, 3);
		ShareToHimActivity again = launch(waitForStart(home));
		CheckBox position = (CheckBox) again.findViewById(R.id.location_share_right);
		waitFor("share loaded", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(position.isChecked());
		position.setChecked(false);
		click(again, R.id.share_confirm);
		waitForToast(again.getString(R.string.remove_share_success));
		assertEquals(0, shareStatus(orgUID(b), orgUID(a)));
		home(b);
		contacts(1);
		menu((ListView) page.findViewById(R.id.wzt_contact_list), 0, 2);
		waitForToast(home.getString(R.string.no_relative_info));
	}
}
