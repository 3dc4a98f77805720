/*
 * Immutable media entry: the two-argument constructor leaves subtitle and duration empty and id
 * -1, and a null subtitle or duration also becomes an empty string, so those two getters never
 * return null.
 */
package com.briverel.andmovie;

public class MediaItem {
    private final String title, path, subtitle, duration;
    private final long id;

    public MediaItem(String title, String path) {
        this(title, path, "", "", -1);
    }

    public MediaItem(String title, String path, String subtitle, String duration, long id) {
        this.title = title;
        this.path = path;
        this.subtitle = subtitle == null ? "" : subtitle;
        this.duration = duration == null ? "" : duration;
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDuration() {
        return duration;
    }

    public long getId() {
        return id;
    }
}
