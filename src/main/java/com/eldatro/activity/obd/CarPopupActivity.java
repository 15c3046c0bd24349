package com.eldatro.activity.obd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.eldatro.R;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 车辆设置的选择弹窗（品牌、车型、排量、油品、保养提醒）的共同部分：列出可选项，点中一项后把它作为"content"
 * 返回给SettingActivity（RESULT_OK）；返回键或点弹窗外面取消
 */
abstract class CarPopupActivity extends Activity {
	private ListView listView;

	/** 弹窗标题 */
	protected abstract int getTitleRes();

	/** 可选项 */
	protected abstract List<String> getItems();

	/** 选中第position项时返回的数据，子类可以加上别的附加项 */
	protected Intent getResultData(int position) {
		return new Intent().putExtra("content", getItems().get(position));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup);
		getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		((TextView) findViewById(R.id.title_textview)).setText(getTitleRes());
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.popup_item,
				R.id.itemText, getItems()));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setResult(RESULT_OK, getResultData(position));
				finish();
			}
		});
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
}
