/*
 * Binds Review entries into rows showing the reviewer's name, the date, optional review text and
 * the rate, both as a one-decimal number and as stars. Tapping the name starts UserActivity with a
 * PiUser built only from the review's user id and name.
 */
package com.drarivex.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.drarivex.android.R;
import com.drarivex.android.UserActivity;
import com.pi.common.model.PiUser;
import com.drarivex.android.model.Review;
import com.drarivex.android.util.DateTimeUtil;
import com.drarivex.android.util.StringUtil;

import java.text.DecimalFormat;
import java.util.List;

public class ShopReviewListAdapter extends BaseAdapter {

	/**
	 * Formats rates with exactly one decimal, e.g. 4 gives "4.0" and 3.75 gives "3.8".
	 */
	private static final DecimalFormat rateFormate = new DecimalFormat("0.0");

	private Context context;
	private List<Review> reviews;

	private LayoutInflater mInflater;

	public ShopReviewListAdapter(Context context, List<Review> reviews) {
		this.context = context;
		this.reviews = reviews;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return reviews.size();
	}

	@Override
	public Object getItem(int position) {
		return reviews.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the review's own id rather than the position.
		return reviews.get(position).getReviewId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are looked up only when a row is inflated; recycled rows reuse the holder kept in
		// their tag.
		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.list_item_shop_review, null);
			holder = new ViewHolder();

			holder.tvUserName = (TextView) convertView.findViewById(R.id.tv_user_name);
			holder.tvReviewDesc = (TextView) convertView.findViewById(R.id.tv_review_desc);
			holder.tvReviewTime = (TextView) convertView.findViewById(R.id.tv_review_time);

			holder.tvReviewRate = (TextView) convertView.findViewById(R.id.tv_review_rate);
			holder.rbReviewRate = (RatingBar) convertView.findViewById(R.id.rb_review_rate);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Review review = reviews.get(position);
		holder.tvUserName.setText(review.getUserName());
		holder.tvReviewTime.setText(DateTimeUtil.getDate(review.getReviewTime()));

		// Visibility is set on both branches, so a recycled row that hid an empty description
		// shows the next non-empty one.
		if (StringUtil.isEmpty(review.getReviewDesc())) {
			holder.tvReviewDesc.setVisibility(View.GONE);
		} else {
			holder.tvReviewDesc.setVisibility(View.VISIBLE);
			holder.tvReviewDesc.setText(review.getReviewDesc());
		}

		holder.tvReviewRate.setText(rateFormate.format(review.getRate()));
		holder.rbReviewRate.setRating((float) (review.getRate()));
		// A new PiUser and listener are made on each bind, so the listener always refers to this
		// row's review, even on a recycled view.
		PiUser user = new PiUser();
		user.setUserId(review.getUserId());
		user.setUserName(review.getUserName());

		holder.tvUserName.setOnClickListener(new ToUserDetailClick(user));

		return convertView;
	}

	public class ViewHolder {
		public TextView tvUserName;
		public TextView tvReviewTime;
		public TextView tvReviewDesc;
		public TextView tvReviewRate;
		public RatingBar rbReviewRate;

	}

	/**
	 * Holds the user for one row and opens that user's profile in UserActivity, started from the
	 * adapter's context.
	 */
	private class ToUserDetailClick implements View.OnClickListener {
		private PiUser user;

		public ToUserDetailClick(PiUser user) {
			this.user = user;
		}

		@Override
		public void onClick(View v) {
			final Intent starter = new Intent(context, UserActivity.class);

			// The user is passed to UserActivity under "USER_PASS_VALUE_TAG".
			starter.putExtra("USER_PASS_VALUE_TAG", user);

			context.startActivity(starter);
		}
	}
}
