/*
 * Shows a swipeable detail screen for the GIFs in the shared AppConfig.gifList, opening at the
 * page given by the "pos" intent extra. Each page change refills the rating, views, resolution,
 * size and tags from that list. It then starts a GifDetailsTask that posts to the server, writes
 * the returned download count, resolution and size back into the list and the local CategoryCache,
 * and updates the labels only if that page is still shown. Save, share and set-as each start a
 * GifDownloadTask for the current page, which stores the file under external storage and then
 * scans it, shares it or hands it to SetGIFAsWallpaperService. Rating, favourite and report
 * actions send their own API requests and mostly need a logged-in user.
 */
package com.lantatro.android;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.like.LikeButton;
import com.lantatro.utils.AppConfig;
import com.lantatro.utils.CategoryCache;
import com.lantatro.utils.ApiClient;
import com.lantatro.utils.ItemClickHelper;
import com.lantatro.utils.RequestUtils;
import com.unity3d.ads.UnityAds;

import app.adapters.TagsAdapter;
import app.tasks.StatusTask;
import app.tasks.MessageTask;
import app.tasks.RatingTask;
import app.listeners.AuthListener;
import app.listeners.CategoryClickListener;
import app.listeners.RatingListener;

import okhttp3.RequestBody;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class GIFsDetailsActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private Toolbar toolbar;
    /**
     * Local cache used for two things: answering whether the shown GIF is a favourite, and
     * persisting the counts and sizes that GifDetailsTask fetches.
     */
    private CategoryCache database;
    private LinearLayout downloadLayout, shareLayout, rateLayout, setAsLayout, optionToggleLayout;
    private LikeButton favButton, reportButton;
    private RatingBar ratingBar;
    /**
     * Only the starting page taken from the intent; once the pager exists, the shown page is
     * always read from viewPager.getCurrentItem() instead.
     */
    private int position;
    private TextView viewsText, downloadsText, resolutionText, sizeText;
    ImageView optionToggleIcon, optionToggleIcon2;
    /**
     * Device identifier sent with rating submissions; showRatingDialog reads its own local copy
     * for the rating lookup.
     */
    private String androidId;
    private Dialog ratingDialog;
    /**
     * Shared by report submission: MessageTask shows it in onStart and the listener dismisses it
     * in onResult.
     */
    private ProgressDialog progressDialog;
    private BottomSheetDialog reportDialog;
    private RelativeLayout rootLayout;
    private ApiClient appHelper;
    private RecyclerView tagsRecycler;
    private TagsAdapter tagsAdapter;
    /**
     * Backing list of tagsAdapter; page changes clear and refill this same object so the adapter
     * keeps seeing it.
     */
    private ArrayList<String> tags;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its custom fonts to every view this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif_details);
        // The ANDROID_ID setting identifies the device in rating requests to the server.
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        database = new CategoryCache(this);
        // The listener maps a listing type to a download action for the page shown at that moment;
        // the keys match those the three click handlers below pass to appHelper.openItem.
        appHelper = new ApiClient(this, new CategoryClickListener() {
            @Override
            public void onClick(int value, String listingType) {
                switch (listingType) {
                    case "save":
                        new GifDownloadTask("save").execute(AppConfig.gifList.get(viewPager.getCurrentItem()).getImageUrl());
                        break;

                    // The "setas" key becomes the task action "set", which
                    // GifDownloadTask.onPostExecute turns into a wallpaper request.
                    case "setas":
                        new GifDownloadTask("set").execute(AppConfig.gifList.get(viewPager.getCurrentItem()).getImageUrl());
                        break;

                    case "share":
                        new GifDownloadTask("share").execute(AppConfig.gifList.get(viewPager.getCurrentItem()).getImageUrl());
                        break;
                }
            }
        });
        appHelper.setupWindow(getWindow());
        toolbar = findViewById(R.id.toolbar_wall_details);
        // On Lollipop and later the layout extends under a transparent status bar, so the toolbar
        // gets a fixed top margin of 55 pixels to sit below it.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            layoutParams.topMargin = 55;
            toolbar.setLayoutParams(layoutParams);
        }
        // An empty title leaves only the up arrow and the menu in the toolbar.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing "pos" extra opens the first GIF, index 0.
        position = getIntent().getIntExtra("pos", 0);
        LinearLayout adLayout = findViewById(R.id.ll_adView);
        optionToggleLayout = findViewById(R.id.ll_option_toggle);
        reportButton = findViewById(R.id.fav_report);
        rootLayout = findViewById(R.id.rl);
        favButton = findViewById(R.id.button_wall_fav);
        downloadLayout = findViewById(R.id.ll_download);
        shareLayout = findViewById(R.id.ll_share);
        rateLayout = findViewById(R.id.ll_rate);
        setAsLayout = findViewById(R.id.ll_setas);
        viewsText = findViewById(R.id.tv_wall_details_views);
        resolutionText = findViewById(R.id.tv_details_resolution);
        sizeText = findViewById(R.id.tv_details_size);
        downloadsText = findViewById(R.id.tv_wall_details_downloads);
        ratingBar = findViewById(R.id.rating_wall_details);
        optionToggleIcon = findViewById(R.id.iv_option_toggle);
        optionToggleIcon2 = findViewById(R.id.iv_option_toggle2);
        // Fetches fresh details for the starting page; since the action is empty, the result also
        // adds one to that GIF's view count.
        loadGifDetails(position);
        appHelper.showBannerAd(adLayout);
        tagsRecycler = findViewById(R.id.rv_tags);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        tagsRecycler.setLayoutManager(linearLayoutManager);
        tagsRecycler.setItemAnimator(new DefaultItemAnimator());
        // Tags arrive as one comma-separated string, for example "cat,funny" becomes ["cat",
        // "funny"]; the copy into an ArrayList is needed because Arrays.asList is fixed-size and
        // onPageSelected clears and refills this list.
        tags = new ArrayList<>(Arrays.asList(AppConfig.gifList.get(position).getTags().split(",")));
        tagsAdapter = new TagsAdapter(tags);
        tagsRecycler.setAdapter(tagsAdapter);
        setViewsText(AppConfig.gifList.get(position).getTotalViews());
        // The average rating is stored as text, so "3.5" becomes three and a half stars.
        ratingBar.setRating(Float.parseFloat(AppConfig.gifList.get(position).getAverageRating()));
        GifPagerAdapter adapter = new GifPagerAdapter();
        viewPager = findViewById(R.id.vp_wall_details);
        viewPager.setAdapter(adapter);
        // The current item is set after the adapter so the pager opens on the tapped GIF rather
        // than the first one.
        viewPager.setCurrentItem(position);
        downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the permission is missing on Android M or later, the check requests it and
                // returns false, so nothing starts and the user must tap again after granting.
                if (checkStoragePermission()) {
                    appHelper.openItem(0, "save");
                    // The ad countdown only advances for actions that actually started.
                    if (AppConfig.adsEnabled) {
                        showAdIfNeeded();
                    }
                }
            }
        });

        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkStoragePermission()) {
                    appHelper.openItem(0, "share");
                    if (AppConfig.adsEnabled) {
                        showAdIfNeeded();
                    }
                }
            }
        });

        setAsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkStoragePermission()) {
                    appHelper.openItem(0, "setas");
                    if (AppConfig.adsEnabled) {
                        showAdIfNeeded();
                    }
                }
            }
        });
        // Login state is read once here, so the listener chosen stays in place for the life of
        // this screen even if the user logs in meanwhile.
        if (AppConfig.isLogged) {
            // Both callbacks run the same toggle for the shown page; the server reply, not the
            // button state, decides whether the GIF ends up a favourite.
            favButton.setOnLikeListener(new com.like.OnLikeListener() {
                @Override
                public void a(LikeButton likeButton) {
                    try {
                        toggleFavorite(viewPager.getCurrentItem());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void b(LikeButton likeButton) {
                    try {
                        toggleFavorite(viewPager.getCurrentItem());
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
                        appHelper.openLogin();
                    }
                }
            });
        }
        // Unlike the favourite button, this checks login on every tap.
        rateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppConfig.isLogged) {
                    showRatingDialog();
                } else {
                    appHelper.openLogin();
                }
            }
        });
        // Called only after the adapter is attached, because it reads viewPager.getCurrentItem().
        updateFavButton();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            // First fills every label from the cached list so the page shows at once, then
            // loadGifDetails fetches fresh counts that overwrite the labels if the user is still
            // on this page when they arrive.
            @Override
            public void onPageSelected(int i) {
                int item = viewPager.getCurrentItem();
                updateFavButton();
                ratingBar.setRating(Float.parseFloat(AppConfig.gifList.get(item).getAverageRating()));
                setViewsText(AppConfig.gifList.get(item).getTotalViews());
                resolutionText.setText(AppConfig.gifList.get(item).getResolution());
                sizeText.setText(AppConfig.gifList.get(item).getSize());
                loadGifDetails(item);
                // Clearing and refilling the same list, rather than replacing it, keeps the
                // adapter's reference valid before notifyDataSetChanged.
                tags.clear();
                tags.addAll(Arrays.asList(AppConfig.gifList.get(item).getTags().split(",")));
                tagsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        tagsRecycler.addOnItemTouchListener(new ItemClickHelper(this, new ItemClickHelper.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Here position is the tapped tag's adapter index, not the GIF page; the tag text
                // is left in the shared AppConfig.searchQuery before SearchGIFActivity opens.
                AppConfig.searchQuery = tags.get(position);
                Intent searchIntent = new Intent(GIFsDetailsActivity.this, SearchGIFActivity.class);
                startActivity(searchIntent);
            }
        }));
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showReportDialog();
            }
        });
        // setup bottom sheet
        setupBottomSheet();
        // show option toggle
        final Animation animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade);
        // Fill-after keeps the icons at the animation's end state instead of snapping back.
        animationFadeIn.setFillAfter(true);
        Handler showHandler = new Handler();
        // The two toggle icons fade in one after the other, at 500 ms and then 1000 ms after
        // creation.
        showHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                optionToggleIcon.startAnimation(animationFadeIn);
            }
        }, 500);

        final Animation animationFadeIn2 = AnimationUtils.loadAnimation(this, R.anim.fade);
        animationFadeIn2.setFillAfter(true);
        Handler showHandler2 = new Handler();
        showHandler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                optionToggleIcon2.startAnimation(animationFadeIn2);
            }
        }, 1000);
    }

    /**
     * Countdown between ads. With adInterval 3, the action that finds adCounter at 0 shows an
     * ad and resets it to 3. The next three actions count down 3→2→1→0, so every fourth action
     * shows an ad.
     */
    private void showAdIfNeeded() {
        if (AppConfig.adsEnabled) {
            if (AppConfig.adCounter == 0) {
                // The ad is shown first and the counter reset afterwards, so the reset happens
                // even if showing does nothing.
                UnityAds.show(this);
                AppConfig.adCounter = AppConfig.adInterval;
            } else
                AppConfig.adCounter--;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_wallpaper, menu);
        // The menu_setwall item is hidden on this screen; set-as runs from setAsLayout instead.
        menu.findItem(R.id.menu_setwall).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //handles presses on the action bar items
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves exactly like the back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void updateFavButton() {
        // The liked state comes from the local cache by GIF id, not from the favourite flag that
        // toggleFavorite writes into the list.
        favButton.setLiked(database.isFavourite(AppConfig.gifList.get(viewPager.getCurrentItem()).getId()));
    }

    /**
     * Builds one page per entry of AppConfig.gifList; each page first works out the GIF's aspect
     * ratio in the background, then sizes its Drawee view and lets Fresco load and play the
     * animation.
     */
    private class GifPagerAdapter extends androidx.viewpager.widget.PagerAdapter {
        private LayoutInflater inflater;

        GifPagerAdapter() {
            inflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            // The count is read live from the shared list each time the pager asks.
            return AppConfig.gifList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page's key object is the view returned by instantiateItem, so the match is by identity.
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key object is the page view itself, so it can be removed directly.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Not attached on inflate because the view is added to the container explicitly
            // further down.
            View itemView = inflater.inflate(R.layout.layout_vp_gif, container, false);

            final SimpleDraweeView imageView = itemView.findViewById(R.id.imagegif);

            // The page index travels into the task as a string and is parsed back, so each page's
            // task looks up its own list entry.
            new AsyncTask<String, String, String>() {

                float aspectRatio;

                @Override
                protected String doInBackground(final String... arg0) {

                    // An empty resolution means the size is unknown, so the image is fetched with
                    // Picasso's blocking get, which must stay off the UI thread, and measured;
                    // otherwise a "WIDTHXHEIGHT" string such as "480X270" gives 480 / 270 ≈ 1.78.
                    if (AppConfig.gifList.get(Integer.parseInt(arg0[0])).getResolution().equals("")) {
                        try {
                            // Spaces in the URL are replaced by %20 before loading.
                            Bitmap bitmap = com.squareup.picasso.Picasso.get().load(AppConfig.gifList.get(Integer.parseInt(arg0[0])).getImageUrl().replace(" ", "%20")).get();
                            aspectRatio = (float) bitmap.getWidth() / bitmap.getHeight();
                        } catch (IOException e) {
                            // If the fetch fails, aspectRatio keeps its default of 0.
                            e.printStackTrace();
                        }
                    } else {
                        String[] resolutions = AppConfig.gifList.get(Integer.parseInt(arg0[0])).getResolution().split("X");
                        aspectRatio = Float.parseFloat(resolutions[0]) / Float.parseFloat(resolutions[1]);
                    }
                    return arg0[0];
                }

                @Override
                protected void onPostExecute(final String arg0) {
                    RelativeLayout.LayoutParams layoutParams;
                    // Wider-than-tall GIFs fill the width and wrap the height, everything else
                    // fills the height; for example 1.78 takes the first branch, while 0.56, or 0
                    // after a failed fetch, takes the second.
                    if (aspectRatio > 1.0f) {
                        layoutParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT
                        );
                    } else {
                        layoutParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT
                        );
                    }
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    imageView.setLayoutParams(layoutParams);
                    // The Drawee view uses the ratio to derive its wrapped dimension from the one
                    // that matches the parent.
                    imageView.setAspectRatio(aspectRatio);
                    // The image request is built only to obtain the encoded source Uri passed to
                    // the controller.
                    final com.facebook.imagepipeline.request.ImageRequest request = com.facebook.imagepipeline.request.ImageRequestBuilder
                            .newBuilderWithSource(Uri.parse(AppConfig.gifList.get(Integer.parseInt(arg0)).getImageUrl().replace(" ", "%20")))
                            .build();
                    com.facebook.drawee.interfaces.DraweeController draweeController =
                            com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                    .setUri(request.getSourceUri())
                                    .setControllerListener(imageControllerListener)
                                    .setAutoPlayAnimations(true)
                                    .build();
                    imageView.setController(draweeController);
                    super.onPostExecute(arg0);
                }
            }.execute(String.valueOf(position));
            // Index 0 places the new page at the start of the container's child list; the pager
            // positions pages by its own layout, not by child order.
            container.addView(itemView, 0);
            return itemView;
        }

        /**
         * Starts the animation once the final image is set; still images come with a null
         * Animatable and are left as they are.
         */
        com.facebook.drawee.controller.ControllerListener<com.facebook.imagepipeline.image.ImageInfo> imageControllerListener = new com.facebook.drawee.controller.BaseControllerListener<com.facebook.imagepipeline.image.ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, com.facebook.imagepipeline.image.ImageInfo imageInfo, Animatable anim) {
                if (anim != null) {
                    anim.start();
                }
            }
        };
    }

    /**
     * Downloads one URL into the app's GIFs folder on external storage and reports "1" for a new
     * download, "2" when the file already existed and "0" on failure; onPostExecute then saves,
     * sets or shares depending on action.
     */
    public class GifDownloadTask extends AsyncTask<String, String, String> {
        URL url;
        File file;
        private ProgressDialog mProgressDialog;
        String action;
        // The page whose GIF is downloaded, kept in case the user swipes away meanwhile.
        int position = viewPager.getCurrentItem();

        GifDownloadTask(String actionType) {
            action = actionType;
        }

        /**
         * Before starting background thread
         * Show Progress Bar Dialog
         */
        @SuppressWarnings("deprecation")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A dialog of its own for each task, so overlapping downloads do not share one dialog.
            mProgressDialog = new ProgressDialog(GIFsDetailsActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
            if (action.equals("save")) {
                mProgressDialog.setMessage(getResources().getString(R.string.downloading_gif));
            } else {
                mProgressDialog.setMessage(getResources().getString(R.string.please_wait));
            }
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... f_url) {
            try {
                String filepath = f_url[0];
                url = new URL(filepath);
                // The file name is the last path segment, so ".../gifs/cat.gif" is stored as
                // "cat.gif"; two URLs ending in the same segment map to one file.
                String filename = url.getPath().substring(url.getPath().lastIndexOf('/') + 1);
                File directory = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/GIFs");
                // mkdirs returns false when the folder already exists; the result is ignored
                // because either way the folder is there.
                directory.mkdirs();
                file = new File(directory, filename);
                // An existing file skips the network entirely and counts as success "2".
                if (!file.exists()) {
                    HttpsURLConnection urlConnection = null;
                    FileOutputStream fos = null;
                    try {
                        // The cast limits this to https URLs; any other scheme throws here and
                        // ends up in the catch, returning "0".
                        urlConnection = (HttpsURLConnection) url.openConnection();
                        urlConnection.setDoInput(true);
                        urlConnection.connect();
                        InputStream inputStream = urlConnection.getInputStream();
                        fos = new FileOutputStream(file);

                        // Copies in 4 KB chunks.
                        byte[] buffer = new byte[1024 * 4];
                        int len = 0;
                        while ((len = inputStream.read(buffer)) != -1) {
                            // Cancellation is checked between chunks; a cancelled download deletes
                            // the partial file and returns null.
                            if (isCancelled()) {
                                inputStream.close();
                                file.delete();
                                return null;
                            }
                            fos.write(buffer, 0, len);
                        }
                        fos.flush();
                        fos.close();

                        // Only saved files are passed to the media scanner so that gallery apps
                        // can list them; files fetched for share or set-as are not scanned.
                        if (action.equals("save")) {
                            //Image File Scanning
                            MediaScannerConnection.scanFile(GIFsDetailsActivity.this, new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {
                                }
                            });
                        }
                        return "1";
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A partly written file is removed, so that the next try downloads it anew.
                        file.delete();
                        return "0";
                    } finally {
                        if (urlConnection != null) urlConnection.disconnect();
                        if (fos != null) fos.close();
                    }
                } else {
                    return "2";
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "0";
            }
        }

        /**
         * After completing background task
         * Dismiss the progress dialog after the file was downloaded
         **/
        @Override
        protected void onPostExecute(String message) {
            // A fresh download and an existing file both count as success for every action.
            if (message.equals("1") || message.equals("2")) {
                switch (action) {
                    case "save": {
                        // An already saved file only shows a notice and sends no download report.
                        if (message.equals("2")) {
                            appHelper.showSnackBar(rootLayout, getResources().getString(R.string.gif_already_saved));
                        } else {
                            // Only a fresh download reports to the server; the "download" action
                            // makes GifDetailsTask update the download count without adding a
                            // view.
                            if (appHelper.isNetworkAvailable()) {
                                // starting new task with action: download
                                new GifDetailsTask("download", position, appHelper.getAPIRequest("download_gif", 0, "", "", "", "", AppConfig.gifList.get(position).getId(), "", "", "", "", "", "", "")).execute();
                            }
                            appHelper.showSnackBar(rootLayout, getResources().getString(R.string.gif_saved));
                        }
                        break;
                    }
                    case "set": {
                        BitmapFactory.decodeFile(file.getAbsolutePath());
                        // The folder and file name are left in the shared AppConfig before
                        // SetGIFAsWallpaperService.setWallpaper is called with this activity.
                        AppConfig.gifPath = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/GIFs";
                        AppConfig.gifName = file.getName();
                        SetGIFAsWallpaperService.setWallpaper(GIFsDetailsActivity.this);
                        break;
                    }
                    default: {
                        // Any action other than "save" and "set", here "share", sends the file as
                        // an image/gif stream together with a text line naming the app and its
                        // store page.
                        final Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("image/gif");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
                        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.get_more_gif) + "\n" + getString(R.string.app_name) + " - https://play.google.com/store/apps/details?id=" + getPackageName());
                        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_wallpaper)));
                        mProgressDialog.dismiss();
                        break;
                    }
                }
            } else {
                appHelper.showSnackBar(rootLayout, getResources().getString(R.string.please_try_again));
            }
            // Runs for every outcome, so the progress dialog never stays on screen.
            mProgressDialog.dismiss();
        }
    }

    /**
     * Opens a dialog showing one star by default; if the list says the user has not rated this GIF
     * ("0"), it asks the server for an existing rating, otherwise it shows the stored user rating.
     */
    private void showRatingDialog() {
        ratingDialog = new Dialog(this);
        ratingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ratingDialog.setContentView(R.layout.layout_rating);
        ImageView rating_close = ratingDialog.findViewById(R.id.iv_rate_close);
        RatingBar ratingBar = ratingDialog.findViewById(R.id.rating_add);
        ratingBar.setRating(1);
        Button submit = ratingDialog.findViewById(R.id.button_submit_rating);
        TextView rate_dialog = ratingDialog.findViewById(R.id.tv_rate_dialog);
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (AppConfig.gifList.get(viewPager.getCurrentItem()).getUserRating().equals("0")) {
            new RatingTask(new RatingListener() {
                @Override
                public void onEnd(String result, String categoryJson, float rating) {
                    // A rating of 0 or any result other than "true" is treated as "not rated yet"
                    // and shows the prompt text.
                    if (rating != 0 && result.equals("true")) {
                        ratingBar.setRating(rating);
                        rate_dialog.setText(getString(R.string.thanks_for_rating));
                    } else {
                        rate_dialog.setText(getString(R.string.rate_this_gif));
                    }
                }

                @Override
                public void onStart() {

                }
            }, appHelper.getAPIRequest("get_gif_rate", 0, androidId, "", "", "", AppConfig.gifList.get(viewPager.getCurrentItem()).getId(), "", "", "", "", "", "", "")).execute();
        } else {
            rate_dialog.setText(getString(R.string.thanks_for_rating));
            ratingBar.setRating(Float.parseFloat(AppConfig.gifList.get(viewPager.getCurrentItem()).getUserRating()));
        }
        rating_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ratingDialog.dismiss();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Zero stars means nothing was chosen, and only a toast is shown.
                if (ratingBar.getRating() != 0) {
                    if (appHelper.isNetworkAvailable()) {
                        submitRating(String.valueOf(ratingBar.getRating()));
                    } else {
                        appHelper.showSnackBar(rootLayout, getResources().getString(R.string.internet_not_connected));
                    }
                } else {
                    Toast.makeText(GIFsDetailsActivity.this, getString(R.string.enter_rating), Toast.LENGTH_SHORT).show();
                }
            }
        });
        ratingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The window animation is set before show so it plays when the dialog opens.
        ratingDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        ratingDialog.show();
        // The width is set after show so the dialog spans the full screen.
        ratingDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Sends the chosen stars as text, for example 4.0f becomes "4.0"; the progress dialog appears
     * in onStart and is dismissed together with the rating dialog on any result.
     */
    private void submitRating(String star) {
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage(getResources().getString(R.string.loading));
        new RatingTask(new RatingListener() {
            @Override
            public void onEnd(String result, String msg, float rating) {
                if (result.equals("true")) {
                    appHelper.showSnackBar(rootLayout, msg);
                    // A server message containing "already" means the GIF was rated before, so the
                    // cached ratings and the bar are left unchanged; otherwise both the average
                    // and the user rating take the value the server returned.
                    if (!msg.contains("already")) {
                        AppConfig.gifList.get(viewPager.getCurrentItem()).setAverageRating(String.valueOf(rating));
                        AppConfig.gifList.get(viewPager.getCurrentItem()).setUserRating(String.valueOf(rating));
                        ratingBar.setRating(rating);
                    }
                } else {
                    appHelper.showSnackBar(rootLayout, getResources().getString(R.string.server_no_conn));
                }
                ratingDialog.dismiss();
                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            }

            @Override
            public void onStart() {
                pDialog.show();
            }
        }, appHelper.getAPIRequest("gif_rate", 0, androidId, "", "", "", AppConfig.gifList.get(viewPager.getCurrentItem()).getId(), star, "", "", "", "", "", "")).execute();
    }

    /**
     * Requests fresh details only when a network is available; any exception while building the
     * request, such as a missing user, is printed and the fetch skipped.
     */
    private void loadGifDetails(int position) {
        try {
            if (appHelper.isNetworkAvailable()) {
                new GifDetailsTask("", position, appHelper.getAPIRequest("get_single_gif", 0, "", "", "", "", AppConfig.gifList.get(position).getId(), "", "", "", "", "", AppConfig.user.getId(), "")).execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when write access is granted, or below Android M where the permission is
     * granted at install; on M and later it requests the permission with code 102 and returns
     * false.
     */
    public Boolean checkStoragePermission() {
        int res = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (res != PackageManager.PERMISSION_GRANTED) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 102 is the request code checkStoragePermission uses.
        if (requestCode == 102) {
            if (grantResults.length > 0) {
                switch (grantResults[0]) {
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void setupBottomSheet() {
        LinearLayout linearLayoutBottomSheet = findViewById(R.id.ll_hideshow);
        BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(linearLayoutBottomSheet);
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                // The toggle rotates with the sheet: an offset of 0 when collapsed gives 0°, 0.5
                // gives 90°, and fully expanded at 1 gives 180°.
                optionToggleLayout.setRotation(slideOffset * 180);
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {

            }
        });
    }

    /**
     * Sends a favourite toggle for the given page; on success status "1" the list's favourite flag
     * follows the server's is_favorite answer and the server message is shown.
     */
    private void toggleFavorite(final int position) {
        if (AppConfig.isLogged) {
            if (appHelper.isNetworkAvailable()) {
                new StatusTask(new AuthListener() {
                    @Override
                    public void onResult(String success_status, String is_favorite, String msg) {
                        if (success_status.equals("1")) {
                            if (is_favorite.equals("1")) {
                                AppConfig.gifList.get(position).setFavorite(true);
                            } else {
                                AppConfig.gifList.get(position).setFavorite(false);
                            }
                            Toast.makeText(GIFsDetailsActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onStart() {

                    }
                }, appHelper.getAPIRequest("favorite_post", 0, AppConfig.gifList.get(position).getId(), "", "", "", "", "", "", "", "", "", AppConfig.user.getId(), "gif")).execute();

            } else {
                Toast.makeText(GIFsDetailsActivity.this, getString(R.string.internet_not_connected), Toast.LENGTH_SHORT).show();
            }
        } else {
            appHelper.openLogin();
        }
    }

    /**
     * Parses the count and lets ApiClient.formatNumber format it; text that is not a number leaves
     * the label unchanged, since the exception is caught.
     */
    private void setViewsText(String views) {
        try {
            viewsText.setText(appHelper.formatNumber(Double.parseDouble(views)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setDownloadsText(String downloads) {
        try {
            downloadsText.setText(appHelper.formatNumber(Double.parseDouble(downloads)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflated without a parent because BottomSheetDialog supplies the container;
     * design_bottom_sheet is the Material sheet container, made transparent so the layout's own
     * background shows.
     */
    private void showReportDialog() {
        View sheetView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_report, null);
        reportDialog = new BottomSheetDialog(this);
        reportDialog.setContentView(sheetView);
        View outerView = reportDialog.getWindow().findViewById(R.id.design_bottom_sheet);
        outerView.setBackgroundResource(android.R.color.transparent);
        reportDialog.show();
        Button submit = reportDialog.findViewById(R.id.button_report_submit);
        EditText edit_report = reportDialog.findViewById(R.id.et_report);
        TextView report_dialog = reportDialog.findViewById(R.id.tv_report);
        report_dialog.setText(getString(R.string.report_gif_));
        submit.setBackground(appHelper.createButtonBackground(getResources().getColor(R.color.colorPrimary)));
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blank or whitespace-only reports are rejected; login is checked only when
                // submitting, not when the sheet opens.
                if (edit_report.getText().toString().trim().isEmpty()) {
                    Toast.makeText(GIFsDetailsActivity.this, getString(R.string.enter_report), Toast.LENGTH_SHORT).show();
                } else {
                    if (AppConfig.isLogged) {
                        submitReport(edit_report.getText().toString());
                    } else {
                        appHelper.openLogin();
                    }
                }
            }
        });
    }

    /**
     * Sends the report text with the GIF id and user id; the shared progress dialog shows in
     * onStart, and the sheet closes only when both statuses are "1".
     */
    public void submitReport(String report) {
        if (appHelper.isNetworkAvailable()) {
            MessageTask task = new MessageTask(new AuthListener() {
                @Override
                public void onResult(String success_status, String error_status, String msg) {
                    progressDialog.dismiss();
                    if (success_status.equals("1")) {
                        if (error_status.equals("1")) {
                            reportDialog.dismiss();
                            Toast.makeText(GIFsDetailsActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(GIFsDetailsActivity.this, getString(R.string.server_no_conn), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onStart() {
                    progressDialog.show();
                }
            }, appHelper.getAPIRequest("user_report", 0, "", "", "", report, AppConfig.gifList.get(viewPager.getCurrentItem()).getId(), "", "", "", "", "", AppConfig.user.getId(), "gif"));
            task.execute();
        } else {
            Toast.makeText(GIFsDetailsActivity.this, getString(R.string.internet_not_connected), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts a request to AppConfig.serverUrl off the UI thread and reads download count,
     * resolution and size from the "HD_WALLPAPER" array. An empty action counts a page view;
     * "download" only refreshes counts after a save.
     */
    private class GifDetailsTask extends AsyncTask<String, Void, String> {
        RequestBody requestBody;
        String jsonString, downloads = "", action = "", resolution = "", size = "";
        int position;

        GifDetailsTask(String actionInternal, int positionInternal, RequestBody body) {
            action = actionInternal;
            position = positionInternal;
            requestBody = body;
        }

        @Override
        protected String doInBackground(String... f_url) {
            // The request runs synchronously, which is why it stays in doInBackground.
            jsonString = RequestUtils.postRequest(AppConfig.serverUrl, requestBody);
            try {
                JSONObject jsonObj = new JSONObject(jsonString);
                JSONArray jsonArray = jsonObj.getJSONArray("HD_WALLPAPER");
                // Each entry overwrites the previous values, so with several entries the last one
                // wins.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    downloads = object.getString("total_download");
                    resolution = object.getString("resolution");
                    size = object.getString("size");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return String.valueOf(position);
        }

        @Override
        protected void onPostExecute(String position) {
            super.onPostExecute(position);
            // A failed or empty answer keeps the stored values.
            if (size.isEmpty()) return;
            int position2 = Integer.parseInt(position);
            AppConfig.gifList.get(position2).setTotalDownloads(downloads);
            if (!action.equals("download")) {
                // Each page fetch that is not a download report adds one view locally, for example
                // "41" becomes "42".
                int previousViews = Integer.parseInt(AppConfig.gifList.get(position2).getTotalViews());
                AppConfig.gifList.get(position2).setTotalViews("" + (previousViews + 1));
            }
            // The labels are touched only if the page this task was started for is still shown;
            // the list and cache are updated either way.
            if (this.position == viewPager.getCurrentItem()) {
                setDownloadsText(downloads);
                resolutionText.setText(resolution);
                sizeText.setText(size);
            }
            AppConfig.gifList.get(position2).setResolution(resolution);
            AppConfig.gifList.get(position2).setSize(size);
            // Persists the merged values so the local cache matches the list.
            database.updateGifDetails(
                    AppConfig.gifList.get(position2).getId(),
                    AppConfig.gifList.get(position2).getTotalViews(),
                    AppConfig.gifList.get(position2).getTotalDownloads(),
                    AppConfig.gifList.get(position2).getResolution(),
                    AppConfig.gifList.get(position2).getSize()
            );
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
