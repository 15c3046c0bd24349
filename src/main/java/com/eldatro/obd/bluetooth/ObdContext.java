/*
 * Holds the state of one OBD session: owner and device identifiers, the device address, the latest
 * RealtimeData, a pid object and a flag for whether the device id matched. pid is created in the
 * constructor, so it stays non-null unless setPid(null) is called, while the strings and trip
 * start as null. Nothing here is synchronized.
 */
package com.eldatro.obd.bluetooth;

import com.garrivik.bean.ObdPid;
import com.garrivik.bean.RealtimeData;

public class ObdContext {
	
	private String orgUID;
	private String obdSn;
	private String obdAddr;
	
	private RealtimeData trip;
	private ObdPid pid;
	
	private boolean isMacthDeviceId;
	
	public ObdContext()
	{	
		pid = new ObdPid();
		isMacthDeviceId = false;
	}
	
	public boolean isMacthDeviceId() {
		return isMacthDeviceId;
	}

	public void setMacthDeviceId(boolean isMacthDeviceId) {
		this.isMacthDeviceId = isMacthDeviceId;
	}

	public String getOrgUID() {
		return orgUID;
	}
	public void setOrgUID(String orgUID) {
		this.orgUID = orgUID;
	}
	public String getObdSn() {
		return obdSn;
	}
	public void setObdSn(String obdSn) {
		this.obdSn = obdSn;
	}
	public String getObdAddr() {
		return obdAddr;
	}
	public void setObdAddr(String obdAddr) {
		this.obdAddr = obdAddr;
	}

	public RealtimeData getTrip() {
		return trip;
	}

	public void setTrip(RealtimeData trip) {
		this.trip = trip;
	}

	public ObdPid getPid() {
		return pid;
	}

	public void setPid(ObdPid pid) {
		this.pid = pid;
	}

	
}
