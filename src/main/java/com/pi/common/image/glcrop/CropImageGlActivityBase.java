/*
 * Crops the incoming picture once into a square source bitmap and previews filters by setting a
 * color filter on the view only. On save, a worker thread draws the source through the chosen
 * color matrix into a new bitmap and writes it as a JPEG. The same bitmap is then put into both
 * image fetchers' caches, and the outcome is posted back to the main thread. mSaving stops a
 * second save while one is running.
 */
package com.pi.common.image.glcrop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.drarivex.android.R;
import com.pi.common.camera.FilterSelectorView;
import com.pi.common.http.PiUrl;
import com.pi.common.image.cache.FetcherHolder;
import com.pi.common.preference.AppSharedPreference;
import com.pi.common.util.CachePathUtil;
import com.pi.common.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the picture given as the intent's data to its centre square, applies the chosen filter
 * and saves it as the user's picture for the current time: the JPEG file in the picture folder,
 * plus the large and small image caches under the picture type's urls, so it shows before it is
 * uploaded. Then handleSaveSuccess(timeStamp, filterId).
 */
public abstract class CropImageGlActivityBase extends Activity {

	private static final int LARGE_SIZE = 612;
	private static final int SMALL_SIZE = 150;

	private ImageView ivImage;
	private FilterSelectorView svFilters;
	private Bitmap mSource;
	private boolean mSaving;

	protected abstract Dialog getProgressDialog(String message);

	protected abstract PiUrl.PiImageType getPiImageType();

	protected abstract void handleSaveSuccess(long timeStamp, int filterId);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gl_crop_image);
		ivImage = (ImageView) findViewById(R.id.image);
		svFilters = (FilterSelectorView) findViewById(R.id.sv_filters);
		// The filter chosen on the camera screen comes in as an extra; 0 is used when the extra is
		// absent.
		svFilters.setSelectedFilter(getIntent().getIntExtra("filter_id_pass_value", 0));
		svFilters.setOnFilterSelectedListener(new FilterSelectorView.OnFilterSelectedListener() {

			@Override
			public void onFilterSelected(int filterId) {
				showPreview();
			}
		});
		findViewById(R.id.ibtn_discard).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.btn_crop).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				save();
			}
		});
		// A missing or unreadable picture closes the screen with RESULT_CANCELED, before any
		// preview is shown.
		mSource = loadSquare(getIntent().getData(), LARGE_SIZE);
		if (mSource == null) {
			Toast.makeText(this, "无法读取图片", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		showPreview();
	}

	private void showPreview() {
		ivImage.setImageBitmap(mSource);
		// The preview never changes mSource; the filter is drawn into the pixels only in
		// savePicture.
		ivImage.setColorFilter(new ColorMatrixColorFilter(FilterSelectorView.getColorMatrix(svFilters
				.getSelectedFilter())));
	}

	/**
	 * The centre square of the picture, scaled to size x size.
	 */
	private Bitmap loadSquare(Uri uri, int size) {
		if (uri == null) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return null;
			}
			int shorter = Math.min(options.outWidth, options.outHeight);
			int sample = 1;
			// Power-of-two subsampling that keeps the shorter edge at least size. Example: a
			// 3000x2000 picture with size 612 gives 2000/2 = 1000 ≥ 612, so sample 2, then 2000/4
			// = 500 < 612 stops; the result decodes at 1500x1000.
			while (shorter / (sample * 2) >= size) {
				sample *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			in = getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			if (bitmap == null) {
				return null;
			}
			int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
			// Takes the centred square. For the 1500x1000 bitmap the side is 1000 and the offsets
			// are (250, 0).
			Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
					(bitmap.getHeight() - side) / 2, side, side);
			// Scales down to size, but a square smaller than size keeps its own side and is not
			// enlarged.
			return Bitmap.createScaledBitmap(square, Math.min(side, size), Math.min(side, size), true);
		} catch (Exception e) {
			return null;
		}
	}

	private void save() {
		if (mSaving) {
			return;
		}
		// The flag is cleared only in the main-thread callback below, so repeated taps during a
		// save are ignored.
		mSaving = true;
		final Dialog dialog = getProgressDialog("正在保存…");
		dialog.show();
		final int filterId = svFilters.getSelectedFilter();
		final PiUrl.PiImageType type = getPiImageType();
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The time is read on the worker thread, and the same value names the file and is
				// passed to handleSaveSuccess.
				final long timeStamp = System.currentTimeMillis();
				final boolean ok = savePicture(timeStamp, filterId, type);
				handler.post(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						mSaving = false;
						if (ok) {
							handleSaveSuccess(timeStamp, filterId);
						} else {
							Toast.makeText(CropImageGlActivityBase.this, "保存失败", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}

	private boolean savePicture(long timeStamp, int filterId, PiUrl.PiImageType type) {
		// A new bitmap the size of the source, so the filter is drawn into real pixels.
		Bitmap large = Bitmap.createBitmap(mSource.getWidth(), mSource.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setColorFilter(new ColorMatrixColorFilter(FilterSelectorView.getColorMatrix(filterId)));
		new Canvas(large).drawBitmap(mSource, 0, 0, paint);

		long userId = AppSharedPreference.getInstance().getMyUser().getUserId();
		// The file on disk uses the formatted name, while the cache urls below use the raw name.
		String name = FileUtil.getGetcaiPhotoName(userId, timeStamp);
		File dir = CachePathUtil.getInstance().getPicPath();
		dir.mkdirs();
		File file = new File(dir, FileUtil.formatFileName(name));
		try {
			OutputStream out = new FileOutputStream(file);
			boolean written = large.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			// A compress that reports failure counts the same as an I/O exception: nothing is
			// cached and the failure toast is shown.
			if (!written) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		// The keys are the urls that the image fetchers will later request for this picture, so it
		// shows from the cache before any upload. addToMemory true also keeps it in memory and
		// writes the disk cache file.
		FetcherHolder.getLargeImageFetcher().getImageCache().addBitmapToCache(type.getLargeImageUrl(name), large, true);
		// The source is square, so scaling to 150x150 keeps the aspect ratio.
		Bitmap small = Bitmap.createScaledBitmap(large, SMALL_SIZE, SMALL_SIZE, true);
		FetcherHolder.getSmallImageFetcher().getImageCache().addBitmapToCache(type.getSmallImageUrl(name), small, true);
		return true;
	}
}
