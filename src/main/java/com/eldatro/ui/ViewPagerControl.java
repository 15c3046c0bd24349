/*
 * Row of page dots. initPagerControl adds one clickable dot per page, tagged with its page index.
 * setCurrentPage disables the dot of the shown page, and a click passes the dot's index to the
 * registered listener.
 */
package com.eldatro.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.eldatro.R;

public class ViewPagerControl extends LinearLayout implements View.OnClickListener{

	private Context context;

	private int totalPage;

	private OnPageControlListener onPageControlListener;

	public ViewPagerControl(Context context) {
		super(context);
		this.context = context;
	}

	public ViewPagerControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void initPagerControl(int totalPage) {
		this.totalPage = totalPage;

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		// The same padding is used on all four sides, which enlarges each dot's tap area.
		int pading = (int) context.getResources().getDimension(R.dimen.dimen_15dip);

		for (int i = 0; i < totalPage; i++) {
			ImageView imageView = new ImageView(context);
			imageView.setImageResource(R.drawable.pager_point_selector);
			imageView.setPadding(pading, pading, pading, pading);
			imageView.setClickable(true);
			// onClick reads this tag back as the page index.
			imageView.setTag(i);
			imageView.setOnClickListener(this);
			// Dots are added after any existing children, while setCurrentPage reads children from
			// index 0, so the dots must be the only children.
			addView(imageView,params);
		}
	}

	public void setCurrentPage(int currentPage) {

		for (int i = 0; i < totalPage; i++) {
			ImageView imageView = (ImageView) this.getChildAt(i);
			if (i == currentPage) {
				// A disabled dot marks the current page and does not fire clicks; a page number
				// out of range leaves every dot enabled.
				imageView.setEnabled(false);
			} else {
				imageView.setEnabled(true);
			}
		}

	}

	@Override
	public void onClick(View v) {
		int pos = (Integer) v.getTag();
		if (onPageControlListener != null) {
			onPageControlListener.onPageControlChange(pos);
		}
	}

	public void setOnPageChangeListener(
			OnPageControlListener onPageControlListener) {
		this.onPageControlListener = onPageControlListener;
	}

	public interface OnPageControlListener {

		public abstract void onPageControlChange(int currentPage);

	}

}
