/*
 * Shows one shop, passed in the launching intent under "SHOP", on a Google MapView, together with
 * the user's current location drawn as an avatar marker. onCreate builds the map and a location
 * overlay, then leaves the rest of the setup to a global-layout listener. That listener's first
 * pass finds the buttons, adds the tip view and a one-item shop overlay, and focuses that item.
 * The focus listener then fills and shows the tip and pans to the shop, and tapping the tip opens
 * the shop's detail screen. Every layout pass also moves the location marker and updates which
 * zoom buttons are enabled.
 */
package com.drarivex.android.map.google;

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

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.R;
import com.drarivex.android.ShopDetailActivity;
import com.drarivex.android.assist.ThreadCallBack;
import com.drarivex.android.model.FinanceCategory;
import com.drarivex.android.ui.base.PiAvatarImageView;
import com.drarivex.android.ui.listener.BackClickListener;
import com.drarivex.android.util.CustomToast;
import com.drarivex.android.util.DistanceUtil;
import com.drarivex.android.util.ImageManageUtilOld;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.pi.common.PiApplication;
import com.pi.common.http.PiUrl;
import com.pi.common.model.PiUser;
import com.drarivex.android.model.Shop;
import com.pi.common.preference.AppSharedPreference;

import java.util.ArrayList;
import java.util.List;

public class SingleShopMapGoogleActivity extends MapActivity {
	private List<Overlay> overlays;
	private MapController mMapCtrl;
	private LayoutInflater mInflater;
	private CustomToast mToast;
	private View mTip;

	/**
	 * Recorded the first time a shop item gains focus and then left as is, since the focus
	 * listener only writes it while it is null.
	 */
	private GeoPoint oldCenter;

	private ShopItemizedOverlay mShopOverlay;
	private MyLocationOverlay mMyLocationOverlay;

	private MapView mapView;
	private List<Shop> mShops;

	private ImageView myLocationMarker = null;
	private PiAvatarImageView mAvater;
	private int mMaxZoomLevel;
	private View mNextButton;
	private View mPreButton;
	private View mZoomUpButton;
	private View mZoomDownButton;
	private Drawable icon;

	/**
	 * Pixel geometry of the location marker, set in initMyLocationMarker: cx by cy is the whole
	 * marker, pox and poy the inset from each edge, and pcx by pcy the avatar area left inside
	 * that inset.
	 */
	private int cx;
	private int cy;
	private int pcx;
	private int pcy;
	private int pox;
	private int poy;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		overridePendingTransition(R.anim.activity_in_right,
				R.anim.activity_out_left);
		setContentView(R.layout.map_google_activity);
		mShops = new ArrayList<Shop>();
		mInflater = LayoutInflater.from(this);
		mTip = mInflater.inflate(R.layout.map_shop_activity_tip, null);
		mapView = (MapView) findViewById(R.id.map_view);
		mToast = new CustomToast(mapView);
		mMapCtrl = mapView.getController();
		mapView.setClickable(true);

		overlays = mapView.getOverlays();

		mMyLocationOverlay = new MyLocationOverlay(this, mapView);
		mMyLocationOverlay.enableMyLocation();
		overlays.add(mMyLocationOverlay);
		// The starting zoom is derived from the map's maximum level by GoogleMapUtil; the same
		// expression is used again when a shop first gains focus.
		mMapCtrl.setZoom(GoogleMapUtil.getGoogleZoomLevel(mapView.getMaxZoomLevel()));
		// The rest of the setup runs in mOnMapDraw after layout, so the zoom buttons, tip
		// anchoring and shop overlay are all null until its first pass.
		mapView.getViewTreeObserver().addOnGlobalLayoutListener(mOnMapDraw);
		mapView.setOnTouchListener(mapTouch);
	}

	/**
	 * Runs on every global layout, not just once; the flag limits the button, tip and overlay
	 * setup to the first pass, while the marker update and zoom-button state below run every time.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mOnMapDraw = new ViewTreeObserver.OnGlobalLayoutListener() {

		private boolean mMapFirstDraw = true;

		public void onGlobalLayout() {
			if (mMapFirstDraw) {
				findViewById(R.id.discard).setOnClickListener(
						new BackClickListener());
				mAvater = (PiAvatarImageView) findViewById(R.id.iv_avatar);
				mNextButton = findViewById(R.id.iv_map_next);
				mPreButton = findViewById(R.id.iv_map_prev);
				mNextButton.setEnabled(false);
				mPreButton.setEnabled(false);

				mZoomUpButton = findViewById(R.id.iv_map_zoom_up);
				mZoomDownButton = findViewById(R.id.iv_map_zoom_down);
				mZoomUpButton.setOnClickListener(onClickZoomUp);
				mZoomDownButton.setOnClickListener(onClickZoomDown);
				// The tip must be a child of mapView with MapView.LayoutParams before any shop
				// gains focus, because showMapTip casts its layout params to that type; it starts
				// hidden at the user's location until showMapTip moves it onto the shop.
				mapView.addView(mTip, new MapView.LayoutParams(
						MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
						mMyLocationOverlay.getMyLocation(),
						MapView.LayoutParams.BOTTOM_CENTER));
				mTip.setVisibility(View.GONE);
				mTip.setOnClickListener(tipOnClick);
				mAvater.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (mMyLocationOverlay.getMyLocation() != null) {
							mMapCtrl.animateTo(mMyLocationOverlay
									.getMyLocation());
						}
					}
				});
				icon = getResources().getDrawable(
						R.drawable.finance_category_none);
				mAvater.setUser((PiUser) AppSharedPreference.getInstance()
						.getMyUser());
				mMaxZoomLevel = mapView.getMaxZoomLevel();

				if (mMyLocationOverlay.getMyLocation() != null) {
					mMapCtrl.animateTo(mMyLocationOverlay.getMyLocation());
				}


				// The overlay is built from a one-element list, so getItem(0) is the intent's
				// shop. The listener is attached before setFocus, so this first focus change
				// already shows the tip and pans to the shop.
				Shop shop = (Shop) getIntent().getExtras().getSerializable(
						"SHOP");
				mShops.add(shop);
				mShopOverlay = new ShopItemizedOverlay(icon, mShops,
						SingleShopMapGoogleActivity.this);
				overlays.add(mShopOverlay);
				mShopOverlay.setOnFocusChangeListener(mOnFocusChangeListener);
				mShopOverlay.setFocus((ShopOverlayItem) mShopOverlay.getItem(0));
				mMapFirstDraw = false;
			}

			initMyLocationMarker();

			// With a maximum level of 21, level 21 disables zoom-in and level 1 disables zoom-out;
			// the button handlers repeat the same checks after each click.
			mZoomUpButton.setEnabled(mapView.getZoomLevel() < mMaxZoomLevel);
			mZoomDownButton.setEnabled(mapView.getZoomLevel() <= 1 ? false
					: true);

			//预读取更多数据
			mapView.preLoad();
		}
	};

	/**
	 * Passed to getSmallBitmapForMap in initMyLocationMarker; its callBack redraws the location
	 * marker with the bitmap held in e, replacing the image drawn from the immediate return value.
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
	private ItemizedOverlay.OnFocusChangeListener mOnFocusChangeListener = new ItemizedOverlay.OnFocusChangeListener() {

		public void onFocusChanged(ItemizedOverlay overlay,
				OverlayItem newFocus) {
			// A null newFocus means the shop lost focus, so the tip is hidden.
			if (newFocus == null) {
				mTip.setVisibility(View.GONE);
			} else {
				ShopOverlayItem item = (ShopOverlayItem) newFocus;
				showMapTip(item);
				mTip.setVisibility(View.VISIBLE);

				if (mShopOverlay.getFocus() != null) {
					// Only on the first focus is the zoom reset to the starting level and the
					// user's location recorded; later focus changes just pan to the shop and keep
					// whatever zoom the user chose.
					if (oldCenter == null) {

						// 记录之前的位置
						mMapCtrl.setZoom(GoogleMapUtil.getGoogleZoomLevel(mapView.getMaxZoomLevel()));

						oldCenter = mMyLocationOverlay.getMyLocation();
					}
					mMapCtrl.animateTo(((ShopOverlayItem) mShopOverlay
							.getFocus()).getPoint());
				}
			}
		}

	};

	/**
	 * Opens ShopDetailActivity with the focused shop under the same "SHOP" key this activity
	 * reads; does nothing when nothing is focused or the item has no shop.
	 */
	private View.OnClickListener tipOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (mShopOverlay.getFocus() != null) {
				Shop shop = ((ShopOverlayItem) mShopOverlay.getFocus())
						.getShop();
				if (shop == null) {
					return;
				}
				Intent intent = new Intent(SingleShopMapGoogleActivity.this,
						ShopDetailActivity.class);
				intent.putExtra("SHOP", shop);
				startActivity(intent);
			}
		}
	};

	View.OnClickListener onClickZoomUp = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			mMapCtrl.zoomIn();
			mZoomUpButton.setEnabled(mapView.getZoomLevel() < mMaxZoomLevel);
			mZoomDownButton.setEnabled(mapView.getZoomLevel() > 1);
		}

	};
	View.OnClickListener onClickZoomDown = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			mMapCtrl.zoomOut();

			mZoomUpButton.setEnabled(mapView.getZoomLevel() < mMaxZoomLevel);
			mZoomDownButton.setEnabled(mapView.getZoomLevel() > 1);

		}

	};

	/**
	 * Builds the marker only on the first call; later calls just move it to the newest fix or hide
	 * it when there is none. Sizes come from FinanceOverlayItem.dddi with the screen density, so
	 * if cx were 104 and pox 18, pcx would be 104 − 36 = 68, leaving an 18-pixel frame on each
	 * side.
	 */
	private void initMyLocationMarker() {
		if (myLocationMarker == null) {
			float screenDensity = getResources().getDisplayMetrics().density;
			cx = FinanceOverlayItem.dddi(52, screenDensity);
			cy = FinanceOverlayItem.dddi(58, screenDensity);
			pox = FinanceOverlayItem.dddi(9, screenDensity);
			poy = FinanceOverlayItem.dddi(12, screenDensity);
			pcx = cx - pox * 2;
			pcy = cy - poy * 2;

			myLocationMarker = new ImageView(this);
			PiUser user = (PiUser) AppSharedPreference.getInstance()
					.getMyUser();
			String avaterUrl = PiUrl.PiImageType.AVATAR.getSmallImageUrl(user
					.getAvatarUrl());
			int imageSize = ImageManageUtilOld.AVATAR_IMAGE_SIZE;
			Bitmap bitmap = ImageManageUtilOld.getSmallBitmapForMap(avaterUrl,
					user.getGender(), imageSize, imageSize, callBack);
			// The bitmap returned now is drawn at once; callBack may later redraw the marker
			// through setMyLocationMarkerImage.
			setMyLocationMarkerImage(bitmap);
			mapView.addView(myLocationMarker, new MapView.LayoutParams(cx, cy,
					mMyLocationOverlay.getMyLocation(),
					MapView.LayoutParams.BOTTOM_CENTER));
		}

		// Setting point in place makes the marker follow the location overlay's newest fix on each
		// layout pass.
		if (mMyLocationOverlay.getMyLocation() == null) {
			myLocationMarker.setVisibility(View.GONE);
		} else {
			((MapView.LayoutParams) myLocationMarker.getLayoutParams()).point = mMyLocationOverlay
					.getMyLocation();
			myLocationMarker.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the marker image: the category background is stretched over the whole cx by cy
	 * bitmap, then the avatar is scaled into the rectangle from (pox, poy) to (pox+pcx, poy+pcy).
	 * It relies on initMyLocationMarker having set those six sizes first.
	 */
	private void setMyLocationMarkerImage(Bitmap result) {
		Bitmap bmp = Bitmap.createBitmap(cx, cy, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();
		Bitmap back = ImageManageUtilOld.getBitmapFromRes(
				GetcaiApplication.mContext,
				R.drawable.finance_category_background);
		canvas.drawBitmap(back, new Rect(0, 0, back.getWidth(),
				back.getHeight()), new Rect(0, 0, cx, cy), paint);

		canvas.drawBitmap(result, new Rect(0, 0, result.getWidth(),
				result.getHeight()), new Rect(pox, poy, pox + pcx, poy + pcy),
				paint);

		Drawable Avater = new BitmapDrawable(bmp);
		// These bounds put the drawable's bottom centre at the origin; with cx 104 and cy 116 they
		// are (−52, −116, 52, 0).
		Avater.setBounds(-cx / 2, -cy, cx / 2, 0);
		myLocationMarker.setImageDrawable(Avater);
	}

	/**
	 * Fills the tip and anchors it to the item's point. The y offset moves it up by the item's
	 * height less 10 pixels, so a 40-pixel item gives −30 and the tip sits over the marker.
	 * bringToFront keeps it above the location marker on the same map.
	 */
	private void showMapTip(ShopOverlayItem item) {
		ImageView ivIcon = ((ImageView) findViewById(R.id.iv_map_tip_icon));
		TextView tvDistance = ((TextView) findViewById(R.id.tv_map_tip_distance));
		TextView tvShopName = ((TextView) findViewById(R.id.tv_map_tip_shop_name));
		TextView tvAddress = ((TextView) findViewById(R.id.tv_map_tip_address));

		MapView.LayoutParams lp = (MapView.LayoutParams) mTip
				.getLayoutParams();

		Shop shop = item.getShop();
		lp.point = item.getPoint();
		lp.y = -item.getHeight() + 10;
		mTip.setLayoutParams(lp);
		mTip.bringToFront();

		ivIcon.setImageDrawable(ImageManageUtilOld
				.getFinanceCategoryID(FinanceCategory
						.getFirstFinanceCategoryId(shop.getFinanceCategoryList())));
		tvShopName.setText(shop.getShopName());

		// Coordinates are stored as integer microdegrees, so dividing by 1E6 gives degrees, e.g.
		// 39904200 becomes 39.9042; with no fix the distance is left blank.
		if (mMyLocationOverlay.getMyLocation() != null) {
			tvDistance.setText(DistanceUtil.getDistanceString(mMyLocationOverlay.getMyLocation().getLatitudeE6() / 1E6,
					mMyLocationOverlay.getMyLocation().getLongitudeE6() / 1E6, shop.getShopLat(),
					shop.getShopLon()));
		} else {
			tvDistance.setText("");
		}
		tvAddress.setText(shop.getShopAddress());

	}

	/**
	 * MapActivity asks each subclass whether it shows a route, and this map shows none.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onDestroy() {
		if (mToast != null)
			mToast.Cancel();
		mapView.destroyDrawingCache();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (mToast != null)
			mToast.Cancel();
			mapView.destroyDrawingCache();
		// Location updates are turned off while the activity is paused and turned back on in
		// onResume.
		mMyLocationOverlay.disableMyLocation();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMyLocationOverlay.enableMyLocation();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (mToast != null)
			mToast.Cancel();
		super.onNewIntent(intent);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (!hasFocus)
			mToast.Cancel();
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Plays the reverse of the slide-in animation pair used in onCreate.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_in_left,
				R.anim.activity_out_right);
	}

	/**
	 * Sends every touch to a gesture detector. On a double tap it turns the tapped pixel into a
	 * GeoPoint, centres on it and zooms in one level. onTouch returns false so the map still
	 * handles panning and its other gestures itself.
	 */
	private View.OnTouchListener mapTouch = new View.OnTouchListener() {

		private GestureDetector gd = new GestureDetector(PiApplication.mContext,
				new GestureDetector.SimpleOnGestureListener() {
					public boolean onDoubleTap(MotionEvent ev) {
						Projection projection = mapView.getProjection();
						if (projection != null) {
							GeoPoint p = projection.fromPixels(
									(int) ev.getX(), (int) ev.getY());
							if (p != null) {
								mMapCtrl.animateTo(p);
								mMapCtrl.zoomIn();
							}
						}
						return false;
					}

				});

		public boolean onTouch(View v, MotionEvent ev) {
			// 处理双击事件
			gd.onTouchEvent(ev);

			return false;
		}
	};
}
