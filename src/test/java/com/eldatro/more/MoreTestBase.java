package com.eldatro.more;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.eldatro.AppTestBase;
import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.activity.MainActivity;
import com.eldatro.ui.wztLinearLayout;

import org.robolectric.shadows.ShadowToast;

/** Logs in in the circle mode and opens the "more" (settings) and "find" tabs. */
public abstract class MoreTestBase extends AppTestBase {
	protected static final String PWD = "secret1";

	protected String user(String name) throws Exception {
		String mobile = newMobile();
		registerUser(mobile, PWD, name + mobile.substring(7));
		return mobile;
	}

	/** Logs in and shows the tab whose page has the given class. */
	protected MainActivity home(String mobile, String password, Class<? extends wztLinearLayout> page)
			throws Exception {
		MainActivity m = launch(logIn(mobile, password, WeiZhiTongApp.WHAT_APP_WZQ));
		ViewFlipper pages = (ViewFlipper) m.findViewById(R.id.tabFlipper);
		for (int i = 0; i < pages.getChildCount(); i++) {
			if (page.isInstance(pages.getChildAt(i))) {
				m.showPage(i);
			}
		}
		assertEquals(page, m.getCurrentPage().getClass());
		return m;
	}

	/** Clicks a row and launches the screen it starts. */
	protected static <T extends Activity> T open(Activity from, int id) throws Exception {
		click(from, id);
		return launch(waitForStart(from));
	}

	/** The list's header row titled so (an icon, then the title), or null. */
	protected static View header(ListView l, String title) {
		for (int i = 0; l.getAdapter() != null && i < l.getHeaderViewsCount(); i++) {
			View h = l.getAdapter().getView(i, null, l);
			if (h instanceof ViewGroup && ((ViewGroup) h).getChildAt(1) instanceof TextView
					&& title.contentEquals(((TextView) ((ViewGroup) h).getChildAt(1)).getText())) {
				return h;
			}
		}
		return null;
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String error(Activity a, int id) {
		return String.valueOf(((EditText) a.findViewById(id)).getError());
	}

	/**
	 * Waits until a toast with this text was shown (other pages may show toasts of their own
	 * meanwhile, so the latest toast is not the one to look at).
	 */
	protected static void shown(String text) throws Exception {
		waitFor("toast " + text, () -> ShadowToast.showedToast(text));
	}

	/** Hands the result the finished child gave back to the screen that started it. */
	protected static void returnResult(Activity parent, Activity child, Intent started) {
		shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}
}
