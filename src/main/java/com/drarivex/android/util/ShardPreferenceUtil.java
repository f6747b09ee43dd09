/*
 * Keeps login, profile, Weibo token, timestamp and server-address values in one SharedPreferences
 * file, opened once in the constructor and shared by every getter and setter. Each setter commits
 * at once, so a value is on disk when the call returns. The password is stored after
 * NativeUtil.encrypt and read back through NativeUtil.decrypt. setAvatar and setUser also copy
 * avatar, name and gender into AppSharedPreference. setUserForLogin stores the id and password,
 * and setUser stores the profile fields; getUser reads both groups back.
 */
package com.drarivex.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarivex.android.R;
import com.drarivex.android.model.User;
import com.pi.common.preference.AppSharedPreference;
import com.pi.common.util.NativeUtil;

public class ShardPreferenceUtil {

	private Context mContext;
	private SharedPreferences mPreferen;
	/**
	 * Only the finance feed timestamp getter and setter synchronize on this; every other key is
	 * read and written without it.
	 */
	private byte[] lock = new byte[0];
	public ShardPreferenceUtil(Context context){
		mContext = context;
		mPreferen = GetSharedPreferences();
	}
	
	/**
	 * Removes every key in this file, login flag and password included; the values copied into
	 * AppSharedPreference are not touched here.
	 */
	public void clear(){
		mPreferen.edit().clear().commit();
	}
	
	/**
	 * The file name comes from the app_name string resource, so changing that resource opens a
	 * different, empty file and earlier values are no longer found.
	 */
	private  SharedPreferences GetSharedPreferences(){
		return mContext.getSharedPreferences(mContext.getString(R.string.app_name), Context.MODE_MULTI_PROCESS);
	}
	
	public void setFirestIn(){
		mPreferen.edit().putBoolean("frist_in",false).commit();
	}
	
	/**
	 * Returns true until setFirestIn has stored false; the key keeps its spelling "frist_in", and
	 * renaming it would make every install look new.
	 */
	public boolean getFirestIn(){
		return mPreferen.getBoolean("frist_in",true);
	}
	
	/**
	 * Makes three separate commits: expiry text, token, then the current wall-clock time in
	 * milliseconds under weibo_exprise_time, which getWeiboRemindTime returns (0 before the first
	 * save).
	 */
	public void setWeiboPreferences(String token,String exprise){
		setWeiboExprise(exprise);
		setWeiboToken(token);
		setWeiboRemindTime(System.currentTimeMillis());
	}
	public void setVerisonNum(int versionNum){
		mPreferen.edit().putInt("version_num", versionNum).commit();
	}
	public int getVerisonNum(){
		return mPreferen.getInt("version_num",0);
	}

	private void setWeiboToken(String accessToken){
		mPreferen.edit().putString("access_token",accessToken).commit();
	}
	private void setWeiboExprise(String remindIn){
		mPreferen.edit().putString("remind_in",remindIn).commit();
	}
	private void setWeiboRemindTime(long time){
		mPreferen.edit().putLong("weibo_exprise_time", time).commit();
	}
	public long getWeiboRemindTime(){
		return mPreferen.getLong("weibo_exprise_time",0);
	}
	public String getWeiboToken(){
		return mPreferen.getString("access_token","");
	}
	public String getRemindIn(){
		return mPreferen.getString("remind_in","");
	}
	public void setAccountHash(String hash){
		mPreferen.edit().putString("account_hash",hash).commit();
	}
	public String getAccountHash(){
		return mPreferen.getString("account_hash","");
	}
	/**
	 * The Boolean is unboxed for putBoolean, so passing null throws NullPointerException.
	 */
	public void setUploadAvaterNotNotify(Boolean notNotify){
		mPreferen.edit().putBoolean("upload_avater_not_notify", notNotify).commit();
	}
	public Boolean getUploadAvaterNotNotify(){
		return mPreferen.getBoolean("upload_avater_not_notify",false);
	}
	public void setPassword(String password){
		mPreferen.edit().putString("password", NativeUtil.encrypt(password)).commit();
	}
	public void setAvatar(String avater){
		mPreferen.edit().putString("avatar", avater).commit();
		AppSharedPreference.getInstance().setUserAvatar(avater);
	}
	/**
	 * A failing commit is logged and swallowed, so the caller cannot tell that the flag was not
	 * saved.
	 */
	public void setIsLoginFlag(boolean isLonginFlag){
		try{
			mPreferen.edit().putBoolean("loginflag", isLonginFlag).commit();
		}catch(Exception e){
			LogUtil.recordException("getcaiApplication", e);
		}
	}
	/**
	 * The flag is always written, but profile fields only when it is true and user is non-null;
	 * setUser(user, false) keeps the earlier profile values in place.
	 */
	public void setUser(User user,boolean isLonginFlag){
		this.setIsLoginFlag(isLonginFlag);
		if(isLonginFlag&&user!=null){
			if(isLonginFlag)
				this.setUser(user);
		}
	}
	
	/**
	 * The id is cast to int, so ids above Integer.MAX_VALUE wrap. An empty email leaves the
	 * earlier stored email unchanged. All three keys go out in one commit.
	 */
	public void setUserForLogin(User user){
		SharedPreferences.Editor editor = mPreferen.edit();
		editor.putString("password", NativeUtil.encrypt(user.getPassword()));
		if(!StringUtil.IsEmpty(user.getEmail())){
			editor.putString("email", user.getEmail());
		}
		editor.putInt("userid", (int) user.getUserId());
		editor.commit();
	}
	
	
	/**
	 * Writes no password or user id; those come only from setUserForLogin.
	 */
	public void setUser(User user){
		SharedPreferences.Editor editor = mPreferen.edit();
		if(!StringUtil.IsEmpty(user.getEmail())){
			editor.putString("email", user.getEmail());
		}
		editor.putString("avatar", user.getAvatarUrl());
		editor.putInt("gender",user.getGender());
		editor.putString("username", user.getUserName());
		editor.putInt("default_share_config", user.getShare());
		editor.commit();
		// the newer screens read the account from AppSharedPreference
		AppSharedPreference.getInstance().setUserName(user.getUserName());
		AppSharedPreference.getInstance().setUserGender(user.getGender());
	}
	public int getUserId(){
		return mPreferen.getInt("userid",0);
	}
	/**
	 * With nothing stored, decrypt receives the empty default string.
	 */
	public String getPassword(){
		return NativeUtil.decrypt(mPreferen.getString("password", ""));
	}
	public boolean getLoginFlag(){
		return mPreferen.getBoolean("loginflag", false);
	}
	public String getEmail(){
		return mPreferen.getString("email", "");
	}
	
	/**
	 * Gender defaults to 1 and text fields to "". default_share_config is written by setUser but
	 * not read back here.
	 */
	public User getUser(){
		User user = new User();
		user.setPassword(getPassword());
		int userId = getUserId();
		user.setUserId(userId);
		user.setEmail(getEmail());
		user.setAvatarUrl(mPreferen.getString("avatar", ""));
		user.setGender(mPreferen.getInt("gender", 1));
		user.setUserName(mPreferen.getString("username", ""));
		return user;
	}
	
	public void setTimestamp(long timestamp){
		mPreferen.edit().putLong("timestamp", timestamp).commit();
	}
	public long getTimeStamp(){
		// -1 marks "never set", so a stored 0 can be told apart.
		return mPreferen.getLong("timestamp", -1);
	}
	
	public long getFriendFeedTimestamp() {
		// The key keeps its spelling "friend_finance_timestmap"; a corrected name would read as 0.
		return mPreferen.getLong("friend_finance_timestmap", 0);
	}
	public void setFriendFeedTimestamp(long friendFinanceTimestamp) {
		mPreferen.edit().putLong("friend_finance_timestmap", friendFinanceTimestamp).commit();
	}
	
	public long getFeedTimestamp() {
		long timestmap = 0;
		synchronized(lock) {
			timestmap = mPreferen.getLong("finance_feed_timestamp", 0);
		}
		return timestmap;
	}
	public void setFeedTimestamp(long financeFeedTimestamp) {
		synchronized(lock) {
			mPreferen.edit().putLong("finance_feed_timestamp", financeFeedTimestamp).commit();
		}
	}
	
	public void setFriendCnListTimestamp(long friendCntListTimestamp) {
		mPreferen.edit().putLong("friend_cnt_list_timestamp",friendCntListTimestamp).commit();
	}
	
	public long getFriendCntListTimestamp() {
		return mPreferen.getLong("friend_cnt_list_timestamp",0);
	}

	public void setFriendHash(String hash) {
		mPreferen.edit().putString("hash",hash).commit();
		
	}
	public String getFriendHash() {
		return mPreferen.getString("hash", "");
	}
	
	public String getIp(){
		// Falls back to GetcaiSettings.GET_CAI_URL.GET_CAI_URI until setIp stores another address.
		return mPreferen.getString("ip", GetcaiSettings.GET_CAI_URL.GET_CAI_URI);
	}
	public void setIp(String ip){
		mPreferen.edit().putString("ip",ip).commit();
	}
	
	public void setCheckTimestamp(long timestamp) {
		mPreferen.edit().putLong("check_file_timestamp", timestamp).commit();
	}
	public long getCheckTimestamp(){
		return mPreferen.getLong("check_file_timestamp", 0);
	}
}
