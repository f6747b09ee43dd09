package com.pi.common.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drarivex.android.model.Finance;
import com.pi.common.db.PiDatabaseHelper.CommentsColumns;
import com.pi.common.db.PiDatabaseHelper.PiTables;
import com.pi.common.model.PiComment;
import com.pi.common.model.PiCommonInfo;
import com.pi.common.model.PiUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Comments waiting to be sent: written on a record that has no server id yet, they get the id when
 * the record is uploaded (updateNoServiceIdComment) and are then sent and deleted.
 */
public class CommentsProvider {

	private final SQLiteOpenHelper mDbHelper;

	public CommentsProvider(SQLiteOpenHelper dbHelper) {
		mDbHelper = dbHelper;
	}

	/** Stores the comment for the record and sets the comment's local id. */
	public long insertComment(PiCommonInfo info, PiComment comment) {
		ContentValues cv = new ContentValues();
		cv.put(CommentsColumns.COMMENT_ID, comment.getCommentId());
		cv.put(CommentsColumns.FINANCE_ID, info.getId());
		cv.put(CommentsColumns.FINANCE_LOCAL_ID, info.getLocalId());
		cv.put(CommentsColumns.COMMENT_NOTE, comment.getCommentNote());
		Date time = comment.getCommentTime() == null ? new Date() : comment.getCommentTime();
		cv.put(CommentsColumns.COMMENT_TIME, time.getTime());
		PiUser user = comment.getCommentUser();
		if (user != null) {
			cv.put(CommentsColumns.USER_ID, user.getUserId());
			cv.put(CommentsColumns.USERNAME, user.getUserName());
			cv.put(CommentsColumns.AVATAR, user.getAvatarUrl());
			cv.put(CommentsColumns.GENDER, user.getGender());
		}
		cv.put(CommentsColumns.REPLY_USER_ID, comment.getReplyUserId());
		long id = mDbHelper.getWritableDatabase().insert(PiTables.COMMENTS, null, cv);
		comment.setLocalId(id);
		return id;
	}

	/** Comments whose record now has a server id, so they can be sent; oldest first. */
	public List<PiComment> getUploadList() {
		return query(CommentsColumns.FINANCE_ID + ">0 and " + CommentsColumns.COMMENT_ID + "<=0", null);
	}

	/** The comments kept for the record with this local id; oldest first. */
	public List<PiComment> getCommentsOfLocalFinance(long financeLocalId) {
		return query(CommentsColumns.FINANCE_LOCAL_ID + "=?", new String[] { Long.toString(financeLocalId) });
	}

	private List<PiComment> query(String selection, String[] args) {
		List<PiComment> comments = new ArrayList<PiComment>();
		Cursor cursor = mDbHelper.getReadableDatabase().query(PiTables.COMMENTS, null, selection, args, null, null,
				CommentsColumns.ID + " asc");
		try {
			while (cursor.moveToNext()) {
				PiComment comment = new PiComment();
				comment.setLocalId(cursor.getLong(cursor.getColumnIndex(CommentsColumns.ID)));
				comment.setCommentId(cursor.getLong(cursor.getColumnIndex(CommentsColumns.COMMENT_ID)));
				comment.setPicommonInfoId(cursor.getLong(cursor.getColumnIndex(CommentsColumns.FINANCE_ID)));
				comment.setCommentNote(cursor.getString(cursor.getColumnIndex(CommentsColumns.COMMENT_NOTE)));
				comment.setCommentTime(new Date(cursor.getLong(cursor.getColumnIndex(CommentsColumns.COMMENT_TIME))));
				comment.setReplyUserId(cursor.getLong(cursor.getColumnIndex(CommentsColumns.REPLY_USER_ID)));
				PiUser user = new PiUser();
				user.setUserId(cursor.getLong(cursor.getColumnIndex(CommentsColumns.USER_ID)));
				user.setUserName(cursor.getString(cursor.getColumnIndex(CommentsColumns.USERNAME)));
				user.setAvatarUrl(cursor.getString(cursor.getColumnIndex(CommentsColumns.AVATAR)));
				user.setGender(cursor.getInt(cursor.getColumnIndex(CommentsColumns.GENDER)));
				comment.setCommentUser(user);
				comment.setStatus(PiComment.Status.SENDING);
				comments.add(comment);
			}
		} finally {
			cursor.close();
		}
		return comments;
	}

	/** Gives the record's server id to the comments kept for it (by its local id). */
	public int updateNoServiceIdComment(Finance finance) {
		if (finance == null || finance.getId() <= 0 || finance.getLocalId() <= 0) {
			return 0;
		}
		ContentValues cv = new ContentValues();
		cv.put(CommentsColumns.FINANCE_ID, finance.getId());
		return mDbHelper.getWritableDatabase().update(PiTables.COMMENTS, cv,
				CommentsColumns.FINANCE_LOCAL_ID + "=? and " + CommentsColumns.FINANCE_ID + "<=0",
				new String[] { Long.toString(finance.getLocalId()) });
	}

	/** Removes a comment by its local id (after it was sent). */
	public void deleteComment(PiComment comment) {
		mDbHelper.getWritableDatabase().delete(PiTables.COMMENTS, CommentsColumns.ID + "=?",
				new String[] { Long.toString(comment.getLocalId()) });
	}

	public void deleteAll() {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.delete(PiTables.COMMENTS, null, null);
	}
}
