package com.eldatro.obd.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 与OBD蓝牙采集器的串口连接（SPP）：连接线程建立socket，连接后的线程收发数据。
 * 收到的数据按帧（"$"开头、"*"结尾）交给handler的MESSAGE_READ，状态变化用MESSAGE_STATE_CHANGE，
 * 连接成功发MESSAGE_DEVICE_NAME，失败或断开发MESSAGE_TOAST并通知ObdController的handler。
 */
public class BluetoothService {
	private static final String TAG = "BluetoothService";
	private static final boolean D = true;

	// 串口服务的UUID
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// 连接状态，BluetoothSet以3判断已连接
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final Context mContext;
	private final Handler mHandler;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState;

	public BluetoothService(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
		mState = STATE_NONE;
	}

	private synchronized void setState(int state) {
		if (D) Log.d(TAG, "setState() " + mState + " -> " + state);
		mState = state;
		mHandler.obtainMessage(BluetoothSet.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/**
	 * 开始服务：放弃正在进行的连接，等待connect
	 */
	public synchronized void start() {
		if (D) Log.d(TAG, "start");
		cancelThreads();
		setState(STATE_LISTEN);
	}

	/**
	 * 连接设备
	 */
	public synchronized void connect(BluetoothDevice device) {
		if (D) Log.d(TAG, "connect to: " + device);
		cancelThreads();
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		if (D) Log.d(TAG, "connected");
		mConnectThread = null;
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
		}
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		Message msg = mHandler.obtainMessage(BluetoothSet.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(BluetoothSet.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		setState(STATE_CONNECTED);
	}

	public synchronized void stop() {
		if (D) Log.d(TAG, "stop");
		cancelThreads();
		setState(STATE_NONE);
	}

	private void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	/**
	 * 发送数据，未连接时丢弃
	 */
	public void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			if (mState != STATE_CONNECTED) return;
			r = mConnectedThread;
		}
		r.write(out);
	}

	private void connectionFailed() {
		setState(STATE_NONE);
		toast("无法连接设备");
		notifyController(ObdController.OBD_MSG_CONTECT_FAIL);
	}

	private void connectionLost() {
		setState(STATE_NONE);
		toast("设备连接已断开");
		notifyController(ObdController.OBD_MSG_CONTECT_LOST);
	}

	private void toast(String text) {
		Message msg = mHandler.obtainMessage(BluetoothSet.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(BluetoothSet.TOAST, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	private void notifyController(int what) {
		Handler handler = ObdController.getObdController(mContext).getHandler();
		if (handler != null) {
			handler.obtainMessage(what).sendToTarget();
		}
	}

	/**
	 * 建立连接的线程
	 */
	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		public ConnectThread(BluetoothDevice device) {
			mmDevice = device;
			BluetoothSocket tmp = null;
			try {
				tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
			} catch (IOException e) {
				Log.e(TAG, "create() failed", e);
			}
			mmSocket = tmp;
		}

		public void run() {
			setName("ConnectThread");
			// 搜索会拖慢连接
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
			try {
				mmSocket.connect();
			} catch (Exception e) {
				Log.e(TAG, "connect failed: " + e);
				try {
					mmSocket.close();
				} catch (Exception e2) {
					Log.e(TAG, "close() failed", e2);
				}
				synchronized (BluetoothService.this) {
					if (mConnectThread != this) return;
				}
				connectionFailed();
				return;
			}
			synchronized (BluetoothService.this) {
				if (mConnectThread != this) {
					try {
						mmSocket.close();
					} catch (IOException e) {
					}
					return;
				}
			}
			connected(mmSocket, mmDevice);
		}

		public void cancel() {
			try {
				mmSocket.close();
			} catch (Exception e) {
				Log.e(TAG, "close() failed", e);
			}
		}
	}

	/**
	 * 连接后收发数据的线程
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		private volatile boolean canceled = false;

		public ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "temp sockets not created", e);
			}
			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {
			setName("ConnectedThread");
			byte[] buffer = new byte[1024];
			// 不完整的帧留到下次读取
			StringBuilder frame = new StringBuilder();
			while (!canceled) {
				try {
					int bytes = mmInStream.read(buffer);
					if (bytes < 0) {
						throw new IOException("stream closed");
					}
					frame.append(new String(buffer, 0, bytes));
					int end;
					while ((end = frame.indexOf("*")) >= 0) {
						byte[] data = frame.substring(0, end + 1).trim().getBytes();
						frame.delete(0, end + 1);
						mHandler.obtainMessage(BluetoothSet.MESSAGE_READ, data.length, -1, data).sendToTarget();
					}
				} catch (IOException e) {
					if (!canceled) {
						Log.e(TAG, "disconnected", e);
						connectionLost();
					}
					break;
				}
			}
		}

		public void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
				mmOutStream.flush();
				mHandler.obtainMessage(BluetoothSet.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
			} catch (IOException e) {
				Log.e(TAG, "Exception during write", e);
			}
		}

		public void cancel() {
			canceled = true;
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed", e);
			}
		}
	}
}
