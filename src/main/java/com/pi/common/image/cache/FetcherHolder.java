package com.pi.common.image.cache;

/**
 * The app's two image fetchers: thumbnails (up to 150 px) and large pictures (up to 612 px), each
 * with its own memory cache and both on the picture cache folder.
 */
public class FetcherHolder {

	private static ImageFetcher sSmallImageFetcher;
	private static ImageFetcher sLargeImageFetcher;

	public static synchronized ImageFetcher getSmallImageFetcher() {
		if (sSmallImageFetcher == null) {
			sSmallImageFetcher = new ImageFetcher(150, (int) (Runtime.getRuntime().maxMemory() / 16));
		}
		return sSmallImageFetcher;
	}

	public static synchronized ImageFetcher getLargeImageFetcher() {
		if (sLargeImageFetcher == null) {
			sLargeImageFetcher = new ImageFetcher(612, (int) (Runtime.getRuntime().maxMemory() / 8));
		}
		return sLargeImageFetcher;
	}
}
