/*
 * Shows three GIF lists in a swipeable pager under three text tabs, with a search action in the
 * options menu. Each pager page is a WallpaperFragment created with its index 0, 1 or 2, and that
 * index chooses which list the page requests. Tapping a tab moves the pager, and the pager's
 * page-change callback repaints the tabs, so the highlight stays in step whether the user taps or
 * swipes. Submitting a search stores the query in the shared AppConfig.searchQuery before starting
 * the search activity.
 */
package app.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lantatro.android.R;
import com.lantatro.android.SearchGIFActivity;
import com.lantatro.utils.AppConfig;

public class GifTabsFragment extends Fragment {

    /**
     * Tab labels in pager order 0, 1 and 2; selectTab always repaints all three together.
     */
    private TextView latestTab, popularTab, ratedTab;
    private ViewPager viewPager;
    /**
     * Listener attached to the SearchView built in onCreateOptionsMenu each time the menu is
     * created.
     */
    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // The query travels through the static AppConfig field, not the Intent; a
            // WallpaperFragment with tab position 3 reads it from there.
            AppConfig.searchQuery = query;
            Intent intent = new Intent(getActivity(), SearchGIFActivity.class);
            startActivity(intent);
            // True marks the submit as handled, so the SearchView takes no default action of its
            // own.
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // False leaves typing to the SearchView's default handling; nothing is done per
            // keystroke.
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_gif, container, false);

        // The child fragment manager ties the page fragments to this fragment's lifecycle rather
        // than the activity's.
        GifTabsAdapter adapter = new GifTabsAdapter(getChildFragmentManager());
        latestTab = (TextView) root.findViewById(R.id.tv_gif_latest);
        popularTab = (TextView) root.findViewById(R.id.tv_gif_popular);
        ratedTab = (TextView) root.findViewById(R.id.tv_gif_rated);
        viewPager = (ViewPager) root.findViewById(R.id.container_gifs);

        viewPager.setAdapter(adapter);
        // With three pages, a limit of 3 keeps every page's fragment alive once made, so each tab
        // keeps the list it loaded while the user switches tabs.
        viewPager.setOffscreenPageLimit(3);
        // Paints tab 0 as selected to match the pager's starting page; it needs the three tab
        // views found above.
        selectTab(0);

        latestTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(0);
                // selectTab runs first so the highlight changes at once; onPageSelected repeats it
                // with the same index when the page actually changes, which repaints the same
                // state.
                viewPager.setCurrentItem(0);
            }
        });

        popularTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1);
                viewPager.setCurrentItem(1);
            }
        });

        ratedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(2);
                viewPager.setCurrentItem(2);
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab highlight in step when the user swipes instead of tapping.
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Without this call, onCreateOptionsMenu is not invoked for this fragment.
        setHasOptionsMenu(true);
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items already in the menu so each rebuild leaves a single search item.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);

        MenuItem search = menu.findItem(R.id.menu_search);
        // The search field stays collapsed to its icon until tapped and sits in the action bar
        // when there is room.
        search.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Fixed three-page adapter; each position is passed straight through as the page's tab index.
     */
    public class GifTabsAdapter extends FragmentPagerAdapter {

        GifTabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return WallpaperFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    /**
     * Highlights the tab at pos with the accent colour and the selected background, and resets the
     * other two to white on the plain background. Any pos other than 0 or 1 selects the third tab.
     * It calls getActivity(), so the fragment must be attached.
     */
    private void selectTab(int pos) {
        if (pos == 0) {
            latestTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
            popularTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            ratedTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            latestTab.setBackgroundResource(R.drawable.bg_tab_gifs_selected);
            popularTab.setBackgroundResource(R.drawable.bg_tab_gifs);
            ratedTab.setBackgroundResource(R.drawable.bg_tab_gifs);
        } else if (pos == 1) {
            popularTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
            latestTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            ratedTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            popularTab.setBackgroundResource(R.drawable.bg_tab_gifs_selected);
            latestTab.setBackgroundResource(R.drawable.bg_tab_gifs);
            ratedTab.setBackgroundResource(R.drawable.bg_tab_gifs);
        } else {
            ratedTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
            popularTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            latestTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            ratedTab.setBackgroundResource(R.drawable.bg_tab_gifs_selected);
            popularTab.setBackgroundResource(R.drawable.bg_tab_gifs);
            latestTab.setBackgroundResource(R.drawable.bg_tab_gifs);
        }
    }

}
