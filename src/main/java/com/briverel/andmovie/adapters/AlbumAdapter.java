/*
 * Feeds a ListView with one row per MediaItem, showing its title, subtitle and duration text
 * beside album art that is loaded off the UI thread. getView recycles row views through a holder
 * kept in the view's tag, stamps the icon's tag with the album id parsed from the item's path, and
 * then starts an AlbumArtLoader for that icon. The loader reads the tag before it starts and again
 * when it finishes. It draws its bitmap only if the icon still carries the same id, so a row
 * scrolled and rebound to another item keeps the newer image.
 */
package com.briverel.andmovie.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briverel.andmovie.R;
import com.briverel.andmovie.MediaItem;

import java.io.FileDescriptor;
import java.util.List;

/**
 * A ListAdapter for a ListView that displays both the album art and information
 * about the songs.
 */
public class AlbumAdapter extends BaseAdapter {
    
    Context context;
    
    List<MediaItem> tracks;
    Typeface typeface;
        
    public AlbumAdapter(Context context, List<MediaItem> tracks, long albumId) {
        this.context = context;
        this.tracks = tracks;
        // The font is loaded once per adapter and applied to the title and first line of every
        // inflated row.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/FaberSansPro45reduced.otf");
    }
    
    @Override
    public int getCount() {
        return tracks.size();
    }
    
    @Override
    public Object getItem(int position) {
        return tracks.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        // Returns the index of the first element equal to the item at position, so equal items in
        // the list share one id.
        return tracks.indexOf(getItem(position));
    }
    
    @Override
    public View getView(int position, View v, ViewGroup parent) {
        AlbumViewHolder holder;
        
        // Get the layout inflater
        LayoutInflater inflater = ((LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        
        // Only freshly inflated rows look up their child views; recycled rows reuse the holder
        // stored in their tag, which is why every field below is set again on each bind.
        if (v == null) {
            v = inflater.inflate(R.layout.album_item, null);
            holder = new AlbumViewHolder();
            holder.titleText = (TextView) v.findViewById(R.id.track_name);
            holder.line1Text = (TextView) v.findViewById(R.id.line1);
            holder.line2Text = (TextView) v.findViewById(R.id.line2);
            holder.iconView = (ImageView) v.findViewById(R.id.icon);
            holder.titleText.setTypeface(typeface);
            holder.line1Text.setTypeface(typeface);
            v.setTag(holder);
        } else {
            holder = (AlbumViewHolder) v.getTag();
        }
        
        MediaItem item = tracks.get(position);
        holder.titleText.setText(item.getTitle());
        holder.line1Text.setText(item.getSubtitle());
        holder.line2Text.setText(item.getDuration());
        holder.iconView.setVisibility(View.VISIBLE);
        
        // The item's path must hold a decimal album id; any other text makes parseLong throw
        // NumberFormatException and the bind fails.
        long albumId = Long.parseLong(item.getPath());
        holder.iconView.setTag(albumId);
        // The placeholder shows until the loader finishes, replacing art left over from the row's
        // previous item.
        holder.iconView.setImageResource(R.drawable.unk_album);
        new AlbumArtLoader(holder.iconView, albumId, position).execute();
        
        return (v);
    }
    
    private class AlbumViewHolder {
        TextView titleText;
        TextView line1Text;
        TextView line2Text;
        ImageView iconView;
    }

    private class AlbumArtLoader extends AsyncTask<String, Void, Bitmap> {
        ImageView imageView;
        long albumId;
        /**
         * Holds the icon's tag as read in onPreExecute on the UI thread, for comparison with the
         * tag again in onPostExecute.
         */
        long lastAlbumId; //We put on the imageview tag which is of type long

        private AlbumArtLoader (ImageView imageView, long albumId, int position) {
            this.imageView = imageView;
            this.albumId = albumId;
        }

        protected Bitmap doInBackground(String... args) {
            // Gives up if the tag captured before starting differs from the id this task was built
            // for; a cancelled task skips onPostExecute, so the icon keeps its placeholder.
            if (lastAlbumId != this.albumId) {
                cancel(true);
            }

            if (this.isCancelled()) {
                Log.e("Loader" , "cancelling task");

                return null;
            }

            Bitmap bm = null;
            try {
                final Uri sArtworkUri = Uri
                        .parse("content://media/external/audio/albumart");

                Uri songAlbumArtUri = ContentUris.withAppendedId(sArtworkUri,
                        albumId);

                ParcelFileDescriptor pfd = context.getContentResolver()
                        .openFileDescriptor(songAlbumArtUri, "r");

                if (pfd != null) {
                    FileDescriptor fd = pfd.getFileDescriptor();
                    bm = BitmapFactory.decodeFileDescriptor(fd);
                    pfd.close();
                }
            } catch (Exception e) {
            }

            // Any failure above, such as no entry for the album or an undecodable file, leaves bm
            // null and falls back to the bundled unknown-album image.
            if (bm == null) {
                bm = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.unk_album);
            }

            return bm;
        }

        protected void onProgressUpdate(Void... values) {
        }

        protected void onPostExecute(Bitmap result) {
            // The tag is unboxed and compared by value; if the row has since been rebound to
            // another album, the result is dropped.
            if (lastAlbumId == (Long)imageView.getTag()) {
                imageView.setImageBitmap(result);
            }
        }

        protected void onPreExecute() {
            lastAlbumId = (Long) imageView.getTag();
        }
    }
}
