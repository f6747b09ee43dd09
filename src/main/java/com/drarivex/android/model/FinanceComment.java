/*
 * Turns one flat JSON comment record into a FinanceComment, together with the commenting User and
 * the commented Finance, all read from the same object. formatArray applies format to each array
 * element in order, so an exception on any element aborts the whole list. Keys that are absent or
 * JSON null are skipped, and the matching fields keep their defaults (0 or null).
 */
package com.drarivex.android.model;

import com.drarivex.android.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FinanceComment {

	// 类属性
	private int commentId;
	/**
	 * Set only when comment_time is present; otherwise it stays null, so callers must check it
	 * before formatting.
	 */
	private Date commentTime;
	private String commentNote;

	// 评论用户
	private User commentUser;
	// 评论的帖子
	private Finance finance;

	// 用户名
	private String financeUserName;

	public int getCommentId() {
		return commentId;
	}

	public void setCommentId(int commentId) {
		this.commentId = commentId;
	}

	public Date getCommentTime() {
		return commentTime;
	}

	public void setCommentTime(Date commentTime) {
		this.commentTime = commentTime;
	}

	public String getCommentNote() {
		return commentNote;
	}

	public void setCommentNote(String commentNote) {
		this.commentNote = commentNote;
	}

	public User getCommentUser() {
		return commentUser;
	}

	public void setCommentUser(User commentUser) {
		this.commentUser = commentUser;
	}

	public Finance getFinance() {
		return finance;
	}

	public void setFinance(Finance finance) {
		this.finance = finance;
	}

	public static List<FinanceComment> formatArray(JSONArray jsonArray)
			throws Exception {
		List<FinanceComment> commentList = new ArrayList<FinanceComment>();
		// The result keeps array order, and an empty array yields an empty list.
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			commentList.add(FinanceComment.format(jsonObject));
		}
		return commentList;
	}

	public static FinanceComment format(JSONObject jsonObject) throws Exception {
		FinanceComment financeComment = new FinanceComment();
		if (!jsonObject.isNull("comment_id")) {
			financeComment.setCommentId(jsonObject.getInt("comment_id"));
		}
		if (!jsonObject.isNull("comment_note")) {
			financeComment.setCommentNote(jsonObject.getString("comment_note"));
		}
		if (!jsonObject.isNull("comment_time")) {
			String dataStr = jsonObject.getString("comment_time");
			financeComment.setCommentTime(DateTimeUtil.getDateForT(dataStr));
		}
		// A User is attached even when none of user_id, avatar or username is present; its fields
		// then keep their defaults.
		User user = new User();
		if (!jsonObject.isNull("user_id")) {
			user.setUserId(jsonObject.getInt("user_id"));
		}
		if (!jsonObject.isNull("user_id")) {
			user.setUserId(jsonObject.getInt("user_id"));
		}
		if (!jsonObject.isNull("avatar")) {
			user.setAvatarUrl(jsonObject.getString("avatar"));
		}
		if (!jsonObject.isNull("username")) {
			user.setUserName(jsonObject.getString("username"));
		}
		if (!jsonObject.isNull("username")) {
			user.setUserName(jsonObject.getString("username"));
		}
		if (!jsonObject.isNull("finance_user_name")) {
			financeComment.setFinanceUserName(jsonObject
					.getString("finance_user_name"));
		}

		// Finance.format reads the same JSON object as the comment, so finance fields must sit at
		// the top level beside the comment keys rather than in a nested object.
		Finance finance = new Finance();
		finance = Finance.format(jsonObject);
		financeComment.setFinance(finance);

		financeComment.setCommentUser(user);
		return financeComment;
	}

	public String getFinanceUserName() {
		return financeUserName;
	}

	public void setFinanceUserName(String financeUserName) {
		this.financeUserName = financeUserName;
	}
}
