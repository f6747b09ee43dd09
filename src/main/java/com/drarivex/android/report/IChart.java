/*
 * A chart exposes a display name and description and builds the Intent that shows it.
 */
package com.drarivex.android.report;

import android.content.Intent;

public interface IChart {
    public static final String NAME = "name";
    public static final String DESC = "desc";
    
    public String getName();
    public String getDesc();
    public Intent execute();
}
