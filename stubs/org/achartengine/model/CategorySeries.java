// Stand-in for AChartEngine's CategorySeries: the named values of a pie chart, in order.
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CategorySeries implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String mTitle;
	private final List<String> mCategories = new ArrayList<String>();
	private final List<Double> mValues = new ArrayList<Double>();

	public CategorySeries(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public synchronized void add(String category, double value) {
		mCategories.add(category);
		mValues.add(value);
	}

	public synchronized void set(int index, String category, double value) {
		mCategories.set(index, category);
		mValues.set(index, value);
	}

	public synchronized void clear() {
		mCategories.clear();
		mValues.clear();
	}

	public synchronized int getItemCount() {
		return mValues.size();
	}

	public synchronized String getCategory(int index) {
		return mCategories.get(index);
	}

	public synchronized double getValue(int index) {
		return mValues.get(index);
	}
}
