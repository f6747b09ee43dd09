/*
 * Shows finance records grouped by month in an expandable list with a pinned header, and handles
 * taps and long presses on them. mDates and mFinances are parallel lists that share the same group
 * index, so each group's date sits beside its list of records. Group rows and the pinned header
 * both total outgoing and incoming amounts for their month. Child rows draw a card with shop,
 * note, category, amount and up to five photo thumbnails. A long-press dialog's result drives
 * view, edit or delete; delete changes the shared lists and the database, then calls
 * notifyDataSetChanged, which also marks the pinned header for a rebind.
 */
package com.drarivex.android.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.android.FinanceEditActivity;
import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.PicDetailActivity;
import com.drarivex.android.R;
import com.drarivex.android.db.FinanceCategoryProvider;
import com.drarivex.android.db.FinanceProvider;
import com.drarivex.android.model.FinanceCategory;
import com.drarivex.android.report.MonthPayReportActivity;
import com.drarivex.android.ui.base.DialogFinanceLongClick;
import com.drarivex.android.ui.base.DialogShareMode;
import com.drarivex.android.ui.base.FinancePinnedHeaderExpandableListView;
import com.drarivex.android.ui.base.ImageProgressView;
import com.drarivex.android.ui.base.PhotoSelectorItem;
import com.drarivex.android.ui.base.PinnedHeaderExpandableListView;
import com.drarivex.android.util.ImageManageUtilOld;
import com.pi.common.PiApplication;
import com.pi.common.PiCommonSetting;
import com.drarivex.android.model.Finance;
import com.pi.common.model.PiUser;
import com.drarivex.android.model.Shop;
import com.pi.common.preference.AppSharedPreference;
import com.drarivex.android.util.DateTimeUtil;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.LogUtil;
import com.drarivex.android.util.StringUtil;
import com.drarivex.android.util.TextHelperUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Serves as the data source for the rows and for the pinned header that
 * FinancePinnedHeaderExpandableListView draws over the top of the list.
 */
public class FinanceExpandableListAdapter extends BaseExpandableListAdapter
		implements PinnedHeaderExpandableListView.PinnedExpandableListViewAdapter {

	private Context mContext;
	/**
	 * Group data: one month date per group. It must stay index-aligned with mFinances, because
	 * every group method reads both lists at the same position.
	 */
	private List<Date> mDates;
	/**
	 * Child data: the records for each group. Delete removes entries here and in mDates directly,
	 * so the caller's lists are changed too.
	 */
	private List<List<Finance>> mFinances;
	private LayoutInflater mLayoutInflater;
	private FinancePinnedHeaderExpandableListView mListView;
	/**
	 * Set by notifyDataSetChanged so that configurePinnedHeader rebinds even when the pinned group
	 * has not changed; it is cleared after each full rebind.
	 */
	private boolean isHeaderNeedChange = false;

	private SQLiteOpenHelper getCaiDbHelper;
	private FinanceCategoryProvider mFinanceCategoryProvider;
	private FinanceProvider mFinanceProvider;
	private GetcaiApplication getcaiApplication;

	/**
	 * Computed once when the class loads. It is the gap between photo thumbnails and is also used
	 * to size them.
	 */
	private static final int PhotoSelectorMargin = ImageManageUtil.dip2pix(7);

	/**
	 * The context is cast to Activity to reach the application, so passing a non-Activity context
	 * throws ClassCastException here.
	 */
	public FinanceExpandableListAdapter(Context context, List<Date> dates,
			List<List<Finance>> finances,
			FinancePinnedHeaderExpandableListView listView, long userid) {
		mContext = context;
		mDates = dates;
		mFinances = finances;
		mListView = listView;
		mLayoutInflater = LayoutInflater.from(mContext);
		getcaiApplication = (GetcaiApplication) ((Activity) mContext)
				.getApplication();
		// The database helper comes from the app-wide PiApplication instance, so both providers
		// read the same database as the rest of the app.
		getCaiDbHelper = PiApplication.piApplication.getDbHelper();
		mFinanceCategoryProvider = new FinanceCategoryProvider(getCaiDbHelper);
		mFinanceProvider = new FinanceProvider(getCaiDbHelper);
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		notifyHeaderChange();
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public void notifyHeaderChange() {
		isHeaderNeedChange = true;
	}

	@Override
	public Date getGroup(int groupPosition) {
		// Returns null instead of throwing for an out-of-range position.
		if (groupPosition >= 0 && groupPosition < mDates.size())
			return mDates.get(groupPosition);
		else
			return null;
	}

	@Override
	public int getGroupCount() {
		return mDates.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The group id is the date's time in milliseconds; out-of-range positions give 0.
		if (groupPosition >= 0 && groupPosition < mDates.size())
			return mDates.get(groupPosition).getTime();
		else
			return 0L;
	}

	/**
	 * ViewHolder常用来存储某些特定的View，并将其绑定在View的Tag上
	 * （使用getTag()与setTag()方法），便于之后的读取。
	 */
	private static class GroupViewHolder {
		public TextView tvMonth;
		public TextView tvOutgoing;
		public TextView tvIncoming;
		public View ivPieChart;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupViewHolder groupViewHolder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(
					R.layout.list_item_finance_month, null);
			groupViewHolder = initGroupViewHolder(convertView);
			convertView.setTag(groupViewHolder);
		} else {
			groupViewHolder = (GroupViewHolder) convertView.getTag();
		}
		// Sums use doubles with no rounding, unlike the pinned header, which rounds each amount to
		// hundredths. Class 0 counts as outgoing, class 1 as incoming, and any other class is left
		// out of both totals.
		Date date = mDates.get(groupPosition);
		double outgoing = 0.0;
		double incoming = 0.0;
		for (Finance finance : mFinances.get(groupPosition)) {
			if (finance.getFinanceClass() == 0)
				outgoing += finance.getFinanceAmt();
			else if (finance.getFinanceClass() == 1)
				incoming += finance.getFinanceAmt();
		}
		groupViewHolder.tvMonth.setText(DateTimeUtil.getRelativeMonth(date));
		groupViewHolder.tvOutgoing.setText(StringUtil
				.formatDoubleToMoneyString((Double) outgoing));
		groupViewHolder.tvIncoming.setText(StringUtil
				.formatDoubleToMoneyString((Double) incoming));
		// The pie-chart container shows only when the month has spending. INVISIBLE keeps its
		// space so the row layout does not shift between months.
		if (outgoing > 0) {
			((View) groupViewHolder.ivPieChart.getParent()).setVisibility(View.VISIBLE);
			groupViewHolder.ivPieChart.setOnClickListener(new ToPieChartClick(
					DateTimeUtil.getThisMonthStartDate(date),
					DateTimeUtil.getThisMonthEndDate(date)));
		} else
			((View) groupViewHolder.ivPieChart.getParent()).setVisibility(View.INVISIBLE);

		// Group rows get -2 under finance_id, which sets them apart from child rows; those carry
		// the record's local id.
		convertView.setTag(R.id.finance_id, Integer.valueOf(-2));
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping a group row toggles its expanded state on the list view.
				if (mListView.isGroupExpanded(groupPosition)) {
					mListView.collapseGroup(groupPosition);
				} else {
					mListView.expandGroup(groupPosition);
				}
			}
		});
		return convertView;
	}

	private GroupViewHolder initGroupViewHolder(View convertView) {
		GroupViewHolder groupViewHolder = new GroupViewHolder();
		groupViewHolder.tvMonth = (TextView) convertView
				.findViewById(R.id.tv_month);
		groupViewHolder.tvOutgoing = (TextView) convertView
				.findViewById(R.id.tv_outgoing);
		groupViewHolder.tvIncoming = (TextView) convertView
				.findViewById(R.id.tv_incoming);
		groupViewHolder.ivPieChart = (View) convertView
				.findViewById(R.id.iv_pie_chart);
		return groupViewHolder;
	}

	@Override
	public Finance getChild(int groupPosition, int childPosition) {
		// Checks both levels of the range and returns null rather than throwing.
		if (groupPosition < 0 || groupPosition >= mFinances.size())
			return null;
		else if (childPosition < 0
				|| childPosition >= mFinances.get(groupPosition).size())
			return null;
		else
			return mFinances.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Out-of-range positions give 0; otherwise the id is the record's local id, which
		// hasStableIds relies on.
		if (groupPosition < 0 || groupPosition >= mFinances.size())
			return 0L;
		else if (childPosition < 0
				|| childPosition >= mFinances.get(groupPosition).size())
			return 0L;
		else
			return mFinances.get(groupPosition).get(childPosition)
					.getLocalId();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Returns 0 for a negative position or when there are no groups. Any other position
		// indexes mFinances directly.
		if (groupPosition < 0 || getGroupCount() < 1)
			return 0;
		else
			return mFinances.get(groupPosition).size();
	}

	/**
	 * ViewHolder常用来存储某些特定的View，并将其绑定在View的Tag上
	 * （使用getTag()与setTag()方法），便于之后的读取。
	 */

	public static class ChildViewHolder {
		LinearLayout llFinanceItem;
		LinearLayout llContainer;
		TextView tvAt;
		TextView tvShop;
		TextView tvNote;
		TextView tvAmt;
		TextView tvClassAndCategory;
		TextView tvCommentsCount;
		TextView tvFinanceTime;
		ImageView ivCategoryIcon;
		ImageView ivShareMode;
		ImageProgressView ipvBigPhoto;
		LinearLayout llPhotoSelector;
		FrameLayout flPhotoContainer;
		View seperator;

		public ChildViewHolder(View v) {
			llFinanceItem = (LinearLayout) v.findViewById(R.id.ll_finance_item);
			llContainer = (LinearLayout) v.findViewById(R.id.ll_container);
			tvFinanceTime = (TextView) v.findViewById(R.id.tv_finance_time);
			ivCategoryIcon = (ImageView) v.findViewById(R.id.iv_category_icon);
			ivShareMode = (ImageView) v.findViewById(R.id.iv_share_mode);
			tvAmt = (TextView) v.findViewById(R.id.tv_amt);
			tvClassAndCategory = (TextView) v
					.findViewById(R.id.tv_finance_class_and_category);
			flPhotoContainer = (FrameLayout) v
					.findViewById(R.id.fl_photo_container);
			ipvBigPhoto = (ImageProgressView) v
					.findViewById(R.id.ipv_finance_photo_big);
			llPhotoSelector = (LinearLayout) v
					.findViewById(R.id.ll_finance_photo_selector);
			tvAt = (TextView) v.findViewById(R.id.tv_finance_at);
			tvShop = (TextView) v.findViewById(R.id.tv_finance_shop);
			tvNote = (TextView) v.findViewById(R.id.tv_finance_note);
			tvCommentsCount = (TextView) v.findViewById(R.id.tv_comments_count);
			seperator = v.findViewById(R.id.seperator);
		}

	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final ChildViewHolder childViewHolder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(
					R.layout.list_item_finance_card, null);
			childViewHolder = new ChildViewHolder(convertView);
			convertView.setTag(childViewHolder);
		} else {
			childViewHolder = (ChildViewHolder) convertView.getTag();
		}
		// The record is read straight from the lists, so the position must be valid for the
		// current data.
		final Finance finance = mFinances.get(groupPosition)
				.get(childPosition);

		Shop shop = finance.getShop();
		String shopName = "";
		if (shop != null)
			shopName = shop.getShopName();
		// A null shop, or one with an empty name, hides the shop label.
		if (!StringUtil.isEmpty(shopName)) {
			childViewHolder.tvShop.setVisibility(View.VISIBLE);
			childViewHolder.tvShop.setText(shopName);
		} else
			childViewHolder.tvShop.setVisibility(View.GONE);
		// The "at" label always takes the shop label's visibility, so it never shows without a
		// shop after it.
		childViewHolder.tvAt.setVisibility(childViewHolder.tvShop
				.getVisibility());
		if (!StringUtil.isEmpty(finance.getNote())) {
			TextHelperUtil.setSpannableText(childViewHolder.tvNote,
					finance.getNote(), false);
			childViewHolder.tvNote.setVisibility(View.VISIBLE);
		} else
			childViewHolder.tvNote.setVisibility(View.GONE);
		// Any class other than 0 is labelled and coloured as incoming here.
		if (finance.getFinanceClass() == 0) {
			childViewHolder.tvClassAndCategory.setText(R.string.outgoing);
			childViewHolder.tvAmt.setTextColor(mContext.getResources().getColor(
					R.color.outgoing_text));
		} else {
			childViewHolder.tvClassAndCategory.setText(R.string.incoming);
			childViewHolder.tvAmt.setTextColor(mContext.getResources().getColor(
					R.color.incoming_text));
		}
		// This database lookup runs on every bind. If no category is found, the label stays as the
		// class text alone.
		FinanceCategory category = mFinanceCategoryProvider
				.queryFinanceCategory(finance.getFinanceCategoryId());
		if (category != null) {
			// Appending is safe because the label was reset to the class text just above, so
			// recycled rows do not build up category names.
			childViewHolder.tvClassAndCategory.setText(childViewHolder.tvClassAndCategory
					.getText() + " " + category.getFinanceCategoryName());
		}
		childViewHolder.tvAmt.setText(StringUtil
				.formatDoubleToMoneyString(finance.getFinanceAmt()));
		childViewHolder.tvFinanceTime.setText(DateTimeUtil
				.getAccurateDate(finance.getTime()));
		// Falls back to the icon for category -1 when the record's category has no drawable.
		Drawable categoryIcon = ImageManageUtilOld
				.getFinanceCategoryID(finance.getFinanceCategoryId());
		if (categoryIcon != null)
			childViewHolder.ivCategoryIcon.setImageDrawable(categoryIcon);
		else
			childViewHolder.ivCategoryIcon
					.setImageDrawable(ImageManageUtilOld
							.getFinanceCategoryID(-1));
		childViewHolder.tvCommentsCount
				.setText(StringUtil.getShortNumberString(finance.getCommentCnt()));
		childViewHolder.ivShareMode.setImageBitmap(ImageManageUtilOld
				.getShareBitmap(finance.getShared()));
		((View) childViewHolder.ivShareMode.getParent())
				.setOnClickListener(new ShareModeClick(finance, childViewHolder.ivShareMode));
		// The separator shows only when a shop name or a note is visible below it.
		if (StringUtil.isEmpty(shopName)&& StringUtil.isEmpty(finance.getNote())){
			childViewHolder.seperator.setVisibility(View.GONE);
		}
		else {
			childViewHolder.seperator.setVisibility(View.VISIBLE);
		}
		// Makes the big photo a square whose side is the screen width minus 24dp. For example, on
		// a 1080-pixel screen where dip2pix(24) gives 72, the side is 1008.
		childViewHolder.ipvBigPhoto.getLayoutParams().height =mContext.getResources().getDisplayMetrics().widthPixels
				- ImageManageUtil.dip2pix(24);
		childViewHolder.ipvBigPhoto.getLayoutParams().width =childViewHolder.ipvBigPhoto.getLayoutParams().height;
		if (!StringUtil.isEmpty(finance.getPicNameAll())) {
			childViewHolder.flPhotoContainer.setVisibility(View.VISIBLE);
			childViewHolder.ipvBigPhoto.setVisibility(View.VISIBLE);
			childViewHolder.llPhotoSelector.setVisibility(View.GONE);
			List<String> imageNames = new ArrayList<String>();
			// Entries are separated by ";" and each image name is the part before the first ",".
			// For example, "a.jpg,x;b.jpg,y" gives [a.jpg, b.jpg]. A string made only of ";"
			// splits to no entries.
			String[] names = finance.getPicNameAll().split(";");
			for (String s : names) {
				imageNames.add(s.split(",")[0]);
			}
			// if photo
			final int size = imageNames.size();
			final int fullWidth = childViewHolder.ipvBigPhoto.getLayoutParams().width;
			// Fits five square thumbnails and four margins into the photo width. With fullWidth
			// 1008, a margin of 21 and dip2pix(10) of 30, this gives (1008 - 84 - 30) / 5 = 178
			// after integer division.
			int itemHeight = (fullWidth - PhotoSelectorMargin * 4 - ImageManageUtil
					.dip2pix(10)) / 5;
			// The container matches the square photo's height.
			childViewHolder.flPhotoContainer.getLayoutParams().height = childViewHolder.ipvBigPhoto
					.getLayoutParams().height;

			if (size > 0) {
				// finance show, photo chart visible
				childViewHolder.ipvBigPhoto.setVisibility(View.VISIBLE);
				// The thumbnail strip appears only when there are at least two photos.
				if (size > 1) {
					// above visible and selector visible
					childViewHolder.llPhotoSelector.setVisibility(View.VISIBLE);
					childViewHolder.llPhotoSelector.getLayoutParams().height = itemHeight;
				} else {
					// only 1 photo, no need for selector
					childViewHolder.llPhotoSelector.setVisibility(View.GONE);
				}
			} else {
				// no photo, at all
				childViewHolder.flPhotoContainer.setVisibility(View.GONE);
				childViewHolder.ipvBigPhoto.setVisibility(View.GONE);
				childViewHolder.llPhotoSelector.setVisibility(View.GONE);
			}
			// The five thumbnails are built only the first time a view is inflated; recycled views
			// keep and reuse them. Each one is wired to the big photo and the strip.
			if (childViewHolder.llPhotoSelector.getChildCount() == 0) {
				// 首次使用时创建5个缩略图选择项
				for (int i = 0; i < 5; i++) {
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemHeight, itemHeight);
					PhotoSelectorItem selectorItem = new PhotoSelectorItem(
							mContext);
					// Only the last of the five gets no right margin, so four gaps sit between
					// them.
					lp.rightMargin = (i < 4 ? PhotoSelectorMargin : 0);
					childViewHolder.llPhotoSelector.addView(selectorItem, lp);
					selectorItem.configure(childViewHolder.ipvBigPhoto,
							childViewHolder.llPhotoSelector, true);
				}
			}
			// Only the first five names are shown. Slots past the photo count are INVISIBLE, not
			// GONE, so the visible thumbnails keep their size and position.
			if (size > 1) {
				for (int i = 0; i < 5; i++) {
					PhotoSelectorItem selectorItem = (PhotoSelectorItem) childViewHolder.llPhotoSelector
							.getChildAt(i);
					// Every thumbnail is unchecked first so that only the first one ends up
					// checked below.
					selectorItem.setChecked(false);
					if (i < size) {
						selectorItem.setVisibility(View.VISIBLE);
						String name = imageNames.get(i);
						selectorItem
								.setPhotoName(name);
						selectorItem.setOnClickListener(imageSelectorClick);

					} else {
						selectorItem.setVisibility(View.INVISIBLE);
					}
				}
			}
			// The first thumbnail is checked and the big photo loads the first image, so every
			// bind starts on photo one.
			PhotoSelectorItem selectedView = (PhotoSelectorItem) childViewHolder.llPhotoSelector
					.getChildAt(0);
			selectedView.setChecked(true);
			if (imageNames.size() > 0) {
				childViewHolder.ipvBigPhoto.dowloadFinanceImage(
						imageNames.get(0), true);
			}
		} else {// if no photo
			// Clears image names left on a recycled row's thumbnails when this record has no
			// photos.
			for (int i = 0; i < 5; i++) {
				FrameLayout fl = (FrameLayout) childViewHolder.llPhotoSelector
						.getChildAt(i);
				if (fl != null && fl.getTag(R.id.image_name_key) != null)
					fl.setTag(R.id.image_name_key, null);
			}
			childViewHolder.flPhotoContainer.setVisibility(View.GONE);
			childViewHolder.ipvBigPhoto.setVisibility(View.GONE);
			childViewHolder.llPhotoSelector.setVisibility(View.GONE);
		}

		childViewHolder.llFinanceItem
				.setOnClickListener(new ToFinanceDetailClick(finance));
		// 设置长按事件
		childViewHolder.llFinanceItem
				.setOnLongClickListener(new LongClick(finance, groupPosition,
						childPosition, childViewHolder));
		// Forces the card to the full screen width.
		childViewHolder.llFinanceItem.getLayoutParams().width = ImageManageUtil
				.getScreenWidth();
		// Stops any leftover delete slide animation on a recycled row.
		childViewHolder.llFinanceItem.clearAnimation();
		// Tags the row with the record's local id, truncated to int; group rows use -2 instead.
		convertView.setTag(R.id.finance_id, Integer.valueOf((int) finance.getLocalId()));
		return convertView;
	}

	/**
	 * Shared by every thumbnail. It only checks an unchecked item; tapping a thumbnail that is
	 * already checked does nothing here.
	 */
	private View.OnClickListener imageSelectorClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v instanceof PhotoSelectorItem) {
				PhotoSelectorItem item = (PhotoSelectorItem) v;
				if (!item.isChecked()) {
					item.setChecked(true);
				}
			}
		}
	};

	/**
	 * Opens the record's detail screen when its card is tapped.
	 */
	private class ToFinanceDetailClick implements View.OnClickListener {
		private Finance finance;

		public ToFinanceDetailClick(Finance finance) {
			this.finance = finance;
		}

		@Override
		public void onClick(View v) {
			// 打开财务明细
			if (PiCommonSetting.DEV_DEBUG)
				Log.i("Finance", "Detail Click");
			Intent intent = new Intent(mContext, PicDetailActivity.class);
			// Stamps the record with the current user before sending it. Request code 2 is used
			// when the context can return a result.
			finance.setUser((PiUser) AppSharedPreference.getInstance()
					.getMyUser());
			intent.putExtra("picommon_pass_value", finance);
			if (mContext instanceof Activity) {
				((Activity) mContext).startActivityForResult(intent, 2);
			} else {
				mContext.startActivity(intent);
			}
		}
	}

	/**
	 * Keeps the share icon view as well as the record, because the click arrives on the icon's
	 * parent.
	 */
	private class ShareModeClick implements View.OnClickListener {

		private Finance finance;
		private View v;

		public ShareModeClick(Finance finance, View v) {
			this.finance = finance;
			this.v = v;
		}

		@Override
		public void onClick(View v) {

			// Hands the dialog the icon view, not the clicked parent, so the dialog can work with
			// the icon.
			DialogShareMode dialogShareMode = new DialogShareMode(mContext,
					this.v, finance);
			dialogShareMode.show();
		}

	}

	/**
	 * Opens the long-press menu. The chosen action is handled only when the dialog closes, through
	 * LongClickDismiss.
	 */
	private class LongClick implements View.OnLongClickListener {
		private Finance finance;
		private int groupPosition;
		private int childPosition;
		private ChildViewHolder holder;

		public LongClick(Finance finance, int groupPosition,
				int childPosition, ChildViewHolder holder) {
			this.finance = finance;
			this.groupPosition = groupPosition;
			this.childPosition = childPosition;
			this.holder = holder;
		}

		@Override
		public boolean onLongClick(View v) {
			DialogFinanceLongClick dialog = new DialogFinanceLongClick(mContext);
			dialog.setOnDismissListener(new LongClickDismiss(finance,
					groupPosition, childPosition, holder));
			dialog.show();
			// Returning true consumes the long press, so no normal click fires afterwards.
			return true;
		}
	}

	/**
	 * Captures the positions from bind time, so they can be stale if the lists changed before the
	 * dialog closed.
	 */
	private class LongClickDismiss implements DialogInterface.OnDismissListener {
		private Finance finance;
		private int groupPosition;
		private int childPosition;
		private ChildViewHolder holder;

		public LongClickDismiss(Finance finance, int groupPosition,
				int childPosition, ChildViewHolder holder) {
			this.finance = finance;
			this.groupPosition = groupPosition;
			this.childPosition = childPosition;
			this.holder = holder;
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			// Action codes: 1 opens details, 2 edits, 3 deletes. Any other value, such as a
			// dismiss with no choice, does nothing.
			int action = ((DialogFinanceLongClick) dialog).getAction();
			switch (action) {
			case 1: // 查看明细
				Intent i = new Intent(mContext, PicDetailActivity.class);
				finance.setUser((PiUser) AppSharedPreference.getInstance()
						.getMyUser());
				i.putExtra("picommon_pass_value", finance);
				if (mContext instanceof Activity) {
					((Activity) mContext).startActivityForResult(i, 2);
				} else {
					mContext.startActivity(i);
				}
				break;
			case 2: // 编辑
				Intent intent = new Intent(mContext, FinanceEditActivity.class);
				// A record with no local id but a server id gets its local id from the matching
				// row in the database.
				if (finance.getLocalId() == 0 && finance.getId() != 0) {
					Finance f = mFinanceProvider.queryFinanceForFinancId(finance
							.getId());
					finance.setLocalId(f.getLocalId());
				}
				// Reloads the full record from the database before editing, and replaces the
				// captured field with it.
				finance = mFinanceProvider.queryFinance(finance.getLocalId());
				intent.putExtra("picommon_pass_value", finance);
				if (Activity.class.isInstance(mContext)) {
					((Activity) mContext).startActivityForResult(intent, 2);
				} else {
					mContext.startActivity(intent);
				}
				break;
			case 3: // 删除
				// Positions are checked again because earlier deletes may have shortened the lists
				// since this row was bound.
				if (groupPosition < 0 || groupPosition >= mFinances.size())
					break;
				List<Finance> finances = mFinances.get(groupPosition);
				if (childPosition < 0 || childPosition >= finances.size())
					break;
				// Deletes whatever record is now at the captured position, not the captured field.
				final Finance finance = finances.get(childPosition);
				mFinanceProvider.deleteFinance(finance);
				// After the database delete, the application's edit task is started with this
				// context.
				getcaiApplication.doEditFinanceTask(mContext);
				finances.remove(childPosition);
				// 如果本组没有财务项，删除该组
				if (finances.size() == 0 && groupPosition >= 0
						&& groupPosition < mDates.size()) {
					mFinances.remove(groupPosition);
					mDates.remove(groupPosition);
				}
				// 设置删除动画
				int width = holder.llFinanceItem.getWidth();
				TranslateAnimation animation = new TranslateAnimation(0, -width,
						0, 0);
				animation.setDuration(200);
				animation.setInterpolator(new AccelerateInterpolator());
				holder.llFinanceItem.startAnimation(animation);
				// 动画结束后刷新列表
				holder.llFinanceItem.postDelayed(new Runnable() {
					@Override
					public void run() {
						notifyDataSetChanged();
						Toast toast = Toast.makeText(mContext,
								R.string.delete_successfully,
								Toast.LENGTH_SHORT);
						toast.show();
					}
				}, 200);
				break;
			default:
				break;
			}
		}
	}

	// 打开月度支出报表
	private class ToPieChartClick implements View.OnClickListener {

		private Date startDate;
		private Date endDate;

		public ToPieChartClick(Date startDate, Date endDate) {
			this.startDate = startDate;
			this.endDate = endDate;
		}

		@Override
		public void onClick(View v) {

			Intent intent = new Intent(mContext, MonthPayReportActivity.class);
			intent.putExtra("start_date", startDate);
			intent.putExtra("end_date", endDate);

			mContext.startActivity(intent);
		}

	}

	/**
	 * 配置顶部 ExpandableView 的 overlay 重置任务
	 * 
	 */
	private class ResetHeaderChartOverlayRunnable implements Runnable {
		private ImageView overlay;

		public void setOverlay(ImageView iv) {
			this.overlay = iv;
		}

		public ImageView getOverlay() {
			return this.overlay;
		}

		@Override
		public void run() {
			// Does nothing until configurePinnedHeader has set an overlay. After clearing it, the
			// list is asked to lay out again so the change is drawn.
			if (overlay != null) {
				overlay.setImageResource(R.drawable.transparent);
				mListView.requestLayout();
			}
		}
	};
	/**
	 * 配置顶部 ExpandableView 的 overlay 重置任务对象
	 * 
	 */
	private ResetHeaderChartOverlayRunnable resetHeaderChartOverlayRunnable = new ResetHeaderChartOverlayRunnable();

	/**
	 * Return values: 0 hides the header, 1 shows it, 2 lets the next group push it up. Here
	 * childPosition -1 means the group row itself.
	 */
	@Override
	public int getPinnedHeaderState(int groupPosition, int childPosition) {
		// 0: 隐藏, 1: 显示, 2: 被推上
		if (groupPosition < 0 || groupPosition >= mDates.size()
				|| groupPosition >= mFinances.size())
			return 0;

		// The last child returns 2. For example, in a group of 3 children, childPosition 2 returns
		// 2. A collapsed group's own row returns 0, and anything else returns 1.
		int count = getChildrenCount(groupPosition);
		if (childPosition == count - 1) {
			return 2;
		} else if (childPosition == -1
				&& !mListView.isGroupExpanded(groupPosition)) {
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * The group the header was last bound to. With isHeaderNeedChange, it lets repeated calls for
	 * the same group skip the rebind.
	 */
	private int mGroupPosition = -1;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void configurePinnedHeader(View header, int groupPosition,
			int childPosition, int alpha) {
		// Skips when nothing changed or the position is outside either list.
		if ((groupPosition == mGroupPosition && !isHeaderNeedChange)
				|| groupPosition < 0 || groupPosition >= mDates.size()
				|| groupPosition >= mFinances.size())
			return;
		TextView tvMonth = (TextView) header.findViewById(R.id.tv_month);
		TextView tvOutgoing = (TextView) header.findViewById(R.id.tv_outgoing);
		TextView tvIncoming = (TextView) header.findViewById(R.id.tv_incoming);
		final View ivPieChart = header.findViewById(R.id.iv_pie_chart);

		final ImageView ivPieChartOverlay = (ImageView) header
				.findViewById(R.id.iv_pie_chart_overlay);
		final View ivIndicator = header.findViewById(R.id.iv_indicator);
		// Points the shared reset task at the current header's overlay view.
		if (resetHeaderChartOverlayRunnable.getOverlay() != ivPieChartOverlay)
			resetHeaderChartOverlayRunnable.setOverlay(ivPieChartOverlay);

		tvMonth.setText(DateTimeUtil.getRelativeMonth(mDates.get(groupPosition)));
		// Each amount is rounded to hundredths before summing (36.8 * 100 is 3679.99...). The int
		// total holds at most 2147483647 hundredths (21474836.47); larger sums overflow.
		int outgoing = 0;
		int incoming = 0;
		for (Finance finance : mFinances.get(groupPosition)) {
			if (finance.getFinanceClass() == 0)
				outgoing += (int) Math.round(finance.getFinanceAmt() * 100);
			else if (finance.getFinanceClass() == 1)
				incoming += (int) Math.round(finance.getFinanceAmt() * 100);
		}
		tvOutgoing.setText(StringUtil
				.formatDoubleToMoneyString((Double) (outgoing / 100.0)));
		tvIncoming.setText(StringUtil
				.formatDoubleToMoneyString((Double) (incoming / 100.0)));
		if (outgoing > 0) {
			((View) ivPieChart.getParent()).setVisibility(View.VISIBLE);
			ivPieChart.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Each touch event cancels any pending reset. Press sets a highlight, and
					// cancel or up clear it.
					mListView
							.removeCallbacks(resetHeaderChartOverlayRunnable);
					if (event.getAction() == MotionEvent.ACTION_DOWN)
						ivPieChartOverlay
								.setImageResource(R.color.foreground_pressed);
					if (event.getAction() == MotionEvent.ACTION_CANCEL)
						ivPieChartOverlay
								.setImageResource(R.drawable.transparent);

					if (event.getAction() == MotionEvent.ACTION_UP) {
						ivPieChartOverlay
								.setImageResource(R.drawable.transparent);
						/** 跳到MonthPayReportActivity **/
						long flatPos = mListView
								.getExpandableListPosition(mListView
										.getFirstVisiblePosition());
						int groupPos = ExpandableListView
								.getPackedPositionGroup(flatPos);
						Intent intent = new Intent(mContext,
								MonthPayReportActivity.class);
						intent.putExtra("start_date", DateTimeUtil
								.getThisMonthStartDate(mDates.get(groupPos)));
						intent.putExtra("end_date", DateTimeUtil
								.getThisMonthEndDate(mDates.get(groupPos)));
						mContext.startActivity(intent);
					}

					// Each move schedules a reset 200 ms later. The next event cancels it, so the
					// highlight clears only after 200 ms with no further event.
					if (event.getAction() == MotionEvent.ACTION_MOVE)
						mListView
								.postDelayed(
										resetHeaderChartOverlayRunnable,
										200);
					// Consuming every event keeps the list from taking the gesture while the chart
					// is pressed.
					return true;
				}
			});
		} else {
			((View) ivPieChart.getParent()).setVisibility(View.INVISIBLE);
		}
		// The indicator is always shown on the pinned header.
		ivIndicator.setVisibility(View.VISIBLE);
		try {
			// Both branches give about 80% opacity, since 204 / 255 = 0.8. Older APIs fade only
			// the background, and any failure is logged instead of thrown.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				header.setAlpha(0.8f);
			else
				header.getBackground().setAlpha(204);
		} catch (Exception e) {
			LogUtil.recordException(this.toString(), e);
		}
		// Saved only after a full bind, so the early return above fires just for the same group
		// with no pending change.
		mGroupPosition = groupPosition;
		isHeaderNeedChange = false;
	}
}
