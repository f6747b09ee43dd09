/*
 * Builds a tab in code: a centred column with a 28 dp icon and an optional title fills the frame,
 * and a rounded red badge is layered on top. setIconResource and setChecked store values and call
 * updateState, which picks the icon, colours the title and sets the selected state; setCount alone
 * drives the badge.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarivex.android.R;

/**
 * A bottom tab: icon over the title (android:text in the layout), and a red count badge. Checked
 * shows the "on" icon and the highlighted title.
 */
public class TabButton extends FrameLayout {

	private ImageView ivIcon;
	private TextView tvTitle;
	private TextView tvCount;
	/**
	 * Resource ids; 0 means not set, and updateState then leaves the current image.
	 */
	private int iconNormal;
	private int iconChecked;
	private boolean checked;

	public TabButton(Context context) {
		this(context, null);
	}

	public TabButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		setClickable(true);

		LinearLayout ll = new LinearLayout(context);
		ll.setId(R.id.tab_ll_main);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER);
		ivIcon = new ImageView(context);
		ivIcon.setId(R.id.tab_iv_icon);
		ll.addView(ivIcon, new LinearLayout.LayoutParams((int) (28 * density), (int) (28 * density)));
		tvTitle = new TextView(context);
		tvTitle.setId(R.id.tab_tv_title);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		tvTitle.setGravity(Gravity.CENTER);
		if (attrs != null) {
			// android:text may be a resource reference or a literal; a resource id of 0 means a
			// literal or nothing, read as a string next.
			int textRes = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
			if (textRes != 0) {
				tvTitle.setText(textRes);
			} else {
				tvTitle.setText(attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text"));
			}
		}
		ll.addView(tvTitle, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Missing or empty text hides the title, so the icon is centred alone.
		if (tvTitle.getText().length() == 0) {
			tvTitle.setVisibility(View.GONE);
		}
		addView(ll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

		tvCount = new TextView(context);
		tvCount.setId(R.id.tab_tv_count);
		tvCount.setTextColor(Color.WHITE);
		tvCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		tvCount.setGravity(Gravity.CENTER);
		tvCount.setMinWidth((int) (16 * density));
		tvCount.setPadding((int) (4 * density), 0, (int) (4 * density), 0);
		GradientDrawable badge = new GradientDrawable();
		badge.setColor(0xFFE53935);
		badge.setCornerRadius(8 * density);
		tvCount.setBackgroundDrawable(badge);
		// Top-centre gravity plus a 22 dp left margin puts the badge 22 dp right of centre, past
		// the icon's 14 dp half width.
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, (int) (16 * density), Gravity.TOP
				| Gravity.CENTER_HORIZONTAL);
		lp.leftMargin = (int) (22 * density);
		lp.topMargin = (int) (2 * density);
		addView(tvCount, lp);
		tvCount.setVisibility(View.GONE);
		// At construction no icons are set, so this only applies the unchecked title colour and
		// selected state.
		updateState();
	}

	public void setIconResource(int normal, int checked) {
		iconNormal = normal;
		iconChecked = checked;
		updateState();
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		updateState();
	}

	public boolean isChecked() {
		return checked;
	}

	/**
	 * 0 or less hides the badge; above 99 shows "99+".
	 */
	public void setCount(int count) {
		if (count <= 0) {
			tvCount.setVisibility(View.GONE);
		} else {
			// E.g. 7 shows "7", 150 shows "99+".
			tvCount.setText(count > 99 ? "99+" : String.valueOf(count));
			tvCount.setVisibility(View.VISIBLE);
		}
	}

	private void updateState() {
		int icon = checked ? iconChecked : iconNormal;
		if (icon != 0) {
			ivIcon.setImageResource(icon);
		}
		tvTitle.setTextColor(checked ? 0xFF1E88E5 : 0xFF777777);
		// A ViewGroup passes selected to its children, so selector drawables inside the tab can
		// follow checked.
		setSelected(checked);
	}
}
