/*
 * Callback that SendWeibo invokes once the caller may go ahead and post.
 */
package com.drarivex.android.weibo;

public interface SendWeiboListener {

	public void sendWeibo();
	
}
