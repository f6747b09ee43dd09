/*
 * Cycles a finance record's photos in one ImageView, showing each small image for five seconds and
 * flipping to the next. run works on a background thread: it parses the photo names and loads each
 * bitmap into the shared fields bmp and saveFileName. It then posts UI Runnables that read those
 * fields when they run, not when they are posted. The first image is set directly and later ones
 * go through rotate, which swaps the bitmap between its two half-flips. With several photos the
 * loop never ends by itself; interrupting the thread stops it and restores the grey placeholder.
 */
package com.drarivex.android.runnable;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.drarivex.android.R;
import com.drarivex.android.animation.Flip3dAnimation;
import com.drarivex.android.util.ImageManageUtilOld;
import com.pi.common.PiCommonSetting;
import com.pi.common.http.PiUrl;
import com.drarivex.android.model.Finance;
import com.pi.common.runnable.BaseRunnable;
import com.pi.common.util.CachePathUtil;
import com.pi.common.util.FileUtil;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.LogUtil;
import com.drarivex.android.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 图片翻转
 */
public class FlipImageRunable extends BaseRunnable {
	private ImageView iv = null;
	private int userid;
	private Finance finance;
	private Map<Long, String> mKeys;
	private String saveFileName = null;
	private String oldFileName;
	private boolean first = true;
	private Activity activity = null;
	private String name;
	private List<String> imageNames;
	private String url;
	private String fileName;
	private Bitmap bmp;

	/**
	 * The ImageView's context is cast to Activity so work can be posted to the UI thread, so the
	 * view must belong to an Activity.
	 */
	public FlipImageRunable(Finance finance, ImageView iv, Map<Long, String> keys, int userId) {
		this.iv = iv;
		this.finance = finance;
		activity = (Activity) this.iv.getContext();
		mKeys = keys;
		userid = userId;
	}

	@Override
	public void run() {
		try {
			String photoUrl = finance.getPicNameAll();
			if (!StringUtil.isEmpty(photoUrl)) {
				this.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						iv.setImageResource(R.color.grey_start);
					}
				});
				// Entries are separated by ';' and the name is the text before an entry's first
				// ','; for example 'a.jpg,x;b.jpg,y' gives a.jpg and b.jpg.
				String[] photoUrls = photoUrl.split(";");
				imageNames = new ArrayList<String>();
				for (String str : photoUrls) {
					imageNames.add(str.split(",")[0]);
				}
				for (int i = 0; i < imageNames.size(); i++) {
					if (saveFileName != null) {
						oldFileName = saveFileName;
					}
					name = imageNames.get(i).split(",")[0];
					fileName = FileUtil.formatFileName("s_" + name);
					url = PiUrl.PiImageType.GETCAI.getSmallImageUrl(name);
					StringBuilder builder = new StringBuilder(CachePathUtil.getInstance().getPicPath().getAbsolutePath());
					builder.append(File.separatorChar);
					saveFileName = builder.append(fileName).toString();

					// The path is put again on every pass, so the map holds the image most
					// recently loaded for this finance id.
					mKeys.put((long) finance.getId(), this.saveFileName);
					// 得到一个bmp
					int len = (int) ((ImageManageUtil.getScreenWidth() - 65) / 4);
					// len is the thumbnail side for four per row, used as both width and height: a
					// 1080-pixel screen gives (1080 - 65) / 4 = 253.
					this.bmp = ImageManageUtilOld.getSynchroBitmapForMatrix(this.saveFileName, this.url, "user_" + this.saveFileName, len, len);

					if (bmp != null && PiCommonSetting.DEV_DEBUG) {
						Log.d("FlipImage", "Bitmap width : " + Integer.toString(bmp.getWidth()));
					}

					// Only the first image appears without animation; each later one is swapped in
					// by rotate.
					if (first) {
						this.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								iv.setImageBitmap(bmp);
								iv.setTag(R.id.image_name, "user_" + saveFileName);
							}
						});
						first = false;
					} else {
						this.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								rotate();

							}
						});
					}
					// with more than one image, cycle through them endlessly
					if (i == imageNames.size() - 1 && imageNames.size() > 1) {
						// Setting i to -1 lets the loop increment bring it back to 0; with a
						// single photo the loop ends after one five-second wait.
						i = -1;
					}
					Thread.sleep(5000);
				}
			}
		} catch (Exception e) {
			// Thread.sleep throws this when the thread is interrupted, which is how the endless
			// cycle stops, so the view is reset instead of the exception being logged.
			if (e.getClass() == InterruptedException.class) {
				this.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						iv.clearAnimation();
						iv.setImageResource(R.color.grey_start);
					}
				});
			} else {
				LogUtil.recordException(this.toString(), e);
			}
		}
	}

	private void rotate() {
		// The first half-flip runs from 0 to 90 about the view centre and accelerates over 400 ms;
		// fill-after holds its end state until the second half starts.
		Flip3dAnimation f = new Flip3dAnimation(0, 90, iv.getWidth() / 2, iv.getHeight() / 2);
		f.setDuration(400);
		f.setFillAfter(true);
		f.setInterpolator(new AccelerateInterpolator());
		iv.startAnimation(f);
		f.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// At the end of the first half the latest bitmap and its tag are swapped in, then
				// the mirror half from -90 to 0 decelerates back.
				iv.setImageBitmap(bmp);
				iv.setTag(R.id.image_name, "user_" + saveFileName);
				Flip3dAnimation a = new Flip3dAnimation(-90, 0, iv.getWidth() / 2, iv.getHeight() / 2);
				a.setDuration(400);
				a.setFillAfter(true);
				a.setInterpolator(new DecelerateInterpolator());
				iv.startAnimation(a);
			}

		});
	}

}
