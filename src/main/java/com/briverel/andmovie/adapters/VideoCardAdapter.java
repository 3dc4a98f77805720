/*
 * Binds rows of a video cursor to RecyclerView cards that show title, duration and size, and
 * handles taps, long-press selection and playback. The cursor, selection list, selection flag,
 * browse mode, search query and SelectionActionBar listener are static, so all instances share
 * them and the latest constructor or swapCursor call wins. Each bind tags the thumbnail view with
 * the row's path and starts a ThumbnailLoader on the thread pool. The loader uses a stored
 * thumbnail when one exists; otherwise it generates one, saves it to the cache and writes its
 * path, or a failure marker, back to the Videos table. A tap either toggles selection or opens the
 * player in the current browse mode, and a missing local file removes its rows and asks the
 * listener to reload.
 */
package com.briverel.andmovie.adapters;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.briverel.andmovie.MediaDatabaseHelper;
import com.briverel.andmovie.MyApplication;
import com.briverel.andmovie.R;
import com.briverel.andmovie.SelectionActionBar;
import com.briverel.andmovie.activities_and_services.AMPlayerCore;
import com.briverel.andmovie.activities_and_services.AMPlayerUI;
import com.briverel.andmovie.activities_and_services.VideoHome;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class VideoCardAdapter
        extends RecyclerView.Adapter<VideoCardAdapter.VideoCardViewHolder> {
    public Context context;
    /**
     * Read by the static click handlers as well; column 0 is the path, 1 the title, 2 the size in
     * bytes, 3 the duration in milliseconds, 4 the stored thumbnail path and 5 the source type.
     */
    public static Cursor cursor;
    /**
     * Positions of selected cards, shared across instances; toggleSelection keeps each position at
     * most once.
     */
    public static ArrayList<Integer> selectedPositions = new ArrayList<>();
    public static boolean selectionMode = false;
    public static String browseMode;
    public static String query;
    private SharedPreferences prefs;
    private SQLiteDatabase database;
    private static SelectionActionBar listener;

    /**
     * Position of the last animated card, used to pick the slide direction; -1 means no card has
     * been animated yet.
     */
    private int lastPosition = -1;

    public VideoCardAdapter(Cursor cursor, Context context, SelectionActionBar listener) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // If the database cannot be opened, it stays null, and thumbnail loaders then show only
        // stored images without generating or recording new ones.
        try
        {
            database = MediaDatabaseHelper.getInstance(context).getWritableDatabase();
        } catch (Exception e)
        {
            database = null;
            e.printStackTrace();
        }
        this.context = context;
        this.cursor = cursor;
        this.listener = listener;
        // Registers this adapter with the listener so the action bar can reach it.
        listener.setVideoAdapter(this);
    }

    public class VideoCardViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView timeText;
        TextView sizeText;
        public ImageView thumbnail;
        public View selector;

        VideoCardViewHolder(View view) {
            super(view);

            titleText = (TextView) view.findViewById(R.id.title_txt);
            timeText = (TextView) view.findViewById(R.id.time_txt);
            sizeText = (TextView) view.findViewById(R.id.size_txt);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            selector = view.findViewById(R.id.selector);

            view.setOnClickListener(new View.OnClickListener() {
                public void onClick (View v) {
                    // In selection mode a tap toggles the card and shows or hides its selector
                    // overlay to match; otherwise it plays the video at the card's current adapter
                    // position.
                    if (selectionMode) {
                        if (toggleSelection(getAdapterPosition())) {
                            selector.setVisibility(View.VISIBLE);
                        } else {
                            selector.setVisibility(View.GONE);
                        }
                    } else {
                        playVideo(v.getContext(), getAdapterPosition());
                    }
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press toggles this card first and then turns selection mode on, so
                    // the mode stays on even when the press deselects the card.
                    if (toggleSelection(getAdapterPosition())) {
                        selector.setVisibility(View.VISIBLE);
                    } else {
                        selector.setVisibility(View.GONE);
                    }
                    listener.enableSelection();
                    selectionMode = true;

                    return true;
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        return cursor.getCount();
    }

    public void swapCursor(Cursor cursor) {
        // A null cursor is ignored and the old one kept.
        if (cursor != null) {
            this.cursor = cursor;
            this.notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(final VideoCardViewHolder holder, final int position) {
        // The shared cursor must be moved to this row before any column is read.
        cursor.moveToPosition(position);

        holder.titleText.setText(cursor.getString(1));
        holder.timeText.setText(formatDuration(cursor.getInt(3)));
        holder.sizeText.setText(formatSize(cursor.getDouble(2)));
        if (selectedPositions.contains(position)) {
            holder.selector.setVisibility(View.VISIBLE);
        } else {
            holder.selector.setVisibility(View.GONE);
        }
        // Tagging the view with the path lets the loader check later whether the view still shows
        // the same video.
        holder.thumbnail.setTag(cursor.getString(0));

        try
        {
            // Runs on the thread pool so several thumbnails load in parallel instead of one after
            // another.
            new ThumbnailLoader(holder.thumbnail, cursor.getString(0), cursor.getInt(5), cursor.getString(4))
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // Animation is off unless the preference has been set.
        if (prefs.getBoolean(context.getString(R.string._prefs_key_animate_card), false)) {
            animateCard(holder.itemView, position);
        }
    }

    public void setBrowseMode(String mode, String query) {
        this.browseMode = mode;
        this.query = query;
    }

    private String formatDuration(int time) {
        // Same layout as the track list: 59000 ms gives 00:59, and 3600000 gives 01:00:00.
        long sec = time/1000;
        String seconds = Integer.toString((int) (sec % 60));
        String minutes = Integer.toString((int) ((sec % 3600) / 60));
        String hours = Integer.toString((int) (sec / 3600));

        for (int i = 0; i < 2; i++) {
            if (seconds.length() < 2) {
                seconds = "0" + seconds;
            }
            if (minutes.length() < 2) {
                minutes = "0" + minutes;
            }
            if (hours.length() < 2) {
                hours = "0" + hours;
            }
        }
        String timeString;
        if (sec / 3600 == 0) {
            timeString = minutes + ":" + seconds;
        } else {
            timeString = hours + ":" + minutes + ":" + seconds;
        }
        return timeString;
    }

    /**
     * Scales by powers of 1024 and rounds to two decimals: 1572864 bytes falls in the MB range,
     * 1572864 / 1048576 = 1.5, giving 1.5 MB, and 512 gives 512.0 B. A negative size matches no
     * range and is printed unscaled with the unit Bytes.
     */
    private String formatSize(double size) {
        String type = " Bytes";
        double resultSize = size;

        if (resultSize >= 0  && resultSize < 1024) {
            type = " B";
        } else if (resultSize >= 1024 && resultSize < 1048576) {
            resultSize = resultSize / 1024;
            type = " KB";
        } else if (resultSize >= 1048576 && resultSize < 1073741824) {
            resultSize = resultSize / 1048576;
            type = " MB";
        } else if (resultSize >= 1073741824 && resultSize < 1099511627776.0) {
            resultSize = resultSize / 1073741824;
            type = " GB";
        } else if (resultSize >= 1099511627776.0) {
            resultSize = resultSize / 1099511627776.0;
            type = " TB";
        }

        resultSize = Math.round(resultSize * 100) / 100.0;

        return resultSize + type;
    }

    @Override
    public VideoCardViewHolder onCreateViewHolder(ViewGroup parentViewGroup, int viewType) {
        View v = LayoutInflater.from(parentViewGroup.getContext()).inflate(R.layout.cardview_row, null);
        return new VideoCardViewHolder(v);
    }

  //returns whether the element is added
    private static boolean toggleSelection(int position) {
        // Removal goes through indexOf so the Integer value is removed, not the element at that
        // index; emptying the list tells the listener to clear the selection before the action bar
        // is refreshed.
        if (selectedPositions.contains(position)) {
            selectedPositions.remove(selectedPositions.indexOf(position));
            if (selectedPositions.isEmpty()) {
                listener.clearSelection();
            }
            listener.updateActionBar();
            return false;
        } else {
            selectedPositions.add(position);
            listener.updateActionBar();
            return true;
        }
    }

    public Cursor getCursor() {
        return cursor;
    }

    private void animateCard(View view, int position) {
        // Cards bound above the last animated one slide in from the top, as when scrolling up; all
        // others slide in from the bottom.
        if (position < lastPosition) {
            view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_slide_in_top));
        } else {
            view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_slide_in_bottom));
        }
        lastPosition = position;
    }

    private static void playVideo(Context context, int position) {
        // A holder no longer tied to an adapter position reports a negative position, so nothing
        // is played.
        if (position < 0) { return; }
        AMPlayerCore.stopRequested = false;
        AMPlayerUI.mediaLoaded = true;
        cursor.moveToPosition(position);
        File file = new File(cursor.getString(0));
        // Rows with source type 1 are opened even without a local file; all other rows need the
        // path to exist on disk.
        if (file.exists() ||  cursor.getInt(5) == 1) {
            Intent intent = new Intent(context, AMPlayerUI.class);
            Uri uri = Uri.parse(cursor.getString(0));
            intent.setData(uri);
            AMPlayerUI.currentMediaUri = "";
            // With no mode set yet, home is used and also stored back into the shared browseMode;
            // a mode matching none of the names below sends no mode extra.
            if (browseMode == null) {
                intent.putExtra(context.getString(R.string._mode),
                        browseMode = context.getString(R.string._home));
            } else if (browseMode.equals(context.getString(R.string._home))) {
                intent.putExtra(context.getString(R.string._mode),
                        context.getString(R.string._home));
            } else if (browseMode.equals(context.getString(R.string._folder))) {
                intent.putExtra(context.getString(R.string._mode),
                        context.getString(R.string._folder));
            } else if (browseMode.equals(context.getString(R.string._search))) {
                intent.putExtra(context.getString(R.string._mode),
                        context.getString(R.string._search));
                // Search is the only mode that also passes the stored query.
                intent.putExtra(context.getString(R.string._query), query);
            } else if (browseMode.equals(context.getString(R.string._stream))) {
                intent.putExtra(context.getString(R.string._mode),
                        context.getString(R.string._stream));
            } else if (browseMode.equals(context.getString(R.string._hidden))) {
                intent.putExtra(context.getString(R.string._mode),
                        context.getString(R.string._hidden));
            } else if (browseMode.equals(context.getString(R.string._removed))) {
                intent.putExtra(context.getString(R.string._mode),
                        context.getString(R.string._removed));
            }
            context.startActivity(intent);
            // Reports a play event, using the file name from the URI's last path segment.
            MyApplication.getInstance().trackEvent(context.getString(R.string.ga_action_play),
                    context.getString(R.string.ga_playFrmHome),
                    uri.getLastPathSegment());
        } else {
            Toast.makeText(context, context.getString(R.string.fileNotFound), Toast.LENGTH_SHORT).show();

            // The path is deleted from both the Videos and Audios tables, and then the listener is
            // asked to reload its data.
            SQLiteDatabase database = MediaDatabaseHelper.getInstance(context).getWritableDatabase();
            database.delete("Videos", "path =? ", new String[]{cursor.getString(0)});
            database.delete("Audios", "path =? ", new String[]{cursor.getString(0)});

            listener.reloadData();
        }
    }

    private class ThumbnailLoader extends AsyncTask<String, Void, Bitmap> {
        private ImageView thumbnail;
        private String path;
        private int sourceType;
        /**
         * Comes from cursor column 4; the text 0 marks a thumbnail that could not be saved and is
         * skipped when decoding.
         */
        private String cachedThumbPath;
        private Context context;

        private ThumbnailLoader (ImageView thumbnail, String path, int sourceType, String cachedThumbPath) {
            this.thumbnail = thumbnail;
            this.path = path;
            this.cachedThumbPath = cachedThumbPath;
            this.sourceType = sourceType;
            this.context = thumbnail.getContext();
        }

        private Bitmap generateThumbnail() {
            Bitmap thumbnail = null;
            // Quality preference 0 gives the micro kind, 1 (the default) the mini kind, and any
            // other value the full-screen kind.
            String setting = prefs.getString(context.getString(R.string._prefs_key_thumbQuality), "1");
            switch (setting) {
                case "0":
                    thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
                    break;
                case "1":
                    thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
                    break;
                default:
                    thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
            }
            return thumbnail;
        }

        /**
         * Writes the bitmap as a quality-100 JPEG, named by the current time in milliseconds, into
         * a Thumbnails folder in the app cache and returns its absolute path. It returns 0 if the
         * cache directory is missing, the folder cannot be made or the write fails.
         */
        private String saveThumbnail(Bitmap thumbnail) {
            File fullpath;
            File file = new ContextWrapper(context).getCacheDir();

            if (file == null)
                return "0";

            file = new File(file.toString() + File.separator + "Thumbnails");
            if (!file.exists()) {
                if (!file.mkdir()) { return "0"; }
            }
            String imageName = String.valueOf(System.currentTimeMillis());
            fullpath = new File(file, imageName);
            try (FileOutputStream stream = new FileOutputStream(fullpath)) {
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                stream.flush();
            } catch (Exception e) {
                e.printStackTrace();
                return "0";
            }

            return fullpath.getAbsolutePath();
        }

        public Bitmap decodeStoredThumbnail() {
            Bitmap thumbnail = null;
            // Source type 1 rows always get the fixed cloud image; otherwise a saved file is
            // decoded with inSampleSize 2, which halves each side, e.g. 320x240 becomes 160x120.
            // Null means nothing usable was stored.
            if (sourceType == 1) {
                thumbnail = BitmapFactory.decodeResource(VideoCardAdapter.this.context.getResources(), R.drawable.cloud_big);
            } else if (!cachedThumbPath.equals("0")) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                thumbnail = BitmapFactory.decodeFile(cachedThumbPath, options);
            }

            return thumbnail;
        }

        @Override
        protected Bitmap doInBackground(String... args) {
           /* Cancels loading thumbnails if the activity was closed by the user */
            if (!VideoHome.inForeground) {
                // A cancelled task does not run onPostExecute, so the card keeps its film strip
                // placeholder.
                cancel(true);
            }

            /* break from the task if it's requested to be cancelled */
            if (this.isCancelled()) {
                return null;
            }

            Bitmap thumbnail = decodeStoredThumbnail();

            /* Abort further processing if database is not available */
            if (database == null) {
                return thumbnail;
            }

            /* if the thumbnail wasn't previously generated i.e wasn't in the cache or database */
            if (thumbnail == null) {
                try {
                    thumbnail = generateThumbnail();

                    if (thumbnail != null) {
                        // Records the saved path, or 0 when saving failed, in the row's thumbnail
                        // column.
                        String thumbPath = saveThumbnail(thumbnail);
                        database.execSQL("UPDATE Videos SET thumbnail = ? WHERE path = ?;",
                                new String[]{thumbPath, path});
                    } else {
                        /* If no thumbnail could be created and selection isn't active, set the video's visibility to 2 */
                        if (!(new SelectionActionBar().isSelectionActive())) {
                            database.execSQL("UPDATE Videos SET visibility = ? WHERE path = ?;",
                                new String[]{"2", path});
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            return thumbnail;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // Here thumbnail is the ImageView field; the bitmap is applied only when the view's
            // tag still equals this task's path, and a null result leaves the placeholder in
            // place.
            if (result != null && thumbnail.getTag().equals(path)) {
                thumbnail.setImageBitmap(result);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The film strip placeholder replaces any image the recycled card was showing until
            // this task finishes.
            thumbnail.setImageDrawable(ContextCompat.getDrawable(VideoCardAdapter.this.context, R.drawable.film_strip));
        }
    }
}
