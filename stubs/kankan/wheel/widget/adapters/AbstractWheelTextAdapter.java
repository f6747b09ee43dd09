// Stand-in for android-wheel's (kankan.wheel) AbstractWheelTextAdapter: makes the item views of a WheelView from an
// item layout, putting getItemText(index) into the layout's text view.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter {
	/** No layout / text view id given: a plain TextView is made, or the item view is itself the text view. */
	protected static final int NO_RESOURCE = 0;

	protected final Context context;
	private final LayoutInflater mInflater;
	private final int mItemResourceId;
	private int mItemTextResourceId;

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		mItemResourceId = itemResource;
		mItemTextResourceId = itemTextResource;
	}

	public abstract int getItemsCount();

	protected abstract CharSequence getItemText(int index);

	public void setItemTextResource(int itemTextResourceId) {
		mItemTextResourceId = itemTextResourceId;
	}

	public View getItem(int index, View convertView, ViewGroup parent) {
		if (index < 0 || index >= getItemsCount())
			return null;
		View view = convertView;
		if (view == null) {
			if (mItemResourceId == NO_RESOURCE) {
				TextView tv = new TextView(context);
				tv.setTextSize(18);
				tv.setPadding(0, 12, 0, 12);
				tv.setGravity(android.view.Gravity.CENTER);
				view = tv;
			} else {
				view = mInflater.inflate(mItemResourceId, parent, false);
			}
		}
		TextView text = mItemTextResourceId == NO_RESOURCE ? (view instanceof TextView ? (TextView) view : null) : (TextView) view.findViewById(mItemTextResourceId);
		if (text != null) {
			CharSequence s = getItemText(index);
			text.setText(s == null ? "" : s);
		}
		return view;
	}
}
