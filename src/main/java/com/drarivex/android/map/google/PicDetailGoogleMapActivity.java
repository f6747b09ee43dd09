/*
 * Shows one picture's location on a Google map. onCreate reads the PiCommonInfo extra and, when it
 * is present, runs initView, initMap and configureView in that order, each using fields set by the
 * one before. The picture view is pinned to the map at the picture's geo point and the map
 * animates there. Tapping the avatar recenters on that point, the zoom buttons step the zoom and
 * update their own enabled state, and a double tap zooms in on the tapped spot. The my-location
 * overlay is enabled in initMap and onResume and disabled in onPause.
 */
package com.drarivex.android.map.google;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;

import com.drarivex.android.R;
import com.drarivex.android.ui.base.PiAvatarImageView;
import com.drarivex.android.ui.listener.BackClickListener;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.pi.common.PiApplication;
import com.pi.common.model.PiCommonInfo;
import com.drarivex.android.util.ImageManageUtil;

import java.util.List;

public class PicDetailGoogleMapActivity extends MapActivity {
	/**
	 * Pixel size handed to GoogleMapUtil.getPicView for the picture marker, converted once from 70
	 * dip when the class loads.
	 */
	private static final int ImageSize = ImageManageUtil.dip2pix(70);
	private MapController mMapCtrl;
	private MapView mapView;
	private MyLocationOverlay mMyLocationOverlay;
	private List<Overlay> overlays;
	private int mMaxZoomLevel;
	private PiAvatarImageView ivAvatar;
	private View ivZoomUp, ivZoomDown;
	private View vPic;
	/**
	 * Width and height written by GoogleMapUtil.getPicView in initView, then used as the MapView
	 * layout size in configureView.
	 */
	private int[] vPicOutSize = new int[2];
	private PiCommonInfo mPic;

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.activity_in_right,
				R.anim.activity_out_left);
		setContentView(R.layout.activity_pic_detail_map_google);
		// Extras may be null or lack the key; in either case mPic stays null and the activity
		// closes without building the map.
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().containsKey(
						"picommon_pass_value")) {
			mPic = (PiCommonInfo) getIntent().getExtras().get(
					"picommon_pass_value");
		}
		if (mPic == null) {
			// Calling super.finish skips this class's finish override, so no exit transition is
			// set here.
			super.finish();
		} else {
			initView();
			initMap();
			configureView();
		}
	}

	private void initView() {
		findViewById(R.id.discard).setOnClickListener(new BackClickListener());
		mapView = (MapView) findViewById(R.id.map_view);
		ivAvatar = (PiAvatarImageView) findViewById(R.id.iv_avatar);
		ivZoomUp = findViewById(R.id.iv_map_zoom_up);
		ivZoomDown = findViewById(R.id.iv_map_zoom_down);
		// vPic must exist before configureView adds it to the map, and the same call fills
		// vPicOutSize.
		vPic = GoogleMapUtil.getPicView(mPic, ImageSize, vPicOutSize);
	}

	private void initMap() {
		mMapCtrl = mapView.getController();
		overlays = mapView.getOverlays();
		// 创建当前位置图层
		mMyLocationOverlay = new MyLocationOverlay(this, mapView);
		// 将当前的位置显示在地图上
		mMyLocationOverlay.enableMyLocation();

		// 将当前位置图层加入到mapView中
		overlays.add(mMyLocationOverlay);
		// The cached maximum sets the initial zoom and is the upper limit used to enable the
		// zoom-up button.
		mMaxZoomLevel = mapView.getMaxZoomLevel();
		mMapCtrl.setZoom(GoogleMapUtil.getGoogleZoomLevel(mMaxZoomLevel));
		// 预加载周边地图
		mapView.preLoad();
	}

	private OnClickListener avatarClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mMapCtrl.animateTo(GoogleMapUtil.getGoogleGeoPoint(mPic));
		}
	};
	private OnClickListener onClickZoomUp = new OnClickListener() {
		public void onClick(View v) {
			mMapCtrl.zoomIn();
			// Enabled states are recomputed after each step: zoom-up while below the cached
			// maximum, zoom-down while above level 1.
			ivZoomUp.setEnabled(mapView.getZoomLevel() < mMaxZoomLevel);
			ivZoomDown.setEnabled(mapView.getZoomLevel() > 1);
		}
	};

	private OnClickListener onClickZoomDown = new OnClickListener() {
		public void onClick(View v) {
			mMapCtrl.zoomOut();
			ivZoomUp.setEnabled(mapView.getZoomLevel() < mMaxZoomLevel);
			ivZoomDown.setEnabled(mapView.getZoomLevel() > 1);
		}
	};

	private void configureView() {
		mapView.setClickable(true);
		ivAvatar.setUser(mPic.getUser());
		ivAvatar.setOnClickListener(avatarClick);
		ivZoomUp.setOnClickListener(onClickZoomUp);
		ivZoomDown.setOnClickListener(onClickZoomDown);
		// Bottom-center gravity puts the bottom edge of the picture view on its geo point, so it
		// stays anchored while the map pans.
		MapView.LayoutParams lp = new MapView.LayoutParams(vPicOutSize[0],
				vPicOutSize[1], GoogleMapUtil.getGoogleGeoPoint(mPic),
				Gravity.CENTER | Gravity.BOTTOM);
		mapView.addView(vPic, lp);
		mMapCtrl.animateTo(GoogleMapUtil.getGoogleGeoPoint(mPic));
		mapView.setOnTouchListener(mapTouch);
	}

	private OnTouchListener mapTouch = new OnTouchListener() {
		// The detector receives every touch on the map; only double taps are handled.
		private GestureDetector gd = new GestureDetector(
				PiApplication.mContext,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onDoubleTap(MotionEvent ev) {
						// 双击地图放大
						Projection projection = mapView.getProjection();
						if (projection != null) {
							// Screen coordinates are converted to a map point so the zoom centers
							// on the spot that was tapped.
							GeoPoint p = projection.fromPixels((int) ev.getX(),
									(int) ev.getY());
							if (p != null) {
								mMapCtrl.animateTo(p);
								mMapCtrl.zoomIn();
							}
						}
						return false;
					}
				});

		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			// Returning false after feeding the detector leaves the event to MapView, so panning
			// and the built-in touch handling still work.
			gd.onTouchEvent(ev);
			// 返回false保证map壁面仍然可以触摸和滚动
			return false;
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// The overlay is null when onCreate closed the activity before initMap ran.
		if (mMyLocationOverlay != null) {
			mMyLocationOverlay.enableMyLocation();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		mMyLocationOverlay.disableMyLocation();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_in_left,
				R.anim.activity_out_right);
	}

}
