/*
 * Shows one finance record, passed in the launching intent's extras, as a marker on a Baidu map
 * next to the user's own location. onCreate starts the shared map manager and builds the map, the
 * location overlay and a hidden tip view. It hands the rest to a global-layout listener, which on
 * its first call adds the bottom bars and tip to the map, wires the buttons and places the
 * record's marker with focus already set. Focus changes fill and move the tip through showMapTip,
 * and tapping the tip opens the record's detail screen. Zoom buttons, later layout passes and a
 * double tap keep the zoom level and the buttons' enabled states in step.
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
import com.drarivex.android.util.CustomToast;
import com.drarivex.android.util.DateTimeUtil;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.SavePathUtil;
import com.drarivex.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class SingleMapFinanceActivity extends MapActivity {

	private MapController mMapCtrl;
	private MyLocationOverlay mMyLocationOverlay;
	private MapView mapView;
	private List<Overlay> overlays; 
	private View mTip; 
	private LayoutInflater mInflater; 
	private GetcaiApplication getcaiApplication;
	private GetcaiDbHelper getcaiDbHelper;
	private FinanceCategoryProvider mFinanceCategoryProvider;
	private ImageView mAvater;
	private View mPreButton;
	private View mNextButton;
	private Drawable icon;
	private List<UserFinance> mUserFinances;
	private FinanceItemizedOverlay mFinanceOverlay;
	private UserFinance userFinance;
	private Bundle extras;
	private View mBottomBar;
	private View mBottomRightBar;
	private final String photoPath = SavePathUtil.getInstance().getImagePath();
	private CustomToast mToast;
	
	private View mZoomUpButton;
	private View mZoomDownButton;
	private int mMaxZoomLevel;
	/**
	 * count, firClick and secClick hold the double-tap state for onTouchEvent; all three go back
	 * to 0 after every second press.
	 */
	private int count;//点击的次数
    private long firClick;//第一次点击的时间 
    private long secClick;//第二次点击的时间 
	
	
	/**
	 * Runs after every layout pass of the map view; mMapFirstDraw limits view creation and record
	 * loading to the first pass, while the zoom-button refresh and preLoad at the end run every
	 * time.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mOnMapDraw = new ViewTreeObserver.OnGlobalLayoutListener() {
		private boolean mMapFirstDraw = true;
		@Override
		public void onGlobalLayout() {
			if (mMapFirstDraw) {

				mBottomBar = mInflater.inflate(R.layout.map_finance_activity_bottom_bar, null);
				mBottomRightBar = mInflater.inflate(R.layout.map_finance_activity_bottom_right_bar, null);
				// Placed using the map's measured size, which this listener reads after layout;
				// the bottom bar is anchored at the left edge with y at the map's full height in
				// pixels.
				MapView.LayoutParams bottomBarLp = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, 0, mapView.getHeight(), 80);
				mapView.addView(mBottomBar, bottomBarLp);
				mapView.addView(mBottomRightBar, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, mapView.getWidth(), mapView.getHeight()-140, 5));
				
				// These ids live in the inflated bars, so the lookups come after the bars are
				// added to the map view.
				mAvater = (ImageView) findViewById(R.id.iv_avater);
				mNextButton = findViewById(R.id.iv_map_next);
				mPreButton = findViewById(R.id.iv_map_prev);
				
				mZoomUpButton = findViewById(R.id.iv_map_zoom_up);
				mZoomDownButton = findViewById(R.id.iv_map_zoom_down);
				
				mZoomUpButton.setOnClickListener(onClickZoomUp);
				mZoomDownButton.setOnClickListener(onClickZoomDown);
				
				// The tip's first anchor is the current location, which can be null here;
				// showMapTip later moves it by rewriting its layout params' point.
				mapView.addView(mTip, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, mMyLocationOverlay.getMyLocation(), 81));
				mTip.setVisibility(View.GONE);
				mTip.setOnClickListener(tipOnClick);
				
				// 当点击头像时，将地图定位到自己所在的位置
				mAvater.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mMyLocationOverlay.getMyLocation() != null) {
							mMapCtrl.animateTo(mMyLocationOverlay.getMyLocation());
						}
					}
				});
				
				icon = getResources().getDrawable(R.drawable.finance_category_none);
				
				// 没有用到的暂时隐藏掉
				mNextButton.setVisibility(View.GONE);
				mPreButton.setVisibility(View.GONE);
					
				if (extras != null) {
					userFinance = (UserFinance) extras.getSerializable("finance_pass_value_tag");			
					// A marker is added only when the record has a shop with a non-zero latitude
					// or longitude, or has its own non-zero coordinates. Example: no shop and
					// finance lat 0, lon 0 gives no marker, the tip stays hidden and
					// mFinanceOverlay stays null.
					if (userFinance != null && ((userFinance.getFinance().getShop() != null && (userFinance.getFinance().getShop().getShopLat() != 0 || userFinance.getFinance().getShop().getShopLon() != 0)) || userFinance.getFinance().getFinanceLat() != 0 || userFinance.getFinance().getFinanceLon() != 0)) {
						mUserFinances.add(userFinance);
						// The list holds just this one record, so getItem(0) below is its marker,
						// and focusing it fires mOnFocusChangeListener to show the tip without a
						// tap.
						mFinanceOverlay = new FinanceItemizedOverlay(icon, mUserFinances, SingleMapFinanceActivity.this, false);
						overlays.add(mFinanceOverlay);
						mFinanceOverlay.setOnFocusChangeListener(mOnFocusChangeListener);
						// 如果该记录只有一个结果，则直接显示提示，不用再点击了
						mFinanceOverlay.setFocus((FinanceOverlayItem)mFinanceOverlay.getItem(0));
					}
				}

				// The avatar is shown whenever a record was passed, even if it had no coordinates
				// to place on the map.
				if (userFinance != null) {
					ImageManageUtil.showAvater(mAvater, userFinance.getUser());
				}

				mMaxZoomLevel = mapView.getMaxZoomLevel();
				
				mMapFirstDraw = false;
			}
			// Up is disabled at the map's maximum zoom and down at level 1; the same two checks
			// follow each zoom button press.
			mZoomUpButton.setEnabled(mapView.getZoomLevel() < mMaxZoomLevel);
			mZoomDownButton.setEnabled(mapView.getZoomLevel() > 1);
			mapView.preLoad();
		}
	};
	
	/**
	 * A null focus hides the tip; any other focus fills and shows the tip, then pans the map to
	 * the focused marker.
	 */
	private ItemizedOverlay.OnFocusChangeListener mOnFocusChangeListener = new ItemizedOverlay.OnFocusChangeListener() {
		
		@Override
		public void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus) {
			if (newFocus == null) {
				mTip.setVisibility(View.GONE);
			} else {
				FinanceOverlayItem item = (FinanceOverlayItem) newFocus;
				showMapTip(item);
				mTip.setVisibility(View.VISIBLE);
				if (mFinanceOverlay.getFocus() != null) {
					mMapCtrl.animateTo(((FinanceOverlayItem)mFinanceOverlay.getFocus()).getPoint());
				}
			}
		}
	};
	
	/**
	 * Opens the detail screen for the focused marker's record, with request code 1; nothing
	 * happens when no marker has focus.
	 */
	private View.OnClickListener tipOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mFinanceOverlay.getFocus() != null) {
				UserFinance uf = ((FinanceOverlayItem)mFinanceOverlay.getFocus()).getUserFinance();
				if (uf != null) {
					Intent intent = new Intent(SingleMapFinanceActivity.this, FinanceDetailActivity.class);
					
					intent.putExtra(getString(R.string.finance_pass_value_tag), uf);
					
					startActivityForResult(intent, 1);	
				}
			}
		}
	};
	
	View.OnClickListener onClickZoomUp = new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			mMapCtrl.zoomIn();
			mZoomUpButton.setEnabled(mapView.getZoomLevel() < mMaxZoomLevel);
			mZoomDownButton.setEnabled(mapView.getZoomLevel() > 1);
   }};
   
	View.OnClickListener onClickZoomDown = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			mMapCtrl.zoomOut();
			mZoomUpButton.setEnabled(mapView.getZoomLevel() < mMaxZoomLevel);
			mZoomDownButton.setEnabled(mapView.getZoomLevel() > 1);
		}};
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.map_finance_activity);
		// The map manager is a static field on the application, created and given the API key only
		// once, but started on every onCreate before initMapActivity receives it.
		if (GetcaiApplication.BaiduMapManager == null) {
			GetcaiApplication.BaiduMapManager = new BMapManager(getApplicationContext());
			GetcaiApplication.BaiduMapManager.init(getString(R.string.baidu_map_api_key), GetcaiApplication.myGeneralListener);
		}
		GetcaiApplication.BaiduMapManager.start();
		super.initMapActivity(GetcaiApplication.BaiduMapManager);
		
    	mUserFinances = new ArrayList<UserFinance>();
		getcaiApplication = (GetcaiApplication)getApplication();
		getcaiDbHelper = getcaiApplication.getDbHelper();
    	mFinanceCategoryProvider = new FinanceCategoryProvider(getcaiDbHelper);
		mInflater = LayoutInflater.from(this);
		mTip = mInflater.inflate(R.layout.map_finance_activity_tip, null);
		mapView = (MapView) findViewById(R.id.map_view);
		mToast = new CustomToast(mapView);
		mMapCtrl = mapView.getController();
		mapView.setClickable(true);
		mapView.setDrawOverlayWhenZooming(true);
		overlays = mapView.getOverlays();
		mMyLocationOverlay = new MyLocationOverlay(this, mapView);
		mMyLocationOverlay.enableMyLocation();
		overlays.add(mMyLocationOverlay);
		
		// Starts three levels below the maximum; for a maximum of 18 the map opens at 15.
		mMapCtrl.setZoom(mapView.getMaxZoomLevel() - 3);
		// The listener does the view setup that needs a laid-out map; extras, which it reads, are
		// taken from the intent just after.
		mapView.getViewTreeObserver().addOnGlobalLayoutListener(mOnMapDraw);
		extras = getIntent().getExtras();
	}
	
	private void showMapTip(FinanceOverlayItem item) {
		TextView tvTime = (TextView) findViewById(R.id.tv_map_tip_time);
    	TextView tvCategory = (TextView) findViewById(R.id.tv_map_tip_category);
    	TextView tvClass = (TextView) findViewById(R.id.tv_map_tip_class);
    	TextView tvAmt = (TextView) findViewById(R.id.tv_map_tip_amt);
    	TextView tvUserName = (TextView) findViewById(R.id.tv_map_tip_username);
    	TextView tvShop = (TextView) findViewById(R.id.tv_map_tip_shop);
    	
    	// The tip was added to the map with MapView.LayoutParams, so this cast needs the first
    	// layout pass done. The y offset lifts it above the marker: an item height of 40 gives y =
    	// -30.
    	MapView.LayoutParams lp = (MapView.LayoutParams) mTip.getLayoutParams();
        lp.point = item.getPoint();
        lp.y = -item.getHeight() + 10;
        mTip.setLayoutParams(lp); 
        mTip.bringToFront();
		
    	ImageView ivAvater = (ImageView) findViewById(R.id.iv_map_tip_avater);

    	Finance finance = item.getFinance();
    	User user = item.getUser();
    	// The category name is read from the database by id each time a tip is shown.
    	String category = mFinanceCategoryProvider.queryFinanceCategory(finance.getFinanceCategoryId()).getFinanceCategoryName();
		// Class 1 is labelled income; every other value is labelled expense.
		String financeClass = "支出";
		if (finance.getFinanceClass() == 1) {
			financeClass = "收入";
		}
		
    	tvTime.setText(DateTimeUtil.getRelativeDate(finance.getFinanceTime()));
    	tvCategory.setText(category);
    	tvClass.setText(financeClass);
    	tvAmt.setText(StringUtil.formateDoubleToMoneyString(finance.getFinanceAmt()));
    	tvUserName.setText(user.getUserName());
    	
    	// The shop text is cleared when there is no shop name, so a name from an earlier tip does
    	// not linger.
    	if (finance.getShop()==null || StringUtil.IsEmpty(finance.getShop().getShopName())) {
    		tvShop.setText("");
    	} else {
    		tvShop.setText(finance.getShop().getShopName());
    	}
    	
    	ImageManageUtil.showAvater(ivAvater, user);			    	
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity directly and consumes the key; every other key goes to the
		// default handling.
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
		
		// Stops the shared manager that onCreate and onResume start.
		GetcaiApplication.BaiduMapManager.stop();
		mapView.destroyDrawingCache();
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		if (mToast != null) {
			mToast.Cancel();
		}
		
		// The map manager and location tracking are stopped while paused and restarted in onResume.
		mMyLocationOverlay.disableMyLocation();
		GetcaiApplication.BaiduMapManager.stop();
		mapView.destroyDrawingCache();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		GetcaiApplication.BaiduMapManager.start();
		mMyLocationOverlay.enableMyLocation();
		
		super.onResume();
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
	    // Any shown toast is cancelled when the window loses focus; mToast is set in onCreate, so
	    // it is not null-checked here.
	    if(!hasFocus){  
	        mToast.Cancel();  
	    }  
	    super.onWindowFocusChanged(hasFocus);  
	}

	/**
	 * Counts ACTION_DOWN events in pairs: the first records its time, the second compares. Under
	 * 700 ms, the touch pixel is converted to a map point, the map pans there and zooms in one
	 * level. Example: presses at 1000 and 1500 ms (500 ms) zoom; presses at 1000 and 1900 ms (900
	 * ms) do nothing. Either way the counter resets after the second press, so a slow pair is
	 * dropped and the next press starts a new pair. The event is always passed on to the default
	 * handler.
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
                	//双击事件  
                	Projection projection = mapView.getProjection();
                	GeoPoint geoPoint = projection.fromPixels((int)ev.getX(), (int)ev.getY());
                	mMapCtrl.animateTo(geoPoint);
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
