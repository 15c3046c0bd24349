/*
 * Wraps the default Bluetooth adapter for an OBD link. It turns the radio on, creates a single
 * BluetoothService bound to mHandler, connects that service to a device address and writes command
 * strings to it. After enable(), one of two polling threads watches the adapter state.
 * OpenBluetoothThread posts each reading to mHandler, which registers the service on state 12 and
 * closes the progress dialog. BackgroundOpenBluetoothThread instead registers the service itself
 * and connects to the address that ObdController holds. mHandler also passes received text to
 * ObdController and clears isBusy on a reply or a timeout.
 */
package com.eldatro.obd.bluetooth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

/**
 * 用于操作蓝牙开关,连接情况等
 */
public class BluetoothSet {
	// Debugging
    private static final String TAG = "BluetoothService";
    /**
     * Gates the debug Log calls; because it is a compile-time constant, the if(D) branches drop
     * out when it is set to false.
     */
    private static final boolean D = true;
	/**
	 * The single service instance. Only registerService creates it and stopBTService clears it;
	 * null means not registered.
	 */
	private BluetoothService mBtService;
	private Context mContext;
	
	/**
	 * These four values equal BluetoothAdapter's STATE_TURNING_ON, STATE_ON, STATE_TURNING_OFF and
	 * STATE_OFF, and the polling threads compare them against getState().
	 */
	private static final int STATE_TURING_ON = 11;
	private static final int STATE_ON = 12;
	private static final int STATE_TURING_OFF = 13;
	private static final int STATE_OFF = 10;
	/**
	 * Kept only so that stopBTService can cancel it; backgroundopenBluetooth sets it.
	 */
	private BackgroundOpenBluetoothThread bluetoothOpenThread;	
	
	private ObdController obdController;	
	
	// 蓝牙连接对象名称
    private String mConnectedDeviceName = null;
    // msg字符串
    public static final int MESSAGE_STATE_CHANGE 	= 1;
    /**
     * These codes are dispatched in mHandler and must stay distinct from adapter states 10 to 13,
     * because OpenBluetoothThread posts raw adapter states to the same handler, which treats 12 as
     * a case.
     */
    public static final int MESSAGE_READ 			= 2;
    public static final int MESSAGE_WRITE 			= 3;
    public static final int MESSAGE_DEVICE_NAME 	= 4;
	public static final int MESSAGE_TOAST 			= 5;
    public static final int SEND_TIMEOUT 			= 15;

    public static final String DEVICE_NAME = "device_name"; // msg中的键值
	public static final String TOAST = "toast";   	        // msg中的键值
		
	// 打开BT的对话框
    private ProgressDialog mDialog = null;
    
    /**
     * This class only clears the flag, when a reply arrives or SEND_TIMEOUT is handled. The
     * accessors are synchronized so that the handler thread and callers see the same value.
     */
    private boolean isBusy;
	
    
    /**
     * Keeps the context for the dialog, toasts and the service, and fetches the controller that
     * receives decoded reply text.
     */
    public BluetoothSet(Context context)
    {
        // 得到当前上下文
        mContext = context;
        isBusy = false;
        obdController = ObdController.getObdController(context);
    }
    
    /**
     * 判断蓝牙设备是否可用
     */
    public Boolean isSupported()
    {  	
    	if (BluetoothAdapter.getDefaultAdapter() == null) {
    		return false;
    	}
    	else {
    		return true;
    	}
    }
    
    /**
     * 蓝牙设备是否已经开启
     */
    public Boolean isBluetoothOpen()
    {
    	if (BluetoothAdapter.getDefaultAdapter()==null)
    		return false;
        else if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
        	return true;
    	}
    	else {
    		return false;
    	}
    }
    
    /**
     * 判断BT服务是否已经连接
     */
    public Boolean isConnected() {
    	// Counts as connected only when a service exists and its getState() returns 3, the same
    	// test sendMessage makes before writing.
    	if (mBtService != null && mBtService.getState() == 3) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }
    
    /**
     * 判断BT服务是否已经打开
     */
    public Boolean isRegistered() {
    	// True once registerService has created the service, whether or not it is connected.
    	if (mBtService != null) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }
    
    public synchronized boolean getIsBusy() {
		return isBusy;
	}
	
	public synchronized void setIsBusy(boolean status) {
		isBusy = status;
	}
    
    /**
     * 打开蓝牙
     */
    public void openBluetooth(Activity activity)
    {
    	// enable() returns before the radio is on, so an off adapter gets a cancelable progress
    	// dialog while OpenBluetoothThread polls until state 12 reaches mHandler, which dismisses
    	// the dialog and registers the service. An adapter that is already on gets the service
    	// registered at once.
    	if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
        	mDialog = new ProgressDialog(mContext);
        	mDialog.setMessage("正在打开蓝牙...");
        	mDialog.setCancelable(true);
        	mDialog.show();
        	
        	// 非阻塞
        	BluetoothAdapter.getDefaultAdapter().enable();
        	
        	// 开启一个线程来监听蓝牙开启情况,执行BT附属程序
        	OpenBluetoothThread ot = new OpenBluetoothThread();
        	ot.start();
    	}
    	else {
    		registerService();
    	}
    }
    
    public void stopBTService() {
    	// Asks a pending background enable to stop through cancel(), then stops and drops the
    	// service so the next registerService builds a fresh one.
    	if(bluetoothOpenThread != null)
    	{
    		bluetoothOpenThread.cancel();
    		bluetoothOpenThread = null;
    	}
    	
    	// 停止BT服务
        if (mBtService != null) mBtService.stop();
    	
        mBtService = null;
        
        if(D) Log.e( TAG, "--- ON STOP ---" );
    }
    
    /**
     * 打开BT服务
     */
    public void startBTService() {
        if(D) Log.e(TAG, "--- ON START ---" );

        // 如果需要BT，验证BT状态
        if (mBtService != null)
        {
            // Only a service whose state is 0 is started; any other state leaves it as it is.
            if (mBtService.getState() == 0)
            {
                // 开始蓝牙服务
                mBtService.start();
            }
        }
        else
        {
            Log.i(TAG, "蓝牙服务未注" );
        }
    }
    
    /**
     * 发送消息
     * @throws Exception 
     */
    public void sendMessage(String message) throws Exception {
		// getBytes uses the platform default charset. When no service exists or its state is not
		// 3, nothing is written and no error is raised.
		byte[] send = message.getBytes();

        // 检查是否已连接.如果是,发送消息
        if (mBtService != null && mBtService.getState() == 3) {
            mBtService.write(send);
        }
	}
    
    private void registerService() {
    	// 初始化BluetoothService到SETUP?
        if (mBtService == null) {
        	mBtService = new BluetoothService(mContext, mHandler);
        }
    }
    
    public void ConnectDevices(String deviceAddr) {
    	// Needs registerService to have run, because mBtService is used without a check; both
    	// shown callers register first. getRemoteDevice throws IllegalArgumentException for a
    	// malformed address.
    	BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddr);
		// 联接该设备
        mBtService.connect(device);
	}
    
    //======================================================================    
    
    public void backgroundopenBluetooth() {
		// Works without a dialog. A missing adapter is only logged, and an off adapter is handed
		// to BackgroundOpenBluetoothThread. An adapter that is on gets the service registered and,
		// if ObdController holds a non-empty address, connected at once.
		if (BluetoothAdapter.getDefaultAdapter() == null) {
			if(D) Log.e(TAG, "mBluetoothAdapter is null");
		}
		else if(!BluetoothAdapter.getDefaultAdapter().isEnabled())
		{
			if(D) Log.d(TAG, "-->open Bluetooth...");
			
			bluetoothOpenThread = new BackgroundOpenBluetoothThread();
			bluetoothOpenThread.start();
		}
		else {
			registerService();
			String addr = ObdController.getObdController(mContext).obd.getObdAddr();
			if(!TextUtils.isEmpty(addr))
			{
				ConnectDevices(addr);
			}
		}
	}
	
    //定时来监听蓝牙的开启
    private class BackgroundOpenBluetoothThread extends Thread
    {
    	/**
    	 * Volatile so that the flag cancel() sets on another thread is seen by the polling loops.
    	 */
    	private volatile boolean isStop = false;
    	
    	public void run()
    	{
    		Log.i("THREAD", "等待蓝牙打开线程!");
			try
			{
	    		while(true)
	    		{
	    			// While the adapter is turning off (13), this loop waits 50 ms per pass. Once
	    			// the state leaves 13, enable() is issued only if the state is 10.
	    			if(BluetoothAdapter.getDefaultAdapter().getState() != STATE_TURING_OFF)
	    			{	    				
	    				if(BluetoothAdapter.getDefaultAdapter().getState() == STATE_OFF)
	    				{
	    					BluetoothAdapter.getDefaultAdapter().enable();
	    				}
	    				// 等待蓝牙进入开启状态
	    				while(true)
	    				{
	    					// Polls every 50 ms with no time limit; the thread ends only on state
	    					// 12, isStop or an exception.
	    					if(BluetoothAdapter.getDefaultAdapter().getState() == STATE_ON)
	    					{
	    						if(D) Log.d(TAG, "BT STATE_ON");
	    						// Discovery starts and one second passes before registering.
	    						// isStop is checked after that wait, so a cancel during it skips
	    						// registration and connection.
	    						BluetoothAdapter.getDefaultAdapter().startDiscovery();
	    						delayMs(1000);
	    						if(isStop)
	    							return;
	    						registerService();
	    						String addr = ObdController.getObdController(mContext).obd.getObdAddr();
	    						if(!TextUtils.isEmpty(addr))
	    						{
	    							ConnectDevices(addr);
	    						}
	    						return;
	    					}
	    					delayMs(50);
	    					if(isStop)
	    						return;
	    				}
	    			}
	    			delayMs(50);
	    			if(isStop)
	    				break;
	    		}
			}
			catch (Exception e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
			}
    	}
    	
    	public void cancel()
    	{
    		isStop = true;
    		// Also stops any discovery the thread may have started.
    		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
    	}
    	
    	private void delayMs(int ms)
    	{
    		// An interrupt only ends the current sleep early; the loops stop through isStop, not
    		// through interruption.
    		try {
				sleep(ms);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    }
    
    //定时来监听蓝牙的开启
    private class OpenBluetoothThread extends Thread
    {
    	public void run()
    	{
    		Log.i("THREAD", "运行线程!");
			// Every 50 ms posts the current adapter state as msg.what. mHandler acts only on 12,
			// while 10, 11 and 13 match no case. The loop ends as soon as it reads state 12.
			while(BluetoothAdapter.getDefaultAdapter().getState()!=STATE_ON)
			{
				Message msg = null;
				try
				{
					sleep(50);
					msg = new Message();
					msg.what = BluetoothAdapter.getDefaultAdapter().getState();
					mHandler.sendMessage(msg);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
					// An interrupted sleep dismisses the dialog, but polling goes on.
					mDialog.dismiss();
				}
			}
    	}
    	
    }

 // Handler，从蓝牙服务接收消息
    private final Handler mHandler = new Handler()
    {
        // The no-argument Handler binds to the Looper of the thread that constructs BluetoothSet,
        // so every case below, including the dialog and toast calls, runs on that thread.
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MESSAGE_STATE_CHANGE:
                	Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
    				
                    // Only logs arg1; this inner switch has no cases.
                    switch (msg.arg1)
                    {
		                default:
		                	break;
                    }
                    break;
                    
                case MESSAGE_WRITE:
                    byte[] writeBuf = (byte[]) msg.obj;
                    // 构建一个字符串从缓冲区?
                    String writeMessage = new String(writeBuf);
                    Log.d(TAG, "发送:" + writeMessage);
                    break;
                    
                // arg1 gives the count of valid bytes in obj, and only that prefix is decoded
                // before it goes to ObdController and isBusy is cleared.
                case MESSAGE_READ:
                	
                	//1.接收数据
                    byte[] readBuf = (byte[]) msg.obj;
                    // 构建一个字符串从有效字节的缓冲区
                    String readMessage = new String(readBuf, 0, msg.arg1);
                    //2.添加数据
                    obdController.addCommData(readMessage);
                    //3.然后设置不忙状态
                    setIsBusy(false);
                    break;
                    
                case MESSAGE_DEVICE_NAME:
                	// Forwards only the code MESSAGE_DEVICE_NAME, with no bundle, to the
                	// controller's handler; nothing is sent when that handler is null.
                	Handler handler = obdController.getHandler();
					if(null != handler )
					{
		                Message ms = handler.obtainMessage(MESSAGE_DEVICE_NAME);
		                ms.sendToTarget();
					}
					break;
	                                    
                case MESSAGE_TOAST:
                    // The text comes from the message bundle under the TOAST key.
                    Toast.makeText(mContext, msg.getData().getString(TOAST),
                            Toast.LENGTH_SHORT).show();
                    break;
                    
                // 12 is the adapter state posted by OpenBluetoothThread, not a service code.
                // mDialog is set in openBluetooth, the only path that starts that thread.
                case STATE_ON:
                	mDialog.dismiss();
                	//初始化BluetoothService
                	registerService();
                	break;
                	
                case SEND_TIMEOUT:
                	Toast.makeText(mContext, "返回数据超时!", Toast.LENGTH_SHORT).show();
                	// A timeout clears isBusy just as a reply does.
                	setIsBusy(false);
                	break;
            }
        }
    };	
	    
}
