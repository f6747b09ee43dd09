package com.pi.common.model;

import com.drarivex.android.util.DateTimeUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A comment on a record or picture. A comment written while its record had no server id is kept
 * in the local comments table (localId) until it can be sent.
 */
public class PiComment implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Status {
		SENDING, SUCCESS, FAILED
	}

	private long commentId;
	private long localId;
	private String commentNote;
	private Date commentTime;
	private PiUser commentUser;
	private long picommonInfoId;
	private long replyUserId;
	private Status status = Status.SUCCESS;

	/** The server id; 0 while not sent. */
	public long getCommentId() {
		return commentId;
	}

	public void setCommentId(long commentId) {
		this.commentId = commentId;
	}

	public long getLocalId() {
		return localId;
	}

	public void setLocalId(long localId) {
		this.localId = localId;
	}

	public String getCommentNote() {
		return commentNote;
	}

	public void setCommentNote(String commentNote) {
		this.commentNote = commentNote;
	}

	public Date getCommentTime() {
		return commentTime;
	}

	public void setCommentTime(Date commentTime) {
		this.commentTime = commentTime;
	}

	public PiUser getCommentUser() {
		return commentUser;
	}

	public void setCommentUser(PiUser commentUser) {
		this.commentUser = commentUser;
	}

	/** The server id of the record or picture commented on. */
	public long getPicommonInfoId() {
		return picommonInfoId;
	}

	public void setPicommonInfoId(long picommonInfoId) {
		this.picommonInfoId = picommonInfoId;
	}

	public long getReplyUserId() {
		return replyUserId;
	}

	public void setReplyUserId(long replyUserId) {
		this.replyUserId = replyUserId;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	/** Reads a server comment object (comment_id, comment_note, comment_time, finance_id, user fields). */
	public static PiComment format(JSONObject obj) throws JSONException {
		PiComment comment = new PiComment();
		if (!obj.isNull("comment_id"))
			comment.setCommentId(obj.getLong("comment_id"));
		if (!obj.isNull("comment_note"))
			comment.setCommentNote(obj.getString("comment_note"));
		if (!obj.isNull("comment_time")) {
			try {
				comment.setCommentTime(DateTimeUtil.getDateForT(obj.getString("comment_time")));
			} catch (Exception e) {
				comment.setCommentTime(null);
			}
		}
		if (!obj.isNull("finance_id"))
			comment.setPicommonInfoId(obj.getLong("finance_id"));
		comment.setCommentUser(PiUser.format(obj));
		return comment;
	}

	public static List<PiComment> formatList(JSONArray array) throws JSONException {
		List<PiComment> comments = new ArrayList<PiComment>();
		for (int i = 0; i < array.length(); i++) {
			comments.add(format(array.getJSONObject(i)));
		}
		return comments;
	}
}
