/*
 * Defines and maintains the SQLite schema of getcai.db: tables for finance categories, finance
 * records and shops, plus the comment and follow-feed cache tables built by createCommentsTable
 * and createFollowFeedCacheTable. onCreate builds every table at version 3 and seeds the category
 * table once. onUpgrade picks one migration path from the old and new version pair. The nested
 * interfaces hold the table and column names that the provider classes use to build their queries.
 */
package com.drarivex.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.pi.common.db.PiDatabaseHelper;

public class GetcaiDatabaseHelper extends PiDatabaseHelper {
	private static final String TAG = "GetcaiDBHelper";
	
	private static final String DB_NAME = "getcai.db";
	/**
	 * Passed to the superclass constructor; onUpgrade has branches only for the pairs 1 to 2, 1 to
	 * 3 and 2 to 3.
	 */
	public static final int DB_VERSION = 3;

	public GetcaiDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(TAG, "Creating getcai.db");
		createFinanceCategoryTable(db);
		createFinanceTable(db);
		createShopTable(db);
		createCommentsTable(db);
		createFollowFeedCacheTable(db);
	}

	/**
	 * Each branch goes straight from the old version to the new one instead of stepping through
	 * each version, so any pair not listed runs no migration. A version 1 database moving to 3
	 * gets the whole 1-to-2 step and then only the finance part of the 2-to-3 step.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "Upgrading from version " + oldVersion + " to " + newVersion);
		if (oldVersion == 1 && newVersion == 2) {
			upgradeV1ToV2(db);
		} else if (oldVersion == 1 && newVersion == 3) {
			upgradeV1ToV3(db);
		} else if (oldVersion == 2 && newVersion == 3) {
			upgradeV2ToV3(db);
		}
	}

	/**
	 * Creates the finance_category sqlite table
	 */
	private void createFinanceCategoryTable(SQLiteDatabase db) {
		// The table is created with "if not exists" and seeded only when it holds no rows, so
		// running this against a database that already has categories leaves them untouched.
		String financeCategorySQL = "create table if not exists " + Tables.FINANCE_CATEGORY + " ("
				+ FinanceCategoryColumns.FINANCE_CATEGORY_ID + " integer primary key, "
				+ FinanceCategoryColumns.FINANCE_CLASS + " integer not null, " + FinanceCategoryColumns.FINANCE_CATEGORY_NAME + " text not null);";
		db.execSQL(financeCategorySQL);

		// Only the row count matters, so just _id is selected; the finally block closes the cursor
		// even if counting or seeding throws.
		Cursor cursor = db.rawQuery("select " + FinanceCategoryColumns.FINANCE_CATEGORY_ID
				+ " from " + Tables.FINANCE_CATEGORY, null);
		try {
			int count = cursor.getCount();
			if (count == 0) {
				// Add predefined category into sqlite table
				insertFinanceCategory(db);
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Creates the finance sqlite table
	 */
	private void createFinanceTable(SQLiteDatabase db) {
		// Columns are listed in the same order as FinanceColumns.ALL_COLUMNS. The last six are the
		// ones the upgrade steps append with alter table, so fresh and upgraded databases end with
		// the same columns in the same positions.
		String financeSQL = "create table if not exists " + Tables.FINANCE + " ("
				+ FinanceColumns.ID + " integer primary key autoincrement, "
				+ FinanceColumns.FINANCE_CLASS + " integer not null, "
				+ FinanceColumns.FINANCE_CATEGORY_ID + " integer not null, "
				+ FinanceColumns.FINANCE_TIME + " integer not null, "
				+ FinanceColumns.FINANCE_AMT + " integer not null, "
				+ FinanceColumns.SHOP_ID + " integer, "
				+ FinanceColumns.FINANCE_LON + " float, "
				+ FinanceColumns.FINANCE_LAT + " float, "
				+ FinanceColumns.FINANCE_NOTE + " text, "
				+ FinanceColumns.SHARED + " integer, "
				+ FinanceColumns.CM_ID + " integer, "
				+ FinanceColumns.FINANCE_PHOTO + " text, "
				+ FinanceColumns.FINANCE_ID + " integer, "
				+ FinanceColumns.UPDATE_BIT + " integer, "
				+ FinanceColumns.LAST_TIMESTAMP + " integer, "
				+ FinanceColumns.COMMENT_CNT + " integer, "
				+ FinanceColumns.EMOTION_CNT + " integer, "
				+ FinanceColumns.HIDE_LOC + " integer, "
				+ FinanceColumns.LOC_SOURCE + " integer, "
				+ FinanceColumns.REMOVED + " integer, "
				+ FinanceColumns.VOICE_ID + " integer, "
				+ FinanceColumns.VOICE_NAME + " text, "
				+ FinanceColumns.VOICE_LENGTH + " integer);";
		db.execSQL(financeSQL);
		// Indexes finance_time so that filtering or sorting finance rows by that column need not
		// scan the whole table.
		String index = "CREATE INDEX idx_finance_finance_time ON " + Tables.FINANCE + " ("
				+ FinanceColumns.FINANCE_TIME + ");";
		db.execSQL(index);
	}

	/**
	 * Creates the shop sqlite table
	 */
	private void createShopTable(SQLiteDatabase db) {
		// The shop _id is a plain integer primary key without autoincrement, so each row keeps
		// whatever id the caller supplies.
		String shopSQL = "create table if not exists " + Tables.SHOP + " ("
				+ ShopColumns.SHOP_ID + " integer primary key, "
				+ ShopColumns.SHOP_NAME + " text not null, "
				+ ShopColumns.SHOP_LON + " float, "
				+ ShopColumns.SHOP_LAT + " float, "
				+ ShopColumns.FINANCE_CATEGORY_LIST + " text, "
				+ ShopColumns.SHOP_ADDRESS + " text);";
		db.execSQL(shopSQL);
	}

	/**
	 * Inserts predefined finance category into database
	 * (finance_class 0 = cost, 1 = income)
	 */
	private void insertFinanceCategory(SQLiteDatabase db) {
		// Table and column names are written out in the statement rather than taken from the
		// constants. Cost ids are 1 to 11 plus 99, and income ids are 101 to 104 plus 199.
		String insert = "insert into finance_category(_id,finance_class,finance_category_name) values (?,?,?)";
		// All seventeen inserts share one transaction. If any of them throws SQLiteException,
		// setTransactionSuccessful is skipped and endTransaction rolls every row back. The error
		// is only logged, so creation carries on with an empty category table.
		try {
			db.beginTransaction();
			db.execSQL(insert, new Object[] { 1, 0, "餐饮" });
			db.execSQL(insert, new Object[] { 2, 0, "购物" });
			db.execSQL(insert, new Object[] { 3, 0, "交通" });
			db.execSQL(insert, new Object[] { 4, 0, "医疗" });
			db.execSQL(insert, new Object[] { 5, 0, "教育" });
			db.execSQL(insert, new Object[] { 6, 0, "休闲娱乐" });
			db.execSQL(insert, new Object[] { 7, 0, "美容健身" });
			db.execSQL(insert, new Object[] { 8, 0, "生活服务" });
			db.execSQL(insert, new Object[] { 9, 0, "人情" });
			db.execSQL(insert, new Object[] { 10, 0, "投资" });
			db.execSQL(insert, new Object[] { 11, 0, "网购" });
			db.execSQL(insert, new Object[] { 99, 0, "其他支出" });
			db.execSQL(insert, new Object[] { 101, 1, "工资" });
			db.execSQL(insert, new Object[] { 102, 1, "奖金" });
			db.execSQL(insert, new Object[] { 103, 1, "礼金" });
			db.execSQL(insert, new Object[] { 104, 1, "退款" });
			db.execSQL(insert, new Object[] { 199, 1, "其他收入" });
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
			Log.e(TAG, "Cannot insert finance_category: ", e);
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Appends the three voice columns that createFinanceTable already defines at its end, so it
	 * must run only on a finance table from before version 3; alter table fails on a column that
	 * already exists.
	 */
	protected void upgradeFinanceV2ToV3(SQLiteDatabase db) {
		db.execSQL("alter table " + Tables.FINANCE + " add " + FinanceColumns.VOICE_ID + " integer;");
		db.execSQL("alter table " + Tables.FINANCE + " add " + FinanceColumns.VOICE_NAME + " text;");
		db.execSQL("alter table " + Tables.FINANCE + " add " + FinanceColumns.VOICE_LENGTH + " integer;");
	}

	/**
	 * Upgrade database from v1 to v2
	 */
	private void upgradeV1ToV2(SQLiteDatabase db) {
		// Existing rows get null in each newly added column.
		db.execSQL("alter table " + Tables.FINANCE + " add " + FinanceColumns.HIDE_LOC + " integer;");
		db.execSQL("alter table " + Tables.FINANCE + " add " + FinanceColumns.LOC_SOURCE + " integer;");
		db.execSQL("alter table " + Tables.FINANCE + " add " + FinanceColumns.REMOVED + " integer;");
		db.execSQL("update " + Tables.FINANCE + " set " + FinanceColumns.SHARED + "=0 where " + FinanceColumns.SHARED + "=1 " 
				+ "or " + FinanceColumns.FINANCE_PHOTO + " is null;");
		// Marking the cm_id 9 rows as removed must come before the next statement, which resets
		// those cm_id values to 0; in the reverse order no row would still match cm_id=9 and none
		// would be marked.
		db.execSQL("update " + Tables.FINANCE + " set " + FinanceColumns.REMOVED + "=1 where " + FinanceColumns.CM_ID + "=9;");
		db.execSQL("update " + Tables.FINANCE + " set " + FinanceColumns.CM_ID + "=0 where " + FinanceColumns.CM_ID + "=9;");
		
		// This path creates the comments and follow-feed cache tables, while the 2-to-3 path runs
		// upgradeCommentsV2ToV3 on the comments table instead.
		createCommentsTable(db);
		createFollowFeedCacheTable(db);
	}
	
	/**
	 * Runs the whole 1-to-2 step and then only the finance columns of 2-to-3. The comments upgrade
	 * and follow-feed creation of upgradeV2ToV3 are not repeated, because upgradeV1ToV2 has just
	 * called createCommentsTable and createFollowFeedCacheTable.
	 */
	private void upgradeV1ToV3(SQLiteDatabase db) {
		upgradeV1ToV2(db);
		upgradeFinanceV2ToV3(db);
	}
	
	private void upgradeV2ToV3(SQLiteDatabase db) {
		upgradeCommentsV2ToV3(db);
		createFollowFeedCacheTable(db);
		upgradeFinanceV2ToV3(db);
	}

	/**
	 * Table names used by this helper's SQL and by the provider classes.
	 */
	public interface Tables {
		public static final String FINANCE_CATEGORY = "finance_category";
		public static final String FINANCE = "finance";
		public static final String SHOP = "shop";
	}

	/**
	 * ALL_COLUMNS is the projection FinanceCategoryProvider queries with. Like every field of an
	 * interface, it is implicitly public, static and final.
	 */
	public interface FinanceCategoryColumns {
        public static final String FINANCE_CATEGORY_ID = "_id";
        public static final String FINANCE_CLASS = "finance_class";
        public static final String FINANCE_CATEGORY_NAME = "finance_category_name";
        static final String[] ALL_COLUMNS = new String[] {FINANCE_CATEGORY_ID, FINANCE_CLASS, FINANCE_CATEGORY_NAME};
	}

	/**
	 * ID is the table's autoincrement _id key, and FINANCE_ID is a separate column. ALL_COLUMNS
	 * lists every column in the order createFinanceTable defines them.
	 */
	public interface FinanceColumns {
		public static final String ID = "_id";
		public static final String FINANCE_CLASS = "finance_class";
		public static final String FINANCE_CATEGORY_ID = "finance_category_id";
		public static final String FINANCE_TIME = "finance_time";
		public static final String FINANCE_AMT = "finance_amt";
		public static final String SHOP_ID = "shop_id";
		public static final String FINANCE_LON = "finance_lon";
		public static final String FINANCE_LAT = "finance_lat";
		public static final String FINANCE_NOTE = "finance_note";
		public static final String SHARED = "shared";
		public static final String CM_ID = "cm_id";
		public static final String FINANCE_PHOTO = "finance_photo";
		public static final String FINANCE_ID = "finance_id";
		public static final String UPDATE_BIT = "update_bit";
		public static final String LAST_TIMESTAMP = "last_timestamp";
		public static final String COMMENT_CNT = "comment_cnt";
		public static final String EMOTION_CNT = "emotion_cnt";
		public static final String HIDE_LOC = "hide_loc";
		public static final String LOC_SOURCE = "loc_source";
		public static final String REMOVED = "removed";
		public static final String VOICE_ID = "voice_id";
		public static final String VOICE_NAME = "voice_name";
		public static final String VOICE_LENGTH = "voice_length";
		
	    static final String[] ALL_COLUMNS = new String[] {ID, FINANCE_CLASS, FINANCE_CATEGORY_ID, 
	    	FINANCE_TIME, FINANCE_AMT, SHOP_ID, FINANCE_LON, FINANCE_LAT, FINANCE_NOTE, SHARED, CM_ID, 
	    	FINANCE_PHOTO, FINANCE_ID, UPDATE_BIT, LAST_TIMESTAMP, COMMENT_CNT, EMOTION_CNT,
	    	HIDE_LOC, LOC_SOURCE, REMOVED, VOICE_ID, VOICE_NAME, VOICE_LENGTH};
	}

	/**
	 * The shop _id is the value that finance.shop_id is matched against in the join in
	 * ShopProvider.queryNoExistShop. FINANCE_CATEGORY_LIST is stored as one text value.
	 */
	public interface ShopColumns {
		public static final String SHOP_ID = "_id";
		public static final String SHOP_NAME = "shop_name";
		public static final String SHOP_LON = "shop_lon";
		public static final String SHOP_LAT = "shop_lat";
		public static final String FINANCE_CATEGORY_LIST = "finance_category_list";
		public static final String SHOP_ADDRESS = "shop_address";
		static final String[] ALL_COLUMNS = new String[] {SHOP_ID, SHOP_NAME, SHOP_LON, SHOP_LAT, 
			FINANCE_CATEGORY_LIST, SHOP_ADDRESS};
	}
}
