package com.pi.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user as the pi calls return him: id, name, avatar and what he uses, plus his relation to the
 * viewer.
 */
public class PiUser implements Serializable {

	private static final long serialVersionUID = 2L;

	/** Relation to the viewer: I follow him, he follows me, or both. */
	public enum FriendType {
		FOLLOWED, BEEN_FOLLOWED, IS_FRIEND
	}

	private long userId;
	private String userName;
	private String email;
	private int gender;
	private String avatarUrl;
	private int userPoint;
	private long weiboUid;
	private boolean useGetcai = true;
	private boolean usePicamera;
	private FriendType piFriendType;

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public int getUserPoint() {
		return userPoint;
	}

	public void setUserPoint(int userPoint) {
		this.userPoint = userPoint;
	}

	public long getWeiboUid() {
		return weiboUid;
	}

	public void setWeiboUid(long weiboUid) {
		this.weiboUid = weiboUid;
	}

	public boolean isUseGetcai() {
		return useGetcai;
	}

	public void setUseGetcai(boolean useGetcai) {
		this.useGetcai = useGetcai;
	}

	public boolean isUserPicamera() {
		return usePicamera;
	}

	public void setUsePicamera(boolean usePicamera) {
		this.usePicamera = usePicamera;
	}

	/** Null when there is no relation (or the user is the viewer). */
	public FriendType getPiFriendType() {
		return piFriendType;
	}

	public void setPiFriendType(FriendType friendType) {
		this.piFriendType = friendType;
	}

	/**
	 * Reads the user fields of a pi object; "user_id" wins over "id". Absent keys keep the defaults.
	 */
	public static PiUser format(JSONObject obj) throws JSONException {
		PiUser user = new PiUser();
		fill(user, obj);
		return user;
	}

	protected static void fill(PiUser user, JSONObject obj) throws JSONException {
		if (!obj.isNull("user_id")) {
			user.setUserId(obj.getLong("user_id"));
		} else if (!obj.isNull("id")) {
			user.setUserId(obj.getLong("id"));
		}
		if (!obj.isNull("username"))
			user.setUserName(obj.getString("username"));
		if (!obj.isNull("email"))
			user.setEmail(obj.getString("email"));
		if (!obj.isNull("gender"))
			user.setGender(obj.getInt("gender"));
		if (!obj.isNull("avatar"))
			user.setAvatarUrl(obj.getString("avatar"));
		if (!obj.isNull("user_point"))
			user.setUserPoint(obj.getInt("user_point"));
		if (!obj.isNull("weibo_uid"))
			user.setWeiboUid(obj.getLong("weibo_uid"));
		if (!obj.isNull("use_getcai"))
			user.setUseGetcai(obj.getInt("use_getcai") == 1);
		if (!obj.isNull("use_picamera"))
			user.setUsePicamera(obj.getInt("use_picamera") == 1);
		if (!obj.isNull("friend_type")) {
			try {
				user.setPiFriendType(FriendType.valueOf(obj.getString("friend_type")));
			} catch (IllegalArgumentException e) {
				user.setPiFriendType(null);
			}
		}
	}

	/**
	 * Returns a new list without null entries, with the secretary (the user with the given id) moved
	 * to the end. A null list gives an empty one.
	 */
	public static ArrayList<PiUser> sortUserListForSecretary(List<PiUser> users, long secretaryId) {
		ArrayList<PiUser> result = new ArrayList<PiUser>();
		PiUser secretary = null;
		if (users != null) {
			for (PiUser user : users) {
				if (user == null) {
					continue;
				}
				if (user.getUserId() == secretaryId) {
					secretary = user;
				} else {
					result.add(user);
				}
			}
		}
		if (secretary != null) {
			result.add(secretary);
		}
		return result;
	}
}
