/*
 * Shows one record's picture pinned at its location on a map, with a user avatar button and zoom
 * buttons. onCreate starts the map manager and reads the record from the intent, then builds
 * views, map state and listeners in that order. The screen closes at once when no record was
 * passed. Lifecycle callbacks stop the map manager and location tracking on pause and restart them
 * on resume.
 */
package com.drarivex.android.map.baidu;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.Projection;
import com.drarivex.android.R;
import com.drarivex.android.map.google.GoogleMapUtil;
import com.drarivex.android.ui.base.PiAvatarImageView;
import com.drarivex.android.ui.listener.BackClickListener;
import com.pi.common.PiApplication;
import com.pi.common.model.PiCommonInfo;
import com.drarivex.android.util.ImageManageUtil;
import com.pi.common.util.MapUtil;

import java.util.List;

public class PicDetailBaiduMapActivity extends MapActivity {

	/**
	 * Size in pixels for the picture view, computed once from 70 dip.
	 */
	private static final int ImageSize = ImageManageUtil.dip2pix(70);
	private PiAvatarImageView ivAvatar;
	private View ivZoomUp;
	private View ivZoomDown;
	private int mMaxZoomLevel;

	private MapView mapView;
	private MapController mMapCtrl;
	private MyLocationOverlay mMyLocationOverlay;
	private List<Overlay> overlays;

	private PiCommonInfo mPic;
	private View vPic;

	/**
	 * Two slots handed to GoogleMapUtil.getPicView and later read as the picture view's layout
	 * width and height.
	 */
	private int[] vPicOutSize = new int[2];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.activity_in_right,
				R.anim.activity_out_left);
		setContentView(R.layout.activity_pic_detail_map_baidu);
		MapUtil.getBaiduMapManager();
		
		BMapManager bMapManager = MapUtil.getBaiduMapManager();
		// initMapActivity must run with a started manager, before any MapView is used.
		bMapManager.start();
		initMapActivity(bMapManager);
		
		 if(null != getIntent().getExtras() && getIntent().getExtras().containsKey("picommon_pass_value")){
			 mPic = (PiCommonInfo) getIntent().getExtras().get("picommon_pass_value");
		 }
		 if(null == mPic){
			 // Calls super.finish() directly, so this early exit skips the reverse slide that the
			 // overridden finish() adds.
			 super.finish();
		 }else{
			 // The order matters: configureView uses vPic from initView and mMapCtrl from initMap.
			 initView();
			 initMap();
			 
			 configureView();
		 }
	
	}
	
	private void initView(){

		findViewById(R.id.discard).setOnClickListener(new BackClickListener());

		mapView = (MapView) findViewById(R.id.map_view);
		ivAvatar = (PiAvatarImageView) findViewById(R.id.iv_avatar);
		ivZoomUp = findViewById(R.id.iv_map_zoom_up);
		ivZoomDown = findViewById(R.id.iv_map_zoom_down);
		
		vPic = GoogleMapUtil.getPicView(mPic, ImageSize, vPicOutSize);

	}
	
	private void initMap(){
		mMapCtrl = mapView.getController();
		overlays = mapView.getOverlays();

		// add overlay
		mMyLocationOverlay = new MyLocationOverlay(this, mapView);
		mMyLocationOverlay.enableMyLocation();
		if (overlays != null)
			overlays.add(mMyLocationOverlay);
		
		mMaxZoomLevel = mapView.getMaxZoomLevel();
		// The starting zoom comes from the map's maximum level and the record's longitude and
		// latitude.
		mMapCtrl.setZoom(GoogleMapUtil.getBaiduZoomLevel(mMaxZoomLevel, mPic.getLon(), mPic.getLat()));
		
		mapView.preLoad();
	}

	private void configureView() {

		mapView.setClickable(true);

		ivAvatar.setUser(mPic.getUser());
		ivAvatar.setOnClickListener(avatarClick);
		ivZoomUp.setOnClickListener(onClickZoomUp);
		ivZoomDown.setOnClickListener(onClickZoomDown);

		// gravity 81: bottom, horizontally centred
		MapView.LayoutParams lp = new MapView.LayoutParams(
				vPicOutSize[0],
				vPicOutSize[1],
				MapUtil.getBaiduGeoPoint(mPic), 
				81);
		mapView.addView(vPic, lp);

		mMapCtrl.animateTo(MapUtil.getBaiduGeoPoint(mPic));
		
		mapView.setOnTouchListener(mapTouch);
	}

	private View.OnTouchListener mapTouch = new View.OnTouchListener() {
		private GestureDetector gd = new GestureDetector(PiApplication.mContext, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				Projection projection = mapView.getProjection();
				if(projection == null) return false;
				// Converts the tap's pixel position to a geo point, centres the map on it and
				// zooms in one level. A null projection or point leaves the map unchanged.
				GeoPoint p = projection.fromPixels((int)e.getX(), (int)e.getY());
				if(p != null){
					mMapCtrl.animateTo(p);
					mMapCtrl.zoomIn();
				}
				return false;
			}
							
		});
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			gd.onTouchEvent(event);
			
			// Returns false so the map still receives every touch for its own panning and zooming.
			return false;
		}
	};

	private View.OnClickListener avatarClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mMapCtrl.animateTo(MapUtil.getBaiduGeoPoint(mPic));
		}
	};
	
	private View.OnClickListener onClickZoomUp = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mMapCtrl.zoomIn();
			
			// Button state follows the zoom level read right after the change: zoom in works only
			// below the maximum and zoom out only above level 1.
			ivZoomUp.setEnabled(mapView.getZoomLevel() < mMaxZoomLevel);
			ivZoomDown.setEnabled(mapView.getZoomLevel() > 1);
		}
	};
	
	private View.OnClickListener onClickZoomDown = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mMapCtrl.zoomOut();
			
			ivZoomUp.setEnabled(mapView.getZoomLevel() < mMaxZoomLevel);
			ivZoomDown.setEnabled(mapView.getZoomLevel() > 1);
		}
		
	};

	@Override
	public void finish() {
		super.finish();
		// Plays the reverse slide, so leaving through back or the discard button mirrors the
		// opening transition.
		overridePendingTransition(R.anim.activity_in_left,
				R.anim.activity_out_right);
	}

	@Override
	protected boolean isRouteDisplayed() {
		// Required by MapActivity. This screen shows no route.
		return false;
	}

	@Override
	protected void onPause() {
		if (mMyLocationOverlay != null)
			mMyLocationOverlay.disableMyLocation();
		// Location updates and the map manager stop before super.onPause(). onResume restarts them
		// in the opposite order.
		MapUtil.getBaiduMapManager().stop();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		MapUtil.getBaiduMapManager().stop();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		MapUtil.getBaiduMapManager().start();
		if (mMyLocationOverlay != null)
			mMyLocationOverlay.enableMyLocation();
		super.onResume();
	}

}
