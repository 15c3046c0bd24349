package com.eldatro.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.eldatro.R;
import com.eldatro.activity.MainActivity;
import com.eldatro.activity.contacts.ShareMyToActivity;
import com.eldatro.activity.more.AddShareActivity;
import com.eldatro.activity.more.ShareManageActivity;
import com.eldatro.activity.more.ShareSettingActivity;
import com.eldatro.linearlayout.ContactLinearLayout;
import com.garrivik.bean.PhoneResult;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

public class ShareTest extends MoreTestBase {

	private JSONObject right(String from, String to) {
		for (JSONObject r : backend.state.table("rights")) {
			if (r.optString("orgUID").equals(from) && r.optString("target_orgUID").equals(to)) {
				return r;
			}
		}
		return null;
	}

	@Test
	public void aShareAddedInTheShareSettingsShowsInTheirList() throws Exception {
		String a = user("c"), b = user("d");
		MainActivity m = home(a, PWD, ContactLinearLayout.class);
		// the contacts page's share-settings row
		ListView contacts = (ListView) m.findViewById(R.id.wzt_contact_list);
		waitFor("contacts page", () -> contacts.getAdapter() != null);
		header(contacts, m.getString(R.string.share_setting)).performClick();
		ShareSettingActivity setting = launch(waitForStart(m));
		ListView seeMe = (ListView) setting.findViewById(R.id.share_setting_listview);
		click(setting, R.id.share_setting_add);
		Intent add = waitForStart(setting);
		ShareMyToActivity share = launch(add);
		type(share, R.id.tel, b);
		waitFor("account found", () -> String.valueOf(ShadowToast.getTextOfLatestToast())
				.startsWith(share.getString(R.string.cell_available)));
		click(share, R.id.location_share_right);
		// shared for two hours
		click(share, R.id.share_valid_time);
		shadowOf(share).receiveResult(waitForStart(share), 1323, new Intent().putExtra("time", 2));
		click(share, R.id.share_method);
		Intent method = waitForStart(share);
		Activity methods = launch(method);
		click(methods, R.id.weizhiquan);
		shadowOf(share).receiveResult(method, shadowOf(methods).getResultCode(), shadowOf(methods).getResultIntent());
		click(share, R.id.share_confirm);
		shown(share.getString(R.string.share_success));
		String until = right(backend.state.user(a).orgUID, backend.state.user(b).orgUID).getString("position_validate");
		assertTrue(until, until.compareTo(ShareMyToActivity.dateToStr(new Date(System.currentTimeMillis() + 110 * 60000L))) > 0);
		// back in the share settings, the list shows the new share at once
		shadowOf(setting).receiveResult(add, shadowOf(share).getResultCode(), null);
		waitFor("B listed", () -> seeMe.getAdapter().getCount() == seeMe.getHeaderViewsCount() + 1);
		assertEquals(backend.state.user(b).name, ((PhoneResult) seeMe.getAdapter().getItem(2)).getName());
	}

	@Test
	public void addAShareThenTheOtherSeesItChangesAndDeletesIt() throws Exception {
		String a = user("a"), b = user("b");
		String aOrg = backend.state.user(a).orgUID, bOrg = backend.state.user(b).orgUID;
		logIn(a, PWD, 2);
		Intent add = new Intent(context(), AddShareActivity.class).putExtra("orguid", aOrg)
				.putExtra("name", backend.state.user(a).name);
		AddShareActivity share = Robolectric.buildActivity(AddShareActivity.class, add).setup().get();
		click(share, R.id.add_share_confirm);
		shown(share.getString(R.string.cell_confirm));
		type(share, R.id.add_share_cellEdt, a);
		click(share, R.id.add_share_cellBtn);
		shown(share.getString(R.string.share_to_self));
		type(share, R.id.add_share_cellEdt, b);
		click(share, R.id.add_share_cellBtn);
		waitFor("found", () -> text(share, R.id.add_share_cellTxt).contains(backend.state.user(b).name));
		click(share, R.id.add_share_log_img);
		click(share, R.id.add_share_location_img);
		click(share, R.id.add_share_confirm);
		shown(share.getString(R.string.operate_success));
		assertEquals(1, right(aOrg, bOrg).getInt("rights_diary"));
		assertEquals(1, right(aOrg, bOrg).getInt("rights_position"));
		assertEquals(0, right(aOrg, bOrg).getInt("rights_track"));

		// A's share settings list B among those who see A.
		ShareSettingActivity setting = Robolectric.buildActivity(ShareSettingActivity.class).setup().get();
		ListView seeMe = (ListView) setting.findViewById(R.id.share_setting_listview);
		waitFor("B listed", () -> seeMe.getAdapter().getCount() == seeMe.getHeaderViewsCount() + 1);
		assertEquals(backend.state.user(b).name, ((PhoneResult) seeMe.getAdapter().getItem(2)).getName());

		// B sees A's share in the share management, takes the log off, then deletes the share.
		logIn(b, PWD, 2);
		ShareManageActivity manage = Robolectric.buildActivity(ShareManageActivity.class).setup().get();
		ListView list = (ListView) manage.findViewById(R.id.share_manage_listview);
		waitFor("A's share listed", () -> list.getAdapter().getCount() == 3);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(backend.state.user(a).name, ((TextView) row.findViewById(R.id.share_manage_listview_name)).getText());
		row.findViewById(R.id.share_manager_listview_namelayout).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.share_manage_layout).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.share_manage_track).getVisibility());
		row.findViewById(R.id.share_manage_log).performClick();
		((Button) ShadowDialog.getLatestDialog().findViewById(R.id.delete_dialog_yes)).performClick();
		waitFor("log taken off", () -> right(aOrg, bOrg).getInt("rights_diary") == 0);
		assertEquals(1, right(aOrg, bOrg).getInt("rights_position"));
		list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 1);
		manage.onContextItemSelected(new RoboMenuItem(1));
		waitFor("share deleted", () -> right(aOrg, bOrg) == null);
		waitFor("row gone", () -> list.getAdapter().getCount() == 2);
		List<JSONObject> rights = backend.state.table("rights");
		assertTrue(rights.stream().noneMatch(r -> r.optString("target_orgUID").equals(bOrg)));
	}
}
