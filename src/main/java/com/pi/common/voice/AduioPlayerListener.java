package com.pi.common.voice;

import com.pi.common.ui.base.FileDowloadProgressListener;

/**
 * What AudioPlayer reports, on the main thread; subclasses override what they show.
 */
public abstract class AduioPlayerListener {

	/** Download progress of a voice that is not on the device yet. */
	public void onProgress(FileDowloadProgressListener.ProgressValue progress) {
	}

	public void beginPlay() {
	}

	public void endPlay() {
	}

	/** The voice could not be fetched or played. */
	public void playError() {
	}

	/** Loading was stopped before playing began. */
	public void onCancel() {
	}
}
