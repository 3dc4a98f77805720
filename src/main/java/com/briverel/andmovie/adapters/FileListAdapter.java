/*
 * Binds rows of a media cursor to cards in a RecyclerView list and loads each card's thumbnail in
 * the background. A tap plays the item; after a long press has turned on selection mode, a tap
 * marks or unmarks the row instead. The constructor ties the adapter and its SelectionActionBar
 * listener together, and each selection change is reported back so the listener can update or
 * clear its bar. Cursor columns are read by index: path, title, size, duration in milliseconds,
 * cached thumbnail path and source type. Generated thumbnails are saved to the cache and their
 * paths written back to the Videos table, so later binds read the saved file.
 */
package com.briverel.andmovie.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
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
import com.briverel.andmovie.activities_and_services.VDOSearchActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder> {
    /**
     * Adapter positions of the marked rows. The list is static, so all instances share one set.
     * Entries are positions, so each refers to whatever row the current cursor holds at that
     * index.
     */
    public static ArrayList<Integer> selectedPositions = new ArrayList<>();
    /**
     * Set to true by any long press. While it is true, a tap toggles selection instead of playing.
     * It is static and shared like the list above.
     */
    public static boolean selectionMode = false;
    private Cursor cursor;
    private Context context;
    private SelectionActionBar listener;
    private SharedPreferences prefs;
    /**
     * Writable handle the thumbnail loader uses to record generated thumbnails. It is null if
     * opening failed, and then the loader skips generation.
     */
    private SQLiteDatabase database;
    /**
     * Filter values stored by setFilter and passed to the player as intent extras. Both stay null
     * until setFilter is called.
     */
    private String mode;
    private String query;

    public FileListAdapter(Cursor cursor, Context context, SelectionActionBar listener) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A failure to open the database is only logged, so the list still binds and only
        // thumbnail generation is lost.
        try {
            database = MediaDatabaseHelper.getInstance(context).getWritableDatabase();
        } catch (Exception e) {
            database = null;
            e.printStackTrace();
        }
        this.cursor = cursor;
        this.context = context;
        this.listener = listener;
        // Hands this adapter to the bar; this needs a non-null listener.
        listener.setFileAdapter(this);
    }

    public class FileViewHolder extends RecyclerView.ViewHolder {
        TextView titleText, timeText, sizeText;
        ImageView thumbnail;
        View selector;

        FileViewHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.title_txt);
            timeText = (TextView) view.findViewById(R.id.time_txt);
            sizeText = (TextView) view.findViewById(R.id.size_txt);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            selector = view.findViewById(R.id.selector);

            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // In selection mode a tap only flips this row's mark and its selector overlay;
                    // otherwise it opens the player. getAdapterPosition can be -1 while the row is
                    // leaving the list, and playVideo ignores negative positions.
                    if (selectionMode) {
                        selector.setVisibility(toggleSelection(getAdapterPosition()) ? View.VISIBLE : View.GONE);
                    } else {
                        playVideo(v.getContext(), getAdapterPosition());
                    }
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press toggles too, so a long press on a row that is already marked
                    // unmarks it. Returning true consumes the long press, so no click follows it.
                    selector.setVisibility(toggleSelection(getAdapterPosition()) ? View.VISIBLE : View.GONE);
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

    /**
     * A null cursor is ignored and the current one kept. The previous cursor is not closed here.
     */
    public void swapCursor(Cursor cursor) {
        if (cursor != null) {
            this.cursor = cursor;
            notifyDataSetChanged();
        }
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Only stores the values; they take effect in the next playVideo intent, not in what the list
     * shows.
     */
    public void setFilter(String mode, String query) {
        this.mode = mode;
        this.query = query;
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FileViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_row, null));
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        // The cursor is shared with playVideo, so each bind moves it to the position first.
        // Columns: 0 path, 1 title, 2 size in bytes, 3 duration in ms, 4 cached thumbnail path, 5
        // source type.
        cursor.moveToPosition(position);
        holder.titleText.setText(cursor.getString(1));
        holder.timeText.setText(formatDuration(cursor.getInt(3)));
        holder.sizeText.setText(formatSize(cursor.getDouble(2)));
        // Set from the static list on every bind, because a recycled holder may still show another
        // row's overlay.
        holder.selector.setVisibility(selectedPositions.contains(position) ? View.VISIBLE : View.GONE);
        // Tagging the view with the path lets ThumbnailLoader check, when it finishes, whether
        // this view has since been bound to another row.
        holder.thumbnail.setTag(cursor.getString(0));
        // Each bind starts its own loader on the shared thread pool, so thumbnails load in
        // parallel instead of one after another on AsyncTask's serial executor.
        new ThumbnailLoader(holder.thumbnail, cursor.getString(0), cursor.getInt(5), cursor.getString(4))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Turns milliseconds into mm:ss, or into hh:mm:ss from one hour up. For example, 65000 gives
     * 65 s and "01:05", and 3725000 gives 3725 s and "01:02:05". Integer division drops any part
     * of a second.
     */
    private String formatDuration(int time) {
        long sec = time / 1000;
        if (sec / 3600 == 0)
            return String.format(Locale.US, "%02d:%02d", sec % 3600 / 60, sec % 60);
        return String.format(Locale.US, "%02d:%02d:%02d", sec / 3600, sec % 3600 / 60, sec % 60);
    }

    /**
     * Divides by 1024 until the value is under 1024 or the unit is TB, then rounds to two
     * decimals. For example, 1536 becomes 1.5 and "1.5 KB", 500 stays "500.0 B", and anything from
     * 1024 TB up stays in TB.
     */
    private String formatSize(double size) {
        String[] units = {" B", " KB", " MB", " GB", " TB"};
        int i = 0;
        while (size >= 1024 && i < 4) {
            size /= 1024;
            i++;
        }
        return Math.round(size * 100) / 100.0 + units[i];
    }

    //returns whether the element is added
    private boolean toggleSelection(int position) {
        // Integer.valueOf makes remove drop the matching value rather than the element at that
        // index. When the last mark goes, the listener clears selection before the bar is updated.
        if (selectedPositions.contains(position)) {
            selectedPositions.remove(Integer.valueOf(position));
            if (selectedPositions.isEmpty()) {
                listener.clearSelection();
            }
            listener.updateActionBar();
            return false;
        }
        // Adding never creates a duplicate, since a position already present took the branch
        // above.
        selectedPositions.add(position);
        listener.updateActionBar();
        return true;
    }

    private void playVideo(Context context, int position) {
        if (position < 0) { return; }
        // Sets player statics before launching: stop not requested, media loaded, and an empty
        // current URI.
        AMPlayerCore.stopRequested = false;
        AMPlayerUI.mediaLoaded = true;
        cursor.moveToPosition(position);
        String path = cursor.getString(0);
        // Rows with source type 1 are launched without a file check. A missing local file instead
        // has its rows deleted by path from both Videos and Audios, and the listener reloads the
        // list.
        if (new File(path).exists() || cursor.getInt(5) == 1) {
            Intent intent = new Intent(context, AMPlayerUI.class);
            // The stored path becomes the intent's data, and its last segment is sent as the
            // tracked event's label.
            Uri uri = Uri.parse(path);
            intent.setData(uri);
            AMPlayerUI.currentMediaUri = "";
            intent.putExtra(context.getString(R.string._mode), mode);
            intent.putExtra(context.getString(R.string._query), query);
            context.startActivity(intent);
            MyApplication.getInstance().trackEvent(context.getString(R.string.ga_action_play),
                    context.getString(R.string.ga_playFrmHome), uri.getLastPathSegment());
        } else {
            Toast.makeText(context, context.getString(R.string.fileNotFound), Toast.LENGTH_SHORT).show();
            SQLiteDatabase db = MediaDatabaseHelper.getInstance(context).getWritableDatabase();
            db.delete("Videos", "path =? ", new String[]{path});
            db.delete("Audios", "path =? ", new String[]{path});
            listener.reloadData();
        }
    }

    /**
     * Loads one card's thumbnail off the main thread. A row with source type 1 gets a bundled
     * image; other rows use the cached file, or else a newly generated frame that is saved and
     * recorded. The view and row values are captured at bind time.
     */
    private class ThumbnailLoader extends AsyncTask<String, Void, Bitmap> {
        private ImageView thumbnail;
        private String path;
        private int sourceType;
        private String cachedThumbPath;

        private ThumbnailLoader(ImageView thumbnail, String path, int sourceType, String cachedThumbPath) {
            this.thumbnail = thumbnail;
            this.path = path;
            this.sourceType = sourceType;
            this.cachedThumbPath = cachedThumbPath;
        }

        private Bitmap generateThumbnail() {
            // Thumbnail quality preference: "0" gives micro, "1" (the default when unset) gives
            // mini, and any other value gives full screen.
            String setting = prefs.getString(context.getString(R.string._prefs_key_thumbQuality), "1");
            int kind = setting.equals("0") ? MediaStore.Images.Thumbnails.MICRO_KIND
                    : setting.equals("1") ? MediaStore.Images.Thumbnails.MINI_KIND
                    : MediaStore.Images.Thumbnails.FULL_SCREEN_KIND;
            return ThumbnailUtils.createVideoThumbnail(path, kind);
        }

        private String saveThumbnail(Bitmap bitmap) {
            // Files go in a Thumbnails folder under the app cache, named by the current time in
            // milliseconds. On any failure "0" is returned, the same marker doInBackground treats
            // as no cached file, so the row is recorded as having no cached thumbnail.
            File dir = new File(context.getCacheDir(), "Thumbnails");
            if (!dir.exists() && !dir.mkdir()) { return "0"; }
            File file = new File(dir, String.valueOf(System.currentTimeMillis()));
            try (FileOutputStream stream = new FileOutputStream(file)) {
                // Saved as JPEG at quality 100. The try-with-resources closes the stream whether
                // or not compress succeeds.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            } catch (Exception e) {
                e.printStackTrace();
                return "0";
            }
            return file.getAbsolutePath();
        }

        @Override
        protected Bitmap doInBackground(String... args) {
            /* stop loading thumbnails once the search screen is closed */
            if (!VDOSearchActivity.resumed) {
                return null;
            }
            Bitmap bitmap = null;
            // Rows with source type 1 get the bundled drawable and never reach generation.
            if (sourceType == 1) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.cloud_big);
            } else if (!cachedThumbPath.equals("0")) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // An inSampleSize of 2 halves width and height, leaving a quarter of the pixels. A
                // missing or unreadable file decodes to null and falls through to generation.
                options.inSampleSize = 2;
                bitmap = BitmapFactory.decodeFile(cachedThumbPath, options);
            }
            // Generation needs the database to record its result, so without one a null bitmap is
            // returned and the placeholder stays.
            if (bitmap != null || database == null) {
                return bitmap;
            }
            try {
                bitmap = generateThumbnail();
                if (bitmap != null) {
                    // The saved file's path, or "0" if saving failed, is written to the row, so
                    // later binds find it in column 4.
                    database.execSQL("UPDATE Videos SET thumbnail = ? WHERE path = ?;",
                            new String[]{saveThumbnail(bitmap), path});
                } else if (!listener.isSelectionActive()) {
                    database.execSQL("UPDATE Videos SET visibility = ? WHERE path = ?;",
                            new String[]{"2", path});
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // The result is shown only if the view's tag still equals this path, so a view
            // recycled to another row is left alone. A null result leaves the placeholder in
            // place.
            if (result != null && thumbnail.getTag().equals(path)) {
                thumbnail.setImageBitmap(result);
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work, so a recycled view drops the
            // previous row's picture at once.
            thumbnail.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.film_strip));
        }
    }
}
