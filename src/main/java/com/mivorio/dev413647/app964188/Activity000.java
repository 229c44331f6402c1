/*
 * Builds a list screen in code from two string arrays: the titles array fills the rows, and the
 * screens array, matched by position, gives the class name started when a row is tapped.
 */
package com.mivorio.dev413647.app964188;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's root screen: lists the screens by their titles and starts the one tapped.
 */
public class Activity000 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The row position indexes into this array, so it must list classes in the same order as
        // the titles array and have at least as many entries, or a tap throws
        // ArrayIndexOutOfBoundsException.
        final String[] classes = getResources().getStringArray(R.array.activity_000_screens);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setClassName takes this app's package from the activity, so each entry must be a
                // full class name of an activity declared for this app.
                startActivity(new Intent().setClassName(Activity000.this, classes[position]));
            }
        });
        setContentView(list);
    }
}
