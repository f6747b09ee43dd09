/*
 * Shows the user's own finance records as markers on a Baidu map, ten records at a time, with a
 * tip bubble for the focused record. onCreate loads the first page into mPiCommonInfos, and the
 * global layout listener builds the marker overlay from that list on the first layout pass. Next
 * and previous buttons move focus through the overlay; at either end they load the neighbouring
 * page and rebuild the markers. Focus changes feed a shared listener that fills the tip, recentres
 * the map and may reset the zoom.
 */
package com.drarivex.android.map.baidu;

import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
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
import com.drarivex.android.PicDetailActivity;
import com.drarivex.android.R;
import com.drarivex.android.db.FinanceCategoryProvider;
import com.drarivex.android.db.FinanceProvider;
import com.drarivex.android.map.google.GoogleMapUtil;
import com.drarivex.android.ui.base.PiAvatarImageView;
import com.drarivex.android.ui.listener.BackClickListener;
import com.drarivex.android.util.CustomToast;
import com.drarivex.android.util.FinanceUtil;
import com.pi.common.PiApplication;
import com.drarivex.android.model.Finance;
import com.pi.common.model.PiCommonInfo;
import com.pi.common.model.PiUser;
import com.pi.common.preference.AppSharedPreference;
import com.drarivex.android.util.DateTimeUtil;
import com.pi.common.util.DisplayImagaUtil;
import com.pi.common.util.MapUtil;
import com.drarivex.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The map manager lives in a static field on GetcaiApplication and is shared with other screens;
 * this activity creates it if needed and starts and stops it with its own lifecycle.
 */
public class SelfMapFinanceBaiduActivity extends MapActivity {

	/**
	 * Replaced by a new overlay each time the next button loads another page, so handlers always
	 * read it through the field.
	 */
	private FinanceItemizedOverlay mFinanceOverlay;
	private MapView mapView;
	private MapController mMapCtrl;

	private PiAvatarImageView mAvater;

	private SQLiteOpenHelper getcaiDbHelper;
	private FinanceProvider mFinanceProvider;
	private FinanceCategoryProvider mFinanceCategoryProvider;
	private List<Finance> mFinances;

	private LayoutInflater mInflater;

	private MyLocationOverlay mMyLocationOverlay;

	private View mNextButton;
	private View mPreButton;

	private View mZoomUpButton;
	private View mZoomDownButton;

	/**
	 * Holds the records of the current page only; the overlay is built over this same list, which
	 * is cleared and refilled in place when paging.
	 */
	private List<PiCommonInfo> mPiCommonInfos;

	private View mTip;

	private CustomToast mToast;

	/**
	 * Last focused marker point, or the map centre before the first focus; the focus listener
	 * reads it to decide whether to reset the zoom.
	 */
	private GeoPoint oldCenter;

	private List<Overlay> overlays;

	private Drawable icon;

	/**
	 * Offset of the current page in the finance query, kept in steps of 10 and never below 0.
	 */
	private int mFinanceOffset = 0;

	private int mMaxZoomLevel;

	/**
	 * Runs on every layout of the map view; the one-time setup waits for this because it needs
	 * laid-out views and the page that onCreate has already loaded.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mOnMapDraw = new ViewTreeObserver.OnGlobalLayoutListener() {

		private boolean mMapFirstDraw = true;

		@Override
		public void onGlobalLayout() {
			if (mMapFirstDraw) {
				findViewById(R.id.discard).setOnClickListener(
						new BackClickListener());

				mAvater = (PiAvatarImageView) findViewById(R.id.iv_avatar);

				mNextButton = findViewById(R.id.iv_map_next);
				mPreButton = findViewById(R.id.iv_map_prev);
				mNextButton.setOnClickListener(OnClickMoveNext);
				mPreButton.setOnClickListener(OnClickMovePre);

				mZoomUpButton = findViewById(R.id.iv_map_zoom_up);
				mZoomDownButton = findViewById(R.id.iv_map_zoom_down);

				mZoomUpButton.setOnClickListener(onClickZoomUp);
				mZoomDownButton.setOnClickListener(onClickZoomDown);

				// The tip is attached to the map at the user's location, anchored at its bottom
				// centre, and stays hidden until a marker gets focus.
				mapView.addView(mTip, new MapView.LayoutParams(
						MapView.LayoutParams.WRAP_CONTENT,
						MapView.LayoutParams.WRAP_CONTENT, mMyLocationOverlay
								.getMyLocation(),
						MapView.LayoutParams.BOTTOM_CENTER));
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

				if (mPiCommonInfos.size() > 0) {
					mFinanceOverlay = new FinanceItemizedOverlay(icon,
							mPiCommonInfos, SelfMapFinanceBaiduActivity.this,
							true);
					if (overlays != null)
						overlays.add(mFinanceOverlay);
					mFinanceOverlay
							.setOnFocusChangeListener(mOnFocusChangeListener);
					// Storing the centre before the first focus keeps the focus listener from
					// taking its null branch, which would reset the zoom.
					oldCenter = mapView.getMapCenter();
					mFinanceOverlay.setFocus((FinanceOverlayItem) mFinanceOverlay
							.getItem(0));
				} else {
					// With no records, both paging buttons are disabled and a message is shown
					// instead.
					mNextButton.setEnabled(false);
					mPreButton.setEnabled(false);
					mToast.setText(getString(R.string.message_no_finance))
							.Show(1);
				}

				mAvater.setUser((PiUser) AppSharedPreference.getInstance()
						.getMyUser());

				mMaxZoomLevel = mapView.getMaxZoomLevel();

				mMapFirstDraw = false;
			}

			// Recomputed on every layout pass so the zoom buttons match the current level,
			// including after pinch or double-tap zooms.
			mZoomUpButton.setEnabled(mapView.getZoomLevel() < mMaxZoomLevel);
			mZoomDownButton.setEnabled(mapView.getZoomLevel() > 1);

			mapView.preLoad();
		}

	};

	/**
	 * Whether the previously focused record was in China, starting as true; the zoom is reset only
	 * when this changes between two focuses.
	 */
	private boolean inChina = true;

	private ItemizedOverlay.OnFocusChangeListener mOnFocusChangeListener = new ItemizedOverlay.OnFocusChangeListener() {

		@Override
		public void onFocusChanged(ItemizedOverlay overlay,
				OverlayItem newFocus) {
			// A null focus, for example when a handler clears focus before swapping pages, hides
			// the tip.
			if (newFocus == null) {
				mTip.setVisibility(View.GONE);
			} else {
				FinanceOverlayItem item = (FinanceOverlayItem) newFocus;
				showMapTip(item);
				mTip.setVisibility(View.VISIBLE);

				if (mFinanceOverlay.getFocus() != null) {

					if (oldCenter == null) {
						mMapCtrl.setZoom(GoogleMapUtil
								.getBaiduZoomLevel(mapView.getMaxZoomLevel()));
						oldCenter = mMyLocationOverlay.getMyLocation();
					}

					// When the stored centre sits at latitude and longitude zero, the zoom is set
					// with getGoogleZoomLevel instead.
					if (oldCenter.getLatitudeE6() == 0
							&& oldCenter.getLongitudeE6() == 0) {
						mMapCtrl.setZoom(GoogleMapUtil
								.getGoogleZoomLevel(mapView.getMaxZoomLevel()));
					}

					mMapCtrl.animateTo(((FinanceOverlayItem) mFinanceOverlay
							.getFocus()).getPoint());

					PiCommonInfo piCommonInfo = item.getPiCommonInfo();

					double lon = piCommonInfo.getLon();
					double lat = piCommonInfo.getLat();

					// A finance with a shop uses the shop's coordinates, not the record's own, for
					// the China test.
					if (piCommonInfo instanceof Finance) {
						Finance finance = (Finance) piCommonInfo;
						if (finance.getShop() != null) {
							lon = finance.getShop().getShopLon();
							lat = finance.getShop().getShopLat();
						}
					}

					if (MapUtil.isInChina(lon, lat) != inChina) {
						mMapCtrl.setZoom(GoogleMapUtil.getBaiduZoomLevel(
								mapView.getMaxZoomLevel(), lon, lat));
					}
					inChina = MapUtil.isInChina(lon, lat);
				}

			}
		}
	};

	private View.OnClickListener tipOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Opens the detail screen for the focused record, passing it as the
			// "picommon_pass_value" extra.
			if (mFinanceOverlay.getFocus() != null) {
				FinanceOverlayItem item = (FinanceOverlayItem) mFinanceOverlay
						.getFocus();
				PiCommonInfo piCommonInfo = item.getPiCommonInfo();
				if (piCommonInfo != null) {
					Intent intent = new Intent(
							SelfMapFinanceBaiduActivity.this,
							PicDetailActivity.class);
					intent.putExtra("picommon_pass_value", piCommonInfo);
					startActivity(intent);
				}
			}
		}
	};

	private View.OnClickListener OnClickMoveNext = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Both buttons are re-enabled on every press, so a button disabled at the end of the
			// data works again once the user moves the other way.
			mNextButton.setEnabled(true);
			mPreButton.setEnabled(true);
			if (mToast != null) {
				mToast.Cancel();
			}
			if (mFinanceOverlay != null) {
				// With no focus but some markers, focus goes back to the last focused marker, or
				// to the first one when getLastFocusedIndex returns -1.
				if (mFinanceOverlay.getFocus() == null
						&& mFinanceOverlay.size() != 0) {
					if (mFinanceOverlay.getLastFocusedIndex() == -1) {
						mFinanceOverlay
								.setFocus((FinanceOverlayItem) mFinanceOverlay
										.getItem(0));
					} else {
						mFinanceOverlay
								.setFocus((FinanceOverlayItem) mFinanceOverlay
										.getItem(mFinanceOverlay
												.getLastFocusedIndex()));
					}
				} else {

					if (mFinanceOverlay.getFocus() != null) {
						oldCenter = ((FinanceOverlayItem) mFinanceOverlay
								.getFocus()).getPoint();
					}

					// Remembering the current point first gives the focus listener the previous
					// centre; nextFocus(true) returns null past the last marker.
					FinanceOverlayItem next = (FinanceOverlayItem) mFinanceOverlay
							.nextFocus(true);

					if (next == null) {
						int startOffset = mFinanceOffset;
						List<Finance> finances;
						int fetched;
						// Pages are skipped while FinanceUtil.getLocationFinances returns nothing
						// for a non-empty raw page. Example: from offset 0, if page 10 yields
						// nothing and page 20 is empty, the loop stops at 20 and the offset is
						// restored to 0.
						do {
							mFinanceOffset += 10;
							List<Finance> page = mFinanceProvider
									._queryFinances(10, mFinanceOffset);
							fetched = page.size();
							finances = FinanceUtil.getLocationFinances(page);
						} while (finances.size() == 0 && fetched != 0);
						if (finances.size() != 0) {
							// Clearing focus first hides the tip through the focus listener before
							// the items and the shared list are emptied.
							mFinanceOverlay.setFocus(null);
							mPiCommonInfos.clear();
							mFinanceOverlay.clear();
							for (Finance finance : finances) {
								finance.setUser((PiUser) AppSharedPreference
										.getInstance().getMyUser());
								mPiCommonInfos.add(finance);
							}
							// The old overlay is taken off the map and a new one is built over the
							// refilled list, then focus goes to its first marker.
							if (overlays != null)
								overlays.remove(mFinanceOverlay);
							mFinanceOverlay = new FinanceItemizedOverlay(
									icon,
									mPiCommonInfos,
									SelfMapFinanceBaiduActivity.this, true);
							if (overlays != null)
								overlays.add(mFinanceOverlay);
							mFinanceOverlay
									.setOnFocusChangeListener(mOnFocusChangeListener);
							mFinanceOverlay
									.setFocus((FinanceOverlayItem) mFinanceOverlay
											.getItem(0));
						} else {
							mFinanceOffset = startOffset;
							mToast.setText(getString(R.string.no_more)).Show(1);
							// Disables only the pressed button, here the next button.
							v.setEnabled(false);
						}
					} else {
						mFinanceOverlay.setFocus(next);
					}
				}
			}

		}
	};

	private View.OnClickListener OnClickMovePre = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mNextButton.setEnabled(true);
			mPreButton.setEnabled(true);
			if (mToast != null) {
				mToast.Cancel();
			}
			if (mFinanceOverlay != null) {
				if (mFinanceOverlay.getFocus() == null
						&& mFinanceOverlay.size() != 0) {
					if (mFinanceOverlay.getLastFocusedIndex() == -1) {
						mFinanceOverlay
								.setFocus((FinanceOverlayItem) mFinanceOverlay
										.getItem(0));
					} else {
						mFinanceOverlay
								.setFocus((FinanceOverlayItem) mFinanceOverlay
										.getItem(mFinanceOverlay
												.getLastFocusedIndex()));
					}
				} else {

					if (mFinanceOverlay.getFocus() != null) {
						oldCenter = ((FinanceOverlayItem) mFinanceOverlay
								.getFocus()).getPoint();
					}

					FinanceOverlayItem next = (FinanceOverlayItem) mFinanceOverlay
							.nextFocus(false);

					if (next == null) {
						// Steps back one page. Example: offset 10 becomes 0 and page 0 is loaded;
						// offset 0 would become -10, so it is restored and the button is disabled.
						mFinanceOffset -= 10;
						if (mFinanceOffset < 0) {
							mFinanceOffset += 10;
							mToast.setText(getString(R.string.no_more)).Show(1);
							v.setEnabled(false);
						} else {
							// Unlike the next button, only one page is tried, and the existing
							// overlay is refilled through addOverlay instead of being rebuilt.
							List<Finance> finances = FinanceUtil
									.getLocationFinances(mFinanceProvider
											._queryFinances(10, mFinanceOffset));
							if (finances.size() != 0) {
								mFinanceOverlay.setFocus(null);
								mPiCommonInfos.clear();
								mFinanceOverlay.clear();
								for (Finance finance : finances) {
									finance.setUser((PiUser) AppSharedPreference
											.getInstance().getMyUser());
									mPiCommonInfos.add(finance);
									mFinanceOverlay
											.addOverlay(new FinanceOverlayItem(
													finance,
													SelfMapFinanceBaiduActivity.this,
													true));
								}
								// Focus lands on the last marker of the earlier page, so moving
								// back continues from that page's end.
								mFinanceOverlay
										.setFocus((FinanceOverlayItem) mFinanceOverlay
												.getItem(mFinanceOverlay
														.size() - 1));
							} else {
								// An empty result undoes the step back so the offset still points
								// at the page on screen.
								mFinanceOffset += 10;
								mToast.setText(getString(R.string.no_more))
										.Show(1);
								v.setEnabled(false);
							}
						}
					} else {
						mFinanceOverlay.setFocus(next);
					}

				}
			}

		}
	};

	/**
	 * The buttons are re-evaluated right after zooming so the one at a limit is disabled without
	 * waiting for a layout pass.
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

	private View.OnTouchListener mapTouch = new View.OnTouchListener() {
		// A double tap converts the tap point to a map coordinate, centres there and zooms in one
		// level.
		private GestureDetector gd = new GestureDetector(PiApplication.mContext,
				new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						Projection projection = mapView.getProjection();
						if (projection != null) {
							GeoPoint gp = projection.fromPixels((int) e.getX(),
									(int) e.getY());
							if (gp != null) {
								mMapCtrl.animateTo(gp);
								mMapCtrl.zoomIn();
							}
						}
						return false;
					}
				});

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			gd.onTouchEvent(event);
			// Returning false leaves the event to the map view, so normal dragging and tapping
			// still work alongside the detector.
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.activity_in_right,
				R.anim.activity_out_left);
		setContentView(R.layout.map_finance_activity);

		// The manager is created and initialised once with the API key, then started before
		// initMapActivity hands it to the map.
		if (GetcaiApplication.BaiduMapManager == null) {
			GetcaiApplication.BaiduMapManager = new BMapManager(
					getApplicationContext());
			GetcaiApplication.BaiduMapManager.init(
					getString(R.string.baidu_map_api_key),
					GetcaiApplication.myGeneralListener);
		}

		GetcaiApplication.BaiduMapManager.start();

		super.initMapActivity(GetcaiApplication.BaiduMapManager);

		mPiCommonInfos = new ArrayList<PiCommonInfo>();

		getcaiDbHelper = PiApplication.piApplication.getDbHelper();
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

		// The location overlay is added before any finance overlay, so finance markers are drawn
		// above it.
		mMyLocationOverlay = new MyLocationOverlay(this, mapView);
		mMyLocationOverlay.enableMyLocation();

		if (overlays != null)
			overlays.add(mMyLocationOverlay);

		// 显示默认缩放级别
		mMapCtrl.setZoom(GoogleMapUtil.getBaiduZoomLevel(mapView
				.getMaxZoomLevel()));

		mapView.getViewTreeObserver().addOnGlobalLayoutListener(mOnMapDraw);

		// The first page is loaded here, before the first layout pass, because the layout listener
		// builds the overlay from mPiCommonInfos.
		mFinances = mFinanceProvider._queryFinances(10, mFinanceOffset);

		for (Finance finance : mFinances) {
			finance.setUser((PiUser) AppSharedPreference.getInstance()
					.getMyUser());
			mPiCommonInfos.add(finance);
		}

		// The list is replaced by the helper's result, and this new list is the one the overlay
		// and paging handlers share.
		mPiCommonInfos = FinanceUtil.getLocationUserFinances(mPiCommonInfos);

		mapView.setOnTouchListener(mapTouch);

		// 访问页面记录+7
		GetcaiApplication.visitActivity += "7" + ",";

	}

	/**
	 * Fills the tip views from a finance record and moves the tip to the item's point; records of
	 * other types only move the tip.
	 */
	private void showMapTip(FinanceOverlayItem item) {

		TextView tvTime = (TextView) findViewById(R.id.tv_map_tip_time);
		TextView tvCategory = (TextView) findViewById(R.id.tv_map_tip_category);
		TextView tvClass = (TextView) findViewById(R.id.tv_map_tip_class);
		TextView tvAmt = (TextView) findViewById(R.id.tv_map_tip_amt);
		TextView tvUserName = (TextView) findViewById(R.id.tv_map_tip_username);
		TextView tvShop = (TextView) findViewById(R.id.tv_map_tip_shop);

		MapView.LayoutParams lp = (MapView.LayoutParams) mTip.getLayoutParams();
		lp.point = item.getPoint();
		// Raises the tip above the marker; a 40-pixel-high item gives y = -30.
		lp.y = -item.getHeight() + 10;
		mTip.setLayoutParams(lp);

		mTip.bringToFront();

		ImageView ivAvater = (ImageView) findViewById(R.id.iv_map_tip_avatar);

		PiCommonInfo piCommonInfo = item.getPiCommonInfo();

		if (piCommonInfo instanceof Finance) {

			Finance finance = (Finance) piCommonInfo;

			PiUser piUser = piCommonInfo.getUser();

			// The category name comes from a database lookup by the finance's category id each
			// time a marker is focused.
			String financeCategoryName = mFinanceCategoryProvider
					.queryFinanceCategory(finance.getFinanceCategoryId())
					.getFinanceCategoryName();
			String financeClass = getString(R.string.outgoing);
			tvAmt.setTextColor(getResources().getColor(R.color.outgoing_text));
			// A finance class of 1 is shown as incoming with the incoming colour; any other value
			// stays outgoing.
			if (finance.getFinanceClass() == 1) {
				financeClass = getString(R.string.incoming);
				tvAmt.setTextColor(getResources().getColor(
						R.color.incoming_text));
			}

			tvTime.setText(DateTimeUtil.getRelativeDate(
					GetcaiApplication.mContext, finance.getTime()));
			tvCategory.setText(financeCategoryName);
			tvClass.setText(financeClass);
			tvAmt.setText(StringUtil.formatDoubleToMoneyString(finance
					.getFinanceAmt()));
			tvUserName.setText(piUser.getUserName());

			if (finance.getShop() != null
					&& !StringUtil.isEmpty(finance.getShop().getShopName())) {
				tvShop.setText(finance.getShop().getShopName());
			} else {
				// Cleared explicitly because the tip view is reused and would otherwise keep the
				// previous record's shop name.
				tvShop.setText("");
			}

			DisplayImagaUtil.showSmallAvatar(ivAvater, piUser);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed through finish so the reverse slide animation set there is applied.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	@Override
	protected void onDestroy() {
		if (mToast != null) {
			mToast.Cancel();
		}

		if (GetcaiApplication.BaiduMapManager != null)
			GetcaiApplication.BaiduMapManager.stop();

		mapView.destroyDrawingCache();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (mToast != null) {
			mToast.Cancel();
		}

		mapView.destroyDrawingCache();
		mMyLocationOverlay.disableMyLocation();

		if (GetcaiApplication.BaiduMapManager != null)
			GetcaiApplication.BaiduMapManager.stop();

		super.onPause();
	}

	@Override
	protected void onResume() {
		// The manager is recreated here if the static field was cleared while this screen was in
		// the background.
		if (GetcaiApplication.BaiduMapManager != null)
			GetcaiApplication.BaiduMapManager.start();
		else {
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
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onNewIntent(Intent newIntent) {
		if (mToast != null) {
			mToast.Cancel();
		}
		super.onNewIntent(newIntent);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// A pending toast is cancelled whenever the window loses focus, as in onPause and
		// onNewIntent.
		if (!hasFocus) {
			mToast.Cancel();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_in_left,
				R.anim.activity_out_right);
	}

}
