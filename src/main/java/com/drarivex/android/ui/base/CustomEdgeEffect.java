/*
 * Overscroll edge effect that replaces the framework's private glow and edge drawables with app
 * drawables by reflecting into EdgeEffect's mGlow and mEdge fields. If either field is missing or
 * cannot be set, the failure is only logged and the platform drawables remain; mGlow may already
 * have been replaced when mEdge fails.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.widget.EdgeEffect;

import com.drarivex.android.R;
import com.drarivex.android.util.LogUtil;

import java.lang.reflect.Field;

public class CustomEdgeEffect extends EdgeEffect {

	public CustomEdgeEffect(Context context) {
		super(context);
		// Replace the platform glow and edge drawables through reflection
		try {
			Field mGlow = EdgeEffect.class.getDeclaredField("mGlow");
			mGlow.setAccessible(true);
			mGlow.set(this, context.getResources().getDrawable(R.drawable.overscroll_glow));

			Field mEdge = EdgeEffect.class.getDeclaredField("mEdge");
			mEdge.setAccessible(true);
			mEdge.set(this, context.getResources().getDrawable(R.drawable.overscroll_edge));

		}catch (Exception e) {
			LogUtil.d("Listview", "Couldn't set edge resources correctly");
		}
	}  

}
