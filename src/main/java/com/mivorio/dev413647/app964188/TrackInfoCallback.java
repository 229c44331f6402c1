package com.mivorio.dev413647.app964188;

/**
 * Receives the tags that AssetInfoLoader and HtmlMetadataTask read from an audio file.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
