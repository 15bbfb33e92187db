/*
 * Shows the three screen titles in a plain list and starts the activity class at the tapped row's
 * position.
 */
package com.allarel.tahsin.audio;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher and the screens' parent: lists the three audio screens and opens the one tapped. */
public class MainActivity extends ListActivity {
    /**
     * The order here must match the order of the titles in onCreate, since the tapped row's
     * position indexes this array.
     */
    private static final Class<?>[] SCREENS = {Audio444470.class, Audio444471.class, Audio444476.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[]{
                getString(R.string.Audio444470_activity_title),
                getString(R.string.Audio444471_activity_title),
                getString(R.string.Audio444476_activity_title)}));
    }

    @Override
    protected void onListItemClick(ListView list, View row, int position, long id) {
        // position is the row index, 0 to 2, matching the three titles given to the adapter.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
