/*
 * Represents one income or outgoing record. It keeps amount, category, class, counters and an
 * optional shop itself, and stores time, place, note, photo, id and cm type in the inherited
 * PiCommonInfo fields through wrapper accessors. format builds it from a flat JSON object, reading
 * each key only when it is present and not null. A Shop is attached only when shop_id is present
 * and nonzero. hasLocation falls back to the shop's coordinates, so a record without coordinates
 * of its own can still be placed.
 */
package com.drarivex.android.model;

import com.drarivex.android.util.StringUtil;
import com.pi.common.PiCommonSetting;
import com.pi.common.model.PiCommonInfo;
import com.pi.common.model.PiUser;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Finance extends PiCommonInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** finance_class: 0 outgoing, 1 incoming. */
	public enum FinanceClass {
		OUTGOING(0), INCOMING(1);

		private final int classId;

		FinanceClass(int classId) {
			this.classId = classId;
		}

		public int getClassId() {
			return classId;
		}
	}

	public int getEmotionType() {
		return mEmotionType;
	}

	public void setEmotionType(int emotionType) {
		this.mEmotionType = emotionType;
	}

	private int mFinanceClass;
	private int mFinanceCategoryId;
	private double mFinanceAmt;
	private int mShared;
	private int mUpdateBit;
	private int mEmotionCnt;
	private int mNetCommentCnt;
	private int mNetEmotionCnt;
	/**
	 * The value -1 remains when no emotion_type was read; format overwrites it only when the key
	 * is present.
	 */
	private int mEmotionType = -1;
	
	public int getFinanceClass() {
		return mFinanceClass;
	}

	public void setFinanceClass(int financeClass) {
		this.mFinanceClass = financeClass;
	}

	public int getFinanceCategoryId() {
		return mFinanceCategoryId;
	}

	public void setFinanceCategoryId(int financeCategoryId) {
		this.mFinanceCategoryId = financeCategoryId;
	}

	/**
	 * This and the following finance-named accessors just forward to the inherited fields, so both
	 * names read the same value.
	 */
	public Date getFinanceTime() {
		return getTime();
	}

	public void setFinanceTime(Date financeTime) {
		setTime(financeTime);
	}

	public double getFinanceAmt() {
		return mFinanceAmt;
	}

	public void setFinanceAmt(double financeAmt) {
		this.mFinanceAmt = financeAmt;
	}

	public double getFinanceLon() {
		return getLon();
	}

	public void setFinanceLon(double financeLon) {
		setLon(financeLon);
	}

	public double getFinanceLat() {
		return getLat();
	}

	public void setFinanceLat(double financeLat) {
		setLat(financeLat);
	}

	public String getFinanceNote() {
		return getNote();
	}

	public void setFinanceNote(String financeNote) {
		setNote(financeNote);
	}

	public int getShared() {
		return mShared;
	}

	public void setShared(int shared) {
		this.mShared = shared;
	}

	public int getCmId() {
		return getCmType().get();
	}

	public void setCmId(int cmId) {
		// The number is turned into a cm type by PiCommonSetting.getCmType, and getCmId reads it
		// back through get().
		setCmType(PiCommonSetting.getCmType(cmId));
	}

	public String getFinancePhoto() {
		return getPicNameAll();
	}

	public void setFinancePhoto(String financePhoto) {
		setPicNameAll(financePhoto);
	}

	public int getFinanceId() {
		return getId();
	}

	public void setFinanceId(int financeId) {
		setId(financeId);
	}

	public int getUpdateBit() {
		return mUpdateBit;
	}

	public void setUpdateBit(int updateBit) {
		this.mUpdateBit = updateBit;
	}

	public long getLastTimestamp() {
		return mLastTimestamp;
	}

	public void setLastTimestamp(long lastTimestamp) {
		this.mLastTimestamp = lastTimestamp;
	}

	public int getEmotionCnt() {
		return mEmotionCnt;
	}

	public void setEmotionCnt(int emotionCnt) {
		this.mEmotionCnt = emotionCnt;
	}
	
	
	/**
	 * This never returns null: the first call on a shop-less record creates an empty Shop and
	 * keeps it, so mShop is set afterwards.
	 */
	public Shop getShop() {
		if (mShop == null)
			mShop = new Shop();
		return mShop;
	}

	public void setShop(Shop shop) {
		this.mShop = shop;
	}
	
	public int getNetCommentCnt() {
		return mNetCommentCnt;
	}

	public void setNetCommentCnt(int netCommentCnt) {
		this.mNetCommentCnt = netCommentCnt;
	}

	public int getNetEmotionCnt() {
		return mNetEmotionCnt;
	}

	public void setNetEmotionCnt(int netEmotionCnt) {
		this.mNetEmotionCnt = netEmotionCnt;
	}
	
	/** A record without coordinates of its own has the place of its shop. */
	@Override
	public boolean hasLocation() {
		// The field is read directly so that no empty shop gets created. For example, with no own
		// coordinates, hide_loc false and a shop at lat 31.2, the result is true; with hide_loc
		// true only super decides.
		return super.hasLocation() || (!getHideLoc() && mShop != null
				&& (mShop.getShopLat() != 0 || mShop.getShopLon() != 0));
	}

	public boolean isUpload() {
		return isUpload;
	}

	public void setUpload(boolean isUpload) {
		this.isUpload = isUpload;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public static Finance format(JSONObject obj) throws JSONException{
		Finance finance = new Finance();
		
		if(!obj.isNull("finance_amt"))
			finance.setFinanceAmt(obj.getDouble("finance_amt"));
		
		if(!obj.isNull("finance_category_id"))
			finance.setFinanceCategoryId(obj.getInt("finance_category_id"));
		
		if(!obj.isNull("finance_class"))
			finance.setFinanceClass(obj.getInt("finance_class"));
		
		if(!obj.isNull("finance_id"))
			finance.setFinanceId(obj.getInt("finance_id"));
		
		if(!obj.isNull("shared"))
			finance.setShared(obj.getInt("shared"));

		if(!obj.isNull("finance_lat"))
			finance.setFinanceLat(obj.getDouble("finance_lat"));
		
		if(!obj.isNull("finance_lon"))
			finance.setFinanceLon(obj.getDouble("finance_lon"));
		
		if(!obj.isNull("finance_note"))
			finance.setFinanceNote(obj.getString("finance_note"));
		
		if(!obj.isNull("is_new"))
			finance.setNew(obj.getInt("is_new") == 1 ? true : false);

		if(!obj.isNull("finance_photo")) {
			String photo = obj.getString("finance_photo");
			// An empty string skips the block, so the photo field stays unset.
			if (!StringUtil.IsEmpty(photo)) {
				String[] photos = photo.split(";");
				
				// each photo is stored as "path,1" and entries are joined by ';'
				String url = "";
				for (String s:photos) {
					url += s + ",1;";
				}
				// The substring drops the trailing ';'. For example, "a.jpg;b.jpg" becomes
				// "a.jpg,1;b.jpg,1;", which becomes "a.jpg,1;b.jpg,1".
				finance.setFinancePhoto(url.substring(0, url.length() - 1));
			}
		}
		
		if(!obj.isNull("comment_cnt"))
			finance.setCommentCnt(obj.getInt("comment_cnt"));
		
		Shop shop = null;
		// The shop coordinates, name and address below are read only when shop_id gives a Shop to
		// hold them.
		if(!obj.isNull("shop_id")){
			shop = new Shop();
			shop.setShopId(obj.getInt("shop_id"));
		}

		if(shop != null && !obj.isNull("shop_lat")) {
			shop.setShopLat(obj.getDouble("shop_lat"));
		}
		if(shop != null && !obj.isNull("shop_lon")){
			shop.setShopLon(obj.getDouble("shop_lon"));
		}
		if(shop != null && !obj.isNull("shop_name")){
			shop.setShopName(obj.getString("shop_name"));
		}
		if(shop != null && !obj.isNull("shop_address")) {
			shop.setShopAddress(obj.getString("shop_address"));
		}
		if(!obj.isNull("cm_id"))
			finance.setCmId(obj.getInt("cm_id"));
		
		if(!obj.isNull("finance_time")){
			// The value is epoch milliseconds, as new Date(long) expects.
			long fTime = obj.getLong("finance_time");
			finance.setFinanceTime(new Date(fTime));
		}
		
		if(!obj.isNull("last_timestamp"))
			finance.setLastTimestamp(obj.getLong("last_timestamp"));
		
		if(!obj.isNull("emotion_cnt"))
			finance.setEmotionCnt(obj.getInt("emotion_cnt"));
		
		if(!obj.isNull("emotion_type"))
			finance.setEmotionType(obj.getInt("emotion_type"));
		
		
		
		
		// A shop_id of 0, or none at all, leaves no shop, so a later getShop call creates an empty
		// one.
		if(shop != null && shop.getShopId() != 0){
			finance.setShop(shop);
		}else {
			finance.setShop(null);
		}

		// pi fields: the owner (flat), voice, hidden location and removal
		if (!obj.isNull("user_id"))
			finance.setUser(PiUser.format(obj));
		if (!obj.isNull("voice_name"))
			finance.setVoiceName(obj.getString("voice_name"));
		if (!obj.isNull("voice_length"))
			finance.setVoiceLength(obj.getInt("voice_length"));
		if (!obj.isNull("hide_loc"))
			finance.setHideLoc(isTrue(obj.getString("hide_loc")));
		if (!obj.isNull("removed"))
			finance.setRemoved(isTrue(obj.getString("removed")));
		
		return finance;
		
	}

	/** 1 or true (however the server writes it). */
	private static boolean isTrue(String value) {
		// The check is case-sensitive: "TRUE" or "yes" give false.
		return "1".equals(value) || "true".equals(value);
	}

	/**
	 * The last_timestamp is stored as received, with no conversion.
	 */
	private long mLastTimestamp;
	private Shop mShop;
	private boolean isUpload;
	private boolean isNew;
	
}
