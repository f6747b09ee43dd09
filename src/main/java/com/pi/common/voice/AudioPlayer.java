/*
 * Plays a single voice note through one shared MediaPlayer, first fetching it on a pool thread
 * into a local cache file when it is not on the device. loadDataSource resolves the source to a
 * file, then either plays it at once or downloads it to a temporary .part file, renames that into
 * place and posts play back to the main-thread handler. mToken is the shared generation counter:
 * loads, stops and failures raise it, and posted progress, play, completion and failure callbacks
 * compare their captured token with the current one, so work from an overtaken load does nothing.
 */
package com.pi.common.voice;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.drarivex.android.util.LogUtil;
import com.pi.common.http.PiUrl;
import com.pi.common.ui.base.FileDowloadProgressListener.DownloadType;
import com.pi.common.ui.base.FileDowloadProgressListener.ProgressValue;
import com.pi.common.util.CachePathUtil;
import com.pi.common.util.ThreadPoolUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plays one voice note at a time. A voice is given by its name (kept in the voice cache folder,
 * fetched from the server when missing), a file path or a URL. Loading the voice that is playing
 * again stops it.
 */
public class AudioPlayer {

	/**
	 * Created lazily by getInstance, so all callers share one player and one current listener.
	 */
	private static AudioPlayer instance;

	/**
	 * Download-thread results reach the player and the listener only through this main-looper
	 * handler.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private MediaPlayer mPlayer;
	private AduioPlayerListener mListener;
	private String mSource;
	/** Bumped by every load and stop, so a download that was overtaken does not play. */
	private volatile int mToken;

	/**
	 * Synchronized so that two threads asking first at the same moment still get the same
	 * instance.
	 */
	public static synchronized AudioPlayer getInstance() {
		if (instance == null)
			instance = new AudioPlayer();
		return instance;
	}

	public void loadDataSource(String source, AduioPlayerListener listener) {
		// Listener identity counts: loading "a" twice with the same listener plays and then stops,
		// but a different listener for "a" stops the first and starts again.
		boolean again = source.equals(mSource) && listener == mListener;
		// Runs before the early return, so a repeat load stops playback, and a new load hands the
		// previous listener its endPlay or onCancel before replacing it.
		stop();
		if (again)
			return;
		mSource = source;
		mListener = listener;
		// Taken after stop's own increment; with mToken at 4, stop makes it 5 and this load owns
		// 6.
		final int token = ++mToken;
		File file = localFile(source);
		// A zero-length file counts as missing and is fetched again.
		if (file.exists() && file.length() > 0) {
			play(file, token);
		} else {
			listener.onProgress(new ProgressValue(DownloadType.PREPARE, 0, 0));
			download(source, file, token);
		}
	}

	/** Stops playing or loading; the listener gets endPlay or onCancel. */
	public void stop() {
		// Invalidates the running download loop and every callback already posted with an older
		// token.
		mToken++;
		AduioPlayerListener listener = mListener;
		mListener = null;
		mSource = null;
		// A non-null mPlayer means play has begun, so the listener gets endPlay; otherwise the
		// load was still downloading and gets onCancel.
		if (mPlayer != null) {
			releasePlayer();
			if (listener != null)
				listener.endPlay();
		} else if (listener != null) {
			listener.onCancel();
		}
	}

	/**
	 * Absolute paths are played where they are; a URL is cached under the hex of its String
	 * hashCode; any other source is used as the file name in the voice cache folder.
	 */
	private File localFile(String source) {
		if (source.startsWith("/"))
			return new File(source);
		String name = source.startsWith("http") ? Integer.toHexString(source.hashCode()) : source;
		return CachePathUtil.getInstance().getUploadVoiceFile(name);
	}

	private void download(final String source, final File file, final int token) {
		final String url = source.startsWith("http") ? source : PiUrl.BASE + "voice/" + source + "/";
		ThreadPoolUtil.getInstance().runTask(new Runnable() {
			public void run() {
				// The thread id keeps two downloads of the same voice on different pool threads
				// from sharing a part file; the finished file only appears by rename, so a partly
				// written voice is never played from the cache.
				File tmp = new File(file.getAbsolutePath() + "." + Thread.currentThread().getId() + ".part");
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(9000);
					conn.setReadTimeout(10000);
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
						throw new Exception("voice " + url + ": " + conn.getResponseCode());
					// Stays -1 when the server sends no length, and is passed on as the total
					// unchanged.
					int sum = conn.getContentLength();
					post(token, new ProgressValue(DownloadType.BEGIN, sum, 0));
					InputStream in = conn.getInputStream();
					OutputStream out;
					// The finally below exists only once out is open, so a failure here closes the
					// input and connection itself before rethrowing.
					try {
						out = new FileOutputStream(tmp);
					} catch (Exception e) {
						in.close();
						conn.disconnect();
						throw e;
					}
					try {
						byte[] buf = new byte[8192];
						int n, value = 0;
						while ((n = in.read(buf)) > 0) {
							// An overtaken download stops here: no rename, no callback, and the
							// outer finally deletes the part file.
							if (token != mToken)
								return;
							out.write(buf, 0, n);
							value += n;
							post(token, new ProgressValue(DownloadType.DOWNLOING, sum, value));
						}
					} finally {
						out.close();
						in.close();
						conn.disconnect();
					}
					// A failed rename goes to the catch below, so the listener gets playError.
					if (!tmp.renameTo(file))
						throw new Exception("cannot keep " + file);
					mHandler.post(new Runnable() {
						public void run() {
							// Checked again on the main thread because a stop or a new load may
							// come between the rename and this run; the file stays cached either
							// way.
							if (token == mToken)
								play(file, token);
						}
					});
				} catch (Exception e) {
					LogUtil.recordException("AudioPlayer", e);
					mHandler.post(new Runnable() {
						public void run() {
							fail(token);
						}
					});
				} finally {
					// After a successful rename the part file no longer exists, so this removes
					// only abandoned or failed downloads.
					tmp.delete();
				}
			}
		});
	}

	/**
	 * Progress goes to whichever listener is current when the runnable runs, but only while the
	 * load that began the download is still the current one.
	 */
	private void post(final int token, final ProgressValue progress) {
		mHandler.post(new Runnable() {
			public void run() {
				if (token == mToken && mListener != null)
					mListener.onProgress(progress);
			}
		});
	}

	private void play(File file, final int token) {
		// Stored before prepare so that a failure in setDataSource or prepare is still released
		// through fail.
		MediaPlayer player = new MediaPlayer();
		mPlayer = player;
		try {
			player.setDataSource(file.getAbsolutePath());
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					if (token != mToken)
						return;
					AduioPlayerListener listener = mListener;
					// Same clean-up as stop but without raising mToken; no later callback of this
					// player remains to be dropped.
					releasePlayer();
					mListener = null;
					mSource = null;
					if (listener != null)
						listener.endPlay();
				}
			});
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				public boolean onError(MediaPlayer mp, int what, int extra) {
					fail(token);
					// Returning true marks the error as handled, so MediaPlayer does not go on to
					// call the completion listener.
					return true;
				}
			});
			player.prepare();
			player.start();
			if (mListener != null)
				mListener.beginPlay();
		} catch (Exception e) {
			LogUtil.recordException("AudioPlayer", e);
			fail(token);
		}
	}

	private void fail(int token) {
		// Failures of an overtaken load are ignored.
		if (token != mToken)
			return;
		AduioPlayerListener listener = mListener;
		releasePlayer();
		mListener = null;
		mSource = null;
		// Raised so that any other posted callback of this failed load is dropped.
		mToken++;
		if (listener != null)
			listener.playError();
	}

	private void releasePlayer() {
		if (mPlayer != null) {
			try {
				// stop throws IllegalStateException on a player that never got prepared; it is
				// swallowed so that release still runs.
				mPlayer.stop();
			} catch (IllegalStateException e) {
			}
			mPlayer.release();
			mPlayer = null;
		}
	}
}
