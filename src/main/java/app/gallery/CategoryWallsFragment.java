package app.gallery;

import com.lantatro.utils.AppConfig;

import okhttp3.RequestBody;

/**
 * The wallpapers of one category (arguments "cid" and "cname"), page by page.
 */
public class CategoryWallsFragment extends PageFragments {

    @Override
    protected RequestBody request(int page) {
        return apiClient.getAPIRequest("get_category_id", page, getArguments().getString("cid"),
                sessionStore.getWallType(), "", "", "", "", "", "", "", "", AppConfig.user.getId(), "");
    }
}
