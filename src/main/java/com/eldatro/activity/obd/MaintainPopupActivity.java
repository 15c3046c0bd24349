package com.eldatro.activity.obd;

import com.eldatro.R;

import java.util.Arrays;
import java.util.List;

/**
 * 选择保养提醒的间隔里程（公里）
 */
public class MaintainPopupActivity extends CarPopupActivity {
	private static final String[] DISTANCES = { "3000", "5000", "7500", "10000", "15000" };

	@Override
	protected int getTitleRes() {
		return R.string.maintain_alert;
	}

	@Override
	protected List<String> getItems() {
		return Arrays.asList(DISTANCES);
	}
}
