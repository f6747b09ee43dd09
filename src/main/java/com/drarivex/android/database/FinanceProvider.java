/*
 * Stores and reads finance records in the finance table. Most single-row and list reads left-join
 * the shop table so each Finance can carry its shop. Reads go through _applyCursor and writes
 * through applyContentValues, and both keep amounts as whole cents in the database and as units in
 * Finance. Two columns drive the lists: getCreateList returns rows whose finance_id is 0, and
 * getUpdateList returns rows with a positive update_bit mask. getUpdateBit builds that mask and
 * noUpdataeBitForFinance uses it. Sum queries divide the stored cents back into units.
 */
package com.drarivex.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.drarivex.android.model.Finance;
import com.drarivex.android.model.FinanceCategory;
import com.drarivex.android.model.Shop;
import com.drarivex.android.util.BitUtil;
import com.drarivex.android.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FinanceProvider {

	private GetcaiDbHelper mDbHelper;

	public FinanceProvider(GetcaiDbHelper dbHelper) {
		mDbHelper = dbHelper;
	}

	/**
	 * The join brings in the shop table's _id as well, so finance._id is aliased f_id and
	 * _applyCursor reads f_id first. Returns null when no row has this _id.
	 */
	public Finance queryFinance(int _id) {
		Finance finance = null;
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		String sql = "select f._id as f_id,* from  finance f left join shop s  on f.shop_id=s._id  where f._id="
				+ Integer.toString(_id);
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			finance = _applyCursor(c);
		}
		c.close();
		return finance;
	}

	/**
	 * Matches on finance_id, not on the local _id. If several rows share the value, the last row
	 * read is returned, and null if none match.
	 */
	public Finance queryFinanceForFinancId(int finaceId) {
		Finance finance = null;
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		String sql = "select f._id as f_id,* from  finance f left join shop s  on f.shop_id=s._id  where finance_id="
				+ Integer.toString(finaceId);
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			finance = _applyCursor(c);
		}
		c.close();
		return finance;
	}

	/**
	 * The aggregate yields a single row, so the ordering clause has no effect on the result.
	 */
	public long getMaxTimestamp() {
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		long timestamp = 0;
		Cursor c = db.query("finance",
				new String[] { "max(last_timestamp)" }, null, null, null, null,
				"finance_time desc ", null);
		while (c.moveToNext()) {
			timestamp = c.getLong(0);
		}
		c.close();
		return timestamp;
	}

	/**
	 * 查询该几种类中的收入或者支出
	 * 
	 * @param categoryId
	 *            收入或支出类型编号
	 * @param start
	 *            查询开始时间
	 * @param end
	 *            查询结束时间
	 * @param limit
	 *            记录数量
	 * @param offset
	 *            偏移量
	 * @return 获取数据
	 */

	public List<Finance> queryFinanceByCategoryId(int categoryId, Date start,
			Date end, int limit, int offset) {
		// Both time bounds are inclusive and given in milliseconds, so start and end must not be
		// null. SQLite's "limit a,b" takes the offset first, so limit 20 with offset 40 returns
		// the 41st to 60th newest matching rows.
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		List<Finance> result = new ArrayList<Finance>();
		String sql = "select f._id as f_id,* from  finance f left join shop s  on f.shop_id=s._id where f."
				+ "finance_category_id"
				+ "= "
				+ Integer.toString(categoryId)
				+ " and f."
				+ "finance_time"
				+ " >= "
				+ start.getTime()
				+ " and f."
				+ "finance_time"
				+ " <= "
				+ end.getTime()
				+ "  ORDER BY  f.finance_time DESC limit "
				+ Integer.toString(offset) + "," + Integer.toString(limit);
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			Finance finance = this._applyCursor(c);
			result.add(finance);
		}
		c.close();
		return result;
	}

	/**
	 * 分页查询交易数据
	 * 
	 * @param limit
	 *            记录数量
	 * @param offset
	 *            偏移量
	 * @return 获取数据
	 */

	public List<Finance> _queryFinances(int limit, int offset) {
		// Pages through all records, newest finance_time first. For example, limit 10 with offset
		// 0 returns the ten most recent records.
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		List<Finance> result = new ArrayList<Finance>();
		String sql = "select f._id as f_id,* from  finance f left join shop s  on f.shop_id=s._id   ORDER BY  f.finance_time DESC limit "
				+ Integer.toString(offset) + "," + Integer.toString(limit);
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			Finance finance = this._applyCursor(c);
			result.add(finance);
		}
		c.close();
		return result;
	}

	/**
	 * Rows with finance_id 0, newest first. The shop table is not joined here, so results carry no
	 * shop name or coordinates.
	 */
	public List<Finance> getCreateList() {
		List<Finance> createList = new ArrayList<Finance>();
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor c = db.query("finance",
				GetcaiDbHelper.FinanceColumns.ALL_COLUMNS, "finance_id = ?",
				new String[] { "0" }, null, null, "finance_time desc ");
		while (c.moveToNext()) {
			createList.add(this._applyCursor(c));
		}
		c.close();
		return createList;
	}

	/**
	 * Returns rows that have change flags pending and a positive finance_id. The result has no
	 * ordering.
	 */
	public List<Finance> getUpdateList() {
		List<Finance> updateList = new ArrayList<Finance>();
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor c = db.query("finance",
				GetcaiDbHelper.FinanceColumns.ALL_COLUMNS,
				"update_bit > ? and finance_id> ?",
				new String[] { "0", "0" }, null, null, null);
		while (c.moveToNext()) {
			updateList.add(this._applyCursor(c));
		}
		c.close();
		return updateList;
	}

	public void insertFinance(Finance finance) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		// applyContentValues leaves out shop_id when there is no shop, so the inserted row takes
		// that column's default.
		applyContentValues(finance, cv);
		db.insert("finance", null, cv);
	}

	public void insertFinance(List<Finance> finances) {
		ContentValues cv = null;
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// The loop runs inside one transaction so the batch commits together.
		// setTransactionSuccessful must run before endTransaction, or every insert in the batch is
		// rolled back.
		db.beginTransaction();
		for (Finance finance : finances) {
			cv = new ContentValues();
			applyContentValues(finance, cv);
			db.insert("finance", null, cv);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Removes every row of the finance table. Nothing outside that table is changed.
	 */
	public void deleteAll() {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.delete("finance", null, null);
	}

	/**
	 * Writes only the two counters of the row with this local _id. The mask and every other column
	 * stay as they are.
	 */
	public void updateEmotionAndComment(int id, int emotionCnt, int commentCnt) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("comment_cnt", commentCnt);
		cv.put("emotion_cnt", emotionCnt);
		db.update("finance", cv, "_id=" + Integer.toString(id), null);
	}

	/**
	 * Only finance_id and the photo are written. Each photo keeps its first comma-separated part
	 * and appends ",1", so "p,0;q,0" becomes "p,1;q,1" and "p" becomes "p,1".
	 */
	public void updateFinanceId(Finance finance) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("finance_id", finance.getFinanceId());
		if (!StringUtil.IsEmpty(finance.getFinancePhoto())) {
			String photos = "";
			for (String photo : finance.getFinancePhoto().split(";"))
				photos += photo.split(",")[0] + ",1;";
			// The substring drops the trailing ';' that the loop leaves after the last photo.
			cv.put("finance_photo", photos.substring(0, photos.length() - 1));
		}
		db.update("finance", cv, "_id=" + Integer.toString(finance.getId()),
				null);
	}

	/**
	 * When updateBit is true, the stored row is read first so the mask combines its existing flags
	 * with the fields that differ now. When it is false, the mask already on the object is written
	 * unchanged. The database returned on the first line is not used.
	 */
	public void updateFinance(Finance finance, Boolean updateBit) {
		mDbHelper.getWritableDatabase();
		if (updateBit) {
			// 没有更新数据库，直接查询数据库
			Finance oldFinance = this.queryFinance(finance.getId());

			finance.setUpdateBit(this.getUpdateBit(finance, oldFinance));
		}
		this.update(finance);
	}

	/**
	 * Overwrites every column of the row with this local _id, after logging the amount and both
	 * ids.
	 */
	public void update(Finance finance) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		applyContentValues(finance, cv);
		Log.d(this.toString(), Double.toString(finance.getFinanceAmt()));
		Log.d(this.toString(), Integer.toString(finance.getFinanceId()));
		Log.d(this.toString(), Integer.toString(finance.getId()));
		db.update("finance", cv, "_id=" + Integer.toString(finance.getId()),
				null);
	}

	/**
	 * Loads the stored row by finance_id. If that row has pending flags, the method copies the
	 * flagged fields back into the incoming object so local edits win over it. Nothing is written
	 * to the database here. A row with this finance_id must exist, because oldFinance is used
	 * without a null check.
	 */
	public void noUpdataeBitForFinance(Finance finance) {
		Finance oldFinance = this.queryFinanceForFinancId(finance
				.getFinanceId());
		int bit = oldFinance.getUpdateBit();

		// 本地尚未同步的修改字段保留旧值
		if (bit != 0) {
			finance.setUpdateBit(bit);

			// The indexes checked here match the ones in getUpdateBit: 0 category, 1 amount, 2
			// shop, 3 note, 4 shared, 5 cm_id, 6 photo.
			if (BitUtil.exist(bit, 1)) {
				finance.setFinanceAmt(oldFinance
						.getFinanceAmt());
			}

			if (BitUtil.exist(bit, 0)) {
				finance.setFinanceCategoryId(oldFinance
						.getFinanceCategoryId());
			}

			if (BitUtil.exist(bit, 3)) {
				finance.setFinanceNote((oldFinance.getFinanceNote()));
			}

			if (BitUtil.exist(bit, 6)) {
				finance.setFinancePhoto((oldFinance.getFinancePhoto()));
			}

			if (BitUtil.exist(bit, 5)) {
				finance.setCmId((oldFinance.getCmId()));
			}
			if (BitUtil.exist(bit, 4)) {
				finance.setShared(oldFinance.getShared());
			}

			if (BitUtil.exist(bit, 2)) {
				finance.setShop((oldFinance.getShop()));
			}
		}
	}

	/**
	 * Starts from the stored mask and, for each differing field, adds that field's value only when
	 * BitUtil.exist reports its index unset. The index/value pairs are category 0/2, amount 1/4,
	 * shop 2/8, note 3/16, shared 4/32, cm_id 5/64 and photo 6/128. For example, with a stored
	 * mask of 4 and changed amount and note, the result is 4+16=20. When there is no stored row,
	 * the result is 0.
	 */
	private int getUpdateBit(Finance newFinance, Finance oldFinance) {
		int bit = 0;
		if (oldFinance == null) {
			bit = 0;
		} else {
			// 每个修改过的字段对应一个标记位
			bit = oldFinance.getUpdateBit();
			if (newFinance.getFinanceCategoryId() != oldFinance
					.getFinanceCategoryId()) {
				if (!BitUtil.exist(bit, 0)) {
					bit += 2;
				}
				Log.e(this.toString(), "FINANCE_CATEGORY_ID 修改");
			}

			// Amounts are compared as exact doubles.
			if (newFinance.getFinanceAmt() != oldFinance.getFinanceAmt()) {
				if (!BitUtil.exist(bit, 1)) {
					bit += 4;
				}
				Log.e(this.toString(), "FINANCE_AMT 修改");
			}

			if (newFinance.getCmId() != oldFinance.getCmId()) {
				if (!BitUtil.exist(bit, 5)) {
					bit += 64;
				}
				Log.e(this.toString(), "IS_AMT_HIDDEN 修改");
			}
			if (newFinance.getShared() != oldFinance.getShared()) {
				if (!BitUtil.exist(bit, 4)) {
					bit += 32;
				}
				Log.e(this.toString(), "IS_SHARED 修改");
			}
			// A missing shop counts as id 0, so going from shop 7 to no shop compares 7 with 0 and
			// adds the shop value.
			int newShopId = newFinance.getShop() == null ? 0 : newFinance
					.getShop().getShopId();
			int oldShopId = oldFinance.getShop() == null ? 0 : oldFinance
					.getShop().getShopId();
			if (newShopId != oldShopId) {
				if (!BitUtil.exist(bit, 2)) {
					bit += 8;
				}
				Log.e(this.toString(), "SHOP_ID 修改");
			}
			// Two empty photo values count as unchanged. One empty and one not, or two unequal
			// strings, count as an edit.
			boolean isEdit = false;
			if (StringUtil.IsEmpty(oldFinance.getFinancePhoto())) {
				if (!StringUtil.IsEmpty(newFinance.getFinancePhoto())) {
					isEdit = true;
				}
			} else {
				if (StringUtil.IsEmpty(newFinance.getFinancePhoto())) {
					isEdit = true;
				} else {
					if (!newFinance.getFinancePhoto().equals(
							oldFinance.getFinancePhoto())) {
						isEdit = true;
					}
				}
			}
			if (isEdit) {
				if (!BitUtil.exist(bit, 6)) {
					bit += 128;
				}
				Log.e(this.toString(), "FINANCE_PHOTO_URL 修改");
			}
			// The flag is reset so the photo result cannot carry over into the note check.
			isEdit = false;
			if (StringUtil.IsEmpty(oldFinance.getFinanceNote())) {
				if (!StringUtil.IsEmpty(newFinance.getFinanceNote())) {
					isEdit = true;
				}
			} else {
				if (StringUtil.IsEmpty(newFinance.getFinanceNote())) {
					isEdit = true;
				} else if (!newFinance.getFinanceNote().equals(
						oldFinance.getFinanceNote())) {
					isEdit = true;
				}
			}
			if (isEdit) {
				if (!BitUtil.exist(bit, 3)) {
					bit += 16;
				}
				Log.e(this.toString(), "FINANCE_NOTE 修改");
			}
			Log.e(this.toString(), Integer.toString(bit));
		}

		return bit;
	}

	/**
	 * Prefers the f_id alias so that joined queries do not take the shop's _id. Plain finance
	 * queries fall back to _id. Any column missing from the cursor leaves that field at its
	 * default.
	 */
	private Finance _applyCursor(Cursor c) {
		Finance finance = new Finance();
		int columnIndex = c.getColumnIndex("f_id");
		columnIndex = c.getColumnIndex("f_id");
		if (columnIndex != -1) {
			finance.setId(c.getInt(columnIndex));
		} else {
			columnIndex = c.getColumnIndex("_id");
			if (columnIndex != -1) {
				finance.setId(c.getInt(columnIndex));
			}
		}

		columnIndex = c.getColumnIndex("finance_class");
		if (columnIndex != -1) {
			finance.setFinanceClass(c.getInt(columnIndex));
		}
		columnIndex = c.getColumnIndex("finance_category_id");
		if (columnIndex != -1) {
			finance.setFinanceCategoryId(c.getInt(columnIndex));
		}
		columnIndex = c.getColumnIndex("finance_time");
		if (columnIndex != -1) {
			finance.setFinanceTime(new Date(c.getLong(columnIndex)));
		}
		columnIndex = c.getColumnIndex("finance_amt");
		if (columnIndex != -1) {
			// Stored cents become units, so 1250 becomes 12.5.
			finance.setFinanceAmt(c.getInt(columnIndex) / 100.0);
		}
		columnIndex = c.getColumnIndex("shop_id");
		Shop shop = new Shop();
		if (columnIndex != -1) {
			shop.setShopId(c.getInt(columnIndex));
		}
		columnIndex = c.getColumnIndex("shop_lat");
		if (columnIndex != -1) {
			shop.setShopLat(c.getDouble(columnIndex));
		}
		columnIndex = c.getColumnIndex("shop_lon");
		if (columnIndex != -1) {
			shop.setShopLon(c.getDouble(columnIndex));
		}
		columnIndex = c.getColumnIndex("shop_name");
		if (columnIndex != -1) {
			shop.setShopName(c.getString(columnIndex));
		}
		// A shop is attached only when its id is nonzero. Otherwise the Finance gets a null shop,
		// even if a name or coordinates were read.
		if (shop != null && shop.getShopId() != 0)
			finance.setShop(shop);
		else
			finance.setShop(null);
		columnIndex = c.getColumnIndex("finance_lon");
		if (columnIndex != -1) {
			finance.setFinanceLon(c.getDouble(columnIndex));
		}
		columnIndex = c.getColumnIndex("finance_lat");
		if (columnIndex != -1) {
			finance.setFinanceLat(c.getDouble(columnIndex));
		}
		columnIndex = c.getColumnIndex("finance_note");
		if (columnIndex != -1) {
			finance.setFinanceNote(c.getString(columnIndex));
		}
		columnIndex = c.getColumnIndex("shared");
		if (columnIndex != -1) {
			finance.setShared((c.getInt(columnIndex)));
		}
		columnIndex = c.getColumnIndex("cm_id");
		if (columnIndex != -1) {
			finance.setCmId(c.getInt(columnIndex));
		}
		columnIndex = c.getColumnIndex("finance_photo");
		if (columnIndex != -1) {
			finance.setFinancePhoto(c.getString(columnIndex));
		}
		columnIndex = c.getColumnIndex("finance_id");
		if (columnIndex != -1) {
			finance.setFinanceId(c.getInt(columnIndex));
		}
		columnIndex = c.getColumnIndex("update_bit");
		if (columnIndex != -1) {
			finance.setUpdateBit(c.getInt(columnIndex));
		}
		columnIndex = c.getColumnIndex("last_timestamp");
		if (columnIndex != -1) {
			finance.setLastTimestamp(c.getLong(columnIndex));
		}
		columnIndex = c.getColumnIndex("comment_cnt");
		if (columnIndex != -1) {
			finance.setCommentCnt(c.getInt(columnIndex));
		}
		columnIndex = c.getColumnIndex("emotion_cnt");
		if (columnIndex != -1) {
			finance.setEmotionCnt(c.getInt(columnIndex));
		}
		// A record counts as uploaded only when it has no pending flags and a nonzero finance_id.
		if (finance.getUpdateBit() == 0 && finance.getFinanceId() != 0)
			finance.setUpload(true);
		else
			finance.setUpload(false);

		return finance;
	}

	/**
	 * The amount is rounded to the nearest whole cent, so 12.5 is stored as 1250.
	 */
	private void applyContentValues(Finance finance, ContentValues cv) {
		cv.put("finance_class", finance.getFinanceClass());
		cv.put("finance_category_id", finance.getFinanceCategoryId());
		cv.put("finance_time", finance.getFinanceTime().getTime());
		cv.put("finance_amt", (int) Math.round(finance.getFinanceAmt() * 100));
		// With no shop, shop_id is left out, so an update keeps the shop_id already stored rather
		// than clearing it.
		if (finance.getShop() != null && finance.getShop().getShopId() != 0) {
			cv.put("shop_id", finance.getShop().getShopId());
		}
		cv.put("finance_lon", finance.getFinanceLon());
		cv.put("finance_lat", finance.getFinanceLat());
		cv.put("finance_note", finance.getFinanceNote());
		cv.put("shared", finance.getShared());
		cv.put("cm_id", finance.getCmId());
		cv.put("finance_photo", finance.getFinancePhoto());
		cv.put("finance_id", finance.getFinanceId());
		cv.put("update_bit", finance.getUpdateBit());
		cv.put("last_timestamp", finance.getLastTimestamp());
		cv.put("update_bit", finance.getUpdateBit());
		cv.put("comment_cnt", finance.getCommentCnt());
		cv.put("emotion_cnt", finance.getEmotionCnt());
	}

	/**
	 * Returns true only when exactly one row has this finance_id. Zero rows or duplicates both
	 * give false.
	 */
	public boolean existFinance(int financeId) {
		boolean result = false;
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor c = db.rawQuery("select count(*) from finance where "
				+ "finance_id" + "=" + String.valueOf(financeId),
				null);
		if (c.moveToNext()) {
			result = (c.getInt(0) == 1);
		}
		c.close();
		return result;
	}

	/**
	 * Same rule by exact finance_time: true only for exactly one row at that millisecond.
	 */
	public boolean existFinance(long financeTime) {
		boolean result = false;
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor c = db.rawQuery("select count(*) from finance where "
				+ "finance_time" + "=" + String.valueOf(financeTime),
				null);
		if (c.moveToNext()) {
			result = (c.getInt(0) == 1);
		}
		c.close();
		return result;
	}

	/**
	 * Counts all rows in the finance table, whatever their class or sync state.
	 */
	public int countFinance() {
		int result = 0;
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor c = db.rawQuery("select count(*) from " + "finance", null);
		if (c.moveToNext()) {
			result = c.getInt(0);
		}
		c.close();
		return result;
	}

	/**
	 * 获取范围内的交易总额
	 * 
	 * @param financeClass
	 *            数据分类
	 * @param start
	 *            开始时间
	 * @param end
	 *            结束时间
	 * @return 总额
	 */
	public double sumFinance(int financeClass, Date start, Date end) {
		double result = 0.0;
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		// The fixed " 1=1 " lets each optional bound start with AND. A null start or end leaves
		// that side open, and both null sums all rows of the class. The result is divided from cents
		// back to units.
		StringBuilder query = new StringBuilder();
		StringBuilder where = new StringBuilder();
		where.append(" 1=1 ");
		where.append(" AND finance_class=? ");
		if (start != null) {
			where.append(" AND ");
			where.append("finance_time" + ">=" + start.getTime());
		}
		if (end != null) {
			where.append(" AND ");
			where.append("finance_time" + "<=" + end.getTime());
		}
		query.append("select sum(").append("finance_amt")
				.append(") from ").append("finance");
		if (where.length() > 0) {
			query.append(" where ").append(where);
		}
		// The class is bound to the single ? placeholder. The time bounds are inlined as numbers.
		Cursor c = db.rawQuery(query.toString(), new String[] { Integer.toString(financeClass) });
		if (c.moveToNext()) {
			// The cents total is read as an int and then divided, so 123456 becomes 1234.56.
			result = (c.getInt(0) / 100.0);
		}
		c.close();
		return result;
	}

	/**
	 * 根据交易类别和起始时间，分组计算各支出类别的总和
	 * 
	 * @param start
	 *            开始时间
	 * @param end
	 *            结束时间
	 * @return 分组后的交易总账
	 */
	public List<FinanceCategory> sumOutgoingByFinanceCategory(Date start,
			Date end) {
		// Joins each record to its category, keeps only categories of class 0 and sums the amounts
		// per category id. Each sum is divided from cents into units, for example 5000 becomes
		// 50.0. A null bound leaves that side of the range open. The list is sorted using
		// FinanceCategory's natural ordering.
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		List<FinanceCategory> result = new ArrayList<FinanceCategory>();
		StringBuilder query = new StringBuilder();
		StringBuilder where = new StringBuilder();
		query.append(
				"select  f.finance_category_id as finance_category_id,")
				.append("c." + "finance_category_name")
				.append(" as " + "finance_category_name")
				.append(",")
				.append("sum(f." + "finance_amt" + ") as "
						+ "finance_amt" + " ")
				.append("  from finance f ,finance_category c  ");
				
		if (start != null) {
			where.append(" AND ");
			where.append("finance_time" + ">=" + start.getTime());
		}
		if (end != null) {
			where.append(" AND ");
			where.append("finance_time" + "<=" + end.getTime());
		}
		// The optional time fragments start with AND because they follow the fixed join and class
		// conditions.
		query.append(" where f.").append("finance_category_id")
				.append("=").append("c.").append("_id")
				.append(" and ").append("c.")
				.append("finance_class").append("=")
				.append(0).append(" ").append(where)
				.append(" group by ")
				.append("finance_category_id");
		Cursor c = db.rawQuery(query.toString(), null);
		Log.e(this.toString(),query.toString());
		while (c.moveToNext()) {
			FinanceCategory financeCategory = new FinanceCategory();
			int columnIndex = c
					.getColumnIndex("finance_category_name");
			if (columnIndex != -1) {
				financeCategory.setFinanceCategoryName(c
						.getString(columnIndex));
			}
			columnIndex = c.getColumnIndex("finance_amt");
			if (columnIndex != -1) {
				financeCategory.setSumAmt(c.getDouble(columnIndex) / 100);
			}
			columnIndex = c
					.getColumnIndex("finance_category_id");
			if (columnIndex != -1) {
				financeCategory.setFinanceTypeId(c.getInt(columnIndex));
			}
			result.add(financeCategory);
		}
		c.close();
		Collections.sort(result);
		return result;
	}

	/**
	 * 获取指定时间段内的交易内容
	 * 
	 * @param start
	 *            开始时间
	 * @param end
	 *            结束时间
	 * @return 时间段内的交易内容
	 */

	public List<Finance> getFinancesOfTimeSlot(Date start, Date end) {
		// Both bounds are inclusive and must not be null. Rows come back newest first.
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		String sql = "select f._id as f_id,* from  finance f left join shop s  on f.shop_id=s._id  where "
				+ "finance_time"
				+ ">="
				+ Long.toString(start.getTime())
				+ " and "
				+ "finance_time"
				+ "<="
				+ Long.toString(end.getTime())
				+ "  ORDER BY  f.finance_time DESC ";
		Cursor c = db.rawQuery(sql, null);
		List<Finance> finances = new ArrayList<Finance>();
		while (c.moveToNext()) {
			Finance result = this._applyCursor(c);
			finances.add(result);
		}
		c.close();
		return finances;
	}

	/**
	 * 查询某个时间段前，是否有数据
	 * 
	 * @param end
	 *            结束时间
	 * @return 记录的个数
	 */

	public int extistByTheTime(Date end) {
		int result = 0;
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor c = db.query("finance",
				new String[] { "count(_id) as count" },
				"finance_time<?",
				new String[] { Long.toString(end.getTime()) }, null, null, null);
		if (c.moveToNext()) {
			int columnIndex = c.getColumnIndex("count");
			if (columnIndex != -1) {
				result = c.getInt(columnIndex);
			}
		}
		c.close();
		return result;
	}

	/**
	 * 获取收入与支出的总账
	 * 
	 * @param start
	 *            开始时间
	 * @param end
	 *            结束时间
	 * @return 收入与支出的总账
	 */

	public Map<Integer, Double> getPayIncome(Date start, Date end) {
		// Groups the summed amounts by the category's class. A class with no records in the range
		// gets no key in the map. Null bounds leave that side open.
		Map<Integer, Double> result = new HashMap<Integer, Double>();
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		StringBuffer query = new StringBuffer();
		StringBuffer where = new StringBuffer();
		query.append(
				" select c." + "finance_class" + " as "
						+ "finance_class").append(", ")
				.append("sum(f." + "finance_amt" + ") as  "
						+ "finance_amt")
				.append(" from ")
				.append("finance" + " f ,"
						+ "finance_category" + " c   ");
		if (start != null) {
			where.append(" AND ");
			where.append("finance_time" + ">=" + start.getTime());
		}
		if (end != null) {
			where.append(" AND ");
			where.append("finance_time" + "<=" + end.getTime());
		}
		query.append(" where ").append("f.")
				.append("finance_category_id")
				.append("=c." + "_id").append(" ")
				.append(where).append(" group by ").append("c.")
				.append("finance_class");
		Cursor c = db.rawQuery(query.toString(), null);
		while (c.moveToNext()) {
			int columnIndex = c
					.getColumnIndex("finance_class");
			int financeClass = c.getInt(columnIndex);
			columnIndex = c.getColumnIndex("finance_amt");
			// Each grouped total in cents is divided into units, so 2550 becomes 25.5.
			double financeAmt = c.getInt(columnIndex) / 100.0;
			result.put(financeClass, financeAmt);
		}
		c.close();
		return result;
	}
}
