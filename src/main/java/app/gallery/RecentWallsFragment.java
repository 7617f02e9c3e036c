package app.gallery;

import com.lantatro.utils.CategoryCache;

/**
 * The wallpapers of the chosen wall type that were opened lately, the latest first.
 */
public class RecentWallsFragment extends PageFragments {

    @Override
    protected void load(int page) {
        showList(new CategoryCache(getActivity()).getRecentWalls(sessionStore.getWallType(), "", ""), true);
    }
}
