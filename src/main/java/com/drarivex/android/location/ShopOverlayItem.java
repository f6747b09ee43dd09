/*
 * Draws one shop as a map marker and can flip it in 3D. The constructor turns the shop's
 * coordinates into map coordinates and paints a category icon onto a background bitmap. It also
 * adds a hidden ImageView to the activity's map view at the same point. rotate() swaps the marker
 * for an empty drawable and chains four 300 ms flips on that view, showing the first marker, then
 * the second, then the first again; the last listener hides the view and restores the marker.
 * Marker sizes are static fields shared by all items, and recycle() detaches the view when the
 * item is dropped.
 */
package com.drarivex.android.location;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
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
import com.drarivex.android.model.Shop;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.SavePathUtil;
import com.drarivex.android.util.StringUtil;

public class ShopOverlayItem extends OverlayItem {
	
	private Context mContext;
	
	public ShopOverlayItem(Shop shop, Context context) {
		// super must get its point before any field exists, so the conversion runs in a static
		// helper.
		super(getGeoPoint(shop), null, null);
		
		
		mContext = context;
		// The context must be an Activity whose layout holds R.id.map_view; otherwise the cast or
		// the addView call below fails.
		mActivity = (Activity) mContext;
		mShop = shop;
		// firstTime is an instance field, so each new item recomputes the shared sizes from its
		// own density. They must be set before createMarker and the bounds below use them.
		if (firstTime) {
			initializeLength();
			firstTime = false;
		}
		
		mBitmap = createMarker(StringUtil.getFirstFinanceCategoryId(mShop.getFinanceCategoryList()), false);
		// A drawable with zero bounds acts as an invisible marker while the animated copy is on
		// screen.
		mTransMarker = new BitmapDrawable();
		mTransMarker.setBounds(0, 0, 0, 0);
		mSecondMarker = new BitmapDrawable(mBitmap);
		// Both faces start as the same category drawable; showBitmap can later replace only the
		// first with an avatar.
		mFirstMarker = mSecondMarker;
		// These bounds put the bottom center of the drawable on the point. With cx=78 and cy=87
		// they are (-39,-87,39,0).
		mFirstMarker.setBounds(-cx / 2, -cy, cx / 2, 0);
		this.setMarker(mFirstMarker);

		mInflater = LayoutInflater.from(mContext);

		mAnimateImage = (ImageView) mInflater.inflate(R.layout.map_animate_icon, null);

		mapView = (MapView) mActivity.findViewById(R.id.map_view);

		// 81: anchored at the bottom center of the point
		mapView.addView(mAnimateImage, new MapView.LayoutParams(cx, cy, getPoint(), 81));
		// The view stays hidden and empty until rotate shows it.
		mAnimateImage.setVisibility(View.GONE);
		mAnimateImage.setImageDrawable(mTransMarker);
	}

	public int getHeight() {
		return cy;
	}

	public Shop getShop() {
		return mShop;
	}

	/**
	 * Call this when the item leaves the map, so the extra view is not left attached to the map
	 * view.
	 */
	public void recycle() {
		mFirstMarker.setCallback(null);
		mSecondMarker.setCallback(null);
		mTransMarker.setCallback(null);
		mapView.removeView(mAnimateImage);
		System.gc();
	}

	private static GeoPoint getGeoPoint(Shop shop) {
		// Degrees are scaled to integer micro-degrees before the conversion. For example, lat
		// 31.2304 becomes 31230400.
		return CoordinateConvert.bundleDecode(CoordinateConvert.fromGcjToBaidu(new GeoPoint((int) (shop.getShopLat() * 1E6), (int) (shop.getShopLon() * 1E6))));
	}

	private void showBitmap(Bitmap avaterbm) {
		mFirstMarker = createAvater(avaterbm);
		mFirstMarker.setBounds(-cx / 2, -cy, cx / 2, 0);

		// During a flip the marker is the empty drawable; returnNormal picks up the new
		// mFirstMarker when the flip ends, so it is not set here.
		if (mAnimateImage != null && mAnimateImage.getVisibility() == View.GONE) {
			this.setMarker(mFirstMarker);
		}
	}

	private Drawable createAvater(Bitmap bmAvater) {
		// This is the same layout as createMarker, with the avatar scaled into the inner box
		// instead of a category icon.
		bmp = Bitmap.createBitmap(cx, cy, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint paint1 = new Paint();
		Bitmap background = ImageManageUtil.getBitmapFromRes(GetcaiApplication.mContext, R.drawable.finance_category_background);
		canvas.drawBitmap(background, new Rect(0, 0, background.getWidth(), background.getHeight()), new Rect(0, 0, cx, cy), paint1);
		canvas.drawBitmap(bmAvater, new Rect(0, 0, bmAvater.getWidth(), bmAvater.getHeight()), new Rect(pox, poy, pox + pcx, poy + pcy), paint1);
		Drawable Avater = new BitmapDrawable(bmp);
		Avater.setBounds(-cx / 2, -cy, cx / 2, 0);
		ImageManageUtil.addDisplayBitmapForCache(bmp);
		return Avater;
	}

	/**
	 * Runs four 300 ms steps, about 1.2 s in all, and the chain ends in returnNormal.
	 */
	public void rotate() {

		ShopOverlayItem.this.setMarker(mTransMarker);
		// Hide the marker and flip the animated copy placed at the item's point instead.
		MapView.LayoutParams lp = (MapView.LayoutParams) mAnimateImage.getLayoutParams();
		// Anchor the view at the item's point before showing it.
		lp.point = getPoint();
		mAnimateImage.setLayoutParams(lp);
		mAnimateImage.setImageDrawable(mFirstMarker);

		mAnimateImage.setVisibility(View.VISIBLE);
		// The first quarter turn ends edge-on, at 90°, which hides the face so it can be swapped
		// unseen.
		applyRotation(mAnimateImage, 0.0f, 90.0f);
	}

	private void applyRotation(View view, float start, float end) {
		// The pivot comes from the view's current size, or from the marker size while the view has
		// not been laid out yet.
		final float centerX = (view.getWidth() > 0 ? view.getWidth() : cx) / 2.0f;
		final float centerY = (view.getHeight() > 0 ? view.getHeight() : cy) / 2.0f;

		Flip3dAnimation rotation = new Flip3dAnimation(start, end, centerX, centerY);
		// fillAfter keeps the edge-on pose until the next listener starts its step, so the view
		// does not snap back to flat in between.
		rotation.setDuration(300);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new changeImage());

		view.startAnimation(rotation);
	}

	/**
	 * At the edge-on moment this shows the second face and turns it in from -90° to 0°, so it
	 * seems to come from the back.
	 */
	private class changeImage implements Animation.AnimationListener {
		@Override
		public void onAnimationEnd(Animation animation) {
			mAnimateImage.setImageDrawable(mSecondMarker);

			// By now the view has been laid out, so its measured size gives the pivot.
			Flip3dAnimation rotation = new Flip3dAnimation(-90.0f, 0.0f, mAnimateImage.getWidth() / 2.0f, mAnimateImage.getHeight() / 2.0f);

			rotation.setDuration(300);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());
			rotation.setAnimationListener(new afterChangeImage());

			mAnimateImage.startAnimation(rotation);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}
	}

	/**
	 * Turns the second face away, 0° to 90°, ready for the swap back.
	 */
	private class afterChangeImage implements Animation.AnimationListener {
		@Override
		public void onAnimationEnd(Animation animation) {

			Flip3dAnimation rotation = new Flip3dAnimation(0.0f, 90.0f, mAnimateImage.getWidth() / 2.0f, mAnimateImage.getHeight() / 2.0f);
			rotation.setDuration(300);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());
			rotation.setAnimationListener(new turnBack());
			mAnimateImage.startAnimation(rotation);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}
	}

	/**
	 * Restores the first face and turns it in. fillAfter is false because the view is hidden as
	 * soon as this ends.
	 */
	private class turnBack implements Animation.AnimationListener {
		@Override
		public void onAnimationEnd(Animation animation) {

			mAnimateImage.setImageDrawable(mFirstMarker);

			Flip3dAnimation rotation = new Flip3dAnimation(-90.0f, 0.0f, mAnimateImage.getWidth() / 2.0f, mAnimateImage.getHeight() / 2.0f);
			rotation.setDuration(300);
			rotation.setFillAfter(false);
			rotation.setInterpolator(new DecelerateInterpolator());
			rotation.setAnimationListener(new returnNormal());

			mAnimateImage.startAnimation(rotation);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}
	}

	/**
	 * Ends the flip. It empties and hides the view, then puts the first face back as the map
	 * marker.
	 */
	private class returnNormal implements Animation.AnimationListener {
		@Override
		public void onAnimationEnd(Animation animation) {
			mAnimateImage.setVisibility(View.GONE);
			mAnimateImage.setImageDrawable(mTransMarker);
			// The drawable was shown in the ImageView, which may have changed its bounds, so the
			// marker bounds are set again.
			ShopOverlayItem.this.mFirstMarker.setBounds(-cx / 2, -cy, cx / 2, 0);
			ShopOverlayItem.this.setMarker(mFirstMarker);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}
	}

	/**
	 * isSelected picks the plain or the selected background; the category icon is drawn into the
	 * inner box at (pox,poy).
	 */
	private Bitmap createMarker(int financeCategoryId, Boolean isSelected) {
		bmp = Bitmap.createBitmap(cx, cy, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint paint2 = new Paint();
		Bitmap bitmap1;
		if (!isSelected) {
			bitmap1 = ImageManageUtil.getBitmapFromRes(GetcaiApplication.mContext, R.drawable.finance_category_background);
		} else
			bitmap1 = ImageManageUtil.getBitmapFromRes(GetcaiApplication.mContext, R.drawable.finance_category_background_selected);
		canvas.drawBitmap(bitmap1, new Rect(0, 0, bitmap1.getWidth(), bitmap1.getHeight()), new Rect(0, 0, cx, cy), paint2);
		Bitmap bm2 = ImageManageUtil.getFinanceCateforyID(financeCategoryId);
		// A category with no icon falls back to the icon for id -1.
		if (bm2 == null) {
			bm2 = ImageManageUtil.getFinanceCateforyID(-1);
		}
		canvas.drawBitmap(bm2, new Rect(0, 0, bm2.getWidth(), bm2.getHeight()), new Rect(pox, poy, pox + pcx, poy + pcy), paint2);
		// The bitmap is registered with the image cache, as in createAvater.
		ImageManageUtil.addDisplayBitmapForCache(bmp);
		return bmp;
	}

	/**
	 * At density 2 this gives cx=104, cy=116, pox=18 and poy=24, so the inner box is 68×68. At
	 * density 1.5 it gives 78×87 with a 50×51 box.
	 */
	private void initializeLength() {
		Resources resources = mContext.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float density = metrics.density;

		cx = dddi(52, density);
		cy = dddi(58, density);
		pox = dddi(9, density);
		poy = dddi(12, density);
		pcx = cx - pox * 2;
		pcy = cy - poy * 2;

	}

	/**
	 * Converts dp to px, rounded to the nearest pixel. For example, 9 dp at density 1.5 is 13.5 +
	 * 0.5, which becomes 14.
	 */
	public static int dddi(int dd, float density) {
		return (int) (dd * density + 0.5f);
	}

	public int getSide() {
		return face;
	}

	private boolean firstTime = true;
	private Drawable mSecondMarker;
	private LayoutInflater mInflater;
	private ImageView mAnimateImage;
	private int face = 0;
	private Bitmap bmp, bmAvater;
	private Activity mActivity;
	private Drawable mFirstMarker;
	/**
	 * cx and cy are the marker width and height in px; pox/poy and pcx/pcy are the offset and size
	 * of the inner icon box.
	 */
	private static int cx;
	private static int cy;
	private static int pcx;
	private static int pcy;
	private static int pox, poy;

	private Drawable mTransMarker;

	private Shop mShop;

	private Bitmap mBitmap;

	private String photoPath = SavePathUtil.getInstance().getImagePath();
	
	private MapView mapView;
}
