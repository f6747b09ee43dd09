/*
 * Builds a tag-suggestion list inside a LeftBottomPlacedDialog, with the list data and callbacks
 * supplied by an ITipsListener. Calls must go in this order: setTipSelect, then init, then show.
 * init reads the adapter from the listener, and show uses the dialog that init creates. Picking a
 * row passes that tag's name to the listener. The add-tag text opens AddTagActivity for a result
 * instead.
 */
package com.drarivex.android.ui.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivex.android.AddTagActivity;
import com.drarivex.android.R;
import com.pi.common.model.Tag;
import com.drarivex.android.model.User;

public class TagTipsWindow {

	private Context context;
	private LeftBottomPlacedDialog mDialog;

	private LayoutInflater inflater;
	private View mainView;

	private ListView lvUser;
	private TextView tvAddTag;

	private BaseAdapter adapter;
	private ITipsListener tipListener;
	private User user;

	public User getUser() {
		return user;
	}

	public TagTipsWindow(Context mContext) {
		context = mContext;
	}

	public void setTipSelect(ITipsListener tipListener) {
		this.tipListener = tipListener;
	}

	/**
	 * Shows the dialog first, then has the listener call its initGenericTask method.
	 */
	public void show(int[] location) {
		mDialog.show(location);
		tipListener.initGenericTask();
	}

	public void dismiss() {
		mDialog.dismiss();
	}

	public void init() {

		mDialog = new LeftBottomPlacedDialog(context, false);
		inflater = LayoutInflater.from(context);
		mainView = inflater.inflate(R.layout.tag_tips_windows, null);

		lvUser = (ListView) mainView.findViewById(R.id.lv_user_add);
		tvAddTag = (TextView) mainView.findViewById(R.id.tv_add_tag);

		adapter = tipListener.getAdapter();

		lvUser.setAdapter(adapter);
		lvUser.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Each list item must be a Tag, because the cast would fail on any other type.
				Tag tag = (Tag) parent.getItemAtPosition(position);
				tipListener.setControl(tag.getTagName());
				mDialog.dismiss();
			}
		});
		tvAddTag.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The context must be an Activity for this cast and for startActivityForResult.
				// The result comes back to that Activity with request code 3026.
				Intent intent = new Intent(context, AddTagActivity.class);
				((Activity) context).startActivityForResult(intent, 3026);
				mDialog.dismiss();
			}
		});

		mDialog.addView(mainView);
	}

}
