/*
 * Runs the capture screen: a camera preview on a SurfaceView, a shutter, a gallery pick and a
 * discard button. The shutter's JPEG bytes or the picked content are copied into one fixed temp
 * file in the cache path. That file goes to the subclass's crop activity together with the chosen
 * filter id, and the crop's result is passed to handleSaveSuccess. The camera is taken in
 * onResume, reusing one opened early by runOpenCam if there is one, and released in onPause.
 */
package com.pi.common.camera;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.drarivex.android.R;
import com.pi.common.http.PiUrl;
import com.pi.common.util.CachePathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes a picture with the device camera (or picks one through ACTION_GET_CONTENT), then hands it
 * to the crop activity; the crop's result (extras pic_pass_value, filter_id_pass_value) goes to
 * handleSaveSuccess. The intent's action is passed on to the crop activity.
 */
public abstract class CameraActivityBase extends Activity {

	/**
	 * These request codes tell onActivityResult whether a gallery pick or a crop came back.
	 */
	private static final int REQUEST_PICK = 1;
	private static final int REQUEST_CROP = 2;

	/**
	 * Holds a camera opened ahead of time by runOpenCam until takeCamera collects it; it is
	 * guarded by the class lock.
	 */
	private static Camera sOpenedCamera;

	protected Camera mCamera;
	private SurfaceView mPreview;
	private FilterSelectorView mFilterSelector;

	protected abstract Class<?> getCropImageGlActivityClass();

	protected abstract Dialog getProgressDialog(String message);

	protected abstract PiUrl.PiImageType getPiImageType();

	protected abstract void handleSaveSuccess(long timeStamp, int filterId);

	/**
	 * Opens the camera ahead of the activity's start (a camera takes a moment to open).
	 */
	public static void runOpenCam(Activity activity) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// This uses the same class monitor as the static synchronized takeCamera, so
				// opening and handing over never interleave.
				synchronized (CameraActivityBase.class) {
					if (sOpenedCamera == null) {
						try {
							sOpenedCamera = Camera.open();
						} catch (Exception e) {
							sOpenedCamera = null;
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Hands over the pre-opened camera once and clears the slot so it is not handed out twice;
	 * otherwise it opens one now and returns null if that fails.
	 */
	private static synchronized Camera takeCamera() {
		Camera camera = sOpenedCamera;
		sOpenedCamera = null;
		if (camera == null) {
			try {
				camera = Camera.open();
			} catch (Exception e) {
				camera = null;
			}
		}
		return camera;
	}

	protected int getLayoutResource() {
		return R.layout.activity_camera;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutResource());
		mFilterSelector = (FilterSelectorView) findViewById(R.id.sv_filters);
		mPreview = new SurfaceView(this);
		((FrameLayout) findViewById(R.id.fl_cam_container)).addView(mPreview, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mPreview.getHolder().addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// Preview starts once the surface exists; onResume covers the case where the
				// surface is already valid.
				startPreview(holder);
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				if (mCamera != null) {
					mCamera.stopPreview();
				}
			}
		});
		findViewById(R.id.ibtn_shutter).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				takePicture();
			}
		});
		findViewById(R.id.ibtn_gallery).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_PICK);
			}
		});
		findViewById(R.id.ibtn_discard).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mCamera == null) {
			mCamera = takeCamera();
		}
		// Without a camera the shutter stays disabled, while the gallery button still works.
		findViewById(R.id.ibtn_shutter).setEnabled(mCamera != null);
		// If the surface is already valid, surfaceCreated will not be called for it again, so the
		// preview has to start here.
		if (mCamera != null && mPreview.getHolder().getSurface() != null
				&& mPreview.getHolder().getSurface().isValid()) {
			startPreview(mPreview.getHolder());
		}
	}

	@Override
	protected void onPause() {
		// Releasing the camera in onPause lets other apps use it; onResume takes a new one.
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		super.onPause();
	}

	private void startPreview(SurfaceHolder holder) {
		if (mCamera == null) {
			return;
		}
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (Exception e) {
		}
	}

	private void takePicture() {
		if (mCamera == null) {
			Toast.makeText(this, "相机不可用，可从相册选择", Toast.LENGTH_SHORT).show();
			return;
		}
		// The dialog covers the wait for the callback; the third callback receives JPEG bytes
		// because the raw callback is null.
		final Dialog dialog = getProgressDialog("请稍候…");
		dialog.show();
		mCamera.takePicture(null, null, new Camera.PictureCallback() {

			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				dialog.dismiss();
				// Each capture overwrites the same camera_capture.jpg, so only the latest picture
				// is kept for the crop.
				File file = getTempFile();
				try {
					OutputStream out = new FileOutputStream(file);
					try {
						out.write(data);
					} finally {
						out.close();
					}
					startCrop(Uri.fromFile(file));
				} catch (Exception e) {
					Toast.makeText(CameraActivityBase.this, "保存照片失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private File getTempFile() {
		File dir = CachePathUtil.getInstance().getMainPath();
		dir.mkdirs();
		return new File(dir, "camera_capture.jpg");
	}

	private void startCrop(Uri uri) {
		Intent intent = new Intent(this, getCropImageGlActivityClass());
		// This intent's action is forwarded so the crop screen sees the same action.
		intent.setAction(getIntent().getAction());
		intent.setData(uri);
		// Falls back to filter id 0 (the original) when the layout has no selector.
		intent.putExtra("filter_id_pass_value", mFilterSelector == null ? 0 : mFilterSelector.getSelectedFilter());
		startActivityForResult(intent, REQUEST_CROP);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results and results without data are ignored for both request codes.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == REQUEST_PICK && data.getData() != null) {
			// The picked content is copied into the temp file so the crop activity gets a file uri
			// rather than a content uri.
			File file = getTempFile();
			try {
				InputStream in = getContentResolver().openInputStream(data.getData());
				try {
					OutputStream out = new FileOutputStream(file);
					try {
						byte[] buffer = new byte[8192];
						int n;
						while ((n = in.read(buffer)) != -1) {
							out.write(buffer, 0, n);
						}
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
				startCrop(Uri.fromFile(file));
			} catch (Exception e) {
				Toast.makeText(this, "无法读取图片", Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == REQUEST_CROP) {
			// A missing extra reads as 0, so handleSaveSuccess then gets time stamp 0 or filter 0.
			handleSaveSuccess(data.getLongExtra("pic_pass_value", 0), data.getIntExtra("filter_id_pass_value", 0));
		}
	}
}
