/*
 * Content provider that serves shop data to the Android search framework. A static UriMatcher maps
 * four URI shapes to codes, and query dispatches on those codes. The suggestion path reads the
 * current location, fetches shops whose name contains the typed text, turns them into a
 * three-column suggestion cursor and stores the list in the static shopList. The single-shop path
 * looks a shop up by id only in that stored list, so it finds only shops returned by the latest
 * suggestion query in this process.
 */
package com.drarivex.android.database;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.db.GetcaiDatabaseHelper.ShopColumns;
import com.drarivex.android.db.ShopProvider;
import com.drarivex.android.location.LocationUtil;
import com.drarivex.android.model.Shop;

import java.util.List;

public class ShopContentProvider extends ContentProvider {
	private static String AUTHORITY = "com.drarivex.android.database.ShopContentProvider";
	private static final Uri CONTENT_URI = Uri.parse("content://"+ AUTHORITY  + "/shop");
	public static final String SHOP_MIME_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.getcai.android";
	public static final String DEFINITION_MIME_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.getcai.android";

	private static final int SEARCH_SHOP = 0;
	private static final int Get_SHOP = 1;
	private static final int SEARCH_SUGGEST = 2;
	private static final int REFRESH_SHORTCUT = 3;
	/**
	 * Static, so every instance shares it. Each suggestion query replaces it, and both GetShop
	 * methods read it.
	 */
	private static List<Shop> shopList;
	ShopProvider shopDatabase;

	private static final UriMatcher sUriMatcher = buildUriMatcher();
	/**
	 * Suggestion rows follow this order: row id, display text, then the data id that the search
	 * framework attaches to the intent it launches.
	 */
	private static final String[] COLUMNS = {
			BaseColumns._ID, // must include this column
			SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID };

	private static UriMatcher buildUriMatcher() {
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		// The bare path matches only shop. The shop/# pattern needs a numeric last segment, for
		// example shop/42.
		matcher.addURI(AUTHORITY, "shop", SEARCH_SHOP);
		matcher.addURI(AUTHORITY, "shop/#", Get_SHOP);
		// to get suggestions...
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY,
				SEARCH_SUGGEST);
		// This variant carries the typed text as a trailing segment, which query reads with
		// getLastPathSegment.
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*",
				SEARCH_SUGGEST);

		// to get shortcuts...
		matcher.addURI(
				AUTHORITY, 
				SearchManager.SUGGEST_URI_PATH_SHORTCUT,
				REFRESH_SHORTCUT);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT
				+ "/*", REFRESH_SHORTCUT);

		return matcher;
	}

	@Override
	public String getType(Uri uri) {
		// Unmatched URIs throw here, whereas query returns null for them.
		switch (sUriMatcher.match(uri)) {
		case SEARCH_SHOP:
			return SHOP_MIME_TYPE;
		case Get_SHOP:
			return DEFINITION_MIME_TYPE;
		case SEARCH_SUGGEST:
			return SearchManager.SUGGEST_MIME_TYPE;
		case REFRESH_SHORTCUT:
			return SearchManager.SHORTCUT_MIME_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	@Override
	public boolean onCreate() {
		// Reaches the database helper through the application object, so the cast needs the
		// application class to be GetcaiApplication.
		shopDatabase = new ShopProvider(((GetcaiApplication) getContext()
				.getApplicationContext()).getDbHelper());
		return false;
	}

	// SearchManager query suggestions query
	public Cursor QuerySuggest(int type, double shopLon, double shopLat, String shopName) {
		Log.e(toString(), Double.toString(shopLon) + ":" + Double.toString(shopLat));
		Log.e(toString(), shopName);

		// Wrapping the text in percent signs makes LIKE match anywhere in the name: typing tea
		// binds %tea%, which matches any name containing tea. The text is bound as an argument,
		// not spliced into the SQL.
		String query = "shop_name like ?";
		String[] lquery = { "%" + shopName + "%" };
		// Replaces the shared list that later lookups by id search.
		shopList = shopDatabase.query(shopLat, shopLon, query, lquery);

		Object[] temp;
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		// Each shop becomes one row, in the order the list returned them.
		for (int i = 0; i < shopList.size(); i++) {
			Shop shopItem = shopList.get(i);
			temp = columnValuesOfShop(shopItem, i);
			cursor.addRow(temp);
		}

		return cursor;
	}

	public static Shop GetShop(int SHOP_ID) {
		// Returns null before any suggestion query has run. Otherwise a linear scan returns the
		// first shop with a matching id, or null when none matches.
		if (shopList == null) {
			return null;
		}
		for (Shop shopObj : shopList) {
			if (shopObj.getShopId() == SHOP_ID) {
				return shopObj;
			}
		}

		return null;
	}

	// SearchManager short-cut refresh query
	private Cursor refreshShortcut(Uri uri) {
		uri.getLastPathSegment();
		String[] columns = { BaseColumns._ID,
				SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_TEXT_2,
				SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
				SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID };
		MatrixCursor cursor = new MatrixCursor(COLUMNS);

		Object[] temp;
		for (int i = 0; i < 10; i++) {
			Shop shopItem = new Shop();
			shopItem.setShopId(i);
			shopItem.setShopName("name" + Integer.toString(i));
			shopItem.setShopLat(i);
			shopItem.setShopLon(i);
			temp = columnValuesOfShop(shopItem, i);
			cursor.addRow(temp);
		}
		return cursor;
	}

	// search query
	public Cursor SearchShop(String text) {
		text.toLowerCase();

		String[] columns = { BaseColumns._ID,
				SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_TEXT_2 };
		MatrixCursor cursor = new MatrixCursor(columns);

		Object[] temp;
		for (int i = 0; i < 10; i++) {
			Shop shopItem = new Shop();
			shopItem.setShopId(i);
			shopItem.setShopName("name" + Integer.toString(i));
			shopItem.setShopLat(i);
			shopItem.setShopLon(i);
			temp = columnValuesOfShop(shopItem, i);
			cursor.addRow(temp);
		}
		return cursor;
	}

	private Object[] columnValuesOfShop(Shop shop, int index) {
		// The shop id fills both the row id and the intent data id, so the suggestion the user
		// picks passes the shop id on to the launched intent.
		Object[] RetObj = {shop.getShopId(), shop.getShopName(), shop.getShopId()};
		return RetObj;
	}

	private Object[] shopColumnsOfShop(Shop shop) {
		// addRow pairs these values with the cursor's columns by position, so this order must
		// follow the column array the cursor was built with.
		Object[] RetObj = {shop.getShopId(), shop.getShopName(), shop.getShopLon(), shop.getShopLat(), shop.getFinanceCategoryList(), shop.getShopAddress()};
		return RetObj;
	}

	public Cursor GetShop(Uri uri){
		String query = uri.getLastPathSegment();
		MatrixCursor shopCursor = new MatrixCursor(ShopColumns.ALL_COLUMNS);

		// The shop/# pattern ensures the segment is numeric. The lookup searches only the stored
		// suggestion list, and a miss yields an empty cursor rather than null.
		Shop shopItem = GetShop(Integer.parseInt(query));
		if (shopItem != null) {
			shopCursor.addRow(shopColumnsOfShop(shopItem));
		}

		return shopCursor;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		Log.e(toString(), "uri" + uri.toString());
		Log.e(toString(), "sUriMatcher" + Integer.toString(sUriMatcher.match(uri)));

		switch (sUriMatcher.match(uri)) {
		case SEARCH_SUGGEST:
			// When no location is known, both coordinates fall back to 0.
			Location location = LocationUtil.getInstance().getLocation();
			return QuerySuggest(SEARCH_SUGGEST, location == null ? 0 : location.getLongitude(),
					location == null ? 0 : location.getLatitude(), uri.getLastPathSegment());
		case REFRESH_SHORTCUT:
			return refreshShortcut(uri);
		case SEARCH_SHOP:
			// Takes the search text from the first selection argument, so callers of the shop URI
			// must pass at least one.
			return SearchShop(selectionArgs[0]);
		case Get_SHOP:
			return GetShop(uri);
		}
		// URIs that match none of the codes get null rather than an exception.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
