/*
 * Builds the launcher list from the string resources in TITLES and starts the activity at the same
 * index in SCREENS when a row is tapped. The two arrays run in parallel, so a ListView position
 * picks both a title and a class.
 */
package net.mivorio.dev715649.app1007750;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher screen: lists the app's screens by title and opens the one tapped.
 */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener {
    /**
     * Must keep the same length and order as TITLES, because a row's position indexes both arrays.
     */
    private static final Class<?>[] SCREENS = {
            Audio567658.class, Audio567659.class, Audio567660.class, Website761258.class
    };
    private static final int[] TITLES = {
            R.string.Audio567658_activity_title, R.string.Audio567659_activity_title,
            R.string.Audio567660_activity_title, R.string.Website761258_activity_title
    };

    @Override
    protected void setContentView() {
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 opens Audio567658 and position 3 opens Website761258.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
