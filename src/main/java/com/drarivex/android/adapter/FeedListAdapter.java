/*
 * Binds a list of feed entries to reusable rows showing user name, avatar, relative time, main
 * text, optional sub text and an emotion image. The constructor needs the ListView, because it
 * installs a scroll listener on it. getView inflates a row only when no recycled view is given,
 * and stores its widgets in a holder kept in the view tag. Every field is rewritten on each bind,
 * so recycled rows keep no stale content.
 */
package com.drarivex.android.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivex.android.R;
import com.drarivex.android.model.Feed;
import com.drarivex.android.model.User;
import com.drarivex.android.util.DateTimeUtil;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.SavePathUtil;
import com.drarivex.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class FeedListAdapter extends BaseAdapter {

	private List<Feed> newsList;
	private Context context;
	private final String photoPath = SavePathUtil.getInstance()
			.getImagePath();
	private LayoutInflater mLayoutInflater;
	private List<Integer> posList;
	
	private ListView adapterView;
	
	
	private WeakHashMap<Integer,View> viewList;
	/**
	 * A null feed list becomes an empty list, so getCount returns 0 instead of failing.
	 */
	public FeedListAdapter(Context context, List<Feed> newsList, ListView listView) {
		this.context = context;
		this.mLayoutInflater = LayoutInflater.from(context);
		if (newsList == null)
			this.newsList = new ArrayList<Feed>();
		else
			this.newsList = newsList;
		
		posList = new ArrayList<Integer>();
		
		this.adapterView = listView;
		this.adapterView.setOnScrollListener(this.onScrollListener);
		viewList = new WeakHashMap<Integer,View>();
	}

	@Override
	public int getCount() {
		return newsList.size();
	}

	@Override
	public Object getItem(int position) {
		return newsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it follows the list order rather than any feed identity.
		return position;
	}

	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Only the fling state is acted on, and only by logging it.
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				Log.e(this.toString(), "SCROLL_STATE_FLING");
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};
	
	int count = 0;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.list_item_feed, null);
			holder = initViewHolder(convertView);
			convertView.setTag(holder);
			count ++;
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		List<String> picList = new ArrayList<String>();
		Feed feed = newsList.get(position);
		User user = feed.getUser();
		// With no feed time, the time text is cleared so a recycled row shows nothing.
		if (feed.getFeedTime() != null) {
			holder.tvFeedTime.setText(DateTimeUtil.getRelativeDate(feed
					.getFeedTime()));
		} else {
			holder.tvFeedTime.setText("");
		}
		// An empty sub info hides the line entirely instead of leaving a blank gap.
		if (StringUtil.IsEmpty(feed.getSubInfo()))
			holder.tvSubInfo.setVisibility(View.GONE);
		else
		{
			holder.tvSubInfo.setVisibility(View.VISIBLE);
			holder.tvSubInfo.setText(feed.getSubInfo());
		}
		// 表情类型的动态
		if (feed.getFeedType() == 4) {
			holder.tvMainInfo.setText(context
					.getText(R.string.add_emotion_to_your_finance));
			int emotionType = Integer.valueOf(feed.getMainInfo());
			holder.ivEmotion.setImageBitmap(ImageManageUtil
					.getEmotion(emotionType));
		} else {
			holder.tvMainInfo.setText(feed.getMainInfo());
			// Cleared so that a row recycled from an emotion feed does not keep its image.
			holder.ivEmotion.setImageBitmap(null);
		}
		if (user != null) {
			holder.tvUserName.setText(user.getUserName());
			ImageManageUtil.showAvater(holder.ivAvater, user);
			// Writes 1 at this position if the list already reaches it, otherwise appends. For
			// example, with size 2 and position 5, the 1 lands at index 2, not 5.
			if (posList.size() > position)
				posList.set(position, 1);
			else
				posList.add(1);
			
		} else {
			holder.tvUserName.setText("");
			holder.ivAvater.setImageBitmap(null);
		}
		return convertView;
	}

	private static class ViewHolder {
		public TextView tvUserName;
		public TextView tvFeedTime;
		public TextView tvMainInfo;
		public TextView tvSubInfo;
		public ImageView ivAvater;
		public ImageView ivEmotion;

	}

	/**
	 * Looks up each row widget once per inflated view, so later binds reuse the holder.
	 */
	private ViewHolder initViewHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.ivAvater = (ImageView) convertView.findViewById(R.id.iv_avater);
		holder.ivEmotion = (ImageView) convertView.findViewById(R.id.iv_emotion);
		holder.tvUserName = (TextView) convertView
				.findViewById(R.id.tv_username);
		holder.tvFeedTime = (TextView) convertView
				.findViewById(R.id.tv_feed_time);
		holder.tvMainInfo = (TextView) convertView
				.findViewById(R.id.tv_main_info);
		holder.tvSubInfo = (TextView) convertView.findViewById(R.id.tv_sub_info);
		return holder;
	}

}
