/*
 * Stores offline copies of categories and wallpapers in the SQLite tables "categories" and
 * "walls". Each wall row is keyed by id plus list name, so one wallpaper can sit in several lists
 * at once. Every wall column is text except seen, the time a "recent" row was written. Writes
 * replace rows whose key clashes. Reads rebuild Wallpaper objects column by column, and both
 * wallValues and queryWalls rely on the order of WALL_COLUMNS. The database opens on the first
 * call that needs it and stays open in db.
 */
package com.lantatro.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.items.Category;
import app.items.Wallpaper;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * What an online run saved for offline use: categories, the home lists ("featured", "latest"),
 * recently viewed wallpapers ("recent") and GIFs ("gif"), in one SQLite database.
 */
public class CategoryCache extends SQLiteOpenHelper {

    /**
     * Order matters here. wallValues pairs these names with getters by index, and queryWalls reads
     * cursor columns by index, so adding or moving a name means changing both.
     */
    private static final String WALL_COLUMNS = "id, list, cid, cname, image, thumb, colors, views, "
            + "total_rate, rate_avg, tags, type, fav, downloads, resolution, size";
    private SQLiteDatabase db;

    public CategoryCache(Context context) {
        super(context, "cache.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE categories (cid TEXT PRIMARY KEY, name TEXT, image TEXT)");
        // The replace turns "id, list" into "id TEXT, list TEXT" and so on. The last column gets
        // its TEXT from the literal that follows.
        db.execSQL("CREATE TABLE walls (" + WALL_COLUMNS.replace(",", " TEXT,")
                + " TEXT, seen INTEGER DEFAULT 0, PRIMARY KEY (id, list))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Opens the database. */
    public void load() {
        database();
    }

    private SQLiteDatabase database() {
        // getWritableDatabase is called only once and the handle is reused. SQLiteOpenHelper runs
        // onCreate on that first open, when the file is new.
        if (db == null) db = getWritableDatabase();
        return db;
    }

    public void saveCategories(ArrayList<Category> categories) {
        // The whole table is cleared first, so categories missing from the new list disappear, and
        // an empty list clears the cache.
        database().delete("categories", null, null);
        for (Category category : categories) {
            ContentValues values = new ContentValues();
            values.put("cid", category.getId());
            values.put("name", category.getName());
            values.put("image", category.getImage());
            // When the list holds a duplicate id, the later entry is the one kept.
            database().insertWithOnConflict("categories", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public ArrayList<Category> getCategories() {
        ArrayList<Category> categories = new ArrayList<>();
        // Sorting by rowid returns the categories in the order they were saved.
        try (Cursor c = database().query("categories", null, null, null, null, null, "rowid")) {
            while (c.moveToNext()) categories.add(new Category(c.getString(0), c.getString(1), c.getString(2)));
        }
        return categories;
    }

    /** Saves the wallpapers under a list's name, replacing what that list held for the same ids. */
    public void saveWalls(String list, ArrayList<Wallpaper> walls) {
        for (Wallpaper wall : walls) {
            ContentValues values = wallValues(wall, list);
            // Only recent rows get a timestamp. Rows in other lists keep seen at its default of 0.
            if (list.equals("recent")) values.put("seen", System.currentTimeMillis());
            // REPLACE deletes the old row and inserts a new one. A replaced row therefore moves to
            // the end of rowid order, and any column not in values goes back to its default.
            database().insertWithOnConflict("walls", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /** Records a wallpaper as just viewed. */
    public void addRecent(Wallpaper wall) {
        ArrayList<Wallpaper> walls = new ArrayList<>();
        walls.add(wall);
        saveWalls("recent", walls);
    }

    /** Keeps GIFs for offline use without losing the details already stored for them. */
    public void addGifs(ArrayList<Wallpaper> gifs) {
        for (Wallpaper gif : gifs) {
            ContentValues values = wallValues(gif, "gif");
            // These three are left out of the update so that the details written by
            // updateGifDetails survive a refresh of the list.
            values.remove("downloads");
            values.remove("resolution");
            values.remove("size");
            // The update runs first, and an insert follows only when no gif row has this id.
            // Unlike REPLACE, this keeps the row's rowid, and with it the row's place in
            // getCachedItems.
            if (database().update("walls", values, "id = ? AND list = 'gif'", new String[]{gif.getId()}) == 0) {
                // A new row gets every column, downloads, resolution and size included.
                database().insert("walls", null, wallValues(gif, "gif"));
            }
        }
    }

    /** order "views" sorts by views, most first; "" keeps the saved order. An empty limit means all. */
    public ArrayList<Wallpaper> getWalls(String list, String order, String type, String limit) {
        // views is stored as text, so the cast is needed for a numeric sort. As text, "9" would
        // come before "10" in descending order.
        String orderBy = order.equals("views") ? "CAST(views AS INTEGER) DESC" : "rowid";
        return queryWalls("list = ? AND type = ?", new String[]{list, type}, orderBy, limit);
    }

    /** The recently viewed wallpapers of a type, the latest first. */
    public ArrayList<Wallpaper> getRecentWalls(String type, String order, String limit) {
        // The default order uses seen, the time the row was written as recent, so the latest
        // viewed comes first.
        String orderBy = order.equals("views") ? "CAST(views AS INTEGER) DESC" : "seen DESC";
        return queryWalls("list = 'recent' AND type = ?", new String[]{type}, orderBy, limit);
    }

    /** The ids of the recently viewed wallpapers of a type, as a JSON array, the latest first. */
    public String getCachedJson(String type, String limit) {
        JSONArray ids = new JSONArray();
        for (Wallpaper wall : getRecentWalls(type, "", limit)) ids.put(wall.getId());
        return ids.toString();
    }

    /** The GIFs saved from earlier online pages. */
    public ArrayList<Wallpaper> getCachedItems() {
        // This returns all gif rows of every type, with no limit.
        return queryWalls("list = 'gif'", null, "rowid", "");
    }

    public boolean isFavourite(String id) {
        try (Cursor c = database().query("walls", new String[]{"fav"}, "id = ? AND list = 'gif'",
                new String[]{id}, null, null, null)) {
            // Only a stored "1" counts as a favourite. A missing row gives false.
            return c.moveToFirst() && c.getString(0).equals("1");
        }
    }

    public void updateGifDetails(String id, String views, String downloads, String resolution, String size) {
        ContentValues values = new ContentValues();
        values.put("views", views);
        values.put("downloads", downloads);
        values.put("resolution", resolution);
        values.put("size", size);
        // Only an existing gif row is touched. For an unknown id, nothing is written.
        database().update("walls", values, "id = ? AND list = 'gif'", new String[]{id});
    }

    private ContentValues wallValues(Wallpaper wall, String list) {
        ContentValues values = new ContentValues();
        String[] columns = WALL_COLUMNS.split(", ");
        String[] fields = {wall.getId(), list, wall.getCId(), wall.getCategoryName(), wall.getImageUrl(),
                wall.getThumbUrl(), wall.getColors(), wall.getTotalViews(), wall.getTotalRate(),
                wall.getAverageRating(), wall.getTags(), wall.getType(), wall.isFavorite() ? "1" : "0",
                wall.getTotalDownloads(), wall.getResolution(), wall.getSize()};
        // Column i is paired with field i, and a null from a getter is stored as SQL NULL.
        for (int i = 0; i < columns.length; i++) values.put(columns[i], fields[i]);
        return values;
    }

    private ArrayList<Wallpaper> queryWalls(String where, String[] args, String orderBy, String limit) {
        ArrayList<Wallpaper> walls = new ArrayList<>();
        try (Cursor c = database().query("walls", WALL_COLUMNS.split(", "), where, args, null, null, orderBy,
                limit.isEmpty() ? null : limit)) {
            while (c.moveToNext()) {
                // Constructor arguments are read by cursor index in WALL_COLUMNS order. Index 14
                // (resolution) comes before 10 (tags), and list, at index 1, is not passed on.
                Wallpaper wall = new Wallpaper(c.getString(0), c.getString(2), c.getString(3), c.getString(4),
                        c.getString(5), c.getString(6), c.getString(7), c.getString(8), c.getString(9),
                        c.getString(14), c.getString(10), c.getString(11), c.getString(12).equals("1"));
                // downloads and size are not constructor arguments, so they are set afterwards.
                wall.setTotalDownloads(c.getString(13));
                wall.setSize(c.getString(15));
                walls.add(wall);
            }
        }
        return walls;
    }
}
