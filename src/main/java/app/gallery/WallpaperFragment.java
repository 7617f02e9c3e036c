/*
 * Shows one paged grid of GIF wallpapers for a single tab, loading a page from the server the
 * first time the page is visible and again whenever the grid is scrolled near its end. The tab
 * index from newInstance picks the request in loadPage. Results go to items, the adapter's list in
 * which null slots mark ad places, and to loadedWallpapers, which holds only wallpapers and maps a
 * tapped cell to a wallpaper index. Loading stops once a page comes back empty or the device is
 * offline; when offline, the list from CategoryCache is shown instead.
 */
package app.gallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lantatro.android.GIFsDetailsActivity;
import com.lantatro.android.R;
import com.lantatro.utils.AppConfig;
import com.lantatro.utils.ApiClient;
import com.lantatro.utils.CategoryCache;
import com.lantatro.utils.EndlessScrollListener;
import com.unity3d.ads.UnityAds;

import app.adapters.WallpaperAdapter;
import app.listeners.CategoryClickListener;
import app.listeners.ListListener;
import app.listeners.PositionClickListener;
import app.items.Wallpaper;
import app.tasks.WallpaperListTask;
import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter;
import jp.wasabeef.recyclerview.adapters.AnimationAdapter;
import okhttp3.RequestBody;

import java.util.ArrayList;

public class WallpaperFragment extends Fragment {

    private RecyclerView wallRecycler;
    private WallpaperAdapter wallAdapter;
    /**
     * The list the adapter draws: wallpapers, plus null entries marking ad slots inserted every
     * pageSize wallpapers.
     */
    private ArrayList<Wallpaper> items;
    /**
     * Wallpapers in load order, without ad slots; used to turn a grid position into a wallpaper
     * index and to fill AppConfig.gifList.
     */
    private ArrayList<Wallpaper> loadedWallpapers;
    private GridLayoutManager gridManager;
    private RelativeLayout colorsLayout;
    private ProgressBar loadingBar;
    private TextView emptyText;
    /**
     * Set true before the first scroll-triggered load and never cleared here, so from then on
     * refreshAdapter only notifies the existing adapter instead of rebuilding it.
     */
    private Boolean loadingMore = false;
    /**
     * Makes the first load run once, whether setUserVisibleHint or onCreateView starts it.
     */
    private Boolean dataRequested = false;
    private Boolean isVisibleToUser = false;
    private FloatingActionButton scrollFab;
    private int tabPosition;
    /**
     * Next server page to request; starts at 1 and advances only after a non-empty page arrives.
     */
    private int page = 1;
    /**
     * Number of wallpapers between ad slots; onCreateView replaces it with the configured native
     * or inline ad spacing.
     */
    private int pageSize = 12;
    /**
     * Each tab's instance keeps its own.
     */
    private Boolean reachedEnd = false;
    private CategoryCache favorites;
    private ApiClient apiClient;

    /**
     * Requests the next page for this tab when the network is up, or falls back to the cached list
     * when it is not. Tabs 0 to 2 use the latest, most-viewed and most-rated requests, and tab 3
     * searches with AppConfig.searchQuery. Results come back through the ListListener callbacks.
     */
    private void loadPage() {
        if (apiClient.isNetworkAvailable()) {
            RequestBody data = null;
            if (tabPosition == 0) {
                data = apiClient.getAPIRequest("get_latest_gif", page, "", "", "", "", "", "", "", "", "", "", AppConfig.user.getId(), "");
            } else if (tabPosition == 1) {
                data = apiClient.getAPIRequest("get_gif_wallpaper_most_viewed", page, "", "", "", "", "", "", "", "", "", "", AppConfig.user.getId(), "");
            } else if (tabPosition == 2) {
                data = apiClient.getAPIRequest("get_gif_wallpaper_most_rated", page, "", "", "", "", "", "", "", "", "", "", AppConfig.user.getId(), "");
            } else if (tabPosition == 3) {
                data = apiClient.getAPIRequest("search_gif", page, AppConfig.searchQuery, "", "", "", "", "", "", "", "", "", AppConfig.user.getId(), "");
            }

            WallpaperListTask wallTask = new WallpaperListTask(new ListListener() {
                @Override
                public void onStart() {
                    // The spinner appears only for the first page; later pages load under a grid
                    // that is already filled.
                    if (items.size() == 0)
                        loadingBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onResult(String success, String errorCode, String response, ArrayList<Wallpaper> items, int total) {
                    // The result may arrive after the fragment has left its activity, in which
                    // case nothing is touched.
                    if (getActivity() != null) {
                        if (success.equals("1")) {
                            // Error code -1 shows the unauthorised-access dialog instead of adding
                            // data.
                            if (!errorCode.equals("-1")) {
                                // An empty batch ends the list for this tab, so onLoadMore stops
                                // requesting pages.
                                if (items.size() == 0) {
                                    reachedEnd = true;
                                    // An empty first page has no grid yet to end.
                                    if (wallAdapter == null) refreshAdapter();
                                    wallAdapter.showEnd();
                                    updateEmptyState();
                                } else {
                                    for (int i = 0; i < items.size(); i++) {
                                        // The parameter items shadows the field, so the display
                                        // list is reached through WallpaperFragment.this.
                                        WallpaperFragment.this.items.add(items.get(i));
                                        if (AppConfig.nativeAdsEnabled || AppConfig.inlineAdsEnabled) {
                                            // Counts wallpapers since the last ad slot. With no
                                            // slot yet, lastIndexOf gives -1, so with pageSize 12
                                            // the 12th wallpaper leaves size 12, (12 - 0) % 12 ==
                                            // 0, and a null goes in at index 12; the next slot
                                            // comes at size 25, since (25 - 13) % 12 == 0.
                                            int lastNullIndex = WallpaperFragment.this.items.lastIndexOf(null);
                                            if ((WallpaperFragment.this.items.size() - (lastNullIndex + 1)) % pageSize == 0) {
                                                // No trailing placeholder after the batch's last
                                                // wallpaper when the count reaches total. Here
                                                // loadedWallpapers still holds only earlier pages,
                                                // because this batch is added after the loop, so
                                                // the batch's size is added to it.
                                                if (!(items.size() - 1 == i && loadedWallpapers.size() + items.size() == total)) {
                                                    WallpaperFragment.this.items.add(null);
                                                }
                                            }
                                        }
                                    }

                                    // Nulls stay out of this list, so its indexes count wallpapers
                                    // only; the batch is also handed to CategoryCache.
                                    loadedWallpapers.addAll(items);
                                    favorites.addGifs(items);
                                    // The page number advances only on a non-empty result, so a
                                    // failed request asks for the same page on the next scroll.
                                    page++;
                                    refreshAdapter();
                                }
                            } else {
                                apiClient.showErrorDialog(getString(R.string.error_unauth_access), response);
                            }

                        } else {
                            // A failed result only refreshes the empty message, and reachedEnd
                            // stays false.
                            updateEmptyState();
                        }
                        loadingBar.setVisibility(View.GONE);
                    }
                }
            }, data);
            wallTask.execute();
        } else {
            // When offline, the cached items replace the list outright and loadedWallpapers is
            // copied from them so that taps map to the same entries; reachedEnd then blocks
            // further page requests.
            items = favorites.getCachedItems();
            loadedWallpapers = new ArrayList<>(items);
            refreshAdapter();
            reachedEnd = true;
            loadingBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Factory used by the tab pager; the index is stored under "pos" and read back as tabPosition
     * in onCreateView.
     */
    static WallpaperFragment newInstance(int num) {
        WallpaperFragment f = new WallpaperFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("pos", num);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_wallpaper, container, false);

        // Native ad spacing wins when both ad kinds are enabled; with neither enabled, the default
        // of 12 stays.
        if (AppConfig.nativeAdsEnabled) {
            pageSize = AppConfig.nativeAdEvery;
        } else if (AppConfig.inlineAdsEnabled) {
            pageSize = AppConfig.inlineAdEvery;
        }

        tabPosition = getArguments().getInt("pos");

        CategoryClickListener catClickListener = new CategoryClickListener() {
            @Override
            public void onClick(int position, String type) {
                // The adapter maps the grid position, which counts ad slots, to an index into
                // loadedWallpapers. That list is copied into the shared AppConfig.gifList before
                // the details activity starts, so "pos" indexes the copy.
                int index = wallAdapter.getWallpaperIndex(position, loadedWallpapers);
                Intent detailIntent = new Intent(getActivity(), GIFsDetailsActivity.class);
                detailIntent.putExtra("pos", index);
                AppConfig.gifList.clear();
                AppConfig.gifList.addAll(loadedWallpapers);
                startActivity(detailIntent);
            }
        };

        favorites = new CategoryCache(getActivity());
        apiClient = new ApiClient(getActivity(), catClickListener);

        items = new ArrayList<>();
        loadedWallpapers = new ArrayList<>();
        colorsLayout = (RelativeLayout) root.findViewById(R.id.layout_colors);
        colorsLayout.setVisibility(View.GONE);

        loadingBar = (ProgressBar) root.findViewById(R.id.pb_wall);
        emptyText = (TextView) root.findViewById(R.id.tv_empty_wall);
        scrollFab = (FloatingActionButton) root.findViewById(R.id.fab);
        wallRecycler = (RecyclerView) root.findViewById(R.id.rv_wall);
        wallRecycler.setHasFixedSize(true);

        gridManager = new GridLayoutManager(getActivity(), 3);
        // Three columns: plain wallpaper cells (view type below 1000 and not an ad) take one span,
        // and every other row, such as an ad, spans all three.
        gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int type = wallAdapter.getItemViewType(position);
                return (type < 1000 && !wallAdapter.isAdItem(position)) ? 1 : gridManager.getSpanCount();
            }
        });

        wallRecycler.setLayoutManager(gridManager);
        wallRecycler.addOnScrollListener(new EndlessScrollListener(gridManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (!reachedEnd) {
                    // Starts the next page after a 500 ms delay and sets loadingMore, so the
                    // result is shown by notifying the current adapter.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingMore = true;
                            loadPage();
                        }
                    }, 500);
                } else {
                    // Past the end, further scrolling only shows the end marker again.
                    wallAdapter.showEnd();
                }
            }
        });

        wallRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The back-to-top button appears once the first visible position passes 6, that
                // is, from the eighth cell on.
                if (gridManager.findFirstVisibleItemPosition() > 6) {
                    scrollFab.show();
                } else {
                    scrollFab.hide();
                }
            }
        });

        scrollFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wallRecycler.smoothScrollToPosition(0);
            }
        });

        // Covers a page that became visible before its view existed, when setUserVisibleHint could
        // only record the flag.
        if (isVisibleToUser && !dataRequested) {
            loadPage();
            dataRequested = true;
        }
        return root;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        this.isVisibleToUser = isVisibleToUser;
        if (isVisibleToUser && isAdded() && !dataRequested) {
            loadPage();
            dataRequested = true;
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void updateEmptyState() {
        if (items.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            wallRecycler.setVisibility(View.GONE);
        } else {
            wallRecycler.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a new adapter over items, wrapped in a fade-in animation, unless a scroll-triggered
     * load is under way, in which case the existing adapter is only notified. Item clicks open the
     * item through ApiClient and may show an interstitial.
     */
    public void refreshAdapter() {
        if (!loadingMore) {
            wallAdapter = new WallpaperAdapter(getActivity(), items, new PositionClickListener() {
                @Override
                public void onPositionClick(int position) {
                    apiClient.openItem(position, "");

                    if (AppConfig.adsEnabled)
                        showInterstitialAd();
                }
            });

            AnimationAdapter wallAnimAdapter = new AlphaInAnimationAdapter(wallAdapter);
            // Animates items only the first time they appear, over 500 ms with a slight overshoot.
            wallAnimAdapter.setFirstOnly(true);
            wallAnimAdapter.setDuration(500);
            wallAnimAdapter.setInterpolator(new OvershootInterpolator(0.9f));
            wallRecycler.setAdapter(wallAnimAdapter);

            updateEmptyState();
        } else {
            wallAdapter.notifyDataSetChanged();
        }
    }

    /**
     * AppConfig.adCounter is static and shared by every instance: at 0 an ad shows and the counter
     * resets to adInterval, otherwise it counts down. With adInterval 3, an ad shows on one click
     * and then on every fourth click after it.
     */
    private void showInterstitialAd() {
        if (AppConfig.adsEnabled) {
            if (AppConfig.adCounter == 0) {
                UnityAds.show((Activity) getContext());
                AppConfig.adCounter = AppConfig.adInterval;
            } else {
                AppConfig.adCounter--;
            }
        }
    }

    @Override
    public void onDestroy() {
        // The adapter is null if refreshAdapter never ran in this fragment.
        if (wallAdapter != null) {
            wallAdapter.release();
        }
        super.onDestroy();
    }
}
