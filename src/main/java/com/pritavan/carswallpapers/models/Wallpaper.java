package com.pritavan.carswallpapers.models;

/**
 * One wallpaper of a collection: its database key, the full image, the thumbnail and the name of
 * the collection it belongs to.
 */
public class Wallpaper {
    /**
     * id is the wallpaper's key such as "5"; collection is the untrimmed key such as "001 Sports";
     * urlmini is loaded before url.
     */
    public String id, url, urlmini, collection;

    //Constructor of this class
    public Wallpaper(String id, String url, String urlmini, String collection) {
        this.id = id;
        this.url = url;
        this.urlmini = urlmini;
        this.collection = collection;
    }
}
