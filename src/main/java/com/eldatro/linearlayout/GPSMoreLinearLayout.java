/*
 * A settings panel whose rows are looked up in the host Activity's view tree. Each tap does one of
 * four things: opens an in-app activity, starts Weibo OAuth authorization, shows a share chooser,
 * or opens a web page. A successful authorization is kept in the static accessToken and persisted
 * through AccessTokenKeeper. onCreate runs initViews, initWeiBo and setListeners in that order.
 * The lifecycle, menu and dialog hooks either delegate to wztLinearLayout or do nothing.
 */
package com.eldatro.linearlayout;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.eldatro.R;
import com.eldatro.activity.more.ExitFromSettings;
import com.eldatro.activity.more.FunctionActivity;
import com.eldatro.activity.more.LocationReportActivity;
import com.eldatro.activity.more.OfflineMapActivity;
import com.eldatro.activity.more.UserInfoActivity;
import com.eldatro.adapter.MoreListAdapter;
import com.eldatro.ui.wztLinearLayout;
import com.eldatro.util.AccessTokenKeeper;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GPSMoreLinearLayout extends wztLinearLayout implements View.OnClickListener {

	/**
	 * Log tag used when the authorization listener probes for the Weibo API class.
	 */
	public static final String TAG = "sinasdk";

	/**
	 * Together with REDIRECT_URL, this is handed to Weibo.getInstance in initWeiBo to build the
	 * authorization client.
	 */
	private static final String CONSUMER_KEY = "YOUR_WEIBO_APP_KEY";// 替换为开发者的appkey
	private static final String REDIRECT_URL = "http://open.weibo.com/apps/YOUR_WEIBO_APP_KEY/privilege/oauth";
	ArrayAdapter<CharSequence> dis_adp;
	private Context mContext;
	private RelativeLayout changeName, locationRpt, userInfo, changePwd,
			changeCell,addEqt, buyEqu, myShare, friendShare, function,shareWith,sinaBind,offlinemap;
	private Weibo mWeibo;
	/**
	 * Static, so every instance and any other class share one token; onComplete replaces it on
	 * each authorization result.
	 */
	public static Oauth2AccessToken accessToken;
	private Button logoutBtn;
	private MoreListAdapter morelistapt;
	private List<String> listResult = new ArrayList<String>();
	private ListView more_list = null;

	public GPSMoreLinearLayout(Context context) {
		super(context);
	}

	public GPSMoreLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onCreate(Context ctx) {
		mContext = ctx;
		// initViews must run before setListeners, which dereferences the looked-up rows; initWeiBo
		// must run before the Weibo row can be tapped.
		initViews();
		initWeiBo();
		setListeners();
	}

	/**
	 * morelistapt is null until initGetData has built it, so that call has to come first.
	 */
	private void setAdapter() {
		more_list.setAdapter(morelistapt);
	}

	/**
	 * Appends every entry of more_arr to listResult in array order; a second call appends the
	 * entries again, duplicating them in the adapter.
	 */
	private void initGetData() {
		String[] more_arr = getResources().getStringArray(R.array.more_arr);
		for (int i = 0; i < more_arr.length; i++) {
			listResult.add(more_arr[i]);
		}
		morelistapt = new MoreListAdapter(mContext, listResult);
	}

	private void initWeiBo() {
		// 创建微博实例
		mWeibo = Weibo.getInstance(CONSUMER_KEY, REDIRECT_URL);
	}

	/**
	 * Views are found through the host Activity, not this layout, so the ids may sit anywhere in
	 * the Activity's content view. A missing id leaves a null field, and setListeners then throws
	 * NullPointerException.
	 */
	private void initViews() {
		locationRpt = (RelativeLayout) ((Activity) mContext).findViewById(R.id.wzt_more_locationRpt);
		shareWith = (RelativeLayout) ((Activity) mContext).findViewById(R.id.wzt_more_shareWith);
		logoutBtn = (Button) ((Activity) mContext).findViewById(R.id.wzt_more_logout);
		buyEqu = (RelativeLayout) ((Activity) mContext).findViewById(R.id.wzt_more_buyEqu);
		userInfo = (RelativeLayout) ((Activity) mContext).findViewById(R.id.wzt_more_personal_info);
		sinaBind = (RelativeLayout) ((Activity) mContext).findViewById(R.id.wzt_more_bind_sina);
		function = (RelativeLayout) ((Activity) mContext).findViewById(R.id.wzt_more_function);
		offlinemap = (RelativeLayout) ((Activity) mContext).findViewById(R.id.wzt_more_offlinemap);
	}

	@Override
	public void onRestart() {

	}

	@Override
	public void onUpdate() {

	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	@Override
	public void onBuddyActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onBuddyActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onKeyDown() {
		super.onKeyDown();
	}

	private void setListeners() {
		locationRpt.setOnClickListener(this);
		shareWith.setOnClickListener(this);
		logoutBtn.setOnClickListener(this);
		buyEqu.setOnClickListener(this);
		userInfo.setOnClickListener(this);
		sinaBind.setOnClickListener(this);
		function.setOnClickListener(this);
		offlinemap.setOnClickListener(this);
	}

	/**
	 * Receives the outcome of mWeibo.authorize; the SDK calls exactly one of the four callbacks.
	 */
	class AuthDialogListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// The token and its lifetime arrive as strings under access_token and expires_in;
			// Oauth2AccessToken turns expires_in into an absolute expiry time.
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			accessToken = new Oauth2AccessToken(token, expires_in);
			// The static field is replaced before this check, so an invalid token still overwrites
			// the previous one but is not persisted or announced.
			if (accessToken.isSessionValid()) {
				String date = new SimpleDateFormat(
						"yyyy/MM/dd HH:mm:ss").format(new Date(
						accessToken.getExpiresTime()));
				// Only probes whether the Weibo API class is on the classpath; if it is absent, a
				// log line is written and the token is still saved.
				try {
					Class sso = Class
							.forName("com.weibo.sdk.android.api.WeiboAPI");
				} catch (ClassNotFoundException e) {
					Log.i(TAG, "com.weibo.sdk.android.api.WeiboAPI not found");
				}
				AccessTokenKeeper.keepAccessToken(mContext, accessToken);
				Toast.makeText(
						mContext,
						mContext.getString(R.string.authorize_success),
						Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * Errors, cancellation and SDK exceptions are ignored: no message is shown and accessToken
		 * keeps its previous value.
		 */
		@Override
		public void onError(WeiboDialogError e) {
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onWeiboException(WeiboException e) {
		}

	}

	@Override
	public void onClick(View v) {
		// Branches that only choose a target set intent and break so it is started at the end;
		// branches that launch something themselves return early.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.wzt_more_personal_info:
			 intent = new Intent(mContext, UserInfoActivity.class);
			break;

		case R.id.wzt_more_locationRpt:
			 intent = new Intent(mContext, LocationReportActivity.class);
			break;
		// Authorization opens a dialog; its result arrives later in AuthDialogListener, so nothing
		// else happens here.
		case R.id.wzt_more_bind_sina:				
				mWeibo.authorize(mContext, new AuthDialogListener());
				return;
		case R.id.wzt_more_shareWith:
			// Shares plain text with subject and body from string resources; the chooser is titled
			// with the host Activity's title, which requires an Activity context.
			Intent intent1 = new Intent(Intent.ACTION_SEND);
			intent1.setType("text/plain");
			intent1.putExtra(Intent.EXTRA_SUBJECT,
					mContext.getString(R.string.share));
			intent1.putExtra(Intent.EXTRA_TEXT,
					mContext.getString(R.string.share_info));
			intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(Intent.createChooser(intent1,
					((Activity) mContext).getTitle()));
			return;
		case R.id.wzt_more_buyEqu:
			// Hands the URL to whichever app handles ACTION_VIEW; if no app does, startActivity
			// throws ActivityNotFoundException.
			Uri uri = Uri.parse("http://shop.example/");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			mContext.startActivity(it);
			return;// 加了return语句后若跳转到其他程序，返回后不执行后面代码
			
		case R.id.wzt_more_function:
			intent = new Intent(mContext, FunctionActivity.class);
			break;
			
		case R.id.wzt_more_offlinemap:
			intent = new Intent(mContext, OfflineMapActivity.class);
			break;
			
		// Logout is started directly and returns, skipping the shared start at the end.
		case R.id.wzt_more_logout:
			intent = new Intent(mContext, ExitFromSettings.class);
			mContext.startActivity(intent);
			return;
		// An unlisted id leaves intent null, so nothing is started.
		default:
			break;
		}
		if (intent != null) {
			mContext.startActivity(intent);
		}
	}
}
