package com.eldatro.activity.obd;

import com.eldatro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择汽车品牌，由SettingActivity从OBDCarService.getAllCarDrand取得后放在"brands"里
 */
public class BrandPopupActivity extends CarPopupActivity {

	@Override
	protected int getTitleRes() {
		return R.string.car_brand;
	}

	@Override
	protected List<String> getItems() {
		ArrayList<String> items = getIntent().getStringArrayListExtra("brands");
		return items != null ? items : new ArrayList<String>();
	}
}
