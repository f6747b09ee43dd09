package com.drarivex.android.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about its vertical axis through (centerX, centerY) while moving it along the depth
 * axis from fromZ to toZ (positive is farther away, so smaller).
 */
public class FlipAndZoomAnimation extends Animation {

	private final float mFromDegrees;
	private final float mToDegrees;
	private final float mFromZ;
	private final float mToZ;
	private final float mCenterX;
	private final float mCenterY;
	private Camera mCamera;

	public FlipAndZoomAnimation(float fromDegrees, float toDegrees, float fromZ, float toZ, float centerX,
			float centerY) {
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		mFromZ = fromZ;
		mToZ = toZ;
		mCenterX = centerX;
		mCenterY = centerY;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		mCamera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float degrees = mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime;
		float z = mFromZ + (mToZ - mFromZ) * interpolatedTime;
		Matrix matrix = t.getMatrix();
		mCamera.save();
		mCamera.translate(0.0f, 0.0f, z);
		mCamera.rotateY(degrees);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}
}
