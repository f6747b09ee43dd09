/*
 * Builds a map marker for one shop and plays a four-stage flip animation on it. The shop's GCJ
 * latitude and longitude become a Baidu GeoPoint. The marker bitmap is a category icon drawn over
 * a background, sized in pixels from the screen density. The constructor also adds a hidden
 * ImageView to the activity's map view. rotate hides the real marker behind a zero-size drawable
 * and shows that view. It then chains four 300 ms Flip3dAnimations through listeners, 1200 ms in
 * total, and the last listener hides the view and restores the marker. recycle removes the view
 * and must run before an item is dropped.
 */
package com.drarivex.android.map.baidu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.baidu.mapapi.CoordinateConvert;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;
import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.R;
import com.drarivex.android.animation.Flip3dAnimation;
import com.drarivex.android.model.FinanceCategory;
import com.drarivex.android.util.ImageManageUtilOld;
import com.drarivex.android.model.Shop;

public class ShopOverlayItem extends OverlayItem {

	private Bitmap bmp;
	private Bitmap bmAvater;
	private Bitmap mBitmap;

	/** 依附的Activity */
	private Activity mActivity;

	private Context mContext;
	private Drawable mTransMarker;
	private Drawable mFirstMarker;
	private Drawable mSecondMarker;
	private LayoutInflater mInflater;

	/**
	 * Static pixel sizes shared by all items; firstTime is per instance, so every constructor
	 * recomputes them from its own context.
	 */
	private static int cx, cy, pcx, pcy, pox, poy;
	private Shop mShop;
	private boolean firstTime = true;
	private int face = 0;

	private ImageView mAnimateImage;
	private MapView mapView;

	

	public ShopOverlayItem(Shop shop, Context context) {
		super(getGeoPoint(shop), null, null);
		this.mContext = context;
		// The context must be an Activity, or this cast throws ClassCastException; its layout must
		// also contain R.id.map_view.
		mActivity = (Activity) mContext;
		this.mShop = shop;

		if (this.firstTime) {
			initializeLength();
			this.firstTime = false;
		}

		mBitmap = createMarker(FinanceCategory.getFirstFinanceCategoryId(mShop.getFinanceCategoryList()), false);
		mTransMarker = new BitmapDrawable();
		mTransMarker.setBounds(0, 0, 0, 0);
		mSecondMarker = new BitmapDrawable(mBitmap);
		// Both faces start as the same drawable, so the flip shows the category marker on both
		// sides until mFirstMarker is replaced by showBitmap.
		mFirstMarker = mSecondMarker;

		// Bounds put the marker's bottom centre on the geo point; at density 2, cx is 104 and cy
		// is 116, giving (-52, -116, 52, 0).
		mFirstMarker.setBounds(-cx / 2, -cy, cx / 2, 0);
		setMarker(mFirstMarker);

		mInflater = LayoutInflater.from(mContext);
		mAnimateImage = (ImageView) mInflater.inflate(
				R.layout.map_animate_icon, null);
		mapView = (MapView) mActivity.findViewById(R.id.map_view);
		// The animation view matches the marker's size and bottom-centre anchor, so it sits
		// exactly over the marker while flipping.
		mapView.addView(mAnimateImage, new MapView.LayoutParams(cx, cy,
				getPoint(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		mAnimateImage.setVisibility(View.GONE);
		// Starts hidden and showing the transparent drawable; rotate makes it visible.
		mAnimateImage.setImageDrawable(mTransMarker);
	}

	public int getHeight() {
		return cy;
	}

	public Shop getShop() {
		return mShop;
	}

	/**
	 * recycle Drawables
	 */
	public void recycle() {
		// Detaches the drawables' callbacks and removes the animation view that the constructor
		// added to the map view.
		mFirstMarker.setCallback(null);
		mSecondMarker.setCallback(null);
		mTransMarker.setCallback(null);
		mapView.removeView(mAnimateImage);
		System.gc();
	}

	private static GeoPoint getGeoPoint(Shop shop) {
		// Degrees times 1E6 are truncated to integer microdegrees, so 39.9 becomes 39900000 before
		// the GCJ-to-Baidu conversion and bundleDecode.
		return CoordinateConvert.bundleDecode(CoordinateConvert
				.fromGcjToBaidu(new GeoPoint((int) (shop.getShopLat() * 1E6),
						(int) (shop.getShopLon() * 1E6))));
	}

	private void showBitmap(Bitmap avaterbm) {
		mFirstMarker = createAvater(avaterbm);
		mFirstMarker.setBounds(-cx / 2, -cy, cx / 2, 0);
		// While a flip is playing, the view is visible and the marker is left alone; returnNormal
		// applies the new mFirstMarker when the animation ends.
		if (mAnimateImage != null
				&& mAnimateImage.getVisibility() == View.GONE)
			this.setMarker(mFirstMarker);
	}

	private Drawable createAvater(Bitmap bmAvater) {
		// Replaces bmp with a new cx by cy bitmap; the given image is scaled into the inner
		// rectangle inset by pox and poy.
		bmp = Bitmap.createBitmap(cx, cy, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();
		Bitmap back = ImageManageUtilOld.getBitmapFromRes(
				GetcaiApplication.mContext,
				R.drawable.finance_category_background);
		canvas.drawBitmap(back, new Rect(0, 0, back.getWidth(), back
				.getHeight()), new Rect(0, 0, cx, cy), paint);
		canvas.drawBitmap(bmAvater, new Rect(0, 0, bmAvater.getWidth(),
				bmAvater.getHeight()), new Rect(pox, poy, pox + pcx, poy + pcy),
				paint);
		Drawable Avater = new BitmapDrawable(bmp);
		Avater.setBounds(-cx / 2, -cy, cx / 2, 0);
		return Avater;
	}

	public void rotate() {
		// The zero-bounds transparent marker hides the static marker, so only the animated view is
		// seen.
		this.setMarker(mTransMarker);
		MapView.LayoutParams lp = (MapView.LayoutParams) mAnimateImage.getLayoutParams();
		// Moves the view to the item's current point before showing it.
		lp.point = this.getPoint();
		mAnimateImage.setLayoutParams(lp);
		mAnimateImage.setImageDrawable(mFirstMarker);
		mAnimateImage.setVisibility(View.VISIBLE);
		applyRotation(mAnimateImage, 0.0f, 90.0f);
	}

	private void applyRotation(View v, float start, float end) {
		float centerX = cx / 2.0f;
		float centerY = cy / 2.0f;
		Flip3dAnimation rotation = new Flip3dAnimation(start, end, centerX,
				centerY);
		rotation.setDuration(300);
		// Keeps the view edge-on at 90 degrees until the listener starts the next stage.
		rotation.setFillAfter(true);

		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new changeImage());
		v.startAnimation(rotation);
	}

	private class changeImage implements Animation.AnimationListener {

		public void onAnimationEnd(Animation animation) {
			// Swaps the face at the edge-on moment, then turns from -90 back to 0 so the new face
			// comes into view.
			mAnimateImage.setImageDrawable(mSecondMarker);
			float centerX = mAnimateImage.getWidth() / 2.0f;
			float centerY = mAnimateImage.getHeight() / 2.0f;
			Flip3dAnimation rotation = new Flip3dAnimation(-90, 0, centerX,
					centerY);
			rotation.setDuration(300);
			rotation.setFillAfter(true);

			rotation.setInterpolator(new DecelerateInterpolator());
			rotation.setAnimationListener(new afterChangeImage());
			mAnimateImage.startAnimation(rotation);

		}

		public void onAnimationRepeat(Animation animation) {

		}

		public void onAnimationStart(Animation animation) {
		}
	}

	private class afterChangeImage implements Animation.AnimationListener {

		public void onAnimationEnd(Animation animation) {
			// Third stage turns the second face away, from 0 to 90 degrees.
			float centerX = mAnimateImage.getWidth() / 2.0f;
			float centerY = mAnimateImage.getHeight() / 2.0f;
			Flip3dAnimation rotation = new Flip3dAnimation(0, 90, centerX,
					centerY);
			rotation.setDuration(300);
			rotation.setFillAfter(true);

			rotation.setInterpolator(new DecelerateInterpolator());
			rotation.setAnimationListener(new turnBack());
			mAnimateImage.startAnimation(rotation);
		}

		public void onAnimationRepeat(Animation animation) {

		}

		public void onAnimationStart(Animation animation) {
		}
	}

	private class turnBack implements Animation.AnimationListener {

		public void onAnimationEnd(Animation animation) {
			// Puts the first face back and turns it in from -90 to 0; fillAfter is false, so no
			// rotation stays on the view afterwards.
			mAnimateImage.setImageDrawable(mFirstMarker);
			float centerX = mAnimateImage.getWidth() / 2.0f;
			float centerY = mAnimateImage.getHeight() / 2.0f;
			Flip3dAnimation rotation = new Flip3dAnimation(-90, 0, centerX,
					centerY);
			rotation.setDuration(300);
			rotation.setFillAfter(false);

			rotation.setInterpolator(new DecelerateInterpolator());
			rotation.setAnimationListener(new returnNormal());
			mAnimateImage.startAnimation(rotation);

		}

		public void onAnimationRepeat(Animation animation) {

		}

		public void onAnimationStart(Animation animation) {
		}
	}

	private class returnNormal implements Animation.AnimationListener {
		public void onAnimationEnd(Animation animation) {
			// Hides the view, clears it to the transparent drawable, and restores the real marker
			// with the same bottom-centre bounds.
			mAnimateImage.setVisibility(View.GONE);
			mAnimateImage.setImageDrawable(mTransMarker);
			mFirstMarker.setBounds(-cx / 2, -cy, cx / 2, 0);
			setMarker(mFirstMarker);
		}

		public void onAnimationRepeat(Animation animation) {

		}

		public void onAnimationStart(Animation animation) {
		}
	}

	private Bitmap createMarker(int categoryId, Boolean press) {
		bmp = Bitmap.createBitmap(cx, cy, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();
		Bitmap back;
		// press picks the selected background instead of the normal one.
		if (!press)
			back = ImageManageUtilOld.getBitmapFromRes(
					GetcaiApplication.mContext,
					R.drawable.finance_category_background);
		else
			back = ImageManageUtilOld.getBitmapFromRes(
					GetcaiApplication.mContext,
					R.drawable.finance_category_background_selected);
		canvas.drawBitmap(back, new Rect(0, 0, back.getWidth(), back
				.getHeight()), new Rect(0, 0, cx, cy), paint);
		Bitmap pb = ImageManageUtilOld.getFinanceCateforyBitmapID(categoryId);
		if (pb == null) {
			// An unknown category falls back to the icon for id -1.
			pb = ImageManageUtilOld.getFinanceCateforyBitmapID(-1);
		}
		canvas.drawBitmap(pb, new Rect(0, 0, pb.getWidth(), pb.getHeight()),
				new Rect(pox, poy, pox + pcx, poy + pcy), paint);
		return bmp;
	}

	private void initializeLength() {
		// Converts dp to pixels; at density 1.5, cx is 78, cy is 87, pox is 14 and poy is 18,
		// giving an inner icon of 50 by 51.
		float density = mContext.getResources().getDisplayMetrics().density;
		cx = dddi(52, density);
		cy = dddi(58, density);
		pox = dddi(9, density);
		poy = dddi(12, density);
		pcx = cx - 2 * pox;
		pcy = cy - 2 * poy;
	}

	public static int dddi(int dd, float density) {
		// Adding 0.5 before the int cast rounds positive values half up, so 58 at density 1.5
		// (87.0) gives 87.
		return (int) (dd * density + 0.5f);
	}

	public int getSide() {
		return face;
	}
}
