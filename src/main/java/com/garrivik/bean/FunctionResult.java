package com.garrivik.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 功能（应用）开关：app_id 应用编号，app_name 名称，status "1" 开启 "0" 关闭
 */
public class FunctionResult implements Parcelable {
	/** 功能设置后随广播发出 */
	public static final Parcelable.Creator<FunctionResult> CREATOR = new Parcelable.Creator<FunctionResult>() {
		@Override
		public FunctionResult createFromParcel(Parcel in) {
			FunctionResult r = new FunctionResult();
			r.app_id = in.readInt();
			r.app_name = in.readString();
			r.status = in.readString();
			return r;
		}

		@Override
		public FunctionResult[] newArray(int size) {
			return new FunctionResult[size];
		}
	};
	private int app_id;
	private String app_name;
	private String status;

	public int getApp_id() {
		return app_id;
	}

	public void setApp_id(int app_id) {
		this.app_id = app_id;
	}

	public String getApp_name() {
		return app_name;
	}

	public void setApp_name(String app_name) {
		this.app_name = app_name;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(app_id);
		dest.writeString(app_name);
		dest.writeString(status);
	}
}
