/*
 * Supplies a grid of emotion icons, one cell per entry of ChatEmotion.EMO_IMAGES, with the
 * position serving as both item and id. Each cell is a padded, centred LinearLayout that wraps a
 * single ImageView. Recycled cells are reused, and only their image is swapped.
 */
package com.eldatro.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.eldatro.ui.ChatEmotion;

public class EmotionAapter extends BaseAdapter
{
	private Context mContext;

	public EmotionAapter(Context c)
	{
		mContext = c;
	}

	@Override
	public int getCount()
	{
		// The position indexes EMO_IMAGES directly, so the count must equal the array's length.
		return ChatEmotion.EMO_IMAGES.length;
	}

	@Override
	public Object getItem(int position)
	{
	
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		System.out.println("testuser the position ="+position);
		LinearLayout layoutView = null;  
		if(convertView==null)
		{  
			layoutView = new LinearLayout(mContext);  
			layoutView.setOrientation(LinearLayout.VERTICAL);  
			ImageView imgView = new ImageView(mContext);
			// The size 48 by 48 is in raw pixels, because these LayoutParams take sizes as given.
			imgView.setLayoutParams( new AbsListView.LayoutParams( 48, 48 ));
			imgView.setAdjustViewBounds(false);
			imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The icon is chosen when the cell is built. A recycled convertView gets the icon
			// for its new position.
			imgView.setImageResource(ChatEmotion.EMO_IMAGES[position]);
	
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,  
					LinearLayout.LayoutParams.FILL_PARENT);   
			layoutView.addView(imgView, params);  
			
			layoutView.setPadding(5, 5, 5, 5);
			layoutView.setGravity(Gravity.CENTER); 
		}
		else
		{  
			// The cast and getChildAt(0) rely on convertView being a cell built by the branch
			// above.
			layoutView = (LinearLayout)convertView;  
			((ImageView)layoutView.getChildAt(0)).setImageResource(ChatEmotion.EMO_IMAGES[position]);
		}
		return layoutView;
	}
}
