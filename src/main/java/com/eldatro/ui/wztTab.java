/*
 * Draws a row of equally wide tabs on an image view and tracks which one is active. onDraw draws
 * the tabs added with addTabMember: the active one with its selected icon, a background and white
 * text, the rest with their normal icon and grey text. A touch picks the tab under its x position,
 * reports that tab's id to the listener and requests a redraw.
 */
package com.eldatro.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.eldatro.R;

import java.util.ArrayList;

public class wztTab extends ImageView 
{
	public static final String TAG= "imiTab";
	
	private OnTabClickListener mOnTabClickListener = null;
	/**
	 * Draw order and touch index both follow insertion order.
	 */
	private ArrayList<TabMember> mTabMembers;
	/**
	 * Shared by all labels; onDraw sets its color before each label.
	 */
	private Paint mActiveTextPaint;
	private Paint mPaint;	
	private int mActiveTab;
	
    private int densityDpi;
    private float density;         
	
	public wztTab(Context context, AttributeSet attrs) 
	{
		super(context, attrs);    
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		density = dm.density;
        densityDpi = dm.densityDpi;
		
		mTabMembers = new ArrayList<TabMember>();
		
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		
		mActiveTextPaint = new Paint();      
        mActiveTextPaint.setTextAlign(Paint.Align.CENTER); 
        // Scaled by screen density, so 12 becomes 24 pixels at density 2.
        mActiveTextPaint.setTextSize(12*density);        
        mActiveTextPaint.setColor(0xffffffff);
        
        mActiveTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mActiveTextPaint.setAntiAlias(true);        	
        mActiveTab = 0;
	}

	/**
	 * 
	 * @param SizeType 0，1，2，3四种字体
	 */
	public void setFontSize(int SizeType)
	{
		// Types 0 to 3 give 12, 14, 16 or 18 times density; any other value leaves the size as it
		// is. No redraw is requested.
		switch(SizeType)
		{
		case 0:
			mActiveTextPaint.setTextSize(12*density); 
			break;
		case 1:
			mActiveTextPaint.setTextSize(14*density); 
			break;
			
		case 2:
			mActiveTextPaint.setTextSize(16*density); 
			break;
			
		case 3:
			mActiveTextPaint.setTextSize(18*density); 
			break;			
			
			default:
			break;
		}
	}
	@Override
	protected void onDraw(Canvas canvas)
	{
		
		Log.d(TAG,TAG + " onDraw start");
		
		super.onDraw(canvas);
		
		Rect r = new Rect();
		  
		this.getDrawingRect(r);

		// Integer division; an empty list divides by 1 and the loop draws nothing. A width of 480
		// with 3 tabs gives 160.
		int singleTabWidth = r.right / (mTabMembers.size() != 0 ? mTabMembers.size() : 1);
		
		for( int i=0; i < mTabMembers.size(); i++ )
		{   
		    TabMember tabMember = mTabMembers.get(i);
		    
		    // Both icons are decoded on every draw and recycled at the end of the iteration.
		    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), tabMember.getIconResourceId());
		    bitmap.setDensity(densityDpi);    
		    
		    Bitmap bitmapActive = BitmapFactory.decodeResource(getResources(), tabMember.getIconSelectedResourceId());
        	bitmapActive.setDensity(densityDpi);
        	        	        	
		    if( mActiveTab == i )
		    {        		
		        // Centers the icon in its slot: slot 1 of width 160 with a 48 pixel icon gives 160
		        // + 80 - 24 = 216.
		        int buttonX = (singleTabWidth * i) + (singleTabWidth/2 - bitmapActive.getWidth() / 2);        		
		        
		        Bitmap bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.obd_tab_bg2);
			    bgBitmap.setDensity(densityDpi);
			    
			    // The background is inset 3 pixels at the top and sides and 1 pixel at the bottom.
			    canvas.drawBitmap(bgBitmap, null, 
			    		new Rect(r.left+(singleTabWidth*i + 3),
			    				 r.top+3,
			    				 r.left+(singleTabWidth *(i+1) - 3),
			    	    		 r.bottom-1),  null);        			    
			            		        		    		    		    		        		        
		        canvas.drawBitmap(bitmapActive, buttonX, r.top + 8, null);    
		        mActiveTextPaint.setColor(0xffffffff);
		        // Center alignment places the label's middle at the slot center, with the baseline
		        // 7 pixels above the bottom.
		        canvas.drawText(tabMember.getText(), 
						  		(singleTabWidth*i) + singleTabWidth/2,
						  		r.bottom - 7,  						  		
						   	  	mActiveTextPaint);        		        	    			   
		        
		    } 
		    else
	        {                 		    	
		    	int buttonX = (singleTabWidth * i) + (singleTabWidth/2 - bitmap.getWidth() / 2);    	
		    	
	        	canvas.drawBitmap(bitmap, buttonX, r.top + 8, null);  
	        	
	        	mActiveTextPaint.setColor(0xff808080);
	        	
	        	canvas.drawText(tabMember.getText(), 
				  		(singleTabWidth*i) + singleTabWidth/2,
				  		r.bottom - 7,  						  		
				   	  	mActiveTextPaint);        	
	        		        	        	        	       		         
	        }            		        		        	        		        		        	        		        	
		    
		    bitmap.recycle();
		    bitmapActive.recycle();
		}		
					
		Log.d(TAG,TAG + " onDraw end");
		
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		Rect r = new Rect();
		this.getDrawingRect(r);
		
		float tabWidth =  r.right / (mTabMembers.size() != 0 ? mTabMembers.size() : 1);
		// Subtracting the fractional part floors the non-negative quotient: x of 250 with width
		// 160 gives 1.5625, so tab 1.
		int activeTab = (int)((event.getX() / tabWidth) - ((event.getX() / tabWidth) % 1.0f)); 
		// the integer tab width can leave a few pixels past the last tab
		if (activeTab >= mTabMembers.size() && !mTabMembers.isEmpty())
			activeTab = mTabMembers.size() - 1;
		mActiveTab = activeTab;
		
		// Runs for every touch event, not only taps, and reports the member's id rather than its
		// index.
		if( this.mOnTabClickListener != null && !mTabMembers.isEmpty() )
			this.mOnTabClickListener.onTabClick(mTabMembers.get(mActiveTab).getId());
		this.invalidate(); 				
		return super.onTouchEvent(event);
	}
	
	public void addTabMember(TabMember tabMember)
	{
		// No redraw is requested; the tab appears on the next draw.
		mTabMembers.add(tabMember);
	}
	
	public void setOnTabClickListener(OnTabClickListener listener)
	{
		mOnTabClickListener = listener;
	}
	
	public interface OnTabClickListener
	{
		public void onTabClick(int id);
	}
	
	/**
	 * Holds the id reported to the listener, the label, and the normal and selected icon resource
	 * ids; its setters do not trigger a redraw either.
	 */
	public static class TabMember
	{
		protected String mText;
		protected int mIconResourceId;
		protected int mIconSelectedResourceId;
		protected int mId;
		
		public TabMember(int Id, String Text, int iconResourceId, int iconSelectedResourceId)
		{
			mId = Id;
			mIconResourceId = iconResourceId;
			mIconSelectedResourceId = iconSelectedResourceId;
			mText = Text;
		}
		
		public int getId()
		{
			return mId;
		}
		
		public String getText()
		{
			return mText;
		}
		
		public int getIconResourceId()
		{
			return mIconResourceId;
		}
		
		public int getIconSelectedResourceId()
		{
			return mIconSelectedResourceId;
		}
		
		public void setText(String Text)
		{
			mText = Text;
		}
		
		public void setIconResourceId( int iconResourceId )
		{
			mIconResourceId = iconResourceId;
		}
		
		public void setIconSelectedResourceId(int iconSelectedResourceId )
		{
			mIconSelectedResourceId = iconSelectedResourceId;
		}
	}
}
