package com.drarivex.android.assist;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.drarivex.android.adapter.TagListAdapter;
import com.drarivex.android.runnable.GetTagRunnable;
import com.drarivex.android.ui.base.ITipsListener;
import com.drarivex.android.util.CacheUtil;
import com.pi.common.model.Tag;
import com.pi.common.util.CachePathUtil;
import com.pi.common.util.FileUtil;
import com.pi.common.util.ThreadPoolUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Tag tips for a note: the cached tags at once, then the server's newer ones; picking one puts
 * "#tag#" at the cursor.
 */
public class TagTipsListener implements ITipsListener {
	private EditText mEtComment;
	private List<Tag> tagList = new ArrayList<Tag>();
	/** All tags known; tagList is the part the typed text matches. */
	private List<Tag> allTags = new ArrayList<Tag>();
	private TagListAdapter tagListAdapter;
	private final File cacheFile = new File(CachePathUtil.getInstance().getMainPath(), "tag");

	public TagTipsListener(Activity activity, EditText etComment) {
		mEtComment = etComment;
		tagListAdapter = new TagListAdapter(activity, tagList, etComment);
	}

	public void setControl(Object obj) {
		String tag = "#" + obj + "#";
		String s = mEtComment.getText().toString();
		int start = Math.max(mEtComment.getSelectionStart(), 0);
		int end = Math.max(mEtComment.getSelectionEnd(), start);
		mEtComment.setText(s.substring(0, start) + tag + s.substring(end));
		mEtComment.setSelection(start + tag.length());
	}

	public void initGenericTask() {
		ArrayList<Tag> cached = CacheUtil.deserializeTagObject(cacheFile);
		int maxId = 0;
		allTags.clear();
		if (cached != null) {
			allTags.addAll(cached);
			for (Tag tag : cached)
				maxId = Math.max(maxId, tag.getTagId());
		}
		showTags("");
		GetTagRunnable getTagRunnable = new GetTagRunnable(maxId);
		getTagRunnable.setHandler(getTagHandler);
		ThreadPoolUtil.getInstance().runTask(getTagRunnable);
	}

	private void showTags(String filter) {
		tagList.clear();
		for (Tag tag : allTags)
			if (tag.getTagName() != null && tag.getTagName().contains(filter))
				tagList.add(tag);
		tagListAdapter.notifyDataSetChanged();
	}

	private Handler getTagHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			if (msg.what == 1 && msg.obj != null) {
				for (Tag tag : (List<Tag>) msg.obj)
					if (!allTags.contains(tag))
						allTags.add(tag);
				FileUtil.serializeObject(cacheFile, new ArrayList<Tag>(allTags));
				showTags("");
			}
		}
	};

	public BaseAdapter getAdapter() {
		return tagListAdapter;
	}

	private TextWatcher textWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
			showTags(s.toString());
		}
	};

	public TextWatcher getTextWatcher() {
		return textWatcher;
	}
}
