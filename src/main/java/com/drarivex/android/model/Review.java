/*
 * Builds Review objects from flat JSON records, one object per review. formatList maps an array
 * element by element into a list in the same order. Missing or null keys leave fields at their
 * defaults. review_time is converted with DateTimeUtil.getDateForT, and its ParseException
 * propagates along with JSONException and stops the whole list.
 */
package com.drarivex.android.model;

import com.drarivex.android.util.DateTimeUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 点评实体类
 */
public class Review implements Serializable {

	private static final long serialVersionUID = 1L;

	private int reviewId;

	/**
	 * Null unless review_time is present.
	 */
	private Date reviewTime;

	/**
	 * Read with getDouble, so a numeric string such as "4.5" also becomes 4.5; an absent rate
	 * stays 0.0.
	 */
	private double rate;

	private String reviewDesc;
	// 点评人姓名
	private String userName;
	// 点评人id
	private int userId;

	public int getReviewId() {
		return reviewId;
	}

	public void setReviewId(int reviewId) {
		this.reviewId = reviewId;
	}

	public Date getReviewTime() {
		return reviewTime;
	}

	public void setReviewTime(Date reviewTime) {
		this.reviewTime = reviewTime;
	}

	public double getRate() {
		return rate;
	}

	public void setRate(double rate) {
		this.rate = rate;
	}

	public String getReviewDesc() {
		return reviewDesc;
	}

	public void setReviewDesc(String reviewDesc) {
		this.reviewDesc = reviewDesc;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	// 转换点评类，返回点评信息
	public static Review format(JSONObject jsonObject) throws JSONException,ParseException {
		Review review = new Review();

		if (!jsonObject.isNull("rate")) {
			review.setRate(jsonObject.getDouble("rate"));
		}
		if (!jsonObject.isNull("review_desc")) {
			review.setReviewDesc(jsonObject.getString("review_desc"));
		}
		if (!jsonObject.isNull("review_id")) {
			review.setReviewId(jsonObject.getInt("review_id"));
		}
		if (!jsonObject.isNull("review_time")) {
			String dateStr = jsonObject.getString("review_time");
			review.setReviewTime(DateTimeUtil.getDateForT(dateStr));
		}
		if (!jsonObject.isNull("username")) {
			review.setUserName(jsonObject.getString("username"));
		}
		if (!jsonObject.isNull("user_id")) {
			review.setUserId(jsonObject.getInt("user_id"));
		}
		return review;
	}

	// 把JSONBojectList 转化为实体类Reviewlist
	public static List<Review>formatList(JSONArray jsonArray) throws JSONException, ParseException{
		List<Review> reviewList=new ArrayList<Review>();
		
		// An empty array gives an empty list; getJSONObject throws if an element is not an object.
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject=jsonArray.getJSONObject(i);
			reviewList.add(format(jsonObject));
		}
		return reviewList;
		
	}

}
