/*
 * Lists the given tags one per row, showing each name wrapped in "#" and reusing a recycled row
 * when one is offered.
 */
package com.drarivex.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarivex.android.AddTagActivity;
import com.drarivex.android.R;
import com.pi.common.model.Tag;

import java.util.List;

/**
 * The hot tags offered on the add-tag screen, one name a row.
 */
public class HotTagAdapter extends BaseAdapter {

	private final List<Tag> mTags;
	private final LayoutInflater mInflater;

	/**
	 * The list is held rather than copied, so changes to it show once the adapter is notified.
	 */
	public HotTagAdapter(List<Tag> tags, AddTagActivity activity) {
		mTags = tags;
		mInflater = LayoutInflater.from(activity);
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
			convertView = mInflater.inflate(R.layout.list_item_hot_tag, parent, false);
		}
		((TextView) convertView.findViewById(R.id.tv_tag)).setText("#" + mTags.get(position).getTagName() + "#");
		return convertView;
	}
}
