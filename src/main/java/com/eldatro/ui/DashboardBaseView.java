package com.eldatro.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 实时数据页上的仪表盘：显示一个读数、它的标题，由DashboardFactory按形状生成
 */
public abstract class DashboardBaseView extends RelativeLayout {

	public DashboardBaseView(Context context) {
		super(context);
	}

	public DashboardBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 读数文字 */
	public abstract void setText(String text);

	/** 单位和名称 */
	public abstract void setTitle(String text);

	/** 当前读数，指针随之转动 */
	public abstract void setValue(float value);

	public abstract float getValue();

	/** 文字大小（像素） */
	public abstract void setTextSize(int size);
}
