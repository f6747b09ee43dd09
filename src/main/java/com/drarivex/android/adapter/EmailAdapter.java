/*
 * Suggests completed email addresses for an autocomplete field, using domains from the
 * email_address string array. runQueryOnBackgroundThread builds a MatrixCursor whose column 1
 * holds each full suggested address. newView and bindView show only the part after '@' with its
 * icon, and convertToString puts the full address into the field when a suggestion is chosen.
 */
package com.drarivex.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivex.android.R;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.StringUtil;

public class EmailAdapter extends CursorAdapter implements Filterable {

	private Context mcontext;
	private String[] emails;
	/**
	 * 0 means no custom row background.
	 */
	private int bgResouce = 0;

	public EmailAdapter(Context context) {
		super(context, null);
		this.mcontext = context;
		emails = this.mcontext.getResources().getStringArray(R.array.email_address);
	}

	public EmailAdapter(Context context, int bg) {
		super(context, null);
		this.mcontext = context;
		this.bgResouce = bg;
		emails = this.mcontext.getResources().getStringArray(R.array.email_address);
	}

	public void bindView(View view, Context context, Cursor cursor) {
		ViewHoder viewHoder = new ViewHoder();
		// Reuses the holder that newView stored as the view's tag.
		viewHoder = (ViewHoder) view.getTag();
		String email_add = cursor.getString(1);
		email_add = email_add.substring(email_add.indexOf("@") + 1);
		viewHoder.tv.setText(email_add);
		viewHoder.iv.setImageBitmap(ImageManageUtil.getEmailIconBitmap(email_add));
	}

	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.list_item_email, parent, false);
		if (bgResouce != 0) {
			view.setBackgroundResource(bgResouce);
		}
		ViewHoder viewHoder = new ViewHoder();
		String email_add = cursor.getString(1);
		email_add = email_add.substring(email_add.indexOf("@") + 1);
		viewHoder.tv = (TextView) view.findViewById(R.id.tv_email_name);
		viewHoder.tv.setText(email_add);

		viewHoder.iv = (ImageView) view.findViewById(R.id.iv_email_icon);
		viewHoder.iv.setImageBitmap(ImageManageUtil.getEmailIconBitmap(email_add));

		view.setTag(viewHoder);
		return view;
	}

	@Override
	public CharSequence convertToString(Cursor cursor) {
		return cursor != null ? cursor.getString(1) : null;
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// Null or single-character input returns a null cursor, which means no suggestions.
		if (constraint != null && constraint.length() >= 2) {
			String[] columns = {"_id", "string"};
			MatrixCursor cursor = new MatrixCursor(columns);
			for (int i = 0; i < emails.length; i++) {
				String email_String = halderEmailString(constraint.toString(), i);
				if (!StringUtil.isEmpty(email_String)) {
					// Every row shares _id 1; only column 1 is ever read.
					cursor.addRow(new Object[] {Integer.valueOf(1), email_String});
				}
			}
			return cursor;
		} else {
			return null;
		}
	}

	/**
	 * Returns "" for no match. Input with no '@', or input that StringUtil.validEmail already
	 * accepts, gets no suggestion.
	 */
	private String halderEmailString(String constraint, int index) {
		String s = "";
		if (StringUtil.validEmail(constraint)) {
			return s;
		} else if (!constraint.contains("@")) {
			return s;
		} else {
			String[] splitCons = constraint.split("@");
			// split drops trailing empty strings, so "bob@" gives ["bob"] and each domain is
			// appended: "bob@" plus "gmail.com".
			if (splitCons.length == 1 || splitCons[1] == null) {
				s = constraint + emails[index];
				return s;
			}
			if (emails[index].contains(splitCons[1])) {
				s = splitCons[0] + "@" + emails[index];
				return s;
			}
			return s;
		}
	}

	private class ViewHoder {
		public TextView tv;
		public ImageView iv;
	}
}
