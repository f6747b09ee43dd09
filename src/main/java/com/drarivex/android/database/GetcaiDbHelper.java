/*
 * Defines and creates the SQLite schema for three tables (finance categories, finance records and
 * shops) and seeds the category table with fixed rows. SQLiteOpenHelper calls onCreate on a fresh
 * database and onUpgrade when DB_VERSION rises. onUpgrade drops all three tables and reruns
 * onCreate, so any schema change discards stored data. The nested Tables and column interfaces
 * hold the names that both the CREATE statements here and the query code build SQL from, so
 * renaming one constant changes both sides together.
 */
package com.drarivex.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class GetcaiDbHelper extends SQLiteOpenHelper {
	private static final String TAG = "GetcaiDBHelper";

	/**
	 * Version of the Getcai database schema.
	 */
	public static final int DB_VERSION = 1;

	private static final String DB_NAME = "getcai.db";

	public interface Tables {
		public static final String FINANCE = "finance";
		public static final String FINANCE_CATEGORY = "finance_category";
		public static final String SHOP = "shop";
	}

	public GetcaiDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(TAG, "Creating " + DB_NAME);
		// The category table is created and seeded first, then the finance and shop tables. No
		// table declares foreign keys, so SQLite does not require this order.
		createFinanceCategoryTable(db);
		createFinanceTable(db);
		createShopTable(db);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
			final int newVersion) {
		Log.i(TAG, "Upgrading from version " + oldVersion + " to " + newVersion
				+ ", data will be lost!");
		// Dropping a table also removes its indexes, so the unconditional CREATE INDEX in
		// createFinanceTable can run again when onCreate rebuilds the schema.
		db.execSQL("drop table if exists " + Tables.FINANCE_CATEGORY + ";");
		db.execSQL("drop table if exists " + Tables.FINANCE + ";");
		db.execSQL("drop table if exists " + Tables.SHOP + ";");
		onCreate(db);
	}

	public interface FinanceCategoryColumns {
		/**
		 * The unique ID for a row.
		 *
		 * <P>
		 * Type: INTEGER (Android required key for cursor adapters)
		 * </P>
		 */
		public static final String FINANCE_CATEGORY_ID = "_id";
		public static final String FINANCE_CLASS = "finance_class";
		public static final String FINANCE_CATEGORY_NAME = "finance_category_name";
		public static final String[] ALL_COLUMNS = { FINANCE_CATEGORY_ID,
				FINANCE_CLASS, FINANCE_CATEGORY_NAME };
	}

	public interface FinanceColumns {
		/**
		 * The unique ID for a row.
		 *
		 * <P>
		 * Type: INTEGER (Android required key for cursor adapters)
		 * </P>
		 */
		String ID = "_id";
		String FINANCE_CLASS = "finance_class";
		String FINANCE_CATEGORY_ID = "finance_category_id";
		String FINANCE_TIME = "finance_time";
		String FINANCE_AMT = "finance_amt";
		String SHOP_ID = "shop_id";
		String FINANCE_LON = "finance_lon";
		String FINANCE_LAT = "finance_lat";
		String FINANCE_NOTE = "finance_note";
		String SHARED = "shared";
		String CM_ID = "cm_id";
		String FINANCE_PHOTO = "finance_photo";
		String FINANCE_ID = "finance_id";
		String UPDATE_BIT = "update_bit";
		String LAST_TIMESTAMP = "last_timestamp";
		String COMMENT_CNT = "comment_cnt";
		String EMOTION_CNT = "emotion_cnt";
		String[] ALL_COLUMNS = { ID, FINANCE_CLASS, FINANCE_CATEGORY_ID,
				FINANCE_TIME, FINANCE_AMT, SHOP_ID, FINANCE_LON, FINANCE_LAT,
				FINANCE_NOTE, SHARED, CM_ID, FINANCE_PHOTO, FINANCE_ID,
				UPDATE_BIT, LAST_TIMESTAMP, COMMENT_CNT, EMOTION_CNT };
	}

	public interface ShopColumns {
		/**
		 * The unique ID for a row.
		 *
		 * <P>
		 * Type: INTEGER (Android required key for cursor adapters)
		 * </P>
		 */
		String SHOP_ID = "_id";
		String SHOP_NAME = "shop_name";
		String SHOP_LON = "shop_lon";
		String SHOP_LAT = "shop_lat";
		String FINANCE_CATEGORY_LIST = "finance_category_list";
		String SHOP_ADDRESS = "shop_address";
		/**
		 * ShopProvider passes this array as its projection and then reads each column by name, so
		 * the order of the array does not affect how rows map onto Shop fields.
		 */
		String[] ALL_COLUMNS = { SHOP_ID, SHOP_NAME, SHOP_LON, SHOP_LAT,
				FINANCE_CATEGORY_LIST, SHOP_ADDRESS };
	}

	private void createFinanceCategoryTable(final SQLiteDatabase db) {
		final String sql = "create table if not exists " + Tables.FINANCE_CATEGORY + " ("
				+ FinanceCategoryColumns.FINANCE_CATEGORY_ID + " integer primary key, "
				+ FinanceCategoryColumns.FINANCE_CLASS + " integer not null, "
				+ FinanceCategoryColumns.FINANCE_CATEGORY_NAME + " text not null"
				+ ");";
		db.execSQL(sql);
		// Counting the existing ids lets the seed run only on an empty table. Together with create
		// if not exists, this means calling the method on a table that already has rows inserts no
		// duplicate primary keys.
		Cursor c = db.rawQuery("select " + FinanceCategoryColumns.FINANCE_CATEGORY_ID
				+ " from " + Tables.FINANCE_CATEGORY, null);
		try {
			if(c.getCount() == 0){
				insertFinanceCategory(db);
			}
		} finally {
			// The finally block closes the cursor whether or not seeding throws.
			c.close();
		}

	}

	private void createFinanceTable(final SQLiteDatabase db) {
		// Only this table uses autoincrement, so SQLite assigns finance ids and never reuses them
		// after a delete. Category ids come from the seed, and shop ids come from whoever inserts
		// the row.
		final String sql = "create table if not exists " + Tables.FINANCE+ " ("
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
				+ FinanceColumns.EMOTION_CNT + " integer"
				+ ");";
		db.execSQL(sql);
		// This is the only secondary index in the schema, and its name expands to
		// idx_finance_finance_time. It has no if not exists clause, so it runs only right after
		// the table is first created or has been dropped.
		db.execSQL("CREATE INDEX idx_" + Tables.FINANCE + "_" + FinanceColumns.FINANCE_TIME + " ON "
				+ Tables.FINANCE + " " + "(" + FinanceColumns.FINANCE_TIME + ")" + ";");
	}

	private void createShopTable(final SQLiteDatabase db) {
		// The shop _id is an integer primary key without autoincrement, so it aliases rowid and
		// holds whatever id the inserting code supplies.
		final String sql = "create table if not exists " + Tables.SHOP+ " ("
				+ ShopColumns.SHOP_ID + " integer primary key, "
				+ ShopColumns.SHOP_NAME + " text not null, "
				+ ShopColumns.SHOP_LON + " float, "
				+ ShopColumns.SHOP_LAT + " float, "
				+ ShopColumns.FINANCE_CATEGORY_LIST + " text, "
				+ ShopColumns.SHOP_ADDRESS + " text"
				+ ");";
		db.execSQL(sql);
	}

	private void insertFinanceCategory(final SQLiteDatabase db) {
		// One parameterized statement is reused for every row, with id, class and name bound by
		// position.
		final String sql = "insert into " + Tables.FINANCE_CATEGORY
				+ "("
				+ FinanceCategoryColumns.FINANCE_CATEGORY_ID + ","
				+ FinanceCategoryColumns.FINANCE_CLASS + ","
				+ FinanceCategoryColumns.FINANCE_CATEGORY_NAME
				+ ") values (?,?,?)";
		try {
			// All seventeen inserts run in one transaction. If any insert throws,
			// setTransactionSuccessful is skipped and endTransaction rolls back every insert,
			// leaving the table empty.
			db.beginTransaction();
			// Class 0 rows use ids 1 to 11 and 99, and class 1 rows use 101 to 104 and 199, so
			// each class keeps its ids in a separate range.
			db.execSQL(sql, new Object[] { 1, 0, "餐饮" });
			db.execSQL(sql, new Object[] { 2, 0, "购物" });
			db.execSQL(sql, new Object[] { 3, 0, "交通" });
			db.execSQL(sql, new Object[] { 4, 0, "医疗" });
			db.execSQL(sql, new Object[] { 5, 0, "教育" });
			db.execSQL(sql, new Object[] { 6, 0, "休闲娱乐" });
			db.execSQL(sql, new Object[] { 7, 0, "美容健身" });
			db.execSQL(sql, new Object[] { 8, 0, "生活服务" });
			db.execSQL(sql, new Object[] { 9, 0, "人情" });
			db.execSQL(sql, new Object[] { 10, 0, "投资" });
			db.execSQL(sql, new Object[] { 11, 0, "网购" });
			db.execSQL(sql, new Object[] { 99, 0, "其他支出" });
			db.execSQL(sql, new Object[] { 101, 1, "工资" });
			db.execSQL(sql, new Object[] { 102, 1, "奖金" });
			db.execSQL(sql, new Object[] { 103, 1, "礼金" });
			db.execSQL(sql, new Object[] { 104, 1, "退款" });
			db.execSQL(sql, new Object[] { 199, 1, "其他收入" });
			db.setTransactionSuccessful();

		} catch (SQLiteException e) {
			// The exception is logged and not rethrown, so onCreate goes on to create the
			// remaining tables even when seeding fails.
			Log.e(TAG, "Cannot insert finance_category: ", e);
		} finally {
			db.endTransaction();
		}
	}
}
