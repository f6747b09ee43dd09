/*
 * Reads and writes the shop table through a GetcaiDbHelper supplied by the caller. Rows become
 * Shop objects through applyCursor, which copies only the columns present, and Shop objects become
 * rows through applyContentValues. queryNoExistShop joins finance to shop to find shop ids that
 * finance rows refer to but the shop table lacks. The three-argument query uses SQLiteQueryBuilder
 * with buildColumnMap to expose shop columns under search-suggestion names.
 */
package com.drarivex.android.database;

import android.app.SearchManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;
import android.util.Log;

import com.drarivex.android.database.GetcaiDbHelper.FinanceColumns;
import com.drarivex.android.database.GetcaiDbHelper.ShopColumns;
import com.drarivex.android.model.Shop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShopProvider {
	private GetcaiDbHelper mDbHelper; 
	
	public ShopProvider(GetcaiDbHelper dbHelper) {
		mDbHelper = dbHelper;
	}
	
	public void delete(){
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// A null where clause deletes every row in the shop table.
		db.delete(GetcaiDbHelper.Tables.SHOP, null, null);
	}
	
	public List<Integer> queryNoExistShop(){
		// The left join leaves s._id null for finance rows that have no matching shop, and
		// distinct collapses repeats. The shop_id alias lets getColumnIndex find the column.
		// Example: finance shop ids 5, 5, 7 and 0, with only shop 7 stored, give [5]. Id 0 is
		// filtered out, and so are null shop ids, because null != 0 is not true in SQL.
		final String QUERY_TEMPLATE = "SELECT distinct f." + FinanceColumns.SHOP_ID 
				+ " as shop_id FROM finance f LEFT JOIN shop s ON f.shop_id = s._id where f.shop_id!=0  and  s._id is null"; 
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		List<Integer> shopIdList = new ArrayList<Integer>();
		Cursor c = db.rawQuery(QUERY_TEMPLATE, null);
		while (c.moveToNext()) {
			int comuIndex = c.getColumnIndex(FinanceColumns.SHOP_ID);
			if (comuIndex != -1)
				shopIdList.add(c.getInt(comuIndex));
		}
		c.close();
		return shopIdList;
	}
	
	public Shop queryShop(int shopId){
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor c = db.query(GetcaiDbHelper.Tables.SHOP, 
				ShopColumns.ALL_COLUMNS, 
				ShopColumns.SHOP_ID + " = ?", 
				new String[]{String.valueOf(shopId)}, 
				null, 
				null, 
				null);
		Shop shop = null;
		// Because _id is the primary key, at most one row comes back, and the method returns null
		// when none does.
		while (c.moveToNext()) {
			shop = new Shop();
			applyCursor(shop, c);
		}
		c.close();
		return shop;
	}

	private void applyCursor(Shop shop, Cursor cursor){
		// Each column is copied only when the cursor has it, so a narrower projection leaves the
		// other Shop fields at their defaults.
		int comuIndex = cursor.getColumnIndex(ShopColumns.SHOP_ID);
		if (comuIndex != -1)
			shop.setShopId(cursor.getInt(comuIndex));

		comuIndex = cursor.getColumnIndex(ShopColumns.SHOP_NAME);
		if (comuIndex != -1)
			shop.setShopName(cursor.getString(comuIndex));
		
		comuIndex = cursor.getColumnIndex(ShopColumns.SHOP_LAT);
		if (comuIndex != -1){
			shop.setShopLat(cursor.getDouble(comuIndex));
		}

		comuIndex = cursor.getColumnIndex(ShopColumns.SHOP_LON);
		if (comuIndex != -1){
			shop.setShopLon(cursor.getDouble(comuIndex));
		}

		comuIndex = cursor.getColumnIndex(ShopColumns.FINANCE_CATEGORY_LIST);
		if (comuIndex != -1){
			String shopFinanceCategoryList = cursor.getString(comuIndex);
			shop.setFinanceCategoryList(shopFinanceCategoryList);
		}
		
		comuIndex = cursor.getColumnIndex(ShopColumns.SHOP_ADDRESS);
		if (comuIndex != -1)
			shop.setShopAddress(cursor.getString(comuIndex));
	}
	
	public void insertShop(Shop shop){
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		applyContentValues(shop, cv);
		// The row carries the shop's own id in _id. SQLiteDatabase.insert reports a failure such
		// as a duplicate id by returning -1 rather than throwing.
		db.insert(GetcaiDbHelper.Tables.SHOP, null, cv);
	}
	
	private void applyContentValues(Shop shop, ContentValues contentValues){
		contentValues.put(ShopColumns.SHOP_ID, shop.getShopId());
		contentValues.put(ShopColumns.SHOP_NAME, shop.getShopName());
		contentValues.put(ShopColumns.SHOP_LON, shop.getShopLon());
		contentValues.put(ShopColumns.SHOP_LAT, shop.getShopLat());
		contentValues.put(ShopColumns.FINANCE_CATEGORY_LIST, shop.getFinanceCategoryList());
		contentValues.put(ShopColumns.SHOP_ADDRESS, shop.getShopAddress());
	}
	
	private static HashMap<String, String> buildColumnMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		// Keys are the column names a caller may request, and values are the SQL expressions
		// placed in the select. The shop _id is an integer primary key and therefore equals rowid,
		// so all three rowid aliases carry the shop id.
		map.put(SearchManager.SUGGEST_COLUMN_TEXT_1, ShopColumns.SHOP_NAME + " as " + SearchManager.SUGGEST_COLUMN_TEXT_1);
		map.put(BaseColumns._ID, "rowid AS " +
				BaseColumns._ID);
		map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "rowid AS " +
				SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
		map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, "rowid AS " +
				SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
		return map;
	}
	
	/**
	 * A null selection returns every shop. The cursor is closed once all rows have been copied
	 * into the list.
	 */
	public List<Shop> query(String selection, String[] selectionArgs){
		List<Shop> shopList = new ArrayList<Shop>();
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor c = db.query(GetcaiDbHelper.Tables.SHOP, 
				ShopColumns.ALL_COLUMNS, 
				selection, 
				selectionArgs, 
				null, 
				null, 
				null);
		while(c.moveToNext()){
			Shop shop = new Shop();
			applyCursor(shop, c);
			shopList.add(shop);
		}
		c.close();
		return shopList;
	}

public Cursor query(String selection, String[] selectionArgs, String[] columns) {
	/*
	* The SQLiteBuilder provides a map for all possible columns requested to
	* actual columns in the database, creating a simple column alias mechanism
	* by which the ContentProvider does not need to know the real column names
	*/
	SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
	builder.setTables(GetcaiDbHelper.Tables.SHOP);
	builder.setProjectionMap(buildColumnMap());

	Cursor cursor = builder.query(
			mDbHelper.getReadableDatabase(),
			columns,
			selection,
			selectionArgs,
			null,//groupBy
			null,//having
			null//sortOrder
			);
	// A query that returns no rows is closed and reported as null, so callers see null for both
	// failure and an empty result. A returned cursor is already positioned on its first row, so a
	// caller that loops with moveToNext would skip that row.
	if (cursor == null) {
		return null;
	} else if (!cursor.moveToFirst()) {
	cursor.close();
	return null;
	}
	if(cursor==null)
	 Log.e(toString(), "cursor==null");
	else
	 Log.e(toString(), Integer.toString(cursor.getCount()));
	return cursor;
	}
}
