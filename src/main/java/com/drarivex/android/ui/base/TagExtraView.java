/*
 * A FrameLayout panel that lists selectable tags, rebuilding the list first from a cached file
 * plus preset food-and-drink names and then from a background fetch. The constructor inflates the
 * views, then getTags calls refreshLocalTag to fill tagList and compute maxId, and hands maxId to
 * a GetTagRunnable on the thread pool. The runnable reports back through getTagHandler, which
 * merges the fetched tags, updates the list and writes the result, minus presets, back to the
 * cache file. tagList is the same list object the adapter holds, so it is always changed in place
 * and followed by notifyDataSetChanged.
 */
package com.drarivex.android.ui.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivex.android.AddTagActivity;
import com.drarivex.android.R;
import com.drarivex.android.adapter.TagListAdapter;
import com.drarivex.android.runnable.GetTagRunnable;
import com.drarivex.android.util.CacheUtil;
import com.pi.common.model.Tag;
import com.pi.common.util.CachePathUtil;
import com.pi.common.util.FileUtil;
import com.drarivex.android.util.StringUtil;
import com.pi.common.util.ThreadPoolUtil;

import java.io.File;
import java.util.ArrayList;

public class TagExtraView extends FrameLayout{

	/** 文件保存路径 */
	private final String savePath = CachePathUtil.getInstance().getMainPath()
			.getAbsolutePath();
	
	private ListView lv;
	/** 选择标签的列表源 */
	private ArrayList<Tag> tagList;
	private Context mContext;
	/** 标签列表中最大的标签id */
	private int maxId = 0;
	private TagListAdapter mAdapter;
	private View pb;
	private EditText etComment;
	private TextView tvAddTag;
	private boolean isOutGoing;
	private int mFinanceCategoryId;
	/**
	 * Preset tag names from the food_and_drink string array, offered only for outgoing entries in
	 * finance category 1.
	 */
	private String[] foodAndDrinks;
	
	public TagExtraView(Context context, EditText etComment, boolean isOutGoing, int financeCategoryId) {
		super(context);
		tagList = new ArrayList<Tag>();
		mContext = context;
		this.etComment = etComment;
		this.isOutGoing = isOutGoing;
		mFinanceCategoryId = financeCategoryId;
		foodAndDrinks = context.getResources().getStringArray(R.array.food_and_drink);
		// initViews must run before getTags, because refreshLocalTag uses pb, lv and mAdapter.
		initViews();
		getTags();
	}
	
	public void refreshLocalTag(boolean isOutGoing, int financeCategoryId){
		this.isOutGoing = isOutGoing;
		mFinanceCategoryId = financeCategoryId;
		// Cleared rather than replaced, since the adapter keeps a reference to this same list.
		tagList.clear();
		ArrayList<Tag> cacheTagList = CacheUtil
				.deserializeTagObject(new File(savePath, "tag"));
		if (isOutGoing && mFinanceCategoryId == 1) {
			for (String tag : foodAndDrinks) {
				tagList.add(new Tag(tag));
			}
		}
		if (cacheTagList != null && cacheTagList.size() > 0) {
			for (Tag tag : cacheTagList) {
				// contains uses Tag.equals, so cached tags equal to a preset or an earlier entry
				// are skipped.
				if (!tagList.contains(tag)) {
					if (isOutGoing) {
						tagList.add(tag);
					} else {
						// For incoming entries, a cached tag whose name matches any preset (per
						// StringUtil.compareString) is left out.
						boolean toAdd = true;
						for(String s : foodAndDrinks){
							if(StringUtil.compareString(s, tag.getTagName())){
								toAdd = false;
								break;
							}
						}
						if (toAdd) {
							tagList.add(tag);
						}
					}
				}
			}
		}
		// With nothing to show, the progress/list visibility is left as it was.
		if (tagList != null && tagList.size() > 0) {
			pb.setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);
		}
		mAdapter.notifyDataSetChanged();
		// For example, ids 3, 7 and 5 give maxId 7, which getTags passes to GetTagRunnable.
		maxId = 0;
		if (tagList != null && tagList.size() > 0) {
			for (Tag tag : tagList) {
				if (tag.getTagId() > maxId) {
					maxId = tag.getTagId();
				}
			}
		}
	}

	/**
	 * 获取用户的标签
	 */
	public void getTags() {
		refreshLocalTag(isOutGoing, mFinanceCategoryId);
		GetTagRunnable getTagRunnable = new GetTagRunnable(maxId);
		getTagRunnable.setHandler(getTagHandler);
		ThreadPoolUtil.getInstance().runTask(getTagRunnable);
	}

	/**
	 * Built with the constructing thread's looper, so runnable results are handled on that thread
	 * and may touch the views.
	 */
	Handler getTagHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			ArrayList<Tag> listSelectTag;
			switch (msg.what) {
			case 1:// 请求完成
				pb.setVisibility(View.GONE);
				lv.setVisibility(View.VISIBLE);
				listSelectTag = new ArrayList<Tag>();
				listSelectTag = (ArrayList<Tag>) msg.obj;
				if (listSelectTag != null && listSelectTag.size() > 0) {
					ArrayList<Tag> newTagList = getNewTagList(tagList, listSelectTag);
					tagList.clear();
					tagList.addAll(newTagList);
					mAdapter.notifyDataSetChanged();
					// Presets are stripped after copying into tagList, so the cache file stores
					// only user tags; refreshLocalTag adds presets back when needed.
					for(String tag : foodAndDrinks){
						Tag tempTag = new Tag(tag);
						if(newTagList!=null&&newTagList.contains(tempTag)){
							newTagList.remove(tempTag);
						}
					}
					// 序列化成文件
					FileUtil.serializeObject(
							new File(savePath, "tag"), newTagList);
				}
				break;
			// Shows the list without changing its data.
			case 3:
				pb.setVisibility(View.GONE);
				lv.setVisibility(View.VISIBLE);
				
				break;
			case 0:// 有标签时显示列表，否则显示加载进度
				if (tagList != null && tagList.size() > 0) {
					pb.setVisibility(View.GONE);
					lv.setVisibility(View.VISIBLE);
				} else {
					pb.setVisibility(View.VISIBLE);
					lv.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
		}

	};
	
	
	private void initViews() {
		View rootLayerView = LayoutInflater.from(mContext).inflate(R.layout.tag_tips_windows, null);
		addView(rootLayerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lv = (ListView) findViewById(R.id.lv_user_add);
		pb= findViewById(R.id.pb);
		tvAddTag = (TextView) findViewById(R.id.tv_add_tag);
		// mContext must be an Activity; the result arrives under request code 3026 in that
		// Activity's onActivityResult.
		tvAddTag.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, AddTagActivity.class);
				((Activity) mContext).startActivityForResult(intent,
						3026);
			}
		});
		mAdapter = new TagListAdapter(mContext, tagList, etComment);
		lv.setAdapter(mAdapter);
	}
	/**
	 * Only stores the flag; it affects the next refreshLocalTag or merge, not the current list.
	 */
	public void setOutGoing(boolean isOutGoing){
		this.isOutGoing = isOutGoing;
	}
	private ArrayList<Tag> getNewTagList(ArrayList<Tag> tagList,
			ArrayList<Tag> listSelectTag) {
		ArrayList<Tag> newTagList = new ArrayList<Tag>();
		// Order is presets (outgoing entries in category 1 only), then fetched tags, then existing
		// tags whose id is not 0.
		if(isOutGoing && mFinanceCategoryId == 1){
			for(String tag : foodAndDrinks){
				newTagList.add(new Tag(tag));
			}
		}
		newTagList.addAll(listSelectTag);
		for (Tag t : tagList) {
			if (t.getTagId() != 0) {
				newTagList.add(t);
			}
		}
		return newTagList;
	}
}
