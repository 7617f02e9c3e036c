/*
 * Holds one wallpaper's data as strings read from server JSON, plus a favorite flag. Identity,
 * category, image and count fields are set once at construction. Views, rating, resolution, size,
 * downloads and favorite have setters, so a screen can update one shared instance after a later
 * request. totalDownloads starts as "0" and size as "".
 */
package app.items;

/**
 * A wallpaper or a GIF. The resolution is "" until the details request brings it, and the
 * user's own rating is "0" until one is known.
 */
public class Wallpaper {

    /**
     * Counts and ratings are kept as the server's strings and are never parsed here; tags and
     * colors are single strings as sent.
     */
    private String id, cId, categoryName, imageUrl, thumbUrl, colors, totalViews, totalRate,
            averageRating, resolution, tags, type;
    private boolean favorite;
    private String userRating = "0", totalDownloads = "0", size = "";

    public Wallpaper(String id, String cId, String categoryName, String imageUrl, String thumbUrl,
                     String colors, String totalViews, String totalRate, String averageRating,
                     String resolution, String tags, String type, boolean favorite) {
        this.id = id;
        this.cId = cId;
        this.categoryName = categoryName;
        // HomeTask has already replaced each space with %20 in both URLs before they reach this
        // constructor.
        this.imageUrl = imageUrl;
        // The grids load this smaller image; imageUrl is the full-size one.
        this.thumbUrl = thumbUrl;
        this.colors = colors;
        this.totalViews = totalViews;
        this.totalRate = totalRate;
        this.averageRating = averageRating;
        // HomeTask always passes "" here, so the value stays empty until setResolution is called.
        this.resolution = resolution;
        this.tags = tags;
        this.type = type;
        this.favorite = favorite;
    }

    public String getId() {
        return id;
    }

    public String getCId() {
        return cId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getColors() {
        return colors;
    }

    public String getTotalViews() {
        return totalViews;
    }

    public void setTotalViews(String totalViews) {
        this.totalViews = totalViews;
    }

    public String getTotalRate() {
        return totalRate;
    }

    public String getAverageRating() {
        return averageRating;
    }

    public void setAverageRating(String averageRating) {
        this.averageRating = averageRating;
    }

    public String getUserRating() {
        return userRating;
    }

    public void setUserRating(String userRating) {
        this.userRating = userRating;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getTotalDownloads() {
        return totalDownloads;
    }

    public void setTotalDownloads(String totalDownloads) {
        this.totalDownloads = totalDownloads;
    }

    public String getTags() {
        return tags;
    }

    public String getType() {
        return type;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
