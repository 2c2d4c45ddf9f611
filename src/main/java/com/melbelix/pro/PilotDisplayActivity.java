/*
 * Sets up the pilot display screen from its layout, uses its toolbar as the action bar with an up
 * arrow, and fills the options menu from the pilot_display menu resource.
 */
package com.melbelix.pro;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

/**
 * The pilot display: the map (MapFragment), whose "where am I" item this screen's menu holds.
 */
public class PilotDisplayActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pilot_display);
        setSupportActionBar((Toolbar) findViewById(R.id.pilot_toolbar));
        // getSupportActionBar returns the toolbar only after setSupportActionBar, so this line
        // must come after it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pilot_display, menu);
        // Returning the superclass result keeps its default answer on whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }
}
