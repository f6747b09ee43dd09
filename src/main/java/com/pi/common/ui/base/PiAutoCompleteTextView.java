package com.pi.common.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.MultiAutoCompleteTextView;

import com.pi.common.model.PiUser;

import java.util.ArrayList;
import java.util.List;

/**
 * A text field that completes "@name" from its data sources into the mention form
 * "@name(userId)".
 */
public class PiAutoCompleteTextView extends MultiAutoCompleteTextView {

	private final List<String> mSuggestions = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter;

	public PiAutoCompleteTextView(Context context) {
		super(context);
		init();
	}

	public PiAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setThreshold(1);
		setTokenizer(new AtTokenizer());
		mAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line,
				new ArrayList<String>());
		setAdapter(mAdapter);
	}

	public void addDataSource(PiAutoCompleteTextViewAtDataSource dataSource) {
		dataSource.load(new PiAutoCompleteTextViewAtDataSource.OnUsersChangedListener() {

			@Override
			public void onUsersChanged(List<PiUser> users) {
				for (PiUser user : users) {
					String s = user.getUserName() + "(" + user.getUserId() + ")";
					if (!mSuggestions.contains(s)) {
						mSuggestions.add(s);
					}
				}
				mAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line,
						new ArrayList<String>(mSuggestions));
				setAdapter(mAdapter);
			}
		});
	}

	public String getAllText() {
		return getText().toString();
	}

	/**
	 * A token starts after "@" and runs to the cursor; the chosen name is put back as
	 * "@name(id) ".
	 */
	private static class AtTokenizer implements Tokenizer {

		@Override
		public int findTokenStart(CharSequence text, int cursor) {
			int i = cursor;
			while (i > 0 && text.charAt(i - 1) != '@') {
				char c = text.charAt(i - 1);
				if (c == ' ' || c == '\n' || c == ')') {
					return cursor;
				}
				i--;
			}
			return i > 0 ? i : cursor;
		}

		@Override
		public int findTokenEnd(CharSequence text, int cursor) {
			int i = cursor;
			while (i < text.length()) {
				char c = text.charAt(i);
				if (c == ' ' || c == '\n' || c == '@') {
					return i;
				}
				i++;
			}
			return text.length();
		}

		@Override
		public CharSequence terminateToken(CharSequence text) {
			return text + " ";
		}
	}
}
