package com.mivorio.dev413647.app964188;

/**
 * Shows the track info of one item once its audio info has loaded, or the toast when it fails.
 */
final class Audio524218AudioInfoListener implements AudioInfoLoader.AudioInfoListener {

	private final AudioItem item;
	private final Audio524218 audio524218;
	
	Audio524218AudioInfoListener(final Audio524218 audio524218, final AudioItem item) {
		this.audio524218 = audio524218;
		this.item = item;
	}

	@Override
	public final void onAudioInfoLoaded(final AudioInfo itemInfo) {
		audio524218.showTrackInfo(item, itemInfo);
	}

	@Override
	public final void onError(final String data, final int executeResultCode) {
		// Only result codes -3 and -1 keep the returned data in lastBadHtml; every failure shows
		// the toast.
		if (executeResultCode == -3 || executeResultCode == -1) {
			audio524218.lastBadHtml = data;
		}
		audio524218.cancelTrackInfoRequest();
		new Audio524218ErrorRunnable(audio524218).run();
	}
}
