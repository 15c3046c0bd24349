/*
 * Runs the phone side of a Bluetooth link to one OBD device: it queues outgoing command strings,
 * parses incoming text frames, and stores history records, trip data and fault codes through
 * ObdDataAdapter. Calling startObdService builds the per-device ObdContext and starts two worker
 * threads that share two synchronized queues. CmdThread drains cmdBuffer and sends one command at
 * a time while the link is up. DataThread drains dataBuffer, checks each frame's checksum and
 * serial, then dispatches on its two-character type, posting progress and alarm messages to the UI
 * handler or the alarm handler. The parsed device start time, the device version and the
 * correction rates are shared by every parser path.
 */
package com.eldatro.obd.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.garrivik.bean.HistoryData;
import com.garrivik.bean.ObdDevice;
import com.garrivik.bean.ObdFaultCode;
import com.garrivik.bean.ObdFaultCode2;
import com.garrivik.bean.RealtimeData;
import com.garrivik.db.ObdDataAdapter;
import com.garrivik.http.data.HttpRequestOBDClient;
import com.eldatro.service.TestService;
import com.eldatro.util.ClsUtils;
import com.eldatro.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class  ObdController {
	private static final String TAG = "OBD";
	public static final String ACTION_OBD_EVENT="com.action.obd.event";
	public static final String MSG_TYPE="msg_type";
	public static final int NOTIFY_ID_NEW_FAULT_CODE=1000;
	public static final int NOTIFY_ID_NEW_FENCE_ALARM=1001;
	/**
	 * Message codes sent as Message.what to the handlers set through setHandler and
	 * setAlarmHandler; sendEvent can also broadcast one of them as the MSG_TYPE extra.
	 */
	public static final int OBD_MSG_SYNC_START=0;
	public static final int OBD_MSG_SYNC_END=1;
	public static final int OBD_MSG_SYNC_PROGRESS=2;
	public static final int OBD_MSG_CMD_RESULT=3;
	public static final int OBD_MSG_CONTECTED=4;
	public static final int OBD_MSG_CONTECT_FAIL=5;
	public static final int OBD_MSG_CONTECT_LOST=6;
	public static final int OBD_MSG_SYNC_CANCEL=7;//时间同步失败
	public static final int OBD_MSG_SYNC_TIMEOUT=8;//同步超时
	public static final int OBD_MSG_NO_RESPONSE=9;//设备长时间没有回应
	public static final int OBD_MSG_CONTECT_CANCEL=10;//连接超时
	public static final int OBD_MSG_NEW_FAULT_CODE=11;//最新检测到新故障
	public static final int OBD_MSG_FAULT_CODE=12;//当前所有故障
	
	private BTBroadcastReceiver btReceiver = null;
	public BluetoothSet mBluetoothSet=null;
	Context context;
	/**
	 * dataBuffer holds received raw frames and cmdBuffer holds pending outgoing commands; both are
	 * used as FIFO queues, and only through the synchronized methods below.
	 */
	public List<String> dataBuffer;
	public List<String> cmdBuffer;
	private CmdThread cmdThread;
	private DataThread dataThread;
	public ObdContext obd=null;
	/**
	 * Phone time, in corrected milliseconds, at which the device last reported its start (a "0E"
	 * frame); while it is 0, history ("04") and fault-record ("06") frames are dropped.
	 */
	public long deviceStartTime = 0;
	/**
	 * Mobile time of the newest stored history record for this device, loaded by startSync; later
	 * parsed records and fault codes must be newer than this plus a margin before they are stored.
	 */
	public long recentSyncTime = 0;
	/**
	 * Offset in milliseconds added to System.currentTimeMillis() wherever a phone timestamp is
	 * taken, so every stored time uses the same corrected clock.
	 */
	public long correctTime=0;
	/**
	 * Set when the device acknowledges a "0F" sync request and cleared by the next start frame,
	 * which then reports OBD_MSG_SYNC_END.
	 */
	public boolean isSync=false;
	Handler handler;
	Handler alarmHandler;
	ObdDataAdapter obdDBAdapter;
	/**
	 * Starts as true, so ACTION_FOUND broadcasts are ignored until an ACL disconnect for the
	 * device's address sets it to false.
	 */
	private boolean isConnected=true;
	
	private static ObdController obdController;
	
	private static final int OBD_V0 = 0;
	private static final int OBD_V1 = 1;
	/**
	 * Chooses between the OBDV01 and OBDV02 parsers and time formats; creatObdContext sets it from
	 * the device serial.
	 */
	private int obd_version=OBD_V1;
	//滴答脉冲、里程、耗油量 修正系数
	public float[] fix_rate={1,1,1};
	/**
	 * Calculation type of the latest realtime frame, kept so other code can see which fix_rate
	 * entry was last applied.
	 */
	public int fix_type=0;

    /**
     * Lazily creates one shared instance; the context passed on the first call is kept for the
     * life of the process and later arguments are ignored.
     */
    public static synchronized ObdController getObdController(Context context)
    {
        if (obdController == null)
        {
         obdController = new ObdController(context);
        }
        return obdController; 
    }
	
	ObdController(Context context){
		this.context=context;
		dataBuffer=new ArrayList<String>();
		cmdBuffer=new ArrayList<String>();
		obdDBAdapter=new ObdDataAdapter(context);
	}
	
	public void setHandler(Handler handler){
		this.handler=handler;
	}
	public Handler getHandler(){
		return this.handler;
	}
	public Handler getAlarmHandler(){
		return this.alarmHandler;
	}
	public void setAlarmHandler(Handler handler){
		this.alarmHandler=handler;
	}
	public void creatObdContext(ObdDevice bean){
		// The previous device's trip is saved first, because the obd field is replaced on the next
		// line and its trip would otherwise be lost.
		saveTrip();
		obd=new ObdContext();
		obd.setObdSn(bean.getDeviceId());
		obd.setObdAddr(bean.getBtAddr());
		obd.setOrgUID(bean.getOrgUID());
		//trip
		obd.setTrip(obdDBAdapter.getTrip(bean.getDeviceId()));
		
		// Rates are reset to 1 before fixData, so a device with missing or unparsable fuel data
		// never inherits the previous device's rates.
		fix_rate=new float[]{1,1,1};
		fixData(bean.getFuelType(), bean.getEmissions());

		if (!TextUtils.isEmpty(obd.getObdSn())) {
			// The second and third characters of the serial give the version: for a serial like
			// "X01…", v = 1 selects OBD_V0, while "X02…" gives 2 and selects OBD_V1. Characters
			// that are not digits throw NumberFormatException out of this method.
			int v = Integer.parseInt(obd.getObdSn().substring(1, 3));
			if (v <= 1) {
				obd_version = OBD_V0;
			} else {
				obd_version = OBD_V1;
			}
			// Serials starting with "C" or "D" always use OBD_V1, whatever digits follow.
			if (obd.getObdSn().startsWith("C")) {
				obd_version = OBD_V1;
			}
			if (obd.getObdSn().startsWith("D")) {
				obd_version = OBD_V1;
			}
		}

 	}
	public void saveTrip(){
		if(obd!=null&&obd.getTrip()!=null){
			// The stored row is deleted before the insert, so the database keeps one trip row per
			// device ID.
			obdDBAdapter.deleteTrip(obd.getTrip().getDeviceId());
			obdDBAdapter.addTrip(obd.getTrip());
		}
	}
	
	public String convertCmd(String cmd, String param) {
		// Needs an ObdContext, so it may only be called after creatObdContext or startObdService.
		return OBDBase.convertCmd(obd.getObdSn(), cmd, param);
	}
	/*
	 * obd service start
	 */
	public void startObdService(ObdDevice bean){
		Log.d(TAG, "--> obd service start");
		// The context is built before anything else, because the receiver, the threads and the
		// first queued commands all read obd's serial and address.
		deviceStartTime=0;
		creatObdContext(bean);
		// An open link is torn down first; stopObdService also unregisters the receiver and clears
		// mBluetoothSet, which are set up again below.
		if(isContected())
			stopObdService();
		// Written after the possible stopObdService call, which stores 0, so the flag ends up as
		// 1.
		setReportOBD(1);
		regReceiver();
		if(mBluetoothSet==null)
			mBluetoothSet=new BluetoothSet(context);
		mBluetoothSet.backgroundopenBluetooth();
		// Any older threads are told to stop before new ones start, so only one pair polls the
		// shared queues.
		if(dataThread!=null)
			dataThread.cancel();
		if(cmdThread!=null)
			cmdThread.cancel();
		dataThread = new DataThread();
		dataThread.start();
		cmdThread=new CmdThread();
		cmdThread.start();
		
		// These two commands wait in the queue until CmdThread sees a connected link.
		addCmd(OBDBase.convertCmd(obd.getObdSn(), "01", null));
		addCmd(OBDBase.convertCmd(obd.getObdSn(), "0D", null));
	}
	public void stopObdService(){
		Log.d(TAG, "--> obd service stop");
		setReportOBD(0);
		// Threads are stopped only through their flags, never interrupted, so isInterrupted stays
		// false here and both threads are always cancelled and dropped.
		if(dataThread!=null&&!dataThread.isInterrupted()){
			dataThread.cancel();
			dataThread=null;
		}
		if(cmdThread!=null&&!cmdThread.isInterrupted()){
			cmdThread.cancel();
			cmdThread=null;
		}
		if(mBluetoothSet!=null){
			mBluetoothSet.stopBTService();
			mBluetoothSet=null;
		}
		// Stores the current trip so creatObdContext can reload it on the next start.
		if(obd!=null)
			obdController.saveTrip();
		unregReceiver();
	}
	public boolean isContected(){
		if(mBluetoothSet!=null){
			return mBluetoothSet.isConnected();
		}
		return false;
	}
	public void retryObdService(){
		Log.d(TAG, "--> obd service retry");
		// Restarts only the Bluetooth link; the threads, the queues and the ObdContext are kept.
		if(mBluetoothSet!=null){
			mBluetoothSet.stopBTService();
			mBluetoothSet.backgroundopenBluetooth();
		}
	}	
	
	public boolean openBluetooth(Activity activity){
		boolean isOpen=false;
		// Replaces any existing mBluetoothSet with one bound to this activity, which the service
		// paths will then reuse.
		mBluetoothSet=new BluetoothSet(activity);
		if(!mBluetoothSet.isSupported()){
			Toast.makeText(activity, "本地设备不支持蓝牙", Toast.LENGTH_SHORT).show();
		}else{
			mBluetoothSet.openBluetooth(activity);
			isOpen=true;
		}	
		return isOpen;
	}
	public void closeBluetooth() {
        // Turns the whole phone adapter off, not just this link.
        BluetoothAdapter mBl = BluetoothAdapter.getDefaultAdapter();
        if (mBl != null) {
            if (mBl.isEnabled()) {
            	mBl.disable();
            	Log.d(TAG, "-->close Bluetooth");
            }
        }
	}
	/**
	 * 从最近一条已存记录之后10分钟起请求同步历史数据
	 */
	public void startSync(){
		// With no stored record, startTime stays 0 and the request starts from the beginning of
		// the device's history.
		long startTime=0;
		ObdDataAdapter obdDBAdapter=new ObdDataAdapter(context);
		HistoryData data=obdDBAdapter.queryRecentObdData(obd.getObdSn());
		if(data!=null){
			recentSyncTime=data.getMobileTime();
		}
		if (obd_version == OBD_V0) {
			if (data != null && deviceStartTime != 0
					&& deviceStartTime < data.getMobileTime()) {
				// V0 counts seconds from device start: with deviceStartTime 1,000,000 ms and a
				// last record at 1,300,000 ms, startTime is 300,000/1000 + 600 = 900.
				startTime = (data.getMobileTime() - deviceStartTime) / 1000 + 10 * 60;
			}
		}else{
			if(data!=null){
				// V1 uses absolute milliseconds, ten minutes after the newest record, converted by
				// OBDV02.toOBDTimeString below.
				startTime=data.getMobileTime()+10*60*1000;
			}
		}
		Log.d(TAG, "同步起点时间:"+startTime);
		// Cleared here and set again only when the device acknowledges the "0F" request.
		isSync=false;
		addCmd(OBDBase.convertCmd(obd.getObdSn(),"0D",null));
		if (obd_version == OBD_V0) {
			addCmd(OBDBase.convertCmd(obd.getObdSn(), "0F",String.valueOf(startTime)));
		}else{
			addCmd(OBDBase.convertCmd(obd.getObdSn(), "0F",OBDV02.toOBDTimeString(startTime)));
		}
	}
	
	
    /**
     * Producer side of the receive queue that DataThread drains in arrival order.
     */
    public synchronized void addCommData(String data)
    { 
    	dataBuffer.add(data);
    }
    /**
     * Removes and returns the oldest frame, or null when the queue is empty.
     */
    public synchronized String getCommData()
    {
    	String data = null; 
        if(dataBuffer.size() > 0)
        {
            data = dataBuffer.get(0);
            dataBuffer.remove(0); 
        }
        return data;
    }
    
    public synchronized void addCmd(String data)
    { 
    	// A command string already waiting is not queued again, so periodic requests cannot pile
    	// up while the link is down.
    	if(!cmdBuffer.contains(data))
    		cmdBuffer.add(data);
    }
    public synchronized String getCmd()
    {
    	String data = null;
        if(cmdBuffer.size() > 0)
        {
            data = cmdBuffer.get(0);
            cmdBuffer.remove(0); 
        }
        return data;
    }
    public synchronized void removeAllCmd(){
    	// Drops every pending command, including any queued by DataThread's timers.
    	cmdBuffer.clear();
    }
    
	/**
	 * 命令线程
	 */
    class CmdThread extends Thread
    {
    	/**
    	 * The loop runs while this is true; cancel sets it false, and the thread ends after its
    	 * current pass.
    	 */
    	private volatile boolean isStop=true;
    	private static final String TAG="CmdThread";
        @Override
        public void run() {
        	Log.d(TAG, "命令线程启动!!");
            while(isStop)
            {
            	try {
            		
					// Each pass waits 100 ms, and 100 ms more when connected, so the queue is read
					// at most about every 200 ms.
					sleep(100);
					if(isContected()){
						sleep(100);
						String cmd=getCmd();
						if(!TextUtils.isEmpty(cmd)){
							if(mBluetoothSet!=null)
								mBluetoothSet.sendMessage(cmd);
							// Leaves at least 500 ms after each send before the next command goes
							// out.
							sleep(500);
						}
					}
					
				} catch (Exception e) {
					Log.d(TAG, e.toString());
					e.printStackTrace();
				}
            }
        }
        
        public void cancel() {
        	Log.d(TAG, "命令线程 stop!");
            isStop=false;
        }
    }
	/**
	 * 数据线程
	 */
   class DataThread extends Thread{
	   /**
	    * Counts consecutive empty 100 ms polls while connected; it resets on any frame or on a
	    * lost link.
	    */
	   private int time_out=0;//无数据计数，超过阈值报警
	   /**
	    * Counts every empty poll while connected and is never reset, so the periodic requests
	    * below are spaced in idle polls, not wall time.
	    */
	   private int count=0;
	   private volatile boolean isStop=true;
	  
       @Override
       public void run() {
       	Log.d(TAG, "数据线程启动!");
           while(isStop)
           {   
        	   try {           		   
           		String ReceiveBuffer=getCommData();
        	   	   if (TextUtils.isEmpty(ReceiveBuffer)) {	
        	   		   sleep(100);	
        	   		   if(isContected()){
        	   			   // 160 empty polls (about 16 s plus processing) report
        	   			   // OBD_MSG_NO_RESPONSE and restart the count; at 80 polls (about 8 s) a
        	   			   // "01" request is queued once.
        	   			   if(++time_out>8*20&&handler!=null){
        	   				   time_out=0;
        	   				   handler.obtainMessage(OBD_MSG_NO_RESPONSE).sendToTarget();
        	   			   }
        	   			   if(time_out==8*10){//较长时间未有数据，请求当前数据
        	   				   addCmd(OBDBase.convertCmd(obd.getObdSn(), "01", null));
        	   			   }
        	   			   //定时查询故障
        	   			   count++;
        	   			   // Offsets keep the timers apart: "19" at count 80, 380, 680…; "13" at
        	   			   // 160, 1360…; startSync at 120, 1920…
        	   			   if(count%300==80){
        	   				   addCmd(OBDBase.convertCmd(obd.getObdSn(), "19", null));
        	   			   }
        	   			   if(count%1200==160){
        	   				   addCmd(OBDBase.convertCmd(obd.getObdSn(), "13", null));
        	   			   }
        	   			   if(count%1800==120){//定时请求历史数据
        	   				   startSync();
        	   			   }
        	   		   }else{
        	   			time_out=0;
        	   		   }
        	   		   continue;
           		} else {
           			time_out=0;
           			// Expected layout after removing spaces: "$", a two-character type at 1–2, an
           			// eleven-character serial at 3–13, two further characters, the comma-separated
           			// parameters up to length-3, a two-character checksum, then "*".
           			ReceiveBuffer = ReceiveBuffer.replace(" ", "");//去空格
           			if(!ReceiveBuffer.startsWith("$")||!ReceiveBuffer.endsWith("*"))
           				continue;
       				try{
	       				String cmdType=ReceiveBuffer.substring(1, 3);
	       				String deviceSn=ReceiveBuffer.substring(3, 14);
	       				// The checksum covers every character between "$" and the checksum itself;
	       				// for a 25-character frame that is indices 1 to 21, with the checksum at
	       				// 22–23.
	       				String checkData=ReceiveBuffer.substring(1, ReceiveBuffer.length()-3);
	       				String checkCode=ReceiveBuffer.substring(ReceiveBuffer.length()-3, ReceiveBuffer.length()-1);
	       				String[] params=ReceiveBuffer.substring(16, ReceiveBuffer.length()-3).split(",");
	       				// Frames that are too short, or that fail these checks, are skipped;
	       				// substring errors land in the inner catch and are logged as format
	       				// errors.
	       				if (!checkCode.equals(OBDBase.getCheckSum(checkData))) {
	       					Log.d(TAG, "校验错误"+checkData+","+checkCode);
	       					continue;
	       				}
	       				if(!obd.getObdSn().equals(deviceSn)){
	       					Log.d(TAG, "设备ID不匹配："+obd.getObdSn()+","+deviceSn);
	       					continue;
	       				}
	       				// Records that the device answered with the serial this context expects.
	       				obd.setMacthDeviceId(true);
	       				if(cmdType.equals("00")){
	       					// A "00" frame with payload "0F,0" acknowledges the history request
	       					// that startSync sends, so syncing begins.
	       					if(ReceiveBuffer.substring(16, ReceiveBuffer.length()-3).equals("0F,0")){
	       						Log.d(TAG, "同步开始");
	       						if(handler!=null)
	       							handler.obtainMessage(OBD_MSG_SYNC_START).sendToTarget();
	       						isSync=true;
           					}
	       					// A "15,0" payload is forwarded to the alarm handler as message 113.
	       					if(ReceiveBuffer.substring(16, ReceiveBuffer.length()-3).equals("15,0")){
		       					if(alarmHandler!=null)
		       						alarmHandler.obtainMessage(113).sendToTarget();
	       					}
	       				}else if(cmdType.equals("04")){//历史数据
	       					// Until a start frame has been seen, V0 record times cannot be
	       					// converted to phone time, so history frames are dropped.
	       					if(deviceStartTime==0)
	       						continue;
	       					HistoryData obdData;
	      					if(obd_version==OBD_V0){
	       						obdData=OBDV01.parseHistoryData(params);
	       					}else{
	       						obdData=OBDV02.parseHistoryData(params);
	       					}
	       					obdData.setSync(0);
       						obdData.setDeviceId(obd.getObdSn());
	       					// The calculation type picks one of the three fix_rate entries, so it
	       					// must be 0, 1 or 2; any other value throws and the frame is dropped.
	       					obdData.setFixRate(fix_rate[obdData.getCalculateType()]);
	       					if(obd_version==OBD_V0){
	       						// V0 times are seconds since device start: with deviceStartTime
	       						// 5,000,000 ms and a device time of 60, mobile time is 5,060,000.
	       						obdData.setMobileTime(deviceStartTime+obdData.getDeviceTime()*1000L);
	       					}else{
	       						obdData.setMobileTime(OBDV02.toParseOBDTime(params[0]));
	       					}
	       					// Only records more than ten minutes past the newest stored record are
	       					// inserted, matching the ten-minute start used in startSync.
	       					if(obdData.getMobileTime()>recentSyncTime+10*60*1000){
								obdDBAdapter.insert(obdData);
	       						Log.d(TAG, "to db:"+obdData.toString());
	       					}
	       					if(handler!=null){
     							// Progress is the record's device time as a percentage of the time
     							// since device start: 900 s of device time, 30 minutes after
     							// start, gives 900,000·100/1,800,000 = 50.
     							long progress=obdData.getDeviceTime()*1000L*100L/(System.currentTimeMillis()+correctTime-deviceStartTime);
     							handler.obtainMessage(OBD_MSG_SYNC_PROGRESS,(int)progress,0).sendToTarget();
     						}
     						LogUtils.Log(obdData.toString());
	       				}else if(cmdType.equals("05")){//实时数据
	      					RealtimeData tripData=obd.getTrip();
	      					if(tripData==null){
	      						tripData=new RealtimeData();
	      						tripData.setDeviceId(obd.getObdSn());
	      						obd.setTrip(tripData);
	      					}
	      					// The sum of trip, idle and stop times is compared before and after
	      					// parsing; mobile time moves only when one of them changed.
	      					long trip_old=tripData.getTripTime()+tripData.getIdleTime()+tripData.getStopTime();
	       					if(obd_version==OBD_V0){
		       					OBDV01.parseRealtimeData(tripData, params);
	       					}else{
		       					OBDV02.parseRealtimeData(tripData, params);
	       					}
	       					tripData.setUpdateTime(System.currentTimeMillis());
	       					long trip_new=tripData.getTripTime()+tripData.getIdleTime()+tripData.getStopTime();
	       					if(trip_new!=trip_old){
	       						tripData.setMobileTime(System.currentTimeMillis()+correctTime);
	       					}
	       					fix_type=tripData.getCalculateType();
	       					tripData.setFixRate(fix_rate[tripData.getCalculateType()]);
	       					LogUtils.Log(tripData.toString());
	       				}else if(cmdType.equals("06")){//故障码解析
      					if(deviceStartTime==0)
      						continue;
	      					ObdFaultCode tempData=new ObdFaultCode();
	      					tempData.setSync(0);
	      					tempData.setDeviceId(obd.getObdSn());
	      					// The first parameter is always parsed as a number, even when it is a
	      					// twelve-character V02 timestamp.
	      					tempData.setDeviceTime(Long.parseLong(params[0]));
  							if(params[0].length()==12){
	      						tempData.setMobileTime(OBDV02.toParseOBDTime(params[0]));
  							}else{
	      						tempData.setMobileTime(deviceStartTime+tempData.getDeviceTime()*1000);
  							}
  							String code=params[1];
  							// Every parameter after the time is joined back with commas to form
  							// the stored code text.
  							for(int i=2;i<params.length;i++){
  								code+=","+params[i];
  							}
  							tempData.setFaultCode(code);
	      					// Fault records need to be only ten seconds past recentSyncTime,
	      					// unlike history records, which need ten minutes.
	      					if(tempData.getMobileTime()>recentSyncTime+10*1000){
	      						obdDBAdapter.addFaultCode(tempData);
	      						Log.d(TAG, "fault code to db:"+tempData.toString());
	       					}      					
	       				}else if(cmdType.equals("0B")){
	       				}else if(cmdType.equals("0E")){//启动
	       					// For V0 this is seconds since device start; for V1 the same text is
	       					// re-read as an absolute device time below.
	       					long time=Long.parseLong(params[0]);
	       					if (obd_version == OBD_V1) {
		       					time=OBDV02.toParseOBDTime(params[0]);
		       					// When the device clock differs from corrected phone time by more
		       					// than a minute, queues a "03" with the phone time, followed by a
		       					// "19".
		       					if(Math.abs(time-System.currentTimeMillis()-correctTime)>1000*60){//大于1分钟校时
		       						addCmd(OBDBase.convertCmd(obd.getObdSn(), "03", OBDV02.toOBDTimeString(System.currentTimeMillis()+correctTime)));
		       						addCmd(OBDBase.convertCmd(obd.getObdSn(), "19", null));
		       					}
		       					deviceStartTime=System.currentTimeMillis()+correctTime;
	       					}else{
		       					// V0 back-dates the start: a report of 120 s sets deviceStartTime
		       					// to now + correctTime − 120,000.
		       					deviceStartTime=System.currentTimeMillis()+correctTime-1000*time;
	       					}
	       					// A start frame arriving during a sync ends that sync.
	       					if(isSync){
	       						isSync=false;
	       						Log.d(TAG, "同步结束");
	       						if(handler!=null)
	       							handler.obtainMessage(OBD_MSG_SYNC_END).sendToTarget();
	       					}	
	       				}else if(cmdType.equals("14")){//最新故障
	       					// The raw fault payload is always forwarded, even when it is empty.
	       					if(alarmHandler!=null){
	       						Message msg=new Message();
	       						Bundle data=new Bundle();
	       						data.putString("faultCode", ReceiveBuffer.substring(16, ReceiveBuffer.length()-3));
	       						msg.setData(data);
	       						msg.what=OBD_MSG_FAULT_CODE;
	       						alarmHandler.sendMessage(msg);
	       					}
	       					if(!TextUtils.isEmpty(ReceiveBuffer.substring(16, ReceiveBuffer.length()-3))){
	       						boolean isNewAlam=false;
	       						List<ObdFaultCode2> codeList2=new ArrayList<ObdFaultCode2>();
	       						// Each reported code is looked up or created; a code not already
	       						// current gets a new start time and marks this frame as a new
	       						// alarm.
	       						for(String value:params){
	       							ObdFaultCode2 code=obdDBAdapter.getFaultCode2(obd.getObdSn(), value);
	       							if(code==null){
	       								code=new ObdFaultCode2();
	       								code.setDeviceId(obd.getObdSn());
	       								code.setFaultCode(value);
	       								code.setIsCurrent(0);
	       								obdDBAdapter.addFaultCode2(code);
	       							}
	       							if(code.getIsCurrent()==0){
	       								code.setStartTime(System.currentTimeMillis()+correctTime);
	       								code.setIsCurrent(1);
	       								isNewAlam=true;
	       							}
	       							code.setEndTime(System.currentTimeMillis()+correctTime);
	       							codeList2.add(code);
	       						}
	       						// Every code for the device is first marked not current, then only
	       						// the codes in this frame are written back, so codes missing from
	       						// the frame stop being current.
	       						obdDBAdapter.updateFaultCode2NotCurrent(obd.getObdSn());
	       						for(ObdFaultCode2 code:codeList2){
	       							obdDBAdapter.updateFaultCode2(code);
	       						}
	       						// A new alarm goes to the alarm handler, or to the UI handler when
	       						// no alarm handler is set, and the whole code list is also stored
	       						// as a fault record.
	       						if(isNewAlam){
	       							if(alarmHandler!=null){
	       								alarmHandler.obtainMessage(OBD_MSG_NEW_FAULT_CODE).sendToTarget();
	       							}else if(handler!=null){
	       								handler.obtainMessage(OBD_MSG_NEW_FAULT_CODE).sendToTarget();
	       							}
	       							ObdFaultCode tempData=new ObdFaultCode();
	      							tempData.setSync(0);
	      							tempData.setDeviceId(obd.getObdSn());
	      							tempData.setMobileTime(System.currentTimeMillis()+correctTime);
	      							tempData.setFaultCode(ReceiveBuffer.substring(16, ReceiveBuffer.length()-3));
	      							obdDBAdapter.addFaultCode(tempData);
       							}
	       					}
		       			}else if(cmdType.equals("17")){//收到通用的PID指令
		       				LogUtils.Log("-->"+ReceiveBuffer.substring(16, ReceiveBuffer.length()-3));
	       					// The parameter payload is handed to the context's PID object
	       					// unparsed.
	       					obd.getPid().receiveData(ReceiveBuffer.substring(16, ReceiveBuffer.length()-3));
	       				}
        	   		} catch (Exception e) {
        	   			// Any parse or database error drops only this frame; the loop carries on.
        	   			Log.d(TAG, "格式错误"+e.toString());
        	   			e.printStackTrace();
        	   		}
           		}
			} catch (InterruptedException e) {
				// An interrupt during sleep is logged and the loop keeps running; only cancel
				// stops it.
				e.printStackTrace();
			}
        }
   }
		
        /**
         * Stops the loop after its current pass; a thread blocked in sleep finishes that sleep
         * first.
         */
        public void cancel() {
        	Log.d(TAG, "数据线程停止!");
            isStop=false;
        }
    }	
	 
	
    /**
     * Registers at most once, using the shared context, so ACL and pairing events are seen without
     * any activity.
     */
    private void regReceiver() {
        if (btReceiver == null) {
            btReceiver = new BTBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
            context.registerReceiver(btReceiver, filter);
        }
    }
    /**
     * Safe to call repeatedly; the null check keeps unregisterReceiver from being called twice.
     */
    private void unregReceiver() {
        if (btReceiver != null) {
        	context.unregisterReceiver(btReceiver);
            btReceiver = null;
        }
    }
    /**
     * Handles only events whose device address equals the current ObdContext's address; all events
     * are ignored until a context exists.
     */
    private class BTBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //找到设备
            if (!isConnected && BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
            	BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            	// A found device is passed to connectToExisting only when the link is marked down.
            	if(obd==null)
            		return;
            	if(device.getAddress().equals(obd.getObdAddr())){
            		connectToExisting(device);
            		Log.d(TAG, "-->Found:"+obd.getObdAddr());
            	}
            }
            //连接成功
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                // Get the BluetoothDevice object from the Intent
            	BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            	if(obd==null)
            		return;
            	if(device.getAddress().equals(obd.getObdAddr())){
            		// The ACL connection starts TestService, and the matching disconnect below
            		// stops it.
            		isConnected=true;
            		Log.d(TAG, "-->Connected:"+obd.getObdAddr());
					Intent testService = new Intent(context, TestService.class);
					context.startService(testService);
            	}
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            	BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            	if(obd==null)
            		return;
            	if(device.getAddress().equals(obd.getObdAddr())){
            		isConnected=false;
            		Log.d(TAG, "-->Disconnect:"+obd.getObdAddr());
					Intent testService = new Intent(context, TestService.class);
					context.stopService(testService);
            	}
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
            	BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            	if(obd==null)
            		return;
            	if(device.getAddress().equals(obd.getObdAddr())){
            		try {
						// Pairing with the OBD device uses a fixed PIN set through ClsUtils, then
						// bonds and cancels the user prompt so no dialog needs answering.
						ClsUtils.setPin(device.getClass(), device, "1234"); // 手机和蓝牙采集器配对
						ClsUtils.createBond(device.getClass(), device);
						ClsUtils.cancelPairingUserInput(device.getClass(), device);
						Log.e(TAG, "-->pair:"+obd.getObdAddr());
					} catch (Exception e) {
						Log.e(TAG, "-->pair:"+e.toString());
						e.printStackTrace();
					}
            	}
            }
        }
      }   
    private void connectToExisting(BluetoothDevice device) {
	}
    
    
    /**
     * Input like fuelType "92", emissions "1.6L" gives fix_rate[1] = 725/92 ≈ 7.88 and fix_rate[2]
     * = 1.6·725/184 ≈ 6.30; fix_rate[0] stays 1. Unparsable numbers leave the rates unchanged.
     */
    public void fixData(String fuelType,String emissions){
		try {
			if(!TextUtils.isEmpty(fuelType)&&!TextUtils.isEmpty(emissions)&&!fuelType.equals("null")&&!emissions.equals("null")){
				if(emissions.contains("L")){
					emissions=emissions.replace("L", "");
				}
				fix_rate[1]=725/Float.parseFloat(fuelType);
				fix_rate[2]=Float.parseFloat(emissions)*725/(2*Float.parseFloat(fuelType));
				Log.e(TAG, "-->fix rate ok");
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Blocks the calling thread; an interrupt is swallowed and its flag cleared.
	 */
	public void delayMs(int interval){
		try {
			Thread.sleep(interval);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	/**
	 * isReportOBD=1,上报obd数据
	 * isReportOBD=0,不上报obd数据
	 * @param isReportOBD
	 */
	public void setReportOBD(int isReportOBD){
		 // Stored under "isReportOBD" in the "setpositionparam" preferences; commit writes the
		 // value synchronously.
		 SharedPreferences sp = context.getSharedPreferences("setpositionparam",Context.MODE_APPEND);
		 SharedPreferences.Editor ed=sp.edit();
		 ed.putInt("isReportOBD",isReportOBD);
		 ed.commit();
	}
	/**
	 * Sends the log on a new background thread each call, so the caller never waits; errors are
	 * only printed.
	 */
	public void webLog(final String tag1,final String tag2,final String info){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					
					HttpRequestOBDClient.writeWeblog(tag1, tag2, info);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Broadcasts ACTION_OBD_EVENT with the given message code as the MSG_TYPE extra.
	 */
	public void sendEvent(Context context,int msg_type){
		Intent it=new Intent();
		it.setAction(ACTION_OBD_EVENT);
		it.putExtra(MSG_TYPE, msg_type);
		context.sendBroadcast(it);
	}
}
