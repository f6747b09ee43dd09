package com.pi.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The tables every pi app keeps besides its own: comments written before their record reached the
 * server, and the cached follow feed. Subclasses create them in onCreate and upgrade them in
 * onUpgrade.
 */
public abstract class PiDatabaseHelper extends SQLiteOpenHelper {

	public interface PiTables {
		String COMMENTS = "comments";
		String FOLLOW_FEED_CACHE = "follow_feed_cache";
	}

	public interface CommentsColumns {
		String ID = "_id";
		String COMMENT_ID = "comment_id";
		/** Server id of the record; 0 until the record is uploaded. */
		String FINANCE_ID = "finance_id";
		String FINANCE_LOCAL_ID = "finance_local_id";
		String COMMENT_NOTE = "comment_note";
		String COMMENT_TIME = "comment_time";
		String USER_ID = "user_id";
		String USERNAME = "username";
		String AVATAR = "avatar";
		String GENDER = "gender";
		/** Added in version 3. */
		String REPLY_USER_ID = "reply_user_id";
	}

	public interface FollowFeedCacheColumns {
		String ID = "_id";
		String INFO_ID = "info_id";
		String INFO_TIME = "info_time";
		/** The serialized PiCommonInfo. */
		String CONTENT = "content";
	}

	public PiDatabaseHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	protected void createCommentsTable(SQLiteDatabase db) {
		db.execSQL("create table if not exists " + PiTables.COMMENTS + " ("
				+ CommentsColumns.ID + " integer primary key autoincrement, "
				+ CommentsColumns.COMMENT_ID + " integer default 0, "
				+ CommentsColumns.FINANCE_ID + " integer default 0, "
				+ CommentsColumns.FINANCE_LOCAL_ID + " integer default 0, "
				+ CommentsColumns.COMMENT_NOTE + " text, "
				+ CommentsColumns.COMMENT_TIME + " integer, "
				+ CommentsColumns.USER_ID + " integer, "
				+ CommentsColumns.USERNAME + " text, "
				+ CommentsColumns.AVATAR + " text, "
				+ CommentsColumns.GENDER + " integer, "
				+ CommentsColumns.REPLY_USER_ID + " integer default 0);");
	}

	protected void createFollowFeedCacheTable(SQLiteDatabase db) {
		db.execSQL("create table if not exists " + PiTables.FOLLOW_FEED_CACHE + " ("
				+ FollowFeedCacheColumns.ID + " integer primary key autoincrement, "
				+ FollowFeedCacheColumns.INFO_ID + " integer, "
				+ FollowFeedCacheColumns.INFO_TIME + " integer, "
				+ FollowFeedCacheColumns.CONTENT + " blob);");
	}

	/** Version 3 added the reply user to the comments table. Run once per database. */
	protected void upgradeCommentsV2ToV3(SQLiteDatabase db) {
		db.execSQL("alter table " + PiTables.COMMENTS + " add " + CommentsColumns.REPLY_USER_ID
				+ " integer default 0;");
	}
}
