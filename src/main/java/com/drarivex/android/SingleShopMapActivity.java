/*
 * Shows one shop, passed in the launching intent under "SHOP", on a Baidu map together with the
 * user's own location drawn as an avatar marker. onCreate starts the shared map manager and adds
 * the my-location overlay. The first global layout pass then builds the bottom bars, tip view,
 * zoom buttons and shop overlay, and focusing the single shop item goes through the focus
 * listener, which fills the tip and pans to the shop. Later layout passes move the avatar marker
 * and refresh the zoom buttons. The map manager is started in onCreate and onResume and stopped in
 * onPause and onDestroy.
 */
package com.drarivex.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.ItemizedOverlay.OnFocusChangeListener;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.OverlayItem;
import com.baidu.mapapi.Projection;
import com.drarivex.android.location.FinanceOverlayItem;
import com.drarivex.android.location.LocationUtil;
import com.drarivex.android.location.ShopItemizedOverlay;
import com.drarivex.android.location.ShopOverlayItem;
import com.drarivex.android.model.Shop;
import com.drarivex.android.task.BitmapTaskListener;
import com.drarivex.android.util.CustomToast;
import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.android.util.ImageDownloader;
import com.drarivex.android.util.ImageDownloader.BitmapDownloaderTask;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.SavePathUtil;
import com.drarivex.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class SingleShopMapActivity extends MapActivity {
	private List<Overlay> overlays;
	private List<Shop> mShops;
	private MapController mMapCtrl;
	private int mMaxZoomLevel;
	private MapView mapView;
	private ImageView myLocationMarker = null;
	private MyLocationOverlay mMyLocationOverlay;
	private ShopItemizedOverlay mShopOverlay;

	private View mZoomUpButton;
	private View mZoomDownButton;
	private View mTip;
	private View mBottomBar;
	private View mBottomRightBar;
	private View mNextButton;
	private View mPreButton;
	private Drawable icon;
	private LayoutInflater mInflater;

	private ImageView mAvater;
	private long secClick;
	private long firClick;
	private int count;
	private CustomToast mToast;

	/**
	 * Marker geometry in pixels, filled once by initMyLocationMarker: cx, cy is the whole marker,
	 * pox, poy the inset of the avatar, and pcx, pcy the avatar area left after subtracting both
	 * insets; for example cx 104 with pox 18 gives pcx 68.
	 */
	private int cx, cy, poy, pox, pcx, pcy;

	// 图片下载缓存地址

	private final String photoPath = SavePathUtil.getInstance().getImagePath();
	/**
	 * Stays null until the first focus change, so the zoom to max minus three in the focus
	 * listener happens only once.
	 */
	private GeoPoint oldCenter;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.map_finance_activity);

		// The manager is created lazily and shared through the application class, but start is
		// called on every create.
		if (GetcaiApplication.BaiduMapManager == null) {
			GetcaiApplication.BaiduMapManager = new BMapManager(getApplicationContext());
			GetcaiApplication.BaiduMapManager.init(getString(R.string.baidu_map_api_key),
					GetcaiApplication.myGeneralListener);
		}
		GetcaiApplication.BaiduMapManager.start();
		super.initMapActivity(GetcaiApplication.BaiduMapManager);

		mShops = new ArrayList<Shop>();

		mInflater = LayoutInflater.from(this);
		mTip = mInflater.inflate(R.layout.map_shop_activity_tip, null);

		mapView = (MapView) findViewById(R.id.map_view);
		mToast = new CustomToast(mapView);


		mMapCtrl = mapView.getController();
		mapView.setClickable(true);
		mapView.setDrawOverlayWhenZooming(true);

		overlays = mapView.getOverlays();

		mMyLocationOverlay = new MyLocationOverlay(this, mapView);
		mMyLocationOverlay.enableMyLocation();
		overlays.add(mMyLocationOverlay);

		// Starts one level below the maximum zoom.
		mMapCtrl.setZoom(mapView.getMaxZoomLevel() - 1);

		// The listener runs on every layout pass, because the overlay views below need the map's
		// measured width and height.
		mapView.getViewTreeObserver().addOnGlobalLayoutListener(mOnMapDraw);
	}

	private OnGlobalLayoutListener mOnMapDraw = new OnGlobalLayoutListener() {

		// Makes the setup block run only on the first layout pass; later passes only update the
		// marker and the zoom buttons.
		boolean mMapFirstDraw = true;

		@SuppressWarnings("deprecation")
		public void onGlobalLayout() {
			if (mMapFirstDraw) {
				mBottomBar = mInflater.inflate(R.layout.map_finance_activity_bottom_bar, null);
				mBottomRightBar = mInflater.inflate(R.layout.map_finance_activity_bottom_right_bar, null);
				// The bottom bar is anchored at y equal to the map height with bottom gravity; the
				// right bar is placed at the map width and 140 pixels above the bottom, with right
				// gravity.
				MapView.LayoutParams bottomBarLp = new MapView.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT, 0, mapView.getHeight(), Gravity.BOTTOM);
				mapView.addView(mBottomBar, bottomBarLp);
				mapView.addView(mBottomRightBar, new MapView.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT, mapView.getWidth(), mapView.getHeight() - 140, Gravity.RIGHT));

				mAvater = (ImageView) findViewById(R.id.iv_avater);

				mNextButton = (View) findViewById(R.id.iv_map_next);
				mPreButton = (View) findViewById(R.id.iv_map_prev);
				mNextButton.setEnabled(false);
				mPreButton.setEnabled(false);

				mZoomUpButton = (View) findViewById(R.id.iv_map_zoom_up);
				mZoomDownButton = (View) findViewById(R.id.iv_map_zoom_down);
				mZoomUpButton.setOnClickListener(onClickZoomUp);
				mZoomDownButton.setOnClickListener(onClickZoomDown);

				// The tip is first anchored at the current location, which may be null, and stays
				// hidden until a shop item gets focus.
				mapView.addView(mTip, new MapView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
						mMyLocationOverlay.getMyLocation(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
				mTip.setVisibility(View.GONE);

				mTip.setOnClickListener(tipOnClick);
				mAvater.setOnClickListener(new OnClickListener() {

					public void onClick(View arg0) {
						if (mMyLocationOverlay.getMyLocation() != null)
							mMapCtrl.animateTo(mMyLocationOverlay.getMyLocation());
					}
				});

				icon = (Drawable) getResources().getDrawable(R.drawable.finance_category_none);

				/* 图片头像 */
				ImageManageUtil.showAvater(mAvater, GetcaiApplication.getUserForPre());

				mMaxZoomLevel = mapView.getMaxZoomLevel();
				if (mMyLocationOverlay.getMyLocation() != null)
					mMapCtrl.animateTo(mMyLocationOverlay.getMyLocation());

				// The launching intent must carry extras holding a Shop under "SHOP"; the list
				// holds only this shop, so item 0 below is that shop.
				Shop shop = (Shop) getIntent().getExtras().getSerializable("SHOP");
				mShops.add(shop);
				mShopOverlay = new ShopItemizedOverlay(icon, mShops, SingleShopMapActivity.this);

				overlays.add(mShopOverlay);

				mShopOverlay.setOnFocusChangeListener(mOnFocusChangeListener);

				// The listener is registered before this call, so this first focus change can
				// reach it and show the tip.
				mShopOverlay.setFocus((ShopOverlayItem) mShopOverlay.getItem(0));

				mMapFirstDraw = false;
			}

			// Runs on every layout pass, so the marker follows the current location fix.
			initMyLocationMarker();

			// Zoom in is allowed below the maximum level; zoom out is allowed above level 1.
			mZoomUpButton.setEnabled(mapView.getZoomLevel() < mMaxZoomLevel);
			mZoomDownButton.setEnabled(mapView.getZoomLevel() > 1);

			mapView.preLoad();
		}
	};

	/**
	 * 详细位置
	 */
	private void initMyLocationMarker() {
		// The marker view is built and added only once; later calls only move or hide it.
		if (myLocationMarker == null) {
			float density = getResources().getDisplayMetrics().density;
			cx = FinanceOverlayItem.dddi(52, density);
			cy = FinanceOverlayItem.dddi(58, density);

			pox = FinanceOverlayItem.dddi(9, density);
			poy = FinanceOverlayItem.dddi(12, density);
			pcx = cx - 2 * pox;
			pcy = cy - 2 * poy;

			myLocationMarker = new ImageView(this);

			String avaterFileName = GetcaiApplication.getUserForPre().getAvatarUrl() + ".jpg";
			String avaterUrl = GetcaiSettings.GET_CAI_URL.GET_AVATAR_URL + GetcaiApplication.getUserForPre().getUserId()
					+ "/";
			String saveFileName = photoPath + avaterFileName;
			ImageDownloader imageDownloader = new ImageDownloader();
			imageDownloader.setBitmapTaskListener(new BitmapTaskListener() {
				public void onPostExecute(BitmapDownloaderTask bitmapDownloaderTask, Bitmap result) {
					if (result != null) {
						setMyLocationMarkerImage(result);
					}
					super.onPostExecute(bitmapDownloaderTask, result);
				}
			});
			int width = ImageManageUtil.AVATAR_IMAGE_SIZE;
			int height = ImageManageUtil.AVATAR_IMAGE_SIZE;
			// The returned bitmap is drawn at once; the listener above redraws the marker if a
			// downloaded bitmap arrives later.
			Bitmap tmpImage = imageDownloader.downloadGetBitmap(saveFileName, avaterUrl, GetcaiApplication
					.getUserForPre().getGender(), width, height);

			setMyLocationMarkerImage(tmpImage);

			mapView.addView(myLocationMarker, new MapView.LayoutParams(cx, cy, mMyLocationOverlay.getMyLocation(),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		}

		// Without a location fix the marker is hidden; otherwise its geo anchor is moved to the
		// current fix.
		if (mMyLocationOverlay.getMyLocation() == null) {
			myLocationMarker.setVisibility(View.GONE);
		} else {
			((MapView.LayoutParams) myLocationMarker.getLayoutParams()).point = mMyLocationOverlay.getMyLocation();
			myLocationMarker.setVisibility(View.VISIBLE);
		}
	}

	private void setMyLocationMarkerImage(Bitmap result) {
		// Builds a cx by cy image: the background stretched over the whole area, then the avatar
		// scaled into the inset rectangle from (pox, poy) to (pox + pcx, poy + pcy).
		Bitmap bmp = Bitmap.createBitmap(cx, cy, Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();

		Bitmap back = ImageManageUtil.getBitmapFromRes(GetcaiApplication.mContext,
				R.drawable.finance_category_background);
		canvas.drawBitmap(back, new Rect(0, 0, back.getWidth(), back.getHeight()), new Rect(0, 0, cx, cy), paint);
		canvas.drawBitmap(result, new Rect(0, 0, result.getWidth(), result.getHeight()), new Rect(pox, poy, pox + pcx,
				poy + pcy), paint);

		Drawable Avater = new BitmapDrawable(bmp);
		// These bounds put the drawable's origin at its bottom centre.
		Avater.setBounds(-cx / 2, -cy, cx / 2, 0);
		myLocationMarker.setImageDrawable(Avater);
	}

	private void showMapTip(ShopOverlayItem item) {
		ImageView ivIcon = (ImageView) findViewById(R.id.iv_map_tip_icon);
		TextView tvDistance = (TextView) findViewById(R.id.tv_map_tip_distance);
		TextView tvShopName = (TextView) findViewById(R.id.tv_map_tip_shop_name);
		TextView tvAddress = (TextView) findViewById(R.id.tv_map_tip_address);

		MapView.LayoutParams lp = (com.baidu.mapapi.MapView.LayoutParams) mTip.getLayoutParams();

		Shop shop = item.getShop();

		lp.point = item.getPoint();
		// A negative y offset raises the tip above the item by the item's height, less 10 pixels.
		lp.y = -item.getHeight() + 10;
		mTip.setLayoutParams(lp);
		mTip.bringToFront();

		ivIcon.setImageBitmap(ImageManageUtil
				.getFinanceCateforyID(StringUtil.getFirstFinanceCategoryId(shop.getFinanceCategoryList())));
		tvShopName.setText(shop.getShopName());
		// Location coordinates are in microdegrees and are divided by 1E6 to get degrees, for
		// example 39915000 becomes 39.915; with no fix the distance field is blank.
		if (mMyLocationOverlay.getMyLocation() != null)
			tvDistance.setText(LocationUtil.getDistanceString(mMyLocationOverlay.getMyLocation().getLatitudeE6() / 1E6,
					mMyLocationOverlay.getMyLocation().getLongitudeE6() / 1E6, shop.getShopLat(), shop.getShopLon()));
		else
			tvDistance.setText("");

		tvAddress.setText(shop.getShopAddress());
	}

	private OnFocusChangeListener mOnFocusChangeListener = new OnFocusChangeListener() {

		public void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus) {

			// A null focus means nothing is selected, so the tip is hidden.
			if (newFocus == null) {
				mTip.setVisibility(View.GONE);
			} else {
				ShopOverlayItem item = (ShopOverlayItem) newFocus;
				showMapTip(item);
				mTip.setVisibility(View.VISIBLE);

				// 调整地图到第一向焦点的Shop位置
				if (mShopOverlay.getFocus() != null) {
					// Only the first focus resets the zoom; later focus changes only pan to the
					// focused shop.
					if (oldCenter == null) {
						mMapCtrl.setZoom(mapView.getMaxZoomLevel() - 3);
						oldCenter = mMyLocationOverlay.getMyLocation();
					}
					mMapCtrl.animateTo(((ShopOverlayItem) mShopOverlay.getFocus()).getPoint());
				}
			}
		}
	};

	/**
	 * Opens the detail screen for the focused shop, passing it on under the same "SHOP" key.
	 */
	private OnClickListener tipOnClick = new OnClickListener() {

		public void onClick(View v) {
			if (mShopOverlay.getFocus() != null) {
				Shop shop = ((ShopOverlayItem) mShopOverlay.getFocus()).getShop();
				if (shop != null) {
					Intent intent = new Intent(SingleShopMapActivity.this, ShopDetailActivity.class);
					intent.putExtra("SHOP", shop);
					startActivity(intent);
				}
			}
		}
	};

	/**
	 * After each zoom step both buttons are re-enabled or disabled using the same limits as the
	 * layout listener.
	 */
	OnClickListener onClickZoomUp = new OnClickListener() {

		@Override
		public void onClick(View v) {
			mMapCtrl.zoomIn();
			mZoomUpButton.setEnabled(mapView.getZoomLevel() < mMaxZoomLevel);
			mZoomDownButton.setEnabled(mapView.getZoomLevel() > 1);

		}
	};
	OnClickListener onClickZoomDown = new OnClickListener() {

		@Override
		public void onClick(View v) {
			mMapCtrl.zoomOut();
			mZoomUpButton.setEnabled(mapView.getZoomLevel() < mMaxZoomLevel);
			mZoomDownButton.setEnabled(mapView.getZoomLevel() > 1);

		}
	};

	@Override
	protected void onDestroy() {
		if (mToast != null)
			mToast.Cancel();
		// The shared manager is stopped here as well as in onPause.
		GetcaiApplication.BaiduMapManager.stop();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (mToast != null)
			mToast.Cancel();
		GetcaiApplication.BaiduMapManager.stop();
		super.onPause();
	}

	@Override
	protected void onResume() {
		GetcaiApplication.BaiduMapManager.start();
		super.onResume();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (mToast != null)
			mToast.Cancel();
		super.onNewIntent(intent);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (!hasFocus) {
			// mToast is created in onCreate, so it is set by the time focus can change.
			mToast.Cancel();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Double-tap detection counts ACTION_DOWN events; the second one zooms in at the touch
		// point if it comes within 700 ms of the first. For example, downs at 1000 and 1500 ms
		// zoom in, while downs at 1000 and 1800 ms do nothing. Both cases reset the counter, so a
		// third tap starts a new pair.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			count++;
			if (count == 1) {
				firClick = System.currentTimeMillis();
			} else if (count == 2) {
				secClick = System.currentTimeMillis();

				if (secClick - firClick < 700) {
					Projection projection = mapView.getProjection();
					GeoPoint p = projection.fromPixels((int) event.getX(), (int) event.getY());
					mMapCtrl.animateTo(p);
					mMapCtrl.zoomIn();
				}
				count = 0;
				firClick = 0;
				secClick = 0;
			}
		}
		return super.onTouchEvent(event);
	}
}
