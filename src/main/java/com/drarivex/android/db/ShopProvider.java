/*
 * Reads and writes the shop table through the helper given at construction. applyCursor maps rows
 * to Shop objects by column name, and applyContentValues maps them back. query ranks shops for a
 * given position by combining each shop's distance with how many finance rows use it, counted by
 * getFinanceCntForShop, and then sorts them. queryNoExistShop finds shop ids that finance rows
 * reference but the shop table lacks.
 */
package com.drarivex.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drarivex.android.db.GetcaiDatabaseHelper.FinanceColumns;
import com.drarivex.android.db.GetcaiDatabaseHelper.ShopColumns;
import com.drarivex.android.db.GetcaiDatabaseHelper.Tables;
import com.drarivex.android.util.DistanceUtil;
import com.drarivex.android.model.Shop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provider of data in shop table
 */
public class ShopProvider {

    private SQLiteOpenHelper mDbHelper;

    public ShopProvider(SQLiteOpenHelper dbHelper) {
        mDbHelper = dbHelper;
    }

    // 查找finance中存在，但是shop中不存在的shop_id
    public List<Integer> queryNoExistShop() {
        // The left join leaves s._id null for finance rows whose shop is missing. Rows with
        // shop_id 0 are excluded, and rows with a null shop_id drop out too, because NULL != 0 is
        // not true in SQL. distinct returns each missing id once.
        String sql = "SELECT distinct f.shop_id as shop_id FROM finance f LEFT JOIN shop s ON f.shop_id = s._id where f.shop_id!=0  and  s._id is null";
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        List<Integer> shopIdList = new ArrayList<Integer>();
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            int comuIndex = cursor.getColumnIndex("shop_id");
            if (comuIndex != -1)
                shopIdList.add(cursor.getInt(comuIndex));
        }
        cursor.close();
        return shopIdList;
    }

    /**
     * Filters on the primary key, so at most one shop matches; the method returns null when none
     * does.
     */
    public Shop queryShop(int shopId) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query(Tables.SHOP, 
                ShopColumns.ALL_COLUMNS,
                ShopColumns.SHOP_ID + " = ?",
                new String[] { String.valueOf(shopId) }, null, null, null);
        Shop shop = null;
        while (cursor.moveToNext()) {
            shop = new Shop();
            applyCursor(shop, cursor);
        }
        cursor.close();
        return shop;
    }

    /**
     * selection and selectionArgs go straight into the query, and null for both returns every
     * shop. The order value is distance per finance row, and the cast truncates the distance
     * before the integer division: a distance of 2500.7 with 3 rows gives 2500 / 3 = 833.
     */
    public List<Shop> query(double latitude, double longitude, String selection, String[] selectionArgs) {
        List<Shop> shopList = new ArrayList<Shop>();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query(Tables.SHOP, 
                ShopColumns.ALL_COLUMNS,
                selection,
                selectionArgs, null, null, null);
        while (cursor.moveToNext()) {
            Shop s = new Shop();
            applyCursor(s, cursor);
            // Runs one extra count query against finance for every shop row.
            int fc = getFinanceCntForShop(s.getShopId());
            if (fc != 0) {
                // A latitude or longitude of exactly 0 counts as having no position, and the fixed
                // 100000 is divided instead of a distance: 4 finance rows give 25000.
                if (s.getShopLat() != 0 && s.getShopLon() != 0) {
                    double distance = DistanceUtil.getDistance(latitude, longitude,
                            s.getShopLat(), s.getShopLon());
                    s.setOrder((int)distance / fc);
                } else {
                    s.setOrder(100000 / fc);
                }
            } else {
                // Shops that no finance row uses get Integer.MAX_VALUE, the largest int order
                // value.
                s.setOrder(Integer.MAX_VALUE);
            }
            shopList.add(s);
        }
        cursor.close();
        // Sorts by Shop's natural ordering, only after every shop has its order value set.
        Collections.sort(shopList);
        return shopList;
    }

    public int getFinanceCntForShop(int shopId) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // shopId is an int, so it is written into the SQL as a literal. count(*) always returns
        // exactly one row, so a shop with no finance rows yields 0.
        String sql = "select count(*) " + " as shop_count from " + Tables.FINANCE + " where "
                + FinanceColumns.SHOP_ID + "=" + Integer.toString(shopId);
        Cursor cursor = db.rawQuery(sql, null);
        int count = 0;
        if (cursor.moveToNext()) {
            int index = cursor.getColumnIndex("shop_count");
            count = cursor.getInt(index);
        }
        cursor.close();
        return count;
    }

    /**
     * Each column is looked up by name and skipped when the projection lacks it, so a partial
     * projection leaves those Shop fields at their defaults.
     */
    private void applyCursor(Shop shop, Cursor cursor) {
        int comuIndex = cursor.getColumnIndex(ShopColumns.SHOP_ID);
        if (comuIndex != -1) {
            shop.setShopId(cursor.getInt(comuIndex));
        }
        comuIndex = cursor.getColumnIndex(ShopColumns.SHOP_NAME);
        if (comuIndex != -1) {
            shop.setShopName(cursor.getString(comuIndex));
        }
        comuIndex = cursor.getColumnIndex(ShopColumns.SHOP_LAT);
        if (comuIndex != -1) {
            shop.setShopLat(cursor.getDouble(comuIndex));
        }
        comuIndex = cursor.getColumnIndex(ShopColumns.SHOP_LON);
        if (comuIndex != -1) {
            shop.setShopLon(cursor.getDouble(comuIndex));
        }
        comuIndex = cursor.getColumnIndex(ShopColumns.FINANCE_CATEGORY_LIST);
        if (comuIndex != -1) {
            String buffer = cursor.getString(comuIndex);
            shop.setFinanceCategoryList(buffer);
        }
        comuIndex = cursor.getColumnIndex(ShopColumns.SHOP_ADDRESS);
        if (comuIndex != -1) {
            shop.setShopAddress(cursor.getString(comuIndex));
        }
    }

    /**
     * The caller's shop id becomes _id. SQLiteDatabase.insert returns -1 instead of throwing when
     * that id already exists, so inserting an existing id leaves the stored row unchanged.
     */
    public void insertShop(Shop shop) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        applyContentValues(shop, cv);
        db.insert(Tables.SHOP, null, cv);
    }

    private void applyContentValues(Shop shop, ContentValues cv) {
        cv.put(ShopColumns.SHOP_ID, shop.getShopId());
        cv.put(ShopColumns.SHOP_NAME, shop.getShopName());
        cv.put(ShopColumns.SHOP_LON, shop.getShopLon());
        cv.put(ShopColumns.SHOP_LAT, shop.getShopLat());
        cv.put(ShopColumns.FINANCE_CATEGORY_LIST, shop.getFinanceCategoryList());
        cv.put(ShopColumns.SHOP_ADDRESS, shop.getShopAddress());

    }

    /**
     * A null where clause deletes every shop row. Finance rows keep their shop_id values, which
     * queryNoExistShop will then report as missing.
     */
    public void delete() {
        mDbHelper.getWritableDatabase().delete(Tables.SHOP, null, null);
    }
}
