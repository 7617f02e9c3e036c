/*
 * Shows the category grid page: on first becoming visible it loads categories over the network
 * with CategoriesTask, or from CategoryCache when offline, and binds them to a three-column
 * RecyclerView through a newly built CategoryAdapter. The loader callbacks, the search filter and
 * the click handler all share the categories list, the adapter and the loading flag. Grid taps go
 * to ApiClient.openItem and count toward the ad counter in AppConfig. The click listener handed to
 * ApiClient opens a CategoryWallsFragment over the parent fragment, so this fragment must be
 * nested inside another fragment.
 */
package app.gallery;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.CategoryAdapter;
import app.items.Category;
import app.listeners.CategoryClickListener;
import app.listeners.CategoryListener;
import app.tasks.CategoriesTask;

import com.lantatro.android.MainActivity;
import com.lantatro.android.R;
import com.lantatro.utils.ApiClient;
import com.lantatro.utils.AppConfig;
import com.lantatro.utils.CategoryCache;
import com.lantatro.utils.ItemClickHelper;
import com.lantatro.utils.SessionStore;
import com.unity3d.ads.UnityAds;

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter;
import jp.wasabeef.recyclerview.adapters.AnimationAdapter;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class CategoriesFragment extends Fragment {

    private ApiClient apiClient;
    private SearchView searchView;
    private CircularProgressBar progressBar;
    private TextView emptyView;
    private RecyclerView recyclerView;
    private CategoryAdapter adapter;
    private ArrayList<Category> categories;
    private CategoryCache categoryCache;
    private SessionStore sessionStore;
    private Boolean loading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_categories, container, false);

        CategoryClickListener categoryClickListener = new CategoryClickListener() {
            @Override
            public void onClick(int id, String cName) {
                // The clicked id is resolved through the adapter to a category id, which is then
                // looked up in the full categories list; if nothing matches, indexOfCategory
                // yields 0 and the first category opens.
                int iCat = indexOfCategory(adapter.getCategoryId(id));
                Fragment fragment = new CategoryWallsFragment();
                Bundle bundle = new Bundle();
                bundle.putString("cid", categories.get(iCat).getId());
                bundle.putString("cname", categories.get(iCat).getName());
                bundle.putString("from", "");
                fragment.setArguments(bundle);
                // The transaction runs in the parent's fragment manager. It hides the parent
                // fragment and adds the walls fragment to frame_layout, tagged and back-stacked
                // under the category name, so Back undoes both steps and shows the parent again.
                FragmentTransaction ft = getParentFragment().getParentFragmentManager().beginTransaction();
                ft.hide(CategoriesFragment.this.getParentFragment());
                ft.add(R.id.frame_layout, fragment, categories.get(iCat).getName());
                ft.addToBackStack(categories.get(iCat).getName());
                ft.commit();
                ((MainActivity) getActivity()).getSupportActionBar().setTitle(categories.get(iCat).getName());
            }
        };

        sessionStore = new SessionStore(getActivity());
        categoryCache = new CategoryCache(getActivity());
        apiClient = new ApiClient(getActivity(), categoryClickListener);
        categories = new ArrayList<>();
        progressBar = (CircularProgressBar) view.findViewById(R.id.pb_cat);
        emptyView = (TextView) view.findViewById(R.id.tv_empty_cat);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_cat);
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(manager);
        // Touches are resolved to a grid position. Each tap opens that item through ApiClient and,
        // when ads are enabled, steps the interstitial counter.
        recyclerView.addOnItemTouchListener(new ItemClickHelper(getActivity(), new ItemClickHelper.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                apiClient.openItem(position, "");
                if(AppConfig.adsEnabled) showInterstitialAd();
            }
        }));

        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Set to false by the first visible load, so categories load once per fragment instance;
     * together with loading, it blocks a second load while one is pending.
     */
    Boolean firstLoad = true;
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            if (firstLoad&&!loading) {
                loading = true;
                firstLoad = false;
                // Clearing first and notifying any existing adapter keeps old rows off screen, and
                // it keeps addAll in the result handler from duplicating entries.
                categories.clear();
                if (adapter != null) adapter.notifyDataSetChanged();
                loadCategories();
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items that other fragments put in the shared options menu, so only the search
        // item from menu_search remains.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        menu.findItem(R.id.menu_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Linear scan for the first category whose id equals cid. Returns its index, or 0 when the
     * list is empty or nothing matches; cid must not be null.
     */
    private int indexOfCategory(String cid) {
        int jCat = 0;
        for (int i = 0; i < categories.size(); i++) {
            if (cid.equals(categories.get(i).getId())) {
                jCat = i;
                break;
            }
        }
        return jCat;
    }

    private void loadCategories() {
        // Online, the categories are fetched with CategoriesTask; offline, no request is made and
        // the cached list is used instead.
        if (apiClient.isNetworkAvailable()) {
            CategoriesTask categoriesTask = new CategoriesTask(getActivity(), new CategoryListener() {
                @Override
                public void onStart() {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onResult(String tag, String status, String msg, ArrayList<Category> cat) {
                    // When getActivity() is null the result is dropped entirely, so the progress bar stays
                    // shown and loading stays true.
                    if (getActivity() != null) {
                        // A tag other than "1" keeps the current list and only refreshes the empty
                        // view. A status of "-1" shows the unauthorized-access dialog with the
                        // server message instead of the list.
                        if (tag.equals("1")) {
                            if (!status.equals("-1")) {
                                categories.addAll(cat);
                                showCategories();
                            } else {
                                apiClient.showErrorDialog(getString(R.string.error_unauth_access), msg);
                            }
                        } else {
                            updateEmptyView();
                        }
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                    }
                }
            }, apiClient.getAPIRequest("get_category", 0, "", sessionStore.getUserId(), "", "",
                    "", "", "", "", "", "", "", ""));
            categoriesTask.execute();
        } else {
            // The assignment makes the cache's list the shared categories. If the cache returns
            // null, the previous list stays and the grid is left unchanged, but the progress bar
            // is hidden either way.
            if ((categories = categoryCache.getCategories()) != null) showCategories();
            progressBar.setVisibility(View.GONE);
        }
    }

    public void showCategories() {
        // A new adapter is built on every call, so the search filter and click handler, which read
        // the adapter field when they run, use the one for the current list. The alpha wrapper
        // animates items only on their first appearance, for 500 ms with a slight overshoot.
        adapter = new CategoryAdapter(getActivity(), categories);
        AnimationAdapter alphaAdapter = new AlphaInAnimationAdapter(adapter);
        alphaAdapter.setFirstOnly(true);
        alphaAdapter.setDuration(500);
        alphaAdapter.setInterpolator(new OvershootInterpolator(.9f));
        recyclerView.setAdapter(alphaAdapter);

        updateEmptyView();
    }

    /**
     * Keeps exactly one of the two views visible: the empty message when categories has no
     * entries, otherwise the grid.
     */
    private void updateEmptyView() {
        if (categories.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Filters on each text change, but only while the search view is expanded and an adapter
     * exists; submitting is consumed with no further action.
     */
    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            return true;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            if (!searchView.isIconified()) {
                if (adapter != null) {
                    adapter.getFilter().filter(s);
                    adapter.notifyDataSetChanged();
                }
            }
            return false;
        }
    };

    /**
     * AppConfig's counters are shared across screens. Starting from 0 with adInterval 3, an ad
     * shows on the 1st tap, then on the 5th, and so on: once every interval + 1 taps.
     */
    private void showInterstitialAd() {
        if(AppConfig.adsEnabled) {
            if (AppConfig.adCounter == 0) {
                UnityAds.show((Activity) getContext());
                AppConfig.adCounter = AppConfig.adInterval;
            } else {
                AppConfig.adCounter--;
            }
        }
    }
}
