package com.eldatro.activity.obd;

import android.content.Intent;

import com.eldatro.R;

import java.util.Arrays;
import java.util.List;

/**
 * 选择油品（R.array.fuel_type）。除了名称"content"，还返回油品编号"id"（油品密度，克/升，ObdController.fixData用它修正油耗）
 */
public class FuelPopupActivity extends CarPopupActivity {
	/** 与R.array.fuel_type逐项对应，与SettingActivity.rate相同 */
	private static final String[] RATE = { "720", "725", "737", "850" };

	@Override
	protected int getTitleRes() {
		return R.string.fuel_type;
	}

	@Override
	protected List<String> getItems() {
		return Arrays.asList(getResources().getStringArray(R.array.fuel_type));
	}

	@Override
	protected Intent getResultData(int position) {
		return super.getResultData(position).putExtra("id", RATE[position]);
	}
}
