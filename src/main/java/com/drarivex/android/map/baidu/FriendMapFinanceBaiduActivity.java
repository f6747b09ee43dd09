/*
 * Shows one user's finance records as markers on a Baidu map, one fetched page at a time, with a
 * tip bubble for the focused record. onCreate reads the starting offset and user from the intent
 * and prepares the map, the shared map manager and the my-location overlay. The first global
 * layout wires the buttons and submits a fetch to the thread pool, and the fetch reports back
 * through getFriendFinancesHandler. The handler builds or refills the itemized overlay, and the
 * focus listener then moves the tip and the map. The next and previous buttons step the focus
 * within the page and request the adjacent page past either end; mPageNum and mForwards are shared
 * by the buttons and the handler to pick the item to focus and to undo a page step when nothing
 * comes back.
 */
package com.drarivex.android.map.baidu;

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
import com.drarivex.android.db.FinanceCategoryProvider;
import com.drarivex.android.map.google.GoogleMapUtil;
import com.drarivex.android.runnable.GetFriendFinancesRunnable;
import com.drarivex.android.ui.base.PiAvatarImageView;
import com.drarivex.android.ui.listener.BackClickListener;
import com.drarivex.android.util.CustomToast;
import com.pi.common.PiApplication;
import com.drarivex.android.model.Finance;
import com.pi.common.model.PiCommonInfo;
import com.pi.common.model.PiUser;
import com.drarivex.android.util.DateTimeUtil;
import com.pi.common.util.DisplayImagaUtil;
import com.pi.common.util.MapUtil;
import com.drarivex.android.util.StringUtil;
import com.pi.common.util.ThreadPoolUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图
 */
public class FriendMapFinanceBaiduActivity extends MapActivity {

	// 获取数据的参数
	private int mFinanceOffset = 0;
	// 页面偏移
	private int mPageOffset = 0;

	/**
	 * Page number, starting at 1, that is sent to GetFriendFinancesRunnable. The buttons change it
	 * before a request, and the handler changes it back when that page comes back empty or fails.
	 */
	private int mPageNum = 1;
	private FinanceCategoryProvider mFinanceCategoryProvider;
	/**
	 * Records of the page on screen. The handler clears and refills it on each result, and the
	 * first result passes it to the overlay's constructor.
	 */
	private List<PiCommonInfo> mPiCommonInfos;
	/**
	 * Map centre or focused point saved before focus moves. While it is null, the focus listener
	 * resets the zoom and seeds it from the user's location.
	 */
	private GeoPoint oldCenter;
	private MapController mMapCtrl;
	private MapView mapView;
	private View mNextButton;
	private View mPreButton;

	private List<Overlay> overlays;
	private MyLocationOverlay mMyLocationOverlay;
	private CustomToast mToast;
	private FinanceItemizedOverlay mFinanceOverlay;
	private PiAvatarImageView mAvater;
	private View pbLoading;
	private Drawable icon;
	private Bundle extras;
	private PiUser mUser;
	private LayoutInflater mInflater;
	private View mTip;
	private View mZoomUpButton;
	private View mZoomDownButton;
	/**
	 * Direction of the last page request (true for next). The handler uses it to focus the first
	 * or last item of the new page and to decide which way to undo the page number.
	 */
	private boolean mForwards;
	private SQLiteOpenHelper getcaiDbHelper;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// 添加动画
		overridePendingTransition(R.anim.activity_in_right,
				R.anim.activity_out_left);
		setContentView(R.layout.map_finance_activity);

		// The BMapManager is a shared static on the application object, so it is created and
		// initialised only on the first run and is only started after that.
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
		mFinanceCategoryProvider = new FinanceCategoryProvider(getcaiDbHelper);

		mInflater = LayoutInflater.from(this);
		mTip = mInflater.inflate(R.layout.map_finance_activity_tip, null);
		pbLoading =  mInflater.inflate(R.layout.map_loading, null);
		pbLoading.setVisibility(View.GONE);
		mapView = (MapView) findViewById(R.id.map_view);
		mToast = new CustomToast(mapView);
		mMapCtrl = mapView.getController();
		mapView.setClickable(true);
		// 放大缩小的时候会重绘地图和图层
		mapView.setDrawOverlayWhenZooming(true);
		overlays = mapView.getOverlays();
		mMyLocationOverlay = new MyLocationOverlay(this, mapView);
		mMyLocationOverlay.enableMyLocation();

		// The overlay list may be null, in which case neither the location overlay nor the finance
		// overlay is added.
		if (overlays != null) {
			overlays.add(mMyLocationOverlay);
		}

		// The starting zoom comes from the map's maximum zoom through the helper. The focus
		// listener reapplies the same value when oldCenter is still null.
		mMapCtrl.setZoom(GoogleMapUtil.getBaiduZoomLevel(mapView
				.getMaxZoomLevel()));
		// 地图布局完成后初始化界面
		mapView.getViewTreeObserver().addOnGlobalLayoutListener(mOnMapDraw);

		// 获取传递来的数据
		extras = getIntent().getExtras();
		if (extras != null) {
			// For example, 45 gives page 3 (45 / 20 + 1) and an in-page offset of 5 (45 − 40).
			// Only the first page load uses that offset, to choose the item to focus.
			mFinanceOffset = extras.getInt("picommon_pass_value", 0);
			// 取整获取如0,20,40,60...39就为第二页的结束项
			mPageNum = mFinanceOffset / 20 + 1;
			// 获取页面偏移
			mPageOffset = mFinanceOffset - (mPageNum - 1) * 20;

			mUser = (PiUser) extras.getSerializable("USER_PASS_VALUE_TAG");
		}
		// Touches go to a gesture detector so that a double tap can zoom in. The detector returns
		// false, so normal map dragging still works.
		mapView.setOnTouchListener(mapTouch);

	}

	private ViewTreeObserver.OnGlobalLayoutListener mOnMapDraw = new ViewTreeObserver.OnGlobalLayoutListener() {

		// onGlobalLayout runs on every layout pass, so this flag limits view wiring and the first
		// fetch to the first pass.
		private boolean mMapFirstDraw = true;

		@Override
		public void onGlobalLayout() {
			if (mMapFirstDraw) {
				// 返回
				View cancel = findViewById(R.id.discard);
				cancel.setOnClickListener(new BackClickListener());

				mapView.addView(pbLoading, new MapView.LayoutParams(40, 40,
						mapView.getWidth() - 10, 10, 5));
				mAvater = (PiAvatarImageView) findViewById(R.id.iv_avatar);
				mNextButton = findViewById(R.id.iv_map_next);
				mPreButton = findViewById(R.id.iv_map_prev);
				mNextButton.setOnClickListener(OnClickMoveNext);
				mPreButton.setOnClickListener(OnClickMovePre);

				mZoomUpButton = findViewById(R.id.iv_map_zoom_up);
				mZoomDownButton = findViewById(R.id.iv_map_zoom_down);
				mZoomUpButton.setOnClickListener(onClickZoomUp);
				mZoomDownButton.setOnClickListener(onClickZoomDown);

				// The tip is added once at the user's location and stays hidden. showMapTip later
				// moves it by changing its layout point.
				mapView.addView(mTip, new MapView.LayoutParams(
						MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
						mMyLocationOverlay.getMyLocation(), 81));
				mTip.setVisibility(View.GONE);
				mTip.setOnClickListener(tipOnClick);

				mAvater.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if (mMyLocationOverlay.getMyLocation() != null) {
							mMapCtrl.animateTo(mMyLocationOverlay
									.getMyLocation());
						}
					}
				});

				icon = getResources().getDrawable(
						R.drawable.finance_category_none);

				// The first fetch is for the page worked out in onCreate. mFinanceOverlay is still
				// null at this point, so the handler focuses the item at mPageOffset instead of
				// the first one.
				GetFriendFinancesRunnable getFriendFinancesRunnable = new GetFriendFinancesRunnable(
						mUser.getUserId(), mPageNum);

				mForwards = true;
				getFriendFinancesRunnable.setHandler(getFriendFinancesHandler);
				ThreadPoolUtil.getInstance().runTask(getFriendFinancesRunnable);

				mAvater.setUser(mUser);

				// 获取地图的最大zoom级别
				mMaxZoomLevel = mapView.getMaxZoomLevel();
				mMapFirstDraw = false;
			}
			// Runs on every layout, after the first pass has set the zoom buttons and
			// mMaxZoomLevel. Zoom-in is allowed below the maximum level and zoom-out above level
			// 1.
			mZoomUpButton.setEnabled(mapView.getZoomLevel() < mMaxZoomLevel);
			mZoomDownButton.setEnabled(mapView.getZoomLevel() > 1);
			// 缓存地图
			mapView.preLoad();
		}
	};

	private int mMaxZoomLevel;

	@SuppressWarnings("unchecked")
	private Handler getFriendFinancesHandler = new Handler() {

		private Toast mLoadingToast;

		@Override
		public void dispatchMessage(Message msg) {

			// The fetch runnable sends 0 when it starts, 1 with a List of Finance on success and 3
			// on failure. Overriding dispatchMessage handles these codes directly instead of
			// through handleMessage.
			switch (msg.what) {
			// 开始获取
			case 0:
				// Both paging buttons stay disabled while a request is in flight, so a second page
				// step can't start until a result or an error comes back.
				pbLoading.setVisibility(View.VISIBLE);

				mLoadingToast = Toast.makeText(
						FriendMapFinanceBaiduActivity.this,
						getString(R.string.fetch_from_net), Toast.LENGTH_SHORT);
				mLoadingToast.show();
				mPreButton.setEnabled(false);
				mNextButton.setEnabled(false);
				break;
			// 获取结束
			case 1:
				// The loading toast is created by message 0, so this case and case 3 expect a
				// start message to have come first.
				mLoadingToast.cancel();
				pbLoading.setVisibility(View.GONE);
				mPiCommonInfos.clear();
				List<Finance> finances = (List<Finance>) msg.obj;

				// 设置用户
				for (Finance finance : finances) {
					// Every record is given the map's user, so the tip can show that user's name.
					finance.setUser(mUser);
					mPiCommonInfos.add((PiCommonInfo) finance);
				}
				if (mPiCommonInfos.size() > 0) {
					// Later pages replace the items of the existing overlay. The very first
					// non-empty result creates the overlay and adds it to the map.
					if (mFinanceOverlay != null) {
						// 清除旧的项目
						mFinanceOverlay.clear();
						// 加入新的信息到图层
						for (PiCommonInfo piCommonInfo : mPiCommonInfos) {
							mFinanceOverlay
									.addOverlay(new FinanceOverlayItem(
											piCommonInfo,
											FriendMapFinanceBaiduActivity.this,
											true));
						}
						// Moving forward lands on the new page's first item and moving back lands
						// on its last, so stepping carries on across the page boundary.
						if (mForwards) {
							mFinanceOverlay
									.setFocus((FinanceOverlayItem) mFinanceOverlay
											.getItem(0));
						} else {
							mFinanceOverlay
									.setFocus((FinanceOverlayItem) mFinanceOverlay
											.getItem(mFinanceOverlay.size() - 1));
						}
					} else {
						mFinanceOverlay = new FinanceItemizedOverlay(icon,
								mPiCommonInfos,
								FriendMapFinanceBaiduActivity.this, true);

						if (overlays != null) {
							overlays.add(mFinanceOverlay);
						}
						mFinanceOverlay
								.setOnFocusChangeListener(mOnFocusChangeListener);

						// oldCenter is set before the first focus, so the focus listener doesn't
						// reset the zoom to the default when this item is focused.
						oldCenter = mapView.getMapCenter();
						mFinanceOverlay
								.setFocus((FinanceOverlayItem) mFinanceOverlay
										.getItem(mPageOffset));
					}
					mPreButton.setEnabled(true);
					mNextButton.setEnabled(true);
				} else {
					// An empty page means the end was passed in the request's direction: that
					// button is disabled and the page number goes back to the page still shown.
					mPreButton.setEnabled(true);
					mNextButton.setEnabled(true);
					if (mForwards) {
						mNextButton.setEnabled(false);
						--mPageNum;
					} else {
						mPreButton.setEnabled(false);
						++mPageNum;
					}
					mToast.setText(getString(R.string.no_more)).Show(1);
				}
				break;
			case 3:
				mLoadingToast.cancel();
				pbLoading.setVisibility(View.GONE);
				mLoadingToast = Toast.makeText(
						FriendMapFinanceBaiduActivity.this,
						getString(R.string.network_or_connection_error),
						Toast.LENGTH_SHORT);
				mLoadingToast.show();
				// 获取出错时恢复页码
				if (mFinanceOverlay == null) {
					// the first fetch took no page step
				} else if (mForwards) {
					--mPageNum;
				} else {
					++mPageNum;
				}
				// Both buttons are re-enabled after a failure so the same step can be tried again.
				mPreButton.setEnabled(true);
				mNextButton.setEnabled(true);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 显示标签
	 * 
	 * @param financeOverlayItem
	 */
	private void showMapTip(FinanceOverlayItem financeOverlayItem) {
		TextView tvTime = (TextView) findViewById(R.id.tv_map_tip_time);
		TextView tvCategory = (TextView) findViewById(R.id.tv_map_tip_category);
		TextView tvClass = (TextView) findViewById(R.id.tv_map_tip_class);
		TextView tvAmt = (TextView) findViewById(R.id.tv_map_tip_amt);
		TextView tvUserName = (TextView) findViewById(R.id.tv_map_tip_username);
		TextView tvShop = (TextView) findViewById(R.id.tv_map_tip_shop);

		MapView.LayoutParams lp = (MapView.LayoutParams) mTip.getLayoutParams();
		// The tip is anchored at the item's map point and moved up. For example, an item 50 pixels
		// high gives y = −40, so the bubble sits above the marker.
		lp.point = financeOverlayItem.getPoint();
		// 向上偏移项目的高度
		lp.y = -financeOverlayItem.getHeight() + 10;
		// Changing the fields of the LayoutParams has no effect until they are set back on the
		// view.
		mTip.setLayoutParams(lp);// 把tip更新进去才地图上有作用
		mTip.bringToFront();
		ImageView ivAvater = (ImageView) findViewById(R.id.iv_map_tip_avatar);
		PiCommonInfo piCommonInfo = financeOverlayItem.getPiCommonInfo();
		Finance finance;

		if (piCommonInfo instanceof Finance) {
			finance = (Finance) piCommonInfo;
			PiUser user = piCommonInfo.getUser();
			String categoryName = mFinanceCategoryProvider
					.queryFinanceCategory(finance.getFinanceCategoryId())
					.getFinanceCategoryName();
			// Finance class 1 is shown as income, and any other value is shown as outgoing.
			String className = getString(R.string.outgoing);
			if (finance.getFinanceClass() == 1) {
				className = getString(R.string.incoming);
			}

			tvTime.setText(DateTimeUtil.getRelativeDate(
					GetcaiApplication.mContext, finance.getTime()));
			tvCategory.setText(categoryName);
			tvClass.setText(className);
			tvAmt.setText(StringUtil.formatDoubleToMoneyString(finance
					.getFinanceAmt()));
			tvUserName.setText(user.getUserName());
			// The shop text is cleared when the shop is missing or its name is empty, so a shop
			// name from an earlier item is not left on screen.
			if (finance.getShop() != null
					&& !StringUtil.isEmpty(finance.getShop().getShopName())) {
				tvShop.setText(finance.getShop().getShopName());
			} else {
				tvShop.setText("");
			}

			DisplayImagaUtil.showSmallAvatar(ivAvater, mUser);
		}
	}

	/**
	 * Whether the last focused record was inside China. It starts as true, which matches the
	 * default zoom applied in onCreate.
	 */
	private boolean inChina = true;

	/**
	 * 图层在获取到焦点后的事件监听
	 */
	private ItemizedOverlay.OnFocusChangeListener mOnFocusChangeListener = new ItemizedOverlay.OnFocusChangeListener() {

		@Override
		public void onFocusChanged(ItemizedOverlay overlay,
				OverlayItem newFocus) {
			// A null focus, for example after the overlay clears its focus, hides the tip.
			if (newFocus == null) {
				mTip.setVisibility(View.GONE);
			} else {
				FinanceOverlayItem financeOverlayItem = (FinanceOverlayItem) newFocus;

				showMapTip(financeOverlayItem);

				mTip.setVisibility(View.VISIBLE);

				if (mFinanceOverlay.getFocus() != null) {
					// This happens only when no centre has been saved yet: the zoom goes back to
					// the default and the user's location becomes the saved centre.
					if (oldCenter == null) {
						mMapCtrl.setZoom(GoogleMapUtil.getBaiduZoomLevel(mapView
								.getMaxZoomLevel()));
						oldCenter = mMyLocationOverlay.getMyLocation();
					}
					mMapCtrl.animateTo(((FinanceOverlayItem) mFinanceOverlay
							.getFocus()).getPoint());
				}

				PiCommonInfo piCommonInfo = financeOverlayItem.getPiCommonInfo();
				// The record's own coordinates are used by default, and the shop's coordinates
				// replace them when the record has a shop.
				double shopLon = financeOverlayItem.getPiCommonInfo().getLon();
				double shopLat = financeOverlayItem.getPiCommonInfo().getLat();

				if (piCommonInfo instanceof Finance) {
					Finance finance = (Finance) piCommonInfo;
					if (finance.getShop() != null) {
						shopLon = finance.getShop().getShopLon();
						shopLat = finance.getShop().getShopLat();
					}
				}

				// 在国内外之间切换时重新设置缩放级别
				if (MapUtil.isInChina(shopLon, shopLat) != inChina) {
					// The zoom is recomputed from the coordinates only when the record moves in or
					// out of China compared with the previous one; otherwise the user's current
					// zoom is kept.
					mMapCtrl.setZoom(GoogleMapUtil.getBaiduZoomLevel(
							mapView.getMaxZoomLevel(), shopLon, shopLat));
				}
				inChina = MapUtil.isInChina(shopLon, shopLat);
			}
		}
	};

	private View.OnClickListener tipOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (mFinanceOverlay.getFocus() != null) {
				((FinanceOverlayItem) mFinanceOverlay.getFocus())
						.getPiCommonInfo();
			}
		}
	};

	private View.OnClickListener OnClickMoveNext = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Both buttons are re-enabled first, so a button disabled after an empty page works
			// again once the user moves in the other direction.
			mNextButton.setEnabled(true);
			mPreButton.setEnabled(true);
			if (mToast != null) {
				mToast.Cancel();
			}

			if (mFinanceOverlay != null) {

				// 这种情况有可能是因为使用了next和prev后导致该项目已经不在显示区
				if (mFinanceOverlay.getFocus() == null
						&& mFinanceOverlay.size() != 0) {
					// The overlay has items but none is focused. Focus goes back to the last
					// focused index, or to the first item if none was ever focused, and no page
					// step is made.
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
						// The current point is saved as oldCenter, so the focus listener keeps the
						// present zoom and only pans to the next item.
						oldCenter = ((FinanceOverlayItem) mFinanceOverlay
								.getFocus()).getPoint();
					}

					// 显示下一个项目，没有时加载下一页
					FinanceOverlayItem next = (FinanceOverlayItem) mFinanceOverlay
							.nextFocus(true);
					// A null result means the last item on this page was already focused, so the
					// next page is requested and the handler focuses that page's first item.
					if (next == null) {
						++mPageNum;
						GetFriendFinancesRunnable getFriendFinancesRunnable = new GetFriendFinancesRunnable(
								mUser.getUserId(), mPageNum);

						mForwards = true;
						getFriendFinancesRunnable
								.setHandler(getFriendFinancesHandler);
						ThreadPoolUtil.getInstance().runTask(
								getFriendFinancesRunnable);
					} else {
						mFinanceOverlay.setFocus(next);
					}
				}
			} else {
				// With no page loaded yet, the current page is requested again.
				GetFriendFinancesRunnable getFriendFinancesRunnable = new GetFriendFinancesRunnable(
						mUser.getUserId(), mPageNum);

				mForwards = true;
				getFriendFinancesRunnable
						.setHandler(getFriendFinancesHandler);
				ThreadPoolUtil.getInstance().runTask(
						getFriendFinancesRunnable);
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
				// 这种情况有可能是因为使用了next和prev后导致该项目已经不在显示区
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

					// 显示上一个项目，没有时加载上一页
					FinanceOverlayItem next = (FinanceOverlayItem) mFinanceOverlay
							.nextFocus(false);

					if (next == null) {
						--mPageNum;
						// Page 1 is the lowest page. Stepping back from it puts the number back to
						// 1 and shows "no more" without making a request.
						if (mPageNum < 1) {
							mPageNum = 1;
							mToast.setText(getString(R.string.no_more)).Show(1);
						} else {
							GetFriendFinancesRunnable getFriendFinancesRunnable = new GetFriendFinancesRunnable(
									mUser.getUserId(), mPageNum);

							mForwards = false;
							getFriendFinancesRunnable
									.setHandler(getFriendFinancesHandler);
							ThreadPoolUtil.getInstance().runTask(
									getFriendFinancesRunnable);
						}
					} else {
						mFinanceOverlay.setFocus(next);
					}
				}
			}
		}
	};

	View.OnClickListener onClickZoomUp = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// After a zoom the button states are recomputed with the same limits used in
			// onGlobalLayout.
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
	private View.OnTouchListener mapTouch = new View.OnTouchListener() {
		// 双击时移动到该位置并放大
		private GestureDetector gd = new GestureDetector(PiApplication.mContext,
				new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onDoubleTap(MotionEvent e) {

						// The tap's pixel position is turned into a map point through the current
						// projection. No point can be found without a projection, and then nothing
						// happens.
						Projection proj = mapView.getProjection();
						if (proj != null) {
							GeoPoint geoPoint = proj.fromPixels((int) e.getX(),
									(int) e.getY());
							if (geoPoint != null) {
								mMapCtrl.animateTo(geoPoint);
								mMapCtrl.zoomIn();
							}

						}
						// Returning false doesn't consume the tap, and onTouch also returns false,
						// so the MapView still gets every touch event.
						return false;
					}
				});

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			gd.onTouchEvent(event);
			return false;
		}
	};

	/**
	 * 只处理返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through finish so the reverse slide animation plays.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onDestroy() {
		if (mToast != null) {
			mToast.Cancel();
		}
		// The shared manager is stopped here and in onPause, and onResume starts it again or
		// creates it if it is null.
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
		// Location updates are switched off while paused and switched back on in onResume.
		mMyLocationOverlay.disableMyLocation();
		if (GetcaiApplication.BaiduMapManager != null) {
			GetcaiApplication.BaiduMapManager.stop();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// The manager is started again if it exists. If it is null, it is created and initialised
		// the same way as in onCreate.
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
			// A pending toast is cancelled when the window loses focus, so it doesn't stay over
			// another screen.
			mToast.Cancel();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void finish() {
		// The pending transition is set after super.finish(), which makes the exit use the reverse
		// of the slide set up in onCreate.
		super.finish();
		overridePendingTransition(R.anim.activity_in_left,
				R.anim.activity_out_right);
	}
}
