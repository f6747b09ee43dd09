/*
 * Extends PiUser with counts, friend-relation data and a password field, and builds users from
 * flat JSON records. Format fills one User. formatUserList formats each array element and then
 * passes the list through sortUserList, so the list it returns has any user whose id is 9 moved to
 * the end.
 */
package com.drarivex.android.model;

import com.drarivex.android.util.DateTimeUtil;
import com.pi.common.model.PiUser;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * user模型类
 */
public class User extends PiUser implements Serializable {

	private static final long serialVersionUID = 1L;

	// finance表中未读条数
	private int unReadFinanceCnt;
	private int friendVerify;
	// user字段 (id, name, email, gender, avatar: PiUser)
	private String password;

	// 好友数，动态数
	private int financeCnt;
	private int friendCnt;
	// 该用户和当前用户之间的好友关系
	private int friendType;
	private Date friendTime;
	
	/**
	 * Not filled by Format; it is set only through setShare.
	 */
	private int share;

	public int getShare() {
		return share;
	}

	public void setShare(int share) {
		this.share = share;
	}

	public int getFriendVerify() {
		return friendVerify;
	}

	public void setFriendVerify(int friendVerify) {
		this.friendVerify = friendVerify;
	}

	public int getUnReadFinanceCnt() {
		return unReadFinanceCnt;
	}

	public void setUnReadFinanceCnt(int unReadFinanceCnt) {
		this.unReadFinanceCnt = unReadFinanceCnt;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getFinanceCnt() {
		return financeCnt;
	}

	public void setFinanceCnt(int financeCnt) {
		this.financeCnt = financeCnt;
	}

	public int getFriendCnt() {
		return friendCnt;
	}

	public void setFriendCnt(int friendCnt) {
		this.friendCnt = friendCnt;
	}

	public int getFriendType() {
		return friendType;
	}

	public void setFriendType(int friendType) {
		this.friendType = friendType;
	}

	public Date getFriendTime() {
		return friendTime;
	}

	public void setFriendTime(Date friendTime) {
		this.friendTime = friendTime;
	}

	// JSONObject-->user对象
	public static User Format(JSONObject jsonObject) throws JSONException,
			ParseException {
		// Missing or null keys leave defaults; avatar, email, gender, username and id go through
		// PiUser setters.
		User user = new User();
		if (!jsonObject.isNull("avatar")) {
			user.setAvatarUrl(jsonObject.getString("avatar"));
		}
		if (!jsonObject.isNull("email")) {
			user.setEmail(jsonObject.getString("email"));
		}
		if (!jsonObject.isNull("finance_cnt")) {
			user.setFinanceCnt(jsonObject.getInt("finance_cnt"));
		}
		if (!jsonObject.isNull("friend_cnt")) {
			user.setFriendCnt(jsonObject.getInt("friend_cnt"));
		}
		if (!jsonObject.isNull("gender")) {
			user.setGender(jsonObject.getInt("gender"));
		}
		if (!jsonObject.isNull("username")) {
			user.setUserName(jsonObject.getString("username"));
		}
		// id takes priority over user_id: when a record has both, id is used, and user_id is read
		// only when id is absent or null. Example: {"id":5,"user_id":7} gives userId 5.
		if (!jsonObject.isNull("id")) {
			user.setUserId(jsonObject.getInt("id"));
		} else if (!jsonObject.isNull("user_id")) {
			user.setUserId(jsonObject.getInt("user_id"));
		}
		if (!jsonObject.isNull("agreed")) {
			// The agreed key is stored as friendType.
			user.setFriendType(jsonObject.getInt("agreed"));
		}
		if (!jsonObject.isNull("friend_time")) {
			String dateStr = jsonObject.getString("friend_time");
			user.setFriendTime(DateTimeUtil.getDateForT(dateStr));
		}
		if (!jsonObject.isNull("unread_finance_cnt")) {
			user.setUnReadFinanceCnt(jsonObject.getInt("unread_finance_cnt"));
		}
		return user;
	}

	// List<User>的排序功能
	// 有9的话排到最后面
	public static ArrayList<User> sortUserList(List<User> mFriendList) {
		// Builds a new list and leaves the input untouched; a null input gives an empty list.
		ArrayList<User> friendList = new ArrayList<User>();
		User Temp = null;
		if (mFriendList != null) {
			for (int i = 0; i < mFriendList.size(); i++) {
				User friend = mFriendList.get(i);
				if (friend != null) {
					// Users with id 9 are held back and appended after all others, and null
					// elements are skipped. Only the last such user is kept, so ids [9, 3, 9, 4]
					// come out as [3, 4, 9], holding the second 9.
					if (friend.getUserId() == 9) {
						Temp = friend;
					} else {
						friendList.add(friend);
					}
				}
			}
			if (Temp != null) {
				friendList.add(Temp);
			}
		}
		return friendList;
	}

	// JSONobjectlist->list<User>
	public static List<User> formatUserList(JSONArray jsonArray)
			throws JSONException, ParseException {
		List<User> friendList = new ArrayList<User>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			friendList.add(Format(jsonObject));
		}
		// The value returned is the reordered copy, not friendList itself.
		return sortUserList(friendList);
	}
}
