/*
 * Progress dialog whose show method sets the title and message and ignores taps outside it.
 */
package com.eldatro.ui;

import android.app.ProgressDialog;
import android.content.Context;

public class WaitDialog extends ProgressDialog{

	public WaitDialog(Context context) {
		super(context);
	}
	
	public void show(String title,String message){
		this.setTitle(title);
		this.setMessage(message);
		this.setCanceledOnTouchOutside(false);
		this.show();
	}

}
