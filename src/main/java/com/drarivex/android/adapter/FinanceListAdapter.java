/*
 * Binds a list of Finance records to card views, filling each card with shop, note, class,
 * category name and icon, amount, time, comment count, share mode and photos. getView reuses
 * recycled views through a view holder taken from FinanceExpandableListAdapter. It looks up the
 * category name through a provider built on the application's database helper each time a row is
 * bound. It also splits the record's picture string to drive one big photo and a strip of up to
 * five selector thumbnails. Tapping a card passes the record, stamped with the current user, to
 * PicDetailActivity.
 */
package com.drarivex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.drarivex.android.PicDetailActivity;
import com.drarivex.android.R;
import com.drarivex.android.db.FinanceCategoryProvider;
import com.drarivex.android.model.FinanceCategory;
import com.drarivex.android.ui.base.PhotoSelectorItem;
import com.drarivex.android.util.ImageManageUtilOld;
import com.pi.common.PiApplication;
import com.pi.common.PiCommonSetting;
import com.drarivex.android.model.Finance;
import com.pi.common.model.PiUser;
import com.drarivex.android.model.Shop;
import com.pi.common.preference.AppSharedPreference;
import com.drarivex.android.util.DateTimeUtil;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.StringUtil;
import com.drarivex.android.util.TextHelperUtil;

import java.util.ArrayList;
import java.util.List;

public class FinanceListAdapter extends BaseAdapter {
	private SQLiteOpenHelper getCaiDbHelper;
	private List<Finance> mFinances;
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private FinanceCategoryProvider mFinanceCategoryProvider;
	/**
	 * Gap between selector thumbnails, converted from 7 dip once when the class loads.
	 */
	private static final int PhotoSelectorMargin = ImageManageUtil.dip2pix(7);
	/**
	 * Only marks a tapped PhotoSelectorItem as checked; items already checked and views of other
	 * types are left as they are.
	 */
	private View.OnClickListener imageSelectorClick = new View.OnClickListener() {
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
	 * The list is kept by reference, so later changes to it reach the adapter without a copy.
	 */
	public FinanceListAdapter(Context context, List<Finance> finances) {
		mContext = context;
		mFinances = finances;
		mLayoutInflater = LayoutInflater.from(mContext);
		getCaiDbHelper = PiApplication.piApplication.getDbHelper();
		mFinanceCategoryProvider = new FinanceCategoryProvider(getCaiDbHelper);
	}

	@Override
	public int getCount() {
		return mFinances.size();
	}

	@Override
	public Object getItem(int position) {
		return mFinances.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids come from getId, while the tag set at the end of getView uses getLocalId.
		Finance finance = mFinances.get(position);
		return finance.getId();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		FinanceExpandableListAdapter.ChildViewHolder holder;
		View toReturn;
		// Inflated with a null parent, then the holder is stored in the tag so recycled views skip
		// the view lookups.
		if (convertView == null) {
			toReturn = mLayoutInflater.inflate(
					R.layout.list_item_finance_card, null);
			holder = new FinanceExpandableListAdapter.ChildViewHolder(toReturn);
			toReturn.setTag(holder);
		} else {
			toReturn = convertView;
			holder = (FinanceExpandableListAdapter.ChildViewHolder) toReturn.getTag();
		}
		Finance finance = mFinances.get(position);
		Shop shop = finance.getShop();
		String str = "";
		if (shop != null) {
			str = shop.getShopName();
		}
		if (!StringUtil.isEmpty(str)) {
			holder.tvShop.setVisibility(View.VISIBLE);
			holder.tvShop.setText(str);
		} else {
			holder.tvShop.setVisibility(View.GONE);
		}
		// tvAt is shown or hidden in step with the shop label.
		holder.tvAt.setVisibility(holder.tvShop.getVisibility());

		if(!StringUtil.isEmpty(finance.getNote())){
			TextHelperUtil.setSpannableText(holder.tvNote, finance.getNote(), false);
			holder.tvNote.setVisibility(View.VISIBLE);
		}else
			holder.tvNote.setVisibility(View.GONE);
		
		// Class 0 is shown as outgoing; any other value is shown as incoming.
		if (finance.getFinanceClass() == 0) {
			holder.tvClassAndCategory.setText(R.string.outgoing);
			holder.tvAmt.setTextColor(mContext.getResources().getColor(
					R.color.outgoing_text));
		} else {
			holder.tvClassAndCategory.setText(R.string.incoming);
			holder.tvAmt.setTextColor(mContext.getResources().getColor(
					R.color.incoming_text));
		}
		// This query runs every time a row is bound; a null result leaves only the class label.
		FinanceCategory financeCategory = mFinanceCategoryProvider
				.queryFinanceCategory(finance.getFinanceCategoryId());
		if (financeCategory != null) {
			// Appends after a space, giving the class label followed by the category name.
			holder.tvClassAndCategory.setText(holder.tvClassAndCategory.getText() +" "+ financeCategory.getFinanceCategoryName());
		}
		holder.tvAmt.setText(StringUtil.formatDoubleToMoneyString(finance.getFinanceAmt()));
		holder.tvFinanceTime.setText(DateTimeUtil.getAccurateDate(finance.getTime()));
		
		// A null icon falls back to the icon for id -1.
		Drawable icon = ImageManageUtilOld.getFinanceCategoryID(finance.getFinanceCategoryId());
		if(icon != null)
			holder.ivCategoryIcon.setImageDrawable(icon);
		else
			holder.ivCategoryIcon.setImageDrawable(ImageManageUtilOld.getFinanceCategoryID(-1));

		holder.tvCommentsCount.setText(StringUtil.getShortNumberString(finance.getCommentCnt()));
		holder.ivShareMode.setImageBitmap(ImageManageUtilOld.getShareBitmap(finance.getShared()));

		// The separator is hidden only when both the shop name and the note are empty.
		if(StringUtil.isEmpty(str) && StringUtil.isEmpty(finance.getNote()))
			holder.seperator.setVisibility(View.GONE);
		else
			holder.seperator.setVisibility(View.VISIBLE);
		
		//set width, height for ipvBigPhoto
		holder.ipvBigPhoto.getLayoutParams().height = mContext.getResources().getDisplayMetrics().widthPixels - ImageManageUtil.dip2pix(24);
		// The big photo is square, with each side equal to the screen width minus 24 dip: a 1080
		// px screen at density 3 gives 1080 - 72 = 1008.
		holder.ipvBigPhoto.getLayoutParams().width = holder.ipvBigPhoto.getLayoutParams().height;
		if (!StringUtil.isEmpty(finance.getPicNameAll())) { // has photo
			holder.flPhotoContainer.setVisibility(View.VISIBLE);
			holder.ipvBigPhoto.setVisibility(View.VISIBLE);
			holder.llPhotoSelector.setVisibility(View.GONE);
			
			List<String> imageNames = new ArrayList<String>();
			// Entries are split on ';' and only the text before the first ',' is kept, so
			// "a,x;b,y" yields [a, b].
			String[] allTemp = finance.getPicNameAll().split(";");
			for(String singleTemp : allTemp){
				String[] comp = singleTemp.split(",");
				imageNames.add(comp[0]);
			}
			
			int cnt = imageNames.size();
			// Fits five thumbnails across, with four gaps and 10 dip left over: with 1008 and
			// density 3 this is (1008 - 84 - 30) / 5 = 178 after integer division.
			int iconWidth = (holder.ipvBigPhoto.getLayoutParams().width - PhotoSelectorMargin*4 - ImageManageUtil.dip2pix(10))/5;
			
			holder.flPhotoContainer.getLayoutParams().height = holder.ipvBigPhoto.getLayoutParams().height;  
			if (cnt > 0) { // has photo
				holder.ipvBigPhoto.setVisibility(View.VISIBLE);
				if (cnt > 1) { // has more than one photo, show the selector
					holder.llPhotoSelector.setVisibility(View.VISIBLE);
					holder.llPhotoSelector.getLayoutParams().height = iconWidth;
				} else { // only one photo, will not show small photos
					holder.llPhotoSelector.setVisibility(View.GONE);
				}
			} else { // hide everything
				holder.flPhotoContainer.setVisibility(View.GONE);
				holder.ipvBigPhoto.setVisibility(View.GONE);
				holder.llPhotoSelector.setVisibility(View.GONE);
			}

			// The five selector children are created once per holder, and each is linked to the
			// big photo and the strip; recycled rows reuse them.
			if (holder.llPhotoSelector.getChildCount() == 0) { // Adding child,
																// first time
				for (int i = 0; i < 5; ++i) {
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iconWidth, iconWidth);
					PhotoSelectorItem v = new PhotoSelectorItem(mContext);
					lp.rightMargin = i < 4 ? PhotoSelectorMargin : 0;

					holder.llPhotoSelector.addView(v, lp);
					v.configure(holder.ipvBigPhoto, holder.llPhotoSelector, true);
				}
			}

			// With a single photo the strip is hidden and its children are not updated.
			if (cnt > 1) { // only do when more than 1 photos
				for (int i = 0; i < 5; ++i) {
					PhotoSelectorItem v = (PhotoSelectorItem) holder.llPhotoSelector.getChildAt(i);
					v.setChecked(false);
					if (i < cnt) { // visible and recycle
						v.setVisibility(View.VISIBLE);
						String imageName = imageNames.get(i);

						v.setPhotoName(imageName);
						v.setOnClickListener(imageSelectorClick);
					} else { // hide
						// INVISIBLE rather than GONE, so unused slots keep their width and the
						// visible thumbnails stay left-aligned.
						v.setVisibility(View.INVISIBLE);
					}
				}
			}
			// After all thumbnails are cleared, the first one is checked to match the big photo,
			// which loads the first image.
			PhotoSelectorItem v = (PhotoSelectorItem) holder.llPhotoSelector.getChildAt(0);
			v.setChecked(true);

			if (imageNames.size() > 0) {
				holder.ipvBigPhoto.dowloadFinanceImage(imageNames.get(0), true);
			}

		} else { // no photo
			// Clears image names left on children by an earlier row; children are null when the
			// strip was never filled.
			for(int i = 0; i < 5; i++){
				FrameLayout fl = (FrameLayout) holder.llPhotoSelector.getChildAt(i);
				if(fl != null && fl.getTag(R.id.image_name_key) != null)
					fl.setTag(R.id.image_name_key, null);
			}
			holder.flPhotoContainer.setVisibility(View.GONE);
			holder.ipvBigPhoto.setVisibility(View.GONE);
			holder.llPhotoSelector.setVisibility(View.GONE);
		}
		
		//set click to turn to finance detail
		holder.llFinanceItem.setOnClickListener(new ToFinanceDetailClick(finance));
		holder.llFinanceItem.getLayoutParams().width = ImageManageUtil.getScreenWidth();

		// Drops any animation left on a recycled row.
		holder.llFinanceItem.clearAnimation();
		// The local id is narrowed to int for this tag.
		toReturn.setTag(R.id.finance_id, Integer.valueOf((int) finance.getLocalId()));
		return toReturn;
	}
	
	private class ToFinanceDetailClick implements View.OnClickListener{

		private Finance finance;
		
		public ToFinanceDetailClick(Finance f) {
			finance = f;
		}
		
		@Override
		public void onClick(View v) {
			if(PiCommonSetting.DEV_DEBUG) Log.i("Finance", "Detail Click");
			Intent intent = new Intent(mContext, PicDetailActivity.class);
			// Sets the current user on the list's own Finance object before it goes into the
			// intent.
			finance.setUser((PiUser) AppSharedPreference.getInstance().getMyUser());
			intent.putExtra("picommon_pass_value",finance);
			// Request code 2 is used only when the context is an Activity; otherwise the detail
			// screen starts without returning a result.
			if(mContext instanceof Activity)
				((Activity)mContext).startActivityForResult(intent, 2);
			else
				mContext.startActivity(intent);
		}
		
	}
	
}
