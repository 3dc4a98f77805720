/*
 * Loads one artwork bitmap off the main thread and shows it in a cover view and a background view.
 * The caller sets either a file path or an album id before execute, and a set path wins over the
 * album id. doInBackground decodes the image, and onPostExecute, on the main thread, puts it or a
 * placeholder into both views, optionally fading them in.
 */
package com.briverel.andmovie;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.io.File;

public class AlbumArtLoader extends AsyncTask<Void, Void, Bitmap> {
    private Context context;
    private ImageView coverView;
    private ImageView backgroundView;
    private boolean video;
    private String dataPath;
    private long albumId = -1;
    private boolean fadeIn;

    public AlbumArtLoader(Context context, ImageView coverView, ImageView backgroundView, boolean video) {
        this.context = context;
        this.coverView = coverView;
        this.backgroundView = backgroundView;
        this.video = video;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public void setFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        if (dataPath != null)
            return new File(dataPath).isFile() ? BitmapFactory.decodeFile(dataPath) : null;
        Bitmap bm = null;
        try {
            Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
            if (pfd != null) {
                bm = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
                pfd.close();
            }
        } catch (Exception e) {
        }
        return bm;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // The cover view is optional; the background view must be set.
        if (coverView != null)
            show(coverView, bitmap);
        show(backgroundView, bitmap);
    }

    private void show(ImageView view, Bitmap bitmap) {
        if (bitmap != null)
            view.setImageBitmap(bitmap);
        else
            view.setImageResource(video ? R.drawable.film_strip : R.drawable.unk_album);
        if (fadeIn)
            view.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
    }
}
