/*
 * Runs the "More" panel: onCreate finds the rows in the host Activity's layout, creates the Weibo
 * client and sends every click to onClick. Most rows open a screen with startActivity. The device
 * row starts OBDDeviceActivity for the result OBDMainActivity.REQUEST_DEVICE. The Sina row starts
 * Weibo authorisation, whose AuthDialogListener stores a valid token in the static accessToken and
 * saves it through AccessTokenKeeper. The context passed to onCreate must be an Activity, because
 * views are looked up and results are requested through it.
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
import com.eldatro.activity.more.UserInfoActivity;
import com.eldatro.activity.obd.OBDDeviceActivity;
import com.eldatro.activity.obd.OBDMainActivity;
import com.eldatro.activity.obd.OBDFeedbackActivity;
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

public class OBDMoreLinearLayout extends wztLinearLayout implements View.OnClickListener {

	public OBDMoreLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	private Context mContext;
	
	private RelativeLayout shareWith;
	private RelativeLayout friendShare;
	private RelativeLayout myShare;
	private RelativeLayout function;
	private RelativeLayout buyEqu;
	private RelativeLayout addEqt;
	private Button logoutBtn;
	
	private RelativeLayout userInfo;
	private RelativeLayout changeName;
	private RelativeLayout changePwd;
	private RelativeLayout changeCell;
	private RelativeLayout offlinemap;
	private RelativeLayout locationRpt;
	private RelativeLayout sinaBind;
	private RelativeLayout feedback;
	private RelativeLayout device;
	
	/**
	 * These list fields are filled only by initGetData and setAdapter.
	 */
	ArrayAdapter<CharSequence> dis_adp;
	private List<String> listResult = new ArrayList<String>();
	private MoreListAdapter morelistapt = null;
	
	private ListView more_list=null;

	//微博认证
	private Weibo mWeibo;
    /**
     * Both values are passed to Weibo.getInstance in initWeiBo to set up authorisation.
     */
    private static final String CONSUMER_KEY = "YOUR_WEIBO_APP_KEY";
    private static final String REDIRECT_URL = "http://open.weibo.com/apps/YOUR_WEIBO_APP_KEY/privilege/oauth";
    /**
     * Log tag for the message written when the WeiboAPI class is absent.
     */
    public static final String TAG = "sinasdk";
    
    /**
     * Static, so it is shared by all instances; each successful authorisation replaces it.
     */
    public static Oauth2AccessToken accessToken;

	public OBDMoreLinearLayout(Context context) {
		super(context);
	}
	
	public void onCreate(Context ctx) {
		mContext = ctx;
		initViews();
		initWeiBo();
		setListeners();
	}
	
	private void setAdapter(){
		more_list.setAdapter(morelistapt);
	}
	
	/**
	 * Appends each entry of the more_arr resource to listResult and wraps the list in a new
	 * adapter; calling it again appends the entries a second time. setAdapter must run after it,
	 * or the list gets a null adapter.
	 */
	private void initGetData(){
		String[] more_arr=getResources().getStringArray(R.array.more_arr);
		for(int i=0;i<more_arr.length;i++){
			this.listResult.add(more_arr[i]);
		}
		morelistapt=new MoreListAdapter(mContext,listResult);
	}
	
	private void initWeiBo(){
		mWeibo = Weibo.getInstance(CONSUMER_KEY, REDIRECT_URL);
	}

	/**
	 * Views are found through the Activity rather than this layout, so they must exist in the
	 * activity's content view when onCreate runs.
	 */
	private void initViews(){
		shareWith = (RelativeLayout) ((Activity)mContext).findViewById(R.id.wzt_more_shareWith);
		logoutBtn = (Button) ((Activity)mContext).findViewById(R.id.wzt_more_logout);
		buyEqu = (RelativeLayout) ((Activity)mContext).findViewById(R.id.wzt_more_buyEqu);
		userInfo = (RelativeLayout) ((Activity)mContext).findViewById(R.id.wzt_more_personal_info);
		sinaBind = (RelativeLayout) ((Activity)mContext).findViewById(R.id.wzt_more_bind_sina);
		feedback = (RelativeLayout) ((Activity)mContext).findViewById(R.id.wzt_more_obd_feedback);
		device = (RelativeLayout) ((Activity)mContext).findViewById(R.id.obd_add_device);
	}
	
	public void onRestart() {
		
		
	}

	public void onUpdate() {
	}

	public void onDestroy() {
	}

	/**
	 * These overrides only hand the call on to wztLinearLayout.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	public Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	public void onBuddyActivityResult(int requestCode, int resultCode, Intent data) {
		super.onBuddyActivityResult(requestCode, resultCode, data);
	}

	public void onKeyDown() {
		super.onKeyDown();
	}

	/**
	 * Must follow initViews; a view id missing from the layout leaves a null field here.
	 */
	private void setListeners(){
		shareWith.setOnClickListener(this);
		logoutBtn.setOnClickListener(this);
		buyEqu.setOnClickListener(this);
		
		userInfo.setOnClickListener(this);
		sinaBind.setOnClickListener(this);
		feedback.setOnClickListener(this);
		device.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch(v.getId()){
			case R.id.wzt_more_personal_info :
				intent = new Intent(mContext, UserInfoActivity.class);
			break;
			case R.id.wzt_more_bind_sina :
				mWeibo.authorize(mContext, new AuthDialogListener());
			break;
			case R.id.wzt_more_shareWith :
				// Builds a plain-text share with the app's subject and message and shows the
				// system chooser titled with the activity's title; returning skips the launch at
				// the end.
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
	            sendIntent.setType("text/plain");
	            sendIntent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.share));
	            sendIntent.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.share_info_obd));
	            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
	            mContext.startActivity(Intent.createChooser(sendIntent, ((Activity)mContext).getTitle()));
	            return;
			case R.id.wzt_more_buyEqu :
				Uri uri = Uri.parse("http://shop.example/");
				// ACTION_VIEW on a web URI lets the system open the shop page in a browser.
				Intent it = new Intent(Intent.ACTION_VIEW     , uri);
				mContext.startActivity(it); 
				return;
			case R.id.wzt_more_logout :
				Intent exitFromSettings = new Intent(mContext, ExitFromSettings.class);
				mContext.startActivity(exitFromSettings);
				return;
			case R.id.wzt_more_obd_feedback:
				intent = new Intent(mContext,OBDFeedbackActivity.class);
				break;
			case R.id.obd_add_device: // 设备管理：添加OBD设备、设置
				((Activity) mContext).startActivityForResult(new Intent(mContext,
						OBDDeviceActivity.class), OBDMainActivity.REQUEST_DEVICE);
				break;
		}
		if(intent!=null){
			mContext.startActivity(intent);
		}
	}
	
	/**
	 * Receives the result of the Weibo authorisation dialog; only onComplete does any work.
	 */
	class AuthDialogListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            // The token and its lifetime are read from the callback bundle as strings under the
            // keys access_token and expires_in.
            String token = values.getString("access_token");
            String expires_in = values.getString("expires_in");
            accessToken = new Oauth2AccessToken(token, expires_in);
            // Only a valid session is saved and confirmed with a toast; an invalid one is dropped
            // without any message.
            if (accessToken.isSessionValid()) {
                new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
                        .format(new Date(accessToken.getExpiresTime()));
                try {
                	// Checks whether the WeiboAPI class is present; if it is missing, a line is
                	// only logged and the token is still saved.
                	Class.forName("com.weibo.sdk.android.api.WeiboAPI");
                } catch (ClassNotFoundException e) {
                	Log.i(TAG, "com.weibo.sdk.android.api.WeiboAPI not found");
                }
                AccessTokenKeeper.keepAccessToken(mContext, accessToken);
                Toast.makeText(mContext,mContext.getString(R.string.authorize_success), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Errors, cancellation and SDK exceptions are ignored, leaving accessToken as it was and
         * showing nothing to the user.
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
}
