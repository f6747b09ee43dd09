/*
 * Static helpers for the map screens. They build a framed thumbnail view for an info item, turn an
 * item's location into a Google GeoPoint, and convert zoom levels between the Google and Baidu
 * scales. getPicView reports the view's final pixel size through the outSize array, which must
 * hold at least two entries.
 */
package com.drarivex.android.map.google;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.drarivex.android.R;
import com.drarivex.android.ui.base.ObservableImageView;
import com.drarivex.android.util.ImageManageUtilOld;
import com.google.android.maps.GeoPoint;
import com.pi.common.PiApplication;
import com.pi.common.http.PiUrl;
import com.drarivex.android.model.Finance;
import com.pi.common.model.PiCommonInfo;
import com.drarivex.android.model.Shop;
import com.pi.common.util.DisplayImagaUtil;
import com.pi.common.util.MapUtil;
import com.drarivex.android.util.StringUtil;

public class GoogleMapUtil {
	public static View getPicView(PiCommonInfo pic, int size, int[] outSize) {

		Context context = PiApplication.mContext;
		FrameLayout fl = new FrameLayout(context);
		// Uses the application context and a fresh frame, with no image change listener.
		return getPicView(fl, pic, size, null, outSize);
	}

	public static View getPicView(FrameLayout fl, PiCommonInfo pic, int size, ObservableImageView.ImageChangeListener listener, int[] outSize) {
		Context context = fl.getContext();
		FrameLayout flImage = new FrameLayout(context);
		ObservableImageView iv = new ObservableImageView(context);

		Rect padding = new Rect();
		Drawable fore = context.getResources().getDrawable(R.drawable.map_image_foreground_selector);
		fore.getPadding(padding);

		fl.setForeground(fore);
		fl.setForegroundGravity(Gravity.FILL_HORIZONTAL | Gravity.FILL_VERTICAL);
		android.widget.FrameLayout.LayoutParams lpFl = new android.widget.FrameLayout.LayoutParams(size, size, Gravity.CENTER);
		fl.addView(flImage, lpFl);

		// The reported size is the image size plus the foreground selector's padding, e.g. size 60
		// with 4 px padding on each side gives 68 by 68.
		outSize[0] = padding.left + size + padding.right;
		outSize[1] = padding.top + size + padding.bottom;

		// 背景图
		iv.setBackgroundResource(R.color.image_hold_place);
		flImage.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// 设置前要先设置id,然后才可以查找。
		iv.setId(R.id.iv);
		iv.setImageChangeListener(listener);
		if (pic instanceof Finance) {
			// A finance item with no first picture shows its category icon instead. The frame, the
			// placeholder background and the padding are dropped, and the sizes follow the icon's
			// own width and height.
			if (StringUtil.isEmpty(pic.getPicNameFirst())) {
					Bitmap icon = ImageManageUtilOld.getFinanceCateforyBitmapID(((Finance) pic).getFinanceCategoryId());
					iv.setImageBitmap(icon);
					fl.setForeground(null);
					iv.setBackgroundResource(0);
					outSize[0] = icon.getWidth();
					outSize[1] = icon.getHeight();
					lpFl.width = outSize[0];
					lpFl.height = outSize[1];
			} else {
				DisplayImagaUtil.showSmallImage(PiUrl.getImageType(pic), pic.getPicNameFirst(), iv, false);
			}
		} else {
			DisplayImagaUtil.showSmallImage(PiUrl.getImageType(pic), pic.getPicNameFirst(), iv, false);
		}

		return fl;
	}

	public static GeoPoint getGoogleGeoPoint(PiCommonInfo pic) {
		if (pic instanceof Finance) {
			Finance finance = ((Finance) pic);
			Shop shop = finance.getShop();
			if (null != shop) {
				// A shop location is used only when both of its coordinates are nonzero; otherwise
				// the item's own location applies. Degrees become integer microdegrees, e.g. 39.9
				// becomes 39900000.
				if (shop.getShopLat() != 0 && shop.getShopLon() != 0) {
					return new GeoPoint((int) (shop.getShopLat() * 1E6), (int) (shop.getShopLon() * 1E6));
				}
			}
		}
		return new GeoPoint((int) (pic.getLat() * 1E6), (int) (pic.getLon() * 1E6));
	}

	public static final int getGoogleZoomLevel(final int baiduMapLevel) {
		// Shifts the level down by 10 and never goes below 0, e.g. 15 becomes 5 and 8 becomes 0.
		return Math.max(baiduMapLevel - 10, 0);
	}

	public static final int getBaiduZoomLevel(final int googleMapLevel) {
		// Shifts the level down by 7 and never goes below 0, e.g. 12 becomes 5.
		return Math.max(googleMapLevel - 7, 0);
	}

	/**
	 * 中国境外缩放级别不超过5
	 */
	public static final int getBaiduZoomLevel(final int googleMapLevel, final double lon, final double lat) {
		// Outside China the Google level is kept without the shift by 7 and only capped, e.g. 12
		// becomes 5 and 3 stays 3.
		return MapUtil.isInChina(lon, lat) ? getBaiduZoomLevel(googleMapLevel) : Math.min(googleMapLevel, 5);
	}
}
