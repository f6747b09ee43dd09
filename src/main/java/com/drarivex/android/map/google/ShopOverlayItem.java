/*
 * A map marker for one shop, drawn as a category icon over a background bitmap. The constructor
 * computes the shared static sizes, builds the marker, and adds a hidden ImageView at the same geo
 * point to the MapView with id map_view in the passed Activity. rotate swaps the real marker for a
 * transparent one, shows that ImageView, and runs four 300 ms Flip3dAnimation quarter turns
 * chained through changeImage, afterChangeImage, turnBack and returnNormal. returnNormal hides the
 * view again and restores mFirstMarker. recycle removes the ImageView from the map.
 */
package com.drarivex.android.map.google;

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

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.R;
import com.drarivex.android.animation.Flip3dAnimation;
import com.drarivex.android.model.FinanceCategory;
import com.drarivex.android.util.ImageManageUtilOld;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.drarivex.android.model.Shop;

public class ShopOverlayItem extends OverlayItem {
	
	
	public Shop getShop() {
		return mShop;
	}


	private Shop mShop;
	/**
	 * Static sizes shared by every item: marker width and height, icon inset size, and inset
	 * offset, all in pixels.
	 */
	private static int cx;
	private static int cy;
	private static int pcx;
	private static int pcy;
	private static int pox;
	private static int poy;
	private Context mContext;
	private Activity mActivity;
	private ImageView mAnimateImage;
	private MapView mapView;
	private LayoutInflater mInflater;
	// 透明的marker
	private Drawable mTransMarker;
	// 第一个marker
	private Drawable mFirstMarker;
	// 第二个marker
	private Drawable mSecondMarker;
	private Bitmap mBitmap;
	private Bitmap bmAvater;
	private Bitmap bmp;
	private boolean firstTime = true;
	private int face = 0;


	public ShopOverlayItem(Shop shop, Context context) {
		super(getGeoPoint(shop), null, null);
		mContext = context;
		// The context must be an Activity whose layout contains R.id.map_view, or the cast or the
		// addView call below fails.
		mActivity = (Activity) mContext;
		mShop = shop;
		
		// initializeLength must run before createMarker and the bounds below, since they read cx,
		// cy, pox and poy.
		if (firstTime) {
			initializeLength();
			firstTime = false;
		}

		// Draws the shop's first finance category icon on the unselected background.
		mBitmap = createMarker(FinanceCategory.getFirstFinanceCategoryId(mShop.getFinanceCategoryList()),false);

		// Empty, zero-bounds drawable shown as the real marker while the ImageView animates, so
		// only the animated copy is visible.
		mTransMarker = new BitmapDrawable();
		mTransMarker.setBounds(0, 0, 0, 0);

		mSecondMarker = new BitmapDrawable(mBitmap);
		
		// 先显示第一个marker
		mFirstMarker = mSecondMarker;
		// Bounds put the bottom center on the point; with cx 78 and cy 87 they are (-39, -87, 39,
		// 0).
		mFirstMarker.setBounds(-cx / 2, -cy, cx / 2, 0);
		setMarker(mFirstMarker);

		mInflater = LayoutInflater.from(mContext);
		mAnimateImage = (ImageView) mInflater.inflate(
				R.layout.map_animate_icon, null);
		mapView = (MapView) mActivity.findViewById(R.id.map_view);
		// 将该animateimage覆盖到该item上
		mapView.addView(mAnimateImage, new MapView.LayoutParams(cx, cy,
				getPoint(), Gravity.CENTER | Gravity.BOTTOM));
		// The view stays hidden until rotate, holding the transparent drawable so it covers
		// nothing.
		mAnimateImage.setVisibility(View.GONE);
		mAnimateImage.setImageDrawable(mTransMarker);
	}

	public int getHeight() {
		return cy;
	}

	public void recycle() {
		mFirstMarker.setCallback(null);
		mSecondMarker.setCallback(null);
		mTransMarker.setCallback(null);
		mapView.removeView(mAnimateImage);
		System.gc();
	}

	private static GeoPoint getGeoPoint(Shop shop) {
		// Degrees become integer microdegrees, e.g. 31.2304 becomes 31230400; the cast truncates
		// toward zero.
		return new GeoPoint((int) (shop.getShopLat() * 1E6),
				(int) (shop.getShopLon() * 1E6));
	}
	

	
	private void showBitmap(Bitmap avaterbm) {
		// Swapped in now only if no flip is running; otherwise returnNormal applies the new
		// mFirstMarker when the flip ends.
		mFirstMarker = createAvater(avaterbm);
		mFirstMarker.setBounds(-cx / 2, -cy, cx / 2, 0);
		//防止在没有加载头像时便已经点击了某个浮标
		if (mAnimateImage != null
				&& mAnimateImage.getVisibility() == View.GONE) {
			setMarker(mFirstMarker);
		}

	}


	/**
	 * 显示人头像
	 * 
	 * @param bmAvater
	 *            人的头像bitmap
	 * @return 与地图显示兼容的图像
	 */
	private Drawable createAvater(Bitmap bmAvater) {
		// 绘制透明图背景
		bmp = Bitmap.createBitmap(cx, cy, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();
	
		Bitmap back=ImageManageUtilOld.getBitmapFromRes(GetcaiApplication.mContext,
				R.drawable.finance_category_background);
		canvas.drawBitmap(back, new Rect(0, 0, back.getWidth(),
				back.getHeight()), new Rect(0, 0, cx, cy), paint);
		
		canvas.drawBitmap(bmAvater, new Rect(0, 0, bmAvater.getWidth(),
				bmAvater.getHeight()), new Rect(pox, poy, pox + pcx, poy + pcy),
				paint);
		
		Drawable Avater=new BitmapDrawable(bmp);
		Avater.setBounds(-cx / 2, -cy, cx / 2, 0);

		return Avater;
	}

	public void rotate() {
		// 在展开动画之前将图标设置为透明色
		setMarker(mTransMarker);
		// 重置要显示的图像的ui位置，使其显示在产品浮标的上方
		MapView.LayoutParams lp = (MapView.LayoutParams) mAnimateImage.getLayoutParams();
		// Reuses the layout params object given in the constructor, reapplying the item's point.
		lp.point = getPoint();
		mAnimateImage.setLayoutParams(lp);
		// 将要显示的图像设置为产品浮标图像
		mAnimateImage.setImageDrawable(mFirstMarker);
		mAnimateImage.setVisibility(View.VISIBLE);

		// The first quarter turn ends edge-on at 90 degrees, so the image swap in changeImage is
		// not seen.
		applyRotation(mAnimateImage, 0, 90);
	}


	/**
	 * 设置标记产品浮标时的动画
	 * 
	 * @param v
	 *            产品浮标相对应的图像
	 * @param start
	 *            开始时的旋转角度
	 * @param end
	 *            结束时的旋转角度
	 */
	private void applyRotation(View v, float start, float end) {
		// 计算中心
		final float centerX = cx / 2.0f;
		final float centerY = cy / 2.0f;

		// 基于3D的旋转
		final Flip3dAnimation rotation = new Flip3dAnimation(start, end,
				centerX, centerY);
		rotation.setDuration(300);
		// fillAfter keeps the view at 90 degrees until the next step starts, avoiding a flash of
		// the unrotated image.
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new changeImage());

		v.startAnimation(rotation);
	}

	private Bitmap createMarker(int categoryId, Boolean selected) {
		// 绘制透明图背景
		bmp = Bitmap.createBitmap(cx, cy, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();
	
		Bitmap back;
		// The Boolean is unboxed here, so a null selected throws.
		if (!selected) {
			back = ImageManageUtilOld.getBitmapFromRes(GetcaiApplication.mContext,
					R.drawable.finance_category_background);
		} else {

			back = ImageManageUtilOld.getBitmapFromRes(GetcaiApplication.mContext,
					R.drawable.finance_category_background_selected);
		}
		canvas.drawBitmap(back, new Rect(0, 0, back.getWidth(),
				back.getHeight()), new Rect(0, 0, cx, cy), paint);

		Bitmap icon = ImageManageUtilOld.getFinanceCateforyBitmapID(categoryId);
		// When the category id has no bitmap, the icon for id -1 is used instead.
		if (icon == null) {
			icon = ImageManageUtilOld.getFinanceCateforyBitmapID(-1);
		}
		canvas.drawBitmap(icon, new Rect(0, 0, icon.getWidth(),
				icon.getHeight()),new Rect(pox, poy, pox + pcx, poy + pcy), paint);
		return bmp;
	}
	/**
	 * 根据手机密度得到各种数据的尺寸
	 */
	private void initializeLength() {
		// Example at density 1.5: cx 78, cy 87, pox 14, poy 18, giving pcx 50 and pcy 51.
		float density = mContext.getResources().getDisplayMetrics().density;
		cx = dddi(52, density);
		cy = dddi(58, density);
		pox = dddi(9, density);
		poy = dddi(12, density);
		pcx = cx - pox * 2;
		pcy = cy - poy * 2;

	}

	public static int dddi(int dd, float density) {
		// Adding 0.5 before the cast rounds positive values to the nearest pixel, e.g. 13.5
		// becomes 14.
		return (int) (dd * density + 0.5f);
	}

	public int getSide() {
		return face;
	}
	/**
	 * 动画结束后隐藏动画图像，并恢复产品浮标的原始状态
	 * 
	 */
	private class returnNormal implements Animation.AnimationListener {
		public void onAnimationEnd(Animation animation) {
			mAnimateImage.setVisibility(View.GONE);
			// 最后显示为透明色，以使产品浮标移动时浮标所对应的点不会被其中的透明色覆盖掉
			mAnimateImage.setImageDrawable(mTransMarker);
			// Bounds are reapplied before the marker is restored so it is anchored bottom-center
			// again.
			mFirstMarker.setBounds(-cx / 2, -cy, cx / 2, 0);
			setMarker(mFirstMarker);
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * 换回第一个产品浮标图像，并减速翻转回来
	 * 
	 */
	private class turnBack implements Animation.AnimationListener {
		public void onAnimationEnd(Animation animation) {
			mAnimateImage.setImageDrawable(mFirstMarker);
			// Uses the view's measured size here instead of cx and cy for the rotation center.
			final Flip3dAnimation rotation = new Flip3dAnimation(-90, 0,
					mAnimateImage.getWidth() / 2.0f,
					mAnimateImage.getHeight() / 2.0f);
			rotation.setDuration(300);
			// fillAfter is false on the last quarter turn, so the view is left unrotated once
			// returnNormal hides it.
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

	/**
	 * 减速翻转产品浮标，准备换回原来的外观
	 * 
	 */
	private class afterChangeImage implements Animation.AnimationListener {
		public void onAnimationEnd(Animation animation) {
			final Flip3dAnimation rotation;
			// Turns the second marker edge-on again before turnBack switches back to mFirstMarker.
			rotation = new Flip3dAnimation(0, 90, mAnimateImage.getWidth() / 2.0f,
					mAnimateImage.getHeight() / 2.0f);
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

	/**
	 * 减速翻转产品浮标，使其变换其外观显示
	 * 
	 */
	private class changeImage implements Animation.AnimationListener {
		public void onAnimationEnd(Animation animation) {
			// 将要显示的图像设置为第二个产品浮标图像
			mAnimateImage.setImageDrawable(mSecondMarker);
			final Flip3dAnimation rotation = new Flip3dAnimation(-90, 0,
					mAnimateImage.getWidth() / 2.0f,
					mAnimateImage.getHeight() / 2.0f);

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

}
