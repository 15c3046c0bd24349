package com.eldatro.activity.obd;

import com.eldatro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择所选车型的排量，由SettingActivity从OBDCarService.getDisplacement取得后放在"displacements"里
 */
public class DisplacementPopupActivity extends CarPopupActivity {

	@Override
	protected int getTitleRes() {
		return R.string.car_displacement;
	}

	@Override
	protected List<String> getItems() {
		ArrayList<String> items = getIntent().getStringArrayListExtra("displacements");
		return items != null ? items : new ArrayList<String>();
	}
}
