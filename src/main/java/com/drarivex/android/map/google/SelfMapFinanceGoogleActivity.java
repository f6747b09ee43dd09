/*
 * Shows the current user's finance records as markers on a Google map and lets the user step
 * through them one at a time. Records are read from FinanceProvider in pages of 10 and passed
 * through FinanceUtil. They are held in mPiCommonInfos and drawn by one FinanceItemizedOverlay.
 * The first layout pass of the map wires the buttons and builds the overlay, so the views are not
 * used before the map is laid out. Focusing an item shows a tip view at its point and pans the map
 * there, and tapping the tip opens the record's detail screen. The Next and Prev buttons move
 * focus within the page and load the next or previous page at its edges, with mFinanceOffset
 * tracking which page is shown.
 */
package com.drarivex.android.map.google;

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

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.PicDetailActivity;
import com.drarivex.android.R;
import com.drarivex.android.db.FinanceCategoryProvider;
import com.drarivex.android.db.FinanceProvider;
import com.drarivex.android.ui.base.PiAvatarImageView;
import com.drarivex.android.ui.listener.BackClickListener;
import com.drarivex.android.util.CustomToast;
import com.drarivex.android.util.FinanceUtil;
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
import com.pi.common.preference.AppSharedPreference;
import com.drarivex.android.util.DateTimeUtil;
import com.pi.common.util.DisplayImagaUtil;
import com.drarivex.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class SelfMapFinanceGoogleActivity extends MapActivity {

	private MapView mapView;
	private CustomToast mToast;
	private MapController mMapCtrl;
	private List<Overlay> overlays;
	private MyLocationOverlay mMyLocationOverlay;
	/**
	 * Read on the first layout pass. Every zoom handler compares the current zoom against it to
	 * enable or disable the zoom-up button.
	 */
	private int mMaxZoomLevel;

	private View mNextButton;
	private View mPreButton;
	private View mZoomUpButton;
	private View mZoomDownButton;

	private Drawable icon;
	private List<Finance> mFinances;
	private SQLiteOpenHelper getcaiDbHelper;
	private FinanceProvider mFinanceProvider;
	private FinanceCategoryProvider mFinanceCategoryProvider;
	private List<PiCommonInfo> mPiCommonInfos;

	/**
	 * Stays null until the first layout pass finds at least one record, and the Next and Prev
	 * handlers return early while it is null. Next replaces it with a new instance when it loads a
	 * page.
	 */
	private FinanceItemizedOverlay mFinanceOverlay;

	private PiAvatarImageView mAvater;
	private LayoutInflater mInflater;
	private View mTip;

	int count = 0;
	long firClick = 0L;
	long secClick = 0L;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		overridePendingTransition(R.anim.activity_in_right,
				R.anim.activity_out_left);
		setContentView(R.layout.map_google_activity);
		
		// Holds the records the overlay draws. It is reassigned below and later cleared and
		// refilled in place when pages change.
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
		overlays = mapView.getOverlays();

		mMyLocationOverlay = new MyLocationOverlay(this, mapView);
		mMyLocationOverlay.enableMyLocation();
		overlays.add(mMyLocationOverlay);

		// The starting zoom is derived by GoogleMapUtil from the map's maximum zoom. The same call
		// resets the zoom in the focus listener.
		mMapCtrl.setZoom(GoogleMapUtil.getGoogleZoomLevel(mapView.getMaxZoomLevel()));
		// Setup that needs the laid-out map and its child views is left to this listener rather
		// than done here.
		mapView.getViewTreeObserver().addOnGlobalLayoutListener(mOnMapDraw);
		mapView.setOnTouchListener(mapTouch);//监听触摸事件
		
		// mFinanceOffset is declared further down, but its initializer runs before onCreate, so
		// this loads the page at offset 0.
		mFinances = mFinanceProvider._queryFinances(10,mFinanceOffset);
		for (Finance finance : mFinances) {
			finance.setUser((PiUser) AppSharedPreference.getInstance().getMyUser());
			mPiCommonInfos.add(finance);
		}
		
		// The filtered list returned by FinanceUtil replaces the one just filled. Only that
		// returned list reaches the overlay.
		mPiCommonInfos = FinanceUtil.getLocationUserFinances(mPiCommonInfos);
		GetcaiApplication.visitActivity += ("7" + ",");
	}

	private ViewTreeObserver.OnGlobalLayoutListener mOnMapDraw = new ViewTreeObserver.OnGlobalLayoutListener() {

		// Scoped to this listener. It becomes false after the first pass, so the wiring below runs
		// once, while the zoom-button refresh at the end runs on every layout.
		private boolean mMapFirstDraw = true;

		@Override
		public void onGlobalLayout() {

			if (mMapFirstDraw) {
				//Discard
				findViewById(R.id.discard).setOnClickListener(
						new BackClickListener());
				mAvater = (PiAvatarImageView) findViewById(R.id.iv_avatar);
				mNextButton = SelfMapFinanceGoogleActivity.this.findViewById(R.id.iv_map_next);
				mPreButton = SelfMapFinanceGoogleActivity.this.findViewById(R.id.iv_map_prev);

				mNextButton.setOnClickListener(OnClickMoveNext);
				mPreButton.setOnClickListener(OnClickMovePre);

				mZoomUpButton = SelfMapFinanceGoogleActivity.this.findViewById(R.id.iv_map_zoom_up);
				mZoomDownButton = SelfMapFinanceGoogleActivity.this.findViewById(R.id.iv_map_zoom_down);
				mZoomUpButton.setOnClickListener(onClickZoomUp);
				mZoomDownButton.setOnClickListener(onClickZoomDown);
				
				// The tip is anchored at the current location, which may still be unknown at this
				// point. It stays hidden until an item gains focus, and showMapTip then moves it
				// to that item.
				mapView.addView(mTip, new MapView.LayoutParams(
						MapView.LayoutParams.WRAP_CONTENT,
						MapView.LayoutParams.WRAP_CONTENT,
						mMyLocationOverlay.getMyLocation(),
						MapView.LayoutParams.BOTTOM_CENTER));
				mTip.setVisibility(View.GONE);
				mTip.setOnClickListener(tipOnClick);
				
				mAvater.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (null != mMyLocationOverlay.getMyLocation()) {
							mMapCtrl.animateTo(mMyLocationOverlay.getMyLocation());
						}
					}

				});
				// drawable
				icon = getResources().getDrawable(R.drawable.finance_category_none);
				// With no records there is nothing to step through, so both navigation buttons are
				// disabled and a message is shown instead.
				if (mPiCommonInfos.size() > 0) {

					mFinanceOverlay = new FinanceItemizedOverlay(icon, mPiCommonInfos, SelfMapFinanceGoogleActivity.this, true);
					overlays.add(mFinanceOverlay);
					mFinanceOverlay
							.setOnFocusChangeListener(mOnFocusChangeListener);
					// Setting oldCenter first means the focus listener, triggered by the setFocus
					// call below, skips the branch that takes the user's location as the center.
					oldCenter = mapView.getMapCenter();
					mFinanceOverlay.setFocus(mFinanceOverlay.getItem(0));					
					
				} else {
					mNextButton.setEnabled(false);
					mPreButton.setEnabled(false);
					mToast.setText(getString(R.string.message_no_finance))
							.Show(1);
				}
				mAvater.setUser((PiUser) AppSharedPreference.getInstance().getMyUser());
				mMaxZoomLevel = mapView.getMaxZoomLevel();
				mMapFirstDraw = false;// Only initialise on the first layout callback
			}

			// Checked on every layout because panning and gestures also change the zoom. Level 1
			// is treated as the lowest zoom.
			mZoomUpButton.setEnabled(mapView.getZoomLevel() < mMaxZoomLevel);
			mZoomDownButton.setEnabled(mapView.getZoomLevel() > 1);
			mapView.preLoad();
		}
	};

	private GeoPoint oldCenter;// Records the previous center point when the focus changes
	/**
	 * Reacts to each focus change on the finance overlay. It shows or hides the tip and pans to
	 * the focused item.
	 */
	private ItemizedOverlay.OnFocusChangeListener mOnFocusChangeListener = new ItemizedOverlay.OnFocusChangeListener() {

		@SuppressWarnings("rawtypes")
		public void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus) {

			// A null focus comes from clearing the focus, for example when Next swaps pages, so
			// the tip is hidden.
			if (newFocus == null) {
				mTip.setVisibility(View.GONE);
			} else {
				FinanceOverlayItem item = (FinanceOverlayItem) newFocus;

				showMapTip(item);
				mTip.setVisibility(View.VISIBLE);

				if (null != mFinanceOverlay.getFocus()) {
					// Only reached when no earlier center was recorded. The zoom is reset and the
					// user's location is taken as the reference point.
					if (oldCenter == null) {
						mMapCtrl.setZoom(GoogleMapUtil.getGoogleZoomLevel(mapView.getMaxZoomLevel()));
						oldCenter = mMyLocationOverlay.getMyLocation();
					}
					// A point at latitude 0 and longitude 0 is treated as having no real position,
					// and the zoom is reset again before panning.
					if (oldCenter.getLatitudeE6() == 0
							& oldCenter.getLongitudeE6() == 0) {
						mMapCtrl.setZoom(GoogleMapUtil.getGoogleZoomLevel(mapView.getMaxZoomLevel()));
					}
					mMapCtrl.animateTo(((FinanceOverlayItem) mFinanceOverlay
							.getFocus()).getPoint());
				}
			}
		}

	};
	
	/**
	 * Start row of the page on screen, in steps of 10, so 0 is the first page and 20 the third.
	 * Next and Prev keep it matched to the loaded page.
	 */
	private int mFinanceOffset = 0;
	private View.OnClickListener tipOnClick = new View.OnClickListener() {
		
		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {
		
			// Opens PicDetailActivity for the focused record, passing it under the key
			// "picommon_pass_value". Nothing happens while no item is focused.
			if (null != mFinanceOverlay.getFocus()) {
				PiCommonInfo piCommonInfo = ((FinanceOverlayItem) mFinanceOverlay
						.getFocus()).getPiCommonInfo();
				if (null != piCommonInfo) {
					Intent intent = new Intent(SelfMapFinanceGoogleActivity.this,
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

			// Both buttons are re-enabled on every press, because reaching an edge earlier may
			// have disabled either one.
			mNextButton.setEnabled(true);
			mPreButton.setEnabled(true);
			if (mToast != null) {
				mToast.Cancel();
			}
			if (mFinanceOverlay == null) {
				return;
			}
			// If nothing is focused, the press only restores focus, to the last focused item or
			// else the first, instead of moving.
			if (mFinanceOverlay.getFocus() == null
					&& mFinanceOverlay.size() != 0) {
				if (mFinanceOverlay.getLastFocusedIndex() == -1) {
					mFinanceOverlay.setFocus(mFinanceOverlay.getItem(0));
				} else {
					mFinanceOverlay.setFocus(mFinanceOverlay
							.getItem(mFinanceOverlay.getLastFocusedIndex()));
				}
				return;
			}
			if (mFinanceOverlay.getFocus() != null) {
				// Remembers the point being left before the focus moves on.
				oldCenter = mFinanceOverlay.getFocus().getPoint();
			}
			@SuppressWarnings("rawtypes")
			final FinanceOverlayItem next = mFinanceOverlay.nextFocus(true);
			if (next == null) {
				// The offset is advanced before each query, past pages that hold no record with a
				// location, and rolled back when no later page has one, so it always names the page
				// on screen; from offset 20, Next past the last item queries 30 and, if nothing is
				// found, returns to 20 and disables Next.
				int startOffset = mFinanceOffset;
				List<Finance> finances;
				int fetched;
				// The loop ends as soon as a page yields items that pass the filter, or when the
				// provider returns an empty page, meaning the rows have run out.
				do {
					mFinanceOffset += 10;
					List<Finance> page = mFinanceProvider._queryFinances(10, mFinanceOffset);
					fetched = page.size();
					finances = FinanceUtil.getLocationFinances(page);
				} while (finances.size() == 0 && fetched != 0);
				if (finances.size() == 0) {
					mFinanceOffset = startOffset;
					mToast.setText(getString(R.string.no_more)).Show(1);
					v.setEnabled(false);
				} else {
					// Focus is cleared before the lists are emptied so the listener hides the tip.
					mFinanceOverlay.setFocus(null);
					mPiCommonInfos.clear();
					mFinanceOverlay.clear();
					for (Finance finance : finances) {
						finance.setUser((PiUser) AppSharedPreference.getInstance().getMyUser());
						mPiCommonInfos.add(finance);
					}
					
					// The old overlay is replaced with a new one built from the refilled list. The
					// focus listener has to be attached again because the instance is new.
					overlays.remove(mFinanceOverlay);					
					mFinanceOverlay = new FinanceItemizedOverlay(icon, mPiCommonInfos, SelfMapFinanceGoogleActivity.this, true);
					overlays.add(mFinanceOverlay);
					mFinanceOverlay.setOnFocusChangeListener(mOnFocusChangeListener);
					mFinanceOverlay.setFocus(mFinanceOverlay.getItem(0));
				}
			} else {
				mFinanceOverlay.setFocus(next);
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
			if (mFinanceOverlay == null) {
				return;
			}
			if (mFinanceOverlay.getFocus() == null
					&& mFinanceOverlay.size() != 0) {
				if (mFinanceOverlay.getLastFocusedIndex() == -1) {
					mFinanceOverlay.setFocus(mFinanceOverlay.getItem(0));
				} else {
					mFinanceOverlay.setFocus(mFinanceOverlay
							.getItem(mFinanceOverlay.getLastFocusedIndex()));
				}
				return;
			}
			if (mFinanceOverlay.getFocus() != null) {
				oldCenter = mFinanceOverlay.getFocus().getPoint();
			}
			@SuppressWarnings("rawtypes")
			FinanceOverlayItem next = mFinanceOverlay.nextFocus(false);		
			
			// Prev at the first item of a page steps the offset back one page. From offset 0 it
			// becomes -10, is restored to 0, and Prev is disabled with a toast.
			if (next == null) {
				mFinanceOffset -= 10;
				if (mFinanceOffset < 0) {
					mFinanceOffset += 10;
					mToast.setText(getString(R.string.no_more)).Show(1);
					v.setEnabled(false);
				} else {
					// Only the page directly before is queried. If nothing in it passes the
					// filter, the offset is restored and Prev is disabled.
					List<Finance> finances = FinanceUtil.getLocationFinances(mFinanceProvider._queryFinances(10, mFinanceOffset));
					if (finances.size() == 0) {
						mFinanceOffset += 10;
						mToast.setText(getString(R.string.no_more)).Show(1);
						v.setEnabled(false);
					} else {
						// Here the existing overlay is refilled with addOverlay rather than
						// replaced. Focus then goes to the last item, so stepping backward
						// continues from the end of the earlier page. For example, from offset 20
						// Prev loads offset 10 and focuses its final record.
						mFinanceOverlay.setFocus(mFinanceOverlay.getItem(0));
						mPiCommonInfos.clear();
						mFinanceOverlay.clear();
						for (Finance finance : finances) {
							finance.setUser((PiUser) AppSharedPreference.getInstance().getMyUser());
							mPiCommonInfos.add(finance);
							mFinanceOverlay.addOverlay(new FinanceOverlayItem(finance, SelfMapFinanceGoogleActivity.this, true));
						}
						mFinanceOverlay.setFocus(mFinanceOverlay.getItem(mFinanceOverlay.size() - 1));
					}
				}
			} else {
				mFinanceOverlay.setFocus(next);
			}
		}
	};
	
	/**
	 * Each zoom step re-checks both bounds, so a button is disabled once the zoom reaches the
	 * maximum or level 1.
	 */
	View.OnClickListener onClickZoomUp = new View.OnClickListener() {

		public void onClick(View v) {
			mMapCtrl.zoomIn();

			mZoomUpButton.setEnabled(mapView.getZoomLevel() < mMaxZoomLevel);
			mZoomDownButton.setEnabled(mapView.getZoomLevel() > 1);
		}

	};

	View.OnClickListener onClickZoomDown = new View.OnClickListener() {

		public void onClick(View v) {
			mMapCtrl.zoomOut();

			mZoomUpButton.setEnabled(mapView.getZoomLevel() < mMaxZoomLevel);
			mZoomDownButton.setEnabled(mapView.getZoomLevel() > 1);
		}

	};

	/**
	 * MapActivity requires this answer. No route is drawn on this map.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	/**
	 * Passes every touch to the gesture detector and returns false, so the MapView still handles
	 * dragging and its own clicks. A double tap converts the screen point to a map point, then
	 * centers the map there and zooms in one level.
	 */
	private View.OnTouchListener mapTouch = new View.OnTouchListener() {
		private GestureDetector gd = new GestureDetector(
				PiApplication.mContext,
				new GestureDetector.SimpleOnGestureListener() {
					public boolean onDoubleTap(MotionEvent ev) {
						Projection projection = mapView.getProjection();
						if (null != projection) {
							GeoPoint p = projection.fromPixels((int) ev.getX(),
									(int) ev.getY());
							if (null != p) {
								mMapCtrl.animateTo(p);
								 mMapCtrl.zoomIn();
							}
						}
						return false;
					}
				});

		public boolean onTouch(View v, MotionEvent ev) {
			gd.onTouchEvent(ev);
			return false;
		}
	};
	/**
	 * Moves the tip to the item's map point and fills it in. The y offset of 10 minus the marker
	 * height lifts the tip above the marker, so a 40-pixel marker gives y = -30. Only Finance
	 * records fill the text fields.
	 */
	private void showMapTip(FinanceOverlayItem item) {
		TextView tvTime = (TextView) findViewById(R.id.tv_map_tip_time);
		TextView tvCategory = (TextView) findViewById(R.id.tv_map_tip_category);
		TextView tvClass = (TextView) findViewById(R.id.tv_map_tip_class);
		TextView tvAmt = (TextView) findViewById(R.id.tv_map_tip_amt);
		TextView tvUserName = (TextView) findViewById(R.id.tv_map_tip_username);
		TextView tvShop = (TextView) findViewById(R.id.tv_map_tip_shop);

		MapView.LayoutParams layoutParams = (MapView.LayoutParams) mTip
				.getLayoutParams();
		layoutParams.point = item.getPoint();
		layoutParams.y = -item.getHeight()+10;
		mTip.setLayoutParams(layoutParams);
		mTip.bringToFront();

		ImageView ivAvater = (ImageView) findViewById(R.id.iv_map_tip_avatar);
		PiCommonInfo piCommonInfo = item.getPiCommonInfo();

		if (piCommonInfo instanceof Finance) {
			// Finance
			String class_ = this.getString(R.string.outgoing);
			String category_ = "";
			Finance finance = (Finance) piCommonInfo;
			PiUser u = piCommonInfo.getUser();
			// The category name is looked up by id from the database each time the tip is shown.
			category_ = mFinanceCategoryProvider.queryFinanceCategory(
					finance.getFinanceCategoryId()).getFinanceCategoryName();
			tvAmt.setTextColor(getResources().getColor(R.color.outgoing_text));
			// Class 1 is shown as incoming, in the incoming color. Any other value keeps the
			// outgoing label and color set just above.
			if (finance.getFinanceClass() == 1) {
				class_ = this.getString(R.string.incoming);
				tvAmt.setTextColor(getResources().getColor(R.color.incoming_text));
			}
			tvTime.setText(DateTimeUtil.getRelativeDate(
					GetcaiApplication.mContext, finance.getTime()));
			tvCategory.setText(category_);
			tvClass.setText(class_);
			tvAmt.setText(StringUtil.formatDoubleToMoneyString(finance
					.getFinanceAmt()));
			tvUserName.setText(u.getUserName());
			// An empty string is written when the shop or its name is missing, so text from the
			// previously shown record does not remain.
			if (null != finance.getShop()
					&& !StringUtil.isEmpty(finance.getShop().getShopName())) {
				tvShop.setText(finance.getShop().getShopName());
			} else {
				tvShop.setText("");
			}
			DisplayImagaUtil.showSmallAvatar(ivAvater, u);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = true;
		// Back closes the screen directly and reports the key as handled, so finish() plays the
		// closing animation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	protected void onDestroy() {
		
		if (mToast != null) {
			mToast.Cancel();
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
		// Location updates stop while paused and are turned back on in onResume.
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
		
		if (mToast != null) {
			mToast.Cancel();
		}
		super.onNewIntent(intent);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		
		// Any pending toast is dismissed when the window loses focus, and also on pause, destroy
		// and new intents.
		if (!hasFocus) {
			mToast.Cancel();
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	public void finish() {
	
		// Plays the reverse of the slide-in transition used in onCreate.
		super.finish();
		overridePendingTransition(R.anim.activity_in_left,
				R.anim.activity_out_right);
	}
}
