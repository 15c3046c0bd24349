package com.eldatro.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

/**
 * 列表旁的字母索引：最上面是搜索（'!'，回到列表顶部的搜索框），然后是 A-Z 和 '#'。
 * 按住或滑过一个字母时，浮动的 TextView 显示该字母，列表跳到 SectionIndexer 给出的位置。
 */
public class SideBar extends View {
	private static final char[] LETTERS = { '!', 'A', 'B', 'C', 'D', 'E', 'F',
			'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
			'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '#' };

	private ListView list;
	private SectionIndexer sectionIndexter;
	private TextView mDialogText;
	/** 0 联系人列表（深色字），1 设备列表（浅色字） */
	private int type;
	private final Paint paint = new Paint();

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 绑定列表；列表的适配器（可带表头）须实现 SectionIndexer
	 */
	public void setListView(ListView listView, int type) {
		this.list = listView;
		this.type = type;
		Adapter adapter = listView.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		sectionIndexter = adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
		invalidate();
	}

	/**
	 * 滑动时显示当前字母的浮动文字
	 */
	public void setTextView(TextView mDialogText) {
		this.mDialogText = mDialogText;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		int height = getHeight() > 0 ? getHeight() : LETTERS.length;
		int idx = (int) (event.getY() / height * LETTERS.length);
		if (idx < 0) {
			idx = 0;
		} else if (idx >= LETTERS.length) {
			idx = LETTERS.length - 1;
		}
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			char c = LETTERS[idx];
			if (mDialogText != null) {
				mDialogText.setVisibility(View.VISIBLE);
				mDialogText.setText(c == '!' ? "↑" : String.valueOf(c));
			}
			if (sectionIndexter == null && list != null) {
				setListView(list, type);
			}
			if (sectionIndexter != null) {
				int position = sectionIndexter.getPositionForSection(c);
				if (position != -1) {
					list.setSelection(position);
				}
			}
		} else if (mDialogText != null) {
			mDialogText.setVisibility(View.INVISIBLE);
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cell = (float) getHeight() / LETTERS.length;
		float x = getWidth() / 2f;
		paint.setAntiAlias(true);
		paint.setColor(type == 0 ? Color.rgb(0x66, 0x66, 0x66) : Color.WHITE);
		paint.setTextSize(Math.max(cell * 0.8f, 1f));
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < LETTERS.length; i++) {
			float y = cell * (i + 1) - cell * 0.15f;
			if (LETTERS[i] == '!') {
				// 搜索：一个放大镜
				float r = cell * 0.25f;
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawCircle(x - r * 0.3f, y - cell * 0.45f, r, paint);
				canvas.drawLine(x + r * 0.4f, y - cell * 0.45f + r * 0.7f, x + r, y - cell * 0.1f, paint);
				paint.setStyle(Paint.Style.FILL);
			} else {
				canvas.drawText(String.valueOf(LETTERS[i]), x, y, paint);
			}
		}
	}
}
