/*
 * Fetches the latest client version with a plain GET that asks for JSON, parses the body with
 * CmVersion.format and hands the result to the handler. A fresh thread-safe client is made for
 * each run, and the finally block shuts its connection manager down on every path.
 */
package com.pi.common.runnable;

import com.drarivex.android.util.HttpUtil;
import com.drarivex.android.util.LogUtil;
import com.pi.common.http.PiUrl;
import com.pi.common.model.CmVersion;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 取服务器上最新的客户端版本（无需登录）。消息：0 开始，1 obj 为 CmVersion，3 失败。
 */
public class CmVersionRunnable extends BaseRunnable {

	@Override
	public void run() {
		obtainMessage(0);
		DefaultHttpClient httpClient = HttpUtil.getThreadSafeHttpClient();
		try {
			HttpGet get = new HttpGet(PiUrl.API_VERSION);
			get.setHeader("Accept", "application/json");
			HttpResponse response = httpClient.execute(get);
			// A non-200 status skips parsing and ends in message 3 once the finally block has run.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				CmVersion version = CmVersion.format(new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8")));
				obtainMessage(1, version);
				return;
			}
		} catch (Exception e) {
			LogUtil.recordException(toString(), e);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		obtainMessage(3);
	}
}
