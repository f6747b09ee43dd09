/*
 * Abstract base for tab screens whose onCreate only defers to TabActivity, leaving tab setup to
 * subclasses.
 */
package com.drarivex.android.ui.base;

import android.app.TabActivity;
import android.os.Bundle;

public abstract class BaseTabActivity extends TabActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
