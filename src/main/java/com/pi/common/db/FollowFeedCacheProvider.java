/*
 * Keeps a snapshot of feed items as rows of Java-serialized blobs, written all at once by
 * saveFeeds and read back in the same order by getFeeds. Each row also stores the item's id and
 * time in plain columns beside the blob. The two private helpers turn an item into bytes and back,
 * and both give null instead of throwing. Rows whose conversion fails are dropped silently in
 * either direction.
 */
package com.pi.common.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pi.common.db.PiDatabaseHelper.FollowFeedCacheColumns;
import com.pi.common.db.PiDatabaseHelper.PiTables;
import com.pi.common.model.PiCommonInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The last page of the follow feed, kept so the list shows at once on the next start.
 */
public class FollowFeedCacheProvider {

	private final SQLiteOpenHelper mDbHelper;

	public FollowFeedCacheProvider(SQLiteOpenHelper dbHelper) {
		mDbHelper = dbHelper;
	}

	/** Replaces the cache with these items, in this order. */
	public void saveFeeds(List<? extends PiCommonInfo> infos) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// Deleting the old rows and inserting the new ones happen in one transaction, so no reader
		// sees a half-written cache; if an insert throws, endTransaction runs without
		// setTransactionSuccessful and the old rows are kept.
		db.beginTransaction();
		try {
			db.delete(PiTables.FOLLOW_FEED_CACHE, null, null);
			for (PiCommonInfo info : infos) {
				byte[] content = serialize(info);
				// An item that cannot be serialized is left out and does not abort the rest of the
				// save.
				if (content == null) {
					continue;
				}
				ContentValues cv = new ContentValues();
				cv.put(FollowFeedCacheColumns.INFO_ID, info.getId());
				// A missing time is stored as 0 rather than null.
				cv.put(FollowFeedCacheColumns.INFO_TIME, info.getTime() == null ? 0 : info.getTime().getTime());
				cv.put(FollowFeedCacheColumns.CONTENT, content);
				db.insert(PiTables.FOLLOW_FEED_CACHE, null, cv);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** The cached items in the order saved; unreadable rows are skipped. */
	public List<PiCommonInfo> getFeeds() {
		List<PiCommonInfo> infos = new ArrayList<PiCommonInfo>();
		// Ordering by the autoincrement id returns rows in insertion order, which is the list
		// order saveFeeds was given; only the blob column is fetched, so it is column 0.
		Cursor cursor = mDbHelper.getReadableDatabase().query(PiTables.FOLLOW_FEED_CACHE,
				new String[] { FollowFeedCacheColumns.CONTENT }, null, null, null, null, FollowFeedCacheColumns.ID + " asc");
		try {
			while (cursor.moveToNext()) {
				PiCommonInfo info = deserialize(cursor.getBlob(0));
				if (info != null) {
					infos.add(info);
				}
			}
		} finally {
			cursor.close();
		}
		return infos;
	}

	public void deleteAll() {
		mDbHelper.getWritableDatabase().delete(PiTables.FOLLOW_FEED_CACHE, null, null);
	}

	private static byte[] serialize(PiCommonInfo info) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Any failure, such as an item holding a field that cannot be serialized, is caught
			// below and turns into null.
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(info);
			out.close();
			return bytes.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	private static PiCommonInfo deserialize(byte[] content) {
		try {
			// Bytes that no longer match the stored class, or do not hold a PiCommonInfo, make
			// this return null, and getFeeds skips that row.
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(content));
			PiCommonInfo info = (PiCommonInfo) in.readObject();
			in.close();
			return info;
		} catch (Exception e) {
			return null;
		}
	}
}
