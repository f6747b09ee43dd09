/*
 * Builds a Baidu map marker for one finance record that can flip between two faces: a category
 * icon tile and the user's avatar tile. The constructor places the item at the shop's position or
 * at the record's own coordinates, renders both faces, starts the avatar download, and adds a
 * hidden ImageView to the map at the same point. rotate() blanks the item's marker and plays a
 * chain of four 300 ms Flip3dAnimations on that view, with each listener starting the next. At the
 * end, returnNormal hides the view and restores the front face.
 */
package com.drarivex.android.location;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import com.drarivex.android.model.Finance;
import com.drarivex.android.model.Shop;
import com.drarivex.android.model.User;
import com.drarivex.android.model.UserFinance;
import com.drarivex.android.task.BitmapTaskListener;
import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.android.util.ImageDownloader;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.SavePathUtil;
import com.drarivex.android.util.StringUtil;

public class FinanceOverlayItem extends OverlayItem {

	/**
	 * Marker width and height in pixels (cx, cy), plus the inner picture's size (pcx, pcy) and
	 * offset (pox, poy); every instance shares them.
	 */
	private static int cx;
	private static int cy;
	private static int pcx;
	private static int pcy;
	private static int pox;
	private static int poy;

	private Bitmap mBitmap;
	private Bitmap bmAvater;
	/**
	 * Empty drawable with zero bounds, used as the marker while the animated view is showing so
	 * the static marker is not drawn under it.
	 */
	private Drawable mTransMarker;
	/**
	 * Front face, shown as the item's marker at rest and at the start and end of a flip.
	 */
	private Drawable mFirstMarker;
	/**
	 * Back face, shown only in the middle of a flip.
	 */
	private Drawable mSecondMarker;
	private Context mContext;
	private Activity mActivity;
	private LayoutInflater mInflater;
	private ImageView mAnimateImage;
	private MapView mapView;
	private Shop mShop;
	private User mUser;
	private Finance mFinance;
	private UserFinance mUserFinance;
	private Boolean isSelf;
	/**
	 * Holds whichever tile createMarker or createAvater rendered last.
	 */
	private Bitmap bmp;
	private boolean firstTime = true;
	private int face = 0;
	private String photoPath = SavePathUtil.getInstance().getImagePath();

	/**
	 * context must be an Activity whose layout holds a MapView with id map_view, because it is
	 * cast and looked up below.
	 */
	public FinanceOverlayItem(UserFinance userfinance, Context context,
			Boolean isSelf) {
		super(getGeoPoint(userfinance), null, null);
		mContext = context;
		this.isSelf = isSelf;
		mActivity = (Activity) mContext;

		mUserFinance = userfinance;
		mFinance = mUserFinance.getFinance();
		mUser = mUserFinance.getUser();
		mShop = mFinance.getShop();

		// firstTime starts true in every new instance, so this runs on each construction and
		// rewrites the shared static sizes.
		if (firstTime) {
			initializeLength();
			firstTime = false;
		}
		// The constructor always draws this tile with the unselected background.
		mBitmap = createMarker(mFinance.getFinanceCategoryId(), false);
		mTransMarker = new BitmapDrawable();
		mTransMarker.setBounds(0, 0, 0, 0);
		
		// Gender 1 picks the boy placeholder avatar. Any other value picks the girl placeholder.
		if (mUser.getGender() == 1) {
			bmAvater = ImageManageUtil.getBitmapFromRes(
							GetcaiApplication.mContext, R.drawable.blank_boy);
		} else {
			bmAvater = ImageManageUtil.getBitmapFromRes(
							GetcaiApplication.mContext, R.drawable.blank_girl);
		}

		// isSelf picks the front face: the category tile for true, the placeholder avatar for
		// false.
		if (isSelf) {
			mFirstMarker = new BitmapDrawable(mBitmap);
			mSecondMarker = createAvater(bmAvater);
		} else {
			mSecondMarker = new BitmapDrawable(mBitmap);
			mFirstMarker = createAvater(bmAvater);
		}
		// These bounds put the drawable's bottom centre on the geo point; at density 1.5 they are
		// (-39, -87, 39, 0). createAvater already sets them, so this line matters for the category
		// tile when isSelf is true.
		mFirstMarker.setBounds(-cx / 2, -cy, cx / 2, 0);
		// Runs before mAnimateImage exists, so showBitmap cannot call setMarker here; the next
		// line sets the front face either way, including an avatar the downloader returns at once.
		getAvaterTask();
		setMarker(mFirstMarker);

		mInflater = LayoutInflater.from(mContext);

		mAnimateImage = (ImageView) mInflater.inflate(R.layout.map_animate_icon, null);
		mapView = (MapView) mActivity.findViewById(R.id.map_view);
		// The view is sized like the marker and anchored BOTTOM_CENTER at the item point, so the
		// flip lines up with the marker it covers.
		mapView.addView(mAnimateImage, new MapView.LayoutParams(cx, cy, getPoint(),
				MapView.LayoutParams.BOTTOM_CENTER));
		mAnimateImage.setVisibility(View.GONE);
		mAnimateImage.setImageDrawable(mTransMarker);

	}

	public Finance getFinance() {
		return mFinance;
	}

	public User getUser() {
		return mUser;
	}

	public int getHeight() {
		return cy;
	}

	public UserFinance getUserFinance() {
		return mUserFinance;
	}

	/**
	 * Clears the drawables' callbacks and removes the animated view, which otherwise stays a child
	 * of the MapView.
	 */
	public void recycle() {
		mFirstMarker.setCallback(null);
		mSecondMarker.setCallback(null);
		mTransMarker.setCallback(null);
		mapView.removeView(mAnimateImage);
		System.gc();
	}

	private static GeoPoint getGeoPoint(UserFinance userFinance) {

		Finance finance = userFinance.getFinance();
		Shop shop = finance.getShop();

		// A shop with a nonzero id supplies GCJ-02 coordinates; otherwise the record's own
		// coordinates are treated as WGS-84. Both are scaled to microdegrees (31.2304 becomes
		// 31230400), converted to Baidu coordinates, and decoded from the returned bundle.
		if (shop != null && shop.getShopId() != 0) {
			return CoordinateConvert
					.bundleDecode(CoordinateConvert.fromGcjToBaidu(new GeoPoint(
							(int) (shop.getShopLat() * 1E6), (int) (shop
									.getShopLon() * 1E6))));
		} else {
			return CoordinateConvert.bundleDecode(CoordinateConvert
					.fromWgs84ToBaidu(new GeoPoint((int) (finance.getFinanceLat() * 1E6),
									(int) (finance.getFinanceLon() * 1E6))));
		}

	}

	private void getAvaterTask() {
		// With no avatar name, nothing is downloaded and the placeholder stays.
		if (!StringUtil.IsEmpty(mUser.getAvatarUrl())) {

			// The file is cached under the image path as the avatar name plus .jpg, and fetched
			// from the avatar URL with the user id as a path segment.
			String avaterFileName = mUser.getAvatarUrl() + ".jpg";
			String avaterUrl = GetcaiSettings.GET_CAI_URL.GET_AVATAR_URL
					+ mUser.getUserId() + "/";

			String saveFileName = photoPath + avaterFileName;

			ImageDownloader imageDownloader = new ImageDownloader();
			imageDownloader
					.setBitmapTaskListener(new BitmapTaskListener() {
						@Override
						public void onPostExecute(
								ImageDownloader.BitmapDownloaderTask bitmapDownloaderTask,
								Bitmap bmp1) {
							// Only a non-null result replaces the avatar.
							if (bmp1 != null) {
								bmAvater = bmp1;
								showBitmap(bmAvater);
							}
							super.onPostExecute(bitmapDownloaderTask, bmp1);
						}

					});

			int imageSize = ImageManageUtil.AVATAR_IMAGE_SIZE;

			// A non-null return is shown at once; the listener above handles a bitmap the task
			// delivers later.
			bmAvater = imageDownloader.downloadGetBitmap(saveFileName, avaterUrl,
							2, imageSize, imageSize);

			if (bmAvater != null) {
				showBitmap(bmAvater);
			}
		}
	}

	private void showBitmap(Bitmap avaterbm) {
		// With isSelf the avatar is the back face, so only the next flip changes. Otherwise the
		// front face is rebuilt but becomes the marker only while the animated view is hidden,
		// because during a flip the marker must stay blank under the view.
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

	/**
	 * Draws the category background scaled to cx by cy, then the avatar scaled into the inner
	 * rectangle, which is (14, 18, 64, 69) at density 1.5. The tile is then registered in the
	 * display cache.
	 */
	private Drawable createAvater(Bitmap bmAvater) {
		bmp = Bitmap.createBitmap(cx, cy,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);

		Paint paint = new Paint();

		Bitmap back = ImageManageUtil.getBitmapFromRes(GetcaiApplication.mContext,
				R.drawable.finance_category_background);

		canvas.drawBitmap(back, new Rect(0, 0, back.getWidth(),
				back.getHeight()), new Rect(0, 0, cx, cy), paint);

		canvas.drawBitmap(bmAvater, new Rect(0, 0, bmAvater.getWidth(), bmAvater
				.getHeight()), new Rect(pox, poy, pox + pcx, poy + pcy),
				paint);

		Drawable Avater = new BitmapDrawable(
				bmp);
		Avater.setBounds(-cx / 2, -cy, cx / 2, 0);
		ImageManageUtil.addDisplayBitmapForCache(bmp);
		return Avater;
	}

	/**
	 * The first half-turn has left the view edge-on, so the back face is swapped in and turned
	 * from -90 to 0 degrees.
	 */
	private class changeImage implements Animation.AnimationListener {
		public void onAnimationEnd(Animation animation) {
			mAnimateImage.setImageDrawable(mSecondMarker);

			Flip3dAnimation rotation = new Flip3dAnimation(-90, 0, mAnimateImage.getWidth() / 2.0f,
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

	/**
	 * With the back face fully shown, turns it edge-on again from 0 to 90 degrees.
	 */
	private class afterChangeImage implements Animation.AnimationListener {
		public void onAnimationEnd(Animation animation) {
			Flip3dAnimation rotation = new Flip3dAnimation(0, 90, mAnimateImage.getWidth() / 2.0f,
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
	 * Swaps the front face back while the view is edge-on and turns it in; fillAfter is false, so
	 * no rotation remains on the view afterwards.
	 */
	private class turnBack implements Animation.AnimationListener {
		public void onAnimationEnd(Animation animation) {
			mAnimateImage.setImageDrawable(mFirstMarker);
			Flip3dAnimation rotation = new Flip3dAnimation(-90, 0, mAnimateImage.getWidth() / 2.0f,
					mAnimateImage.getHeight() / 2.0f);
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

	/**
	 * Ends the sequence by hiding the view, clearing its image, and restoring the front face as
	 * the marker.
	 */
	private class returnNormal implements Animation.AnimationListener {
		public void onAnimationEnd(Animation animation) {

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

	/**
	 * Starts the flip: the marker is blanked, and the view is moved to the current point, shown
	 * with the front face, and turned edge-on. The four 300 ms steps take about 1.2 s in total.
	 */
	public void rotate() {
		setMarker(mTransMarker);
		MapView.LayoutParams lp = (MapView.LayoutParams) mAnimateImage.getLayoutParams();
		lp.point = getPoint();
		mAnimateImage.setLayoutParams(lp);
		mAnimateImage.setImageDrawable(mFirstMarker);
		mAnimateImage.setVisibility(View.VISIBLE);
		applyRotation(mAnimateImage, 0, 90);
	}

	private void applyRotation(View view, float start, float end) {
		// Right after becoming VISIBLE the view may not be laid out yet and may report 0, so the
		// marker size is used for the pivot instead.
		final float centerX = (view.getWidth() > 0 ? view.getWidth() : cx) / 2.0f;
		final float centerY = (view.getHeight() > 0 ? view.getHeight() : cy) / 2.0f;
		Flip3dAnimation rotation = new Flip3dAnimation(start, end, centerX, centerY);
		rotation.setDuration(300);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new changeImage());
		view.startAnimation(rotation);
	}

	/**
	 * Renders the category tile: the background (the selected variant when selected is true)
	 * scaled to cx by cy, then the category icon in the inner rectangle. An unknown category falls
	 * back to the icon for id -1.
	 */
	private Bitmap createMarker(int categoryId, Boolean selected) {
		bmp = Bitmap.createBitmap(cx, cy,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();

		Bitmap back;
		if (!selected) {
			back = ImageManageUtil.getBitmapFromRes(
					GetcaiApplication.mContext,
					R.drawable.finance_category_background);
		} else {
			back = ImageManageUtil.getBitmapFromRes(
					GetcaiApplication.mContext,
					R.drawable.finance_category_background_selected);
		}

		canvas.drawBitmap(back, new Rect(0, 0, back.getWidth(),
				back.getHeight()), new Rect(0, 0, cx, cy), paint);

		Bitmap icon = ImageManageUtil.getFinanceCateforyID(categoryId);
		if (icon == null) {
			icon = ImageManageUtil.getFinanceCateforyID(-1);
		}

		canvas.drawBitmap(icon,
				new Rect(0, 0, icon.getWidth(), icon.getHeight()), new Rect(pox, poy, pox + pcx, poy + pcy), paint);
		ImageManageUtil.addDisplayBitmapForCache(bmp);
		return bmp;
	}

	/**
	 * Converts the dp layout to pixels: a 52 by 58 tile with the picture inset 9 horizontally and
	 * 12 vertically on each side. Density 1.5 gives cx 78, cy 87, pox 14, poy 18, pcx 50 and pcy
	 * 51.
	 */
	private void initializeLength() {

		// 获取屏幕密度，
		float scale = mContext.getResources().getDisplayMetrics().density;

		// Marker整体
		cx = dddi(52, scale);
		cy = dddi(58, scale);

		// 菜品图片
		pox = dddi(9, scale);
		poy = dddi(12, scale);
		pcx = cx - pox * 2;
		pcy = cy - poy * 2;

	}

	public int getSide() {
		return face;
	}

	/**
	 * Rounds dp times density to the nearest pixel for non-negative input; 9 at 1.5 gives 13.5 +
	 * 0.5, which truncates to 14.
	 */
	public static int dddi(int dd, float scale) {
		return (int) (dd * scale + 0.5f);
	}

}
