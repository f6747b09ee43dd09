/*
 * Holds one reaction by a user to a record (its id, time, type and the reacting user) and builds
 * it from JSON. format reads each key only when it is present and not null, so missing keys leave
 * 0 or null. formatList applies format to every array element in order.
 */
package com.drarivex.android.model;

import com.drarivex.android.util.DateTimeUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Emotion {
	private int emotionId;
	private Date emotionTime;
	private int emotionType;
	private User user;
	
	public int getEmotionId() {
		return emotionId;
	}

	public void setEmotionId(int emotionId) {
		this.emotionId = emotionId;
	}

	public Date getEmotionTime() {
		return emotionTime;
	}

	public void setEmotionTime(Date emotionTime) {
		this.emotionTime = emotionTime;
	}

	public int getEmotionType() {
		return emotionType;
	}

	public void setEmotionType(int emotionType) {
		this.emotionType = emotionType;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public static List<Emotion> formatList(JSONArray emotions) throws JSONException, ParseException{
		List<Emotion> resultList = new ArrayList<Emotion>();
		for(int i=0;i<emotions.length();i++){
			JSONObject json = emotions.getJSONObject(i);
			// One bad element throws out of the loop, so the whole list is lost and no partial
			// list is returned.
			resultList.add(Emotion.format(json));
		}
		return resultList;
	}
	
	public static Emotion format(JSONObject json) throws JSONException, ParseException{
		Emotion emotion = new Emotion();
		
		if (!json.isNull("emotion_id"))
			emotion.setEmotionId(json.getInt("emotion_id"));
		
		if (!json.isNull("emotion_time"))
			emotion.setEmotionTime(DateTimeUtil.getDateForT(json.getString("emotion_time")));
		
		if (!json.isNull("emotion_type"))
			emotion.setEmotionType(json.getInt("emotion_type"));

		// User fields are read from the same flat object, not from a nested one.
		emotion.setUser(User.Format(json));
		
		return emotion;
	}
}
