package com.eldatro.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * 放在ScrollView里的列表：不滚动，把适配器的每一行作为子视图竖排显示。行的点击由适配器自己设置的监听处理
 */
public class LinearLayoutForListView extends LinearLayout {
	private BaseAdapter adapter;

	public LinearLayoutForListView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public LinearLayoutForListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	/**
	 * 设置适配器并按它当前的内容重建所有行
	 */
	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			addView(adapter.getView(i, null, this));
		}
	}

	public BaseAdapter getAdapter() {
		return adapter;
	}
}
