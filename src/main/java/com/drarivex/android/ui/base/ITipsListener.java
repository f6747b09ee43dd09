/*
 * Declares four methods for a tips helper: take a control, set up a task, and supply a text
 * watcher and an adapter.
 */
package com.drarivex.android.ui.base;

import android.text.TextWatcher;
import android.widget.BaseAdapter;

public abstract interface ITipsListener {

    public abstract void setControl(Object control);

    public abstract void initGenericTask();

    public abstract TextWatcher getTextWatcher();

    public abstract BaseAdapter getAdapter();
}
