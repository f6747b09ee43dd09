/*
 * Builds one map marker for a finance or other info item and plays a card flip between its two
 * faces when tapped. Each face is a bitmap drawn on a shared background: one shows the finance
 * category icon, the other the user's avatar. The avatar starts as a gender placeholder until the
 * downloaded image arrives through the callback, and isSelf decides which face shows first.
 * rotate() hides the item's own marker behind an empty drawable, then runs four chained
 * Flip3dAnimation steps on a separate ImageView placed over the geo point. The last step's
 * listener hides that view and restores the marker, and the pixel sizes are static and shared by
 * all instances.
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
import com.drarivex.android.assist.ThreadCallBack;
import com.drarivex.android.util.ImageManageUtilOld;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.pi.common.http.PiUrl;
import com.drarivex.android.model.Finance;
import com.pi.common.model.PiCommonInfo;
import com.drarivex.android.util.StringUtil;

public class FinanceOverlayItem extends OverlayItem {
	private Context mContext;
	private Activity mActivity;

	private PiCommonInfo mPiCommonInfo;
	private Bitmap mBitmap;
	private Drawable mFirstMarker, mSecondMarker, mTransMarker;
	private Boolean isSelf;
	private ImageView mAnimateImage;
	private LayoutInflater mInflater;
	private MapView mapView;
	/**
	 * Pixel sizes: the marker is cx by cy, the icon or avatar inset starts at pox, poy, and the
	 * inset area is pcx by pcy. They are static, so every instance reads whatever initializeLength
	 * wrote last.
	 */
	private static int cx, cy, pox, poy, pcx, pcy;
	/**
	 * Starts true on every new instance, so the sizes are recomputed on each construction.
	 */
	private boolean firstTime = true;
	private Bitmap bmp;
	private int face = 0;

	ThreadCallBack<Bitmap> callBack = new ThreadCallBack<Bitmap>() {

		@Override
		public void callBack() {
			// Hands the delivered bitmap (e) to showBitmap, which ignores null.
			showBitmap(e);

		}

		@Override
		public void halderException() {

		}
	};

	public FinanceOverlayItem(PiCommonInfo piCommonInfo, Context context, Boolean isSelf) {
		super(GoogleMapUtil.getGoogleGeoPoint(piCommonInfo), null, null);
		mContext = context;
		this.isSelf = isSelf;

		// The context must be an Activity that contains a MapView with id map_view, because the
		// animation view is added to that map below.
		mActivity = (Activity) mContext;
		mPiCommonInfo = piCommonInfo;
		if (firstTime) {
			initializeLength();
			firstTime = false;
		}
		if (piCommonInfo instanceof Finance) {
			Finance finance = (Finance) piCommonInfo;
			// Only finance items get a category bitmap; for other types mBitmap stays null.
			mBitmap = createMarker(finance.getFinanceCategoryId(), false);
		}
		// An empty drawable with zero bounds, set as the marker while the flip runs so the static
		// marker is not visible under the animated copy.
		mTransMarker = new BitmapDrawable();
		mTransMarker.setBounds(0, 0, 0, 0);
		// 1: male, 0: female
		if (mPiCommonInfo.getUser().getGender() == 1) {
			bmAvater = ImageManageUtilOld.getBitmapFromRes(GetcaiApplication.mContext, R.drawable.blank_boy);
		} else {
			bmAvater = ImageManageUtilOld.getBitmapFromRes(GetcaiApplication.mContext, R.drawable.blank_girl);
		}
		// The user's own item starts on its category face and flips to the avatar, while other
		// users' items start on the avatar and flip to the category.
		if (isSelf) {
			mFirstMarker = new BitmapDrawable(mBitmap);
			mSecondMarker = createAvater(bmAvater);
		} else {
			mSecondMarker = new BitmapDrawable(mBitmap);
			mFirstMarker = createAvater(bmAvater);
		}
		// These bounds put the marker's bottom centre on the geo point, e.g. cx 78 and cy 87 give
		// (-39, -87, 39, 0).
		mFirstMarker.setBounds(-cx / 2, -cy, cx / 2, 0);
		getAvaterTask();
		setMarker(mFirstMarker);
		mInflater = LayoutInflater.from(mContext);

		mAnimateImage = (ImageView) mInflater.inflate(R.layout.map_animate_icon, null);

		mapView = (MapView) mActivity.findViewById(R.id.map_view);

		// The animation view sits at the item's point, anchored bottom-centre like the marker, and
		// stays hidden until rotate() is called.
		mapView.addView(mAnimateImage, new MapView.LayoutParams(cx, cy, getPoint(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		mAnimateImage.setVisibility(View.GONE);
		mAnimateImage.setImageDrawable(mTransMarker);
	}

	public int getHeight() {
		return cy;
	}
	
	public PiCommonInfo getPiCommonInfo() {
		return mPiCommonInfo;
	}

	public void recycle() {
		mFirstMarker.setCallback(null);
		mSecondMarker.setCallback(null);
		mTransMarker.setCallback(null);
		// Takes the animation view off the shared MapView so it does not stay on the map after the
		// item is dropped.
		mapView.removeView(mAnimateImage);
		System.gc();
	}

	private void getAvaterTask() {
		if (!StringUtil.isEmpty(mPiCommonInfo.getUser().getAvatarUrl())) {
			String avaterUrl = PiUrl.PiImageType.AVATAR.getSmallImageUrl(mPiCommonInfo.getUser().getAvatarUrl());
			int imageSize = ImageManageUtilOld.AVATAR_IMAGE_SIZE;
			bmAvater = ImageManageUtilOld.getSmallBitmapForMap(avaterUrl, 2, imageSize, imageSize, callBack);
			if (bmAvater != null) {
				showBitmap(bmAvater);
			}
		}
	}

	private Bitmap bmAvater;

	private void showBitmap(Bitmap avaterbm) {
		if (avaterbm != null) {
			// For the own item the avatar is the back face, so only the flip target changes. For
			// other items it is the front face, and it becomes the live marker only while no flip
			// is showing, so a running animation is left undisturbed.
			if (isSelf) {
				mSecondMarker = createAvater(avaterbm);
			} else {
				mFirstMarker = createAvater(avaterbm);
				mFirstMarker.setBounds(-cx / 2, -cy, cx / 2, 0);
				if (mAnimateImage != null && mAnimateImage.getVisibility() == View.GONE) {
					setMarker(mFirstMarker);
				}
			}
		}
	}

	private Drawable createAvater(Bitmap bmAvater) {
		// Draws the background stretched to the full marker size, then the avatar scaled into the
		// inset rectangle; the result is kept in bmp, which createMarker also writes.
		bmp = Bitmap.createBitmap(cx, cy, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bmp);

		Paint paint = new Paint();
		Bitmap back = ImageManageUtilOld.getBitmapFromRes(GetcaiApplication.mContext, R.drawable.finance_category_background);

		canvas.drawBitmap(back, new Rect(0, 0, back.getWidth(), back.getHeight()), new Rect(0, 0, cx, cy),
				paint);
		canvas.drawBitmap(bmAvater, new Rect(0, 0, bmAvater.getWidth(), bmAvater.getHeight()), new Rect(pox, poy, pox + pcx, poy
				+ pcy), paint);

		Drawable Avater = new BitmapDrawable(bmp);
		Avater.setBounds(-cx / 2, -cy, cx / 2, 0);
		return Avater;
	}

	public void rotate() {
		setMarker(mTransMarker);
		// Moves the animation view to the item's current point, then shows the front face in it.
		MapView.LayoutParams lp = (MapView.LayoutParams) mAnimateImage.getLayoutParams();
		lp.point = getPoint();
		mAnimateImage.setLayoutParams(lp);
		mAnimateImage.setImageDrawable(mFirstMarker);
		mAnimateImage.setVisibility(View.VISIBLE);
		// First of four chained 300 ms steps, about 1.2 s in all. Turning 0 to 90 degrees brings
		// the front face edge-on, then changeImage swaps in the back face and turns -90 to 0.
		// afterChangeImage turns it away again, turnBack restores the front face, and returnNormal
		// ends the flip.
		applyRotation(mAnimateImage, 0, 90);

	}

	private void applyRotation(View view, float start, float end) {
		// Before layout the view's size is 0, so the marker size is used for the pivot instead.
		final float centerX = (view.getWidth() > 0 ? view.getWidth() : cx) / 2.0f;
		final float centerY = (view.getHeight() > 0 ? view.getHeight() : cy) / 2.0f;

		Flip3dAnimation rotation = new Flip3dAnimation(start, end, centerX, centerY);
		rotation.setDuration(300);
		// Fill-after holds the final angle until the next step starts; only the last step in
		// turnBack drops it, so the view ends unrotated.
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new changeImage());
		view.startAnimation(rotation);
	}

	private class changeImage implements Animation.AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {
			mAnimateImage.setImageDrawable(mSecondMarker);
			Flip3dAnimation rotation = new Flip3dAnimation(-90, 0, mAnimateImage.getWidth() / 2.0f, mAnimateImage.getHeight() / 2.0f);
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

	private class afterChangeImage implements Animation.AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {
			Flip3dAnimation rotation = new Flip3dAnimation(0, 90, mAnimateImage.getWidth() / 2.0f, mAnimateImage.getHeight() / 2.0f);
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

	private class turnBack implements Animation.AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {
			mAnimateImage.setImageDrawable(mFirstMarker);
			Flip3dAnimation rotation = new Flip3dAnimation(-90, 0, mAnimateImage.getWidth() / 2.0f, mAnimateImage.getHeight() / 2.0f);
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

	private class returnNormal implements Animation.AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {
			// Reverses what rotate() did: hides the animated copy, empties it, and puts the front
			// face back as the marker.
			mAnimateImage.setVisibility(View.GONE);
			mAnimateImage.setImageDrawable(mTransMarker);
			mFirstMarker.setBounds(-cx / 2, -cy, cx / 2, 0);
			setMarker(mFirstMarker);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	private Bitmap createMarker(int categoryId, Boolean isSelected) {
		bmp = Bitmap.createBitmap(cx, cy, Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(bmp);
		
		Paint paint = new Paint();
		Bitmap back;
		// Chooses the plain or the selected background. The category icon is drawn into the same
		// inset as the avatar, so both faces line up.
		if (!isSelected) {
			back = ImageManageUtilOld.getBitmapFromRes(GetcaiApplication.mContext, R.drawable.finance_category_background);
		} else {
			back = ImageManageUtilOld.getBitmapFromRes(GetcaiApplication.mContext, R.drawable.finance_category_background_selected);
		}
		
		canvas.drawBitmap(back, new Rect(0, 0, back.getWidth(), back.getHeight()), new Rect(0, 0, cx, cy),
				paint);
		
		Bitmap icon = ImageManageUtilOld.getFinanceCateforyBitmapID(categoryId);
		// Unknown categories fall back to the icon for id -1.
		if (null == icon) {
			icon = ImageManageUtilOld.getFinanceCateforyBitmapID(-1);
		}
		canvas.drawBitmap(icon, new Rect(0, 0, icon.getWidth(), icon.getHeight()), new Rect(pox, poy, pox + pcx, poy + pcy),
				paint);
		return bmp;
	}

	private void initializeLength() {
		float dpi = mContext.getResources().getDisplayMetrics().density;
		// Converts dp to pixels. At density 1.5 this gives cx = 78, cy = 87, pox = 14 and poy =
		// 18, so the inset is 50 by 51 (marker size minus the offset on both sides).
		cx = dddi(52, dpi);
		cy = dddi(58, dpi);
		pox = dddi(9, dpi);
		poy = dddi(12, dpi);
		pcx = cx - pox * 2;
		pcy = cy - poy * 2;
	}

	public static int dddi(int dd, float density) {
		// Adding 0.5 before truncating rounds positive values to the nearest pixel, e.g. 9 dp at
		// 1.5 gives 13.5 + 0.5, which is 14.
		return (int) (dd * density + 0.5f);
	}

	public int getSide() {
		return face;
	}
}
