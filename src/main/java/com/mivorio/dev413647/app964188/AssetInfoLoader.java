package com.mivorio.dev413647.app964188;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags (title, artist, album, year) of an audio file packed in the app's assets.
 */
public class AssetInfoLoader extends TrackInfoLoader<AssetFileDescriptor> {

    public AssetInfoLoader(AudioInfoLoader.AudioInfoListener listener, TrackInfoCallback callback) {
        super(listener, callback);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        try {
            InputStream in = files[0].createInputStream();
            try {
                return readTags(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return fail(e.toString(), -2);
        }
    }
}
