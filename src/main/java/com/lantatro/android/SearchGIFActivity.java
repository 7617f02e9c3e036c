/*
 * Shows the search screen of SearchWallActivity, but fills its frame with a WallpaperFragment
 * whose "pos" argument is 3 and which is marked as visible to the user.
 */
package com.lantatro.android;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.gallery.WallpaperFragment;

/**
 * The GIFs that match AppConfig.searchQuery, in the GIF grid.
 */
public class SearchGIFActivity extends SearchWallActivity {

    @Override
    protected Fragment results() {
        WallpaperFragment fragment = new WallpaperFragment();
        Bundle args = new Bundle();
        args.putInt("pos", 3);
        fragment.setArguments(args);
        fragment.setUserVisibleHint(true);
        return fragment;
    }
}
