package com.mivorio.dev413647.app964188;

/**
 * Shows the duration of one item once its audio info has loaded.
 */
final class Audio524218$16 implements AudioInfoLoader.AudioInfoListener {

	private final AudioItem item;
	private final Audio524218 audio524218;
	
	Audio524218$16(final Audio524218 glo, final AudioItem item) {
		audio524218 = glo;
		this.item = item;
	}

	@Override
	public final void onAudioInfoLoaded(final AudioInfo itemInfo) {
		audio524218.updateDurationDisplay(item, itemInfo);
	}

	@Override
	public final void onLoadFailed(final String data, final int executeResultCode) {
		// Only result codes -3 and -1 keep the returned data in lastBadHtml; other failures are
		// ignored.
		if (executeResultCode == -3 || executeResultCode == -1) {
			audio524218.lastBadHtml = data;
		}
	}
}
