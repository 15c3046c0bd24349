/*
 * Watches incoming SMS broadcasts. When a message body mentions the app's name, it takes six
 * characters from the body as a verification code and posts it to the Handler given at
 * construction, tagged with the caller's chosen message code.
 */
package com.garrivik.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;

import com.eldatro.R;

/**
 * 短信接收的广播接收者
 */
public class SMSReceiveBroadcastReceiver extends BroadcastReceiver {
	private Context context;
	private Handler myHandler;
	private int code;

	public SMSReceiveBroadcastReceiver(Context context, Handler myHandler, int code){
		this.context=context;
		this.myHandler=myHandler;
		this.code=code;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts with any other action are ignored.
		if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				Object[] pdus = (Object[])bundle.get("pdus");
				for(Object pdu: pdus){
					SmsMessage sms = SmsMessage.createFromPdu((byte[])pdu);
					sms.getOriginatingAddress();//手机号码
					String content = sms.getMessageBody();//内容
					// The length check of 12 keeps substring(6, 12) in range; for a 12-character
					// body, the characters at indexes 6 through 11 become the code.
					if(content != null && content.length() >= 12
							&& content.contains(context.getResources().getString(R.string.app_name))){
						Message msg = new Message();
						Bundle bundle1 = new Bundle();
						bundle1.putString("verifyCode",content.substring(6, 12));
						System.out.println("verifyCode received");
						msg.what=code;
						msg.setData(bundle1);
						myHandler.sendMessage(msg);
						// Stops at the first matching part, so each broadcast posts at most one
						// message.
						break;
					}
				}

			}
		}
	} 
}
