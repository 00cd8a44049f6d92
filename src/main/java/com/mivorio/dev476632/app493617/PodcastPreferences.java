/*
 * Settings screen that places PodcastPreferencesFragment inside a toolbar layout and gives other
 * code the stored default play mode. Lifecycle callbacks report creation, start and stop to the
 * app's analytics and ad helpers.
 */
package com.mivorio.dev476632.app493617;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
    protected Toolbar toolbar;

    /**
     * Reads the same "DEFAULT_PLAY_MODE" key that the fragment's list preference writes, and
     * returns STREAM when it is unset. valueOf throws if the stored string is not a PlaybackMode
     * name, so the list's entry values must match the enum names.
     */
    public static PlaybackMode getDefaultPlayMode(Context context) {
        PlaybackMode mode = PlaybackMode.STREAM;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            mode = PlaybackMode.valueOf(preferences.getString("DEFAULT_PLAY_MODE", PlaybackMode.STREAM.name()));
        }
        return mode;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Analytics.activityCreated(this);
        setContentView(R.layout.podcast_preferences_layout);

        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        PodcastPreferencesFragment fragment = new PodcastPreferencesFragment();
        // replace, not add, keeps a single fragment in the container when onCreate runs again
        // after the activity is recreated.
        transaction.replace(R.id.podcast_pref_content, fragment);
        transaction.commit();

        // If the layout has no toolbar, getSupportActionBar below returns the theme's action bar,
        // or null if the theme has none.
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The up arrow closes the screen instead of navigating to a parent activity; the
        // superclass still receives the item afterwards.
        if (id == android.R.id.home)
        {
            finish();
        }
        
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        Analytics.activityStarted(this, "Podcast Settings");
    }

    @Override
    public void onStop() {
        super.onStop();

        AdManager.activityStopped(this);
        
        Analytics.activityStopped(this);
    }
}
