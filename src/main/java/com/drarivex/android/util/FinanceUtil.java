package com.drarivex.android.util;

import com.drarivex.android.model.Finance;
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
	 * other entry is kept unless both its coordinates are 0.
	 */
	public static List<PiCommonInfo> getLocationUserFinances(List<PiCommonInfo> piCommonInfos) {
		List<PiCommonInfo> locationFinances = new ArrayList<PiCommonInfo>();
		for (PiCommonInfo piCommonInfo : piCommonInfos) {
			if (piCommonInfo.getUser().getUserId() != 9) {
				if (piCommonInfo instanceof Finance) {
					Finance finance = (Finance) piCommonInfo;
					if (finance.getShop() != null && finance.getShop().getShopId() != 0) {
						continue;
					}
					if (finance.getLat() == 0D && finance.getLon() == 0D) {
						if (finance.getLat() == 0D && finance.getLon() == 0D)
							continue;
						locationFinances.add(piCommonInfo);
						continue;
					}

				} else if (piCommonInfo.getLat() == 0D && piCommonInfo.getLon() == 0D)
					continue;
				locationFinances.add(piCommonInfo);
			}
		}

		return locationFinances;
	}
}
