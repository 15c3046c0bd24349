/*
 * Tracks which of the app's activities are alive and started, and uses that count to post or
 * cancel one status-bar notification, always under the id R.string.app_name so each post replaces
 * the previous one. Activities report a start through cancelBackgroudNotificationIf, which
 * initializes on first use, records the activity and clears any shown notification. They report a
 * stop through showBackgroudNotificationIf or showDownLoadingNotificationIf, which decrement the
 * count and post an ongoing notification once no activity is started. All state is static and
 * shared, and the Update methods only repost a notification that a show method built and a later
 * start has not cleared. When the last tracked activity finishes or is removed, fini drops the
 * context and stack, and the next start runs init again.
 */
package com.eldatro.download;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import com.eldatro.R;
import com.eldatro.util.Log;

import java.util.Date;
import java.util.Stack;

public class WztNotification {
    private static String TAG = "WztNotification";
    
    /**
     * Ongoing notification posted by showBackgroudNotificationIf and refreshed by
     * UpdateBackgroudNotification; null when none has been posted since the last init, fini or
     * start, which turns the update into a no-op.
     */
    private static Notification backgroudNotif = null;
    /**
     * Download notification, built either as an ongoing progress bar or as an auto-cancelling
     * finish message; UpdateDownLoadingNotification does nothing while it is null.
     */
    private static Notification downloadNotif = null;
    
    private static Notification locationMsg = null;
    
    /**
     * Activities seen starting and not yet finished or removed; contains checks keep each one in
     * it at most once. It is null before the first init and after fini, which is why readers are
     * gated by the init flags.
     */
    private static Stack<Activity> activityStack = null; 
    
    /**
     * Used for system services, strings and RemoteViews; on lazy init from a start it is the
     * activity's application context.
     */
    private static Context mContext = null;
    
    /* a notification is currently shown */
    private static boolean mNotificationExist = false;
    
    /* number of started and not yet stopped activities */
    private static int mRunningActivityCount = 0; 
    
    /* most recently started activity */
    private static Activity mTopRunningActivity = null; 
    
    /* most recently stopped activity */
    private static Activity mTopStopedActivity  = null; 
    
    /* activity started before the top running activity */
    private static Activity mBottomRunningActivity = null; 
    
    private static boolean mWztoffline = false;
    
	/* whether init has been done */
    private static boolean mWztInited = false;
    
    /**
     * Set and cleared together with mWztInited, but this is the flag checked by
     * showBackgroudNotificationIf, removeActivityFromRemainList and isAppRunningBackground.
     */
    private static boolean mWztChatInited = false;
    
    
    /**
     * Resets counters and notifications and creates a fresh stack; the running count restarts at
     * zero, and when init is called from cancelBackgroudNotificationIf the starting activity is
     * counted right afterwards.
     */
    public static void init(Context context)
    {
    	Log.d(TAG,"-->[init]:"+context);
    	mContext = context;

    	mRunningActivityCount = 0;
        // clean the playing notification!
        if (mNotificationExist) {
            NotificationManager mNotificationMgr = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationMgr.cancel(R.string.app_name);
            
            mNotificationExist = false;
        }
        backgroudNotif = null;
        downloadNotif = null;
        mWztChatInited = true;
        mWztInited = true;
        mWztoffline = false;
        
        activityStack = new Stack<Activity>();
        
        // Cancels regardless of mNotificationExist, so no notification under this id survives
        // init.
        NotificationManager mNotificationMgr = (NotificationManager) mContext
        .getSystemService(Context.NOTIFICATION_SERVICE);
    
        mNotificationMgr.cancel(R.string.app_name);   
    }
    
    /**
     * Tears down tracking once no activities remain: cancels any shown notification, clears both
     * notifications, both init flags, the context and the stack. The top running, bottom running
     * and top stopped activity fields keep their values.
     */
    private static void fini()
    {
    	Log.d(TAG,"-->[fini]");
        mRunningActivityCount = 0;
       
        if (mNotificationExist) {
            NotificationManager mNotificationMgr = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationMgr.cancel(R.string.app_name);
            
            mNotificationExist = false;
        }
        backgroudNotif = null;
        downloadNotif = null;
        mWztChatInited = false;
        mContext = null;
        mWztInited = false;
        activityStack = null;
    }
    
    /**
     * Called when an activity stops; isActivityfinished says whether it is also finishing, and
     * only activities already in the stack change state. Example with A and B started (count 2): A
     * stops without finishing, the count drops to 1 and the method returns; B then stops, the
     * count reaches 0 and the ongoing notification is posted.
     */
    public static void showBackgroudNotificationIf(Activity activity,boolean isActivityfinished)
    {
    	if(!mWztChatInited)
    	{
    		return;
    	}
    	Log.d(TAG,"-->[activity stop]:"+activity.toString());
        
        if(activityStack.contains(activity))
        {
        	mRunningActivityCount--;
        	if(isActivityfinished)
        	{
        		Log.d(TAG,"-->[remove Activity From activityStack]:"+activity);
        		activityStack.remove(activity);
        		//the finished activity was on top, so the previous one becomes the top running activity
        		if(mTopRunningActivity!=null&&(mTopRunningActivity.equals(activity)))
        		{
        			mTopRunningActivity = mBottomRunningActivity;
        		}
            	// With no tracked activity left, fini tears everything down and no notification is
            	// posted.
            	if(activityStack.size()==0)
            	{
            		fini();
            		return;
            	}
        	}
        	else
        	{
        		// Kept for getTopStopedActivity; later starts do not clear it.
        		mTopStopedActivity = activity;
        		//the stopped activity is no longer running
        		if(mTopRunningActivity!=null&&(mTopRunningActivity.equals(activity)))
        		{
        			mTopRunningActivity = null;
        		}
        		if(mBottomRunningActivity!=null&&(mBottomRunningActivity.equals(activity)))
        		{
        			mBottomRunningActivity = null;
        		}
        	}
        
            Log.d(TAG,"-->[activityStack]:"+activityStack.toString());
            Log.d(TAG,"-->[mRunningActivity]:"+mRunningActivityCount);
            
            // Any still-started activity means the app is in the foreground, so nothing is posted.
            if(mRunningActivityCount>0)
            {
            	return;
            }
          
            // The intent matches a home-screen launch (MAIN, LAUNCHER, NEW_TASK), so tapping the
            // notification brings the app's task forward the way the launcher icon would.
            Intent in = new Intent();
            ComponentName cn = new ComponentName("com.eldatro", "com.eldatro.activity.StartActivity");
            
            in.setComponent(cn);
            in.setAction("android.intent.action.MAIN");
            in.addCategory("android.intent.category.LAUNCHER");
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            in.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, in, 0);
            
            long when = System.currentTimeMillis();
            backgroudNotif = new Notification(R.drawable.icon_obd, 
            		mContext.getString(R.string.notification_running), when);
            // FLAG_ONGOING_EVENT keeps the user from dismissing it; it goes away only through a
            // start, init or fini, or is replaced by another post under the same id.
            backgroudNotif.flags |= Notification.FLAG_ONGOING_EVENT;
            backgroudNotif.contentIntent = contentIntent;
            backgroudNotif.contentView = new RemoteViews(mContext.getPackageName(),
                R.layout.backgroud_notification);
            
            Date date=new Date(when);
    		String time = "";
    		// Uses the locale's time format when the timestamp is today and its date format
    		// otherwise.
    		if (DateUtils.isToday(when)) {
    			time = DateFormat.getTimeFormat(mContext).format(date);
    		}else{
    			time = DateFormat.getDateFormat(mContext).format(date);
    		}
    		
    		backgroudNotif.contentView.setTextViewText(R.id.time, time);
            
            
            NotificationManager mNotificationMgr = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

            // Same id as every other post here, so this replaces a download notification if one is
            // shown.
            mNotificationMgr.notify(R.string.app_name, backgroudNotif);
            
            mNotificationExist = true;
        }
    }
    
    /**
     * Refreshes the time, second text line and ticker of the posted background notification with
     * info; reposting the same object under the same id updates it in place.
     */
    public static void UpdateBackgroudNotification(String info)
    {
    	Log.d(TAG,"-->[Update backgroud notification]: "+info);
    	if(backgroudNotif != null){
    		
    		long when = System.currentTimeMillis();
    		Date date=new Date(when);
    		String time = "";
    		if (DateUtils.isToday(when)) {
    			time = DateFormat.getTimeFormat(mContext).format(date);
    		}else{
    			time = DateFormat.getDateFormat(mContext).format(date);
    			
    		}
    		backgroudNotif.contentView.setTextViewText(R.id.time, time);
    		backgroudNotif.contentView.setTextViewText(R.id.text2, info);
    		backgroudNotif.tickerText = info;
    		
    	     NotificationManager mNotificationMgr = (NotificationManager) mContext
    	            .getSystemService(Context.NOTIFICATION_SERVICE);

    	     mNotificationMgr.notify(R.string.app_name, backgroudNotif);
    	}
    }
    
    /**
     * Stop handler for use while a download runs: decrements the count for tracked activities, and
     * a non-finishing stop that leaves no activity started posts an ongoing progress notification
     * at 0%. A finishing stop only removes the activity and runs fini when the stack empties;
     * unlike showBackgroudNotificationIf, it never posts in that branch and leaves
     * mTopRunningActivity as it is.
     */
    public static void showDownLoadingNotificationIf(Activity activity,boolean isActivityfinished)
    {
    	if(!mWztInited)
    	{
    		return;
    	}
   	
    	Log.d(TAG,"-->[activity stop]:"+activity);
        
        if(activityStack.contains(activity))
        {
        	mRunningActivityCount--;
        	if(isActivityfinished)
        	{
        		Log.d(TAG,"-->[remove Activity From activityStack]:"+activity);
        		activityStack.remove(activity);
            	if(activityStack.size()==0)
            	{
            		fini();
            	}
        	}
        	else
        	{
        		Log.d(TAG,"-->[activityStack]:"+activityStack.toString());
                Log.d(TAG,"-->[mRunningActivity]:"+mRunningActivityCount);
                
                if(mRunningActivityCount>0)
                {
                	return;
                }
              
                Intent in = new Intent();
                ComponentName cn = new ComponentName("com.eldatro", "com.eldatro.activity.StartActivity");
                
                in.setComponent(cn);
                in.setAction("android.intent.action.MAIN");
                in.addCategory("android.intent.category.LAUNCHER");
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                in.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, in, 0);
                
                long when = System.currentTimeMillis();
                downloadNotif = new Notification(R.drawable.icon_obd, 
                		mContext.getString(R.string.weizhitong_notification_downloading), when);
                downloadNotif.flags |= Notification.FLAG_ONGOING_EVENT;
                downloadNotif.contentIntent = contentIntent;
                downloadNotif.contentView = new RemoteViews(mContext.getPackageName(),
                    R.layout.downloading_notification);
                
                // Initial text is the downloading label followed by 0%, matching the determinate
                // progress bar below with max 100 and value 0.
                String DownMsg = mContext.getString(R.string.weizhitong_notification_downloading)+" "+0+"%";
                downloadNotif.contentView.setTextViewText(R.id.text1, DownMsg);
                downloadNotif.contentView.setProgressBar(R.id.downloadbar,100,0,false);
                
                NotificationManager mNotificationMgr = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);

                mNotificationMgr.notify(R.string.app_name, downloadNotif);
                
                mNotificationExist = true;
        	}
        	
        }
    }
    
    /**
     * progress is treated as a percentage: it is drawn on a bar with max 100 and appended to the
     * label, so 42 gives the label plus 42%. Nothing happens while downloadNotif is null, as it is
     * after any start has cancelled the notification.
     */
    public static void UpdateDownLoadingNotification(int progress)
    {
    	Log.d(TAG,"-->[Update DownLoading progress]: "+progress+"%");
    	 
    	if(downloadNotif != null){
    		
    		downloadNotif.contentView.setProgressBar(R.id.downloadbar,100,progress,false);
    		String DownMsg = mContext.getString(R.string.weizhitong_notification_downloading)+" "+progress+"%";
    		downloadNotif.contentView.setTextViewText(R.id.text1, DownMsg);

    	     NotificationManager mNotificationMgr = (NotificationManager) mContext
    	            .getSystemService(Context.NOTIFICATION_SERVICE);

    	     mNotificationMgr.notify(R.string.app_name, downloadNotif);
    	}
    }
    
    
    /**
     * Posts the download outcome only after init and while no activity is started. result 0 means
     * complete, -1 failed and -2 insufficient storage; any other value leaves tick null.
     */
    public static void showDownLoadFinishNotification(Activity activity,int result)
    {
    	Log.d(TAG,"-->[show DownLoad Finish Notification result]: "+result);
    	if (!mWztInited) {
    		return;
		}
    	
    	if(mRunningActivityCount>0)
        {
        	return;
        }
    	
    	String tick = null;
    	switch(result)
    	{
    	case 0:
    		tick = mContext.getString(R.string.weizhitong_notification_download_complete);
    		break;
    	case -1:
    		tick = mContext.getString(R.string.weizhitong_notification_download_fail);
    		break;
    	case -2:
    		tick = mContext.getString(R.string.message_prompt_insufficient_storage_space);
    		break;
    	default:
    		tick = null;
    		break;
    	}
    	
    	
    	 Intent in = new Intent();
         ComponentName cn = new ComponentName("com.eldatro", "com.eldatro.activity.StartActivity");
         
         in.setComponent(cn);
         in.setAction("android.intent.action.MAIN");
         in.addCategory("android.intent.category.LAUNCHER");
         in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         in.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

         PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, in, 0);
         
         long when = System.currentTimeMillis();
         downloadNotif = new Notification(R.drawable.icon_obd, 
        		 tick, when);
         // Plain assignment, so this notification is not ongoing and is dismissed when tapped;
         // DEFAULT_ALL adds the default sound, vibration and lights.
         downloadNotif.flags = Notification.FLAG_AUTO_CANCEL;
         downloadNotif.defaults = Notification.DEFAULT_ALL;
     
         downloadNotif.contentIntent = contentIntent;
         // Reuses the background layout, with tick as the second text line.
         downloadNotif.contentView = new RemoteViews(mContext.getPackageName(),
             R.layout.backgroud_notification);
         
         {
 			Date date=new Date(when);
 			String time = "";

 			if (DateUtils.isToday(when)) {
 				time = DateFormat.getTimeFormat(mContext).format(date);
 			}else{
 				time = DateFormat.getDateFormat(mContext).format(date);
 			}
 			
 			downloadNotif.contentView.setTextViewText(R.id.time, time);
         }
         
         downloadNotif.contentView.setTextViewText(R.id.text2, tick);
         
         NotificationManager mNotificationMgr = (NotificationManager) mContext
             .getSystemService(Context.NOTIFICATION_SERVICE);

         mNotificationMgr.notify(R.string.app_name, downloadNotif);
         // Marked as shown so the next activity start cancels it.
         mNotificationExist = true;
    }

    /**
     * Called when an activity starts: initializes lazily, shifts the previous top into
     * mBottomRunningActivity, records the new top, adds the activity to the stack if it is new and
     * counts it as running. Any shown notification is then cancelled because the app is in the
     * foreground again.
     */
    public static void cancelBackgroudNotificationIf(Activity activity)
    {
    	if(!mWztInited)
    	{
    		WztNotification.init(activity.getApplicationContext());
    	}
    	
    	Log.d(TAG,"-->[activity start]:"+activity.toString());
    	
    	// Order matters: the old top has to be saved before it is overwritten.
    	mBottomRunningActivity = mTopRunningActivity;
    	mTopRunningActivity = activity;
    	
    	if(!activityStack.contains(activity))
    	{
    		Log.d(TAG,"-->[add Activity From activityStack]:"+activity);
    		activityStack.add(activity);
    	}
    	
    	Log.d(TAG,"-->[activityStack]:"+activityStack.toString());
    	// Counted even when the activity was already in the stack, matching the decrement each
    	// tracked stop makes.
    	mRunningActivityCount ++;
    	Log.d(TAG,"-->[mRunningActivity]:"+mRunningActivityCount);
        
        if (mNotificationExist) {
            NotificationManager mNotificationMgr = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationMgr.cancel(R.string.app_name);
            
            mNotificationExist = false;
            // downloadNotif and backgroudNotif are cleared so later updates do not post again.
            downloadNotif = null;
            backgroudNotif = null;
        }
    }
    
    /**
     * Drops an activity from tracking without touching the running count, and runs fini whenever
     * the stack ends up empty, including when it was already empty.
     */
    public static void removeActivityFromRemainList(Activity activity)
    {
    	if(!mWztChatInited)
    	{
    		return;
    	}
    	
    	if(activityStack.contains(activity))
    	{
    		Log.d(TAG,"-->[remove Activity From activityStack]:"+activity);
    		activityStack.remove(activity);
    	}
    	
    	if(activityStack.size()==0)
    	{
    		fini();
    	}

    }
    
    public static boolean isAppRunningBackground()
    {
    	// True only after init, with at least one tracked activity and none started. The && order
    	// matters because activityStack is null whenever mWztChatInited is false.
    	return mWztChatInited && !activityStack.isEmpty() && (mRunningActivityCount == 0);
    }
    
    /**
     * Last activity that stopped without finishing; init and fini do not reset it.
     */
    public static Activity getTopStopedActivity()
    {
    	return mTopStopedActivity;
    }
    
    /**
     * Most recently started activity, null after it stops; after a finishing stop in
     * showBackgroudNotificationIf it falls back to the activity started before it.
     */
    public static Activity getRunningActivity()
    {
    	return mTopRunningActivity;
    }
  
}
