/*
 * Shows the preferred user's finance records as markers on a Baidu map, one page of up to ten
 * database rows at a time, with a tip bubble of details for the focused marker. onCreate starts
 * the shared map manager, builds the map and the my-location overlay, and loads the first page.
 * The global layout listener then adds the button bars and the finance overlay once the map has a
 * size. Focus changes on the overlay drive the tip and the camera. The next and previous buttons
 * move focus within a page, or load a neighbouring page by changing mFinanceOffset; tapping the
 * tip opens the detail screen for the focused record.
 */
package com.drarivex.android;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.drarivex.android.database.FinanceCategoryProvider;
import com.drarivex.android.database.FinanceProvider;
import com.drarivex.android.database.GetcaiDbHelper;
import com.drarivex.android.location.FinanceItemizedOverlay;
import com.drarivex.android.location.FinanceOverlayItem;
import com.drarivex.android.model.Finance;
import com.drarivex.android.model.User;
import com.drarivex.android.model.UserFinance;
import com.drarivex.android.util.CustomToast;
import com.drarivex.android.util.DateTimeUtil;
import com.drarivex.android.util.FinanceUtil;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.SavePathUtil;
import com.drarivex.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class SelfMapFinanceActivity extends MapActivity {
	private FinanceProvider mFinanceProvider;
	private FinanceCategoryProvider mFinanceCategoryProvider;
	private List<Finance> mFinances;
	private List<UserFinance> mUserFinances;
	private User mUser;

	private GetcaiApplication getcaiApplication;
	private GetcaiDbHelper getcaiDbHelper;
	private Bundle extras;

	private LayoutInflater mInflater;
	private MapView mapView;
	private MapController mMapCtrl;
	private View mBottomBar;
	private View mBottomRightBar;
	private View mTip;
	private ImageView mAvater;
	private View mNextButton;
	private View mPreButton;
	private View mZoomUpButton;
	private View mZoomDownButton;
	private FinanceItemizedOverlay mFinanceOverlay;
	private java.util.List<Overlay> overlays;
	private Drawable icon;
	private MyLocationOverlay mMyLocationOverlay;
	private CustomToast mToast;
	/**
	 * Point of the previously focused record, or the map center at first layout; the focus
	 * listener reads it to decide whether to reset the zoom before moving the camera.
	 */
	private GeoPoint oldCenter;
	private int mMaxZoomLevel;
	/**
	 * count, firClick and secClick hold the double-tap state used only by onTouchEvent; count goes
	 * 1 then 2 and is reset to 0 on every second press.
	 */
	int count = 0;
	long firClick = 0;
	long secClick = 0;
	/**
	 * Row offset of the page now on the map, moved in steps of 10 by the next and previous
	 * buttons; the previous button puts it back if a step would make it negative.
	 */
	private int mFinanceOffset = 0;
	private final String photoPath = SavePathUtil.getInstance().getImagePath();

	/**
	 * Runs on every layout pass of the map view. The first pass does the one-time setup, because
	 * the bars are placed from the map's width and height, which are zero before layout; every
	 * pass then refreshes the zoom buttons.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mOnMapDraw = new ViewTreeObserver.OnGlobalLayoutListener() {

		private boolean mMapFirstDraw = true;

		@Override
		public void onGlobalLayout() {

			if (mMapFirstDraw) {
				mBottomBar = mInflater.inflate(
						R.layout.map_finance_activity_bottom_bar, null);
				mBottomRightBar = mInflater
						.inflate(
								R.layout.map_finance_activity_bottom_right_bar,
								null);
				// alignment 80: bottom
				mapView.addView(mBottomBar, new MapView.LayoutParams(
						MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
						0, mapView.getHeight(), 80));
				// alignment 5: right
				mapView.addView(mBottomRightBar, new MapView.LayoutParams(
						MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
						mapView.getWidth(), mapView.getHeight() - 140,
						5));

				// findViewById finds these widgets because the bars were just added as children of
				// the map view, which is part of the content view.
				mAvater = (ImageView) findViewById(R.id.iv_avater);

				mNextButton = (View) findViewById(R.id.iv_map_next);
				mPreButton = (View) findViewById(R.id.iv_map_prev);

				mNextButton.setOnClickListener(OnClickMoveNext);
				mPreButton.setOnClickListener(OnClickMovePre);
				mZoomUpButton = (View) findViewById(R.id.iv_map_zoom_up);
				mZoomDownButton = (View) findViewById(R.id.iv_map_zoom_down);
				mZoomUpButton.setOnClickListener(onClickZoomUp);
				mZoomDownButton.setOnClickListener(onClickZoomDown);

				// alignment 81: bottom, horizontally centered
				mapView.addView(mTip, new MapView.LayoutParams(
						MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
						mMyLocationOverlay.getMyLocation(),
						81));
				// The tip starts hidden at the user's location; showMapTip moves it to the focused
				// marker and the focus listener shows it.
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
				icon = getResources().getDrawable(
						R.drawable.finance_category_none);

				if (mUserFinances.size() > 0) {

					mFinanceOverlay = new FinanceItemizedOverlay(icon,
							mUserFinances, SelfMapFinanceActivity.this, true);
					overlays.add(mFinanceOverlay);
					mFinanceOverlay.setOnFocusChangeListener(mOnFocusChangeListener);
					// oldCenter is set before the first focus, so the focus listener finds a
					// non-null center and keeps the zoom chosen in onCreate unless that center is
					// (0,0).
					oldCenter = mapView.getMapCenter();

					// Focusing item 0 calls mOnFocusChangeListener, which fills the tip and
					// animates to the first record.
					mFinanceOverlay.setFocus((FinanceOverlayItem) mFinanceOverlay.getItem(0));
				} else {
					// With no records on the first page both buttons are disabled and
					// mFinanceOverlay stays null, so the click handlers skip their work.
					mNextButton.setEnabled(false);
					mPreButton.setEnabled(false);
					mToast.setText(getString(R.string.message_no_finance))
							.Show(Toast.LENGTH_LONG);
				}

				ImageManageUtil.showAvater(mAvater,
						GetcaiApplication.getUserForPre());

				// Cached once so the zoom handlers compare against the same maximum on every
				// press.
				mMaxZoomLevel = mapView.getMaxZoomLevel();

				mMapFirstDraw = false;
			}

			// Example: with a maximum of 18, zoom up is disabled at level 18 and zoom down at
			// level 1.
			mZoomUpButton.setEnabled(mapView.getZoomLevel() < mMaxZoomLevel);
			mZoomDownButton.setEnabled(mapView.getZoomLevel() > 1);
			mapView.preLoad();
		}
	};

	/**
	 * Hides the tip when focus is cleared; otherwise fills and shows it, then moves the camera to
	 * the focused record.
	 */
	private ItemizedOverlay.OnFocusChangeListener mOnFocusChangeListener = new ItemizedOverlay.OnFocusChangeListener() {

		@Override
		public void onFocusChanged(ItemizedOverlay overlay,
				OverlayItem newFocus) {
			if (newFocus == null) {
				mTip.setVisibility(View.GONE);
			} else {
				FinanceOverlayItem record = (FinanceOverlayItem) newFocus;
				showMapTip(record);
				mTip.setVisibility(View.VISIBLE);
				if (mFinanceOverlay.getFocus() != null) {
					// With no previous center, the zoom is reset to three below the maximum and
					// the user's location becomes the reference point.
					if (oldCenter == null) {
						mMapCtrl.setZoom(mapView.getMaxZoomLevel() - 3);
						oldCenter = mMyLocationOverlay.getMyLocation();
					}
					// 上一个中心点为(0,0)时重置地图缩放大小
					if ((oldCenter.getLatitudeE6() == 0)
							&& (oldCenter.getLongitudeE6() == 0)) {
						mMapCtrl.setZoom(mapView.getMaxZoomLevel() - 3);
					}
					mMapCtrl.animateTo(((FinanceOverlayItem) mFinanceOverlay
							.getFocus()).getPoint());
				}
			}
		}
	};

	/**
	 * Opens FinanceDetailActivity for the focused record, passing its UserFinance under the
	 * finance_pass_value_tag key with request code 1; does nothing without a focus or a record.
	 */
	private android.view.View.OnClickListener tipOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mFinanceOverlay.getFocus() == null) {
				return;
			}
			FinanceOverlayItem overlayItem = (FinanceOverlayItem) mFinanceOverlay.getFocus();
			UserFinance uf = overlayItem.getUserFinance();
			if (uf == null) return;
			Intent intent = new Intent(SelfMapFinanceActivity.this, FinanceDetailActivity.class);
			intent.putExtra(getString(R.string.finance_pass_value_tag), uf);
			startActivityForResult(intent, 1);
		}
	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.map_finance_activity);

		// The map manager lives in a static field of the application and is created and
		// initialised only when that field is null; each onCreate then starts it and binds it to
		// this activity.
		if (GetcaiApplication.BaiduMapManager == null) {
			GetcaiApplication.BaiduMapManager = new BMapManager(
					getApplicationContext());
			GetcaiApplication.BaiduMapManager.init(
					getString(R.string.baidu_map_api_key),
					GetcaiApplication.myGeneralListener); // 注册您的授权码、错误监听者
		}
		GetcaiApplication.BaiduMapManager.start();
		super.initMapActivity(GetcaiApplication.BaiduMapManager);

		mUserFinances = new ArrayList<UserFinance>();

		getcaiApplication = (GetcaiApplication) getApplication();
		getcaiDbHelper = getcaiApplication.getDbHelper();
		mFinanceProvider = new FinanceProvider(getcaiDbHelper);
		mFinanceCategoryProvider = new FinanceCategoryProvider(getcaiDbHelper);
		mFinances = new ArrayList<Finance>();

		mInflater = LayoutInflater.from(this);
		mTip = mInflater.inflate(R.layout.map_finance_activity_tip, null);
		mapView = (MapView) findViewById(R.id.map_view);
		mToast = new CustomToast(mapView);
		mMapCtrl = mapView.getController();
		mapView.setClickable(true);
		mapView.setDrawOverlayWhenZooming(true);
		overlays = mapView.getOverlays();

		// 准备经纬度
		mMyLocationOverlay = new MyLocationOverlay(this, mapView);
		mMyLocationOverlay.enableMyLocation();
		overlays.add(mMyLocationOverlay);

		// The zoom starts three levels below the map's maximum, the same level the focus listener
		// restores.
		mMapCtrl.setZoom(mapView.getMaxZoomLevel() - 3);

		// The listener runs on a layout pass, which comes after onCreate returns, so the page
		// loaded below is ready when the listener builds the overlay.
		mapView.getViewTreeObserver().addOnGlobalLayoutListener(mOnMapDraw);

		// First page: up to 10 rows from offset 0.
		mFinances = mFinanceProvider._queryFinances(10, mFinanceOffset);
 
		for (Finance finance : mFinances) {
			UserFinance uf = new UserFinance();
			uf.setFinance(finance);
			uf.setUser(GetcaiApplication.getUserForPre());
			mUserFinances.add(uf);
		}

		// The list is passed through FinanceUtil.getLocationUserFinances and the returned list
		// replaces it; the overlay and the size check at first layout read this result.
		mUserFinances = FinanceUtil.getLocationUserFinances(mUserFinances);
	}

	/**
	 * Fills the tip from the focused item. It places the tip at the item's point and looks up the
	 * category name, then picks the income label for finance class 1 and the expense label for any
	 * other class.
	 */
	private void showMapTip(FinanceOverlayItem item) {
		TextView mTime = (TextView) findViewById(R.id.tv_map_tip_time);		
		TextView mCategory = (TextView) findViewById(R.id.tv_map_tip_category);
		TextView mClass = (TextView) findViewById(R.id.tv_map_tip_class);
		TextView mAmt = (TextView) findViewById(R.id.tv_map_tip_amt);
		TextView mUserName = (TextView) findViewById(R.id.tv_map_tip_username);
		TextView mshopName = (TextView) findViewById(R.id.tv_map_tip_shop);
		MapView.LayoutParams tipParams = (MapView.LayoutParams) mTip
				.getLayoutParams();
		tipParams.point = item.getPoint();
		// Example: for a marker 40 pixels high, y becomes -30, lifting the tip above the marker's
		// point.
		tipParams.y = -item.getHeight() + 10;
		mTip.setLayoutParams(tipParams);
		mTip.bringToFront();

		ImageView avater = (ImageView) findViewById(R.id.iv_map_tip_avater);

		Finance finance = item.getFinance();
		User user = item.getUser();

		String Category = mFinanceCategoryProvider
				.queryFinanceCategory(finance.getFinanceCategoryId())
				.getFinanceCategoryName();
		String financeClass = "支出";
		if (finance.getFinanceClass() == 1) {
			financeClass = "收入";
		}

		mTime.setText(DateTimeUtil.getRelativeDate(finance.getFinanceTime()));		
		mCategory.setText(Category);
		mClass.setText(financeClass);
		mAmt.setText(StringUtil.formateDoubleToMoneyString(finance
				.getFinanceAmt()));
		mUserName.setText(user.getUserName());
		// A record with no shop, or with an empty shop name, leaves the shop line blank.
		if (finance.getShop() == null
				|| StringUtil.IsEmpty(finance.getShop().getShopName())) {
			mshopName.setText("");
		} else {
			mshopName.setText(finance.getShop().getShopName());
		}

		ImageManageUtil.showAvater(avater, user);
	}

	/**
	 * Moves focus to the next record; after the last record of a page it loads the next page that
	 * has records to show.
	 */
	private View.OnClickListener OnClickMoveNext = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Both buttons are re-enabled on every press, so a button disabled at the end of the
			// list comes back once either button is used.
			mNextButton.setEnabled(true);
			mPreButton.setEnabled(true);

			if (mToast != null)
				mToast.Cancel();

			if (mFinanceOverlay != null) {
				// If nothing is focused, focus goes to item 0 and then to the last focused index
				// if the overlay reports one, so this press restores the earlier selection instead
				// of advancing.
				if (mFinanceOverlay.getFocus() == null
						&& mFinanceOverlay.size() != 0) {
					mFinanceOverlay.setFocus((FinanceOverlayItem) mFinanceOverlay
							.getItem(0));
					if (mFinanceOverlay.getLastFocusedIndex() != -1) {
						mFinanceOverlay
								.setFocus((FinanceOverlayItem) mFinanceOverlay
										.getItem(mFinanceOverlay
												.getLastFocusedIndex()));
					}
				} else {
					if (mFinanceOverlay.getFocus() != null) {
						oldCenter = (((FinanceOverlayItem) mFinanceOverlay
								.getFocus())).getPoint();
					}
					// A null result means the focus was on the last item of this page. The offset
					// then moves by 10 raw rows, even if fewer items were shown, and keeps moving
					// past pages that hold no record with a location. If no later page holds one,
					// the offset is rolled back and the button is disabled.
					FinanceOverlayItem next = (FinanceOverlayItem) mFinanceOverlay.nextFocus(true);
					if (next == null) {
						int startOffset = mFinanceOffset;
						List<Finance> loadFinances;
						int rawCount;
						// Example: from offset 0, a query at 10 that returns 10 rows, none kept by
						// getLocationFinances, moves on to 20. If 20 returns no rows the loop
						// ends, the offset goes back to 0 and the button is disabled.
						do {
							mFinanceOffset += 10;
							loadFinances = mFinanceProvider
									._queryFinances(10, mFinanceOffset);
							rawCount = loadFinances.size();
							loadFinances = FinanceUtil
									.getLocationFinances(loadFinances);
						} while (loadFinances.size() == 0 && rawCount != 0);
						if (loadFinances.size() != 0) {
							// Focus is cleared before the lists are emptied, which hides the old
							// tip. The old overlay is then swapped for one built on the new page;
							// it needs the focus listener set again before item 0 is focused.
							mFinanceOverlay.setFocus(null);
							mUserFinances.clear();
							mFinanceOverlay.clear();
							for (Finance finance : loadFinances) {
								UserFinance uf = new UserFinance();
								uf.setFinance(finance);
								uf.setUser(GetcaiApplication.getUserForPre());
								mUserFinances.add(uf);
							}

							overlays.remove(mFinanceOverlay);
							mFinanceOverlay = new FinanceItemizedOverlay(icon,
									mUserFinances,
									SelfMapFinanceActivity.this, true);
							overlays.add(mFinanceOverlay);
							mFinanceOverlay
									.setOnFocusChangeListener(mOnFocusChangeListener);
							mFinanceOverlay
									.setFocus((FinanceOverlayItem) mFinanceOverlay
											.getItem(0));
						} else {
							mFinanceOffset = startOffset;
							mToast.setText(getString(R.string.no_more))
									.Show(Toast.LENGTH_LONG);
							v.setEnabled(false);
						}
					} else {
						mFinanceOverlay.setFocus(next);
					}
				}
			}
		}
	};

	/**
	 * Moves focus to the previous record; before the first record of a page it steps the offset
	 * back 10 rows and loads that page.
	 */
	private View.OnClickListener OnClickMovePre = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mNextButton.setEnabled(true);
			mPreButton.setEnabled(true);

			if (mToast != null)
				mToast.Cancel();

			if (mFinanceOverlay != null) {
				if (mFinanceOverlay.getFocus() == null
						&& mFinanceOverlay.size() != 0) {
					mFinanceOverlay.setFocus((FinanceOverlayItem) mFinanceOverlay
							.getItem(0));
					if (mFinanceOverlay.getLastFocusedIndex() != -1) {
						mFinanceOverlay
								.setFocus((FinanceOverlayItem) mFinanceOverlay
										.getItem(mFinanceOverlay
												.getLastFocusedIndex()));
					}
				} else {
					if (mFinanceOverlay.getFocus() != null) {
						oldCenter = (((FinanceOverlayItem) mFinanceOverlay
								.getFocus())).getPoint();
					}
					FinanceOverlayItem pre = (FinanceOverlayItem) mFinanceOverlay.nextFocus(false);
					if (pre == null) {
						// Example: at offset 0 the step gives -10, so the offset is put back to 0,
						// the no-more toast is shown and the button is disabled.
						mFinanceOffset -= 10;
						if (mFinanceOffset < 0) {
							mFinanceOffset += 10;
							mToast.setText(getString(R.string.no_more))
									.Show(Toast.LENGTH_LONG);
							v.setEnabled(false);
						} else {
							List<Finance> loadFinances = mFinanceProvider
									._queryFinances(10, mFinanceOffset);
							loadFinances = FinanceUtil
									.getLocationFinances(loadFinances);
							if (loadFinances.size() != 0) {
								// This branch refills the existing overlay item by item. It then
								// focuses the last item, so moving backward continues from the end
								// of the earlier page.
								mFinanceOverlay.setFocus(null);
								mUserFinances.clear();
								mFinanceOverlay.clear();
								for (Finance finance : loadFinances) {
									UserFinance uf = new UserFinance();
									uf.setFinance(finance);
									uf.setUser(GetcaiApplication.getUserForPre());
									mUserFinances.add(uf);
									mFinanceOverlay
											.addOverlay(new FinanceOverlayItem(
													uf,
													SelfMapFinanceActivity.this, true));
								}
								mFinanceOverlay
										.setFocus((FinanceOverlayItem) mFinanceOverlay
												.getItem(mFinanceOverlay.size() - 1));
							} else {
								// A page with no records to show restores the offset and disables
								// the button, without searching further back.
								mFinanceOffset += 10;
								mToast.setText(getString(R.string.no_more))
										.Show(Toast.LENGTH_LONG);
								v.setEnabled(false);
							}
						}
					} else {
						mFinanceOverlay.setFocus(pre);
					}
				}
			}
		}
	};

	/**
	 * After each step the zoom handlers re-check the same bounds as the layout listener.
	 */
	View.OnClickListener onClickZoomUp = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mMapCtrl.zoomIn();
			mZoomUpButton.setEnabled(mapView.getZoomLevel() < mMaxZoomLevel);
			mZoomDownButton.setEnabled(mapView.getZoomLevel() > 1);
		}
	};

	View.OnClickListener onClickZoomDown = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mMapCtrl.zoomOut();
			mZoomUpButton.setEnabled(mapView.getZoomLevel() < mMaxZoomLevel);
			mZoomDownButton.setEnabled(mapView.getZoomLevel() > 1);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes this activity directly; other keys go to the map activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Cancels any toast and stops the shared map manager before the activity is torn down.
	 */
	@Override
	protected void onDestroy() {
		if (mToast != null) {
			mToast.Cancel();
		}
		GetcaiApplication.BaiduMapManager.stop();
		mapView.destroyDrawingCache();
		super.onDestroy();
	}

	/**
	 * Stops the map manager and location updates while the activity is hidden; onResume starts
	 * both again.
	 */
	@Override
	protected void onPause() {
		if (mToast != null) {
			mToast.Cancel();
		}
		mapView.destroyDrawingCache();
		mMyLocationOverlay.disableMyLocation();
		GetcaiApplication.BaiduMapManager.stop();
		super.onPause();
	}

	@Override
	protected void onResume() {
		GetcaiApplication.BaiduMapManager.start();
		mMyLocationOverlay.enableMyLocation();
		super.onResume();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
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

	/**
	 * Counts down-presses, and every second press resets the counters whether or not it zooms.
	 * Example: presses at 1000 and 1500 ms give 500 < 700 and zoom in on the pressed point;
	 * presses at 1000 and 2000 ms do nothing, and the third press starts a new pair.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// two taps within 700 ms: center on the tapped point and zoom in
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			count++;
			if (count == 1) {
				firClick = System.currentTimeMillis();
			} else if (count == 2) {
				secClick = System.currentTimeMillis();
				if (secClick - firClick < 700) {
					Projection projection = mapView.getProjection();
					GeoPoint p = projection.fromPixels((int) event.getX(),
							(int) event.getY());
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
