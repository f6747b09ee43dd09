/*
 * Shows friends' finance records as markers on a map, one page of news at a time, and lets the
 * user step through them. onCreate starts the shared map manager, adds the location overlay and
 * works out the starting page from the intent. The first layout pass then adds the bottom bars,
 * wires the buttons and starts GetFriendNewsTask. That task fills mUserFinances in the background,
 * then builds or refills mFinanceOverlay and focuses one item; the focus listener fills the tip
 * and pans to the item. The next and previous buttons move the focus and fetch further pages, and
 * the task callbacks roll mPageNum back if a fetch fails.
 */
package com.drarivex.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.drarivex.android.db.FinanceCategoryProvider;
import com.drarivex.android.db.GetcaiDatabaseHelper;
import com.drarivex.android.map.baidu.FinanceItemizedOverlay;
import com.drarivex.android.map.baidu.FinanceOverlayItem;
import com.drarivex.android.model.Finance;
import com.drarivex.android.model.User;
import com.drarivex.android.model.UserFinance;
import com.pi.common.model.PiCommonInfo;
import com.drarivex.android.task.BitmapTaskListener;
import com.drarivex.android.task.GenericTask;
import com.drarivex.android.task.TaskAdapter;
import com.drarivex.android.task.TaskParams;
import com.drarivex.android.task.TaskResult;
import com.drarivex.android.util.CustomToast;
import com.drarivex.android.util.DateTimeUtil;
import com.drarivex.android.util.FinanceUtil;
import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.android.util.ImageDownloader;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.LogUtil;
import com.drarivex.android.util.SavePathUtil;
import com.drarivex.android.util.StringUtil;
import com.drarivex.api.FriendNewsApi;

import java.util.ArrayList;
import java.util.List;

public class FriendNewsMapFinanceActivity extends MapActivity {

    private GetcaiApplication       getcaiApplication;
    private GetcaiDatabaseHelper getcaiDbHelper;
    /**
     * count tallies touch-down events in onTouchEvent and is set back to 0 after every second one.
     */
    private int                     count, cx, cy, pox, poy, pcx, pcy;
    private View                    pbLoading, mPreButton, mNextButton, mZoomUpButton, mZoomDownButton, mTip, mBottomBar, mBottomRightBar;
    private LayoutInflater          mInflater;
    private List<Finance>           mFinances;
    /**
     * Holds the records of the most recently fetched page. The task clears and refills it in
     * _doInBackground, and it is passed to the FinanceItemizedOverlay constructor on the first
     * successful load.
     */
    private List<PiCommonInfo>      mUserFinances;
    private FinanceCategoryProvider mFinanceCategoryProvider;
    /**
     * Null until the first page with at least one record arrives. Later pages reuse this overlay
     * by clearing it and adding new items, and the next and previous handlers check it for null
     * before using it.
     */
    private FinanceItemizedOverlay  mFinanceOverlay;
    /**
     * mFinanceOffset is the record index passed in by the caller. mMaxZoomLevel is read once at
     * first layout and bounds the zoom-in button.
     */
    private int                     mFinanceOffset = 0, mMaxZoomLevel;
    /**
     * Position within the starting page to focus, used only when the overlay is first created.
     */
    private int                     mPageOffset    = 0;
    /**
     * Page numbers start at 1. The counter is moved before each fetch and moved back when the
     * fetch fails, is cancelled or returns no records.
     */
    private int                     mPageNum       = 1;
    private MapView                 mapView;
    private CustomToast             mToast;
    private ImageView               mAvater;
    private final String            photoPath      = SavePathUtil.getInstance().getImagePath();
    private ImageView               myLocationMarker;
    private MapController           mMapCtrl;
    /**
     * Set to the map center when the overlay is first created, and to the point of the item being
     * left on each step. The focus listener resets the zoom only while this is still null.
     */
    private GeoPoint                oldCenter;
    private MyLocationOverlay       mMyLocationOverlay;
    private List<Overlay>           overlays;
    private Drawable                icon;
    private Bundle                  extras;
    /**
     * Timestamps of the first and second touch-down in a pair; their difference is tested against
     * 700 ms.
     */
    private long                    firClick, secClick;

    @Override
    protected void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.map_finance_activity);
        // The map manager is kept in a static field, so it is created and initialized with the API
        // key at most once per process. Later activities reuse it and only call start again.
        if (GetcaiApplication.BaiduMapManager == null) {
            GetcaiApplication.BaiduMapManager = new BMapManager(getApplicationContext());
            GetcaiApplication.BaiduMapManager.init(getString(R.string.baidu_map_api_key),
                    GetcaiApplication.myGeneralListener);
        }
        // The manager is started before initMapActivity hands it to this activity.
        final BMapManager mBMapMan = GetcaiApplication.BaiduMapManager;
        mBMapMan.start();
        super.initMapActivity(mBMapMan);
        mUserFinances = new ArrayList<PiCommonInfo>();
        getcaiApplication = (GetcaiApplication) getApplication();
        getcaiDbHelper = getcaiApplication.getDbHelper();
        mFinanceCategoryProvider = new FinanceCategoryProvider(getcaiDbHelper);
        mFinances = new ArrayList<Finance>();
        mInflater = LayoutInflater.from(this);
        mTip = mInflater.inflate(R.layout.map_finance_activity_tip, null);
        pbLoading = mInflater.inflate(R.layout.map_loading, null);
        pbLoading.setVisibility(View.GONE);

        mapView = (MapView) findViewById(R.id.map_view);
        mToast = new CustomToast(mapView);
        mMapCtrl = mapView.getController();
        mapView.setClickable(true);
        mapView.setDrawOverlayWhenZooming(true);

        overlays = mapView.getOverlays();

        // Location updates are enabled here and again in onResume, and disabled in onPause.
        mMyLocationOverlay = new MyLocationOverlay(this, mapView);
        mMyLocationOverlay.enableMyLocation();
        overlays.add(mMyLocationOverlay);
        // Starts three levels below the map's maximum. The focus listener sets the same level when
        // it runs with oldCenter still null.
        mMapCtrl.setZoom(mapView.getMaxZoomLevel() - 3);
        // The bars and loading indicator are placed using the map's measured width and height,
        // which are only known after layout, so that setup happens in mOnMapDraw.
        mapView.getViewTreeObserver().addOnGlobalLayoutListener(mOnMapDraw);
        extras = getIntent().getExtras();
        if (extras != null) {
            mFinanceOffset = extras.getInt("finance_pass_value_tag", 0);
            // Pages are treated as 20 records each. For example, offset 45 gives page 45/20+1 = 3
            // and position 45-40 = 5 within it, while offset 0 gives page 1, position 0.
            mPageNum = mFinanceOffset / 20 + 1;
            mPageOffset = mFinanceOffset - (mPageNum - 1) * 20;
        }
    }

    private void initMyLocationMarker() {
        if (myLocationMarker == null) {
            final float screenDensity = getResources().getDisplayMetrics().density;
            cx = FinanceOverlayItem.dddi(52, screenDensity);
            cy = FinanceOverlayItem.dddi(58, screenDensity);
            pox = FinanceOverlayItem.dddi(9, screenDensity);
            poy = FinanceOverlayItem.dddi(12, screenDensity);
            pcx = cx - (pox * 2);
            pcy = cy - (poy * 2);

            myLocationMarker = new ImageView(this);
            final String avaterFileName = GetcaiApplication.getUserForPre().getAvatarUrl() + ".jpg";
            final String avaterUrl = GetcaiSettings.GET_CAI_URL.GET_AVATAR_URL + GetcaiApplication.getUserForPre().getUserId() + "/";
            final String saveFileName = photoPath + avaterFileName;
            final ImageDownloader imageDownloader = new ImageDownloader();
            imageDownloader.setBitmapTaskListener(new BitmapTaskListener() {
                @Override
                public void onPostExecute(ImageDownloader.BitmapDownloaderTask bitmapTask, Bitmap result) {
                    if (result != null) {
                        setMyLocationMarkerImage(result);
                    }
                    super.onPostExecute(bitmapTask, result);
                }
            });
            final int imageSize = ImageManageUtil.AVATAR_IMAGE_SIZE;
            final Bitmap largeAvatar = imageDownloader.downloadGetBitmap(saveFileName, avaterUrl,
                    GetcaiApplication.getUserForPre().getGender(), imageSize, imageSize);
            setMyLocationMarkerImage(largeAvatar);
            mapView.addView(myLocationMarker, new MapView.LayoutParams(cx, cy, mMyLocationOverlay.getMyLocation(),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
        if (mMyLocationOverlay.getMyLocation() == null) {
            myLocationMarker.setVisibility(View.GONE);
        } else {
            ((MapView.LayoutParams) myLocationMarker.getLayoutParams()).point = mMyLocationOverlay.getMyLocation();
            myLocationMarker.setVisibility(View.VISIBLE);
        }

    }

    private void setMyLocationMarkerImage(Bitmap result) {
        final Bitmap bmp = Bitmap.createBitmap(cx, cy, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmp);
        final Paint paint = new Paint();
        final Bitmap back = ImageManageUtil.getBitmapFromRes(GetcaiApplication.mContext,
                R.drawable.finance_category_background);
        canvas.drawBitmap(back, new Rect(0, 0, back.getWidth(), back.getHeight()),
                new Rect(0, 0, cx, cy), paint);
        canvas.drawBitmap(result, new Rect(0, 0, result.getWidth(), result.getHeight()),
                new Rect(pox, poy, pox + pcx, poy + pcy), paint);
        final Drawable Avater = new BitmapDrawable(bmp);
        Avater.setBounds(-cx / 2, -cy, cx / 2, 0);
        myLocationMarker.setImageDrawable(Avater);
    }

    /**
     * Runs on every global layout of the map. The one-time setup is guarded by mMapFirstDraw,
     * while the zoom button states are refreshed and preLoad is called on every pass.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener mOnMapDraw = new ViewTreeObserver.OnGlobalLayoutListener() {
        private boolean mMapFirstDraw = true;

        @Override
        public void onGlobalLayout() {
            if (mMapFirstDraw) {
                mBottomBar = mInflater.inflate(R.layout.map_finance_activity_bottom_bar, null);
                mBottomRightBar = mInflater.inflate(R.layout.map_finance_activity_bottom_right_bar, null);
                // Anchored at x 0 and y equal to the map height, with bottom gravity, so the bar
                // sits on the lower-left edge.
                final MapView.LayoutParams bottomBarLp = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 0, mapView.getHeight(),
                        Gravity.BOTTOM);
                mapView.addView(mBottomBar, bottomBarLp);
                // Anchored at the map's right edge, 140 pixels above the bottom, with right
                // gravity.
                mapView.addView(mBottomRightBar, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, mapView.getWidth(), mapView.getHeight() - 140,
                        Gravity.RIGHT));
                // The loading indicator is a 40 by 40 pixel view placed 10 pixels in from the
                // top-right corner. It stays hidden until a fetch begins.
                mapView.addView(pbLoading, new MapView.LayoutParams(40, 40, mapView.getWidth() - 10, 10,
                        Gravity.RIGHT));
                mAvater = (ImageView) findViewById(R.id.iv_avatar);
                mNextButton = findViewById(R.id.iv_map_next);
                mPreButton = findViewById(R.id.iv_map_prev);
                mNextButton.setOnClickListener(OnClickMoveNext);
                mPreButton.setOnClickListener(OnClickMovePre);
                mZoomUpButton = findViewById(R.id.iv_map_zoom_up);
                mZoomDownButton = findViewById(R.id.iv_map_zoom_down);
                mZoomUpButton.setOnClickListener(onClickZoomUp);
                mZoomDownButton.setOnClickListener(onClickZoomDown);
                // The tip starts anchored to the current location, which may still be null, and
                // hidden. showMapTip moves its anchor to whichever item gets focus.
                mapView.addView(mTip, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, mMyLocationOverlay.getMyLocation(),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
                mTip.setVisibility(View.GONE);
                mTip.setOnClickListener(tipOnClick);

                mAvater.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mMyLocationOverlay.getMyLocation() != null) {
                            mMapCtrl.animateTo(mMyLocationOverlay.getMyLocation());
                        }
                    }
                });
                // This marker drawable is passed to the overlay when onPostExecute first creates
                // it. It is set before the task below is started.
                icon = getResources().getDrawable(R.drawable.finance_category_none);
                // The first page fetch starts here, only once, after the buttons that the task
                // enables and disables have been looked up.
                final GetFriendNewsTask getFriendNewsTask = new GetFriendNewsTask(mPageNum, true);
                getFriendNewsTask.execute();
                ImageManageUtil.showAvater(mAvater, GetcaiApplication.getUserForPre());
                mMaxZoomLevel = mapView.getMaxZoomLevel();
                if (mMyLocationOverlay.getMyLocation() != null) {
                    mMapCtrl.animateTo(mMyLocationOverlay.getMyLocation());
                }

                mMapFirstDraw = false;
            }
            // Zoom-in stays enabled only below mMaxZoomLevel, and zoom-out only above level 1.
            // These are the same bounds the zoom click handlers use.
            mZoomUpButton.setEnabled(mapView.getZoomLevel() < mMaxZoomLevel);
            mZoomDownButton.setEnabled(!(mapView.getZoomLevel() <= 1));
            mapView.preLoad();
        }
    };

    /**
     * Clearing the focus hides the tip. A new focus fills and positions the tip, then pans the map
     * to the focused item. If oldCenter is still null at that point, the zoom is first reset to
     * three below the maximum and oldCenter takes the user's location.
     */
    private final ItemizedOverlay.OnFocusChangeListener mOnFocusChangeListener = new ItemizedOverlay.OnFocusChangeListener() {
        @Override
        public void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus) {
            if (newFocus == null) {
                mTip.setVisibility(View.GONE);
            } else {
                final FinanceOverlayItem item = (FinanceOverlayItem) newFocus;
                showMapTip(item);
                mTip.setVisibility(View.VISIBLE);
                if (mFinanceOverlay.getFocus() != null) {
                    if (oldCenter == null) {
                        mMapCtrl.setZoom(mapView.getMaxZoomLevel() - 3);
                        oldCenter = mMyLocationOverlay.getMyLocation();
                    }
                    mMapCtrl.animateTo(((FinanceOverlayItem) mFinanceOverlay.getFocus()).getPoint());
                }
            }
        }
    };

    /**
     * Attached to mTip, which the focus listener shows only while an item has focus.
     */
    private final View.OnClickListener tipOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mFinanceOverlay.getFocus() != null) {
                // Only a focused item that carries a record opens the detail screen, which
                // receives it under the picommon_pass_value key.
                final PiCommonInfo userfinance = ((FinanceOverlayItem) mFinanceOverlay.getFocus()).getPiCommonInfo();
                if (userfinance != null) {
                    final Intent intent = new Intent(FriendNewsMapFinanceActivity.this, PicDetailActivity.class);
                    intent.putExtra("picommon_pass_value", userfinance);
                    startActivityForResult(intent, 1);
                }
            }
        }
    };

    /**
     * With nothing focused, focus goes to item 0, then to the item at getLastFocusedIndex whenever
     * that is not -1. With an item focused, focus steps forward. Stepping past the last item of
     * the page fetches the next page, and the task focuses that page's first item.
     */
    private final View.OnClickListener OnClickMoveNext = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Both buttons are re-enabled on each press. This clears the disabled state left on
            // one of them when a page came back empty.
            mNextButton.setEnabled(true);
            mPreButton.setEnabled(true);
            if (mToast != null) mToast.Cancel();
            if (mFinanceOverlay != null) {
                if (mFinanceOverlay.getFocus() == null && mFinanceOverlay.size() != 0) {
                    mFinanceOverlay.setFocus((FinanceOverlayItem) mFinanceOverlay.getItem(0));
                    if (mFinanceOverlay.getLastFocusedIndex() != -1) {
                        mFinanceOverlay.setFocus((FinanceOverlayItem) mFinanceOverlay.getItem(mFinanceOverlay.getLastFocusedIndex()));
                    }
                } else {
                    if (mFinanceOverlay.getFocus() != null) {
                        // Remembers the point of the item being left before focus moves on.
                        oldCenter = ((FinanceOverlayItem) mFinanceOverlay.getFocus()).getPoint();
                    }
                    final FinanceOverlayItem next = (FinanceOverlayItem) mFinanceOverlay.nextFocus(true);
                    // nextFocus gives null past the end of the page. mPageNum is advanced before
                    // the fetch so the task loads that page, and the task takes the increment back
                    // if the load fails, is cancelled or comes back empty.
                    if (next == null) {
                        mPageNum++;
                        final GetFriendNewsTask getFriendNewsTask = new GetFriendNewsTask(mPageNum, true);
                        getFriendNewsTask.execute();
                    } else {
                        mFinanceOverlay.setFocus(next);
                    }
                }
            }
        }
    };

    /**
     * Mirrors the next handler but steps backwards. The task is created with forwards false, so it
     * focuses the last item of the page it loads.
     */
    private final View.OnClickListener OnClickMovePre = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mNextButton.setEnabled(true);
            mPreButton.setEnabled(true);
            if (mToast != null) mToast.Cancel();
            if (mFinanceOverlay != null) {
                if (mFinanceOverlay.getFocus() == null && mFinanceOverlay.size() != 0) {
                    mFinanceOverlay.setFocus((FinanceOverlayItem) mFinanceOverlay.getItem(0));
                    if (mFinanceOverlay.getLastFocusedIndex() != -1) {
                        mFinanceOverlay.setFocus((FinanceOverlayItem) mFinanceOverlay.getItem(mFinanceOverlay.getLastFocusedIndex()));
                    }
                } else {
                    if (mFinanceOverlay.getFocus() != null) {
                        oldCenter = ((FinanceOverlayItem) mFinanceOverlay.getFocus()).getPoint();
                    }
                    final FinanceOverlayItem next = (FinanceOverlayItem) mFinanceOverlay.nextFocus(false);
                    if (next == null) {
                        mPageNum--;
                        // Page 1 is the floor. Rather than fetching page 0, the counter is put
                        // back to 1 and a toast reports that there is nothing earlier.
                        if (mPageNum < 1) {
                            mPageNum = 1;
                            mToast.setText(getString(R.string.no_more)).Show(Toast.LENGTH_LONG);
                        } else {
                            final GetFriendNewsTask getFriendNewsTask = new GetFriendNewsTask(mPageNum, false);
                            getFriendNewsTask.execute();
                        }
                    } else {
                        mFinanceOverlay.setFocus(next);
                    }
                }
            }

        }
    };

    /**
     * Anchors mTip to the item's point and fills its fields from the item's record. The item's
     * PiCommonInfo is cast to Finance and its getUser to User; the task sets the user on each
     * finance before adding it, so the tip can read the name and avatar from the finance alone.
     */
    private void showMapTip(FinanceOverlayItem item) {
        final TextView tvTime = (TextView) findViewById(R.id.tv_map_tip_time);
        final TextView tvCategory = (TextView) findViewById(R.id.tv_map_tip_category);
        final TextView tvClass = (TextView) findViewById(R.id.tv_map_tip_class);
        final TextView tvAmt = (TextView) findViewById(R.id.tv_map_tip_amt);
        final TextView tvUserName = (TextView) findViewById(R.id.tv_map_tip_username);
        final TextView tvShop = (TextView) findViewById(R.id.tv_map_tip_shop);
        final MapView.LayoutParams lp = (MapView.LayoutParams) mTip.getLayoutParams();
        lp.point = item.getPoint();
        // Lifts the tip by the marker's height less 10 pixels so it sits just above the marker.
        // For example, an item height of 40 gives y = -30.
        lp.y = -item.getHeight() + 10;
        mTip.setLayoutParams(lp);
        // Keeps the tip drawn above the other views added to the map.
        mTip.bringToFront();
        final ImageView ivAvater = (ImageView) findViewById(R.id.iv_map_tip_avatar);
        final Finance finance = (Finance) item.getPiCommonInfo();
        final User user = (User) finance.getUser();
        // The category name is looked up in the local database by the record's category id.
        final String categoryName = mFinanceCategoryProvider.queryFinanceCategory(finance.getFinanceCategoryId()).getFinanceCategoryName();
        // The first label is the default for any finance class; only class 1 switches to the
        // second label.
        String className = "支出";
        if (finance.getFinanceClass() == 1) {
            className = "收入";
        }
        tvTime.setText(DateTimeUtil.getRelativeDate(finance.getFinanceTime()));
        tvCategory.setText(categoryName);
        tvClass.setText(className);
        tvAmt.setText(StringUtil.formateDoubleToMoneyString(finance.getFinanceAmt()));
        tvUserName.setText(user.getUserName());
        // The shop name is shown only when a shop exists and its name is not empty. Otherwise the
        // field is set to an empty string so the previous item's shop does not stay on screen.
        if (finance.getShop() != null && (!StringUtil.IsEmpty(finance.getShop().getShopName()))) {
            tvShop.setText(finance.getShop().getShopName());
        } else tvShop.setText("");
        ImageManageUtil.showAvater(ivAvater, user);
    }

    /**
     * Zooms in, then recomputes both buttons with the same bounds as the layout listener: the top
     * is mMaxZoomLevel and the bottom is level 1.
     */
    View.OnClickListener onClickZoomUp = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mMapCtrl.zoomIn();
            mZoomUpButton.setEnabled(mapView.getZoomLevel() < mMaxZoomLevel);
            mZoomDownButton.setEnabled((mapView.getZoomLevel() > 1));
        }
    };

    /**
     * Zooms out, then recomputes both buttons with the same bounds as onClickZoomUp.
     */
    View.OnClickListener onClickZoomDown = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mMapCtrl.zoomOut();
            mZoomUpButton.setEnabled(mapView.getZoomLevel() < mMaxZoomLevel);
            mZoomDownButton.setEnabled((mapView.getZoomLevel() > 1));
        }
    };

    /**
     * Loads one page of friend news into mUserFinances off the UI thread. On the UI thread it then
     * rebuilds the overlay and focuses the first item when moving forwards or the last item when
     * moving backwards. mForwards also tells the callbacks which way to roll mPageNum back.
     */
    private class GetFriendNewsTask extends GenericTask {
        private int     mPage;
        private boolean mForwards;

        public GetFriendNewsTask(int page, boolean forwards) {
            mPage = page;
            mForwards = forwards;
            // adapter is an instance field initializer, which runs before the constructor body, so
            // it is already set here.
            setmTaskListener(adapter);
        }

        @Override
        public TaskResult _doInBackground(TaskParams... params) {
            try {
                final FriendNewsApi api = new FriendNewsApi(mPage);
                api.handleHttpGet();
                // mUserFinances is cleared only after the request and filtering have succeeded. An
                // exception before this point leaves the previous page's records in place.
                final List<UserFinance> locationUserFinances = FinanceUtil.getLocationUserFinances(api.getFriendNews());
                mUserFinances.clear();
                for (UserFinance userFinance : locationUserFinances) {
                    // Entries without a finance are skipped. Each one kept has its user attached
                    // so showMapTip can reach the user through the finance.
                    if (userFinance.getFinance() != null) {
                        userFinance.getFinance().setUser(userFinance.getUser());
                        mUserFinances.add(userFinance.getFinance());
                    }
                }
                return TaskResult.OK;
            } catch (Exception e) {
                LogUtil.recordException(this.toString(), e);
            }
            return TaskResult.FAILED;
        }

        private TaskAdapter adapter = new TaskAdapter() {
            Toast mLoadingToast;

            @Override
            public String getName() {
                return "GetFriendNews";
            }

            // Shows a loading toast and the progress view, and disables both buttons. This stops
            // the handlers from moving mPageNum again while a fetch is running.
            @Override
            public void onPreExecute(GenericTask task) {
                String result = getString(R.string.fetch_from_net);
                mLoadingToast = Toast.makeText(FriendNewsMapFinanceActivity.this, result, Toast.LENGTH_SHORT);
                mLoadingToast.show();
                pbLoading.setVisibility(View.VISIBLE);
                mPreButton.setEnabled(false);
                mNextButton.setEnabled(false);
                super.onPreExecute(task);
            }

            @Override
            public void onCancelled(GenericTask task) {
                mLoadingToast.cancel();
                pbLoading.setVisibility(View.GONE);
                // Undoes the move made before the fetch. For example, pressing next on page 2 sets
                // mPageNum to 3, and cancelling returns it to 2.
                if (mForwards) {
                    mPageNum--;
                } else {
                    mPageNum++;
                }
                mPreButton.setEnabled(true);
                mNextButton.setEnabled(true);
                super.onCancelled(task);
            }

            @Override
            public void onPostExecute(GenericTask task, TaskResult result) {
                mLoadingToast.cancel();
                pbLoading.setVisibility(View.GONE);
                if (result == TaskResult.OK) {
                    if (mUserFinances.size() > 0) {
                        // Later pages replace every item of the existing overlay, then focus the
                        // first item when moving forwards or the last item when moving backwards.
                        if (mFinanceOverlay != null) {
                            mFinanceOverlay.clear();
                            for (PiCommonInfo userFinance : mUserFinances) {
                                mFinanceOverlay.addOverlay(new FinanceOverlayItem(userFinance,
                                        FriendNewsMapFinanceActivity.this, false));
                            }
                            if (mForwards) {
                                mFinanceOverlay.setFocus((FinanceOverlayItem) mFinanceOverlay.getItem(0));
                            } else {
                                mFinanceOverlay.setFocus((FinanceOverlayItem) mFinanceOverlay.getItem(mFinanceOverlay.size() - 1));
                            }
                        } else {
                            // On the first load the overlay is built from the fetched list and
                            // added to the map overlays. The focus listener is attached before
                            // setFocus, so this first focus already shows the tip.
                            mFinanceOverlay = new FinanceItemizedOverlay(icon, mUserFinances,
                                    FriendNewsMapFinanceActivity.this, false);
                            overlays.add(mFinanceOverlay);
                            mFinanceOverlay.setOnFocusChangeListener(mOnFocusChangeListener);
                            oldCenter = mapView.getMapCenter();
                            // The starting position is clamped to the page size. For example,
                            // offset 5 on a page with 3 records focuses index 2.
                            mFinanceOverlay.setFocus((FinanceOverlayItem) mFinanceOverlay.getItem(
                                    Math.min(mPageOffset, mFinanceOverlay.size() - 1)));
                        }
                        mPreButton.setEnabled(true);
                        mNextButton.setEnabled(true);
                    } else {
                        // On an empty page, the button for the direction travelled is disabled and
                        // the counter is undone. The button stays off until the other button is
                        // pressed, because both handlers re-enable both buttons.
                        mPreButton.setEnabled(true);
                        mNextButton.setEnabled(true);
                        if (mForwards) {
                            mNextButton.setEnabled(false);
                            mPageNum--;
                        } else {
                            mPreButton.setEnabled(false);
                            mPageNum++;
                        }
                        mToast.setText(getString(R.string.no_more)).Show(Toast.LENGTH_LONG);
                    }
                } else {
                    // A failed fetch reuses mLoadingToast for the error message, rolls the page
                    // back the same way as a cancel, and re-enables both buttons.
                    final String result00 = getString(R.string.login_status_network_or_connection_error);
                    mLoadingToast = Toast.makeText(FriendNewsMapFinanceActivity.this, result00, Toast.LENGTH_SHORT);
                    mLoadingToast.show();
                    if (mForwards) {
                        mPageNum--;
                    } else {
                        mPageNum++;
                    }
                    mPreButton.setEnabled(true);
                    mNextButton.setEnabled(true);
                }
                super.onPostExecute(task, result);
            }
        };
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The back key finishes the activity directly and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        if (mToast != null) mToast.Cancel();
        // Stops the shared map manager before the map view reference is dropped.
        GetcaiApplication.BaiduMapManager.stop();
        mapView.destroyDrawingCache();
        mapView = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (mToast != null) mToast.Cancel();
        // Location updates and the shared map manager are stopped while the activity is not in the
        // foreground. onResume starts them again in the opposite order.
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
    public void onNewIntent(Intent intent) {
        if (mToast != null) mToast.Cancel();
        super.onNewIntent(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            // The custom toast is cancelled whenever the window loses focus, so it does not stay
            // over another screen.
            mToast.Cancel();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Counts touch-downs in pairs. A second touch-down within 700 ms of the first centres the map
     * on the touched point and zooms in one level. The counter and timestamps reset after every
     * second touch, fast or not. For example, downs at 1000 and 1500 ms zoom, while downs at 1000
     * and 1800 ms do not. The event is always passed on to super.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            count++;
            if (count == 1) {
                firClick = System.currentTimeMillis();
            } else if (count == 2) {
                secClick = System.currentTimeMillis();
                if (secClick - firClick < 700) {
                    final Projection projection = mapView.getProjection();
                    final GeoPoint p = projection.fromPixels((int) ev.getX(), (int) ev.getY());
                    mMapCtrl.animateTo(p);
                    mMapCtrl.zoomIn();
                }
                count = 0;
                firClick = 0;
                secClick = 0;
            }
        }
        return super.onTouchEvent(ev);
    }
}
