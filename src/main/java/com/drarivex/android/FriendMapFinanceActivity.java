/*
 * Shows one user's location-tagged finance records on a Baidu map, a page of twenty at a time.
 * onCreate starts the shared map manager and adds the my-location overlay. It also turns the
 * incoming record offset into a page number and an index within that page. On the first layout
 * pass the global-layout listener builds the bottom bars, buttons and tip bubble, then starts the
 * first fetch. GetFriendFinancesTask fills the shared mUserFinances list in the background, and
 * its adapter creates or rebuilds the finance overlay and sets focus. The previous/next buttons
 * step focus through the overlay and request the neighbouring page when focus runs off either end,
 * undoing the page change if that fetch comes back empty, fails or is cancelled.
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
import com.drarivex.android.database.GetcaiDbHelper;
import com.drarivex.android.location.FinanceItemizedOverlay;
import com.drarivex.android.location.FinanceOverlayItem;
import com.drarivex.android.model.Finance;
import com.drarivex.android.model.User;
import com.drarivex.android.model.UserFinance;
import com.drarivex.android.task.GenericTask;
import com.drarivex.android.task.TaskAdapter;
import com.drarivex.android.task.TaskParams;
import com.drarivex.android.task.TaskResult;
import com.drarivex.android.util.CustomToast;
import com.drarivex.android.util.DateTimeUtil;
import com.drarivex.android.util.FinanceUtil;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.LogUtil;
import com.drarivex.android.util.SavePathUtil;
import com.drarivex.android.util.StringUtil;
import com.drarivex.api.FriendFinanceApi;

import java.util.ArrayList;
import java.util.List;

public class FriendMapFinanceActivity extends MapActivity {
	private FinanceItemizedOverlay mFinanceOverlay;
	private Bundle extras;
	private MapView mapView;
	private List<Overlay> overlays;
	private Drawable icon;
    private GetcaiDbHelper getcaiDbHelper;
    private GetcaiApplication getcaiApplication;
    private FinanceCategoryProvider mFinanceCategoryProvider;
	/**
	 * Absolute index of the record the caller asked to see; it is split into mPageNum and
	 * mPageOffset in onCreate.
	 */
	private int mFinanceOffset = 0;
	private int mPageOffset = 0;
	/**
	 * One-based page number. The previous/next handlers move it before fetching, and the task
	 * adapter moves it back when the fetch brings nothing usable.
	 */
	private int mPageNum = 1;
	private User mUser;
	private final String photoPath=SavePathUtil.getInstance().getImagePath();
	private LayoutInflater mInflater;
	private View mZoomUpButton, mZoomDownButton;
    private View mTip;
    private View pbLoading;
    private View mPreButton, mNextButton;
    private View mBottomBar;
    private View mBottomRightBar;
    private ImageView mAvater;
    private CustomToast mToast;
    private MapController mMapCtrl;
    private int mMaxZoomLevel;
    /**
     * Holds the point the map was last centred on. It is set to the map centre when the overlay is
     * first created and to the focused item's point before each step. The focus listener resets
     * the zoom only while it is still null.
     */
    private GeoPoint oldCenter;

	/**
	 * Shared between the background task, which clears and refills it, and the adapter on the UI
	 * thread, which reads it. The same list instance is also handed to the FinanceItemizedOverlay
	 * constructor on first load.
	 */
	private List<UserFinance> mUserFinances;
	private MyLocationOverlay mMyLocationOverlay;

	@Override
    protected void onCreate (Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.map_finance_activity);

        // The manager lives in a static field, so it is built and initialised only once per
        // process. It is started on every create, stopped in onPause and onDestroy, and restarted
        // in onResume.
        if(GetcaiApplication.BaiduMapManager==null){
        	GetcaiApplication.BaiduMapManager = new BMapManager(getApplicationContext());
        	GetcaiApplication.BaiduMapManager.init(this.getString(R.string.baidu_map_api_key), GetcaiApplication.myGeneralListener);
        }
        GetcaiApplication.BaiduMapManager.start();
        // 如果使用地图 SDK，请初始化地图 Activity
        super.initMapActivity(GetcaiApplication.BaiduMapManager);

        mUserFinances = new ArrayList<UserFinance>();
        getcaiApplication = (GetcaiApplication)this.getApplication();
		getcaiDbHelper = getcaiApplication.getDbHelper();
		mFinanceCategoryProvider = new FinanceCategoryProvider(getcaiDbHelper);
		mInflater = LayoutInflater.from(this);
		mTip = mInflater.inflate(R.layout.map_finance_activity_tip, null);
		pbLoading = mInflater.inflate(R.layout.map_loading, null);
		pbLoading.setVisibility(View.GONE);

        mapView = (MapView)findViewById(R.id.map_view);
        mToast = new CustomToast(mapView);
        mMapCtrl = mapView.getController();
        mapView.setClickable(true);
		mapView.setDrawOverlayWhenZooming(true);
		overlays = mapView.getOverlays();
		mMyLocationOverlay = new MyLocationOverlay(this, mapView);
		//启用更新并显示当前位置
		mMyLocationOverlay.enableMyLocation();
		overlays.add(mMyLocationOverlay);

        // Starts three levels below the maximum zoom. The focus listener resets to the same level.
        mMapCtrl.setZoom(mapView.getMaxZoomLevel()-3);

        	// Views whose placement needs the map's measured width and height are added from this
        	// listener rather than here, because a view has no size yet during onCreate.
        	mapView.getViewTreeObserver().addOnGlobalLayoutListener(mOnMapDraw);

        	extras = this.getIntent().getExtras();

			if (extras != null) {
				mFinanceOffset  = extras.getInt("finance_pass_value_tag", 0);
				// Pages hold twenty records. For example, offset 45 gives page 45/20+1 = 3 and
				// in-page index 45-40 = 5, while offset 0 gives page 1, index 0.
				mPageNum = (mFinanceOffset/20)+1;
				mPageOffset = mFinanceOffset - ((mPageNum-1)*20);
				mUser = (User) extras.getSerializable("USER_PASS_VALUE_TAG");
			}
    }

    private ViewTreeObserver.OnGlobalLayoutListener mOnMapDraw = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            // mMapFirstDraw is declared inside this listener, so the block below runs once and the
            // zoom-button update after it runs on every layout pass.
            if (mMapFirstDraw) {
                mBottomBar = mInflater.inflate(R.layout.map_finance_activity_bottom_bar, null);
                mBottomRightBar = mInflater.inflate(R.layout.map_finance_activity_bottom_right_bar, null);

                MapView.LayoutParams lp = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
                        MapView.LayoutParams.WRAP_CONTENT,
                        0,
                        mapView.getHeight(),
                        80);

                mapView.addView(mBottomBar, lp);
                
                // Pins the right-hand bar to the map's right edge, 140 pixels above its bottom.
                mapView.addView(mBottomRightBar, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
                        MapView.LayoutParams.WRAP_CONTENT,
                        mapView.getWidth(),
                        mapView.getHeight() - 140,
                        MapView.LayoutParams.RIGHT));
                
                // Places a 40 by 40 loading indicator 10 pixels in from the top-right corner.
                mapView.addView(pbLoading, new MapView.LayoutParams(
                		40,
                        40,
                        mapView.getWidth() - 10,
                        10,
                        MapView.LayoutParams.RIGHT));

                // These lookups only succeed after the bars have been added to mapView, which sits
                // in the activity's content view.
                mAvater = (ImageView)findViewById(R.id.iv_avater);

                mNextButton = findViewById(R.id.iv_map_next);
                mPreButton = findViewById(R.id.iv_map_prev);
                mNextButton.setOnClickListener(OnClickMoveNext);
                mPreButton.setOnClickListener(OnClickMovePre);
                
                mZoomUpButton = findViewById(R.id.iv_map_zoom_up);
                mZoomDownButton = findViewById(R.id.iv_map_zoom_down);
                mZoomUpButton.setOnClickListener(onClickZoomUp);
                mZoomDownButton.setOnClickListener(onClickZoomDown);

                // Anchors the tip at the user's current location for now. showMapTip later moves
                // it to the focused record, and it stays hidden until something gets focus.
                mapView.addView(mTip,
                        new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
                                MapView.LayoutParams.WRAP_CONTENT,
                                mMyLocationOverlay.getMyLocation(),
                                MapView.LayoutParams.BOTTOM_CENTER ));

                mTip.setVisibility(View.GONE);
                mTip.setOnClickListener(tipOnClick);
                mAvater.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (mMyLocationOverlay.getMyLocation() != null) {
                        	mMapCtrl.animateTo(mMyLocationOverlay.getMyLocation());
                        }
                    }
                });

                icon = getResources().getDrawable(R.drawable.finance_category_none);
                // The first fetch starts only here, after the buttons exist, because the task
                // adapter enables and disables them.
                GetFriendFinancesTask getFriendFinancesTask = new GetFriendFinancesTask(mUser.getUserId(),mPageNum, true);
    			getFriendFinancesTask.execute();
                ImageManageUtil.showAvater(mAvater, mUser);
                mMapFirstDraw = false;
                // Cached for the zoom-button checks, which compare the current level against it.
                mMaxZoomLevel =mapView.getMaxZoomLevel();
            }
            // Recomputed on every layout pass, so the buttons also follow zoom changes made by
            // gestures. Level 1 is treated as the floor.
            mZoomUpButton.setEnabled(mapView.getZoomLevel() < mMaxZoomLevel);
            mZoomDownButton.setEnabled(mapView.getZoomLevel() > 1);
            mapView.preLoad();
        }
        
        private boolean mMapFirstDraw = true;
    };

    private ItemizedOverlay.OnFocusChangeListener mOnFocusChangeListener = new ItemizedOverlay.OnFocusChangeListener() {
        public void onFocusChanged(ItemizedOverlay overlay, OverlayItem item) {
            // A null item means focus was cleared, so the tip is hidden.
            if (item == null) {
                mTip.setVisibility(View.GONE);
            } else {
                FinanceOverlayItem financeOverlayItem = (FinanceOverlayItem)item;
                showMapTip(financeOverlayItem);
                mTip.setVisibility(View.VISIBLE);
                if(mFinanceOverlay.getFocus()!=null){
                	// Only while oldCenter is unset does this reset the zoom and record the user's
                	// own position. After that, focus changes just pan to the focused record.
                	if(oldCenter == null){
                		mMapCtrl.setZoom(mapView.getMaxZoomLevel()-3);
                        oldCenter = mMyLocationOverlay.getMyLocation();
                	}
                	mMapCtrl.animateTo(((FinanceOverlayItem) mFinanceOverlay.getFocus()).getPoint());
    			}
            }
        }
    };
  
    /**
     * Fills the tip bubble from the focused item and moves it there. Its y offset is minus the
     * marker height plus 10, so a 50-pixel marker gives -40 and the bubble sits just above the
     * pin.
     */
    private void showMapTip(FinanceOverlayItem financeOverlayItem) {
        TextView tvTime = (TextView)findViewById(R.id.tv_map_tip_time);
        TextView tvCategory = (TextView)findViewById(R.id.tv_map_tip_category);
        TextView tvClass = (TextView)findViewById(R.id.tv_map_tip_class);
        TextView tvAmt = (TextView)findViewById(R.id.tv_map_tip_amt);
        TextView tvUserName = (TextView)findViewById(R.id.tv_map_tip_username);
        TextView tvShop = (TextView)findViewById(R.id.tv_map_tip_shop);
        MapView.LayoutParams mapLayoutParams = (MapView.LayoutParams) mTip.getLayoutParams();
        mapLayoutParams.point = financeOverlayItem.getPoint();
        mapLayoutParams.y = -financeOverlayItem.getHeight() + 10;
        mTip.setLayoutParams(mapLayoutParams);
        mTip.bringToFront();
        ImageView ivAvater = (ImageView)findViewById(R.id.iv_map_tip_avater);
            
            Finance finance= financeOverlayItem.getFinance();
            User user = financeOverlayItem.getUser();
            // Looks the category name up in the local database by the record's category id.
            String categoryName = mFinanceCategoryProvider.queryFinanceCategory(finance.getFinanceCategoryId()).getFinanceCategoryName();
			String className = "支出";            
			// A finance class of 1 gets the income label; every other value keeps the expense
			// label.
			if(finance.getFinanceClass() == 1)
            	className = "收入";
            tvTime.setText(DateTimeUtil.getRelativeDate(finance.getFinanceTime()));
            tvCategory.setText(categoryName);
            tvClass.setText(className);
            tvAmt.setText(StringUtil.formateDoubleToMoneyString(finance.getFinanceAmt()));
            tvUserName.setText(user.getUserName());
            if (finance.getShop() != null && !StringUtil.IsEmpty(finance.getShop().getShopName())) {
                tvShop.setText(finance.getShop().getShopName());
            } else {
                tvShop.setText("");
            }
            // Every item was built with mUser in the task, so the tip shows the page owner's
            // avatar.
            ImageManageUtil.showAvater(ivAvater, mUser);
    }

	/**
	 * Tapping the tip opens the detail screen for the focused record (request code 1). Nothing
	 * happens when nothing is focused or the item carries no UserFinance.
	 */
	private View.OnClickListener tipOnClick = new View.OnClickListener() {
		public void onClick(View v) {
            if (mFinanceOverlay.getFocus() != null) {
            	UserFinance userFinance = ((FinanceOverlayItem)mFinanceOverlay.getFocus()).getUserFinance();
                if (userFinance != null) {
                	Intent it = new Intent(FriendMapFinanceActivity.this, FinanceDetailActivity.class);
                	it.putExtra(FriendMapFinanceActivity.this.getString(R.string.finance_pass_value_tag), userFinance);
                	FriendMapFinanceActivity.this.startActivityForResult(it, 1);
                }
            }
		}
	};

	/**
	 * Steps forward. If nothing is focused but the page has items, it refocuses the last focused
	 * index, or item 0 if there is none. Otherwise it asks the overlay for the next item and, past
	 * the last one, fetches the following page.
	 */
	private View.OnClickListener OnClickMoveNext = new View.OnClickListener() {
		public void onClick(View v) {
			mNextButton.setEnabled(true);
			mPreButton.setEnabled(true);
			if (mToast != null) 
				mToast.Cancel();
			if (mFinanceOverlay != null) {
				if ((mFinanceOverlay.getFocus() == null) && mFinanceOverlay.size() != 0) {
					mFinanceOverlay.setFocus((FinanceOverlayItem) mFinanceOverlay.getItem(0));
					if (mFinanceOverlay.getLastFocusedIndex() != -1)
						mFinanceOverlay.setFocus((FinanceOverlayItem) mFinanceOverlay.getItem(mFinanceOverlay.getLastFocusedIndex()));
				} else {
					// Saves the current point before moving, so oldCenter stays non-null and the
					// focus listener does not reset the zoom.
					if (mFinanceOverlay.getFocus() != null)
						oldCenter = ((FinanceOverlayItem) mFinanceOverlay.getFocus()).getPoint();
					FinanceOverlayItem nextItem = (FinanceOverlayItem)mFinanceOverlay.nextFocus(true);
					if (nextItem == null) {
	                    // The page is advanced before the fetch; the adapter steps it back if the
	                    // new page is empty, fails or is cancelled.
	                    mPageNum++;
						GetFriendFinancesTask getFriendFinancesTask = new GetFriendFinancesTask(mUser.getUserId(), mPageNum, true);
						getFriendFinancesTask.execute();
					} else {
						mFinanceOverlay.setFocus(nextItem);
					}
				}

			}
		}
	};

	/**
	 * Mirror of the next handler. Stepping back past the first item loads the previous page, whose
	 * last item then gets focus.
	 */
	private View.OnClickListener OnClickMovePre = new View.OnClickListener() {
		public void onClick(View v) {
			mNextButton.setEnabled(true);
			mPreButton.setEnabled(true);
			if (mToast != null)
				mToast.Cancel();
			if (mFinanceOverlay != null) {
				if ((mFinanceOverlay.getFocus() == null) && mFinanceOverlay.size() != 0) {
					mFinanceOverlay.setFocus((FinanceOverlayItem) mFinanceOverlay.getItem(0));
					if (mFinanceOverlay.getLastFocusedIndex() != -1)
						mFinanceOverlay.setFocus((FinanceOverlayItem) mFinanceOverlay.getItem(mFinanceOverlay.getLastFocusedIndex()));
				} else {
					if (mFinanceOverlay.getFocus() != null)
						oldCenter = ((FinanceOverlayItem) mFinanceOverlay.getFocus()).getPoint();
					FinanceOverlayItem nextItem = (FinanceOverlayItem)mFinanceOverlay.nextFocus(false);
					if (nextItem == null) {
	                    mPageNum--;
	                    // Page 1 is the lower bound. At that point the page number is clamped, no
	                    // fetch is made and the no-more toast is shown instead.
	                    if (mPageNum < 1) {
	                        mPageNum = 1;
	                        mToast.setText(getString(R.string.no_more)).Show(Toast.LENGTH_LONG);
	                    } else {
	        				GetFriendFinancesTask getFriendFinancesTask = new GetFriendFinancesTask(mUser.getUserId(), mPageNum, false);
	        				getFriendFinancesTask.execute();
	                    }
					} else {
						mFinanceOverlay.setFocus(nextItem);
					}
				}

			}
		}
	};
    
	/**
	 * Zooms one level, then re-applies the same enable rules used on each layout pass.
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	boolean isRet = false;
        // The back key finishes the activity directly and reports the key as handled; all other
        // keys go to the map activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	finish();
        	isRet = true;
        }else{
        	isRet = super.onKeyDown(keyCode, event);
        }
        return isRet;
    }

	@Override
	protected void onDestroy() {
		if (mToast != null)
			mToast.Cancel();
		// Also stops the shared map manager, which onPause has already stopped once.
		mapView.destroyDrawingCache();
		mapView=null;
		GetcaiApplication.BaiduMapManager.stop();
		super.onDestroy();
	

	}

	@Override
	protected void onPause() {
		if (mToast != null)
			mToast.Cancel();
		// Location updates are paused here and re-enabled in onResume, together with the map
		// manager.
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
		// No route is ever drawn on this map.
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
        // mToast is created in onCreate, so it exists here. Any message is dropped once the window
        // loses focus.
        if (!hasFocus)
            mToast.Cancel();
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Double-tap state: the number of downs seen so far and the times of the first and second.
     */
    private int count = 0;
    private long firClick;
    private long secClick;

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Counts ACTION_DOWN events in pairs. For example, downs at 1000 and 1500 ms (500 < 700)
		// centre and zoom on the second tap, while 1000 and 1800 do not. Either way the state
		// resets, so a third tap starts a new pair.
		if(e.getAction()==MotionEvent.ACTION_DOWN){
			count++;
			if (count == 1) {
				firClick = System.currentTimeMillis();
			} else if (count == 2) {
				secClick = System.currentTimeMillis();
				// Double tap: center on the tapped point and zoom in
				if (secClick - firClick < 700) {
					Projection projection=mapView.getProjection();
					GeoPoint p=projection.fromPixels((int)e.getX(), (int)e.getY());
					mMapCtrl.animateTo(p);
					mMapCtrl.zoomIn();
				}
				count = 0;
				firClick = 0;
				secClick = 0;
			}
		}
		return super.onTouchEvent(e);
	}

	/**
	 * Fetches one page of twenty records for a user. mForwards decides which end of the page gets
	 * focus and which way the page number is undone.
	 */
	private class GetFriendFinancesTask extends GenericTask {
		private int mPage;
		private boolean mForwards;
		private int mUserId;
		public GetFriendFinancesTask(int userId, int page,boolean forwards){
			mPage = page;
			mForwards = forwards;
			mUserId = userId;
			// Field initialisers run before the constructor body, so adapter is already built when
			// it is registered here.
			setmTaskListener(adapter);
		}
		
		@Override
		public TaskResult _doInBackground(TaskParams... params) {
			TaskResult result = TaskResult.FAILED;
			try {
				FriendFinanceApi friendFinancesApi = new FriendFinanceApi(mUserId, mPage, 20, 0L);
				friendFinancesApi.handleHttpGet();
				// Takes the raw API result through FinanceUtil. An exception anywhere is logged
				// and leaves the result FAILED.
				List<Finance> finances = FinanceUtil.getLocationFinances((List) friendFinancesApi.getResult());
		        // Cleared before refilling, so the list holds only this page's records, each
		        // paired with mUser.
		        mUserFinances.clear();
		        for(Finance finance: finances) {
					UserFinance uf = new UserFinance();
					uf.setUser(mUser);
					uf.setFinance(finance);
					mUserFinances.add(uf);
		        }
		        result = TaskResult.OK;
			} catch (Exception e) {
				LogUtil.recordException(this.toString(), e);
			}
			return result;
		}
		
	    private TaskAdapter adapter = new TaskAdapter() {
			private Toast mLoadingToast;
			
	    	@Override
	    	public void onCancelled(GenericTask task) {
	    		// Cancelling undoes the page step made before the fetch and re-enables both
	    		// buttons. mLoadingToast was set in onPreExecute.
	    		mLoadingToast.cancel();
	    		pbLoading.setVisibility(View.GONE);
	            if (mForwards)
	                mPageNum--;
	            else
	                mPageNum++;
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
			            if (mFinanceOverlay != null) {
			                // The overlay is reused: its items are replaced, then the first item
			                // gets focus when moving forward and the last when moving back, so
			                // stepping carries on across the page boundary.
			                mFinanceOverlay.clear();
					        for(UserFinance userFinance: mUserFinances) {
								mFinanceOverlay.addOverlay((new FinanceOverlayItem(userFinance, FriendMapFinanceActivity.this, true)));
					        }
					        if (mForwards)
					            mFinanceOverlay.setFocus((FinanceOverlayItem) mFinanceOverlay.getItem(0));
					        else
					            mFinanceOverlay.setFocus((FinanceOverlayItem) mFinanceOverlay.getItem(mFinanceOverlay.size() - 1));
			            } else {
			            	// First successful load creates the overlay and registers the focus
			            	// listener before any focus is set.
			            	mFinanceOverlay = new FinanceItemizedOverlay(icon, mUserFinances, FriendMapFinanceActivity.this, true);
			            	overlays.add(mFinanceOverlay);
			            	mFinanceOverlay.setOnFocusChangeListener(mOnFocusChangeListener);
			            	oldCenter = mapView.getMapCenter();
			            	// Focus starts at the requested in-page index, capped at the last
			            	// item; an index of 5 on a 3-item page focuses index 2.
			            	mFinanceOverlay.setFocus((FinanceOverlayItem)mFinanceOverlay.getItem(Math.min(mPageOffset, mFinanceOverlay.size() - 1)));
			            }
		        		mPreButton.setEnabled(true);
		                mNextButton.setEnabled(true);
			        } else {
			    		mPreButton.setEnabled(true);
			            mNextButton.setEnabled(true);
			            // An empty page undoes the step and disables only the button for the
			            // direction that ran out.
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
	    			// On failure a network-error toast replaces the loading toast, the page step
	    			// is undone and both buttons come back.
	    			mLoadingToast =Toast.makeText(FriendMapFinanceActivity.this, getString(R.string.login_status_network_or_connection_error), Toast.LENGTH_SHORT);
	    			mLoadingToast.show();
	    			if(mForwards)
	    				mPageNum--;
	    			else
	    				mPageNum++;
	        		mPreButton.setEnabled(true);
	        		mNextButton.setEnabled(true);
	    		}
	    		super.onPostExecute(task, result);
	    	}

			@Override
			public void onPreExecute(GenericTask task) {
				// Both buttons are disabled while loading so that no second page request starts
				// before this one finishes.
				pbLoading.setVisibility(View.VISIBLE);
	    		mLoadingToast =Toast.makeText(FriendMapFinanceActivity.this, getString(R.string.fetch_from_net), Toast.LENGTH_SHORT);
	    		mLoadingToast.show();
	    		mPreButton.setEnabled(false);
	    		mNextButton.setEnabled(false);
				super.onPreExecute(task);
			}

			@Override
			public String getName() {
				return "GetFriendFinances";
			}

	    };
		
	}
}
