/*
 * Builds the "more" settings panel: a wztLinearLayout subclass that, once onCreate receives the
 * hosting Activity as its context, looks up eight rows and a logout button in that Activity's view
 * tree, prepares a Weibo client and registers itself as their click listener. onClick dispatches
 * on the clicked view's id: four rows open in-app activities through a shared intent started at
 * the end, while sharing, the shop link and logout start their own intents. The Sina bind row
 * starts Weibo OAuth, whose AuthDialogListener stores the resulting token in a static field and
 * hands it to AccessTokenKeeper. initViews must run before setListeners, and the context must be
 * an Activity because both it and onClick cast it.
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

public class MoreLinearLayout extends wztLinearLayout implements View.OnClickListener {

	private RelativeLayout locationRpt;
	private RelativeLayout shareWith;
	private Button logoutBtn;
	private RelativeLayout buyEqu;
	private RelativeLayout userInfo;
	private RelativeLayout sinaBind;
	private RelativeLayout function;
	private RelativeLayout offlinemap;

	private Weibo mWeibo;
	private static final String CONSUMER_KEY = "YOUR_WEIBO_APP_KEY";
	private static final String REDIRECT_URL = "http://open.weibo.com/apps/YOUR_WEIBO_APP_KEY/privilege/oauth";
	/**
	 * Static, so it is shared by every instance; in this class it is only assigned by
	 * AuthDialogListener.onComplete and starts as null.
	 */
	public static Oauth2AccessToken accessToken;
	public static final String TAG = "sinasdk";
	ArrayAdapter<CharSequence> dis_adp;
	private RelativeLayout 	myShare; 
	private RelativeLayout 	changePwd; 
	private RelativeLayout 	changeName; 
	private RelativeLayout 	changeCell; 
	private RelativeLayout 	friendShare; 
	private RelativeLayout 	addEqt; 
	/**
	 * Set in onCreate rather than in the constructors, so it is null until onCreate has run.
	 */
	private Context mContext;

	/**
	 * initGetData appends to this list without clearing it, so calling it twice duplicates every
	 * entry.
	 */
	private List<String> listResult = new ArrayList<String>();
	private ListView more_list = null;
	private MoreListAdapter morelistapt;

	public MoreLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MoreLinearLayout(Context context) {
		super(context);
	}

	@Override
	public void onCreate(Context ctx) {
		// mContext has to be assigned first because initViews and setListeners both depend on it.
		mContext = ctx;
		initViews();
		initWeiBo();
		setListeners();
	}

	private void setAdapter() {
		more_list.setAdapter(morelistapt);
	}

	private void initGetData() {
		// Copies the string array item by item; an empty array gives an adapter over an empty
		// list.
		String[] more_arr = getResources().getStringArray(R.array.more_arr);
		for (int i = 0; i < more_arr.length; i++) {
			listResult.add(more_arr[i]);
		}
		morelistapt = new MoreListAdapter(mContext, listResult);
	}

	private void initWeiBo() {
		mWeibo = Weibo.getInstance(CONSUMER_KEY, REDIRECT_URL);
	}

	/**
	 * Receives the result of mWeibo.authorize; only onComplete acts, and errors, cancels and
	 * exceptions are silently ignored.
	 */
	class AuthDialogListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// Both values are read as strings from the callback bundle and passed unchanged to
			// Oauth2AccessToken.
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			accessToken = new Oauth2AccessToken(token, expires_in);
			// Only a valid session is persisted and confirmed with a toast; an invalid one stays
			// in accessToken but is not saved.
			if (accessToken.isSessionValid()) {
				String date = new SimpleDateFormat(
						"yyyy/MM/dd HH:mm:ss").format(new Date(
						accessToken.getExpiresTime()));

				// checks whether the Weibo API classes are bundled
				try {
					// Probes whether the class can be loaded; if it cannot, the absence is only
					// logged and saving the token still proceeds.
					Class sso = Class
							.forName("com.weibo.sdk.android.api.WeiboAPI");
				} catch (ClassNotFoundException e) {
					Log.i(TAG, "com.weibo.sdk.android.api.WeiboAPI not found");

				}
				AccessTokenKeeper.keepAccessToken(mContext, accessToken);

				Toast.makeText(mContext, "认证成功", Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		public void onError(WeiboDialogError e) {

		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onWeiboException(WeiboException arg0) {
		}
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

	private void initViews() {
		// Views are looked up on the hosting Activity, not on this layout, so the ids must exist
		// in the Activity's content view; a missing id yields null and setListeners then throws a
		// NullPointerException.
		locationRpt = (RelativeLayout) ((Activity)mContext).findViewById(R.id.wzt_more_locationRpt);
		shareWith = (RelativeLayout) ((Activity)mContext).findViewById(R.id.wzt_more_shareWith);
		logoutBtn = (Button) ((Activity)mContext).findViewById(R.id.wzt_more_logout);
		buyEqu = (RelativeLayout) ((Activity)mContext).findViewById(R.id.wzt_more_buyEqu);
		userInfo = (RelativeLayout) ((Activity)mContext).findViewById(R.id.wzt_more_personal_info);
		sinaBind = (RelativeLayout) ((Activity)mContext).findViewById(R.id.wzt_more_bind_sina);
		function = (RelativeLayout) ((Activity)mContext).findViewById(R.id.wzt_more_function);
		offlinemap = (RelativeLayout) ((Activity)mContext).findViewById(R.id.wzt_more_offlinemap);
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

	@Override
	public void onClick(View v) {
		// Remains null for the branches that start their own intent or begin authorization, so the
		// final check starts only the four in-app screens.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.wzt_more_personal_info:
			intent = new Intent(mContext, UserInfoActivity.class);
			break;
		case R.id.wzt_more_locationRpt:
			intent = new Intent(mContext,LocationReportActivity.class);
			break;
		case R.id.wzt_more_bind_sina:
			// Opens the Weibo authorization flow; its outcome arrives asynchronously in the new
			// AuthDialogListener.
			mWeibo.authorize(mContext, new AuthDialogListener());
			break;
		case R.id.wzt_more_shareWith : 
			final Intent intent6 = new Intent(Intent.ACTION_SEND);
			intent6.setType("text/plain");
			intent6.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.share));
			intent6.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.share_info));
			// The flag is set on the share intent, which the chooser then wraps using the
			// Activity's title as the chooser heading.
			intent6.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(Intent.createChooser(intent6, ((Activity)mContext).getTitle()));
			break;
		case R.id.wzt_more_buyEqu : 
			Uri uri = Uri.parse("http://shop.example/"); 
			Intent it   = new Intent(Intent.ACTION_VIEW,uri); 
			// Hands the URL to whatever app handles ACTION_VIEW; if none exists, startActivity
			// throws ActivityNotFoundException.
			mContext.startActivity(it);
			break;
		case R.id.wzt_more_function:
			intent = new Intent(mContext,FunctionActivity.class);
			break;
		case R.id.wzt_more_offlinemap:
			intent = new Intent(mContext,OfflineMapActivity.class);
			break;
		case R.id.wzt_more_logout:
			Intent intent7 = new Intent(mContext,ExitFromSettings.class);
			mContext.startActivity(intent7);
			break;

		}
		// Guards against the branches that leave intent unset.
		if (intent != null) {
			mContext.startActivity(intent);
		}
	}
}
