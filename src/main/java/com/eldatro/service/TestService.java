package com.eldatro.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.util.LocationUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TestService extends Service {		
		
	
	private String SocketServerIP;
	private int SocketServerPort;
	
	
	private static Socket clientSocket = null;
	private ClientThread clientThread;
	private Boolean isNetOk = true;
	private Boolean isSend = false ;
	private static long sentTime;
	private static long nowTime;
	private Boolean isNewCon = false;
	private InputStream mInputStream; 
	private Runnable m_client = null;
	private String userAccount="";
	
	private String _lng;
	private String _lat;
	private String _last_lng;
	private String _last_lat;
	private String _radiu;
	private String _address;
	private int lbsResult;
	
	private PowerManager.WakeLock wakeLock;
	
    private static final int MODE_START_SENDMSG= 201;
    private int time;
    private int isReport;

    SharedPreferences settings;
    
    private Handler mHandler = new Handler()
    {
        public void handleMessage(Message paramMessage)
        {
          switch (paramMessage.what)
          {          
          case MODE_START_SENDMSG:
        	  System.out.println("Lbs service sendMsg...");
        	  sendMsg();
        	break;
         default:
        }
        }
    };
    
	private void Register(){
		try {
			System.out.println("Lbs service 开始注册");

			String text = "*DCB,V1,"+userAccount+",0,0,0,4,0000#";	
			System.out.println("Lbs service  V1");
			OutputStream outStream = clientSocket.getOutputStream();  
			outStream.write(text.getBytes("UTF-8"));
			InputStream inStream = clientSocket.getInputStream();
	        byte[] buf = new byte[512];
	        inStream.read(buf);
	        String s = new String(buf,"UTF-8").trim();
	        System.out.println("Lbs service 握手通讯结果>>>"+s);
	        
		}catch (Exception e) {
			e.printStackTrace();
			System.out.println("Lbs service 注册 error");
		}
		
	}	
	
        
	public void getPosition(Context context){
    	settings = context.getSharedPreferences("www.weizhitong.com", MODE_APPEND);
    	userAccount = settings.getString("cell","");
    	
    	settings = context.getSharedPreferences("setpositionparam", MODE_APPEND);	
		time = settings.getInt("time2", 600);
		isReport = settings.getInt("isReport", 1);
    	
    	settings = context.getSharedPreferences("writeposition", MODE_PRIVATE);
		_lng = settings.getString("my_longitude","0");
		_lat = settings.getString("my_latitude","0");
		_last_lng=settings.getString("last_longitude","0");
		_last_lat=settings.getString("last_latitude","0");
		_radiu = settings.getString("RADIU", "");
        _address = settings.getString("address", "");
        lbsResult  = settings.getInt("lbsResult", 0);
        		
		System.out.println("Lbs service _lng="+_lng+" _lat="+_lat+" _last_lng="+_last_lng+" _last_lat="+_last_lat+" _address" + _address);
		if(WeiZhiTongApp.getInstance().getWhatApp() == 0){
			isReport = 1;
			time = 300;		
		}	
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		   super.onCreate();
		   PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		   wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TestService.class.getName());
		   wakeLock.acquire(); 
		   getPosition(this);
		   
		   try{
				if(clientSocket == null || !clientSocket.isConnected()){
				
					SocketServerIP = getResources().getString(R.string.SocketServerIP);
					SocketServerPort = Integer.parseInt(getResources().getString(R.string.SocketServerPort));
					clientSocket = new Socket();
					clientSocket.setSoTimeout(60*2*1000);			
					clientSocket.connect(new InetSocketAddress(SocketServerIP,SocketServerPort),5000);
					
					if(clientSocket.isConnected()){
						isNewCon = true;
						isNetOk = true;	
					}
				}	
			}catch (Exception e) {	
				System.out.println("Lbs service 连接注册  error");
			}	
			
			if(!"".equals(userAccount)){
				if(isNewCon){
					isNewCon = false;
					new Thread(new Runnable() {					
						@Override
						public void run() {
							Register();
						}
					}).start();
				}					
			   System.out.println("Lbs service onCreate");		
			}
	
	}
	
	
	
	public String readMsg(){
		String msgString="";
		try {			
				byte[] buffer = new byte[1024];
				mInputStream.read(buffer);
				msgString= new String(buffer,"UTF-8");
				System.out.println("Lbs service S: Received: "+ msgString);		
		} catch (Exception e) {
			e.printStackTrace();
			isNetOk = true;
			System.out.println("Lbs service readMsg error");
			try {
				if(clientSocket != null)
				clientSocket.close();
				clientSocket = null;
				clientSocket = new Socket();
				clientSocket.connect(new InetSocketAddress(SocketServerIP,SocketServerPort),5000);
				
				if(clientSocket.isConnected()){
					Register();
					mInputStream = clientSocket.getInputStream();
					isNetOk = true;
				}
				
			} catch (Exception e1) {
				e1.printStackTrace();
			}	
		}
		return msgString;
	}
	
	public void sendMsg(){	
		
		getPosition(this);
		if((lbsResult == 61 || lbsResult == 161)&& !"".equals(_lng) && !"".equals(_lat)){
			System.out.println("Lbs service 进入...");
			double dis = LocationUtil.distanceByLngLat(Double.parseDouble(_last_lng),Double.parseDouble(_last_lat),Double.parseDouble(_lng),
        			Double.parseDouble(_lat));
			nowTime = System.currentTimeMillis();			
			long tmpTime = nowTime - sentTime;
			System.out.println("Lbs service dis="+dis+" the tmpTime is="+tmpTime);
			System.out.println("Lbs service time="+time*1000);
			if(tmpTime >= time*1000 || dis >= 10)
				isSend = true;
			try{
	 
				if (isNetOk && clientSocket.isConnected()){
							
					if(isSend){
						String text= "";
						StringBuffer sb = new StringBuffer(256);
						sb.append("*DCB,V2,1,");
						sb.append(_lat);
						sb.append(",");
						sb.append(_lng);
						sb.append(",");
						sb.append(_radiu);
						sb.append(",");
						sb.append(String.valueOf(_address.getBytes("UTF-8").length));
						sb.append(",");
						sb.append(_address);
						sb.append("#");
						text = sb.toString();
						System.out.println("Lbs service position V2 text ="+ text);
						OutputStream outStream = clientSocket.getOutputStream();						
						outStream.write(text.getBytes("UTF-8"));	
						mInputStream = clientSocket.getInputStream();
				        
				        sentTime = System.currentTimeMillis();
				        isSend = false;								
					}else{
						String text = "*DCB,V4,0,0#";	
						System.out.println("Lbs service position V4 text ="+text);
						OutputStream outStream = clientSocket.getOutputStream();						
						outStream.write(text.getBytes("UTF-8"));
						mInputStream = clientSocket.getInputStream();			
					}				
				}	        
			}catch (Exception e2) {
				e2.printStackTrace();				
				isNetOk = true;
				System.out.println("Lbs service V2/V4  发送出错，重新连接");						
				try {
					if(clientSocket != null)
					clientSocket.close();
					clientSocket = null;
					clientSocket = new Socket();
					clientSocket.connect(new InetSocketAddress(SocketServerIP,SocketServerPort),5000);
					
					if(clientSocket.isConnected()){
						Register();
						mInputStream = clientSocket.getInputStream();
						isNetOk = true;
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
		}
		mHandler.sendEmptyMessageDelayed(MODE_START_SENDMSG, 60*1000);
	}
	
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);		
		System.out.println("Lbs service onStart");		
		mHandler.sendEmptyMessage(MODE_START_SENDMSG);	
	}
	
	public int onStartCommand(Intent intent, int flags, int startId) {

    	System.out.println("Lbs service onStartCommand");
		return super.onStartCommand(intent,flags,startId);
	}

	@Override
	public void onDestroy() {		
	    super.onDestroy();	
	    mHandler.removeMessages(MODE_START_SENDMSG);
	    if (clientThread != null)
		{
			clientThread.getIn().setStart(false);
		}
		try {
			if (clientSocket != null) {
				clientSocket.close();
				clientSocket = null;
			}	
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (wakeLock != null) {
			   wakeLock.release();
			   wakeLock = null;
		}
	    System.out.println("Lbs service onDestroy");
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		
		return super.onUnbind(intent);
	}
	
	public class ClientThread extends Thread {

		private ClientInputThread in;

		public ClientThread(Socket clientSocket) {
			in = new ClientInputThread(clientSocket);
		}

		@Override
		public void run() {
			in.setStart(true);
			in.start();
		}

		public ClientInputThread getIn() {
			return in;
		}
	}
	
}
