/*
 * Hosts five pages in a ViewPager under a bottom navigation bar and keeps the two in step: swiping
 * selects the matching nav item, and tapping an item moves the pager and sets the action bar
 * title. The pages live in the child fragment manager, which is why CategoriesFragment reaches
 * this fragment through getParentFragment(). The pager and the nav bar are held in public static
 * fields, which each new view overwrites.
 */
package app.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lantatro.android.MainActivity;
import com.lantatro.android.R;
import com.lantatro.utils.ApiClient;

public class DashboardFragment extends Fragment {

    public static ViewPager viewPager;
    public static BottomNavigationView bottomNavigation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);

        new ApiClient(getActivity());
        getParentFragmentManager();
        // The single-argument FragmentStatePagerAdapter constructor keeps the legacy behavior of
        // calling setUserVisibleHint on pages, which CategoriesFragment relies on to start its
        // first load.
        DashboardPagerAdapter adapter = new DashboardPagerAdapter(getChildFragmentManager());

        viewPager = (ViewPager) view.findViewById(R.id.vp_bottom);
        viewPager.setAdapter(adapter);
        // A limit of 5 covers every other page of the five, so once a page is created it is not
        // destroyed while switching and keeps its loaded state.
        viewPager.setOffscreenPageLimit(5);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                // This mapping must match both navListener and getItem(): 0 home, 1 latest, 2
                // categories, 3 popular, 4 rated.
                switch (position) {
                    // setSelectedItemId also fires navListener, so a swipe updates the action bar
                    // title as well; navListener's setCurrentItem then targets the page already
                    // shown.
                    case 4: bottomNavigation.setSelectedItemId(R.id.nav_bottom_rated);
                    break;
                    case 3: bottomNavigation.setSelectedItemId(R.id.nav_bottom_popular);
                    break;
                    case 2: bottomNavigation.setSelectedItemId(R.id.nav_bottom_cat);
                    break;
                    case 1: bottomNavigation.setSelectedItemId(R.id.nav_bottom_latest);
                    break;
                    case 0: bottomNavigation.setSelectedItemId(R.id.nav_bottom_home);
                    break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Assigned after the page listener is added; the listener reads this field only when a
        // page is selected.
        bottomNavigation = (BottomNavigationView) view.findViewById(R.id.navigation_bottom);
        bottomNavigation.setOnNavigationItemSelectedListener(navListener);

        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Maps each nav item to its page and its title. Returning true marks the item as selected; an
     * unknown id returns false, so that selection is not shown.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.nav_bottom_home:
                    viewPager.setCurrentItem(0);
                    ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.home));
                    return true;
                case R.id.nav_bottom_latest:
                    viewPager.setCurrentItem(1);
                    ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.latest));
                    return true;
                case R.id.nav_bottom_cat:
                    viewPager.setCurrentItem(2);
                    ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.categories));
                    return true;
                case R.id.nav_bottom_popular:
                    viewPager.setCurrentItem(3);
                    ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.popular));
                    return true;
                case R.id.nav_bottom_rated:
                    viewPager.setCurrentItem(4);
                    ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.rated));
                    return true;
            }
            return false;
        }
    };

    public class DashboardPagerAdapter extends FragmentStatePagerAdapter {
        DashboardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Positions 1, 3 and 4 are PageFragments of types 0, 1 and 2. Any position outside 0–4
            // falls back to a HomeFragment.
            switch (i) {
                case 0: return new HomeFragment();
                case 1: return PageFragments.newInstance(0);
                case 2: return new CategoriesFragment();
                case 3: return PageFragments.newInstance(1);
                case 4: return PageFragments.newInstance(2);
            }
            return new HomeFragment();
        }

        @Override
        public int getCount() {
            // Must stay equal to the number of cases in getItem and to the five nav items.
            return 5;
        }
    }
}
