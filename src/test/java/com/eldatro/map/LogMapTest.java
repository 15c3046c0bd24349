package com.eldatro.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.eldatro.AppTestBase;
import com.eldatro.R;
import com.eldatro.activity.map.ShowLogMapActivity;
import com.eldatro.activity.mylog.MyLogDetailActivity;
import com.garrivik.bean.LogInfo;
import com.garrivik.http.data.HttpRequestLogClient;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LogMapTest extends AppTestBase {

	@Test
	public void logPlaceIsShownOnTheMapAndOpensTheLog() throws Exception {
		String mobile = newMobile();
		String me = registerUser(mobile, "pw1234", "Logger" + System.nanoTime() % 100000);
		String key = backend.state.user(mobile).userKey;
		HttpRequestLogClient.sendLogData(me, "113.95", "22.56", "Trip", "At the harbour", "Harbour Road", "", key, "");
		context().getSharedPreferences("www.weizhitong.com", 0).edit().putString("userKey", key).commit();
		// as the footprint button of a dynamic update opens it
		Intent i = new Intent(context(), ShowLogMapActivity.class).putExtra("orguid", me).putExtra("Username", "Logger");
		ShowLogMapActivity a = Robolectric.buildActivity(ShowLogMapActivity.class, i).setup().get();
		MapView map = (MapView) a.findViewById(R.id.bmapView);
		waitFor("log marker", () -> marker(map) != null);
		assertEquals(22560000, map.getMapCenter().getLatitudeE6());
		assertEquals("Logger" + a.getString(R.string.log_track),
				((android.widget.TextView) a.findViewById(R.id.dis_zj_text)).getText().toString());
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0));
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(MyLogDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("At the harbour", ((LogInfo) detail.getSerializableExtra("logInfo")).getContent());
	}

	private static ItemizedOverlay<?> marker(MapView map) {
		for (Overlay o : map.getOverlays()) {
			if (o instanceof ItemizedOverlay && ((ItemizedOverlay<?>) o).size() == 1) {
				return (ItemizedOverlay<?>) o;
			}
		}
		return null;
	}
}
