package com.mivorio.dev413647.app964188;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {

    @Test
    public void rowsShowTheTitlesAndReportTapsAndLongPresses() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        final List<String> reports = new ArrayList<String>();
        Playlist playlist = new Playlist.PlaylistBuilder("Audio524039", "list")
                .addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"First", "Second"},
                        new String[] {"", ""}, new String[] {"ASSET", "ASSET"})
                .build();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new AudioListAdapter(activity,
                new AudioListAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        reports.add("click " + position);
                    }
                },
                new AudioListAdapter.ItemContextMenuListener() {
                    @Override
                    public void onCreateItemContextMenu(ContextMenu menu, int position) {
                        reports.add("menu " + position);
                    }
                },
                playlist, R.layout.audio_list_row_audio524039));
        activity.setContentView(recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        assertEquals(2, recycler.getChildCount());
        View second = recycler.getChildAt(1);
        assertEquals("Second", ((TextView) second.findViewById(R.id.row_title)).getText().toString());
        second.performClick();
        second.performLongClick();
        assertEquals("[click 1, menu 1]", reports.toString());
    }
}
