package com.lantatro.utils;

import app.items.Tag;
import app.items.User;
import app.items.Wallpaper;

import java.util.ArrayList;

/**
 * State and settings that every screen shares.
 */
public class AppConfig {

    /** The backend; the Application sets it from R.string.server_url. */
    public static String serverUrl = "";

    /** A guest until a login or a saved session replaces it; never null. */
    public static User user = new User("", "", "", "", "", "");
    public static boolean isLogged = false;

    public static String searchQuery = "";
    /** What WallPaperDetailsActivity pages through. */
    public static ArrayList<Wallpaper> wallpapers = new ArrayList<>();
    /** What GIFsDetailsActivity pages through. */
    public static ArrayList<Wallpaper> gifList = new ArrayList<>();
    public static ArrayList<Tag> tags = new ArrayList<>();
    /** The GIF that SetGIFAsWallpaperService plays. */
    public static String gifPath = "", gifName = "";
    public static Boolean refreshNeeded = false;

    public static boolean portraitEnabled = true, landscapeEnabled = true, squareEnabled = true;

    /** One interstitial countdown shared by every screen: an ad at 0, then adInterval again. */
    public static boolean adsEnabled = true;
    public static int adCounter = 0;
    public static int adInterval = 3;

    public static boolean nativeAdsEnabled = false, inlineAdsEnabled = false;
    public static int nativeAdEvery = 6, inlineAdEvery = 6;
}
