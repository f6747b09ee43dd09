/*
 * Reads rows of the finance_category table through the helper's readable database and turns each
 * row into a FinanceCategory. Both query methods run a query, build one object per cursor row with
 * applyCursor, and close the cursor before returning. applyCursor maps values by column name, not
 * by a fixed position.
 */
package com.drarivex.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drarivex.android.model.FinanceCategory;

import java.util.ArrayList;
import java.util.List;

public class FinanceCategoryProvider {

	private GetcaiDbHelper mDbHelper;

	public FinanceCategoryProvider(GetcaiDbHelper dbHelper) {
		mDbHelper = dbHelper;
	}

	/**
	 * When no row has this _id the method returns null. When several rows match, each one
	 * overwrites the last, so the final row read is returned.
	 */
	public FinanceCategory queryFinanceCategory(int financeCategoryId) {
		FinanceCategory financeCategory = null;
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor c = db.query("finance_category",
				GetcaiDbHelper.FinanceCategoryColumns.ALL_COLUMNS,
				"_id = ?",
				new String[] { String.valueOf(financeCategoryId) }, null, null,
				null);
		while (c.moveToNext()) {
			financeCategory = new FinanceCategory();
			applyCursor(financeCategory, c);
		}
		c.close();
		return financeCategory;
	}

	public List<FinanceCategory> queryFinanceCategoriesByClass(int financeClass) {
		Cursor c;
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		// Only classes 0 and 1 filter the rows. Any other value, such as -1 or 2, returns every
		// category, still ordered by _id.
		if (financeClass == 0 || financeClass == 1) {
			c = db.query("finance_category",
					GetcaiDbHelper.FinanceCategoryColumns.ALL_COLUMNS,
					"finance_class = ?",
					new String[] { String.valueOf(financeClass) }, null, null,
					"_id");
		} else {
			c = db.query("finance_category",
					GetcaiDbHelper.FinanceCategoryColumns.ALL_COLUMNS, null,
					null, null, null, "_id");
		}

		List<FinanceCategory> categories = new ArrayList<FinanceCategory>();
		while (c.moveToNext()) {
			FinanceCategory financeCategory = new FinanceCategory();
			applyCursor(financeCategory, c);
			categories.add(financeCategory);
		}

		c.close();
		return categories;
	}

	/**
	 * Walks the cursor's column names with a running index, so each value is read by its position.
	 * _id fills the type id, and unrecognised columns are skipped.
	 */
	private void applyCursor(FinanceCategory financeCategory, Cursor c) {
		int i = 0;
		for (String n : c.getColumnNames()) {
			if (n.equals("_id")) {
				financeCategory.setFinanceTypeId(c.getInt(i));
			} else if (n.equals("finance_class")) {
				financeCategory.setFinanceClass(c.getInt(i));
			} else if (n.equals("finance_category_name")) {
				financeCategory.setFinanceCategoryName(c.getString(i));
			}
			i++;
		}
	}
}
