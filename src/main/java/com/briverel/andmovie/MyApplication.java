/*
 * Holds the app-wide instance and drives artwork loading for whichever cover and background views
 * are attached. A screen attaches its views when shown and detaches them when hidden.
 * setArtworkPath or setAlbumId record the source, and refreshArtwork posts a load to the main
 * thread, where an AlbumArtLoader reads the path for video or the album id for audio.
 */
package com.briverel.andmovie;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

public class MyApplication extends Application {
    private static MyApplication instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ImageView coverView;
    private ImageView backgroundView;
    private String artworkPath = "";
    private long albumId = -1;
    private boolean video;

    /**
     * Null until onCreate has run.
     */
    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public void trackEvent(String category, String action, String label) {
        // Events are only written to the debug log.
        Log.d("AndMovie_Event", category + " | " + action + " | " + label);
    }

    public void attachArtworkViews(Activity activity, ImageView cover, ImageView background) {
        coverView = cover;
        backgroundView = background;
        // Newly attached views are filled at once for the last media type, without fading.
        refreshArtwork(video, false);
    }

    public void detachArtworkViews() {
        coverView = null;
        backgroundView = null;
    }

    public void setArtworkPath(String path) {
        artworkPath = path;
    }

    public void setAlbumId(long id) {
        albumId = id;
    }

    // Called from any thread; fadeIn animates the change of track's artwork
    public void refreshArtwork(final boolean isVideo, final boolean fadeIn) {
        video = isVideo;
        // The source is captured now, so setters called after this do not change this request.
        final String path = artworkPath;
        final long id = albumId;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Views detached between posting and running make this a no-op; only the
                // background is checked because the loader accepts a null cover.
                if (backgroundView == null)
                    return;
                AlbumArtLoader loader = new AlbumArtLoader(MyApplication.this, coverView, backgroundView, isVideo);
                if (isVideo)
                    loader.setDataPath(path);
                else
                    loader.setAlbumId(id);
                loader.setFadeIn(fadeIn);
                // Serial, so that a later track's artwork is never overwritten by an earlier one
                loader.execute();
            }
        });
    }
}
