/*
 * Tests for shops: shop detail and reviews, one shop on a map, the map of the user's own records,
 * the nearby list, search suggestions and distance text. Shops are created on the server with
 * serverShop, and most tests then attach one to a record with DetailTest.addRecord. The tests move
 * through the UI with Host steps and check the screen text, map overlays, adapter contents or a
 * content-provider cursor. financeOverlay and shopNames are shared lookups over the map view and
 * the shop list.
 */
package com.drarivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.RatingBar;

import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.drarivex.android.map.baidu.FinanceItemizedOverlay;
import com.drarivex.android.map.baidu.SelfMapFinanceBaiduActivity;
import com.drarivex.android.map.baidu.SingleShopMapBaiduActivity;
import com.drarivex.android.db.ShopProvider;
import com.drarivex.android.model.Shop;
import com.drarivex.android.util.DistanceUtil;
import com.drarivex.android.util.GetcaiSettings;
import com.pi.common.PiApplication;
import com.pi.common.api.PostFormApi;

import org.json.JSONObject;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Shop detail and reviews, a shop on a map, my records on a map, nearby shops. */
@RunWith(RobolectricTestRunner.class)
public class ShopsTest {

	/**
	 * Posts a form that creates a shop. The address is the name plus 路1号 and the category is 1.
	 * The JSON body is read right after handleHttpPost, so the call must finish the request before
	 * it returns. The returned Shop carries only the server's shop_id, the name and the
	 * coordinates.
	 */
	static Shop serverShop(String name, double lat, double lon) throws Exception {
		PostFormApi api = new PostFormApi(true, GetcaiSettings.GET_CAI_URL.GET_CAI_URI + "api/shop/", "shop_name", name,
				"shop_address", name + "路1号", "shop_lat", Double.toString(lat), "shop_lon", Double.toString(lon),
				"category", "1");
		api.handleHttpPost();
		JSONObject o = new JSONObject(api.getBody());
		Shop s = new Shop();
		s.setShopId(o.getInt("shop_id"));
		s.setShopName(name);
		s.setShopLat(lat);
		s.setShopLon(lon);
		return s;
	}

	@Test
	public void reviewPostedShowsWithItsRating() throws Exception {
		Host host = new Host().startMain();
		Shop shop = serverShop("老王面馆", 39.9, 116.4);
		DetailTest.addRecord(host, "午饭", null, shop, true);
		host.step("click ll_finance_item").step("click 老王面馆").waitIdle(800);
		assertEquals(ShopDetailActivity.class, host.current().getClass());
		host.step("click ll_shop_rating");
		((RatingBar) host.find("rb_review_rate")).setRating(4);
		host.step("type et_review_desc 面很筋道").step("click tv_ok").waitIdle(1500);
		String screen = host.screen();
		assertTrue(screen, screen.contains("面很筋道") && screen.contains("4.0"));
		// tv_add_finance on the shop detail opens the add screen with this shop already filled in.
		host.step("click tv_add_finance");
		assertEquals(FinanceAddActivity.class, host.current().getClass());
		assertTrue(host.screen().contains("老王面馆"));
	}

	@Test
	public void shopShowsOnAMap() throws Exception {
		Host host = new Host().startMain();
		Shop shop = serverShop("老王面馆", 39.9, 116.4);
		DetailTest.addRecord(host, "午饭", null, shop, true);
		host.step("click ll_finance_item").step("click 老王面馆").step("click iv_shop_photo").waitIdle(800);
		assertEquals(SingleShopMapBaiduActivity.class, host.current().getClass());
		assertTrue(((MapView) host.find("map_view")).getOverlays().size() > 0);
	}

	@Test
	public void myMapHoldsOneMarkerPerLocatedRecordTenAPage() throws Exception {
		Host host = new Host().startMain();
		for (int i = 0; i < 12; i++) {
			DetailTest.addRecord(host, "第" + i + "笔", null, null, false);
		}
		host.step("click 照片地图").waitIdle(1000);
		assertEquals(SelfMapFinanceBaiduActivity.class, host.current().getClass());
		// The twelve records carry a location, but a page holds only ten markers.
		assertEquals(10, financeOverlay(host).size());
		for (int i = 0; i < 10; i++) {
			host.step("click iv_map_next");
		}
		// After ten next clicks the overlay holds the rest of the records: 12 - 10 = 2.
		assertEquals(2, financeOverlay(host).size());
		host.step("click tv_map_tip_username");
		assertEquals(PicDetailActivity.class, host.current().getClass());
	}

	/**
	 * Returns the first FinanceItemizedOverlay on the map, or null when the map has none.
	 */
	static ItemizedOverlay<?> financeOverlay(Host host) {
		for (Overlay o : ((MapView) host.find("map_view")).getOverlays()) {
			if (o instanceof FinanceItemizedOverlay) {
				return (ItemizedOverlay<?>) o;
			}
		}
		return null;
	}

	@Test
	public void nearbyShopsComeOrderedByDistance() throws Exception {
		Host host = new Host().startMain();
		host.open(new Intent(host.current(), NearbyActivity.class), -1).waitIdle(2000);
		List<String> names = shopNames(host);
		assertEquals(names.toString(), "人民广场停车场", names.get(0));
		assertTrue(names.toString(), 0 < names.indexOf("大光明电影院") && names.indexOf("大光明电影院") < names.indexOf("星巴克(南京西路店)")
				&& names.indexOf("星巴克(南京西路店)") < names.indexOf("优衣库(南京西路店)"));
		host.step("type et_shop_name 新华").step("click but_search").waitIdle(1500);
		// Searching 新华 narrows the list to the one shop whose name contains it.
		assertEquals("[新华书店(福州路店)]", shopNames(host).toString());
	}

	/** The search box's suggestions are the local shops whose names hold the typed text. */
	@Test
	public void searchSuggestionsComeFromTheLocalShops() throws Exception {
		new Host().startMain();
		ShopProvider shops = new ShopProvider(PiApplication.piApplication.getDbHelper());
		shops.insertShop(serverShop("新华书店(福州路店)", 31.23, 121.48));
		shops.insertShop(serverShop("星巴克(南京西路店)", 31.23, 121.46));
		// The suggestion URI ends with SUGGEST_URI_PATH_QUERY and then the typed text. Column 1 of
		// the cursor holds the shop name, and only one of the two shops matches.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://"
				+ "com.drarivex.android.database.ShopContentProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/新华"), null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("新华书店(福州路店)", c.getString(1));
		assertFalse(c.moveToNext());
	}

	@Test
	public void shopAtTheSamePointIsZeroMetresAway() throws Exception {
		new Host().startMain();
		// Two identical points give a distance of zero, which is written as 0m.
		assertEquals("0m", DistanceUtil.getDistanceString(22.78, 113.9, 22.78, 113.9));
	}

	static List<String> shopNames(Host host) {
		ListView lv = (ListView) host.find("lv_shop");
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// The adapter can hold items that are not Shop objects, and these are skipped so that
			// only shop names are collected.
			if (lv.getAdapter().getItem(i) instanceof Shop) {
				names.add(((Shop) lv.getAdapter().getItem(i)).getShopName());
			}
		}
		return names;
	}
}
