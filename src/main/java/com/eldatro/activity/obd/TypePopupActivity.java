package com.eldatro.activity.obd;

import com.eldatro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择所选品牌的车型，由SettingActivity从OBDCarService.getCarModelByCarDrand取得后放在"models"里
 */
public class TypePopupActivity extends CarPopupActivity {

	@Override
	protected int getTitleRes() {
		return R.string.car_model;
	}

	@Override
	protected List<String> getItems() {
		ArrayList<String> items = getIntent().getStringArrayListExtra("models");
		return items != null ? items : new ArrayList<String>();
	}
}
