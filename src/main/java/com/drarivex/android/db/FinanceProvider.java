/*
 * Reads and writes rows of the local finance table through a shared SQLiteOpenHelper, mapping them
 * to and from Finance objects and computing totals for reports. Most reads that return Finance
 * objects left-join the shop table, and every such read builds its objects in _applyCursor.
 * Inserts go through applyContentValues, while updates go through applyContentValuseForUpdate,
 * which writes only the columns that differ from the stored row. Amounts are kept as whole
 * hundredths in finance_amt and divided by 100 when read. Deletion is soft: a removed column plus
 * an update_bit flag word record which changes still need syncing, and a finance_id of 0 marks a
 * row with no server id yet.
 */
package com.drarivex.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drarivex.android.model.FinanceCategory;
import com.drarivex.android.model.YearlyReportHolder;
import com.drarivex.android.util.BitUtil;
import com.pi.common.PiCommonSetting;
import com.pi.common.location.PiLocation;
import com.drarivex.android.model.Finance;
import com.drarivex.android.model.Shop;
import com.drarivex.android.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Holds no state of its own beyond the helper, so every method opens its database handle from
 * mDbHelper on each call.
 */
public class FinanceProvider {

    /**
     * Source of every readable and writable database handle used here; the caller owns it and its
     * lifecycle.
     */
    private SQLiteOpenHelper mDbHelper;

    public FinanceProvider(SQLiteOpenHelper dbHelper) {
        mDbHelper = dbHelper;
    }

    /**
     * Looks a record up by its local _id and hides soft-deleted rows, returning null when nothing
     * matches. The f_id alias is needed because selecting * over the join yields both finance._id
     * and shop._id. If several rows came back, the loop would keep the last one.
     */
    public Finance queryFinance(long _id) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Finance result = null;
        String sql="select f._id as f_id,* from  finance f left join shop s  on f.shop_id=s._id   where (f.removed  is null or f.removed=0)  and f._id="+Long.toString(_id);
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            result = _applyCursor(cursor);
        }
        cursor.close();
        return result;
    }

    /**
     * Same join as queryFinance but without the removed filter, so update paths can still find a
     * row that was soft-deleted.
     */
    public Finance queryFinanceContainDelete(long _id) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Finance result = null;
        String sql="select f._id as f_id,* from  finance f left join shop s  on f.shop_id=s._id  where f._id="+Long.toString(_id);
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            result = _applyCursor(cursor);
        }
        cursor.close();
        return result;
    }
    /**
     * Looks a record up by its server-side finance_id rather than the local _id, skipping removed
     * rows, and returns null when nothing matches.
     */
    public Finance queryFinanceForFinancId(long finaceId){
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Finance result = null;
        String sql="select f._id as f_id,* from  finance f left join shop s  on f.shop_id=s._id    where (f.removed  is null or f.removed=0) and finance_id="+Long.toString(finaceId);
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            result = _applyCursor(cursor);
        }
        cursor.close();
        return result;
    }
    /**
     * Server-id lookup that also returns removed rows. noUpdataeBitForFinance relies on it to find
     * the local copy of a record that came from the server, whatever its deleted state.
     */
    public Finance queryFinanceForFinancIdContainDelete(long finaceId){
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Finance result = null;
        String sql="select f._id as f_id,* from  finance f left join shop s  on f.shop_id=s._id  where finance_id="+Long.toString(finaceId);
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            result = _applyCursor(cursor);
        }
        if(cursor!=null && !cursor.isClosed()){
            cursor.close();
        }
        return result;
    }

    /**
     * Returns the largest last_timestamp over all rows, removed ones included. An empty table
     * yields SQL NULL, which reads back as 0 here. The aggregate gives one row, so the ordering
     * clause does not change the result.
     */
    public long getMaxTimestamp() {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query("finance", new String[]{
                "max(last_timestamp)"
        }, null, null, null, null, "finance_time desc ", null);
        long timestamp = 0;
        while (cursor.moveToNext()) {
            timestamp = cursor.getLong(0);
        }
        cursor.close();
        return timestamp;
    }

    /**
     * Latest finance_time across every row, deleted ones too; an empty table gives 0.
     */
    public long getMaxFinanceTime() {
        long financeTime = 0;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query("finance", new String[]{
                "max(finance_time)"
        }, null, null, null, null, null);
        if (cursor.moveToNext()) {
            financeTime = cursor.getLong(0);
        }
        cursor.close();
        return financeTime;
    }

    /**
     * Earliest finance_time across every row, deleted ones too; an empty table gives 0.
     */
    public long getMinFinanceTime() {
        long financeTime = 0;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query("finance", new String[]{
                "min(finance_time)"
        }, null, null, null, null, null);
        if (cursor.moveToNext()) {
            financeTime = cursor.getLong(0);
        }
        cursor.close();
        return financeTime;
    }

    /**
     * Pages through one category's non-removed records between two inclusive times, newest first.
     * SQLite reads "limit a,b" as offset a and count b, so offset 20 and limit 10 return the 21st
     * to 30th newest rows. Both dates must be non-null because getTime is called on them.
     */
    public List<Finance> queryFinanceByCategoryId(int categoryId, Date start, Date end, int limit, int offset) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        List<Finance> result = new ArrayList<Finance>();
        String sql="select f._id as f_id,* from  finance f left join shop s  on f.shop_id=s._id where f.finance_category_id= "+Integer.toString(categoryId)+" and f.finance_time >= "+start.getTime()+" and f.finance_time <= "+end.getTime()+" and (f.removed  is null or f.removed=0)" +" " +
                " ORDER BY  f.finance_time DESC limit "+Integer.toString(offset)+","+Integer.toString(limit);
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            Finance finance = _applyCursor(cursor);
            result.add(finance);
        }
        cursor.close();
        return result;
    }

    /**
     * Pages, newest first, through non-removed records that can be placed on a map, meaning either
     * the record has its own non-zero coordinates or it points to a shop with non-zero
     * coordinates. A record whose latitude is 0 but whose longitude is not is left out by the
     * first test.
     */
    public List<Finance> _queryFinances(int limit, int offset) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        List<Finance> result = new ArrayList<Finance>();
        String sql="select f._id as f_id,* from  finance f left join shop s  on f.shop_id=s._id where  (f.removed  is null or f.removed=0)  and ( ( f.finance_lat!=0  and f.finance_lon!=0) or (f.shop_id!=0 and s.shop_lat!=0 and s.shop_lon!=0  ))" +" " +
                " ORDER BY  f.finance_time DESC limit "+Integer.toString(offset)+","+Integer.toString(limit);
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            Finance finance = _applyCursor(cursor);
            result.add(finance);
        }
        cursor.close();
        return result;
    }

    /**
     * True when any row, removed or not, has exactly this finance_time in milliseconds. Rows with
     * a different time in the same second do not count.
     */
    public boolean existFinance(long financeTime) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        boolean result = false;
         Cursor cursor = db.rawQuery("select count(*) from finance where finance_time="+ String.valueOf(financeTime), null);
        int _result = 0;
        if (cursor.moveToNext()) {
            _result= cursor.getInt(0);
        }
        cursor.close();
        result = _result > 0 ? true : false;
        return result;
    }

    /**
     * Collects records that have no server id yet (finance_id 0) in ascending _id order, which is
     * insertion order. Removed rows are not filtered out. The query reads only the finance table,
     * so _applyCursor finds no f_id column and falls back to _id.
     */
    public List<Finance> getCreateList() {
        List<Finance> createList = new ArrayList<Finance>();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query("finance", GetcaiDatabaseHelper.FinanceColumns.ALL_COLUMNS, "finance_id = ?", new String[]{"0"}, null, null, "_id asc ");
        while (cursor.moveToNext()) {
            createList.add(_applyCursor(cursor));
        }
        cursor.close();
        return createList;
    }

    /**
     * Collects records that already have a server id and carry at least one pending change flag.
     * These are the rows whose edits or deletions still need to be sent.
     */
    public List<Finance> getUpdateList() {
        List<Finance> updateList = new ArrayList<Finance>();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query("finance", GetcaiDatabaseHelper.FinanceColumns.ALL_COLUMNS, "update_bit > ? and finance_id> ?", new String[]{"0", "0"}, null, null, null);

        while (cursor.moveToNext()) {
            updateList.add(_applyCursor(cursor));
        }
        cursor.close();
        return updateList;
    }

    /**
     * True when any pending row, either without a server id or with update flags, has a non-empty
     * finance_photo. In SQL, comparing with null yields null, so the OR passes only through the
     * empty-string test, and rows whose photo is NULL are not counted.
     */
    public boolean upLoadFinanceContainImage(){
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        boolean result = false;
        String sql ="select  count(*) from finance where (finance_id=0 or update_bit!=0) and (finance_photo!=null or finance_photo!='')";
        Cursor cursor = db.rawQuery(sql, null);
        int _result = 0;
        if (cursor.moveToNext()) {
            _result = cursor.getInt(0);
        }
        cursor.close();
        result = _result > 0 ? true : false;
        return result;
    }

    /**
     * 统计指定时间内未删除账单的金额总和
     */
    public double sumFinance(int financeClass, Date start, Date end) {
        // The where clause always begins with the removed and class tests, so the optional date
        // bounds each add a leading AND. Either bound may be null to leave that side open.
        SQLiteDatabase database = mDbHelper.getReadableDatabase();
        StringBuilder query = new StringBuilder();
        StringBuilder where = new StringBuilder();
        where.append(" (removed is null or removed=0)");
        where.append(" AND finance_class=?");

        if (start != null) {
            where.append(" AND ");
            where.append("finance_time" + ">=" + start.getTime());
        }
        if (end != null) {
            where.append(" AND ");
            where.append("finance_time" + "<=" + end.getTime());
        }

        query.append("select sum(").append("finance_amt").append(") from ").append("finance");
        if (where.length() > 0) {
            query.append(" where  ").append(where);
        }
        // The class is bound as the single "?" argument, while the times are written straight into
        // the SQL text.
        Cursor cursor = database.rawQuery(query.toString(), new String[] { Integer.toString(financeClass) });
        // With no matching rows, sum() gives NULL and the result stays 0.0. Otherwise, stored
        // hundredths such as 1250 and 300 sum to 1550 and return 15.5.
        double result = 0.0;
        if (cursor.moveToNext()) {
            result = cursor.getInt(0) / 100.0;
        }
        cursor.close();
        return result;
    }

    /**
     * 按照财务分类统计指定时间内的支出情况
     */
    public List<FinanceCategory> sumOutgoingByFinanceCategory(Date start, Date end) {
        // Builds totals per spending category. The join keeps only records whose category has
        // finance_class 0, and each group row carries the category id, its name and the summed
        // hundredths.
        SQLiteDatabase database = mDbHelper.getReadableDatabase();
        List<FinanceCategory> result = new ArrayList<FinanceCategory>();
        StringBuilder query = new StringBuilder();
        StringBuilder where = new StringBuilder();

        query.append("select  f.finance_category_id as finance_category_id,c.finance_category_name as finance_category_name" +
                ",sum(f.finance_amt) as finance_amt   from finance f ,finance_category c  ");

        // These fragments go after the fixed join conditions below, which is why each one starts
        // with AND. A null date leaves that side of the range open.
        if (start != null) {
            where.append(" AND ");
            where.append("finance_time" + ">=" + start.getTime());
        }
        if (end != null) {
            where.append(" AND ");
            where.append("finance_time" + "<=" + end.getTime());
        }
        // Grouping by finance_category_id gives one FinanceCategory per category that has at least
        // one non-removed record in the range. Categories with nothing spent do not appear.
        query.append( " where f.finance_category_id").append("=c._id and c.finance_class=0 ").append( " and (f.removed  is null or f.removed=0) ")
                .append(where)
                .append(" group by ").append("finance_category_id");
        Cursor cursor = database.rawQuery(query.toString(), null);
        while (cursor.moveToNext()) {
            FinanceCategory financeCategory = new FinanceCategory();

            int columnIndex = cursor.getColumnIndex("finance_category_name");
            if(columnIndex!=-1){
                financeCategory.setFinanceCategoryName(cursor.getString(columnIndex));
            }
            columnIndex = cursor.getColumnIndex("finance_amt");
            if(columnIndex!=-1){
                // Converts the summed hundredths back to currency units, for example 4599 becomes
                // 45.99.
                financeCategory.setSumAmt(cursor.getDouble(columnIndex) / 100.0);
            }

            columnIndex= cursor.getColumnIndex("finance_category_id");
            if(columnIndex!=-1){
                financeCategory.setFinanceTypeId(cursor.getInt(columnIndex));
            }
            result.add(financeCategory);
        }
        cursor.close();
        // The order comes from FinanceCategory's own compareTo, not from the query.
        Collections.sort(result);
        return result;
    }

    /**
     * 根据指定时间查询账单
     */
    public List<Finance> getFinancesOfTimeSlot(Date start, Date end){
        // Lists non-removed records with times between start and end inclusive, newest first, with
        // shop data joined. Neither date may be null.
        SQLiteDatabase database = mDbHelper.getReadableDatabase();
        String sql="select f._id as f_id,* from  finance f left join shop s  on f.shop_id=s._id  where finance_time>="+ Long.toString(start.getTime())+" and finance_time<="+Long.toString(end.getTime())+" and (f.removed  is null or f.removed=0)   ORDER BY  f.finance_time DESC ";
        Cursor cursor = database.rawQuery(sql, null);
        List<Finance> finances = new ArrayList<Finance>();
        while (cursor.moveToNext()) {
            Finance finance= _applyCursor(cursor);
            finances.add(finance);
        }
        cursor.close();
        return finances;
    }
    /**
     * Counts non-removed records strictly before end; a record exactly at end is not counted. A
     * value of 0 means nothing earlier exists.
     */
    public int extistByTheTime(Date end) {
        SQLiteDatabase database = mDbHelper.getReadableDatabase();
        int result = 0;
        Cursor cursor = database.query("finance",
                new String[]{
                        "count(_id) as count"
                },
                "finance_time<? and  (removed is null or removed =?) ",
                new String[]{Long.toString(end.getTime()),"0"}, null, null, null);
        if (cursor.moveToNext()) {
            int columnIndex= cursor.getColumnIndex("count");
            if(columnIndex!=-1){
                result =cursor.getInt(columnIndex);
            }
        }
        cursor.close();
        return result;
    }

    /**
     * 获取指定时间段内的总共消费和总共收入
     */
    public YearlyReportHolder.MonthlyReportHolder getMonthlyReportHolder(Date beginDate, Date endDate){
        // Groups the non-removed records in the inclusive range by finance_class, so each cursor
        // row holds one class's summed hundredths.
        SQLiteDatabase database = mDbHelper.getReadableDatabase();
        Cursor cursor = database.query("finance",
                new String[]{
                        "sum(finance_amt) as finance_amt", "finance_class"
                },
                "finance_time >= ? and finance_time<= ? and (removed is null or removed=0)",
                new String[]{Long.toString(beginDate.getTime()),Long.toString(endDate.getTime())}, "finance_class", null, null);
        double outgoing = 0.0d;
        double incoming = 0.0d;
        int financeClass = 0;
        // A row whose class equals the incoming class id sets incoming, and a row of any other
        // class is assigned to outgoing. A class with no records leaves its total at 0.0.
        while (cursor.moveToNext()) {
            int columnIndex = cursor.getColumnIndex("finance_class");
            if(columnIndex!=-1){
                financeClass =cursor.getInt(columnIndex);
            }
            columnIndex = cursor.getColumnIndex("finance_amt");
            if(columnIndex!=-1){
                if(financeClass== Finance.FinanceClass.INCOMING.getClassId()){
                    incoming=cursor.getDouble(columnIndex)/100;
                }else{
                    outgoing=cursor.getDouble(columnIndex)/100;
                }
            }
        }
        cursor.close();
        // The holder is keyed by beginDate, and both totals are in currency units rather than
        // hundredths.
        YearlyReportHolder.MonthlyReportHolder monthlyReportHolder=new YearlyReportHolder.MonthlyReportHolder(beginDate,outgoing,incoming);
        return monthlyReportHolder;
    }

    /**
     * Stores the server id on the local row. Every photo name gets ",1", so "x.jpg,0;y.jpg,0" is
     * saved as "x.jpg,1;y.jpg,1".
     */
    public void updateFinanceId(Finance finance) {
        // Runs once the server has assigned an id. Stamping every photo with ",1" records that the
        // photos are now tied to a synced record.
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("finance_id", finance.getId());
        if(!StringUtil.isEmpty(finance.getPicNameAll())){
            String photos = "";
            // Only the name before the first comma of each entry is kept. The trailing semicolon
            // the loop adds after the last entry is cut off by the substring below.
            for (String photo : finance.getPicNameAll().split(";"))
                photos += photo.split(",")[0] + ",1;";
            cv.put("finance_photo", photos.substring(0, photos.length() - 1));
        }
        database.update("finance", cv, "_id" + "=" + Long.toString(finance.getLocalId()), null);
    }

    /**
     * Loads the stored row, including a soft-deleted one, to diff against. When updateBit is true,
     * the change flags are merged into the finance before writing, so the edit is queued for
     * upload. When it is false, the caller's current update_bit is written as given.
     */
    public void updateFinance(Finance finance,Boolean updateBit) {
        Finance oldFinance = queryFinanceContainDelete(finance.getLocalId());
        if(updateBit){
            finance.setUpdateBit(getUpdateBit(finance, oldFinance));
        }

        update(finance, oldFinance);
    }
    /**
     * Writes only the columns that changed compared with oldFinance. If nothing differs, no update
     * is issued. When oldFinance is null, the diff step looks the stored row up itself.
     */
    public void update( Finance finance,Finance oldFinance){
        ContentValues cv = new ContentValues();
        applyContentValuseForUpdate(finance, oldFinance, cv);
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        if (cv.size() > 0) {
            database.update("finance", cv, "_id" + "=" + Long.toString(finance.getLocalId()), null);
        }
    }
    /**
     * Merges a record received from the server into the local row with the same server id. When
     * there is no such row, nothing is written. Every field flagged as locally edited in the
     * stored update_bit keeps its local value, so unsent edits are not overwritten by server data.
     */
    public void noUpdataeBitForFinance(Finance finance){
        Finance oldFinance = queryFinanceForFinancIdContainDelete(finance.getId());
        if(oldFinance!=null){
            finance.setLocalId(oldFinance.getLocalId());
            // A zero flag word means no local edits are pending, so the server values are written
            // through unchanged, apart from the local id copied above.
            int bit=oldFinance.getUpdateBit();
            if(bit != 0){
                finance.setUpdateBit(bit);
                // Each BitUtil.exist index used here pairs with a field flagged in getUpdateBit: 0
                // category, 1 amount, 2 shop, 3 note, 4 shared, 5 cm type, 6 photos, 7
                // hide-location, 8 removed.
                if (BitUtil.exist(bit, 1)) {
                    finance.setFinanceAmt(oldFinance.getFinanceAmt());
                }
                if(BitUtil.exist(bit, 0)) {
                    finance.setFinanceCategoryId(oldFinance.getFinanceCategoryId());
                }
                if(BitUtil.exist(bit,3)){
                    finance.setNote(oldFinance.getNote());
                }
                if(BitUtil.exist(bit, 6)) {
                    finance.setPicNameAll(oldFinance.getPicNameAll());
                }
                if(BitUtil.exist(bit, 5)){
                    finance.setCmType(oldFinance.getCmType());
                }
                if(BitUtil.exist(bit, 4)) {
                    finance.setShared(oldFinance.getShared());
                }
                if(BitUtil.exist(bit, 2)) {
                    finance.setShop(oldFinance.getShop());
                }
                if (BitUtil.exist(bit, 7)) {
                    finance.setHideLoc(oldFinance.getHideLoc());
                }
                if (BitUtil.exist(bit, 8)) {
                    finance.setRemoved(oldFinance.isRemoved());
                }

            }
            update(finance,oldFinance);
        }

    }

    /**
     * Returns the stored flag word with a flag added for each field that differs between the new
     * and stored record. It never clears a flag, so pending changes add up until a sync resets the
     * word. With no stored row, it returns 0.
     */
    private int getUpdateBit(Finance newFinance, Finance oldFinance) {
        int bit = 0;
        if (oldFinance != null) {
            bit = oldFinance.getUpdateBit();
            // Each change adds its own value: category 2, amount 4, shop 8, note 16, shared 32, cm
            // type 64, photos 128, hide-location 256, removed 512. Each add is guarded by the
            // matching BitUtil.exist check, so a field already marked is not added twice. For
            // example, stored flags 4 plus a new change to amount and note give 4 + 16 = 20.
            if (newFinance.getFinanceCategoryId() != oldFinance.getFinanceCategoryId()) {
                if (!BitUtil.exist(bit, 0)) {
                    bit += 2;
                }
            }
            if (newFinance.getFinanceAmt() != oldFinance.getFinanceAmt()) {
                if (!BitUtil.exist(bit, 1)) {
                    bit += 4;
                }
            }
            if (newFinance.getCmType() != oldFinance.getCmType()) {
                if (!BitUtil.exist(bit, 5)) {
                    bit += 64;
                }
            }
            if (newFinance.getShared() != oldFinance.getShared()) {
                if (!BitUtil.exist(bit, 4)) {
                    bit += 32;
                }
            }

            // A shop counts as changed when exactly one side has a shop, or when both have one
            // with different shop ids. Two null shops count as unchanged.
            boolean isEdit = false;
            Shop newShop = newFinance.getShop();
            Shop oldShop = oldFinance.getShop();
            if (oldShop == null) {
                if (newShop != null) {
                    isEdit = true;
                }
            } else {
                if (newShop != null) {
                    if (newShop.getShopId() != oldShop.getShopId()) {
                        isEdit = true;
                    }
                } else {
                    isEdit = true;
                }
            }
            if (isEdit) {
                if (!BitUtil.exist(bit, 2)) {
                    bit += 8;
                }
            }

            // Photos count as changed when one side is empty and the other is not, or when both
            // are non-empty and the strings differ. Two empty values count as unchanged.
            isEdit = false;
            if (StringUtil.isEmpty(oldFinance.getPicNameAll())) {
                if (!StringUtil.isEmpty(newFinance.getPicNameAll())) {
                    isEdit = true;
                }
            } else {
                if (StringUtil.isEmpty(newFinance.getPicNameAll())) {
                    isEdit = true;
                } else {
                    if (!newFinance.getPicNameAll().equals(oldFinance.getPicNameAll())) {
                        isEdit = true;
                    }
                }
            }
            if (isEdit) {
                if (!BitUtil.exist(bit, 6)) {
                    bit += 128;
                }
            }

            // An empty stored note with an empty new note counts as unchanged. A non-empty stored
            // note is compared with equals, so a null new note counts as a change.
            isEdit = false;
            if (StringUtil.isEmpty(oldFinance.getNote())) {
                if (!StringUtil.isEmpty(newFinance.getNote())) {
                    isEdit = true;
                }
            } else {
                if (!oldFinance.getNote().equals(newFinance.getNote())) {
                    isEdit = true;
                }
            }
            if (isEdit) {
                if (!BitUtil.exist(bit, 3)) {
                    bit += 16;
                }
            }
            if (newFinance.getHideLoc() != oldFinance.getHideLoc()) {
                if (!BitUtil.exist(bit, 7)) {
                    bit += 256;
                }
            }
            if (newFinance.isRemoved() != oldFinance.isRemoved()) {
                if (!BitUtil.exist(bit, 8)) {
                    bit += 512;
                }

            }


        }
        return bit;
    }

    /**
     * Stores the comment count the server reported for the record with this local _id.
     */
    public void updateEmotionAndComment(long id, int commentCnt) {
        // Only comment_cnt is written and update_bit is left alone, so this server-supplied count
        // does not queue the record for upload.
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("comment_cnt", commentCnt);
        database.update("finance", cv, "_id" + "=" + Long.toString(id), null);
    }

    public void insertFinance(Finance finance) {
        // After the insert, the local id is set from the new row's _id. SQLiteDatabase.insert
        // returns -1 when the insert fails, and that value would be stored as the id.
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        applyContentValues(finance, cv);
        long _id = database.insert("finance", null, cv);
        finance.setLocalId((int) _id);
    }

    public void insertFinance(List<Finance> finances) {
        // All inserts run in one transaction, so they are committed together. Unlike the
        // single-record insert, this one does not copy the generated ids back onto the objects.
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        database.beginTransaction();
        for (Finance finance : finances) {
            ContentValues cv = new ContentValues();
            applyContentValues(finance, cv);
            database.insert("finance", null, cv);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * If oldFinance is null, the stored row is found by local id first and then by server id. Only
     * the columns compared here can change through this path; time, coordinates, location source
     * and voice fields are written only on insert.
     */
    private void applyContentValuseForUpdate(Finance finance, Finance oldFinance, ContentValues cv) {
        if (oldFinance == null) {
            oldFinance = queryFinanceContainDelete(finance.getLocalId());
        }
        if(oldFinance==null){
            oldFinance=queryFinanceForFinancIdContainDelete(finance.getId());
        }

        if (finance.getFinanceClass() != oldFinance.getFinanceClass()) {
            cv.put("finance_class", finance.getFinanceClass());
        }

        if (finance.getFinanceCategoryId() != oldFinance.getFinanceCategoryId()) {
            cv.put("finance_category_id", finance.getFinanceCategoryId());
        }

        if (finance.getFinanceAmt() != oldFinance.getFinanceAmt()) {
            // Amounts are stored as rounded hundredths. A product like 19.99 × 100 can fall just
            // below 1999 in double arithmetic, and Math.round still stores 1999 where a plain cast
            // would drop a cent.
            cv.put("finance_amt", (int) Math.round(finance.getFinanceAmt() * 100));
        }
        // A shop id of 0 means no shop. A new non-zero id is written when the stored record had no
        // shop or a different one. Dropping a stored shop writes shop_id 0.
        if (finance.getShop() != null && finance.getShop().getShopId() != 0) {
            if(oldFinance.getShop()==null||(oldFinance.getShop()!=null&&finance.getShop().getShopId()!=oldFinance.getShop().getShopId())){
                cv.put("shop_id", finance.getShop().getShopId());
            }

        } else {
            if (oldFinance.getShop() != null && oldFinance.getShop().getShopId() != 0) {
                cv.put("shop_id", 0);
            }
        }


        // StringUtil.compareString decides equality here, so whatever it treats as equal, such as
        // its handling of null, is not written.
        if (!StringUtil.compareString(finance.getNote(), oldFinance.getNote())) {
            cv.put("finance_note", finance.getNote());
        }
        if (finance.getShared() != oldFinance.getShared()) {
            cv.put("shared", finance.getShared());
        }
        if(finance.getCmType()!=oldFinance.getCmType()){
            cv.put("cm_id", finance.getCmType().get());
        }

        if (!StringUtil.compareString(finance.getPicNameAll(), oldFinance.getPicNameAll())) {
            cv.put("finance_photo", finance.getPicNameAll());
        }

        if (finance.getId() != oldFinance.getId()) {
            cv.put("finance_id", finance.getId());
        }
        if (finance.getUpdateBit() != oldFinance.getUpdateBit()) {
            cv.put("update_bit", finance.getUpdateBit());
        }
        if (finance.getLastTimestamp() != oldFinance.getLastTimestamp()) {
            cv.put("last_timestamp", finance.getLastTimestamp());
        }
        if (finance.getCommentCnt() != oldFinance.getCommentCnt()) {
            cv.put("comment_cnt", finance.getCommentCnt());
        }
        if(finance.getHideLoc()!=oldFinance.getHideLoc()){
            cv.put("hide_loc", (finance.getHideLoc() ? 1 : 0));
        }
        if(finance.isRemoved()!=oldFinance.isRemoved()){
            cv.put("removed", (finance.isRemoved() ? 1 : 0));
        }

    }

    /**
     * Fills every insert column from the finance. shop_id is set only for a non-zero shop and is
     * otherwise left to the table's default. finance_time needs a non-null time, and the enum
     * getters need non-null values too.
     */
    private void applyContentValues(Finance finance, ContentValues cv) {
        cv.put("finance_class", finance.getFinanceClass());
        cv.put("finance_category_id", finance.getFinanceCategoryId());
        cv.put("finance_time", finance.getTime().getTime());
        cv.put("finance_amt", (int) Math.round(finance.getFinanceAmt() * 100));
        if (finance.getShop() != null && finance.getShop().getShopId() != 0) {
            cv.put("shop_id", finance.getShop().getShopId());
        }

        cv.put("hide_loc", (finance.getHideLoc() ? 1 : 0));
        cv.put("loc_source", finance.getLocationSource().getSourceInt());
        cv.put("finance_lon", finance.getLon());
        cv.put("finance_lat", finance.getLat());
        cv.put("finance_note", finance.getNote());
        cv.put("shared", finance.getShared());
        cv.put("cm_id", finance.getCmType().get());
        cv.put("finance_photo", finance.getPicNameAll());
        cv.put("finance_id", finance.getId());
        cv.put("update_bit", finance.getUpdateBit());

        cv.put("last_timestamp", finance.getLastTimestamp());
        cv.put("comment_cnt", finance.getCommentCnt());
        cv.put("removed", (finance.isRemoved() ? 1 : 0));
        cv.put("voice_id", finance.getVoiceId());
        cv.put("voice_name", finance.getVoiceName());
        cv.put("voice_length", finance.getVoiceLength());
    }

    /**
     * Maps the current cursor row to a Finance by looking every column up by name and skipping any
     * that are absent. This lets the same mapper serve both the joined queries and single-table
     * ones.
     */
    private Finance _applyCursor(Cursor cursor) {
        final Finance finance = new Finance();
        cursor.getColumnIndex("f_id");
        // Joined queries alias finance._id as f_id, because the shop table's own _id would
        // otherwise be ambiguous. Single-table queries have no alias, so they fall back to _id.
        int columnIndex = cursor.getColumnIndex("f_id");
        if(columnIndex!=-1){
            finance.setLocalId(cursor.getInt(columnIndex));
        }else{
            columnIndex = cursor.getColumnIndex("_id");
            if(columnIndex!=-1){
                finance.setLocalId(cursor.getInt(columnIndex));
            }
        }

        columnIndex = cursor.getColumnIndex("finance_class");
        if(columnIndex!=-1){
            finance.setFinanceClass(cursor.getInt(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("finance_category_id");
        if(columnIndex!=-1){
            finance.setFinanceCategoryId(cursor.getInt(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("finance_time");
        if(columnIndex!=-1){
            finance.setTime(new Date(cursor.getLong(columnIndex)));
        }
        columnIndex = cursor.getColumnIndex("finance_amt");
        if(columnIndex!=-1){
            // finance_amt holds hundredths, so 1250 becomes 12.5.
            finance.setFinanceAmt(cursor.getInt(columnIndex) / 100.0);
        }
        // A shop object is attached only when its id is non-zero. A left-joined row with no
        // matching shop therefore ends up with a null shop rather than an empty one.
        Shop shop = null;
        columnIndex = cursor.getColumnIndex("shop_id");
        if(columnIndex!=-1){
            shop = new Shop();
            shop.setShopId(cursor.getInt(columnIndex));

            columnIndex = cursor.getColumnIndex("shop_lat");
            if(columnIndex!=-1){
                shop.setShopLat(cursor.getDouble(columnIndex));
            }

            columnIndex = cursor.getColumnIndex("shop_lon");
            if(columnIndex!=-1){
                shop.setShopLon(cursor.getDouble(columnIndex));
            }
            columnIndex = cursor.getColumnIndex("shop_name");
            if(columnIndex!=-1){
                shop.setShopName(cursor.getString(columnIndex));
            }
        }
        if (shop!=null&&shop.getShopId()!=0) {
            finance.setShop(shop);
        } else {
            finance.setShop(null);
        }

        columnIndex = cursor.getColumnIndex("finance_lon");
        if(columnIndex!=-1){
            finance.setLon(cursor.getDouble(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("finance_lat");
        if(columnIndex!=-1){
            finance.setLat(cursor.getDouble(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("finance_note");
        if(columnIndex!=-1){
            finance.setNote(cursor.getString(columnIndex));
        }

        // The photo string holds "name,flag" entries separated by ";". The first name is kept
        // separately, so "x.jpg,1;y.jpg,0" gives a first picture of "x.jpg". An empty string
        // leaves the first picture unset.
        columnIndex = cursor.getColumnIndex("finance_photo");
        if(columnIndex!=-1){
            String photo=cursor.getString(columnIndex);
            finance.setPicNameAll(photo);
            if(!StringUtil.isEmpty(photo)){
                String pic=photo.split(";")[0];
                pic=pic.split(",")[0];
                finance.setPicNameFirst(pic);
            }
        }

        columnIndex = cursor.getColumnIndex("shared");
        if(columnIndex!=-1){
            int shared=cursor.getInt(columnIndex);
            finance.setShared(shared);
        }

        columnIndex = cursor.getColumnIndex("cm_id");
        if(columnIndex!=-1){
            finance.setCmType(PiCommonSetting.getCmType(cursor.getInt(columnIndex)));
        }
        columnIndex = cursor.getColumnIndex("finance_id");
        if(columnIndex!=-1){
            finance.setId(cursor.getLong(columnIndex));
        }


        columnIndex = cursor.getColumnIndex("update_bit");
        if(columnIndex!=-1){
            finance.setUpdateBit(cursor.getInt(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("last_timestamp");
        if(columnIndex!=-1){
            finance.setLastTimestamp(cursor.getLong(columnIndex));
        }


        columnIndex = cursor.getColumnIndex("comment_cnt");
        if(columnIndex!=-1){
            finance.setCommentCnt(cursor.getInt(columnIndex));
        }





        // A record counts as uploaded only when it has a server id and no pending change flags.
        // This check runs after both columns have been read, which is why it sits here.
        if(finance.getUpdateBit()==0&&finance.getId()!=0){
            finance.setUpload(true);
        }else{
            finance.setUpload(false);
        }

        columnIndex=cursor.getColumnIndex("hide_loc");
        if (columnIndex != -1) {
            finance.setHideLoc(cursor.getInt(columnIndex) == 1);
        }
        columnIndex=cursor.getColumnIndex("removed");
        if (columnIndex != -1) {
            finance.setRemoved(cursor.getInt(columnIndex) == 1);
        }

        // Only the BAIDU code maps to BAIDU, and any other stored value, unknown ones included, is
        // read as GOOGLE.
        columnIndex=cursor.getColumnIndex("loc_source");
        if (columnIndex != -1) {
            int sourceNum=cursor.getInt(columnIndex);
            if(sourceNum== PiLocation.LocationSource.BAIDU.getSourceInt()){
                finance.setLocationSource(PiLocation.LocationSource.BAIDU);
            }else{
                finance.setLocationSource(PiLocation.LocationSource.GOOGLE);
            }
        }

        columnIndex=cursor.getColumnIndex("voice_id");
        if(columnIndex!=-1){
            finance.setVoiceId(cursor.getLong(columnIndex));
        }

        columnIndex=cursor.getColumnIndex("voice_name");
        if(columnIndex!=-1){
            finance.setVoiceName(cursor.getString(columnIndex));
        }

        columnIndex=cursor.getColumnIndex("voice_length");
        if(columnIndex!=-1){
            finance.setVoiceLength(cursor.getInt(columnIndex));
        }


        return finance;
    }


    /**
     * Soft-deletes by setting removed to 1 and adding the removed flag 512, so the deletion is
     * queued for sync rather than the row being dropped. It returns false for a null finance or
     * when no row has that local id. The flag is also set on the passed object.
     */
    public boolean deleteFinance(Finance finance) {
        boolean result = true;
        if (finance != null) {
            SQLiteDatabase database = mDbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            int bit = finance.getUpdateBit();
            if (!BitUtil.exist(bit, 8)) {
                bit += 512;
            }
            finance.setUpdateBit(bit);
            cv.put("removed", 1);
            cv.put("update_bit", bit);
            int count = database.update("finance", cv, "_id" + "=" + Long.toString(finance.getLocalId()), null);
            result = (count > 0 ? true : false);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Deletes every row outright, including unsynced and soft-deleted ones, with no change flags
     * left behind.
     */
    public void deleteAll() {
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        database.delete("finance", null, null);
    }
}
