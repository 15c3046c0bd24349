package com.eldatro.util;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * 蓝牙配对：调用BluetoothDevice中没有公开的配对方法
 */
public class ClsUtils {

	/**
	 * 与设备配对
	 */
	public static boolean createBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
		Method createBondMethod = btClass.getMethod("createBond");
		Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}

	/**
	 * 设置配对密码
	 */
	public static boolean setPin(Class<?> btClass, BluetoothDevice btDevice, String str) throws Exception {
		Method setPinMethod = btClass.getDeclaredMethod("setPin", new Class[] { byte[].class });
		Boolean returnValue = (Boolean) setPinMethod.invoke(btDevice, new Object[] { str.getBytes() });
		return returnValue.booleanValue();
	}

	/**
	 * 取消用户输入，不再弹出配对对话框
	 */
	public static boolean cancelPairingUserInput(Class<?> btClass, BluetoothDevice device) throws Exception {
		Method cancelMethod = btClass.getMethod("cancelPairingUserInput");
		Boolean returnValue = (Boolean) cancelMethod.invoke(device);
		return returnValue.booleanValue();
	}
}
