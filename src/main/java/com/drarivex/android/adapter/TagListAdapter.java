/*
 * Lists tags as #name# rows. Tapping a row puts that tag into the given comment box at the cursor,
 * replacing any selected text, as long as the result stays within 140 characters.
 */
package com.drarivex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.android.R;
import com.pi.common.model.Tag;

import java.util.List;

/**
 * Tags to add to a note: tapping a row inserts "#tag#" at the cursor, within 140 characters.
 */
public class TagListAdapter extends BaseAdapter {

	private final Context mContext;
	private final List<Tag> mTags;
	private final EditText etComment;

	public TagListAdapter(Context context, List<Tag> tags, EditText etComment) {
		mContext = context;
		mTags = tags;
		this.etComment = etComment;
	}

	@Override
	public int getCount() {
		return mTags.size();
	}

	@Override
	public Object getItem(int position) {
		return mTags.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_tag, parent, false);
		}
		final String name = mTags.get(position).getTagName();
		((TextView) convertView.findViewById(R.id.tv_tag)).setText("#" + name + "#");
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				insertTag(name);
			}
		});
		return convertView;
	}

	private void insertTag(String name) {
		String tag = "#" + name + "#";
		String s = etComment.getText().toString();
		// The two selection ends are ordered and clamped at 0 because either may be -1 when there
		// is none. For example, on "ab" with selection 2..0 the tag replaces all of "ab".
		int start = Math.max(Math.min(etComment.getSelectionStart(), etComment.getSelectionEnd()), 0);
		int end = Math.max(Math.max(etComment.getSelectionStart(), etComment.getSelectionEnd()), 0);
		String result = s.substring(0, start) + tag + s.substring(end);
		// A result over 140 characters is refused with a toast and the text is left unchanged.
		if (result.length() > 140) {
			Toast.makeText(mContext, "最多140个字", Toast.LENGTH_SHORT).show();
			return;
		}
		etComment.setText(result);
		// The cursor ends just after the inserted tag.
		etComment.setSelection(start + tag.length());
	}
}
