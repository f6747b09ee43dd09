/*
 * Holds one activity-feed entry and parses it from JSON. It covers old entries with a numeric
 * feed_type and newer ones with an event_type name, an is_new flag, an image type and an embedded
 * finance record. getFeedType merges the two: an explicit event type wins, otherwise the number is
 * mapped. Parsed lists can be saved and read back through Java serialization, so the class and its
 * field types must stay Serializable.
 */
package com.drarivex.android.model;

import com.drarivex.android.util.DateTimeUtil;
import com.pi.common.http.PiUrl;
import com.pi.common.model.PiCommonInfo;
import com.pi.common.util.FileUtil;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Feed implements Serializable {
	/**
	 * A fixed UID lets lists saved earlier still deserialize; if it changed, deserializeFeedObject
	 * would return null for old files.
	 */
	private static final long serialVersionUID = 1L;

	/** What happened (event_type); OTHER for old types without one, such as todos. */
	public enum FeedType {
		NOTE_AT, COMMENT_AT, WELCOME, FOLLOW, LIKE_FINANCE, OTHER
	}

	private long feedId;
	private FeedType eventType;
	private boolean isNew;
	private PiCommonInfo piCommonInfo;
	/**
	 * GETCAI stays when pi_image_type is absent or not a known constant.
	 */
	private PiUrl.PiImageType piImageType = PiUrl.PiImageType.GETCAI;
	/**
	 * This is the old numeric type, 0 when absent, and it is read only through getFeedType.
	 */
	private int feedType;
	private int subId;
	private int mainId;
	private String subInfo;
	private String mainInfo;
	private Date feedTime;
	private User user;
	
	public long getFeedId() {
		return feedId;
	}
	public void setFeedId(long feedId) {
		this.feedId = feedId;
	}
	/** Never null: without an event_type the old feed_type number decides. */
	public FeedType getFeedType() {
		if (eventType != null)
			return eventType;
		// For example, with no event_type, feed_type 3 gives FOLLOW, while 0 or 7 gives OTHER.
		switch (feedType) {
		case 1:
			return FeedType.NOTE_AT;
		case 2:
			return FeedType.COMMENT_AT;
		case 3:
			return FeedType.FOLLOW;
		case 4:
			return FeedType.LIKE_FINANCE;
		default:
			return FeedType.OTHER;
		}
	}
	public void setEventType(FeedType eventType) {
		this.eventType = eventType;
	}
	public boolean isNew() {
		return isNew;
	}
	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}
	/** The record the event is about, or null (none, or removed). */
	public PiCommonInfo getPiCommonInfo() {
		return piCommonInfo;
	}
	public void setPiCommonInfo(PiCommonInfo piCommonInfo) {
		this.piCommonInfo = piCommonInfo;
	}
	public PiUrl.PiImageType getPiImageType() {
		return piImageType;
	}
	public void setPiImageType(PiUrl.PiImageType piImageType) {
		this.piImageType = piImageType;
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
	 * Each key is optional and read on its own; absent or null keys keep the field defaults.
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
		
		// pi event fields
		if (!obj.isNull("feed_id"))
			feed.setFeedId(obj.getLong("feed_id"));
		if (!obj.isNull("event_type")) {
			try {
				// valueOf needs the exact, case-sensitive constant name, so "like_finance" ends up
				// as OTHER through the catch.
				feed.setEventType(FeedType.valueOf(obj.getString("event_type")));
			} catch (IllegalArgumentException e) {
				feed.setEventType(FeedType.OTHER);
			}
		}
		if (!obj.isNull("is_new"))
			feed.setNew(obj.getInt("is_new") == 1);
		if (!obj.isNull("pi_image_type")) {
			try {
				feed.setPiImageType(PiUrl.PiImageType.valueOf(obj.getString("pi_image_type")));
			} catch (IllegalArgumentException e) {
				feed.setPiImageType(PiUrl.PiImageType.GETCAI);
			}
		}
		if (!obj.isNull("finance"))
			feed.setPiCommonInfo(Finance.format(obj.getJSONObject("finance")));

		// The user is parsed from the top-level object itself.
		User user = User.Format(obj);
		
		feed.setUser(user);
		
		return feed;
	}
	
	/**
	 * The order of the array is kept, and the first element that fails aborts the whole list.
	 */
	public static List<Feed> formatList(JSONArray feeds) throws JSONException, ParseException{
		List<Feed> feedList = new ArrayList<Feed>();
		for(int i=0;i<feeds.length();i++){
			JSONObject json = feeds.getJSONObject(i);
			feedList.add(Feed.format(json));
		}
		
		return feedList;
	}

	/**
	 * Reads a list written with FileUtil.serializeObject; null when the file is missing or unreadable.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<Feed> deserializeFeedObject(File file) {
		if (file == null || !file.exists())
			return null;
		try {
			return (ArrayList<Feed>) FileUtil.deserialize(file);
		} catch (Exception e) {
			return null;
		}
	}
}
