package com.pi.common.ui.base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.android.util.ImageManageUtil;

/**
 * The emotion panel under a text field: tapping an emotion inserts its code "[n]" at the cursor,
 * within the 140-character limit.
 */
public class EmotionExtraView extends FrameLayout {

	private static final int EMOTION_COUNT = 24;
	private static final int MAX_LENGTH = 140;

	private final PiAutoCompleteTextView mEditText;

	public EmotionExtraView(Activity activity, PiAutoCompleteTextView editText) {
		super(activity);
		mEditText = editText;
		GridView grid = new GridView(activity);
		grid.setNumColumns(6);
		grid.setGravity(Gravity.CENTER);
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		grid.setAdapter(new EmotionAdapter());
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				insert("[" + (position + 1) + "]");
			}
		});
		addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setBackgroundColor(0xFFF2F2F2);
	}

	public static int getExtraHeight() {
		return ImageManageUtil.dip2pix(200);
	}

	private void insert(String code) {
		String s = mEditText.getText().toString();
		int start = Math.max(mEditText.getSelectionStart(), 0);
		int end = Math.max(mEditText.getSelectionEnd(), 0);
		String result = s.substring(0, Math.min(start, end)) + code + s.substring(Math.max(start, end));
		if (result.length() > MAX_LENGTH) {
			Toast.makeText(getContext(), "最多140个字", Toast.LENGTH_SHORT).show();
			return;
		}
		mEditText.setText(result);
		mEditText.setSelection(Math.min(start, end) + code.length());
	}

	private class EmotionAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return EMOTION_COUNT;
		}

		@Override
		public Object getItem(int position) {
			return position + 1;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int size = ImageManageUtil.dip2pix(44);
			String code = String.valueOf(position + 1);
			// an emotion without its own picture shows its code
			if (getResources().getIdentifier("emotion_" + code, "drawable", getContext().getPackageName()) != 0) {
				Bitmap bmp = ImageManageUtil.getEmotionBitmap(code);
				ImageView iv = new ImageView(getContext());
				iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				iv.setImageBitmap(bmp);
				iv.setLayoutParams(new AbsListLayoutParams(size));
				return iv;
			}
			TextView tv = new TextView(getContext());
			tv.setGravity(Gravity.CENTER);
			tv.setText("[" + code + "]");
			tv.setLayoutParams(new AbsListLayoutParams(size));
			return tv;
		}
	}

	private static class AbsListLayoutParams extends android.widget.AbsListView.LayoutParams {
		AbsListLayoutParams(int height) {
			super(android.widget.AbsListView.LayoutParams.MATCH_PARENT, height);
		}
	}
}
