package com.eldatro.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.eldatro.R;
import com.eldatro.util.LocationUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class MyReceiver extends BroadcastReceiver {
	
	private String SocketServerIP;
	private int SocketServerPort;
    
	private static Socket clientSocket = null;
	private Boolean isNetOk = true;
	private Boolean isSend = false ;
	private static long sentTime;
	private static long nowTime;
	private Boolean isNewCon = false;
	
	private String userAccount="";
	private int time;
	private String _lng;
	private String _lat;
	private String _last_lng;
	private String _last_lat;
	private String _radiu;
	private String _address;
	
    SharedPreferences settings;
	private void Register(Context context){
		try {
			System.out.println("kevin position 开始注册");			
			String text = "*DCB,V1,"+userAccount+",0,0,0,4,0000#";
			clientSocket = new Socket(context.getString(R.string.SocketServerIP), 5555);
			System.out.println("kevin position v1");
			clientSocket.setSoTimeout(20000);
			OutputStream outStream = clientSocket.getOutputStream();  
			outStream.write(text.getBytes("UTF-8"));
			InputStream inStream = clientSocket.getInputStream();
	        byte[] buf = new byte[512];
	        inStream.read(buf);
	        String s = new String(buf,"UTF-8").trim();
	        System.out.println("kevin position 握手通讯结果>>>"+s);
	        
		}catch (Exception e) {
			e.printStackTrace();
			System.out.println("kevin position 注册error");
		}
		
	}
	
	private boolean isServiceRunning(Context ctx,String serviceName) {
		boolean b = false;
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		ArrayList<ActivityManager.RunningServiceInfo> l = (ArrayList<ActivityManager.RunningServiceInfo>) am.getRunningServices(100);
		for (int i = 0; i < l.size(); i++) {
			if ((l.get(i).service.getClassName().toString()).equals(serviceName)) {
				b = true;
				break;
			} else {
				b = false;
			}
		}
		return b;
	}

	@Override
	public void onReceive(Context context, Intent intent) {	
		getPosition(context);
		try{
			if(clientSocket == null || !clientSocket.isConnected()){
		
			SocketServerIP = context.getResources().getString(R.string.SocketServerIP);
			SocketServerPort = Integer.parseInt(context.getResources().getString(R.string.SocketServerPort));	
				Log.d("MyReceiver","new clientSocket"+SocketServerIP);
			clientSocket = new Socket();
			clientSocket.setSoTimeout(5000);
			clientSocket.connect(new InetSocketAddress(SocketServerIP,SocketServerPort),5000);
			if(clientSocket.isConnected()){
				isNewCon = true;
				isNetOk = true;
			}
			}	
		}catch (Exception e) {
			System.out.println("kevin position 连接注册 test2");		
			System.out.println("kevin position 连接注册error");
		}	

		System.out.println("kevin position MyReceive_sid="+userAccount);
		if(!"".equals(userAccount)){
			if(isNewCon){
				isNewCon = false;
				Register(context);			
			}				
			int lbsResult  = settings.getInt("lbsResult", 0);	
			String lastTime = settings.getString("lastTime","");
			System.out.println("kevin position MyReceive_SharedPreferences="+String.valueOf(lbsResult)+"-"+lastTime+"-"+_address);
			
			if((lbsResult == 61 || lbsResult == 161)&& !"".equals(_lng) && !"".equals(_lat)){
				System.out.println("kevin position 进入...");
				double dis = LocationUtil.distanceByLngLat(Double.parseDouble(_last_lng),Double.parseDouble(_last_lat),Double.parseDouble(_lng),
	        			Double.parseDouble(_lat));
				nowTime = System.currentTimeMillis();			
				long tmpTime = nowTime - sentTime;
				System.out.println("kevin the dis="+dis+" the tmpTime is="+tmpTime);
				if(tmpTime >= time*1000 || dis >= 10)
					isSend = true;
				try{
		 
					if (isNetOk && clientSocket.isConnected()){
						if(isSend){
							String text = "";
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
							System.out.println("kevin position V2 text ="+text);
							clientSocket.setSoTimeout(5000);
							OutputStream outStream = clientSocket.getOutputStream();						
							outStream.write(text.getBytes("UTF-8"));
							InputStream inStream = clientSocket.getInputStream();
					        byte[] buf = new byte[512];
					        inStream.read(buf);				        
					        String s = new String(buf,"UTF-8").trim();				        
					        System.out.println("kevin position V2 握手通讯结果>>>"+s);
					        sentTime = System.currentTimeMillis();
					        isSend = false;								
						}else{	
							String text = "*DCB,V4,0,0#";	
							System.out.println("kevin position V222 text ="+text);
							clientSocket.setSoTimeout(5000);
							OutputStream outStream = clientSocket.getOutputStream();						
							outStream.write(text.getBytes("UTF-8"));
							InputStream inStream = clientSocket.getInputStream();
					        byte[] buf = new byte[512];
					        inStream.read(buf);				        
					        String s = new String(buf,"UTF-8").trim();					        					        
					        System.out.println("kevin position V222 握手通讯结果>>>"+s);	
					        if(s.contains("V6")){
					        	Intent mIntent = new Intent("com.weizhiquan.intent.action.CONFIRM_APP");			    	 			    	        	
					    	}				        
					        isSend = false;																	
						}				
					}
	        
				}catch (Exception e2) {
					e2.printStackTrace();
					isNetOk = true;
					System.out.println("kevin position V2 发送出错，重新连接");						
						try {
							if(clientSocket != null)
							clientSocket.close();
							clientSocket = null;
							clientSocket = new Socket();
							clientSocket.setSoTimeout(5000);
							clientSocket.connect(new InetSocketAddress(SocketServerIP,SocketServerPort),5000);
							if(clientSocket.isConnected()){
								Register(context);	
								
								isNetOk = true;
							}
							
						} catch (Exception e) {
							
						}	
				}	
			}
		}
		
	}
	
	public void getPosition(Context context){
    	settings = context.getSharedPreferences("www.weizhitong.com", Context.MODE_APPEND);
    	userAccount = settings.getString("cell","");
 
		settings = context.getSharedPreferences("setpositionparam", Context.MODE_APPEND);	
		time = settings.getInt("time2", 900);	
    	
    	settings = context.getSharedPreferences("writeposition", Context.MODE_PRIVATE);
		_lng = settings.getString("my_longitude","0");
		_lat = settings.getString("my_latitude","0");
		_last_lng=settings.getString("last_longitude","0");
		_last_lat=settings.getString("last_latitude","0");
		_radiu = settings.getString("RADIU", "");
        _address = settings.getString("address", "");
		
		System.out.println("kevin position _lng="+_lng+" _lat="+_lat+" _last_lng="+_last_lng+" _last_lat="+_last_lat+" _address" + _address);
		
	}
	

	
}
