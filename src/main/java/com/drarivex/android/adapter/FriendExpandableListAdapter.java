/*
 * Backs a pinned-header expandable friend list in which each group row is a user from mUsers, and
 * its children are that user's finance records from mFinances at the same index. getGroupView and
 * getChildView inflate or reuse rows through view holders and bind them. Children with negative
 * ids select a loading, "more" or empty row instead of a record. Per-row click handlers open
 * comments, user pages, a friend's finance list, a photo viewer or an emotion picker; the picker's
 * dismissal writes the edited record back into mFinances and may start an AddEmotionTask.
 * configurePinnedHeader rebinds the pinned header only when the top group changes or after
 * notifyDataSetChanged marks it stale.
 */
package com.drarivex.android.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.android.CommentActivity;
import com.drarivex.android.FriendActivity;
import com.drarivex.android.FriendFinanceListActivity;
import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.R;
import com.drarivex.android.UserActivity;
import com.drarivex.android.database.FinanceCategoryProvider;
import com.drarivex.android.database.GetcaiDbHelper;
import com.drarivex.android.model.Finance;
import com.drarivex.android.model.FinanceCategory;
import com.drarivex.android.model.Shop;
import com.drarivex.android.model.User;
import com.drarivex.android.model.UserFinance;
import com.drarivex.android.task.AddEmotionTask;
import com.drarivex.android.task.GenericTask;
import com.drarivex.android.task.TaskAdapter;
import com.drarivex.android.task.TaskParams;
import com.drarivex.android.task.TaskResult;
import com.drarivex.android.ui.base.EmotionDialog;
import com.drarivex.android.ui.base.FriendPinnedHeaderExpandableListView;
import com.drarivex.android.ui.base.ImageProgressView;
import com.drarivex.android.ui.base.PhotoDialog;
import com.drarivex.android.ui.base.PinnedHeaderExpandableListView;
import com.drarivex.android.util.DateTimeUtil;
import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.LogUtil;
import com.drarivex.android.util.SavePathUtil;
import com.drarivex.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class FriendExpandableListAdapter extends BaseExpandableListAdapter
		implements PinnedHeaderExpandableListView.PinnedExpandableListViewAdapter {
	/**
	 * Group data, one user per group; every lookup indexes mFinances with the same group position,
	 * so both lists must keep the same length and order.
	 */
	private List<User> mUsers;
	/**
	 * Children per group, aligned with mUsers. The emotion dismiss handler replaces entries in
	 * place, so the caller's list objects are mutated.
	 */
	private List<List<Finance>> mFinances;
	private GetcaiDbHelper getCaiDbHelper;
	private FinanceCategoryProvider mFinanceCategoryProvider;
	private FriendPinnedHeaderExpandableListView mListView;
	private LayoutInflater mLayoutInflater;
	private Context mContext;
	/**
	 * Holds only the most recently opened emotion dialog; each click replaces it.
	 */
	private EmotionDialog dialogEmotions;
	/**
	 * Set by notifyHeaderChange so the next configurePinnedHeader call rebinds even when the top
	 * group is unchanged; cleared once the header is rebound.
	 */
	private boolean isHeaderNeedChange = false;
	private final String photoPath = SavePathUtil.getInstance().getImagePath();
	private View.OnClickListener showBigImageClick = PhotoDialog
			.getOnImageProgressViewClick();
	/**
	 * Group last bound into the pinned header; -1 matches no position, so the first
	 * configurePinnedHeader call always binds.
	 */
	private int mGroupPosition = -1;

	/**
	 * The context must be a FriendActivity, because the application's database helper is reached
	 * through that cast; any other context throws ClassCastException here.
	 */
	public FriendExpandableListAdapter(Context context, List<User> user,
			List<List<Finance>> finance,
			FriendPinnedHeaderExpandableListView listview) {
		mContext = context;
		mUsers = user;
		mFinances = finance;
		mListView = listview;
		mLayoutInflater = LayoutInflater.from(mContext);
		getCaiDbHelper = ((GetcaiApplication) ((FriendActivity) mContext)
				.getApplication()).getDbHelper();
		mFinanceCategoryProvider = new FinanceCategoryProvider(getCaiDbHelper);
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public int getGroupCount() {
		return mUsers.size();
	}

	@Override
	public User getGroup(int groupPosition) {
		return mUsers.get(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group ids come from user ids, which only stay stable as hasStableIds promises if user
		// ids are unique within the list.
		return mUsers.get(groupPosition).getUserId();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// A null convertView gets a fresh row with a holder stored in its tag; a recycled row
		// reuses that holder, so every field must be rebound below.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(
					R.layout.list_item_friend_user, null);
			GroupViewHolder holder = initGroupViewHolder(convertView);
			convertView.setTag(holder);
		}
		GroupViewHolder holder = (GroupViewHolder) convertView.getTag();
		User user = mUsers.get(groupPosition);

		ImageManageUtil.showAvater(holder.ivAvater, user);

		// user id 9 is the secretary account
		if (user.getUserId() == 9) {
			holder.ivRelationship.setImageResource(R.drawable.secretary_icon);
		} else {
			// The bound image depends on the friend type, and a value outside 0 to 3 clears it so
			// a recycled row does not keep the previous user's icon.
			switch (user.getFriendType()) {
			case 0:
				holder.ivRelationship
						.setImageResource(R.drawable.relationship_0);
				break;
			case 1:
				holder.ivRelationship
						.setImageResource(R.drawable.relationship_1);
				break;
			case 2:
				holder.ivRelationship
						.setImageResource(R.drawable.relationship_2);
				break;
			case 3:
				holder.ivRelationship
						.setImageResource(R.drawable.relationship_3);
				break;
			default:
				holder.ivRelationship.setImageBitmap(null);
				break;
			}
		}
		holder.tvUserName.setText(user.getUserName());
		// A user with 4 unread records shows "4" followed by the new_finance string; zero or fewer
		// clears the text for the recycled row.
		if (user.getUnReadFinanceCnt() > 0) {
			holder.tvUnreadCnt.setText(Integer.toString(user
					.getUnReadFinanceCnt()) + mContext.getString(R.string.new_finance));
		} else {
			holder.tvUnreadCnt.setText("");
		}

		// 打开UserActivity
		holder.ivDetail.setOnClickListener(new ToUserDetailClick(user));

		return convertView;
	}

	private GroupViewHolder initGroupViewHolder(View convertView) {
		GroupViewHolder holder = new GroupViewHolder();
		holder.ivAvater = (ImageView) convertView.findViewById(R.id.iv_avater);
		holder.ivRelationship = (ImageView) convertView
				.findViewById(R.id.iv_relationship);
		holder.tvUserName = (TextView) convertView
				.findViewById(R.id.tv_username);
		holder.tvUnreadCnt = (TextView) convertView
				.findViewById(R.id.tv_unread_finance_cnt);
		holder.ivDetail = convertView.findViewById(R.id.iv_detail);
		return holder;
	}

	private static class GroupViewHolder {
		public ImageView ivAvater;
		public ImageView ivRelationship;
		public TextView tvUserName;
		public TextView tvUnreadCnt;
		public View ivDetail;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Returns 0 for a negative position or an empty user list instead of indexing mFinances.
		if (groupPosition >= 0 && getGroupCount() >= 1) {
			return mFinances.get(groupPosition).size();
		}
		return 0;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mFinances.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Placeholder children carry their negative sentinel as the id.
		return mFinances.get(groupPosition).get(childPosition).getFinanceId();
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Holder reuse works as in getGroupView, so each branch below must set every view's
		// visibility itself or stale rows leak through.
		ChildViewHolder holder = null;

		if (convertView == null) {
			convertView = mLayoutInflater.inflate(
					R.layout.list_item_friend_list_finance, null);
			holder = initChildViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}

		Finance finance = mFinances.get(groupPosition).get(childPosition);
		// Positive ids are real records. The branches below treat -1 as a loading row, -2 as a
		// link to the user's full finance list and -3 as an empty-state row.
		if (finance.getFinanceId() > 0) {
			// The category name is looked up in the local database on every bind; a missing
			// category blanks the label rather than keeping old text.
			FinanceCategory finaceCategory = mFinanceCategoryProvider
					.queryFinanceCategory(finance.getFinanceCategoryId());
			if (finaceCategory != null) {
				holder.tvFinanceCategory.setText(finaceCategory
						.getFinanceCategoryName());
			} else {
				holder.tvFinanceCategory.setText("");
			}
			// shop
			String shopName = "";
			Shop shop = finance.getShop();
			if (shop != null) {
				shopName = shop.getShopName();
			}
			// The shop line is shown only when a non-empty shop name exists, and it is prefixed
			// with the text_main_at string.
			if (!StringUtil.IsEmpty(shopName)) {
				holder.tvFinanceShop.setText(mContext.getResources().getString(
						R.string.text_main_at)
						+ shopName);
				holder.tvFinanceShop.setVisibility(View.VISIBLE);
			} else {
				holder.tvFinanceShop.setVisibility(View.GONE);
			}

			// Outgoing or incoming and set color
			if (finance.getFinanceClass() == 0) {
				holder.tvFinanceClass.setText(R.string.outgoing);
				holder.tvFinanceAmt.setTextColor(mContext.getResources()
						.getColor(R.color.outgoing_text));
			} else {
				holder.tvFinanceClass.setText(R.string.incoming);
				holder.tvFinanceAmt.setTextColor(mContext.getResources()
						.getColor(R.color.incoming_text));
			}
			holder.tvFinanceAmt.setText(StringUtil
					.formateDoubleToMoneyString(finance.getFinanceAmt()));

			holder.tvFinanceTime.setText(DateTimeUtil
					.getRelativeDate(finance.getFinanceTime()));

			// The icon asset name is the prefix string plus the category id plus ".png"; for
			// category 7 that is prefix + "7.png". A null drawable falls back to the bitmap for id
			// -1.
			Drawable drawable = ImageManageUtil.getDrawableFromAsset(mContext,
					mContext.getResources().getString(
							R.string.finance_category_icon_prefix)
							+ Integer.toString(finance.getFinanceCategoryId())
							+ ".png");
			if (drawable != null) {
				holder.ivFinanceCategoryIcon.setImageDrawable(drawable);
			} else {
				holder.ivFinanceCategoryIcon.setImageBitmap(ImageManageUtil
						.getFinanceCateforyID(-1));
			}

			// 优化评论和表情的显示
			if (finance.getNetCommentCnt() > finance.getCommentCnt()) {
				holder.tvFinanceComment.setText(Integer.toString(finance
						.getNetCommentCnt()));
				holder.tvFinanceComment.setTextColor(mContext.getResources()
						.getColor(R.color.outgoing_text));
			} else {
				holder.tvFinanceComment.setText(Integer.toString(finance
						.getCommentCnt()));
				holder.tvFinanceComment.setTextColor(mContext.getResources()
						.getColor(R.color.dgrey_end));
			}
			if (finance.getNetEmotionCnt() > finance.getEmotionCnt()) {
				holder.tvFinanceEmotion.setText(Integer.toString(finance
						.getNetEmotionCnt()));
				holder.tvFinanceEmotion.setTextColor(mContext.getResources()
						.getColor(R.color.outgoing_text));
			} else {
				holder.tvFinanceEmotion.setText(Integer.toString(finance
						.getEmotionCnt()));
				holder.tvFinanceEmotion.setTextColor(mContext.getResources()
						.getColor(R.color.dgrey_end));
			}

			holder.ivFinanceEmotion.setImageBitmap(ImageManageUtil
					.getDefauleEmotion(finance.getEmotionType()));

			// Pairs the record with its group's user so the emotion dialog has both.
			UserFinance userFinance = new UserFinance();
			userFinance.setFinance(finance);
			userFinance.setUser(mUsers.get(groupPosition));

			// The listener captures this row's positions and views; since rows are recycled, it is
			// rebuilt on every bind to stay tied to the current record.
			holder.llFinanceEmotion.setOnClickListener(new OnEmotionButtonClick(
					groupPosition, childPosition, holder.ivFinanceEmotion,
					holder.tvFinanceEmotion, holder.llFinanceEmotion,
					userFinance));
			holder.llFinanceComment
					.setOnClickListener(new OnReplyButtonClick(finance));

			if (finance.getFinancePhoto() != null) {
				// entries are "name,status" separated by ";"; status 1 means uploaded
				String[] image = finance.getFinancePhoto().split(";");
				List<String> imageLength = new ArrayList<String>();
				for (String imageDetail : image) {
					if (imageDetail.split(",").length > 1
							&& Integer.valueOf(imageDetail.split(",")[1]) == 1) {
						imageLength.add(imageDetail.split(",")[0]);
					}
				}

				int length = imageLength.size();
				// The small strip holds five thumbnails, so at most five uploaded photos are
				// shown; unused slots become INVISIBLE, keeping their space.
				for (int i = 0; i < 5; i++) {
					ImageView iv = (ImageView) holder.llFinancePhotoSmall
							.getChildAt(i);
					if (i < length) {
						iv.setVisibility(View.VISIBLE);
						// The stored entry is already just the name, so splitting on "," again
						// returns it unchanged.
						String name = imageLength.get(i).split(",")[0];

						String fileName = "s_" + name + ".jpg";
						// Thumbnail URL: image base, record id, photo name, then the preview
						// suffix, loaded asynchronously by the shared image worker.
						String imageUrl = GetcaiSettings.GET_CAI_URL.GET_FINANCE_IMAGE
								+ finance.getFinanceId()
								+ "/"
								+ name
								+ "/"
								+ GetcaiSettings.GET_CAI_URL.GET_PRE_FINANCE_IMAGE;
						String saveFileName = photoPath + fileName;
						GetcaiApplication.mImageWorker.loadImage(imageUrl, iv);

						// Each thumbnail, when clicked, loads its full-size photo into the big
						// view and highlights itself.
						iv.setOnClickListener(new OnImageSelectorClick(name,
								finance.getFinanceId(),
								holder.ipvFinancePhotoBig,
								holder.llFinancePhotoSmall));
						holder.ipvFinancePhotoBig.endDownload();

					} else {
						iv.setVisibility(View.INVISIBLE);
					}
				}
				if (length > 0) {
					holder.llFinancePhoto.setVisibility(View.VISIBLE);
					// The big view fills the width left beside the strip minus 20 px and is
					// square. For example, a 720 px screen with a 120 px strip gives 580 × 580.
					holder.ipvFinancePhotoBig.getLayoutParams().width = mContext
							.getResources().getDisplayMetrics().widthPixels
							- holder.llFinancePhotoSmall.getLayoutParams().width
							- 20;
					holder.ipvFinancePhotoBig.getLayoutParams().height = holder.ipvFinancePhotoBig
							.getLayoutParams().width;
					// Clicking the first thumbnail programmatically preselects it, so the big view
					// starts downloading the first photo on bind.
					holder.llFinancePhotoSmall.getChildAt(0).performClick();
					holder.ipvFinancePhotoBig.setOnClickListener(showBigImageClick);
				} else {
					holder.llFinancePhoto.setVisibility(View.GONE);
				}
			} else {
				holder.llFinancePhoto.setVisibility(View.GONE);
			}

			if (finance.isNew()) {
				holder.ivNewFlag.setVisibility(View.VISIBLE);
			} else {
				holder.ivNewFlag.setVisibility(View.GONE);
			}

			holder.pbLoading.setVisibility(View.GONE);
			holder.llMain.setVisibility(View.VISIBLE);
			holder.tvMore.setVisibility(View.GONE);
			holder.tvNoFinance.setVisibility(View.GONE);
		} else if (finance.getFinanceId() == -1) {
			holder.pbLoading.setVisibility(View.VISIBLE);
			// An empty click listener keeps taps on the loading row from falling through to the
			// list's own child click handling.
			holder.pbLoading.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			holder.llMain.setVisibility(View.GONE);
			holder.tvMore.setVisibility(View.GONE);
			holder.tvNoFinance.setVisibility(View.GONE);
		} else if (finance.getFinanceId() == -2) {
			holder.pbLoading.setVisibility(View.GONE);
			holder.llMain.setVisibility(View.GONE);
			holder.tvMore.setVisibility(View.VISIBLE);
			holder.tvNoFinance.setVisibility(View.GONE);
			// The "more" row opens the full finance list of this group's user.
			holder.tvMore
					.setOnClickListener(new ToUserFinanceListActivityClick(
							mUsers.get(groupPosition)));
		} else if (finance.getFinanceId() == -3) {
			holder.pbLoading.setVisibility(View.GONE);
			holder.llMain.setVisibility(View.GONE);
			holder.tvMore.setVisibility(View.GONE);
			holder.tvNoFinance.setVisibility(View.VISIBLE);
			holder.tvNoFinance.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});
		}

		return convertView;

	}

	private ChildViewHolder initChildViewHolder(View convertView) {
		ChildViewHolder holer = new ChildViewHolder();
		holer.llMain = convertView.findViewById(R.id.ll_main);
		holer.pbLoading = convertView.findViewById(R.id.pb_loading);
		holer.tvMore = convertView.findViewById(R.id.tv_more);
		holer.tvNoFinance = convertView.findViewById(R.id.tv_no_finance);
		holer.tvFinanceCategory = (TextView) convertView
				.findViewById(R.id.tv_finance_category);
		holer.tvFinanceClass = (TextView) convertView
				.findViewById(R.id.tv_finance_class);
		holer.tvFinanceAmt = (TextView) convertView
				.findViewById(R.id.tv_finance_amt);
		holer.tvFinanceTime = (TextView) convertView
				.findViewById(R.id.tv_finance_time);
		holer.tvFinanceShop = (TextView) convertView
				.findViewById(R.id.tv_finance_shop);
		holer.llFinancePhoto = (LinearLayout) convertView
				.findViewById(R.id.ll_finance_photo);
		holer.ipvFinancePhotoBig = (ImageProgressView) convertView
				.findViewById(R.id.iv_finance_photo_big);
		holer.llFinancePhotoSmall = (LinearLayout) convertView
				.findViewById(R.id.ll_finance_photo_small);
		holer.llFinanceComment = convertView.findViewById(R.id.ll_finance_comment);
		holer.tvFinanceComment = (TextView) convertView
				.findViewById(R.id.tv_finance_comment);
		holer.ivFinanceCategoryIcon = (ImageView) convertView
				.findViewById(R.id.iv_finance_category_icon);
		holer.llFinanceEmotion = convertView.findViewById(R.id.ll_finance_emotion);
		holer.ivFinanceEmotion = (ImageView) convertView
				.findViewById(R.id.iv_finance_emotion);
		holer.tvFinanceEmotion = (TextView) convertView
				.findViewById(R.id.tv_finance_emotion);
		holer.ivNewFlag = (ImageView) convertView.findViewById(R.id.iv_new_flag);
		return holer;
	}

	private static class ChildViewHolder {
		public View llMain;
		public View pbLoading;
		public View tvMore;
		public View tvNoFinance;
		public TextView tvFinanceCategory;
		public TextView tvFinanceClass;
		public TextView tvFinanceAmt;
		public TextView tvFinanceTime;
		public TextView tvFinanceShop;
		public LinearLayout llFinancePhoto;
		public ImageProgressView ipvFinancePhotoBig;
		public LinearLayout llFinancePhotoSmall;
		public View llFinanceComment;
		public TextView tvFinanceComment;
		public View llFinanceEmotion;
		public ImageView ivFinanceEmotion;
		public TextView tvFinanceEmotion;
		public ImageView ivFinanceCategoryIcon;
		public ImageView ivNewFlag;
	}

	private class OnEmotionPickerDismiss implements DialogInterface.OnDismissListener {

		private int groupPosition;
		private int childPosition;
		private ImageView ivEmotion;
		private TextView tvEmotion;

		public OnEmotionPickerDismiss(int groupPosition, int childPosition,
				ImageView ivEmotion, TextView tvEmotion) {
			this.groupPosition = groupPosition;
			this.childPosition = childPosition;
			this.ivEmotion = ivEmotion;
			this.tvEmotion = tvEmotion;
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			// The dialog is the EmotionDialog this listener was attached to in
			// OnEmotionButtonClick; its finance carries the edited emotion state.
			int emotionType = ((EmotionDialog) dialog).getEmotionType();
			Finance finance = ((EmotionDialog) dialog).getFinance();
			// The record goes back at the captured positions, so it replaces whatever now sits
			// there if the list changed while the dialog was open.
			List<Finance> finances = mFinances.get(groupPosition);
			finances.set(childPosition, finance);
			mFinances.set(groupPosition, finances);
			tvEmotion.setText(Integer.toString(finance.getEmotionCnt()));
			// Notice: The color set should be in every case! Or the numbers
			// maybe shown in different colors in same place
			tvEmotion.setTextColor(mContext.getResources().getColor(
					R.color.dgrey_end));
			// The server task runs only when the dialog reports a click; otherwise dismissing just
			// refreshes the count text.
			if (((EmotionDialog) dialog).getClicked()) {
				AddEmotionTask addEmotionTask = new AddEmotionTask(
						finance.getFinanceId(), emotionType);
				addEmotionTask.setmTaskListener(new AddEmotionListener(
						emotionType, ivEmotion));
				// The task is started with an empty parameter array; the record id and emotion
				// type travel through its constructor.
				addEmotionTask.execute(new TaskParams[0]);
			}
		}
	}

	private class OnEmotionButtonClick implements View.OnClickListener {
		private int groupPosition;
		private int childPosition;
		private ImageView ivEmotion;
		private TextView tvEmotion;
		private View clickedView;
		private UserFinance userFinance;

		public OnEmotionButtonClick(int groupPosition, int childPosition,
				ImageView imageView, TextView textView, View clickedView,
				UserFinance userFinance) {
			this.groupPosition = groupPosition;
			this.childPosition = childPosition;
			this.ivEmotion = imageView;
			this.tvEmotion = textView;
			this.clickedView = clickedView;
			this.userFinance = userFinance;
		}

		@Override
		public void onClick(View v) {
			// Records with id 0 get a short toast instead of the picker, because the picker and
			// task need a server-side id.
			if (userFinance.getFinance().getFinanceId() == 0) {
				Toast.makeText(mContext, "账目还未上传", Toast.LENGTH_SHORT).show();
			} else {
				// The dialog is anchored to the clicked row view and receives the user and record
				// pair.
				dialogEmotions = new EmotionDialog(mContext, clickedView,
						userFinance, true);
				dialogEmotions
						.setOnDismissListener(new OnEmotionPickerDismiss(
								groupPosition, childPosition, ivEmotion,
								tvEmotion));
				dialogEmotions.show();
			}
		}

	}

	private class OnReplyButtonClick implements View.OnClickListener {
		private Finance finance;

		public OnReplyButtonClick(Finance finance) {
			this.finance = finance;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, CommentActivity.class);
			// The comment screen receives the record under this key, which it must read back with
			// the same name.
			intent.putExtra("finance_pass_value_tag", finance);
			mContext.startActivity(intent);
		}

	}

	private class OnImageSelectorClick implements View.OnClickListener {
		private String name;
		private String photoPath = SavePathUtil.getInstance().getImagePath();
		private String fileName;
		private String url;
		private String saveFileName;
		private LinearLayout llPhotoSmall;
		private ImageProgressView ipv;

		public OnImageSelectorClick(String name, int financeId,
				ImageProgressView ipv, LinearLayout llPhotoSmall) {
			this.name = name;
			this.ipv = ipv;
			this.llPhotoSmall = llPhotoSmall;
			// The full-size photo is saved under the image directory as name plus ".jpg" and
			// fetched from the base URL with record id and name, without the preview suffix.
			fileName = this.name + ".jpg";
			url = GetcaiSettings.GET_CAI_URL.GET_FINANCE_IMAGE + financeId
					+ "/" + this.name + "/";
			saveFileName = photoPath + fileName;
		}

		@Override
		public void onClick(View v) {
			ipv.dowloadImage(saveFileName, url);
			// Assumes the strip has five ImageView children. The clicked one gets the selected
			// background and the rest the unselected one, so exactly one thumbnail looks selected.
			for (int i = 0; i < 5; i++) {
				ImageView iv = (ImageView) llPhotoSmall.getChildAt(i);
				if (iv == (ImageView) v) {
					iv.setBackgroundResource(R.drawable.image_view_background);
				} else {
					iv.setBackgroundResource(R.drawable.image_view_background_unselected);
				}
			}
		}
	}

	private class ToUserFinanceListActivityClick implements
			View.OnClickListener {
		User user;

		public ToUserFinanceListActivityClick(User user) {
			this.user = user;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext,
					FriendFinanceListActivity.class);
			intent.putExtra("USER_PASS_VALUE_TAG", user);
			mContext.startActivity(intent);
		}
	}

	private class AddEmotionListener extends TaskAdapter {
		private int emotionType;
		private ImageView iv;

		public AddEmotionListener(int emotionType, ImageView iv) {
			this.emotionType = emotionType;
			this.iv = iv;
		}

		/**
		 * Only a successful result with a real emotion type swaps the row icon; -1 leaves the
		 * current icon. The superclass callback runs in every case.
		 */
		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				if (emotionType != -1) {
					iv.setImageBitmap(ImageManageUtil
							.getDefauleEmotion(emotionType));
				}
			}
			super.onPostExecute(task, result);
		}

		@Override
		public String getName() {
			return "AddEmotion";
		}

	}

	private class ToUserDetailClick implements View.OnClickListener {
		private User user;

		public ToUserDetailClick(User user) {
			this.user = user;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, UserActivity.class);
			intent.putExtra("USER_PASS_VALUE_TAG", user);
			mContext.startActivity(intent);
		}

	}

	@Override
	public int getPinnedHeaderState(int groupPosition, int childPosition) {
		int childCount = getChildrenCount(groupPosition);
		if (childPosition == childCount - 1) {
			// pushed up
			return 2;
		} else if (childPosition == -1
				&& !mListView.isGroupExpanded(groupPosition)) {
			// gone
			return 0;
		} else {
			// visible
			return 1;
		}
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		notifyHeaderChange();
	}

	public void notifyHeaderChange() {
		isHeaderNeedChange = true;
	}

	@Override
	public void configurePinnedHeader(View header, int groupPosition,
			int childPosition, int alpha) {

		// Rebinding is skipped while the same group stays pinned and no data change was signalled,
		// which avoids repeated lookups and avatar loads as the list scrolls.
		if (groupPosition != mGroupPosition || isHeaderNeedChange) {
			ImageView iv_indicator = (ImageView) header
					.findViewById(R.id.iv_indicator);
			ImageView iv_avater = (ImageView) header
					.findViewById(R.id.iv_avater);
			ImageView iv_relationship = (ImageView) header
					.findViewById(R.id.iv_relationship);
			TextView tv_username = (TextView) header
					.findViewById(R.id.tv_username);
			TextView tv_unread_cnt = (TextView) header
					.findViewById(R.id.tv_unread_finance_cnt);
			View iv_detail = header.findViewById(R.id.iv_detail);

			iv_indicator.setVisibility(View.VISIBLE);

			User user = mUsers.get(groupPosition);

			ImageManageUtil.showAvater(iv_avater, user);

			if (user.getUserId() == 9) {
				iv_relationship.setImageResource(R.drawable.secretary_icon);
			} else {
				switch (user.getFriendType()) {
				case 0:
					iv_relationship
							.setImageResource(R.drawable.relationship_0);
					break;
				case 1:
					iv_relationship
							.setImageResource(R.drawable.relationship_1);
					break;
				case 2:
					iv_relationship
							.setImageResource(R.drawable.relationship_2);
					break;
				case 3:
					iv_relationship
							.setImageResource(R.drawable.relationship_3);
					break;
				default:
					iv_relationship.setImageBitmap(null);
					break;
				}
			}
			tv_username.setText(user.getUserName());
			if (user.getUnReadFinanceCnt() > 0) {
				tv_unread_cnt
						.setText(Integer.toString(user.getUnReadFinanceCnt())
								+ mContext.getString(R.string.new_finance));
			} else {
				tv_unread_cnt.setText("");
			}
			// 打开UserActivity
			iv_detail.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						long pos = mListView
								.getExpandableListPosition(mListView
										.getFirstVisiblePosition());
						int groupPos = ExpandableListView
								.getPackedPositionGroup(pos);
						User user = mUsers.get(groupPos);
						Intent intent = new Intent(mContext, UserActivity.class);
						intent.putExtra("USER_PASS_VALUE_TAG", user);
						mContext.startActivity(intent);
					}
					return true;
				}
			});
			try {
				// setAlpha exists only above API level 10, so older devices keep the header fully
				// opaque; any exception is logged and binding continues.
				if (Build.VERSION.SDK_INT > 10) {
					header.setAlpha(0.9f);
				}
			} catch (Exception e) {
				LogUtil.recordException(this.toString(), e);
			}
			// Recording the group and clearing the flag ends the rebind; a later call for this
			// group is skipped until notifyHeaderChange runs again.
			mGroupPosition = groupPosition;
			isHeaderNeedChange = false;
		}
	}
}
