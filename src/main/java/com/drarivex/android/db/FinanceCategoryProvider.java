/*
 * Reads finance categories from the finance_category table through the helper passed in at
 * construction, turning each row into a FinanceCategory. Both query methods open a readable
 * database and query the three category columns. Each row goes to applyCursor, which copies values
 * by column name, and the cursor is closed before the result is returned.
 */
package com.drarivex.android.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drarivex.android.db.GetcaiDatabaseHelper.FinanceCategoryColumns;
import com.drarivex.android.db.GetcaiDatabaseHelper.Tables;
import com.drarivex.android.model.FinanceCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * Provider of data in finance_category table
 */
public class FinanceCategoryProvider {
	
	private SQLiteOpenHelper mDbHelper;
	
	public FinanceCategoryProvider(SQLiteOpenHelper dbHelper) {
		mDbHelper = dbHelper;
	}
	
    /**
     * Filters on _id, the table's integer primary key, so at most one row can match; the loop
     * keeps the last row seen, and the method returns null when no category has that id.
     */
    public FinanceCategory queryFinanceCategory(int financeCategoryId) {
    	SQLiteDatabase db = mDbHelper.getReadableDatabase();
    	Cursor cursor = db.query(Tables.FINANCE_CATEGORY, 
    			FinanceCategoryColumns.ALL_COLUMNS, 
    			FinanceCategoryColumns.FINANCE_CATEGORY_ID + " = ?", 
    			new String[] { String.valueOf(financeCategoryId) },
    			null, null, null);
    	FinanceCategory financeCategory = null;
    	while (cursor.moveToNext()) {
    		financeCategory = new FinanceCategory();
    		applyCursor(financeCategory, cursor);
    	}
    	cursor.close();
    	return financeCategory;
    }
    
    public List<FinanceCategory> queryFinanceCategoriesByClass(int financeClass) {
    	SQLiteDatabase db = mDbHelper.getReadableDatabase();
    	Cursor cursor;
    	// 0 = cost, 1 = income; any other value returns all categories
    	if (financeClass == 0 
				|| financeClass == 1) {
    		// Both branches sort by _id, so with the seeded rows an unfiltered call lists cost ids
    		// 1 to 11 and 99 before income ids 101 to 104 and 199.
    		cursor = db.query(Tables.FINANCE_CATEGORY, 
        			FinanceCategoryColumns.ALL_COLUMNS, 
        			FinanceCategoryColumns.FINANCE_CLASS + " = ?", 
        			new String[] { String.valueOf(financeClass) },
        			null, null, FinanceCategoryColumns.FINANCE_CATEGORY_ID);
    	} else {
    		cursor = db.query(Tables.FINANCE_CATEGORY, 
        			FinanceCategoryColumns.ALL_COLUMNS, 
        			null, 
        			null,
        			null, null, FinanceCategoryColumns.FINANCE_CATEGORY_ID);
    	}
    	// A class with no matching rows yields an empty list, never null.
    	List<FinanceCategory> financeCategoryList = new ArrayList<FinanceCategory>();
    	while (cursor.moveToNext()) {
    		FinanceCategory financeCategory = new FinanceCategory();
    		applyCursor(financeCategory, cursor);
    		financeCategoryList.add(financeCategory);
    	}
    	cursor.close();
    	return financeCategoryList;
    }
    
    /**
     * Walks the cursor's column names by position, so it works with any projection; a column
     * outside the three known names is skipped and leaves that field at its default. The _id value
     * is stored through setFinanceTypeId.
     */
    private void applyCursor(FinanceCategory financeCategory, Cursor cursor) {
    	int i = 0;
		for (String cName : cursor.getColumnNames()) {
			if (cName.equals(FinanceCategoryColumns.FINANCE_CATEGORY_ID)) {
				financeCategory.setFinanceTypeId(cursor.getInt(i));
			} else if (cName.equals(FinanceCategoryColumns.FINANCE_CLASS)) {
				financeCategory.setFinanceClass(cursor.getInt(i));
			} else if (cName.equals(FinanceCategoryColumns.FINANCE_CATEGORY_NAME)) {
				financeCategory.setFinanceCategoryName(cursor.getString(i));
			}
			i++;
		}
    }
}
