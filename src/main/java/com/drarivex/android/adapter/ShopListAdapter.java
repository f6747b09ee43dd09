/*
 * Binds Shop entries into list rows that show a name, address, category icon and the distance from
 * a stored location held in lat1 and lon1. Shops flagged as from local get shop_text_color for
 * their name, and others get black_end. setMyLocation only replaces the stored coordinates; rows
 * show the new distance when they next bind, for instance after notifyDataSetChanged.
 */
package com.drarivex.android.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivex.android.R;
import com.drarivex.android.model.FinanceCategory;
import com.drarivex.android.util.DistanceUtil;
import com.drarivex.android.util.ImageManageUtilOld;
import com.drarivex.android.model.Shop;

import java.util.List;

public class ShopListAdapter extends BaseAdapter {

	private Context context;

	private Double lat1;

	private Double lon1;

	private List<Shop> shopList;

	private LayoutInflater mLayoutInflater;

	public ShopListAdapter(Context context, List<Shop> shopList, Double lat1,
			Double lon1) {
		super();
		this.context = context;
		this.shopList = shopList;
		this.lat1 = lat1;
		this.lon1 = lon1;
		mLayoutInflater = LayoutInflater.from(context);
	}

	public void setMyLocation(double myLat, double myLon) {
		lat1 = myLat;
		lon1 = myLon;
	}

	@Override
	public int getCount() {
		return shopList.size();
	}

	@Override
	public Object getItem(int position) {
		return shopList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the shop's own id rather than the position.
		return shopList.get(position).getShopId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// This fresh holder is filled only when a row is inflated; a recycled row swaps it for the
		// holder stored in its tag.
		ViewHolder holder = new ViewHolder();
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.list_item_shop, null);

			holder.tvShopName = (TextView) convertView
					.findViewById(R.id.tv_venue_name);
			holder.tvShopAdress = (TextView) convertView
					.findViewById(R.id.tv_venue_addr);
			holder.ivFinanceCategory = (ImageView) convertView
					.findViewById(R.id.iv_category_icon);
			holder.tvDistance = (TextView) convertView
					.findViewById(R.id.tv_dist);
			holder.llShopContainer = convertView.findViewById(R.id.ll_shop_container);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Shop shop = shopList.get(position);
		holder.tvShopName.setText(shop.getShopName());
		// The colour is set on both branches so a recycled row never keeps the previous shop's
		// colour.
		if (shop.isFromLocal()) {
			holder.tvShopName.setTextColor(context.getResources().getColor(
					R.color.shop_text_color));
		} else {
			holder.tvShopName.setTextColor(context.getResources().getColor(
					R.color.black_end));
		}

		holder.tvShopAdress.setText(shop.getShopAddress());
		// A coordinate of exactly zero counts as unknown. The distance stays blank unless both
		// shop coordinates and both stored ones are non-zero, so a shop at latitude 0 shows no
		// distance.
		if (shop.getShopLat() != 0d
				&& shop.getShopLon() != 0d) {
			if(lat1 == 0d || lon1 == 0d) {
				holder.tvDistance.setText("");
			} else {
				String dis = DistanceUtil.getDistanceString(lat1, lon1,
						shop.getShopLat(), shop.getShopLon()); 
				holder.tvDistance.setText(dis);
			}
		} else {
			holder.tvDistance.setText("");
		}

		// The icon comes from the first finance category id in the shop's category list, which is
		// then mapped to a drawable.
		Drawable bm = ImageManageUtilOld
				.getFinanceCategoryID(FinanceCategory
						.getFirstFinanceCategoryId(shop
								.getFinanceCategoryList()));
		holder.ivFinanceCategory.setImageDrawable(bm);
		return convertView;
	}

	private class ViewHolder {
		TextView tvShopName;
		TextView tvShopAdress;
		ImageView ivFinanceCategory;
		TextView tvDistance;
		View llShopContainer;

	}

}
