package com.drarivex.android.util;

import com.drarivex.android.model.Finance;
import com.drarivex.android.model.UserFinance;
import com.pi.common.model.PiCommonInfo;

import java.util.ArrayList;
import java.util.List;

public class FinanceUtil {

	/**
	 * Keeps finances that have a position, in input order. A finance tied to a shop (non-zero shop
	 * id) is judged by the shop's coordinates, otherwise by its own. Both coordinates exactly 0
	 * counts as having no position.
	 */
	public static List<Finance> getLocationFinances(List<Finance> finances) {
		List<Finance> locationFinances = new ArrayList<Finance>();
		for (Finance finance : finances) {
			if (finance.getShop() != null && finance.getShop().getShopId() != 0) {
				if (finance.getShop().getShopLat() == 0D && finance.getShop().getShopLon() == 0D)
					continue;
				locationFinances.add(finance);
			} else {
				if (finance.getLat() == 0D && finance.getLon() == 0D)
					continue;
				locationFinances.add(finance);
			}
		}
		return locationFinances;
	}

	/**
	 * Entries whose user id is 9 are skipped. A finance tied to a shop is always dropped here. Any
	 * other entry is kept unless both its coordinates are 0. Takes PiCommonInfo items, or the old
	 * UserFinance pairs.
	 */
	public static <T> List<T> getLocationUserFinances(List<T> items) {
		List<T> locationFinances = new ArrayList<T>();
		for (T item : items) {
			PiCommonInfo piCommonInfo = item instanceof UserFinance ? ((UserFinance) item).getFinance() : (PiCommonInfo) item;
			long userId = item instanceof UserFinance ? ((UserFinance) item).getUser().getUserId() : piCommonInfo.getUser().getUserId();
			if (userId != 9) {
				if (piCommonInfo instanceof Finance) {
					Finance finance = (Finance) piCommonInfo;
					if (finance.getShop() != null && finance.getShop().getShopId() != 0) {
						continue;
					}
				}
				if (piCommonInfo.getLat() == 0D && piCommonInfo.getLon() == 0D)
					continue;
				locationFinances.add(item);
			}
		}

		return locationFinances;
	}
}
