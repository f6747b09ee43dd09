/*
 * Shows one shop, passed in the launching intent under the key SHOP, on a Baidu map together with
 * the user's own position drawn as an avatar marker. onCreate starts the map manager shared
 * through GetcaiApplication, sets up the map, its location layer and touch handling, and registers
 * a global layout listener. The first layout pass wires the buttons and builds the shop layer, and
 * every pass refreshes the location marker and zoom buttons. Focusing the shop item fills and
 * places a tip bubble and recentres the map; tapping the bubble opens the shop detail screen.
 * Pause, resume and destroy stop, restart or reinitialise the shared manager and location updates.
 */
package com.drarivex.android.map.baidu;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.OverlayItem;
import com.baidu.mapapi.Projection;
import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.R;
import com.drarivex.android.ShopDetailActivity;
import com.drarivex.android.assist.ThreadCallBack;
import com.drarivex.android.map.google.GoogleMapUtil;
import com.drarivex.android.model.FinanceCategory;
import com.drarivex.android.ui.base.PiAvatarImageView;
import com.drarivex.android.ui.listener.BackClickListener;
import com.drarivex.android.util.CustomToast;
import com.drarivex.android.util.DistanceUtil;
import com.drarivex.android.util.ImageManageUtilOld;
import com.pi.common.PiApplication;
import com.pi.common.http.PiUrl;
import com.pi.common.model.PiUser;
import com.drarivex.android.model.Shop;
import com.pi.common.preference.AppSharedPreference;
import com.pi.common.util.MapUtil;

import java.util.ArrayList;
import java.util.List;

public class SingleShopMapBaiduActivity extends MapActivity {
	private MapController mMapCtrl;// 百度地图控制器
	private ShopItemizedOverlay mShopOverlay;// 地理位置覆盖物
	private View mTip;// 地图气泡

	/**
	 * Holds only the single shop read from the intent; the shop layer is built from this list, so
	 * item 0 is that shop.
	 */
	private List<Shop> mShops;

	private MapView mapView;
	private LayoutInflater mInflater;

	private int mMaxZoomLevel;// 地图最大缩放级别，以方便对地图UI进行设置

	private View mNextButton;// 地图下一个按钮

	private View mPreButton;// 地图前一个按钮

	private View mZoomUpButton;

	private View mZoomDownButton;

	private CustomToast mToast;

	private List<Overlay> overlays;// 地图图层列表

	private ImageView myLocationMarker = null;
	// 定义覆盖物的大小，变量
	private int cx, cy, pox, poy, pcx, pcy;
	/**
	 * Set once, on the first focus change, to the user's location at that time; while it is
	 * non-null the initial zoom reset is skipped.
	 */
	private GeoPoint oldCenter;
	/** 我的位置层 */
	private MyLocationOverlay mMyLocationOverlay;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		overridePendingTransition(R.anim.activity_in_right,
				R.anim.activity_out_left);
		setContentView(R.layout.map_finance_activity);

		// The manager is a static shared across the app, so it is created and initialised only
		// when nothing has done so yet; it is started before initMapActivity receives it.
		if (GetcaiApplication.BaiduMapManager == null) {
			GetcaiApplication.BaiduMapManager = new BMapManager(
					getApplicationContext());
			GetcaiApplication.BaiduMapManager.init(
					getString(R.string.baidu_map_api_key),
					GetcaiApplication.myGeneralListener);
		}
		GetcaiApplication.BaiduMapManager.start();
		super.initMapActivity(GetcaiApplication.BaiduMapManager);

		mShops = new ArrayList<Shop>();

		mInflater = LayoutInflater.from(this);
		// 实例化地图气泡UI
		mTip = mInflater.inflate(R.layout.map_shop_activity_tip, null);

		mapView = (MapView) findViewById(R.id.map_view);

		mToast = new CustomToast(mapView);

		mMapCtrl = mapView.getController();

		mapView.setClickable(true);
		mapView.setDrawOverlayWhenZooming(true);
		// The list is live, so adding to it puts layers on the map; the location layer goes in
		// here and the shop layer in the first layout pass.
		overlays = mapView.getOverlays();

		mMyLocationOverlay = new MyLocationOverlay(this, mapView);

		mMyLocationOverlay.enableMyLocation();

		if (overlays != null) {
			overlays.add(mMyLocationOverlay);
		}

		// 设置地图缩放级别
		mMapCtrl.setZoom(GoogleMapUtil.getBaiduZoomLevel(mapView
				.getMaxZoomLevel()));

		// 等待View加载完毕后，获得最大的缩放级别，然后根据这个级别判断Up键和Down键是否可用。
		mapView.getViewTreeObserver().addOnGlobalLayoutListener(
				mOnMapDraw);

		// mOnMapDraw and mapTouch are field initialisers, so they already exist here even though
		// they are declared below onCreate.
		mapView.setOnTouchListener(mapTouch);

	}

	/**
	 * 等待MapView加载完毕，然后获得缩放的最大级别，然后根据级别引导用户点击缩放按钮
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mOnMapDraw = new ViewTreeObserver.OnGlobalLayoutListener() {
		// Makes the setup block run on the first layout pass only; later passes go straight to the
		// marker and zoom-button refresh.
		private boolean mMapFirstDraw = true;// 是否是第一次刷新地图

		@Override
		public void onGlobalLayout() {
			if (mMapFirstDraw) {
				findViewById(R.id.discard)
						.setOnClickListener(new BackClickListener());
				// 地图控制按钮
				mAvater = (PiAvatarImageView) findViewById(R.id.iv_avatar);
				mNextButton = findViewById(R.id.iv_map_next);
				mPreButton = findViewById(R.id.iv_map_prev);
				mNextButton.setEnabled(false);
				mPreButton.setEnabled(false);

				mZoomUpButton = findViewById(R.id.iv_map_zoom_up);

				mZoomDownButton = findViewById(R.id.iv_map_zoom_down);

				mZoomUpButton.setOnClickListener(onClickZoomUp);
				mZoomDownButton.setOnClickListener(onClickZoomDown);

				// The tip is added at the current location, which may still be null, and stays
				// hidden until showMapTip moves it to the shop.
				mapView.addView(mTip, new MapView.LayoutParams(
						MapView.LayoutParams.WRAP_CONTENT,
						MapView.LayoutParams.WRAP_CONTENT, mMyLocationOverlay
								.getMyLocation(), MapView.LayoutParams.BOTTOM_CENTER));

				mTip.setVisibility(View.GONE);
				mTip.setOnClickListener(tipOnClick);
				mAvater.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mMyLocationOverlay.getMyLocation() != null) {
							mMapCtrl.animateTo(mMyLocationOverlay
									.getMyLocation());
						}
					}
				});

				// 加载地图指示物
				icon = getResources().getDrawable(
						R.drawable.finance_category_none);

				// 设置自己的头像
				mAvater.setUser((PiUser) AppSharedPreference.getInstance().getMyUser());
				// 获取地图最大缩放级别
				mMaxZoomLevel = mapView.getMaxZoomLevel();
				// 移动到当前位置
				if (mMyLocationOverlay.getMyLocation() != null) {
					mMapCtrl.animateTo(mMyLocationOverlay.getMyLocation());
				}
				// 获取上一个页面传过来的店铺
				Shop shop = (Shop) getIntent().getExtras().getSerializable(
						"SHOP");
				// The overlay is created after the shop is added, so getItem(0) below returns it.
				mShops.add(shop);

				mShopOverlay = new ShopItemizedOverlay(icon, mShops,
						SingleShopMapBaiduActivity.this);

				if (overlays != null) {
					overlays.add(mShopOverlay);
				}
				// The listener is set before setFocus so that any focus change from that call
				// reaches mOnFocusChangeListener, which fills and shows the tip.
				mShopOverlay.setOnFocusChangeListener(mOnFocusChangeListener);
				// 设置指向第一个位置
				mShopOverlay.setFocus((ShopOverlayItem) mShopOverlay.getItem(0));

				mMapFirstDraw = false;// 这个地图已经画完了，后面不在执行这段代码了
			}
			// Runs on every layout pass so the avatar marker follows the latest location and hides
			// while none is known.
			initMyLocationMarker();
			// Example: with a maximum level of 18, level 18 disables Up; level 1 or lower disables
			// Down.
			mZoomUpButton.setEnabled(mapView.getZoomLevel() < mMaxZoomLevel);
			mZoomDownButton
					.setEnabled(mapView.getZoomLevel() <= 1 ? false : true);
			mapView.preLoad();
		}
	};

	/**
	 * Redraws the marker when the avatar passed to getSmallBitmapForMap arrives later, casting the
	 * inherited value e to a Bitmap; the error hook does nothing, so the first image stays.
	 */
	ThreadCallBack<Bitmap> callBack = new ThreadCallBack<Bitmap>() {

		@Override
		public void halderException() {

		}

		@Override
		public void callBack() {
			setMyLocationMarkerImage((Bitmap) e);
		}

	};

	/**
	 * Builds the marker view and its sizes once, then on every call moves it to the current
	 * location or hides it if there is none.
	 */
	private void initMyLocationMarker() {
		// 定义我的位置指示物，当第一次找到我所在的位置时则替换显示
		if (myLocationMarker == null) {
			float density = getResources().getDisplayMetrics().density;
			// The padding is taken off both sides to give the area the avatar is drawn into; if
			// dddi returned 52, 58, 9 and 12 unchanged, that area would be 52 - 18 = 34 by 58 - 24
			// = 34.
			cx = FinanceOverlayItem.dddi(52, density);
			cy = FinanceOverlayItem.dddi(58, density);
			// 边距
			pox = FinanceOverlayItem.dddi(9, density);

			poy = FinanceOverlayItem.dddi(12, density);
			// 中心区域
			pcx = cx - pox * 2;
			pcy = cy - poy * 2;

			myLocationMarker = new ImageView(this);
			PiUser user = (PiUser) AppSharedPreference.getInstance().getMyUser();
			String url = PiUrl.PiImageType.AVATAR.getSmallImageUrl(user
					.getAvatarUrl());

			int size = ImageManageUtilOld.AVATAR_IMAGE_SIZE;

			// callBack is passed along so a later result can redraw the marker through
			// setMyLocationMarkerImage.
			Bitmap avatar = ImageManageUtilOld.getSmallBitmapForMap(url,
					user.getGender(), size, size, callBack);
			setMyLocationMarkerImage(avatar);
			// Sized cx by cy and anchored at its bottom centre, so the marker's lower edge sits on
			// the location point.
			mapView.addView(myLocationMarker, new MapView.LayoutParams(cx, cy,
					mMyLocationOverlay.getMyLocation(),
					MapView.LayoutParams.BOTTOM_CENTER));
		}

		if (mMyLocationOverlay.getMyLocation() == null) {
			myLocationMarker.setVisibility(View.GONE);
		} else {
			((MapView.LayoutParams) myLocationMarker.getLayoutParams()).point = mMyLocationOverlay
					.getMyLocation();
			myLocationMarker.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Stretches the background over the whole cx by cy bitmap, then scales the avatar into the
	 * inner rectangle inset by pox and poy; these sizes must already be set by
	 * initMyLocationMarker.
	 */
	private void setMyLocationMarkerImage(Bitmap result) {
		Bitmap bitmap = Bitmap.createBitmap(cx, cy, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();

		Bitmap background = ImageManageUtilOld.getBitmapFromRes(
				GetcaiApplication.mContext,
				R.drawable.finance_category_background);
		canvas.drawBitmap(background, new Rect(0, 0, background.getWidth(), background.getHeight()),
				new Rect(0, 0, cx, cy), paint);

		canvas.drawBitmap(result, new Rect(0, 0, result.getWidth(), result.getHeight()),
				new Rect(pox, poy, pox + pcx, poy + pcy), paint);

		Drawable drawa = new BitmapDrawable(bitmap);
		// Bounds from -cx/2 to cx/2 and from -cy to 0 put the drawable's bottom centre at the
		// origin.
		drawa.setBounds(-cx / 2, -cy, cx / 2, 0);
		myLocationMarker.setImageDrawable(drawa);
	}

	/**
	 * Whether the last focused shop lay inside China; starting true means the first shop changes
	 * zoom only if it is outside.
	 */
	private boolean inChina = true;

	private PiAvatarImageView mAvater;

	// 地图指示图层改变监听事件
	private ItemizedOverlay.OnFocusChangeListener mOnFocusChangeListener = new ItemizedOverlay.OnFocusChangeListener() {
		@Override
		public void onFocusChanged(ItemizedOverlay overlay,
				OverlayItem newFocus) {
			if (newFocus == null) {
				mTip.setVisibility(View.GONE);
			} else {

				// 转换为自己使用的OverlayItem对象
				ShopOverlayItem item = (ShopOverlayItem) newFocus;

				showMapTip(item);
				mTip.setVisibility(View.VISIBLE);

				// 定位到当前的指示点上
				if (mShopOverlay.getFocus() != null) {
					// Only on the first focus: reset to the default zoom and remember the user's
					// location.
					if (oldCenter == null) {
						mMapCtrl.setZoom(GoogleMapUtil
								.getBaiduZoomLevel(mapView.getMaxZoomLevel()));
						oldCenter = mMyLocationOverlay.getMyLocation();
					}
					mMapCtrl.animateTo(((ShopOverlayItem) mShopOverlay
							.getFocus()).getPoint());
				}

				// 判断店铺的坐标点是否是中国的，自动调整地图的显示级别
				double dlon = item.getShop().getShopLon();
				double dlat = item.getShop().getShopLat();
				// Zoom changes only when focus crosses the border: leaving China zooms out to 5,
				// entering it zooms to three below the maximum, e.g. 15 when the maximum is 18.
				if (!MapUtil.isInChina(dlon, dlat) && inChina) {

					mMapCtrl.setZoom(5);
				}
				if (MapUtil.isInChina(dlon, dlat) && !inChina) {
					mMapCtrl.setZoom(mapView.getMaxZoomLevel() - 3);
				}
				inChina = MapUtil.isInChina(dlon, dlat);
			}
		}
	};
	private Drawable icon;// 地图指示Marker

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	private void showMapTip(ShopOverlayItem item) {
		ImageView ivIcon = (ImageView) findViewById(R.id.iv_map_tip_icon);
		TextView tvDistance = (TextView) findViewById(R.id.tv_map_tip_distance);
		TextView tvShopName = (TextView) findViewById(R.id.tv_map_tip_shop_name);
		TextView tvAddress = (TextView) findViewById(R.id.tv_map_tip_address);
		// Reuses the layout params given when the tip was added in the first layout pass.
		MapView.LayoutParams lp = (MapView.LayoutParams) mTip.getLayoutParams();
		Shop shop = item.getShop();
		lp.point = item.getPoint();
		// 让UI图层的位置始终在地图图层上
		lp.y = -item.getHeight() + 10;
		mTip.setLayoutParams(lp);

		mTip.bringToFront();

		ivIcon.setImageDrawable(ImageManageUtilOld
				.getFinanceCategoryID(FinanceCategory
						.getFirstFinanceCategoryId(shop.getFinanceCategoryList())));
		tvShopName.setText(shop.getShopName());
		if (mMyLocationOverlay.getMyLocation() != null) {
			// GeoPoint keeps degrees times one million as integers, so dividing by 1E6 gives
			// degrees, e.g. 39904200 becomes 39.9042; arguments go latitude then longitude, user
			// first and shop second.
			tvDistance.setText(DistanceUtil.getDistanceString(mMyLocationOverlay.getMyLocation().getLatitudeE6()/1E6, 
					mMyLocationOverlay.getMyLocation().getLongitudeE6()/1E6, shop.getShopLat(), shop.getShopLon()));
		} else {
			tvDistance.setText("");
		}
		tvAddress.setText(shop.getShopAddress());
	}

	/**
	 * TIP点击事件
	 */
	private View.OnClickListener tipOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the detail screen for the focused shop under the same SHOP key this screen
			// reads.
			if (mShopOverlay.getFocus() != null) {
				Shop shop = ((ShopOverlayItem) mShopOverlay.getFocus())
						.getShop();
				if (shop != null) {
					Intent mIntent = new Intent(SingleShopMapBaiduActivity.this,
							ShopDetailActivity.class);
					mIntent.putExtra("SHOP", shop);
					startActivity(mIntent);
				}
			}
		}
	};
	/**
	 * Up键点击事件，放大地图
	 */
	View.OnClickListener onClickZoomUp = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mMapCtrl.zoomIn();
			// Both buttons are rechecked after each step, since zoomIn may reach the maximum.
			mZoomUpButton.setEnabled(mapView.getZoomLevel() < mMaxZoomLevel);
			mZoomDownButton.setEnabled(mapView.getZoomLevel() > 1);
		}
	};
	/**
	 * Down键点击事件，缩小地图
	 */
	View.OnClickListener onClickZoomDown = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mMapCtrl.zoomOut();
			mZoomUpButton.setEnabled(mapView.getZoomLevel() < mMaxZoomLevel);
			mZoomDownButton.setEnabled(mapView.getZoomLevel() > 1);
		}
	};
	/**
	 * 专门处理地图的触摸事件
	 */
	private View.OnTouchListener mapTouch = new View.OnTouchListener() {

		// Only double taps are handled: the map animates to the tapped point and zooms in one
		// level.
		private GestureDetector gd = new GestureDetector(
				PiApplication.mContext, new GestureDetector.SimpleOnGestureListener() {

					// 重写double tap事件
					@Override
					public boolean onDoubleTap(MotionEvent ev) {
						Projection projection = mapView.getProjection();
						if (projection != null) {
							// 获取双击点的坐标
							GeoPoint p = projection.fromPixels((int) ev.getX(),
									(int) ev.getY());
							if (p != null) {
								// 定位移动到手指点击的位置，并放大地图
								mMapCtrl.animateTo(p);
								mMapCtrl.zoomIn();
							}
						}
						return false;
					}

				});

		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			// Every event goes to the detector but false is returned, so the map still gets the
			// touch for panning.
			gd.onTouchEvent(ev);
			return false;
		}
	};

	@Override
	protected void onDestroy() {

		if (mToast != null) {
			mToast.Cancel();
		}
		// The manager is shared, so it is stopped here and restarted or recreated in onResume.
		if (GetcaiApplication.BaiduMapManager != null) {
			GetcaiApplication.BaiduMapManager.stop();
		}
		mapView.destroyDrawingCache();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (mToast != null) {
			mToast.Cancel();
		}

		mapView.destroyDrawingCache();
		// Location updates stop while paused and are re-enabled in onResume.
		mMyLocationOverlay.disableMyLocation();
		if (GetcaiApplication.BaiduMapManager != null) {
			GetcaiApplication.BaiduMapManager.stop();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {

		// Creates and initialises the manager the same way onCreate does if the shared field is
		// null.
		if (GetcaiApplication.BaiduMapManager != null) {
			GetcaiApplication.BaiduMapManager.start();
		} else {
			GetcaiApplication.BaiduMapManager = new BMapManager(
					getApplicationContext());
			GetcaiApplication.BaiduMapManager.init(
					getString(R.string.baidu_map_api_key),
					GetcaiApplication.myGeneralListener);
			GetcaiApplication.BaiduMapManager.start();
		}
		mMyLocationOverlay.enableMyLocation();
		super.onResume();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (mToast != null) {
			mToast.Cancel();
		}
		super.onNewIntent(intent);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (!hasFocus) {
			mToast.Cancel();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void finish() {
		super.finish();
		// Plays the reverse of the slide used on entry in onCreate.
		overridePendingTransition(R.anim.activity_in_left,
				R.anim.activity_out_right);
	}

}
