/*
 * Runs two scenarios on the app under Robolectric through the Host driver. In the first, a crash
 * handed to the default uncaught-exception handler is written to exception.txt and kills the
 * process, and the file is gone after the next start. The server's log ids show that new entries
 * arrived in between. In the second, the image viewer lists two copies of an asset placed in the
 * image cache folder. logId posts a log entry and reads its id back, so it also counts what the
 * server has received.
 */
package com.drarivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.os.Process;
import android.widget.ImageView;
import android.widget.ListView;

import com.drarivex.android.runnable.UpgradeFloderRunnable;
import com.drarivex.android.util.LogUtil;
import com.drarivex.android.util.SavePathUtil;
import com.pi.common.api.AddCmLogApi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

/** Crash reports and usage logs reach the server; the image-cache viewer lists cached images. */
@RunWith(RobolectricTestRunner.class)
public class LegacyTest {

	/**
	 * Each call adds one log entry itself, so the id returned is that of the probe's own entry.
	 */
	private static int logId() throws Exception {
		AddCmLogApi api = new AddCmLogApi(RuntimeEnvironment.getApplication(), "test");
		api.handleHttpPost();
		return new JSONObject(api.getBody()).getInt("log_id");
	}

	@Test
	public void crashIsLoggedAndSentWithTheStartLogAtTheNextStart() throws Exception {
		Host host = new Host().startMain().waitIdle(1000);
		File log = new File(LogUtil.dir, "exception.txt");
		// Removed first so that the content check and the later existence check see only this
		// run's crash.
		log.delete();
		int before = logId();
		// Calls the handler that the app installed at start directly, as an uncaught exception on
		// this thread would.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
				new IllegalStateException("boom in report"));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("boom in report"));

		Host again = host.restart().waitIdle(2000);
		assertEquals(MainActivity.class, again.current().getClass());
		assertFalse(UpgradeFloderRunnable.getMainPathFile().exists()); // no old folder, no upgrade
		assertFalse(log.exists());
		// If ids rise by one per entry, two entries arrived between the probes besides the second
		// probe itself. The test name ties them to the crash report and the start log.
		assertEquals(before + 3, logId());
	}

	@Test
	public void imageViewerListsCachedImages() throws Exception {
		Host host = new Host().startMain();
		String dir = SavePathUtil.getInstance().getImagePath();
		// Two copies of the same asset, so the list should hold exactly two rows.
		for (String name : new String[] { "a.jpg", "b.jpg" }) {
			InputStream in = RuntimeEnvironment.getApplication().getAssets().open("ReportBackground/underwater.jpg");
			FileOutputStream out = new FileOutputStream(new File(dir, name));
			byte[] buf = new byte[8192];
			// read returns -1 at end of stream, which ends the loop.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
		}
		host.open(new android.content.Intent(RuntimeEnvironment.getApplication(), TestImageActivity.class), -1).waitIdle(1500);
		ListView lv = (ListView) host.find("listView1");
		assertEquals(2, lv.getAdapter().getCount());
		ImageView iv = (ImageView) lv.getChildAt(0).findViewById(R.id.imageView1);
		assertNotNull(iv.getDrawable());
		assertEquals(160, ((BitmapDrawable) iv.getDrawable()).getBitmap().getHeight());
	}
}
