package com.pi.common.ui.base;

/**
 * Progress of a file download (voice notes): BEGIN with the total size, DOWNLOING with the bytes
 * so far, PREPARE before anything is known.
 */
public interface FileDowloadProgressListener {

	enum DownloadType {
		PREPARE, BEGIN, DOWNLOING
	}

	class ProgressValue {
		private final DownloadType downloadType;
		private final int sum;
		private final int value;

		public ProgressValue(DownloadType downloadType, int sum, int value) {
			this.downloadType = downloadType;
			this.sum = sum;
			this.value = value;
		}

		public DownloadType getDownloadType() {
			return downloadType;
		}

		public int getSum() {
			return sum;
		}

		public int getValue() {
			return value;
		}
	}

	void onProgress(ProgressValue progress);
}
