package com.garrivik.bean;

import android.text.TextUtils;

import com.eldatro.util.LogUtils;

/**
 * Caches raw hex payloads: mode1Data is indexed by PID, and mode3Data holds the single mode 03
 * reply.
 */
public class ObdPid {
	public boolean isInit = false;
	public String[] mode1Data = new String[96];
	public String mode3Data;
	
	/**
	 * A cmd starting with 01 needs at least four characters and a PID below 96, or parsing or
	 * indexing throws. Any other mode returns null.
	 */
	public String getData(String cmd){
		String re = null;
		if (cmd.startsWith("01")) {
			int pid = Integer.parseInt(cmd.substring(2,4), 16);
			re = mode1Data[pid];
		}
		else if (cmd.startsWith("03")) {
			re = mode3Data;
		}
		return re;
	}
	
	public void clearData(String cmd){
		if (cmd.startsWith("01")) {
			int pid = Integer.parseInt(cmd.substring(2,4), 16);
			mode1Data[pid] = null;
		}
		else if (cmd.startsWith("03")) {
			mode3Data = null;
		}
	}
	
	public void restoreData(String cmd,String data){
		if (cmd.startsWith("01")) {
			int pid = Integer.parseInt(cmd.substring(2,4), 16);
			mode1Data[pid] = data;
		}
		else if (cmd.startsWith("03")) {
			mode3Data = data;
		}
	}
	
	/**
	 * A reply such as "410C1AF8" stores "1AF8" at index 12, the same slot a "010C" command reads.
	 * Any exception is logged and the data is dropped.
	 */
	public void receiveData(String data){
		try {
			if (!TextUtils.isEmpty(data)) {
				if (data.startsWith("41")) {
					int pid = Integer.parseInt(data.substring(2,4), 16);
					mode1Data[pid] = data.substring(4);
				}
				else if (data.startsWith("43")) {
					mode3Data = data.substring(2);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.Log(e.toString());
		}
	}
	
	/**
	 * Support bitmaps are stored at indexes 0, 32 and 64. For "010C" the flag is 0x80000000 >> 11
	 * = 0x00100000. With no bitmap stored, or a PID above 96, this reports supported.
	 */
	public boolean isSupport(String cmd){
		boolean isSupport = true;
		if (cmd.startsWith("01")) {
			int pid = Integer.parseInt(cmd.substring(2,4), 16);
			if (pid <= 32) {
				if (pid > 0 && !TextUtils.isEmpty(mode1Data[0])) {
					// The long literal keeps bit 31 positive, so the shift adds no sign bits.
					long flag = 0x80000000L >> (pid-1);
					if ((Long.parseLong(mode1Data[0], 16) & flag) == 0)
						isSupport = false;
				}
			}else if (pid <= 64) {
				if (!TextUtils.isEmpty(mode1Data[32])) {
					long flag = 0x80000000L >> (pid-33);
					if ((Long.parseLong(mode1Data[32], 16) & flag) == 0)
						isSupport = false;
				}
			}else if (pid <= 96) {
				if (!TextUtils.isEmpty(mode1Data[64])) {
					long flag = 0x80000000L >> (pid-65);
					if ((Long.parseLong(mode1Data[64], 16) & flag) == 0)
						isSupport = false;
				}
			}
		}
		return isSupport;
	}
}
