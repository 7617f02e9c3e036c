/*
 * Builds the gallery's home screen. It shows a featured pager and horizontal rows of recent,
 * latest and popular wallpapers plus categories, all filtered by one stored wall type (Portrait,
 * Landscape or Square). onCreateView wires the views, settles the wall type from the enabled
 * types, then calls resizeViews and loadWalls. loadWalls fills the four wall lists and the
 * category list from a HomeTask when online or from CategoryCache when offline, and both paths end
 * in setupAdapters, which rebuilds the adapters and then calls updateVisibility. Taps call
 * wallHelper.openItem with a type string, and the CategoryClickListener handed to ApiClient
 * switches on the same strings to open the details screen through the static AppConfig.wallpapers
 * or to open a category fragment. The floating button cycles the wall type and repeats the
 * resize-and-load path.
 */
package app.gallery;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.lantatro.android.MainActivity;
import com.lantatro.android.R;
import com.lantatro.android.SearchWallActivity;
import com.lantatro.android.WallPaperDetailsActivity;
import com.lantatro.utils.AppConfig;
import com.lantatro.utils.ApiClient;
import com.lantatro.utils.CategoryCache;
import com.lantatro.utils.ItemClickHelper;
import com.lantatro.utils.SessionStore;
import com.tiagosantos.enchantedviewpager.EnchantedViewPager;
import com.unity3d.ads.UnityAds;

import app.tasks.StatusTask;
import app.tasks.HomeTask;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import jp.wasabeef.recyclerview.adapters.AnimationAdapter;
import jp.wasabeef.recyclerview.adapters.ScaleInAnimationAdapter;
import app.adapters.CategoryAdapter;
import app.adapters.WallAdapter;
import app.listeners.AuthListener;
import app.listeners.CategoryClickListener;
import app.listeners.HomeDataListener;
import app.listeners.PositionClickListener;
import app.items.Category;
import app.items.Tag;
import app.items.Wallpaper;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

/**
 * Each load rebuilds adapters from this fragment's own lists, while shared state lives in statics:
 * AppConfig holds the enabled types, ad counter, login state and the list handed to the details
 * screen, and DashboardFragment.viewPager holds the sibling pages.
 */
public class HomeFragment extends Fragment {
    /**
     * Set true only when at most one wall type is enabled; the two-second toggle hint in
     * setupAdapters is scheduled only while it is false.
     */
    private Boolean showcaseNeeded = Boolean.FALSE;
    private CircularProgressBar progressBar;
    private View recentView, latestView, popularView;
    /**
     * Holds the selected wall type through getWallType and setWallType; every load, resize,
     * adapter and icon choice reads it again rather than keeping a copy in this class.
     */
    private SessionStore wallType;
    private ApiClient wallHelper;

    private RecyclerView recentRecycler, latestRecycler, popularRecycler, categoryRecycler;
    private LinearLayout recentSection, latestSection, popularSection, categorySection, mainLayout;
    private Button recentAllButton, latestAllButton, popularAllButton, categoryAllButton;
    /**
     * Created once in onCreateView and refilled in place by the online path; the offline path in
     * loadWalls assigns new list objects instead, and adapters are rebuilt after each load either
     * way.
     */
    private ArrayList<Wallpaper> featuredWalls, recentWalls, latestWalls, popularWalls;
    private ArrayList<Category> categories;
    private WallAdapter recentWallAdapter, latestWallAdapter, popularWallAdapter;
    private CategoryAdapter categoryAdapter;
    private EnchantedViewPager featuredPager;
    /**
     * Built on the first setupAdapters call and reused afterwards; getCount and instantiateItem
     * read the featuredWalls field on each call, so the adapter follows whichever list object that
     * field holds.
     */
    private FeaturedPagerAdapter featuredAdapter;
    private FloatingActionButton wallTypeFab;
    private CategoryCache api;
    /**
     * Last hint built by setupAdapters; it is null until then, and dismissShowcase checks for
     * that.
     */
    private ShowcaseView showcase;

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        // Shown in the action bar when there is room, and the search view collapses back into its
        // icon.
        menu.findItem(R.id.menu_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(searchListener);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * A submitted query leaves this screen: it is stored in the static AppConfig.searchQuery, not
     * in the intent, so SearchWallActivity has to read it from there.
     */
    private SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            AppConfig.searchQuery = query;
            Intent intent = new Intent(getActivity(), SearchWallActivity.class);
            startActivity(intent);
            // Returning true marks the submit as handled, so the SearchView does not act on it
            // further.
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Returning false leaves typing to the SearchView's default handling; nothing is
            // searched until the query is submitted.
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        // Loaded before loadWalls, whose offline branch reads walls and categories from it and
        // whose online branch sends its cached JSON with the request.
        api = new CategoryCache(getActivity());
        api.load();

        wallType = new SessionStore(getActivity());

        // The type strings in this switch match those this class passes to wallHelper.openItem:
        // recent, latest, popular and featured open the details screen, and cat opens a category
        // page. dismissShowcase runs first to remove a hint still on screen.
        wallHelper = new ApiClient(getActivity(), new CategoryClickListener() {
            @Override
            public void onClick(int position, String type) {
                dismissShowcase();

                switch (type) {
                    case "recent":
                        Intent intent = new Intent(getActivity(), WallPaperDetailsActivity.class);
                        // The details screen gets its list through the shared static
                        // AppConfig.wallpapers, which is cleared and refilled here, plus the
                        // tapped index as pos; for example, tapping the third recent item passes
                        // pos 2 over a copy of recentWalls.
                        AppConfig.wallpapers.clear();
                        AppConfig.wallpapers.addAll(recentWalls);
                        intent.putExtra("pos", position);
                        intent.putExtra("page", 0);
                        startActivity(intent);
                        break;

                    case "latest":
                        intent = new Intent(getActivity(), WallPaperDetailsActivity.class);
                        AppConfig.wallpapers.clear();
                        AppConfig.wallpapers.addAll(latestWalls);
                        intent.putExtra("pos", position);
                        intent.putExtra("page", 0);
                        startActivity(intent);
                        break;

                    case "popular":
                        intent = new Intent(getActivity(), WallPaperDetailsActivity.class);
                        AppConfig.wallpapers.clear();
                        AppConfig.wallpapers.addAll(popularWalls);
                        intent.putExtra("pos", position);
                        intent.putExtra("page", 0);
                        startActivity(intent);
                        break;

                    case "cat":
                        // position indexes the categories list, so it has to come from the same
                        // list the category row is showing.
                        Fragment fragment = new CategoryWallsFragment();
                        Bundle args = new Bundle();
                        args.putString("cid", categories.get(position).getId());
                        args.putString("cname", categories.get(position).getName());
                        args.putString("from", "");
                        fragment.setArguments(args);
                        // The page is added in the parent fragment's own manager and the parent is
                        // hidden, so this needs a parent fragment and a MainActivity host; the
                        // back stack entry named after the category lets back bring the dashboard
                        // back.
                        FragmentTransaction transaction = getParentFragment().getParentFragmentManager().beginTransaction();
                        transaction.hide(getParentFragment());
                        transaction.add(R.id.frame_layout, fragment, categories.get(position).getName());
                        transaction.addToBackStack(categories.get(position).getName());
                        transaction.commit();
                        ((MainActivity) getActivity()).getSupportActionBar().setTitle(categories.get(position).getName());
                        break;

                    // For featured, the index comes from featuredPager.getCurrentItem() in the
                    // pager's click listener, not from the page that built that listener.
                    case "featured":
                        intent = new Intent(getActivity(), WallPaperDetailsActivity.class);
                        AppConfig.wallpapers.clear();
                        AppConfig.wallpapers.addAll(featuredWalls);
                        intent.putExtra("pos", position);
                        intent.putExtra("page", 0);
                        startActivity(intent);
                        break;
                }
            }
        });
        featuredWalls = new ArrayList<>();
        recentWalls = new ArrayList<>();
        latestWalls = new ArrayList<>();
        popularWalls = new ArrayList<>();
        categories = new ArrayList<>();

        wallTypeFab = (FloatingActionButton) view.findViewById(R.id.fab_wallType);

        // Pick an enabled wall type; with only one type enabled the toggle button is hidden
        String type = "";
        // Only a type that is enabled may be stored. With all three enabled, or portrait plus one
        // other, the saved choice is kept as it is, unless it is the disabled third type.
        if (AppConfig.portraitEnabled && AppConfig.landscapeEnabled && AppConfig.squareEnabled) {
            showcaseNeeded = Boolean.FALSE;
            type = wallType.getWallType();
        } else if ((AppConfig.portraitEnabled && AppConfig.landscapeEnabled) || (AppConfig.portraitEnabled && AppConfig.squareEnabled)) {
            showcaseNeeded = Boolean.FALSE;
            type = wallType.getWallType();
            // Example: with portrait and square enabled and Landscape saved, the saved type is
            // replaced by Portrait.
            if ((type.equals("Landscape") && !AppConfig.landscapeEnabled) || (type.equals("Square") && !AppConfig.squareEnabled)) {
                type = "Portrait";
            }
        } else if (AppConfig.squareEnabled && AppConfig.landscapeEnabled) {
            showcaseNeeded = Boolean.FALSE;
            // Portrait is off in this branch, so a saved Portrait becomes Landscape, while a saved
            // Landscape or Square is kept.
            if (wallType.getWallType().equals("Portrait")) {
                type = "Landscape";
            } else {
                type = wallType.getWallType();
            }
        } else {
            // Reached with at most one type enabled. The first enabled one wins; with none
            // enabled, type stays an empty string, and that empty string is stored. The button is
            // hidden because there is no other type to switch to.
            showcaseNeeded = Boolean.TRUE;
            if (AppConfig.portraitEnabled) {
                type = "Portrait";
            } else if (AppConfig.landscapeEnabled) {
                type = "Landscape";
            } else if (AppConfig.squareEnabled) {
                type = "Square";
            }
            wallTypeFab.setVisibility(View.GONE);
        }
        // Stored back even when unchanged, so later getWallType calls return only the resolved
        // type.
        wallType.setWallType(type);
        updateWallTypeIcon();

        wallTypeFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mark the other dashboard pages for reloading with the new wall type
                try {
                    // instantiateItem is used to reach the dashboard page objects at indexes 1, 3
                    // and 4, which get refresh, and at index 2, which gets firstLoad. Any failure
                    // here, such as a null viewPager or a different class at an index, is printed
                    // and the toggle still goes on.
                    PageFragments f = ((PageFragments) DashboardFragment.viewPager.getAdapter().instantiateItem(DashboardFragment.viewPager, 1));
                    f.refresh = true;
                    f = ((PageFragments) DashboardFragment.viewPager.getAdapter().instantiateItem(DashboardFragment.viewPager, 3));
                    f.refresh = true;
                    f = ((PageFragments) DashboardFragment.viewPager.getAdapter().instantiateItem(DashboardFragment.viewPager, 4));
                    f.refresh = true;
                    CategoriesFragment fr = ((CategoriesFragment) DashboardFragment.viewPager.getAdapter().instantiateItem(DashboardFragment.viewPager, 2));
                    fr.firstLoad = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                dismissShowcase();
                // Cycles Portrait → Landscape → Square → Portrait, skipping disabled types; for
                // example, with only portrait and square on, Portrait goes to Square and Square
                // goes back to Portrait. A type matching no case, or one with no other enabled
                // type, keeps its stored value.
                switch (wallType.getWallType()) {
                    case "Portrait":
                        if (AppConfig.landscapeEnabled) {
                            wallType.setWallType("Landscape");
                        } else if (AppConfig.squareEnabled) {
                            wallType.setWallType("Square");
                        }
                        break;
                    case "Landscape":
                        if (AppConfig.squareEnabled) {
                            wallType.setWallType("Square");
                        } else if (AppConfig.portraitEnabled) {
                            wallType.setWallType("Portrait");
                        }
                        break;
                    case "Square":
                        if (AppConfig.portraitEnabled) {
                            wallType.setWallType("Portrait");
                        } else if (AppConfig.landscapeEnabled) {
                            wallType.setWallType("Landscape");
                        }
                        break;
                }
                // The icon and sizes follow the new type before loadWalls runs, because its
                // request and adapters read the stored type.
                updateWallTypeIcon();
                resizeViews();
                loadWalls();
            }
        });

        recentSection = (LinearLayout) view.findViewById(R.id.ll_recent);
        latestSection = (LinearLayout) view.findViewById(R.id.ll_latest);
        popularSection = (LinearLayout) view.findViewById(R.id.ll_popular);
        categorySection = (LinearLayout) view.findViewById(R.id.ll_cat);

        categoryAllButton = (Button) view.findViewById(R.id.button_cat_all);
        recentAllButton = (Button) view.findViewById(R.id.button_recent_all);
        latestAllButton = (Button) view.findViewById(R.id.button_latest_all);
        popularAllButton = (Button) view.findViewById(R.id.button_popular_all);

        recentView = (View) view.findViewById(R.id.view_recent);
        latestView = (View) view.findViewById(R.id.view_latest);
        popularView = (View) view.findViewById(R.id.view_popular);

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.ll_adView1);
        wallHelper.showBannerAd(layout);

        recentRecycler = (RecyclerView) view.findViewById(R.id.rv_home_recent);
        // setHasFixedSize tells each RecyclerView that changes to its items do not change its own
        // size, so it can skip a full relayout on each change.
        recentRecycler.setHasFixedSize(true);
        LinearLayoutManager recentLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recentRecycler.setLayoutManager(recentLayoutManager);

        latestRecycler = (RecyclerView) view.findViewById(R.id.rv_home_latest);
        latestRecycler.setHasFixedSize(true);
        LinearLayoutManager latestLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        latestRecycler.setLayoutManager(latestLayoutManager);

        popularRecycler = (RecyclerView) view.findViewById(R.id.rv_home_popular);
        popularRecycler.setHasFixedSize(true);
        LinearLayoutManager popularLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        popularRecycler.setLayoutManager(popularLayoutManager);

        categoryRecycler = (RecyclerView) view.findViewById(R.id.rv_home_cat);
        categoryRecycler.setHasFixedSize(true);
        LinearLayoutManager categoryLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        categoryRecycler.setLayoutManager(categoryLayoutManager);

        mainLayout = (LinearLayout) view.findViewById(R.id.ll_main_home);
        progressBar = (CircularProgressBar) view.findViewById(R.id.pb_home);

        // Reset on each view creation, which always ends in loadWalls.
        AppConfig.refreshNeeded = Boolean.FALSE;

        recentAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Recent has no dashboard page, so it opens as its own fragment over the parent,
                // the same way a category does, with the recent_wallpaper string used as tag, back
                // stack name and title.
                RecentWallsFragment fragment = new RecentWallsFragment();
                FragmentTransaction transaction = getParentFragment().getParentFragmentManager().beginTransaction();
                transaction.hide(getParentFragment());
                transaction.add(R.id.frame_layout, fragment, getString(R.string.recent_wallpaper));
                transaction.addToBackStack(getString(R.string.recent_wallpaper));
                transaction.commit();
                ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.recent_wallpaper));

            }
        });

        latestAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Latest, popular and categories are pages 1, 3 and 2 of the shared static
                    // DashboardFragment.viewPager. When that is null the tap does nothing, and the
                    // title is set only after the page switch.
                    if (null != DashboardFragment.viewPager) {
                        DashboardFragment.viewPager.setCurrentItem(1);
                        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.latest));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        popularAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    if (null != DashboardFragment.viewPager) {
                        DashboardFragment.viewPager.setCurrentItem(3);
                        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.popular));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        categoryAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    if (null != DashboardFragment.viewPager) {
                        DashboardFragment.viewPager.setCurrentItem(2);
                        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.categories));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // ItemClickHelper turns touches on the category row into item positions; the ad counter is
        // stepped after the category page opens.
        categoryRecycler.addOnItemTouchListener(new ItemClickHelper(getActivity(), new ItemClickHelper.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                wallHelper.openItem(position, "cat");
                if (AppConfig.adsEnabled) {
                    showAdIfNeeded();
                }
            }
        }));

        featuredPager = (EnchantedViewPager) view.findViewById(R.id.infinitViewPager);
        featuredPager.X();
        featuredPager.Y();
        // resizeViews runs before the first load, so the pager already has its height for the
        // stored type.
        resizeViews();

        loadWalls();

        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Sizes the featured pager from the screen and the wall type, and gives the three small side
     * views a size of 90 by px. The pager height is screen width times 0.55 for portrait, width
     * times 0.3 for landscape, or screen height minus 200 for square; for example, a width of 1080
     * gives 594 or 324, and a height of 1920 gives 1720. px is 230, 120 or 160 dp converted to
     * pixels, such as 690, 360 or 480 at density 3.
     */
    private void resizeViews() {

        Resources r = getResources();
        LinearLayout.LayoutParams layoutParams;
        int px = 0;
        // Compared with string resources, while the rest of the class compares with literals; a
        // type matching none of the three resources takes the last branch, which repeats the
        // portrait sizes.
        if (wallType.getWallType().equals(getString(R.string.portrait))) {

            double width = wallHelper.getScreenWidth();
            width = width * 0.55;
            px = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 230, r.getDisplayMetrics()
            );

            layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) width);

        } else if (wallType.getWallType().equals(getString(R.string.landscape))) {

            double width = wallHelper.getScreenWidth();
            width = width * 0.3;
            px = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 120, r.getDisplayMetrics()
            );

            layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) width);

        } else if (wallType.getWallType().equals(getString(R.string.square))) {

            double width = wallHelper.getScreenHeight();
            px = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 160, r.getDisplayMetrics()
            );

            layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) width - 200);
        } else {
            double width = wallHelper.getScreenWidth();
            width = width * 0.55;
            px = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 230, r.getDisplayMetrics()
            );

            layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) width);
        }

        // Margins are raw pixels, not dp.
        layoutParams.setMargins(0, 50, 0, 50);
        featuredPager.setLayoutParams(layoutParams);

        // One LayoutParams object is shared by all three views, and its rules pin each view to the
        // right end of its parent, so each parent has to be a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(90, px);
        layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_END);
        popularView.setLayoutParams(layoutParams1);
        latestView.setLayoutParams(layoutParams1);
        recentView.setLayoutParams(layoutParams1);


    }


    /**
     * Online, the HomeTask result is appended to the cleared lists; offline, the lists are read
     * from CategoryCache for the current type, directly on the calling thread. Both paths end in
     * setupAdapters.
     */
    private void loadWalls() {
        if (wallHelper.isNetworkAvailable()) {

            HomeTask homeTask = new HomeTask(getActivity(), new HomeDataListener() {
                @Override
                public void onLoaded(String err, ArrayList<Wallpaper> feat, ArrayList<Wallpaper> latest, ArrayList<Wallpaper> pop, ArrayList<Wallpaper> recent, ArrayList<Category> cat, ArrayList<Tag> tags) {
                    // Results that arrive while getActivity() returns null are dropped; setupAdapters needs
                    // it to build adapters and inflate pages.
                    if (getActivity() != null) {
                        // Appended into the lists that onStart cleared, so the adapters built next
                        // hold only this result.
                        featuredWalls.addAll(feat);
                        latestWalls.addAll(latest);
                        popularWalls.addAll(pop);
                        recentWalls.addAll(recent);
                        categories.addAll(cat);
                        AppConfig.tags.addAll(tags);

                        setupAdapters();
                    }
                }

                @Override
                public void onStart() {
                    // onStart empties every list and the static AppConfig.tags before results
                    // arrive, so onLoaded's addAll never stacks a second load on top of the first.
                    // Notifying the featured adapter drops its old pages while the progress bar
                    // shows.
                    AppConfig.tags.clear();
                    featuredWalls.clear();
                    recentWalls.clear();
                    latestWalls.clear();
                    popularWalls.clear();
                    categories.clear();

                    if (featuredAdapter != null) {
                        featuredAdapter.notifyDataSetChanged();
                    }
                    mainLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }, wallHelper.getAPIRequest("get_home", 0, api.getCachedJson(wallType.getWallType(), ""), wallType.getWallType(), "", "", "", "", "", "", "", "", AppConfig.user.getId(), ""));
            // Runs the request built from the current wall type, the cached home JSON for that
            // type and the user id.
            homeTask.execute(new String[0]);
        } else {
            // These calls assign new list objects rather than filling the old ones; popularWalls
            // comes from the latest source with views passed as its second argument.
            recentWalls = api.getRecentWalls(wallType.getWallType(), "", "10");

            featuredWalls = api.getWalls("featured", "", wallType.getWallType(), "");
            latestWalls = api.getWalls("latest", "", wallType.getWallType(), "");
            popularWalls = api.getWalls("latest", "views", wallType.getWallType(), "");
            categories = api.getCategories();

            setupAdapters();
        }
    }

    /**
     * Hides the hint only if one exists and is showing; exceptions from hide are printed and
     * ignored, so the tap that called this still proceeds.
     */
    private void dismissShowcase() {
        try {
            if (showcase != null && showcase.isShowing()) {
                showcase.hide();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Id is an index into featuredWalls, not a wallpaper id; the server id is read from that
     * entry. Logged-out users are sent to login, and with no network only a toast is shown.
     */
    private void toggleFavorite(int Id, RelativeLayout layout) {
        if (AppConfig.isLogged) {
            if (wallHelper.isNetworkAvailable()) {
                StatusTask t = new StatusTask(new AuthListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onResult(String succ, String type, String message) {
                        // Only a success value of 1 changes state: type 1 marks the wallpaper as
                        // favourite, and any other type clears the mark. Other results give no
                        // message.
                        if (succ.equals("1")) {
                            if (type.equals("1")) {
                                featuredWalls.get(Id).setFavorite(true);
                            } else {
                                featuredWalls.get(Id).setFavorite(false);
                            }
                            wallHelper.showSnackBar(layout, message);
                        }
                    }

                }, wallHelper.getAPIRequest("favorite_post", 0, featuredWalls.get(Id).getId(), "", "", "", "", "", "", "", "", "", AppConfig.user.getId(), "android"));
                t.execute(new String[0]);
            } else {
                Toast.makeText(getActivity(), getString(R.string.internet_not_connected), Toast.LENGTH_SHORT).show();
            }

        } else {
            wallHelper.openLogin();
        }
    }

    /**
     * Builds fresh adapters for the three wall rows and the category row on each call, each
     * wrapped in a scale-in animation run only on first display, for 500 ms with a mild overshoot.
     * The featured adapter is created once and only notified later; then updateVisibility shows
     * the content, and the toggle hint is scheduled when allowed.
     */
    private void setupAdapters() {

        // Each wall adapter is given the current wall type along with its list; a tap opens the
        // item and then steps the ad counter.
        recentWallAdapter = new WallAdapter(getActivity(), wallType.getWallType(), recentWalls, new PositionClickListener() {
            @Override
            public void onPositionClick(int pos) {
                wallHelper.openItem(pos, "recent");
                if (AppConfig.adsEnabled) {
                    showAdIfNeeded();
                }
            }
        });
        AnimationAdapter recentAnimationAdapter = new ScaleInAnimationAdapter(recentWallAdapter);
        recentAnimationAdapter.setFirstOnly(true);
        recentAnimationAdapter.setDuration(500);
        recentAnimationAdapter.setInterpolator(new OvershootInterpolator(.9f));
        recentRecycler.setAdapter(recentAnimationAdapter);


        latestWallAdapter = new WallAdapter(getActivity(), wallType.getWallType(), latestWalls, new PositionClickListener() {
            @Override
            public void onPositionClick(int pos) {
                wallHelper.openItem(pos, "latest");
                if (AppConfig.adsEnabled) {
                    showAdIfNeeded();
                }
            }
        });
        AnimationAdapter latestAnimationAdapter = new ScaleInAnimationAdapter(latestWallAdapter);
        latestAnimationAdapter.setFirstOnly(true);
        latestAnimationAdapter.setDuration(500);
        latestAnimationAdapter.setInterpolator(new OvershootInterpolator(.9f));

        latestRecycler.setAdapter(latestAnimationAdapter);


        popularWallAdapter = new WallAdapter(getActivity(), wallType.getWallType(), popularWalls, new PositionClickListener() {
            @Override
            public void onPositionClick(int pos) {
                wallHelper.openItem(pos, "popular");
                if (AppConfig.adsEnabled) {
                    showAdIfNeeded();
                }
            }
        });
        AnimationAdapter popularAnimationAdapter = new ScaleInAnimationAdapter(popularWallAdapter);
        popularAnimationAdapter.setFirstOnly(true);
        popularAnimationAdapter.setDuration(500);
        popularAnimationAdapter.setInterpolator(new OvershootInterpolator(.9f));
        popularRecycler.setAdapter(popularAnimationAdapter);


        categoryAdapter = new CategoryAdapter(getActivity(), categories);
        AnimationAdapter categoryAnimationAdapter = new ScaleInAnimationAdapter(categoryAdapter);
        categoryAnimationAdapter.setFirstOnly(true);
        categoryAnimationAdapter.setDuration(500);
        categoryAnimationAdapter.setInterpolator(new OvershootInterpolator(.9f));
        categoryRecycler.setAdapter(categoryAnimationAdapter);


        // On later loads, setCurrentItem(0) returns the pager to its first page, since the old
        // index may lie past the end of the new list.
        if (featuredAdapter == null) {
            featuredAdapter = new FeaturedPagerAdapter();
            featuredAdapter.q();
            featuredPager.setAdapter(featuredAdapter);
        } else {
            featuredAdapter.notifyDataSetChanged();
            featuredPager.setCurrentItem(0);
        }

        updateVisibility();

        // Point out the wall type toggle once the content is shown
        if (!showcaseNeeded) {
            // Handler() binds to the looper of the current thread, which is the main thread here;
            // the hint is posted 2000 ms after the content is shown.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The user may have left home within the two seconds.
                    if (!isAdded()) return;
                    // The hint text names the type the button would switch to next, in the same
                    // order as its click handler; for example, Portrait with landscape off and
                    // square on shows click_chage_square. Each type uses its own singleShot id
                    // (111, 222, 333), so ShowcaseView shows each hint only once, and an unmatched
                    // type shows none.
                    switch (wallType.getWallType()) {
                        case "Portrait":
                            String type = "";
                            if (AppConfig.landscapeEnabled) {
                                type = getString(R.string.click_chage_landscape);
                            } else if (AppConfig.squareEnabled) {
                                type = getString(R.string.click_chage_square);
                            }

                            ShowcaseView.Builder builder = new ShowcaseView.Builder(getActivity());
                            builder.withMaterialShowcase();
                            builder.setStyle(R.style.CustomShowcaseTheme);
                            builder.setTarget(new ViewTarget(wallTypeFab));
                            builder.setContentTitle(getString(R.string.toggle_wall_type));
                            builder.setContentText(type);
                            builder.hideOnTouchOutside();
                            builder.singleShot(111);
                            showcase = builder.build();
                            showcase.hideButton();
                            showcase.forceTextPosition(1);

                            break;
                        case "Landscape":
                            type = "";
                            if (AppConfig.squareEnabled) {
                                type = getString(R.string.click_chage_square);
                            } else if (AppConfig.portraitEnabled) {
                                type = getString(R.string.click_chage_portrait);
                            }

                            ShowcaseView.Builder builder1 = new ShowcaseView.Builder(getActivity());
                            builder1.withMaterialShowcase();
                            builder1.setStyle(R.style.CustomShowcaseTheme);
                            builder1.setTarget(new ViewTarget(wallTypeFab));
                            builder1.setContentTitle(getString(R.string.toggle_wall_type));
                            builder1.setContentText(type);
                            builder1.hideOnTouchOutside();
                            builder1.singleShot(222);
                            showcase = builder1.build();
                            showcase.hideButton();
                            showcase.forceTextPosition(1);
                            break;

                        case "Square":
                            type = "";
                            if (AppConfig.portraitEnabled) {
                                type = getString(R.string.click_chage_portrait);
                            } else if (AppConfig.landscapeEnabled) {
                                type = getString(R.string.click_chage_landscape);
                            }

                            ShowcaseView.Builder builder2 = new ShowcaseView.Builder(getActivity());
                            builder2.withMaterialShowcase();
                            builder2.setStyle(R.style.CustomShowcaseTheme);
                            builder2.setTarget(new ViewTarget(wallTypeFab));
                            builder2.setContentTitle(getString(R.string.toggle_wall_type));
                            builder2.setContentText(type);
                            builder2.hideOnTouchOutside();
                            builder2.singleShot(333);
                            showcase = builder2.build();
                            showcase.hideButton();
                            showcase.forceTextPosition(1);
                            break;
                    }
                }
            }, 2000);
        }
    }

    /**
     * Swaps the progress bar for the content and hides empty sections. Recent needs at least two
     * walls and the others at least one, so a single recent wall hides its row.
     */
    private void updateVisibility() {
        mainLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        if (recentWalls.size() < 2) {
            recentSection.setVisibility(View.GONE);
        } else {

            recentSection.setVisibility(View.VISIBLE);
        }

        if (latestWalls.size() == 0) {
            latestSection.setVisibility(View.GONE);
        } else {
            latestSection.setVisibility(View.VISIBLE);
        }

        if (popularWalls.size() == 0) {
            popularSection.setVisibility(View.GONE);
        } else {
            popularSection.setVisibility(View.VISIBLE);
        }

        if (categories.size() == 0) {
            categorySection.setVisibility(View.GONE);
        } else {
            categorySection.setVisibility(View.VISIBLE);
        }

        if (featuredWalls.size() == 0) {
            featuredPager.setVisibility(View.GONE);
        } else {
            featuredPager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the button image for the stored type; an unknown or empty type leaves the current image
     * in place.
     */
    private void updateWallTypeIcon() {
        switch (wallType.getWallType()) {
            case "Portrait":
                wallTypeFab.setImageDrawable(getResources().getDrawable(R.drawable.portrait));
                break;

            case "Landscape":
                wallTypeFab.setImageDrawable(getResources().getDrawable(R.drawable.landscape));
                break;

            case "Square":
                wallTypeFab.setImageDrawable(getResources().getDrawable(R.drawable.square));
                break;
        }
    }

    /**
     * Counts taps down in the shared AppConfig.adCounter; an ad shows only at zero, and then the
     * counter restarts at adInterval. Starting from 0 with adInterval 3, tap 1 shows an ad, taps 2
     * to 4 count down 2, 1, 0, and tap 5 shows the next ad, so one ad shows every adInterval + 1
     * taps.
     */
    private void showAdIfNeeded() {
        if (AppConfig.adsEnabled) {
            if (AppConfig.adCounter == 0) {
                UnityAds.show((Activity) wallHelper.getActivity());

                AppConfig.adCounter = AppConfig.adInterval;
            } else {
                AppConfig.adCounter--;
            }
        }
    }

    /**
     * Builds one page for each entry of featuredWalls, passing that list to its base class; pages
     * are inflated when requested and removed in destroyItem.
     */
    private class FeaturedPagerAdapter extends com.tiagosantos.enchantedviewpager.a {

        private LayoutInflater inflater;

        private FeaturedPagerAdapter() {
            super(featuredWalls);
            // Uses the fragment's getLayoutInflater(), so the adapter has to be built while the
            // fragment is attached.
            inflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            return featuredWalls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View imageLayout = inflater.inflate(R.layout.layout_viewpager_home, container, false);

            RoundedImageView imageView = (RoundedImageView) imageLayout.findViewById(R.id.iv_vp_home);
            TextView catTV = (TextView) imageLayout.findViewById(R.id.tv_pager_cat);
            final RelativeLayout layout = (RelativeLayout) imageLayout.findViewById(R.id.rl);
            LikeButton favButton = (LikeButton) imageLayout.findViewById(R.id.button_pager_fav);

            // The heart shows the stored favourite flag. When logged in, both LikeButton callbacks
            // call toggleFavorite for this page and leave the flag to the server response; when
            // logged out, a plain click opens login instead.
            favButton.setLiked(featuredWalls.get(position).isFavorite());
            if (AppConfig.isLogged) {
                favButton.setOnLikeListener(new OnLikeListener() {
                    @Override
                    public void a(LikeButton likeButton) {
                        try {
                            toggleFavorite(position, layout);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void b(LikeButton likeButton) {
                        try {
                            toggleFavorite(position, layout);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                favButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!AppConfig.isLogged) {
                            wallHelper.openLogin();
                        }
                    }
                });
            }

            catTV.setText(featuredWalls.get(position).getCategoryName());

            // wallHelper resolves the URL from the wall's image path and the home string joined
            // with the wall type, so the featured image follows the current type; the placeholder
            // shows until the image loads.
            RequestCreator i = Picasso.get().load(wallHelper.getImageUrl(featuredWalls.get(position).getImageUrl(), getString(R.string.home).concat(wallType.getWallType())));
            i.placeholder(R.drawable.placeholder_wall);
            i.into(imageView);

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the page shown when the click happens, read at click time, rather than
                    // this page's own position.
                    wallHelper.openItem(featuredPager.getCurrentItem(), "featured");
                    if (AppConfig.adsEnabled) {
                        showAdIfNeeded();
                    }
                }
            });


            // Tags the page with its position; for example, page 2 gets
            // ENCHANTED_VIEWPAGER_POSITION2.
            imageLayout.setTag("ENCHANTED_VIEWPAGER_POSITION" + position);
            container.addView(imageLayout);

            return imageLayout;
        }

        @Override
        public int getItemPosition(final Object object) {
            // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged,
            // so pages stay in step after featuredWalls is cleared or refilled.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The object returned by instantiateItem is the page view itself, so identity is
            // enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view added in instantiateItem; no other per-page state is kept.
            container.removeView((View) object);
        }
    }

}
