/*
 * Asks the user to confirm and reports the choice back through the result code: exitbutton0
 * returns 1 and exitbutton1 returns 0.
 */
package com.eldatro.activity.contacts;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.eldatro.R;
import com.umeng.analytics.MobclickAgent;

public class OpenTrackConfirmActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.open_track_confirm);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * The public method taking a View is the form that android:onClick in a layout binds to.
     */
    public void exitbutton0(View v) {
        setResult(1);
        finish();
    }

    public void exitbutton1(View v) {
        setResult(0);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets no result, so the caller gets RESULT_CANCELED, which is 0, the same code as
        // exitbutton1.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
