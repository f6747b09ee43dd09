/*
 * Runs as a background task that makes the thumbnail cells of a list flip to their next photo, one
 * row at a time. It first polls once a second until every visible cell's image has loaded and the
 * fragment has stopped loading. Then, step after step, for each row it downloads each cell's next
 * image, posts a flip for each cell to the UI thread and pauses for 2 seconds. ivList, ivCount and
 * allLoaded are rebuilt on the UI thread by initIvList, while the worker waits on a latch. An
 * InterruptedException ends the task and clears the cells' animations.
 */
package com.drarivex.android.runnable;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.drarivex.android.R;
import com.drarivex.android.UserDetailActivity;
import com.drarivex.android.animation.FlipAndZoomAnimation;
import com.drarivex.android.fragments.UserDetailPublicFinancesFragment;
import com.drarivex.android.ui.base.PiPullToRefreshListView;
import com.drarivex.android.util.ImageManageUtilOld;
import com.pi.common.PiCommonSetting;
import com.pi.common.api.DownloadFile;
import com.pi.common.http.PiUrl;
import com.pi.common.runnable.BaseRunnable;
import com.pi.common.util.CachePathUtil;
import com.pi.common.util.FileUtil;
import com.pi.common.util.ImageManageUtil;
import com.pi.common.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class FlipAllImageRunnable extends BaseRunnable {

	private PiPullToRefreshListView lv;
	private UserDetailActivity activity;
	/**
	 * One list of flippable cells per visible row, in row order; rows with no such cells are still
	 * present as empty lists.
	 */
	private List<ArrayList<FrameLayout>> ivList = new ArrayList<ArrayList<FrameLayout>>();
	private int ivCount = 0;
	/**
	 * Left true by initIvList only when every cell tagged with a finance id has an image_name and
	 * at least one cell has a photo list.
	 */
	private boolean allLoaded = false;
	private final String photoPath;
	private final int imageSize;
	private UserDetailPublicFinancesFragment mDetailPublicFinancesFragment;
	/**
	 * Static, so it is shared by all instances; it is taken once from the first rotated cell's
	 * half-width and used as the depth for both halves of the flip.
	 */
	private static float zTransition = 0.0f;

	public FlipAllImageRunnable(
			UserDetailPublicFinancesFragment userDetailPublicFinancesFragment,
			PiPullToRefreshListView listView, long userid) {
		lv = listView;
		mDetailPublicFinancesFragment = userDetailPublicFinancesFragment;
		activity = (UserDetailActivity) lv.getContext();
		// Cache directory with a trailing separator, so file names can be appended directly.
		photoPath = CachePathUtil.getInstance().getPicPath().getAbsolutePath()
				+ File.separatorChar;
		// Cell side length: screen width minus 65, split over 4 columns. For example, 1080 gives
		// 1015 / 4 = 253.
		imageSize = (ImageManageUtil.getScreenWidth() - 65) / 4;
	}

	@Override
	public void run() {
		try {
			if (PiCommonSetting.DEV_DEBUG)
				Log.i("FlipImage", "start flip all image thread");
			Thread.sleep(0L);
			// Each poll rescans the list on the UI thread, so newly scrolled or loaded rows are
			// picked up.
			while (!allLoaded || mDetailPublicFinancesFragment.isLoading()) {
				Thread.sleep(1000L);
				initIvListOnUiThread();
			}
			if (PiCommonSetting.DEV_DEBUG) {
				Log.i("FlipImage", "iv all loaded");
				Log.i("FlipImage", "ivCount : " + Integer.toString(ivCount));
			}
			// One more rescan after the wait, so ivList matches the rows present before cycling
			// starts.
			initIvListOnUiThread();
			// Step i shows photo i mod n for a cell with n photos, so 3 photos cycle 1, 2, 0, 1
			// and so on. Resetting i to 0 at MAX_VALUE - 1 makes the loop start over at 1.
			for (int i = 1; i < Integer.MAX_VALUE; i++) {
				for (List<FrameLayout> fls : ivList) {
					if (fls.size() > 0) {
						// Download the next image of every row item first
						for (FrameLayout fl : fls) {
							ImageView iv = (ImageView) fl.findViewById(R.id.iv);
							if (iv == null)
								continue;
							@SuppressWarnings("unchecked")
							List<String> imageNames = (List<String>) iv
									.getTag(R.id.finance_photo_list);
							// Cells with fewer than two photos have nothing to flip to.
							if (imageNames == null || imageNames.size() < 2)
								continue;
							int position = i % imageNames.size();
							String name = imageNames.get(position);
							String fileName = FileUtil
									.formatFileName("s_" + name);
							String url = PiUrl.PiImageType.GETCAI
									.getSmallImageUrl(name);
							String saveFileName = photoPath + fileName;
							// Downloads only if the formatted file is not cached yet.
							if (!new File(saveFileName).exists()) {
								DownloadFile downloaderFile = new DownloadFile();
								downloaderFile.downloadFile(url, saveFileName);
							}
						}
						// Then flip all items of the row to their next image
						for (FrameLayout fl : fls) {
							ImageView iv = (ImageView) fl.findViewById(R.id.iv);
							if (iv == null)
								continue;
							@SuppressWarnings("unchecked")
							List<String> imageNames = (List<String>) iv
									.getTag(R.id.finance_photo_list);
							if (imageNames == null || imageNames.size() < 2)
								continue;
							int position = i % imageNames.size();
							String name = imageNames.get(position);
							String fileName = FileUtil
									.formatFileName("s_" + name);
							String url = PiUrl.PiImageType.GETCAI
									.getSmallImageUrl(name);
							String saveFileName = photoPath + fileName;
							// The bitmap is loaded synchronously at cell size, keyed by "user_"
							// plus the path, which is the same value onAnimationEnd stores as
							// image_name.
							Bitmap bmp = ImageManageUtilOld
									.getSynchroBitmapForMatrix(
											saveFileName,
											url,
											"user_"+saveFileName,
											imageSize,
											imageSize);
							// A null bitmap skips the flip for this cell; views are touched only
							// on the UI thread.
							if (bmp != null)
								activity.runOnUiThread(new RotateRunnable(fl,
										saveFileName, bmp));
						}
						// The pause follows each non-empty row, so the rows flip in turn.
						Thread.sleep(2000L);
					}
				}
				if (i == Integer.MAX_VALUE - 1)
					i = 0;
			}
		} catch (Exception e) {
			// The class is compared exactly, so only a plain InterruptedException triggers the
			// animation clean-up; any other exception ends the task after being logged.
			if (e.getClass() == InterruptedException.class) {
				if (PiCommonSetting.DEV_DEBUG)
					Log.i("FlipImage", "interupted");
				activity.runOnUiThread(new ClearAnimationRunnable(ivList));
				return;
			} else if (PiCommonSetting.DEV_DEBUG) {
				Log.i("FlipImage", "Exception : " + e.getMessage());
			} else {
				LogUtil.recordException(toString(), e);
			}
		}
	}

	/**
	 * Starts the first half of the flip, from 0 to -90 degrees with accelerating speed, while the
	 * depth moves from 0 to zTransition around the cell's centre. The Listener then swaps the
	 * image and runs the second half.
	 */
	private void rotate(FrameLayout fl, String fileName, Bitmap bmp) {
		if (zTransition == 0)
			zTransition = (float) (fl.getWidth() / 2);
		FlipAndZoomAnimation f = new FlipAndZoomAnimation(0, -90, 0,
				zTransition, fl.getWidth() / 2, fl.getHeight() / 2);
		f.setDuration(650L);
		f.setFillAfter(true);
		f.setInterpolator(new AccelerateInterpolator());
		fl.startAnimation(f);
		f.setAnimationListener(new Listener(fl, fileName, bmp));
	}

	/**
	 * Blocks the worker until the UI thread has rebuilt the shared fields. The finally makes sure
	 * the latch is released even if initIvList throws, so await cannot hang.
	 */
	private void initIvListOnUiThread() throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					initIvList();
				} finally {
					done.countDown();
				}
			}
		});
		done.await();
	}

	/**
	 * Scans only direct LinearLayout children of the list view and, within them, FrameLayout cells
	 * whose iv carries a finance id. Cells with a photo list are collected and counted, and any
	 * such cell without an image_name marks the list as not loaded.
	 */
	private void initIvList() {
		ivList.clear();
		ivCount = 0;
		allLoaded = true;
		int llCount = lv.getChildCount();
		int start = 0;
		for (int i = start; i < llCount; i++) {
			View child = lv.getChildAt(i);
			if (!(child instanceof LinearLayout))
				continue;
			LinearLayout ll = (LinearLayout) child;
			ArrayList<FrameLayout> list = new ArrayList<FrameLayout>();
			int ivNum = ll.getChildCount();
			for (int j = 0; j < ivNum; j++) {
				try {
					Class<FrameLayout> c = FrameLayout.class;
					View v = ll.getChildAt(j);
					if (!c.isInstance(v))
						continue;
					FrameLayout fl = (FrameLayout) ll.getChildAt(j);
					ImageView iv = (ImageView) fl.findViewById(R.id.iv);
					if (iv == null || iv.getTag(R.id.finance_id) == null)
						continue;
					if (iv.getTag(R.id.finance_photo_list) != null) {
						list.add(fl);
						ivCount++;
					}
					if (iv.getTag(R.id.image_name) == null) {
						allLoaded = false;
						if (PiCommonSetting.DEV_DEBUG)
							Log.i("FlipImage","FinanceId : "
											+ Integer.toString((Integer) fl
													.getTag(R.id.finance_id))
											+ " not loaded");
					} else {
						if (PiCommonSetting.DEV_DEBUG) {
							Log.i("FlipImage","FinanceId : "
											+ Integer.toString((Integer) fl
													.getTag(R.id.finance_id))
											+ " loaded");
						}
					}
				} catch (Exception e) {
					// Any exception leaves this cell out, because the loop moves on to the next
					// child either way.
					if (e.getClass() == ClassCastException.class)
						continue;
				}
			}
			ivList.add(list);
		}
		// With no flippable cells the worker keeps polling instead of cycling.
		if (ivCount == 0)
			allLoaded = false;
	}

	/**
	 * Carries one cell's flip onto the UI thread, where rotate starts the animation.
	 */
	private class RotateRunnable implements Runnable {

		private FrameLayout fl;
		private String fileName;
		private Bitmap bmp;

		public RotateRunnable(FrameLayout fl, String fileName, Bitmap bmp) {
			this.fl = fl;
			this.fileName = fileName;
			this.bmp = bmp;
		}

		@Override
		public void run() {
			rotate(fl, fileName, bmp);
		}

	}

	/**
	 * Posted on interrupt; clears any animation left on the cells, including one held by
	 * fillAfter.
	 */
	private class ClearAnimationRunnable implements Runnable {

		private List<ArrayList<FrameLayout>> ivList;

		public ClearAnimationRunnable(List<ArrayList<FrameLayout>> ivList) {
			this.ivList = ivList;
		}

		@Override
		public void run() {
			for (List<FrameLayout> ivs : ivList) {
				for (FrameLayout fl : ivs) {
					fl.clearAnimation();
				}
			}
		}

	}

	private class Listener implements Animation.AnimationListener {

		private FrameLayout fl;
		private String fileName;
		private Bitmap bmp;

		public Listener(FrameLayout fl, String fileName, Bitmap bmp) {
			this.fl = fl;
			this.fileName = fileName;
			this.bmp = bmp;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			ImageView iv = (ImageView) fl.findViewById(R.id.iv);
			iv.setImageBitmap(bmp);
			String oldName = (String) iv.getTag(R.id.image_name);
			Log.i("FlipImage", "Old : " + oldName + " , New : user_" + fileName);
			iv.setTag(R.id.image_name, "user_" + fileName);
			FlipAndZoomAnimation a = new FlipAndZoomAnimation(90, 0,
					zTransition, 0, fl.getWidth() / 2, fl.getHeight() / 2);
			a.setDuration(650L);
			a.setFillAfter(true);
			a.setInterpolator(new DecelerateInterpolator());
			fl.startAnimation(a);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

	}
}
