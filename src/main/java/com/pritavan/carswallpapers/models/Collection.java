package com.pritavan.carswallpapers.models;

/**
 * One collection of wallpapers: its full database key (shown without its first 4 characters) and
 * the thumbnail that stands for it.
 */
public class Collection {
    /**
     * name is the raw key such as "010 Name10", shown as "Name10"; thumb is null for a collection
     * without wallpapers.
     */
    public String name, thumb;

    //Constructor of this class
    public Collection(String name, String thumb) {
        this.name = name;
        this.thumb = thumb;
    }
}
