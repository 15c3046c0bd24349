/*
 * On every change to the SMS inbox, reads the newest message by date. If its body contains the
 * app_name string and is at least 12 characters long, it posts the six characters at indices 6 to
 * 11 under "verifyCode" to the handler, using the caller's message code.
 */
package com.garrivik.observer;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.eldatro.R;
import com.eldatro.util.Log;

public class SMSContentObserver extends ContentObserver {

	private Context context;
	private Handler handler;
	private int code;
	
	public SMSContentObserver(Handler handler,Context context,int code) {
		super(handler);
		this.context = context;
		this.handler = handler;
		this.code = code;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		
		Uri uri = Uri.parse("content://sms/inbox");
		// Only the first row is checked, so a change that touches an older message re-reads the
		// newest one.
		Cursor c = context.getContentResolver().query(uri, null, null, null, "date desc");
		if(c != null){
			if(c.moveToFirst()){
				String smsMessage = c.getString(c.getColumnIndex("body"));//短信内容
				 
				if(smsMessage != null){
					if(smsMessage.contains(context.getResources().getString(R.string.app_name)) && smsMessage.length() >= 12){
						Message msg = new Message();
						Bundle bundle1 = new Bundle();
						// Takes the six characters at indices 6 to 11. A body shorter than 12
						// characters is skipped above.
						bundle1.putString("verifyCode", smsMessage.substring(6, 12));
						Log.i("sms", "verifyCode received");
						msg.what = code;
						msg.setData(bundle1);
						handler.sendMessage(msg);
					}
				}
			}
			// The cursor is closed whether or not a row matched.
			c.close();
		}
	}
}
