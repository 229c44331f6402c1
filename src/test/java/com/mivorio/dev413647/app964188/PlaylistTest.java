/*
 * Checks that shuffling the five-track Audio524050 playlist, built from its resource arrays, keeps
 * every track and keeps the current track selected. The shuffle is repeated ten times so one lucky
 * order cannot pass the test alone.
 */
package com.mivorio.dev413647.app964188;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** The five tracks of Audio524050, built as the screen builds a list that is not expanded. */
    private Playlist playlist(Playlist.RepeatMode repeatMode) {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).withResources(context,
                R.array.Audio524050_track_files, R.array.Audio524050_track_titles,
                R.array.Audio524050_track_descriptions, R.array.Audio524050_track_types);
        // The repeat mode is set on the builder before build, so each list starts in the mode the
        // test passes in.
        builder.repeatMode = repeatMode;
        return builder.build();
    }

    @Test
    public void shuffleKeepsTheTracksAndTheCurrentTrack() {
        Playlist list = playlist(Playlist.RepeatMode.OFF);
        // Index 3 is the track that must remain current through each shuffle.
        list.setCurrentIndex(3);
        String current = list.getCurrentItem().uri;
        for (int i = 0; i < 10; i++) {
            list.shuffle();
            assertEquals(current, list.getCurrentItem().uri);
        }
        assertEquals(5, list.size());
        for (String file : RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.Audio524050_track_files)) {
            // Every URI from the resource array is still present after the shuffles, and the size
            // check above rules out duplicates filling its place.
            assertTrue(list.indexOfUri(file) >= 0);
        }
    }
}
