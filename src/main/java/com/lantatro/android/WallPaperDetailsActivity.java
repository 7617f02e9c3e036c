/*
 * Shows a swipeable full-screen pager over the shared AppConfig.wallpapers list, starting at the
 * index from extra "pos". Each page is a plain ImageView that Picasso fills. Each selected page
 * sets the toolbar title to that wallpaper's category and stores the wallpaper in CategoryCache's
 * "recent" list. The adapter reads the list's size and items directly and is never notified of
 * changes.
 */
package com.lantatro.android;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lantatro.utils.AppConfig;
import com.lantatro.utils.CategoryCache;
import com.squareup.picasso.Picasso;

/**
 * Pages through AppConfig.wallpapers from extra "pos"; each wallpaper shown is recorded as
 * recently viewed.
 */
public class WallPaperDetailsActivity extends AppCompatActivity {

    /**
     * Opened once per screen, show() writes each viewed wallpaper through it.
     */
    private CategoryCache cache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper_details);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        cache = new CategoryCache(this);
        ViewPager pager = findViewById(R.id.vp_wall_details);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return AppConfig.wallpapers.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the view itself as the page key, so key and view are
                // compared by identity.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(WallPaperDetailsActivity.this);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Picasso.get().load(AppConfig.wallpapers.get(position).getImageUrl())
                        .placeholder(R.drawable.placeholder_wall).into(image);
                // The pager does not attach pages itself. The adapter adds each page here and
                // removes it again in destroyItem.
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                show(position);
            }
        });
        // The index must lie inside AppConfig.wallpapers, since show() reads it directly. It
        // defaults to 0, the first wallpaper.
        int position = getIntent().getIntExtra("pos", 0);
        pager.setCurrentItem(position);
        // This covers the start page, which onPageSelected misses when setCurrentItem leaves the
        // pager on page 0. Recording the same wallpaper twice just replaces its earlier row in the
        // cache.
        show(position);
    }

    private void show(int position) {
        getSupportActionBar().setTitle(AppConfig.wallpapers.get(position).getCategoryName());
        // Saving under "recent" with an id already there replaces that row and refreshes its seen
        // time. The wallpaper then appears once in the recent list, at the front.
        cache.addRecent(AppConfig.wallpapers.get(position));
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
