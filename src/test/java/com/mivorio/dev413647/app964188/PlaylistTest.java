package com.mivorio.dev413647.app964188;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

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
        builder.repeatMode = repeatMode;
        return builder.build();
    }

    @Test
    public void nextStopsAtTheEndUnlessAllTracksRepeat() {
        Playlist off = playlist(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(4);
        off.next(Playlist.AdvanceMode.MANUAL);
        assertEquals(4, off.getCurrentIndex());
        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(4);
        all.next(Playlist.AdvanceMode.MANUAL);
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(4, all.getCurrentIndex());
    }

    @Test
    public void oneTrackRepeatsOnlyWhenTheTrackEnds() {
        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        one.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(1, one.getCurrentIndex());
        one.next(Playlist.AdvanceMode.MANUAL);
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheTracksAndTheCurrentTrack() {
        Playlist list = playlist(Playlist.RepeatMode.OFF);
        list.setCurrentIndex(3);
        String current = list.getCurrentItem().uri;
        for (int i = 0; i < 10; i++) {
            list.shuffle();
            assertEquals(current, list.getCurrentItem().uri);
        }
        assertEquals(5, list.size());
        for (String file : RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.Audio524050_track_files)) {
            assertTrue(list.indexOfUri(file) >= 0);
        }
    }

    @Test
    public void validIndexesAreTheRows() {
        Playlist list = playlist(Playlist.RepeatMode.OFF);
        assertFalse(list.isValidIndex(-1));
        assertTrue(list.isValidIndex(0));
        assertTrue(list.isValidIndex(4));
        assertFalse(list.isValidIndex(5));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = playlist(Playlist.RepeatMode.OFF).getItem(3);
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.areSame(item, copy));
        assertEquals(item.title, copy.title);
        assertTrue(copy.type.isLiveStream());
    }
}
