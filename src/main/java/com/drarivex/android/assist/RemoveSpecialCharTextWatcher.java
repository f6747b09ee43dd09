/*
 * TextWatcher that deletes a forbidden character from an edited field and shows a short toast with
 * the prompt passed to the constructor. Only afterTextChanged acts; the other two callbacks are
 * empty.
 */
package com.drarivex.android.assist;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;

import com.drarivex.android.GetcaiApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RemoveSpecialCharTextWatcher implements TextWatcher {
	private String mPrompt;

	public RemoveSpecialCharTextWatcher(String prompt) {
		mPrompt = prompt;
	}

	public void afterTextChanged(Editable s) {
		// Matches any single one of ` ' " @ % / ( ) [ ] < > { } or a space.
		String regEx = "[`'\"@%\\/\\(\\)\\[\\]\\<\\>\\{\\} ]";
		Pattern NAME_PATTERN = Pattern.compile(regEx);
		Matcher m = NAME_PATTERN.matcher(s.toString());

		if (m.find()) {
			// Deleting from the Editable fires afterTextChanged again, so pasting a(b) removes (
			// first, then ) on the nested call, until nothing matches; a toast is shown for each
			// deletion.
			s.delete(m.start(), m.end());
			Toast.makeText(GetcaiApplication.mContext, mPrompt, Toast.LENGTH_SHORT).show();
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
