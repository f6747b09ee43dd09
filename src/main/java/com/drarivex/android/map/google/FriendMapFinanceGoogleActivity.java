/*
 * Shows one user's finance records as pins on a Google map, one page of up to 20 at a time, and
 * steps a focused pin forward or back through them. onCreate sets up the map, the location overlay
 * and the starting page from the intent offset. The first layout pass wires the buttons and starts
 * the first background fetch. Results reach getFriendFinancesHandler, which rebuilds the pin
 * overlay and sets focus; a focus change then moves the tip view and centres the map. Click
 * handlers and the handler share the page number, the direction flag and the overlay, so an empty
 * or failed fetch undoes the page step it followed.
 */
package com.drarivex.android.map.google;

import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.PicDetailActivity;
import com.drarivex.android.R;
import com.drarivex.android.db.FinanceCategoryProvider;
import com.drarivex.android.runnable.GetFriendFinancesRunnable;
import com.drarivex.android.ui.base.PiAvatarImageView;
import com.drarivex.android.ui.listener.BackClickListener;
import com.drarivex.android.util.CustomToast;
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
import com.drarivex.android.model.Finance;
import com.pi.common.model.PiCommonInfo;
import com.pi.common.model.PiUser;
import com.drarivex.android.util.DateTimeUtil;
import com.pi.common.util.DisplayImagaUtil;
import com.drarivex.android.util.StringUtil;
import com.pi.common.util.ThreadPoolUtil;

import java.util.ArrayList;
import java.util.List;

public class FriendMapFinanceGoogleActivity extends MapActivity {

	/** 位置信息起始偏移位置 */
	private int mFinanceOffset = 0;

	/** 当前页内偏移 */
	private int mPageOffset = 0;
	/** 当前第x页 */
	private int mPageNum = 1;

	/** 前进或后退|功能标志 */
	private boolean mForwards;

	/**
	 * Read from the intent extras; its id selects whose finances are fetched, and it is attached
	 * to every loaded record so the tip can show a user name.
	 */
	private PiUser mUser;

	private MyLocationOverlay mMyLocationOverlay;

	/**
	 * Stays null until the first non-empty page arrives; the click and error handlers treat null
	 * as "no page shown yet".
	 */
	private FinanceItemizedOverlay mFinanceOverlay;

	private List<Overlay> overlays;

	private SQLiteOpenHelper getcaiDbHelper;
	private FinanceCategoryProvider mFinanceCategoryProvider;

	private MapView mapView;
	private MapController mMapCtrl;
	private Bundle extras;
	private CustomToast mToast;
	private View pbLoading;

	private View mTip;
	private List<PiCommonInfo> mPiCommonInfos;

	private PiAvatarImageView mAvater;
	private Drawable icon;
	private View mNextButton;
	private View mPreButton;
	/**
	 * Set to the map centre when the overlay is first built and to the focused pin before each
	 * step; the focus listener applies its zoom only while this is still null.
	 */
	private GeoPoint oldCenter;
	private View mZoomDownButton;
	private View mZoomUpButton;
	/**
	 * Read once on the first layout and used as the upper bound that enables the zoom-in button.
	 */
	private int mMaxZoomLevel;
	private LayoutInflater mInflater;

	/**
	 * Runs on every global layout, but the one-time setup waits for the first pass so the map has
	 * a width for placing the loading indicator.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mOnMapDraw = new ViewTreeObserver.OnGlobalLayoutListener() {

		private boolean mMapFirstDraw = true;

		@Override
		public void onGlobalLayout() {
			if (mMapFirstDraw) {
				findViewById(R.id.discard).setOnClickListener(new BackClickListener());
				// The loading indicator is 40 by 40 pixels, placed 10 pixels in from the right
				// edge and 10 from the top of the map.
				mapView.addView(pbLoading, new MapView.LayoutParams(40, 40, mapView.getWidth() - 10, 10, 5));

				mAvater = (PiAvatarImageView) findViewById(R.id.iv_avatar);

				mNextButton = findViewById(R.id.iv_map_next);
				mPreButton = findViewById(R.id.iv_map_prev);

				mNextButton.setOnClickListener(OnClickMoveNext);
				mPreButton.setOnClickListener(OnClickMovePre);

				mZoomUpButton = findViewById(R.id.iv_map_zoom_up);
				mZoomDownButton = findViewById(R.id.iv_map_zoom_down);

				mZoomUpButton.setOnClickListener(onClickZoomUp);
				mZoomDownButton.setOnClickListener(onClickZoomDown);

				// The tip is anchored at the current location at first and stays hidden;
				// showMapTip moves it onto a pin once one gains focus.
				mapView.addView(mTip, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, mMyLocationOverlay
						.getMyLocation(), MapView.LayoutParams.BOTTOM_CENTER));

				mTip.setVisibility(View.GONE);

				mTip.setOnClickListener(tipOnClick);

				mAvater.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mMyLocationOverlay.getMyLocation() != null)
							mMapCtrl.animateTo(mMyLocationOverlay.getMyLocation());
					}
				});

				icon = getResources().getDrawable(R.drawable.finance_category_none);

				// The first fetch asks for the page worked out in onCreate, so a starting offset
				// of 45 requests page 3.
				GetFriendFinancesRunnable mGetFriendFinancesRunnable = new GetFriendFinancesRunnable(mUser.getUserId(), mPageNum);
				mForwards = true;
				mGetFriendFinancesRunnable.setHandler(getFriendFinancesHandler);
				ThreadPoolUtil.getInstance().runTask(mGetFriendFinancesRunnable);

				mAvater.setUser(mUser);

				mMaxZoomLevel = mapView.getMaxZoomLevel();

				mMapFirstDraw = false;
			}
			// Zoom buttons are re-checked on every layout: zoom-in is enabled below the maximum
			// level, zoom-out above level 1.
			mZoomUpButton.setEnabled(mapView.getZoomLevel() < mMaxZoomLevel);
			mZoomDownButton.setEnabled(mapView.getZoomLevel() > 1);

			mapView.preLoad();
		}
	};

	/**
	 * A null focus hides the tip; otherwise the tip is filled and shown, the zoom from
	 * GoogleMapUtil is applied once (while oldCenter is null), and the map animates to the focused
	 * pin.
	 */
	private ItemizedOverlay.OnFocusChangeListener mOnFocusChangeListener = new ItemizedOverlay.OnFocusChangeListener() {
		public void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus) {
			if (newFocus == null) {// 失去焦点
				mTip.setVisibility(View.GONE);
			} else {
				FinanceOverlayItem financeOverlayItem = (FinanceOverlayItem) newFocus;
				showMapTip(financeOverlayItem);

				mTip.setVisibility(View.VISIBLE);

				if (mFinanceOverlay.getFocus() != null) {

					if (oldCenter == null) {
						mMapCtrl.setZoom(GoogleMapUtil.getGoogleZoomLevel(mapView.getMaxZoomLevel()));
						oldCenter = mMyLocationOverlay.getMyLocation();
					}

					mMapCtrl.animateTo(((FinanceOverlayItem) mFinanceOverlay.getFocus()).getPoint());
				}
			}
		}
	};

	/**
	 * Opens the detail screen for the focused pin, passing its record under "picommon_pass_value";
	 * nothing happens when no pin has focus.
	 */
	private View.OnClickListener tipOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			if (mFinanceOverlay.getFocus() != null) {
				PiCommonInfo piCommonInfo = ((FinanceOverlayItem) mFinanceOverlay.getFocus()).getPiCommonInfo();
				if (piCommonInfo != null) {
					Intent mIntent = new Intent(FriendMapFinanceGoogleActivity.this, PicDetailActivity.class);
					mIntent.putExtra("picommon_pass_value", piCommonInfo);
					startActivity(mIntent);
				}
			}
		}
	};

	/**
	 * The fetch task reports through this handler: what 0 means loading started, 1 carries a List
	 * of Finance in obj, 3 is a network error; other codes are ignored.
	 */
	private Handler getFriendFinancesHandler = new Handler() {

		private Toast mLoadingToast;

		public void dispatchMessage(Message msg) {
			switch (msg.what) {

			// Both paging buttons stay disabled while a request is in flight, so only one fetch
			// runs at a time.
			case 0: {
				pbLoading.setVisibility(View.VISIBLE);
				mLoadingToast = Toast.makeText(FriendMapFinanceGoogleActivity.this, getString(R.string.fetch_from_net), Toast.LENGTH_SHORT);
				mLoadingToast.show();
				mPreButton.setEnabled(false);
				mNextButton.setEnabled(false);

				break;
			}
			case 1: {
				if (mLoadingToast != null)
					mLoadingToast.cancel();
				pbLoading.setVisibility(View.GONE);

				@SuppressWarnings("unchecked")
				List<Finance> finances = (List<Finance>) msg.obj;

				// The shared list is refilled with the new page, and each record gets mUser so
				// showMapTip can read a user name from it.
				mPiCommonInfos.clear();
				for (Finance finance : finances) {
					finance.setUser(mUser);
					mPiCommonInfos.add(finance);
				}

				if (mPiCommonInfos.size() > 0) {

					if (mFinanceOverlay != null) {
						// Focus is set on the old first pin before the overlay is cleared, and the
						// new pins are then added in the list's order.
						mFinanceOverlay.setFocus((FinanceOverlayItem) mFinanceOverlay.getItem(0));
						mFinanceOverlay.clear();
						for (PiCommonInfo piCommonInfo : mPiCommonInfos) {
							mFinanceOverlay.addOverlay(new FinanceOverlayItem(piCommonInfo, FriendMapFinanceGoogleActivity.this, true));
						}

						// Going forward focuses the new page's first pin and going back focuses
						// its last, so stepping back from page 3 lands on the final pin of page 2.
						if (mForwards) {
							mFinanceOverlay.setFocus((FinanceOverlayItem) mFinanceOverlay.getItem(0));
						} else {
							mFinanceOverlay.setFocus((FinanceOverlayItem) mFinanceOverlay.getItem(mFinanceOverlay.size() - 1));
						}
					} else {
						// The first non-empty page builds the overlay, adds it to the map's live
						// overlay list and attaches the focus listener before any focus is set.
						mFinanceOverlay = new FinanceItemizedOverlay(icon, mPiCommonInfos, FriendMapFinanceGoogleActivity.this, true);

						overlays.add(mFinanceOverlay);

						mFinanceOverlay.setOnFocusChangeListener(mOnFocusChangeListener);

						oldCenter = mapView.getMapCenter();
						// Focuses the pin the caller started from; an offset of 45 gives page 3
						// and in-page index 5.
						mFinanceOverlay.setFocus((FinanceOverlayItem) mFinanceOverlay.getItem(mPageOffset));
					}

					mPreButton.setEnabled(true);
					mNextButton.setEnabled(true);
				} else {
					mPreButton.setEnabled(true);
					mNextButton.setEnabled(true);

					// An empty page undoes the step that asked for it and disables the button for
					// that direction: with mPageNum stepped from 4 to 5, it returns to 4 and Next
					// is disabled.
					if (mForwards) {
						mNextButton.setEnabled(false);
						mPageNum--;
					} else {
						mPreButton.setEnabled(false);
						mPageNum++;
					}

					mToast.setText(getString(R.string.no_more)).Show(1);
				}

				break;
			}
			case 3: {
				if (mLoadingToast != null)
					mLoadingToast.cancel();
				pbLoading.setVisibility(View.GONE);
				mLoadingToast = Toast.makeText(FriendMapFinanceGoogleActivity.this, getString(R.string.network_or_connection_error), Toast.LENGTH_SHORT);
				mLoadingToast.show();

				// On error the page number step taken before a paging request is undone, so the
				// next click asks for the same page again. The first request takes no step.
				if (mFinanceOverlay == null) {
					// nothing to undo
				} else if (mForwards) {
					mPageNum--;
				} else {
					mPageNum++;
				}

				mPreButton.setEnabled(true);
				mNextButton.setEnabled(true);
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Both buttons are re-enabled and any shown toast is cancelled before the step.
	 */
	private View.OnClickListener OnClickMoveNext = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			mNextButton.setEnabled(true);
			mPreButton.setEnabled(true);

			if (mToast != null)
				mToast.Cancel();

			if (mFinanceOverlay != null) {
				// If pins exist but none has focus, focus returns to the last focused pin (or the
				// first) without advancing.
				if (mFinanceOverlay.getFocus() == null && mFinanceOverlay.size() != 0) {

					if (mFinanceOverlay.getLastFocusedIndex() == -1) {
						mFinanceOverlay.setFocus((FinanceOverlayItem) mFinanceOverlay.getItem(0));
					} else {
						mFinanceOverlay.setFocus((FinanceOverlayItem) mFinanceOverlay.getItem(mFinanceOverlay.getLastFocusedIndex()));
					}

				} else {
					if (mFinanceOverlay.getFocus() != null)
						oldCenter = ((FinanceOverlayItem) mFinanceOverlay.getFocus()).getPoint();

					FinanceOverlayItem overlayItem;
					// nextFocus returns null past the last pin of the page, which triggers a fetch
					// of the next page.
					overlayItem = (FinanceOverlayItem) mFinanceOverlay.nextFocus(true);
					if (overlayItem == null) {
						mPageNum++;
						GetFriendFinancesRunnable mGetFriendFinancesRunnable = new GetFriendFinancesRunnable(mUser.getUserId(), mPageNum);
						mForwards = true;
						mGetFriendFinancesRunnable.setHandler(getFriendFinancesHandler);
						ThreadPoolUtil.getInstance().runTask(mGetFriendFinancesRunnable);
					} else {
						mFinanceOverlay.setFocus(overlayItem);
					}
				}
			} else {
				// With no page loaded yet, the current page is requested again.
				GetFriendFinancesRunnable mGetFriendFinancesRunnable = new GetFriendFinancesRunnable(mUser.getUserId(), mPageNum);
				mForwards = true;
				mGetFriendFinancesRunnable.setHandler(getFriendFinancesHandler);
				ThreadPoolUtil.getInstance().runTask(mGetFriendFinancesRunnable);
			}

		}
	};

	/**
	 * Mirrors Next in the backward direction, but does nothing while no page has been loaded.
	 */
	private View.OnClickListener OnClickMovePre = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			mNextButton.setEnabled(true);
			mPreButton.setEnabled(true);

			if (mToast != null)
				mToast.Cancel();

			if (mFinanceOverlay != null) {
				if (mFinanceOverlay.getFocus() == null && mFinanceOverlay.size() != 0) {
					if (mFinanceOverlay.getLastFocusedIndex() == -1) {
						mFinanceOverlay.setFocus((FinanceOverlayItem) mFinanceOverlay.getItem(0));
					} else {
						mFinanceOverlay.setFocus((FinanceOverlayItem) mFinanceOverlay.getItem(mFinanceOverlay.getLastFocusedIndex()));
					}
				} else {
					if (mFinanceOverlay.getFocus() != null)
						oldCenter = ((FinanceOverlayItem) mFinanceOverlay.getFocus()).getPoint();

					FinanceOverlayItem overlayItem;
					overlayItem = (FinanceOverlayItem) mFinanceOverlay.nextFocus(false);
					if (overlayItem == null) {
						mPageNum--;
						// Stepping back from the first pin of page 1 makes the page 0; it is reset
						// to 1 and a no-more toast is shown instead of a fetch.
						if (mPageNum < 1) {
							mPageNum = 1;
							mToast.setText(getString(R.string.no_more)).Show(1);
						} else {
							GetFriendFinancesRunnable mGetFriendFinancesRunnable = new GetFriendFinancesRunnable(mUser.getUserId(), mPageNum);
							mForwards = false;
							mGetFriendFinancesRunnable.setHandler(getFriendFinancesHandler);
							ThreadPoolUtil.getInstance().runTask(mGetFriendFinancesRunnable);
						}
					} else {
						mFinanceOverlay.setFocus(overlayItem);
					}
				}
			}
		}
	};

	/**
	 * Creates the map, overlays and views; the button wiring and the first fetch are left to
	 * mOnMapDraw so they run after the map is laid out.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.activity_in_right, R.anim.activity_out_left);

		setContentView(R.layout.map_google_activity);

		mPiCommonInfos = new ArrayList<PiCommonInfo>();

		getcaiDbHelper = PiApplication.piApplication.getDbHelper();
		mFinanceCategoryProvider = new FinanceCategoryProvider(getcaiDbHelper);

		mInflater = LayoutInflater.from(this);

		mTip = mInflater.inflate(R.layout.map_finance_activity_tip, null);

		pbLoading = mInflater.inflate(R.layout.map_loading, null);
		pbLoading.setVisibility(View.GONE);

		mapView = (MapView) findViewById(R.id.map_view);
		mToast = new CustomToast(mapView);
		mMapCtrl = mapView.getController();
		mapView.setClickable(true);

		// The map's own overlay list is kept, so adding to it later shows an overlay on the map.
		overlays = mapView.getOverlays();

		mMyLocationOverlay = new MyLocationOverlay(this, mapView);
		mMyLocationOverlay.enableMyLocation();

		overlays.add(mMyLocationOverlay);

		mMapCtrl.setZoom(GoogleMapUtil.getGoogleZoomLevel(mapView.getMaxZoomLevel()));

		mapView.getViewTreeObserver().addOnGlobalLayoutListener(mOnMapDraw);

		extras = getIntent().getExtras();
		if (extras != null) {// 传递位置详细信息参数
			mFinanceOffset = extras.getInt("picommon_pass_value", 0);
			// Pages hold 20 records: offset 45 gives page 45 / 20 + 1 = 3 and in-page offset 45 -
			// 2 * 20 = 5.
			mPageNum = mFinanceOffset / 20 + 1;
			mPageOffset = mFinanceOffset - (mPageNum - 1) * 20;

			mUser = (PiUser) extras.getSerializable("USER_PASS_VALUE_TAG");
		}

		mapView.setOnTouchListener(mapTouch);
	}

	/**
	 * Moves the tip onto the item's point, lifted by the item's height less 10 pixels so it sits
	 * above the pin, then fills its labels. The labels are found through the activity because mTip
	 * is attached to the map view during the first layout pass.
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
		lp.y = -item.getHeight() + 10;
		mTip.setLayoutParams(lp);

		mTip.bringToFront();

		ImageView ivAvater = (ImageView) findViewById(R.id.iv_map_tip_avatar);

		PiCommonInfo piCommonInfo = item.getPiCommonInfo();

		// Labels are filled only for Finance records; other record types leave the previous text.
		if (piCommonInfo instanceof Finance) {

			Finance finance = (Finance) piCommonInfo;
			PiUser user = piCommonInfo.getUser();

			// The category name is looked up by id through the local provider.
			String categoryName = mFinanceCategoryProvider.queryFinanceCategory(finance.getFinanceCategoryId()).getFinanceCategoryName();
			String className = getString(R.string.outgoing);
			// Class 1 reads as incoming; any other value shows as outgoing.
			if (finance.getFinanceClass() == 1) {
				className = getString(R.string.incoming);
			}

			tvTime.setText(DateTimeUtil.getRelativeDate(GetcaiApplication.mContext, finance.getTime()));
			tvCategory.setText(categoryName);
			tvClass.setText(className);
			tvAmt.setText(StringUtil.formatDoubleToMoneyString(finance.getFinanceAmt()));
			tvUserName.setText(user.getUserName());

			// An absent shop or a blank shop name clears the label, so text from the previous pin
			// does not stay.
			if (finance.getShop() != null && !StringUtil.isEmpty(finance.getShop().getShopName())) {
				tvShop.setText(finance.getShop().getShopName());
			} else {
				tvShop.setText("");
			}

			DisplayImagaUtil.showSmallAvatar(ivAvater, mUser);
		}
	}

	/**
	 * Back calls finish so the reverse slide transition set there is used.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bSucc;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			bSucc = true;
		} else
			bSucc = super.onKeyDown(keyCode, event);

		return bSucc;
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
		// Location updates stop while paused and restart in onResume.
		mMyLocationOverlay.disableMyLocation();
		mapView.destroyDrawingCache();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMyLocationOverlay.enableMyLocation();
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
		// Losing window focus cancels the custom toast so it does not stay over another window.
		if (!hasFocus) {
			mToast.Cancel();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void finish() {
		super.finish();

		overridePendingTransition(R.anim.activity_in_left, R.anim.activity_out_right);
	}

	/**
	 * After each zoom step both zoom buttons are re-checked against level 1 and mMaxZoomLevel.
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

	/**
	 * Feeds every touch to a gesture detector and returns false, so the map still handles panning
	 * itself.
	 */
	private View.OnTouchListener mapTouch = new View.OnTouchListener() {

		private GestureDetector gd = new GestureDetector(PiApplication.mContext, new GestureDetector.SimpleOnGestureListener() {

			@SuppressWarnings("synthetic-access")
			@Override
			public boolean onDoubleTap(MotionEvent ev) {
				Projection pro = mapView.getProjection();
				if (pro != null) {
					GeoPoint tmpGeo = pro.fromPixels((int) ev.getX(), (int) ev.getY());
					if (tmpGeo != null) {
						mMapCtrl.animateTo(tmpGeo);
						mMapCtrl.zoomIn();
					}
				}
				return false;
			}
		});

		@Override
		public boolean onTouch(View v, MotionEvent ev) {

			gd.onTouchEvent(ev);

			return false;
		}
	};

}
