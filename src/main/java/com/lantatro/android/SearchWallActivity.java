/*
 * Shows a search screen: a toolbar titled with AppConfig.searchQuery above a frame that holds the
 * fragment results() builds, with an up arrow that closes the activity. Subclasses override
 * results() to put other content in the same frame.
 */
package com.lantatro.android;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.gallery.PageFragments;

import com.lantatro.utils.AppConfig;

/**
 * The wallpapers that match AppConfig.searchQuery.
 */
public class SearchWallActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(AppConfig.searchQuery);
        // This runs only on a first start. After recreation the fragment manager restores the
        // earlier fragment, and adding another would stack a second one in the frame.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.frame_layout, results()).commit();
        }
    }

    protected Fragment results() {
        return PageFragments.newInstance(3);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
