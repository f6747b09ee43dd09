/*
 * Lets the user pick one of four report backgrounds from a LeftBottomPlacedDialog. Each option's
 * click recycles the previous bitmap, loads the new one from resources or assets, remembers the
 * option and dismisses. The caller then reads getBackground. show hides the current option so it
 * is not offered again and clears background, so a dismissal without a pick leaves getBackground
 * returning null.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;

import com.drarivex.android.R;
import com.drarivex.android.util.ImageManageUtilOld;
import com.drarivex.android.util.ImageManageUtil;

public class ChangeThemeDialog extends LeftBottomPlacedDialog {

	private Context context;
	private View llOriginal;
	private View llQualityLine;
	private View llSimpleLine;
	private View llUnderWater;
	

	/**
	 * Starts as llOriginal, so the first show hides the original option.
	 */
	private View selected;

	private Bitmap background;
	
	/**
	 * Asset folder prefix shared by the three asset-based backgrounds.
	 */
	private final static String path = "ReportBackground/";

	public ChangeThemeDialog(Context context) {
		super(context, true);
		this.context = context;
		addView(LayoutInflater.from(context).inflate(
				R.layout.dialog_change_theme, null));
		initView();
		initClick();
	}

	private void initView() {
		llOriginal = findViewById(R.id.ll_original);
		llQualityLine = findViewById(R.id.ll_quality_line);
		llSimpleLine = findViewById(R.id.ll_simple_line);
		llUnderWater = findViewById(R.id.ll_underwater);

		selected = llOriginal;
	}

	private void initClick() {

		llOriginal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selected = llOriginal;
				if (background != null) {
					// Recycles the bitmap from the last pick, so a bitmap obtained earlier through
					// getBackground must not be drawn after another pick in the same showing.
					background.recycle();
				}
				background = ImageManageUtilOld.getBitmapFromRes(context,
						R.drawable.report_activity_bg);
				dismiss();
			}
		});

		llQualityLine.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selected = llQualityLine;
				if (background != null) {
					background.recycle();
				}
				background = ImageManageUtil.getBitmapFromAsset(path+
						"quality_line.jpg");
				dismiss();
			}
		});

		llSimpleLine.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selected = llSimpleLine;
				if (background != null) {
					background.recycle();
				}
				background = ImageManageUtil.getBitmapFromAsset(path+
						"simple_line.jpg");
				dismiss();
			}
		});

		llUnderWater.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selected = llUnderWater;
				if (background != null) {
					background.recycle();
				}
				background = ImageManageUtil.getBitmapFromAsset(path+
						"underwater.jpg");
				dismiss();
			}
		});

	}

	public Bitmap getBackground() {
		return background;
	}

	@Override
	public void show(int[] location) {
		// All four are reset to visible before the selected one is hidden, so only the most recent
		// choice is left out.
		llOriginal.setVisibility(View.VISIBLE);
		llQualityLine.setVisibility(View.VISIBLE);
		llSimpleLine.setVisibility(View.VISIBLE);
		llUnderWater.setVisibility(View.VISIBLE);
		
		selected.setVisibility(View.GONE);
		// Drops the reference without recycling, so a bitmap the caller already took stays usable.
		background = null;
		super.show(location);
	}
}
