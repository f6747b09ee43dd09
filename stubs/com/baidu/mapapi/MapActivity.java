// Stand-in for the Baidu map SDK 1.x MapActivity: the Activity that hosts MapViews once a started BMapManager is given.
package com.baidu.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	public boolean initMapActivity(BMapManager manager) {
		return manager != null && manager.isStarted();
	}

	protected abstract boolean isRouteDisplayed();
}
