/*
 * Runs one paged wallpaper grid of three columns, with the footer spanning the full row. reload
 * resets the state, attaches a new WallpaperAdapter over the shared walls list and a new
 * endless-scroll listener, then loads page 1. Each load runs a WallpaperListTask; its result
 * appends through showList, which sets lastPage and adds the footer. Subclasses override request
 * to change the server call or load to change the source entirely. The loading and lastPage flags
 * gate the scroll listener so that only one page request runs at a time.
 */
package app.gallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.WallpaperAdapter;
import app.items.Wallpaper;
import app.listeners.ListListener;
import app.listeners.PositionClickListener;
import app.tasks.WallpaperListTask;

import com.lantatro.android.R;
import com.lantatro.android.WallPaperDetailsActivity;
import com.lantatro.utils.ApiClient;
import com.lantatro.utils.AppConfig;
import com.lantatro.utils.EndlessScrollListener;
import com.lantatro.utils.SessionStore;
import com.unity3d.ads.UnityAds;

import okhttp3.RequestBody;

import java.util.ArrayList;

/**
 * The grid that every wallpaper list uses. newInstance(0, 1, 2) pages through the latest, most
 * viewed and most rated wallpapers of the chosen wall type, 3 through the matches for
 * AppConfig.searchQuery; CategoryWallsFragment and RecentWallsFragment change only the source.
 * A list loads when first shown, and again when shown after refresh was set.
 */
public class PageFragments extends Fragment {

    /**
     * Indexed by the "type" argument: 0 latest, 1 most viewed, 2 most rated, 3 search. Only type 3
     * sends AppConfig.searchQuery.
     */
    private static final String[] METHODS = {"get_latest", "get_wallpaper_most_viewed",
            "get_wallpaper_most_rated", "search_wallpaper"};
    /**
     * Set from outside to force a fresh load the next time this page becomes visible; reload
     * clears it.
     */
    public boolean refresh = false;
    protected ApiClient apiClient;
    protected SessionStore sessionStore;
    /**
     * The adapter holds this same list object, so addAll followed by notifyDataSetChanged is all
     * it takes to show new items.
     */
    protected ArrayList<Wallpaper> walls = new ArrayList<>();
    protected WallpaperAdapter adapter;
    private RecyclerView recycler;
    private ProgressBar progressBar;
    private TextView emptyView;
    private int page;
    /**
     * loaded marks the first load; loading is true from the task start until its result; lastPage
     * stops the scroll listener asking for more.
     */
    private boolean loaded, loading, lastPage;

    public static PageFragments newInstance(int type) {
        PageFragments fragment = new PageFragments();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallpaper, container, false);
        apiClient = new ApiClient(getActivity());
        sessionStore = new SessionStore(getActivity());
        progressBar = view.findViewById(R.id.pb_wall);
        emptyView = view.findViewById(R.id.tv_empty_wall);
        recycler = view.findViewById(R.id.rv_wall);
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 3);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Only the footer takes all 3 spans; wallpaper and ad cells take one each.
                return adapter.getItemViewType(position) == WallpaperAdapter.TYPE_END ? 3 : 1;
            }
        });
        recycler.setLayoutManager(manager);
        // Covers the page that is already visible when its view is made; setUserVisibleHint covers
        // pages shown later.
        if (getUserVisibleHint()) reload();
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The recycler null check skips hints that arrive before onCreateView. Without it, reload
        // would touch views that do not exist yet.
        if (isVisibleToUser && recycler != null && (!loaded || refresh)) reload();
    }

    /**
     * A new adapter is made each time because WallpaperAdapter's end flag is never reset. Old
     * scroll listeners are cleared so that the scrolling of earlier lists cannot trigger loads.
     */
    private void reload() {
        loaded = true;
        refresh = false;
        walls.clear();
        lastPage = false;
        adapter = new WallpaperAdapter(getActivity(), walls, new PositionClickListener() {
            @Override
            public void onPositionClick(int position) {
                openDetails(position);
            }
        });
        recycler.setAdapter(adapter);
        recycler.clearOnScrollListeners();
        recycler.addOnScrollListener(new EndlessScrollListener((GridLayoutManager) recycler.getLayoutManager()) {
            @Override
            public void onLoadMore(int next, int totalItemsCount) {
                // The page requested is the fragment's own counter, not the listener's next value;
                // the counter only advances after a result.
                if (!lastPage && !loading) load(page);
            }
        });
        page = 1;
        load(page);
    }

    protected RequestBody request(int page) {
        int type = getArguments().getInt("type");
        return apiClient.getAPIRequest(METHODS[type], page, type == 3 ? AppConfig.searchQuery : "",
                sessionStore.getWallType(), "", "", "", "", "", "", "", "", AppConfig.user.getId(), "");
    }

    /** Loads one page and appends it; the footer shows once the server has no more. */
    protected void load(int pageToLoad) {
        // Offline, the list is marked as its last page, so scrolling asks for nothing more and an
        // empty grid shows the empty view and the footer.
        if (!apiClient.isNetworkAvailable()) {
            showList(new ArrayList<Wallpaper>(), true);
            return;
        }
        loading = true;
        new WallpaperListTask(new ListListener() {
            @Override
            public void onStart() {
                if (walls.isEmpty()) progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResult(String result, String status, String message, ArrayList<Wallpaper> list, int num) {
                // Drops the result when the fragment is no longer attached, because the views and
                // getString need an activity.
                if (getActivity() == null) return;
                loading = false;
                progressBar.setVisibility(View.GONE);
                // Result "1" with status "-1" is an access error from the server: a dialog shows
                // and the page counter stays where it was.
                if (result.equals("1") && status.equals("-1")) {
                    apiClient.showErrorDialog(getString(R.string.error_unauth_access), message);
                } else {
                    page++;
                    // This is the last page if the page came back empty or the total now reaches
                    // num. For example, with 30 shown, 30 received and num 60, 30 + 30 >= 60 makes
                    // it last. walls.size() is read here, before showList adds the new items.
                    showList(list, list.isEmpty() || walls.size() + list.size() >= num);
                }
            }
        }, request(pageToLoad)).execute();
    }

    protected void showList(ArrayList<Wallpaper> list, boolean last) {
        walls.addAll(list);
        adapter.notifyDataSetChanged();
        lastPage = last;
        // The footer goes in after the items, at index walls.size(), and only once per adapter.
        if (last) adapter.showEnd();
        emptyView.setVisibility(walls.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void openDetails(int position) {
        // The details screen reads AppConfig.wallpapers, so it gets a copy of the whole current
        // list, and "pos" indexes into that copy.
        AppConfig.wallpapers.clear();
        AppConfig.wallpapers.addAll(walls);
        Intent intent = new Intent(getActivity(), WallPaperDetailsActivity.class);
        intent.putExtra("pos", position);
        startActivity(intent);
        if (AppConfig.adsEnabled) {
            // Counting down from 0: an ad shows, the counter becomes adInterval, then each open
            // lowers it by one. With adInterval 3, an ad shows on opens 1, 5, 9 and so on.
            if (AppConfig.adCounter == 0) {
                UnityAds.show((Activity) getActivity());
                AppConfig.adCounter = AppConfig.adInterval;
            } else {
                AppConfig.adCounter--;
            }
        }
    }
}
