/*
 * Shows the logged-in user's profile from shared preferences and opens an editor activity for each
 * field, updating the matching view when that editor returns. Text values are read once in
 * getLocalInfo before the layout is inflated, then copied into TextViews by initData. The portrait
 * is fetched on a background thread at startup and on refresh, and the decoded bitmap reaches the
 * ImageView through myHandler. Request codes tie each editor to its branch in onActivityResult:
 * cell and signature are reread from preferences, while name, portrait and gender come from the
 * returned intent or result code.
 */
package com.eldatro.activity.more;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrivik.http.data.HttpRequestUserInfoClient;
import com.eldatro.R;
import com.eldatro.util.AsyncImageLoader;
import com.eldatro.util.BitmapUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends Activity implements View.OnClickListener{
	private SharedPreferences sp;
	private String currentOrguid;
	private String cellNoStr;
	private String nicknameStr;
	private String genderStr;
	private String userKey;
	
	private RelativeLayout portrait;
	private LinearLayout nickname;
	private RelativeLayout cellNo;
	private RelativeLayout pwd;
	private RelativeLayout gender;
	private LinearLayout signature;
	private RelativeLayout signatureRe;
	private ImageView portraitImg;
	
	private Button back;
	private Button refresh;
	private TextView nicknameTxt;
	private TextView cellnoTxt;
	private TextView genderTxt;
	private TextView signatureTxt;
	private RelativeLayout nicknameRe;
	private String signatureStr;
	
	private int genderInt;
	
	/**
	 * Request codes for startActivityForResult; they must stay distinct so onActivityResult can
	 * route each reply.
	 */
	private final int CHANGE_PORTRAIT = 1;
	private final int CHANGE_NAME = 2;
	private final int CHANGE_CELL = 3;
	private final int CHANGE_GENDER = 4;
	private final int CAHNGE_SIGNATURE = 5;
	
	/**
	 * CODE_SUCCESS and CODE_FAILURE match the response "code"; SUCCESS is both the expected
	 * "getPhoto" value and the handler's what value.
	 */
	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;
	private final int SUCCESS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before initViews, because getImage there reads currentOrguid and userKey, and
		// before initData, which shows the loaded strings.
		getLocalInfo();
		setContentView(R.layout.userinfo);
		initViews();
		initData();
		setListeners();
	}
	
	private void initViews(){
		portrait = (RelativeLayout)findViewById(R.id.userinfo_portrait);
		nickname = (LinearLayout)findViewById(R.id.userinfo_nickname);
		cellNo = (RelativeLayout)findViewById(R.id.userinfo_cellno);
		pwd = (RelativeLayout)findViewById(R.id.userinfo_pwd);
		gender = (RelativeLayout)findViewById(R.id.userinfo_gender);
		signature = (LinearLayout)findViewById(R.id.userinfo_signature);
		signatureRe = (RelativeLayout)findViewById(R.id.userinfo_signature_re);
		
		portraitImg = (ImageView)findViewById(R.id.portrait_img);
		back = (Button)findViewById(R.id.user_info_back);
		refresh = (Button)findViewById(R.id.user_info_refresh);
		// Starts the portrait download as soon as portraitImg is found; the bitmap arrives later
		// through myHandler.
		getImage();
		nicknameTxt = (TextView)findViewById(R.id.nickname_txt);
		cellnoTxt = (TextView)findViewById(R.id.cellno_txt);
		genderTxt = (TextView)findViewById(R.id.gender_txt);
		signatureTxt = (TextView)findViewById(R.id.signature_txt);
		nicknameRe = (RelativeLayout)findViewById(R.id.userinfo_nickname_re);
	}
	
	private void setListeners(){
		portrait.setOnClickListener(this);
		back.setOnClickListener(this);
		refresh.setOnClickListener(this);
		signature.setOnClickListener(this);
		nickname.setOnClickListener(this);
        cellNo.setOnClickListener(this);
        gender.setOnClickListener(this);
        pwd.setOnClickListener(this);
        signatureRe.setOnClickListener(this);
        nicknameRe.setOnClickListener(this);
	}
	
	private void initData(){
		nicknameTxt.setText(nicknameStr);
		cellnoTxt.setText(cellNoStr);
		genderTxt.setText(genderStr);
		signatureTxt.setText(signatureStr);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_info_back:
			finish();
			break;

		case R.id.user_info_refresh:
			getImage();
			break;
			
		case R.id.userinfo_portrait:
			// The intent variable declared here is reused by later cases, since all cases share
			// the switch scope.
			Intent intent = new Intent(this,PhotoPortraitActivity.class);
			startActivityForResult(intent, CHANGE_PORTRAIT);
			break;
			
		case R.id.userinfo_nickname:
		case R.id.userinfo_nickname_re:
			intent = new Intent(this,ChangeNameActivity.class);
			startActivityForResult(intent, CHANGE_NAME);
			break;
			
		case R.id.userinfo_cellno:
			intent = new Intent(this,ChangeCellActivity.class);
			startActivityForResult(intent, CHANGE_CELL);
			break;
			
		case R.id.userinfo_pwd:
			intent = new Intent(this,ChangePwdActivity.class);
			// Started without a result because nothing on this screen shows the password.
			startActivity(intent);
			break;
			
		case R.id.userinfo_gender:
			intent = new Intent(this,ChangeGenderActivity.class);
			Bundle bundle = new Bundle();
			// Passes the current genderInt: 1, 0, or the default 3 when none was stored.
			bundle.putInt("gender", genderInt);
			intent.putExtras(bundle);
			startActivityForResult(intent, CHANGE_GENDER);
			break;
			
		case R.id.userinfo_signature_re:
		case R.id.userinfo_signature:
			intent = new Intent(this,SignatureActivity.class);
			bundle = new Bundle();
			// SignatureActivity reads this extras bundle; with no "orguid" extra it saves to
			// preferences instead of returning data, so this screen rereads "signature" on return.
			bundle.putString("signature", signatureStr);
			intent.putExtras(bundle);
			startActivityForResult(intent, CAHNGE_SIGNATURE);
			break;
			
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("devlog", "11111");
		switch (requestCode) {
		case CHANGE_PORTRAIT:
			// data is null when the editor closes without setting a result, leaving the view
			// unchanged.
			if(null!=data){
				String filePath = data.getStringExtra("url");
				// Decodes the returned file and scales it to 60 by 60 with BitmapUtil.zoomBitmap.
				portraitImg.setImageBitmap(BitmapUtil.zoomBitmap(
						BitmapFactory.decodeFile(filePath), 60, 60));
			}
			break;
			
		case CHANGE_NAME:
			if(null!=data){
				nicknameTxt.setText(data.getExtras().getString("nickname"));
			}
			break;
			
		case CHANGE_CELL:
			// Reread regardless of resultCode, so a cancelled editor simply shows the unchanged
			// stored value.
			cellnoTxt.setText(sp.getString("cell", ""));
			break;
			
		case CHANGE_GENDER:
			// result code RESULT_OK means male, 1 means female; the back key's 0 changes nothing
			switch (resultCode) {
			case RESULT_OK:
				// Updating genderInt means the next launch of the gender editor receives the new
				// value.
				genderInt = 1;
				genderTxt.setText(R.string.male);
				break;

			case 1:
				genderInt = 0;
				genderTxt.setText(R.string.female);
				break;
				
			default:
				break;
			}
			
			break;
			
		case CAHNGE_SIGNATURE:
			signatureStr = sp.getString("signature","");
			signatureTxt.setText(signatureStr);
			break;

		default:
			break;
		}
	}
	
	private void getLocalInfo(){
		sp = getSharedPreferences("www.weizhitong.com", MODE_PRIVATE);
		currentOrguid = sp.getString("orgUID", "");
		cellNoStr = sp.getString("cell", "");
		nicknameStr = sp.getString("username", "");
		// Defaults to 3 when unset; any value other than 1, including 3, picks the second label.
		genderInt = sp.getInt("gender", 3);
		genderStr = genderInt==1?"男":"女";
		signatureStr = sp.getString("signature", "");
		userKey = sp.getString("userKey", "");
	}
	
	private void getImage(){
		new Thread(){
			public void run(){
				String result = HttpRequestUserInfoClient.
						getPortrait(currentOrguid, userKey);
				// A null or empty response stops silently, keeping whatever portrait is already
				// shown.
				if(result==null||"".equals(result)){
					return;
				}
				JSONObject obj;
				try {
					obj = new JSONObject(result);
					int code = obj.getInt("code");
					switch (code) {
					case CODE_SUCCESS:
						JSONObject resObj = obj.getJSONObject("result");
						// Example: {"code":2,"result":{"getPhoto":"1","photo_url":"a.jpg"}}
						// appends "a.jpg" to a fixed base address and loads it; any other getPhoto
						// value, or a null bitmap, sends nothing.
						int res = Integer.parseInt(resObj.getString("getPhoto"));
						if(res==SUCCESS){
							String url = resObj.getString("photo_url");
							// Loading runs on the worker thread; only the finished bitmap is
							// handed to the handler, because views must be touched on the main
							// thread.
							Bitmap bm = AsyncImageLoader.loadPortrait(UserInfoActivity.this,
									"http://portal.example/"+url);
							if(null!=bm){
								Message msg = new Message();
								msg.what = SUCCESS;
								msg.obj = bm;
								myHandler.sendMessage(msg);
							}
						}
						break;

					case CODE_FAILURE:
						break;

					default:
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}
	
	private Handler myHandler = new Handler(){
		public void dispatchMessage(android.os.Message msg) {
			// The handler is created during field initialisation on the main thread, so this
			// switch runs on the UI thread.
			super.dispatchMessage(msg);
			switch (msg.what) {
			case SUCCESS:
				portraitImg.setImageBitmap((Bitmap)msg.obj);
				break;

			default:
				break;
			}
		};
	};
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Only the first back press finishes; repeated key events go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
    protected void onResume() {
    	super.onResume();
    	// MobclickAgent sessions are paired: onResume here, onPause below.
    	MobclickAgent.onResume(this);
    }

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
