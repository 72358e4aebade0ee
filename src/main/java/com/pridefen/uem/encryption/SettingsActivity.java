/*
 * Builds the settings screen: inflates its layout, installs the toolbar as the support action bar
 * with an up arrow, and adds the preferences fragment only on a first creation.
 */
package com.pridefen.uem.encryption;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.pridefen.uem.encryption.fragments.PreferencesFragment;

/**
 * Hosts PreferencesFragment under a toolbar whose up arrow closes the screen.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.settings_toolbar));
        // Needs the action bar set on the line before; this call turns on the arrow that
        // onOptionsItemSelected handles.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.settings_container, new PreferencesFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow reports android.R.id.home; any other item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
