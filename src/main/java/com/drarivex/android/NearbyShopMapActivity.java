/*
 * Shows a map of shops near the user, fetched page by page from the network by name and optional
 * finance category. onCreate starts the shared map manager, loads categories from the database,
 * adds the my-location overlay and registers mOnMapDraw, which on the first layout builds the
 * search bar, category icons, paging and zoom bars and the tip view, then starts the first search
 * or clicks the preset category icon. Each search runs SearchShopFromNetTask with latitude,
 * longitude, name, page number and optional category, and SearchShopAdapter refills the shop
 * overlay and focuses one item. Focus changes show the tip and move the map, while the two paging
 * buttons walk focus through the overlay and request another page when it runs out, sharing
 * mPageNum, which the adapter rolls back when a page fails, is cancelled or comes back empty.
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
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.ItemizedOverlay.OnFocusChangeListener;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.OverlayItem;
import com.baidu.mapapi.Projection;
import com.drarivex.android.db.FinanceCategoryProvider;
import com.drarivex.android.db.GetcaiDatabaseHelper;
import com.drarivex.android.map.baidu.FinanceOverlayItem;
import com.drarivex.android.location.LocationUtil;
import com.drarivex.android.map.baidu.ShopItemizedOverlay;
import com.drarivex.android.map.baidu.ShopOverlayItem;
import com.drarivex.android.model.FinanceCategory;
import com.drarivex.android.model.Shop;
import com.drarivex.android.task.BitmapTaskListener;
import com.drarivex.android.task.GenericTask;
import com.drarivex.android.task.SearchShopFromNetTask;
import com.drarivex.android.task.TaskAdapter;
import com.drarivex.android.task.TaskParams;
import com.drarivex.android.task.TaskResult;
import com.drarivex.android.util.CustomToast;
import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.android.util.ImageDownloader;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.SavePathUtil;
import com.drarivex.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class NearbyShopMapActivity extends MapActivity {
	private ImageView btnSearch;
	private ImageView mAvater;
	private InputMethodManager imm;
	private List<FinanceCategory> financeCategoryList;
	private EditText etShop;
	private LinearLayout llCategoryContainer;
	private List<Overlay> overlays;
	private MyLocationOverlay mMyLocationOverlay;
	private ShopItemizedOverlay mShopOverlay;
	private MapController mMapCtrl;
	private CustomToast mToast;
	private LayoutInflater mInflater;
	private View mBottomBar;
	private View mBottomRightBar;
	private View pbLoading;
	private MapView mapView;
	private View mNextButton;
	private View mPreButton;
	private View mZoomUpButton;
	private View mZoomDownButton;
	private View mTip;
	/**
	 * Written when the shop overlay is first created and before each paging step; its only read is
	 * the null check in mOnFocusChangeListener that gates the one-time zoom.
	 */
	private GeoPoint oldCenter;
	private Drawable icon;
	private List<Shop> mShops;
	private LocationUtil locationUtil;
	private GetcaiDatabaseHelper getCaiDbHelper;
	private FinanceCategoryProvider fcProvider;
	private int mFinanceOffset=0;
	private int mPageOffset=0;
	private Bundle extras;
	/**
	 * One-based page of the current results. searchClick resets it to 1, mPreButton's listener
	 * raises it before fetching, mNextButton's lowers it, and SearchShopAdapter undoes that step
	 * on cancel, error or an empty page.
	 */
	private int mPageNum=1;
	/**
	 * Zero means all categories: searches then send no finance_category parameter.
	 */
	private int financeCategoryId=0;
	private final String photoPath = SavePathUtil.getInstance().getImagePath();
	private ImageView myLocationMarker = null;
	/**
	 * Marker box size (cx, cy), avatar inset (pox, poy) and avatar size (pcx, pcy) in pixels, all
	 * set by initMyLocationMarker and used by setMyLocationMarkerImage.
	 */
	private int cx, cy, pcx, pcy, pox, poy;
	private String shopName="";
	/**
	 * Read once on the first layout; the zoom-in button stays enabled only while the zoom level is
	 * below it.
	 */
	private int mMaxZoomLevel;
	/**
	 * firClick, secClick and count track pairs of ACTION_DOWN events for the double-tap zoom in
	 * onTouchEvent.
	 */
	private long firClick;
	private long secClick;
	private int count;
	
	// 地图初次绘制时初始化地图上的控件
	private OnGlobalLayoutListener mOnMapDraw = new OnGlobalLayoutListener() {
		// Global layout fires many times; this flag makes the views below get added to the map
		// only once, since a second pass would add duplicates.
		private boolean mMapFirstDraw = true;
		@Override
		public void onGlobalLayout() {
			// 地图初次绘制
			if (mMapFirstDraw) {
				// 初始化底部的提示条
				mBottomBar = mInflater.inflate(R.layout.map_finance_activity_bottom_bar, null);
				
				// 初始化右边的上一条、下一条及缩放按钮
				mBottomRightBar = mInflater.inflate(R.layout.map_finance_activity_bottom_right_bar, null);
				
				//这是底下的一个小提示条
				MapView.LayoutParams bottomBarLp = new MapView.LayoutParams(
						MapView.LayoutParams.WRAP_CONTENT,
						MapView.LayoutParams.WRAP_CONTENT, 
						0, 
						mapView.getHeight(), 
						MapView.LayoutParams.BOTTOM);
				// Built here rather than in onCreate because the positions use the map's width and
				// height, which are zero before the first layout. The bottom bar is anchored at y
				// equal to the map height with BOTTOM alignment, so it rests on the bottom edge.
				mapView.addView(mBottomBar, bottomBarLp);
				
				//这是右边的商店切换以及放大缩小条
				mapView.addView(
						mBottomRightBar, 
						new MapView.LayoutParams(
								MapView.LayoutParams.WRAP_CONTENT, 
								MapView.LayoutParams.WRAP_CONTENT, 
								mapView.getWidth(),
								mapView.getHeight()-140,
								MapView.LayoutParams.RIGHT
						)
				);
				// 地图上方Loading动画
				mapView.addView(pbLoading, new MapView.LayoutParams(
						40, 
						40,
						mapView.getWidth() - 10,
						10,
						MapView.LayoutParams.RIGHT)
				);
				// 地图上方选择融资分类/搜索栏
				mapView.addView(
						mInflater.inflate(R.layout.map_shop_activity_top_bar, null), 
						new MapView.LayoutParams(
								MapView.LayoutParams.FILL_PARENT, 
								MapView.LayoutParams.WRAP_CONTENT, 
								0, 
								0, 
								MapView.LayoutParams.LEFT |  MapView.LayoutParams.TOP
						)
				);
				// These lookups must follow the addView of the top bar, because the bar's views
				// are only reachable through the content view once it is attached to the map.
				etShop = (EditText) findViewById(R.id.et_shop_name);
				// The keyboard's search action reuses the search button's click, so both routes
				// run searchClick. btnSearch is read when the action fires, after it is assigned
				// below.
				etShop.setOnEditorActionListener(new OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						boolean handled = false;
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							btnSearch.performClick();
							handled = true;
				        }
						return handled;
					}
				});
				btnSearch = (ImageView) findViewById(R.id.but_search);
				llCategoryContainer = (LinearLayout) findViewById(R.id.ll_category_container);
				((View) llCategoryContainer.getParent()).getLayoutParams().width = mapView.getWidth();
				etShop.getLayoutParams().width = mapView.getWidth()-90;
				
				// The launching intent must carry extras with shop_name, finance_category, lat and
				// lon; getExtras() is dereferenced here and below without a null check.
				shopName=getIntent().getExtras().getString("shop_name");
				etShop.setText(shopName);
				
				// Must run after llCategoryContainer is found and before the preset-category loop
				// below, which indexes the icons this call adds.
				initCategorySelector();
				btnSearch.setOnClickListener(searchClick);
				// 搜索结果上下滑动按钮
				mAvater = (ImageView) findViewById(R.id.iv_avatar);
				mNextButton = findViewById(R.id.iv_map_next);
				mPreButton = findViewById(R.id.iv_map_prev);
				mNextButton.setOnClickListener(OnClickMoveNext);
				mPreButton.setOnClickListener(OnClickMovePre);
				// 地图控制缩放按钮
				mZoomUpButton = findViewById(R.id.iv_map_zoom_up);
				mZoomDownButton = findViewById(R.id.iv_map_zoom_down);
				mZoomUpButton.setOnClickListener(onClickZoomUp);
				mZoomDownButton.setOnClickListener(onClickZoomDown);
				// 商店信息提示框
				mapView.addView(
						mTip, 
						new MapView.LayoutParams(
								MapView.LayoutParams.WRAP_CONTENT, 
								MapView.LayoutParams.WRAP_CONTENT,
								mMyLocationOverlay.getMyLocation(),
								MapView.LayoutParams.BOTTOM_CENTER
						)
				);
				// The tip is anchored to the current location for now and hidden; showMapTip moves
				// its anchor to the focused shop before it is shown.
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
				
				// Default marker drawable handed to ShopItemizedOverlay when the first results
				// arrive.
				icon = getResources().getDrawable(R.drawable.finance_category_none);
				
				// Worked example: with category types 3, 9, 5 and a preset of 5, type 3 makes
				// childIndex 1, type 9 is skipped, type 5 makes childIndex 2, so the third child
				// (after the "all" icon and icon 3) is clicked.
				financeCategoryId=getIntent().getExtras().getInt("finance_category");
				if(financeCategoryId!=0){
					int childIndex=0;
					for(int i=0; i<financeCategoryList.size(); i++){
						int typeId=financeCategoryList.get(i).getFinanceTypeId();
						if(typeId!=11 && typeId!=9 && typeId!=10 && typeId!=99){
							childIndex++;
							if(typeId==financeCategoryId){
								// Child 0 of the bar is the "all" icon that initCategorySelector adds
								// first, and skipped ids get no icon, so childIndex counts only the
								// icons added. The click sets financeCategoryId and runs the search
								// itself, which is why no task is started in this branch.
								llCategoryContainer.getChildAt(childIndex).performClick();
							}
						}
					}
				}else{
					// With no preset category, the first search uses the latitude and longitude
					// from the intent rather than the location overlay, and sends no category.
					SearchShopFromNetTask searchShopFromNetTask=new SearchShopFromNetTask();
					TaskParams p=new TaskParams();
					p.put("lat", getIntent().getExtras().getDouble("lat"));
    				p.put("lon", getIntent().getExtras().getDouble("lon"));
    				p.put("shop_name", shopName);
    				p.put("page_num", mPageNum);
					searchShopFromNetTask.setmTaskListener(new SearchShopAdapter(true));
					searchShopFromNetTask.execute(p); 
				}
				
				// 初始化头像
				ImageManageUtil.showAvater(mAvater, GetcaiApplication.getUserForPre());
				
				// 初始化最大缩放级别，不同地图的最大缩放级别不一样
				mMaxZoomLevel = mapView.getMaxZoomLevel();
				
				// 初始化，中心移动到我的位置
				if (mMyLocationOverlay.getMyLocation() != null) {
					mMapCtrl.animateTo(mMyLocationOverlay.getMyLocation());
				}
				mMapFirstDraw = false;
			}
			// After the first draw, every layout pass re-checks the zoom buttons: zoom-in is
			// enabled below the maximum level and zoom-out above level 1.
			mZoomUpButton.setEnabled(mapView.getZoomLevel() < mMaxZoomLevel);
			mZoomDownButton.setEnabled(mapView.getZoomLevel() > 1);
			mapView.preLoad();
		}
	};
	/**
	 * Starts a fresh search from page 1 with the text in the box. The forward adapter makes the
	 * first item of the results take focus.
	 */
	private OnClickListener searchClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Hides the keyboard before the search starts.
			imm.hideSoftInputFromWindow(etShop.getWindowToken(), 0);
			shopName=etShop.getText().toString();
			mPageNum=1;
			SearchShopFromNetTask searchShopFromNetTask=new SearchShopFromNetTask();
			TaskParams p=new TaskParams();
			if(mMyLocationOverlay.getMyLocation()!=null){
				// The overlay gives microdegrees, so dividing by 1000000.0 gives degrees, e.g.
				// 39915000 becomes 39.915.
				p.put("lat", mMyLocationOverlay.getMyLocation().getLatitudeE6()/1000000.0);
				p.put("lon", mMyLocationOverlay.getMyLocation().getLongitudeE6()/1000000.0);
			}else{
				p.put("lat", getIntent().getExtras().getDouble("lat"));
				p.put("lon", getIntent().getExtras().getDouble("lon"));
			}
			if(financeCategoryId!=0){
				p.put("finance_category", financeCategoryId);
			}
			p.put("shop_name", shopName);
			p.put("page_num", mPageNum);
			searchShopFromNetTask.setmTaskListener(new SearchShopAdapter(true));
			searchShopFromNetTask.execute(p); 
		}
	};
	
	// 当前焦点发生改变时，显示SHOP信息（分类图标、名称、距离、地址）
	private OnFocusChangeListener mOnFocusChangeListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus) {
			if (newFocus == null) {
				mTip.setVisibility(View.GONE);
			} else {
				ShopOverlayItem item = (ShopOverlayItem) newFocus;
				showMapTip(item);
				mTip.setVisibility(View.VISIBLE);
				if(mShopOverlay.getFocus()!=null){
					if(oldCenter==null){
						mMapCtrl.setZoom(mapView.getMaxZoomLevel()-3);
						oldCenter = mMyLocationOverlay.getMyLocation();
					}
					mMapCtrl.animateTo(((ShopOverlayItem)(mShopOverlay.getFocus())).getPoint());
				}
			}
		}
	};

	@Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.map_finance_activity);
        if (GetcaiApplication.BaiduMapManager == null) {
        	GetcaiApplication.BaiduMapManager = new BMapManager(getApplicationContext());
    		GetcaiApplication.BaiduMapManager.init(getString(R.string.baidu_map_api_key), GetcaiApplication.myGeneralListener);
        }
        GetcaiApplication.BaiduMapManager.start();
        super.initMapActivity(GetcaiApplication.BaiduMapManager);
        locationUtil = LocationUtil.getInstance();
        getCaiDbHelper = ((GetcaiApplication)getApplication()).getDbHelper();
        fcProvider = new FinanceCategoryProvider(getCaiDbHelper);
        imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // Categories of class 0 feed both the icon bar and the preset-category lookup.
        financeCategoryList = fcProvider.queryFinanceCategoriesByClass(0);
		
        mShops = new ArrayList<Shop>();
        mInflater = LayoutInflater.from(this);
        // The tip and loading views are inflated here but added to the map in mOnMapDraw; the
        // loading view stays hidden until a search starts.
        mTip = mInflater.inflate(R.layout.map_shop_activity_tip, null);
        pbLoading = mInflater.inflate(R.layout.map_loading, null);
        pbLoading.setVisibility(View.GONE);
        
        mapView = (MapView) findViewById(R.id.map_view);
        mToast = new CustomToast(mapView);
        if(locationUtil.getLocationEnabled() == false) {
        	mToast.setText(getString(R.string.enable_position)).Show(Toast.LENGTH_SHORT);
        	finish();
        }
        mMapCtrl = mapView.getController();
        mapView.setClickable(true);
        mapView.setDrawOverlayWhenZooming(true);
        overlays = mapView.getOverlays();
        
        mMyLocationOverlay = new MyLocationOverlay(this, mapView);
        mMyLocationOverlay.enableMyLocation(); 
        overlays.add(mMyLocationOverlay);
		
		// The map opens one level below its maximum zoom.
		mMapCtrl.setZoom(mapView.getMaxZoomLevel()-1);
		mapView.getViewTreeObserver().addOnGlobalLayoutListener(mOnMapDraw);
    }
	
	/**
	 * Creates the avatar marker on the first call only, then on every call moves it to the current
	 * location, or hides it when no location is known.
	 */
	private void initMyLocationMarker() {
		if(myLocationMarker == null) {
			float fScale = getResources().getDisplayMetrics().density;
			
			// 计算初始冒泡的大小
			cx = FinanceOverlayItem.dddi(52, fScale);
			cy = FinanceOverlayItem.dddi(58, fScale);
			
			// 头像显示区域
			pox = FinanceOverlayItem.dddi(9, fScale);
			poy = FinanceOverlayItem.dddi(12, fScale);
			pcx = cx - pox * 2;
			pcy = cy - poy * 2;
			
			myLocationMarker = new ImageView(this);
			String avaterFileName = GetcaiApplication.getUserForPre().getAvatarUrl()+".jpg";
			String avaterUrl = GetcaiSettings.GET_CAI_URL.GET_AVATAR_URL+GetcaiApplication.getUserForPre().getUserId()+"/";
			String saveFileName = photoPath + avaterFileName;
			ImageDownloader imageDownloader = new ImageDownloader();
			// The bitmap returned by downloadGetBitmap is drawn at once, and this listener redraws
			// the marker with any non-null bitmap later delivered to onPostExecute.
			imageDownloader.setBitmapTaskListener(new BitmapTaskListener() {
				@Override
				public void onPostExecute(ImageDownloader.BitmapDownloaderTask task,
						Bitmap result) {
					if(result != null) {
						setMyLocationMarkerImage(result);
					}
					super.onPostExecute(task, result);
				}
			});
			final int imageSize = ImageManageUtil.AVATAR_IMAGE_SIZE;
			Bitmap bitmap = imageDownloader.downloadGetBitmap(saveFileName, avaterUrl, GetcaiApplication.getUserForPre().getGender(), imageSize, imageSize);
			setMyLocationMarkerImage(bitmap);
			// The marker is cx by cy pixels and hangs above its geographic point, with its bottom
			// centre on the point.
			mapView.addView(myLocationMarker, new MapView.LayoutParams(
				cx, 
				cy,
				mMyLocationOverlay.getMyLocation(),
				MapView.LayoutParams.BOTTOM_CENTER
			));
		}
    	if(mMyLocationOverlay.getMyLocation() == null) {
    		myLocationMarker.setVisibility(View.GONE);
    	} else {
    		MapView.LayoutParams mapLp = (MapView.LayoutParams) myLocationMarker.getLayoutParams();
    		// Changing the point in the existing layout params moves the marker without adding the
    		// view again.
    		mapLp.point = mMyLocationOverlay.getMyLocation();
    		myLocationMarker.setVisibility(View.VISIBLE);
    	}
	}
	/**
	 * Composes a cx by cy bitmap: the background is scaled to fill it and the avatar is scaled
	 * into the inset rectangle. For example cx 104 and pox 18 give pcx 68, so the avatar covers x
	 * from 18 to 86.
	 */
	private void setMyLocationMarkerImage(Bitmap result) {
		Bitmap bmp = Bitmap.createBitmap(cx, cy, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();
		
		// 画底层图
		Bitmap back = ImageManageUtil.getBitmapFromRes(GetcaiApplication.mContext, R.drawable.finance_category_background);
		canvas.drawBitmap(back, 
				new Rect(0, 0, back.getWidth(), back.getHeight()), 
				new Rect(0, 0, cx, cy), 
				paint
		);
		
		// 画头像
		canvas.drawBitmap(result, 
				new Rect(0, 0, result.getWidth(), result.getHeight()), 
				new Rect(pox, poy, pox + pcx, poy+pcy), 
				paint
		);
		
		Drawable Avater=new BitmapDrawable(bmp);
		// Bounds centred horizontally and ending at y 0, so the drawable sits above its anchor.
		Avater.setBounds(-cx/2, -cy, cx/2, 0);
		myLocationMarker.setImageDrawable(Avater);
	}
	
	/**
	 * Fills the tip for one shop item; the lookups by id reach the tip's views because mTip is
	 * attached to the map inside the content view.
	 */
	private void showMapTip(ShopOverlayItem item) {
		ImageView ivIcon = (ImageView) findViewById(R.id.iv_map_tip_icon);
		TextView tvDistance = (TextView) findViewById(R.id.tv_map_tip_distance);
		TextView tvShopName = (TextView) findViewById(R.id.tv_map_tip_shop_name);
		TextView tvAddress = (TextView) findViewById(R.id.tv_map_tip_address);
		MapView.LayoutParams lp = (MapView.LayoutParams) mTip.getLayoutParams();
		
		final Shop shop = item.getShop();
		
		// 设置位置
		lp.point = item.getPoint();
		// The y offset is minus the item height plus 10, e.g. -50 for a 60-pixel marker.
		lp.y = -item.getHeight() + 10;
		mTip.setLayoutParams(lp);
		mTip.bringToFront();
		// 设置分类图标
		ivIcon.setImageBitmap(ImageManageUtil.getFinanceCateforyID(StringUtil.getFirstFinanceCategoryId(shop.getFinanceCategoryList())));
		tvShopName.setText(shop.getShopName());
		
		// 计算点到我的位置的大概距离
		if(mMyLocationOverlay.getMyLocation() != null) {
			// The distance is from the current location, converted from microdegrees to degrees,
			// to the shop's latitude and longitude; without a location the field is left blank.
			tvDistance.setText(LocationUtil.getDistanceString(mMyLocationOverlay.getMyLocation().getLatitudeE6() / 1E6, mMyLocationOverlay.getMyLocation().getLongitudeE6() / 1E6, shop.getShopLat(), shop.getShopLon()));
		} else {
			tvDistance.setText("");
		}
		tvAddress.setText(shop.getShopAddress());
	}
	
	/**
	 * Opens the detail screen for the focused shop, passed as the SHOP extra; nothing happens if
	 * there is no focus or the item has no shop.
	 */
	private OnClickListener tipOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mShopOverlay.getFocus()!=null){
				Shop shop=((ShopOverlayItem)(mShopOverlay.getFocus())).getShop();
				if(shop!=null){
					Intent intent = new Intent(NearbyShopMapActivity.this, ShopDetailActivity.class);
					intent.putExtra("SHOP", shop);
					NearbyShopMapActivity.this.startActivity(intent);
				}
			}
		}
	};
	
	/**
	 * Back finishes the screen and reports the key as handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		if(mToast != null) {
			mToast.Cancel();
		}
		mapView.destroyDrawingCache();
		mapView = null;
		// Stops the map manager held by the application object.
		GetcaiApplication.BaiduMapManager.stop();
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		if(mToast != null) {
			mToast.Cancel();
		}
		// Location updates and the map manager are stopped while paused; onResume restarts both
		// before calling super.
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
	public  void onNewIntent(Intent intent)    {
	    if(mToast != null) {
			mToast.Cancel();
		}
	    super.onNewIntent(intent);  
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		 // mToast is created in onCreate, so it is set by the time focus changes.
		 if(!hasFocus) {
			 mToast.Cancel();
		 }
		 super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * Child 0 is the "all" icon, 80 by 64 and highlighted; each allowed category then gets a 64 by
	 * 64 icon. Types 11, 9, 10 and 99 get none, and the preset loop in mOnMapDraw uses the same
	 * filter, so the two must stay in step or the child indexes shift.
	 */
	private void initCategorySelector() {
		ImageView allIv = new ImageView(this);
		allIv.setImageBitmap(ImageManageUtil.getFinanceCateforyID(0));
		allIv.setBackgroundResource(R.drawable.border_sharp_rect_pressed);
		allIv.setPadding(5, 5, 5, 5);
		llCategoryContainer.addView(allIv, 80, 64);
		allIv.setOnClickListener(new OnCategoryIconClick(0));
		allIv.setOnLongClickListener(new OnCategoryIconLongClick(getString(R.string.all)));
		for(FinanceCategory category: financeCategoryList) {
			if(category.getFinanceTypeId()!=11 && category.getFinanceTypeId()!=9 && category.getFinanceTypeId()!=10 && category.getFinanceTypeId()!=99){
				ImageView iv = new ImageView(this);
				Bitmap icon = ImageManageUtil.getFinanceCateforyID(category.getFinanceTypeId());
				if(icon != null) {
					iv.setImageBitmap(icon);
				} else {
					// Categories without their own icon show the icon for id -1.
					iv.setImageBitmap(ImageManageUtil.getFinanceCateforyID(-1)); // 空图标
				}
				
				iv.setPadding(5, 5, 5, 5);
				llCategoryContainer.addView(iv, 64, 64);
				iv.setOnClickListener(new OnCategoryIconClick(category.getFinanceTypeId()));
				iv.setOnLongClickListener(new OnCategoryIconLongClick(category.getFinanceCategoryName()));
			}
		}
	}
	
	/**
	 * Records the category before clicking the search button, so the new search carries it. The
	 * long click shows the category name, then every child loses its highlight and only the
	 * clicked icon gets it; each child is cast to ImageView, so the bar must hold only ImageViews.
	 */
	private class OnCategoryIconClick implements OnClickListener {

		private ImageView clickedIv;
		private int categroyId;
		public OnCategoryIconClick(int categoryId) {
			categroyId=categoryId;
		}
		@Override
		public void onClick(View v) {
			clickedIv = (ImageView) v;
			financeCategoryId=categroyId;
			v.performLongClick();
			btnSearch.performClick();
       		int size = llCategoryContainer.getChildCount();
        	for(int i = 0; i < size; i++) {
        		ImageView iv = (ImageView) llCategoryContainer.getChildAt(i);
        		iv.setBackgroundDrawable(null);
        		iv.setPadding(5, 5, 5, 5);
        	}
        	clickedIv.setBackgroundResource(R.drawable.border_sharp_rect_pressed);
        	clickedIv.setPadding(5, 5, 5, 5);
		}
	}
	
	/**
	 * Shows the category name in a toast placed just above the pressed icon.
	 */
	private class OnCategoryIconLongClick implements OnLongClickListener {

		private String categoryName;
		public OnCategoryIconLongClick(String categoryName) {
			this.categoryName = categoryName;
		}
		
		@Override
		public boolean onLongClick(View v) {
			Toast t = new Toast(NearbyShopMapActivity.this);
			TextView tv = new TextView(NearbyShopMapActivity.this);
			tv.setGravity(Gravity.CENTER);
			tv.setText(categoryName);
			tv.setBackgroundResource(R.drawable.finance_push_message_background);
			tv.setMinWidth(v.getWidth());
			tv.setTextColor(getResources().getColor(R.color.black_start));
			tv.setPadding(8, 3, 8, 3);
			t.setView(tv);
			t.setDuration(Toast.LENGTH_SHORT);
			int location[] =new int[2];
			v.getLocationInWindow(location);
			// The x offset moves from the screen centre to the icon centre: a 480-pixel screen,
			// icon at x 100 and 64 wide gives -240 + 100 + 32 = -108. The y offset from the bottom
			// is screen height minus icon top plus 3, so on an 800-pixel screen an icon at y 60
			// gives 743, putting the toast's bottom 3 pixels above the icon.
			t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, -(getResources().getDisplayMetrics().widthPixels / 2) + location[0] + (v.getWidth() / 2),
				getResources().getDisplayMetrics().heightPixels - location[1] + 3
			);
			t.show();
			return true;
		}
	}
	
	/**
	 * Handles one search. mForwards records which way the page step went, so a rollback undoes the
	 * right one: true for new searches and the mPreButton listener, false for the mNextButton
	 * listener.
	 */
	private class SearchShopAdapter extends TaskAdapter {
		private boolean mForwards;
		/**
		 * Created in onPreExecute; onCancelled and onPostExecute cancel it, so they rely on
		 * onPreExecute having run first.
		 */
		private Toast mLoadingToast;
		public SearchShopAdapter(boolean arg) {
			mForwards = arg;
		}
		@Override
		public void onCancelled(GenericTask task) {
			mLoadingToast.cancel();
			pbLoading.setVisibility(View.GONE);
			if(mForwards) {
				// A forward step is undone without going below page 1; a backward step is undone
				// by adding one back.
				if(mPageNum > 1) mPageNum--;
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
			if(result == TaskResult.OK) {
				// The new page replaces the shop list rather than adding to it.
				mShops = ((SearchShopFromNetTask)task).getShopList();
				
				if(mShops.size()>0){
					
				    // An existing overlay is cleared and refilled. Focus lands on the first item
				    // after a forward step and on the last after a backward step, so paging
				    // continues from the edge it crossed.
				    if (mShopOverlay != null){
				    	mShopOverlay.clear();
				    	for(Shop shop:mShops) {
				    		mShopOverlay.addOverlay(new ShopOverlayItem(shop, NearbyShopMapActivity.this));
				    	}
				    	if(mForwards){
				    		mShopOverlay.setFocus((ShopOverlayItem)mShopOverlay.getItem(0));
				    	}else{
				    		mShopOverlay.setFocus((ShopOverlayItem)mShopOverlay.getItem(mShopOverlay.size()-1));
				    	}
				    }else{
				    	// The first non-empty result creates the overlay, attaches the focus
				    	// listener, records the map centre and focuses the item at mPageOffset.
				    	mShopOverlay = new ShopItemizedOverlay(icon, mShops, NearbyShopMapActivity.this);
						overlays.add(mShopOverlay);
						mShopOverlay.setOnFocusChangeListener(mOnFocusChangeListener);
						oldCenter=mapView.getMapCenter();
						mShopOverlay.setFocus((ShopOverlayItem)mShopOverlay.getItem(mPageOffset));
				    }
				    mPreButton.setEnabled(true);
	    			mNextButton.setEnabled(true);
				} else {
					mPreButton.setEnabled(true);
		    		mNextButton.setEnabled(true);
		    		// An empty page undoes the page step in either direction and disables the
		    		// button that requested it.
		    		if(mForwards){
		    			// Example: on the last item of page 3, mPreButton's listener sets page 4;
		    			// an empty answer brings it back to 3, disables that button and shows the
		    			// no-more toast.
		    			mPreButton.setEnabled(false);
		    			if(mPageNum > 1) mPageNum--;
		    		} else {
		    			mNextButton.setEnabled(false);
		    			mPageNum++;
		    		}
					
		    		mToast.setText(getString(R.string.no_more)).Show(Toast.LENGTH_LONG);
				}
			} else {
				// On a failed request the loading toast is replaced by an error toast, the page
				// step is undone and both buttons come back.
				mLoadingToast = Toast.makeText(NearbyShopMapActivity.this, getString(R.string.login_status_network_or_connection_error), Toast.LENGTH_SHORT);
				mLoadingToast.show();
				if(mForwards) {
					if(mPageNum > 1) mPageNum--;
				} else {
					mPageNum++;
				}
				mPreButton.setEnabled(true);
				mNextButton.setEnabled(true);
			}
			super.onPostExecute(task, result);
		}

		@Override
		public void onPreExecute(GenericTask task) {
			// Both paging buttons stay disabled while a request runs, so two page steps cannot
			// overlap.
			mLoadingToast = Toast.makeText(NearbyShopMapActivity.this, getString(R.string.fetch_from_net), Toast.LENGTH_SHORT);
			mLoadingToast.show();
			pbLoading.setVisibility(View.VISIBLE);
			mPreButton.setEnabled(false);
			mNextButton.setEnabled(false);
			super.onPreExecute(task);
		}
		@Override
		public String getName() {
			return "GetFriendNews";
		}
    }
	
	/**
	 * Steps forward with nextFocus(true). When nothing is focused but items exist, focus goes to
	 * item 0, then to the last focused index if there is one. At the end of the page the page
	 * number is raised and the next page is fetched with a forward adapter.
	 */
	private OnClickListener OnClickMovePre = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mNextButton.setEnabled(true);
    		mPreButton.setEnabled(true);
			if(mToast != null) {
				mToast.Cancel();
			}
    		if(mShopOverlay != null) {
    			if(mShopOverlay.getFocus()==null && mShopOverlay.size()!=0){
    				mShopOverlay.setFocus((ShopOverlayItem)mShopOverlay.getItem(0));
    				if(mShopOverlay.getLastFocusedIndex()!=-1){
    					mShopOverlay.setFocus((ShopOverlayItem)(mShopOverlay.getItem(mShopOverlay.getLastFocusedIndex())));
    				}
    			}else{
    				if(mShopOverlay.getFocus()!=null){
        				// Remembers the point of the item being left before focus moves.
        				oldCenter = ((ShopOverlayItem)(mShopOverlay.getFocus())).getPoint();
        			}
        			ShopOverlayItem next = (ShopOverlayItem) mShopOverlay.nextFocus(true);
        			if(next == null) {
        				mPageNum++;
        				SearchShopFromNetTask searchShopFromNetTask=new SearchShopFromNetTask();
        				TaskParams p=new TaskParams();
        				if(mMyLocationOverlay.getMyLocation()!=null){
        					p.put("lat", mMyLocationOverlay.getMyLocation().getLatitudeE6()/1000000.0);
        					p.put("lon", mMyLocationOverlay.getMyLocation().getLongitudeE6()/1000000.0);
        				}else{
        					p.put("lat", getIntent().getExtras().getDouble("lat"));
        					p.put("lon", getIntent().getExtras().getDouble("lon"));
        				}
        				if(financeCategoryId!=0){
        					p.put("finance_category", financeCategoryId);
        				}
        				p.put("shop_name", shopName);
        				p.put("page_num", mPageNum);
        				searchShopFromNetTask.setmTaskListener(new SearchShopAdapter(true));
        				searchShopFromNetTask.execute(p);
        			} else {
        				mShopOverlay.setFocus(next);
        			}
    			}
    		}
		}
	};
	
	private OnClickListener OnClickMoveNext = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mNextButton.setEnabled(true);
    		mPreButton.setEnabled(true);
			if(mToast != null) {
				mToast.Cancel();
			}
    		if(mShopOverlay != null) {
    			if(mShopOverlay.getFocus()==null && mShopOverlay.size()!=0){
    				mShopOverlay.setFocus((ShopOverlayItem)mShopOverlay.getItem(0));
    				if(mShopOverlay.getLastFocusedIndex()!=-1){
    					mShopOverlay.setFocus((ShopOverlayItem)(mShopOverlay.getItem(mShopOverlay.getLastFocusedIndex())));
    				}
    			}else{
    				if(mShopOverlay.getFocus()!=null){
        				oldCenter = ((ShopOverlayItem)(mShopOverlay.getFocus())).getPoint();
        			}
        			// Mirror of the mPreButton listener, stepping with nextFocus(false) and
        			// fetching the previous page with a backward adapter.
        			ShopOverlayItem next = (ShopOverlayItem) mShopOverlay.nextFocus(false);
        			if(next == null) {
        				--mPageNum;
        				// Below page 1 nothing is fetched: the page is reset to 1 and the no-more
        				// toast is shown. Example: at the first item of page 1, the page would
        				// become 0, so it is set back to 1.
        				if(mPageNum < 1) {
    						mPageNum=1;
    						mToast.setText(getString(R.string.no_more)).Show(Toast.LENGTH_LONG); 
    					} else {
    						SearchShopFromNetTask searchShopFromNetTask=new SearchShopFromNetTask();
    						TaskParams p=new TaskParams();
    						if(mMyLocationOverlay.getMyLocation()!=null){
    							p.put("lat", mMyLocationOverlay.getMyLocation().getLatitudeE6()/1000000.0);
    							p.put("lon", mMyLocationOverlay.getMyLocation().getLongitudeE6()/1000000.0);
    						}else{
    							p.put("lat", getIntent().getExtras().getDouble("lat"));
    							p.put("lon", getIntent().getExtras().getDouble("lon"));
    						}
    						if(financeCategoryId!=0){
    							p.put("finance_category", financeCategoryId);
    						}
    						p.put("shop_name", shopName);
    						p.put("page_num", mPageNum);
    						searchShopFromNetTask.setmTaskListener(new SearchShopAdapter(false));
    						searchShopFromNetTask.execute(p);
    					}
        			} else {
        				mShopOverlay.setFocus(next);
        			}
    			}
    		}
		}
	};
	
	OnClickListener onClickZoomUp = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mMapCtrl.zoomIn();
			// After each zoom step the buttons are re-checked against the same limits used on
			// layout.
			mZoomUpButton.setEnabled(mapView.getZoomLevel() < mMaxZoomLevel);
			mZoomDownButton.setEnabled(mapView.getZoomLevel() > 1);
		}
	}; 
	
	OnClickListener onClickZoomDown = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mMapCtrl.zoomOut();
			mZoomUpButton.setEnabled(mapView.getZoomLevel() < mMaxZoomLevel);
			mZoomDownButton.setEnabled(mapView.getZoomLevel() > 1);
		}
	};
	
	// 双击地图时移动到点击位置并放大
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		Projection projection;
		GeoPoint p;
		if(ev.getAction() == MotionEvent.ACTION_DOWN){
			count++;
			if(count==1){
				firClick = System.currentTimeMillis();
			}else if(count ==2){
				secClick = System.currentTimeMillis();
				if (secClick - firClick < 700) {
					projection = mapView.getProjection();
					// The projection turns the screen pixel of the touch into a map point.
					p = projection.fromPixels((int) ev.getX(),(int) ev.getY());
					mMapCtrl.animateTo(p);
					mMapCtrl.zoomIn();
				}	
				count=0;
				firClick=0;
				secClick=0;
			}
		}
		return super.onTouchEvent(ev);
	}

}
