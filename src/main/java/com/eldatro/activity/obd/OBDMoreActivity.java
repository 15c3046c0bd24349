/*
 * Implements the "More" settings screen: each row either opens another screen, starts a share
 * chooser, starts logout, or runs Weibo authorization. Clicks on the back button and all rows go
 * to onClick. Screens opened by plain navigation share a single startActivity at the end. The
 * Weibo binding hands an AuthDialogListener to Weibo.authorize. On a valid session, the listener
 * stores the token in the static accessToken and persists it with AccessTokenKeeper.
 */
package com.eldatro.activity.obd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.activity.more.ExitFromSettings;
import com.eldatro.activity.more.UserInfoActivity;
import com.eldatro.util.AccessTokenKeeper;
import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @Description 更多 界面
 */
public class OBDMoreActivity extends Activity implements View.OnClickListener {
	private RelativeLayout userInfo;
	private RelativeLayout shareWith;
	private RelativeLayout sinaBind;
	private RelativeLayout feedback;
	private RelativeLayout find;
	private Button logoutBtn;
	private Button backBtn;
	
	private Weibo mWeibo;
	public static final String TAG = "sinasdk";
	
	/**
	 * The app key and redirect URL passed to Weibo.getInstance for authorization.
	 */
	private static final String CONSUMER_KEY = "YOUR_WEIBO_APP_KEY";// 开发者的appkey
	private static final String REDIRECT_URL = "http://open.weibo.com/apps/YOUR_WEIBO_APP_KEY/privilege/oauth";
	/**
	 * Static, so the last valid token is visible to other classes for as long as the process
	 * lives; it is set only in AuthDialogListener.onComplete.
	 */
	public static Oauth2AccessToken accessToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_obd_more);
		
		// Registers this activity with the application instance before its views are bound.
		WeiZhiTongApp.getInstance().addActivity(this);
		
		initViews();
		initWeiBo();
		setListeners();
	}

	private void initViews() {
		shareWith = (RelativeLayout) findViewById(R.id.wzt_more_shareWith);
		logoutBtn = (Button) findViewById(R.id.wzt_more_logout);
		backBtn = (Button) findViewById(R.id.back_button);
		userInfo = (RelativeLayout) findViewById(R.id.wzt_more_personal_info);
		sinaBind = (RelativeLayout) findViewById(R.id.wzt_more_bind_sina);
		feedback = (RelativeLayout) findViewById(R.id.wzt_more_obd_feedback);
		find = (RelativeLayout) findViewById(R.id.wzt_more_obd_find);
	}
	
	private void initWeiBo() {
		mWeibo = Weibo.getInstance(CONSUMER_KEY, REDIRECT_URL);
	}

	private void setListeners() {
		backBtn.setOnClickListener(this);
		shareWith.setOnClickListener(this);
		logoutBtn.setOnClickListener(this);
		userInfo.setOnClickListener(this);
		sinaBind.setOnClickListener(this);
		feedback.setOnClickListener(this);
		find.setOnClickListener(this);
	}
	
	class AuthDialogListener implements WeiboAuthListener {
		
		@Override
		public void onComplete(Bundle values) {
			// Both values arrive as strings in the authorization result bundle; the token's expiry
			// is built from expires_in.
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			accessToken = new Oauth2AccessToken(token, expires_in);
			// Only a valid session is persisted and confirmed with a toast; an invalid result
			// leaves the screen unchanged.
			if (accessToken.isSessionValid()) {
				new SimpleDateFormat(
						"yyyy/MM/dd HH:mm:ss").format(new Date(
						accessToken.getExpiresTime()));
				// Only logs when the Weibo API class is not on the classpath; the token is still
				// saved either way.
				try {
					Class.forName("com.weibo.sdk.android.api.WeiboAPI");
				} catch (ClassNotFoundException e) {
					Log.i(TAG, "com.weibo.sdk.android.api.WeiboAPI not found");
				}
				AccessTokenKeeper.keepAccessToken(OBDMoreActivity.this, accessToken);
				Toast.makeText(OBDMoreActivity.this, getString(R.string.authorize_success), Toast.LENGTH_SHORT).show();
			} 
		}

		/**
		 * Errors, cancellation and Weibo exceptions leave accessToken unchanged and show nothing
		 * to the user.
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
		// Stays null for cases that finish, authorize or launch their own activity, so the final
		// startActivity runs only for the plain navigation cases.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.wzt_more_personal_info:
			intent = new Intent(this, UserInfoActivity.class);
			break;
		case R.id.wzt_more_bind_sina://绑定新浪微博
			// Opens Weibo's authorization flow; the result arrives in AuthDialogListener.
			mWeibo.authorize(this, new AuthDialogListener());
			break;
		case R.id.wzt_more_shareWith:
			// Sends plain text through a chooser titled with this activity's title. The return
			// skips the shared launch at the end.
			Intent newIntent = new Intent(Intent.ACTION_SEND);// 跳转分享界面
			newIntent.setType("text/plain");
			newIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share));
			newIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_info_obd));
			newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(newIntent, getTitle()));
			return;
		case R.id.wzt_more_logout:
			// Logout opens a separate screen and returns directly, without finishing this one.
			Intent intentLogout = new Intent(this, ExitFromSettings.class);
			startActivity(intentLogout);
			return;
		case R.id.wzt_more_obd_find:
			intent = new Intent(this, OBDFindActivity.class);
			break;
		case R.id.wzt_more_obd_feedback:
			intent = new Intent(this, OBDFeedbackActivity.class);
			break;
		}
		// Back and Weibo binding reach here with a null intent, and so does any unlisted view id;
		// nothing is started for them.
		if(intent!=null){
			startActivity(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session tracking, ended in onPause.
		MobclickAgent.onResume(this);// 友盟
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
