package com.drarivex.android.model;

import com.drarivex.android.util.DateTimeUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Feed {
	private int feedType;
	private int subId;
	private int mainId;
	private String subInfo;
	private String mainInfo;
	private Date feedTime;
	private User user;
	
	public int getFeedType() {
		return feedType;
	}
	public void setFeedType(int feedType) {
		this.feedType = feedType;
	}
	public int getSubId() {
		return subId;
	}
	public void setSubId(int subId) {
		this.subId = subId;
	}
	public int getMainId() {
		return mainId;
	}
	public void setMainId(int mainId) {
		this.mainId = mainId;
	}
	public String getSubInfo() {
		return subInfo;
	}
	public void setSubInfo(String subInfo) {
		this.subInfo = subInfo;
	}
	public String getMainInfo() {
		return mainInfo;
	}
	public void setMainInfo(String mainInfo) {
		this.mainInfo = mainInfo;
	}
	public Date getFeedTime() {
		return feedTime;
	}
	public void setFeedTime(Date feedTime) {
		this.feedTime = feedTime;
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	
	/**
	 * Keys that are absent or null leave the defaults: 0 for ints, null for strings and the time.
	 */
	public static Feed format(JSONObject obj) throws JSONException, ParseException{
		Feed feed = new Feed();
		
		if (!obj.isNull("feed_type"))
			feed.setFeedType(obj.getInt("feed_type"));
		
		if (!obj.isNull("main_id"))
			feed.setMainId(obj.getInt("main_id"));
		
		if (!obj.isNull("main_info"))
			feed.setMainInfo(obj.getString("main_info"));
		
		if (!obj.isNull("sub_id"))
			feed.setSubId(obj.getInt("sub_id"));
		
		if (!obj.isNull("sub_info"))
			feed.setSubInfo(obj.getString("sub_info"));
		
		if (!obj.isNull("feed_time"))
			feed.setFeedTime(DateTimeUtil.getDateForT(obj.getString("feed_time")));
		
		// The user is parsed from the same flat object as the feed fields.
		User user = User.Format(obj);
		
		feed.setUser(user);
		
		return feed;
	}
	
	/**
	 * Keeps array order. Any element that fails to parse aborts the whole list.
	 */
	public static List<Feed> formatList(JSONArray feeds) throws JSONException, ParseException{
		List<Feed> feedList = new ArrayList<Feed>();
		for(int i=0;i<feeds.length();i++){
			JSONObject json = feeds.getJSONObject(i);
			feedList.add(Feed.format(json));
		}
		
		return feedList;
	}
}
