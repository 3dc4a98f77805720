/*
 * Immutable title and path of a video, read through two getters.
 */
package com.briverel.andmovie;

public class VideoItem {
    private final String title, path;

    public VideoItem(String title, String path, String thumbnail, int isStream) {
        this.title = title;
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }
}
