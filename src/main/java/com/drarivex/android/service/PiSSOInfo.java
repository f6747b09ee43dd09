package com.drarivex.android.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The signed-in account handed to another app of the maker: the login name (user id) and the
 * password or, for a Weibo account, the Weibo password, both as stored (encrypted).
 */
public class PiSSOInfo implements Parcelable {

	private String loginName;
	private String password;
	private String weiboPassword;
	private boolean weibo;
	private int userId;

	public PiSSOInfo() {
	}

	private PiSSOInfo(Parcel in) {
		readFromParcel(in);
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getWeiboPassword() {
		return weiboPassword;
	}

	public void setWeiboPassword(String weiboPassword) {
		this.weiboPassword = weiboPassword;
	}

	public boolean isWeibo() {
		return weibo;
	}

	public void setWeibo(boolean weibo) {
		this.weibo = weibo;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(loginName);
		dest.writeString(password);
		dest.writeString(weiboPassword);
		dest.writeInt(weibo ? 1 : 0);
		dest.writeInt(userId);
	}

	/** Needed by the generated stub to read it back. */
	public void readFromParcel(Parcel in) {
		loginName = in.readString();
		password = in.readString();
		weiboPassword = in.readString();
		weibo = in.readInt() == 1;
		userId = in.readInt();
	}

	public static final Parcelable.Creator<PiSSOInfo> CREATOR = new Parcelable.Creator<PiSSOInfo>() {
		@Override
		public PiSSOInfo createFromParcel(Parcel in) {
			return new PiSSOInfo(in);
		}

		@Override
		public PiSSOInfo[] newArray(int size) {
			return new PiSSOInfo[size];
		}
	};
}
