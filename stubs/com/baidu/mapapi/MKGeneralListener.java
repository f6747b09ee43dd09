// Stand-in for the Baidu map SDK 1.x MKGeneralListener: BMapManager reports key and network problems here.
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
