/*
 * Splash screen that shows the installed version as digit images, checks a remote version file and
 * then offers an update or routes to the login or home screen. On first launch it also clears
 * stored appid, channel_id and user_id values. EventHandler drives the steps: INIT leads to
 * CHECK_UPDATE, which posts a 12-second timeout and runs doUpdate on a worker thread. doUpdate
 * sends SET_VERSION and then chooses DO_UPDATE (a forced or optional dialog) or LOGING (pick a
 * destination and finish). The static mStepId records the current step so late results, dialogs
 * and onResume act only at the right stage.
 */
package com.eldatro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.activity.gps.GPSMainActivity;
import com.eldatro.activity.obd.OBDHomeActivity;
import com.eldatro.download.MulThreadDownloader;
import com.eldatro.download.WztNotification;
import com.eldatro.util.CheckUpdates;
import com.eldatro.util.Log;
import com.eldatro.util.Version;
import com.umeng.analytics.MobclickAgent;

public class StartActivity extends Activity {
	/**
	 * Created on the main thread through the no-argument constructor, so its posted runnables and
	 * queued messages run there.
	 */
	private EventHandler mHandler = new EventHandler();
    
	private static String TAG = "StartActivity";
    
    /**
     * Step codes for EventHandler; onResume relies on CHECK_UPDATE, DO_UPDATE and LOGING being
     * 4098 to 4100 in rising order.
     */
    static public final int MESSAGE_INIT = 4097;
    static public final int MESSAGE_CHECK_UPDATE = 4098;
    static public final int MESSAGE_DO_UPDATE = 4099;
    static public final int MESSAGE_LOGING = 4100;
    static public final int SET_VERSION = 4101;
    /**
     * Static, so the step survives between instances of this screen within the same process.
     */
    private static int mStepId = MESSAGE_INIT;
    /**
     * Remote version info set by doUpdate; null until the check returns, or after a failed fetch.
     */
    private Version ver = null;
    
    private SharedPreferences sp;
    
    private ImageView second;
    private ImageView fourth;
    private ImageView sixth;
    /**
     * Posted 12000 ms after the check starts; if it fires first it routes to login, sets mStepId
     * to LOGING and so makes a late doUpdate result do nothing.
     */
    private Runnable checkUpdateTimeout = new Runnable() {
		public void run() {
			Message message = Message.obtain(mHandler, 
                    StartActivity.MESSAGE_LOGING);
			mHandler.handleMessage(message);
		}
    	
    };
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start);
        
        // 首次进入软件时清空 appid、channel_id、user_id
		SharedPreferences sp = getSharedPreferences("writeaddress",0);
		// isFirst stays 0 only until the first launch writes 1, so the reset below runs once per
		// install.
		int installTime = sp.getInt("isFirst", 0);
		
		if(installTime == 0){
			SharedPreferences sp1 = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sp1.edit();
			// Putting null for a key in a SharedPreferences editor removes that key.
			editor.putString("appid", null);
			editor.putString("channel_id", null);
			editor.putString("user_id", null);
			editor.commit();
			sp.edit().putInt("isFirst", 1).commit();
		
		}
		initViews();
		
        // 关闭自动旋转: WeiZhiTongApp does it for the app's own screens


        

        WztNotification.init(getApplicationContext());
        // Starts the step chain: INIT leads straight to the update check.
        mHandler.sendEmptyMessage(MESSAGE_INIT);
    }
    
    /**
     * 根据对应的数字获取对应的数字图片
     */
    private Drawable getImg(int code) {
    	// Maps a single digit 0 to 9 to its image; any other code returns null.
    	Drawable drawable = null;
    	switch (code) {
		case 0:
			drawable = getResources().getDrawable(R.drawable.zero);
			break;
		case 1:
			drawable = getResources().getDrawable(R.drawable.one);
			break;
		case 2:
			drawable = getResources().getDrawable(R.drawable.two);
			break;
		case 3:
			drawable = getResources().getDrawable(R.drawable.three);
			break;
		case 4:
			drawable = getResources().getDrawable(R.drawable.four);
			break;
		case 5:
			drawable = getResources().getDrawable(R.drawable.five);
			break;
		case 6:
			drawable = getResources().getDrawable(R.drawable.six);
			break;
		case 7:
			drawable = getResources().getDrawable(R.drawable.seven);
			break;
		case 8:
			drawable = getResources().getDrawable(R.drawable.eight);
			break;
		case 9:
			drawable = getResources().getDrawable(R.drawable.nine);
			break;
		default:
			break;
		}
    	return drawable;
    }
    private void doUpdate(String appName, String pakageName, String updateUrl)
    {
    	// Reads the installed version name and queues it for the digit images before the remote
    	// check.
    	setVersionCode(CheckUpdates.getVersionName(this, pakageName));
    	ver = CheckUpdates.getNewVersion(this, updateUrl);
        // A result that arrives after the timeout or another step has moved mStepId on is dropped.
        if (mStepId == MESSAGE_CHECK_UPDATE) {
            if (ver == null) {
                Message message = Message.obtain(mHandler, 
                        StartActivity.MESSAGE_LOGING);
                mHandler.handleMessage(message);
           } else {
        	   int versionCode = CheckUpdates.getVersionCode(this, pakageName);
        	   // Compares the installed version code with the remote one; for example installed 5
        	   // and remote 6 lead to the update dialog, while equal or higher codes go on to
        	   // login. A null ver (failed fetch) also goes on to login.
        	   if (versionCode < ver.getVersionCode()) {
                   Message message = Message.obtain(mHandler, 
                           StartActivity.MESSAGE_DO_UPDATE);
                   mHandler.handleMessage(message);
                   
               } else {
        		   Message message = Message.obtain(mHandler, 
                           StartActivity.MESSAGE_LOGING);
                   mHandler.handleMessage(message);
               }
           }
        }                
    }
    
    /**
     * Moves from INIT to the update check.
     */
    private void checkInit()
    {

        Message message = Message.obtain(mHandler, 
                StartActivity.MESSAGE_CHECK_UPDATE);
        mHandler.handleMessage(message);
    }
    
    /**
     * Consumes the search key so it cannot act on the update dialogs; other keys, such as back,
     * keep their default handling.
     */
    private DialogInterface.OnKeyListener mDlgKeyListener = new DialogInterface.OnKeyListener() {
        @Override
		public boolean onKey(DialogInterface dialog, int keyCode,
                KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
                return true;
            } else {
                return false;
            }
        }
    };

    private AlertDialog mUpdateDialog;
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Forced update: accepting starts the download, while declining or cancelling finishes
            // the screen and ends the whole process.
            case 1015:
                mUpdateDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.prompt_title)
                .setMessage(R.string.upgrad_must)
                .setPositiveButton(R.string.dialog_btn_update,
                        new DialogInterface.OnClickListener() {
                            
                            @Override
							public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                dialog.dismiss();
                                doDownload();
                            }
                        })
               .setNegativeButton(R.string.dialog_btn_cancel, 
                        new DialogInterface.OnClickListener() {
                            @Override
							public void onClick(DialogInterface dialog, 
                                    int whichButton) {
                                dialog.dismiss();
                                StartActivity.this.finish();
                                android.os.Process.killProcess(
                                        android.os.Process.myPid());
                    		    System.exit(0);
                            } 
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
					public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        StartActivity.this.finish();
                        android.os.Process.killProcess(
                                android.os.Process.myPid());
                		System.exit(0);
                    }
                })
                .setOnKeyListener(mDlgKeyListener)
                .create();
                    
                            
                mUpdateDialog.setOnDismissListener(
                        new DialogInterface.OnDismissListener() {
                            @Override
							public void onDismiss(DialogInterface dialog) {
                                Log.d(TAG, "updateDialog onDismiss");
                                dialog.dismiss();
                            }
                            
                        });
                dialog = mUpdateDialog;
                break;
            // Optional update: accepting starts the download, while declining or cancelling goes
            // on to the login step.
            case 1016:
                mUpdateDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.prompt_title)
                .setMessage(R.string.upgrad_confirm)
                .setPositiveButton(R.string.dialog_btn_update,
                        new DialogInterface.OnClickListener() {

                            @Override
							public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                dialog.dismiss();
                                doDownload();
                            }
                        })
               .setNegativeButton(R.string.dialog_btn_cancel, 
                        new DialogInterface.OnClickListener() {
                            @Override
							public void onClick(DialogInterface dialog, 
                                    int whichButton) {
                                dialog.dismiss();       
                                Message message = Message.obtain(mHandler, 
                                        StartActivity.MESSAGE_LOGING);
                                mHandler.handleMessage(message);
                            } 
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
					public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        Message message = Message.obtain(mHandler, 
                                StartActivity.MESSAGE_LOGING);
                        mHandler.handleMessage(message);
                    }
                })
                .setOnKeyListener(mDlgKeyListener)
                .create();
                    
                            
                mUpdateDialog.setOnDismissListener(
                        new DialogInterface.OnDismissListener() {
                            @Override
							public void onDismiss(DialogInterface dialog) {
                                Log.d(TAG, "updateDialog onDismiss");
                                dialog.dismiss();
                            }
                            
                        });
                dialog = mUpdateDialog;
                break;           
            default:                
                dialog = super.onCreateDialog(id);                
                break;
        }
        return dialog;
    }
    /**
     * Passes the force flag, the full file URL (download server joined to the apk file name) and
     * the version name to the downloader screen. Needs ver to be set, which holds once the dialog
     * is shown.
     */
    private void doDownload() {
        Intent intent = new Intent(this, MulThreadDownloader.class);
        intent.putExtra("com.weizhiquan.intent.extra.EXTRA_IS_FORCE_UPDATE", 
                ver.getForce_update());
        intent.putExtra("com.weizhiquan.intent.extra.EXTRA_UPDATE_URL", 
                ver.getDownloadServer() + ver.getApkFile());
        intent.putExtra("com.weizhiquan.intent.extra.EXTRA_UPDATE_VERSION", ver.getVersionName());
        this.startActivity(intent);
    }
    public class EventHandler extends Handler {
        public EventHandler() {
            super();
        }

        public EventHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
		public void handleMessage(Message msg) {
            Log.d(TAG, msg.toString());
            switch (msg.what) {
            case MESSAGE_INIT:
                checkInit();
                break;
            case MESSAGE_CHECK_UPDATE:
                // Recording the step here lets doUpdate know the result is still wanted.
                mStepId = MESSAGE_CHECK_UPDATE;
                mHandler.postDelayed(checkUpdateTimeout, 12000);
                new Thread(){
					@Override
					public void run() {
						doUpdate("weizhiquan", "com.eldatro", "http://files.updates.example/app_version.json");
					}
                }.start();
                break;

            case MESSAGE_DO_UPDATE:
                mStepId = MESSAGE_DO_UPDATE;
                // Stops the 12-second timeout so it cannot route to login while the dialog is
                // open.
                removeCallbacks(checkUpdateTimeout);
                // The dialog must be shown on the UI thread because DO_UPDATE is dispatched from
                // the worker thread.
                runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (ver.getForce_update()) {
									showDialog(1015);
								} else {
									showDialog(1016);
								}
							}
                });

                break;
            case MESSAGE_LOGING:
            	mStepId = MESSAGE_LOGING;
                // Clears the timeout so this step runs once when the check finished first.
                removeCallbacks(checkUpdateTimeout);

                Intent intent = null;
				// With stored credentials, the app type from the application object picks the home
				// screen: 0 for OBD, 1 for GPS, anything else for the main screen. Without them,
				// the login screen opens.
				if (getLoginStatus()) {
					int what = WeiZhiTongApp.getInstance().getWhatApp();
					if (what == 0) {
						intent = new Intent(StartActivity.this,OBDHomeActivity.class);
					}else if(what == 1){
						intent = new Intent(StartActivity.this,GPSMainActivity.class);
					}else {
						intent = new Intent(StartActivity.this,MainActivity.class);
					}
				} else {
					intent = new Intent(StartActivity.this,LoginActivity.class);
				}
				startActivity(intent);
                finish();
            	break;
            case SET_VERSION:
            	// Expects a name like "1.2.3" and reads the characters at indices 0, 2 and 4, so
            	// "1.2.3" shows the images for 1, 2 and 3. Each part must be a single digit.
            	String versionCode = msg.obj.toString();
            	int secondInt = Integer.parseInt(versionCode.substring(0, 1));
            	int fourthInt = Integer.parseInt(versionCode.substring(2, 3));
            	int sixthInt =  Integer.parseInt(versionCode.substring(4, 5));
            	second.setImageDrawable(getImg(secondInt));
            	fourth.setImageDrawable(getImg(fourthInt));
            	sixth.setImageDrawable(getImg(sixthInt));
            	break;
            default:
                break;
            }
        }          
    }
    
    @Override
	protected void onResume() {
    	
        // Coming back with ver set means the update step was reached. mStepId of 4098, 4099 or
        // 4100 all pass the test.
        if (ver != null) {
            if (mStepId >= StartActivity.MESSAGE_CHECK_UPDATE) {
                // After a forced update, returning from the downloader closes this screen.
                if (ver.getForce_update()) {
                    finish();
                } else {
                	// back from the download screen: the check runs again (doUpdate acts only in that step)
                	mStepId = MESSAGE_CHECK_UPDATE;
                	new Thread(){
						public void run() {
							doUpdate("weizhiquan", "com.eldatro", "http://files.updates.example/app_version.json");
						}
                    }.start();
                }
            }
        }
        super.onResume();
        MobclickAgent.onResume(this);
    }
    
    @Override
	protected void onPause() {
    	super.onPause();
    	MobclickAgent.onPause(this);
    }
    
    /**
     * Treats the user as logged in when both a cell number and a password are stored and
     * non-empty.
     */
    private boolean getLoginStatus() {
    	boolean isLogin = false;
    	sp = getSharedPreferences("www.weizhitong.com", 0);
    	String cell = sp.getString("cell", "");
		String pwd = sp.getString("pwd", "");
		if (!TextUtils.isEmpty(cell) && !TextUtils.isEmpty(pwd)) {
			isLogin = true;
		}
    	return isLogin;
    }
    
    /**
     * Sent as a message so the digit images are set by the handler rather than on the worker
     * thread that calls this.
     */
    private void setVersionCode(String versionCode) {
    	Message msg = new Message();
    	msg.what = SET_VERSION;
    	msg.obj = versionCode;
    	mHandler.sendMessage(msg);
    }

    private void initViews() {
    	second = (ImageView)findViewById(R.id.second);
    	fourth = (ImageView)findViewById(R.id.fourth);
    	sixth = (ImageView)findViewById(R.id.sixth);
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press finishes the screen and consumes the event, leaving any pending
		// check or timeout without this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}
}
