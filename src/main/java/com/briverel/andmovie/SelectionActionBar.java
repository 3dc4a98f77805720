/*
 * Runs a multi-select mode over a video list. When selection is enabled, the normal views are
 * hidden and top and bottom action bars appear, and their buttons act on the rows whose cursor
 * positions are held in selectedPositions. Each button either opens a dialog and acts directly
 * (share, rename, delete, properties) or starts BulkFileTask, which changes the Videos table or
 * renames files off the UI thread and then clears the selection. Selection state is shared with
 * the adapter given last, because each setter adopts that adapter class's static position list.
 * enableSelection must run before clearSelection, since it looks up the action views that
 * clearSelection hides.
 */
package com.briverel.andmovie;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briverel.andmovie.activities_and_services.AMPlayerCore;
import com.briverel.andmovie.activities_and_services.AMPlayerUI;
import com.briverel.andmovie.activities_and_services.PropertiesViewer;
import com.briverel.andmovie.activities_and_services.VDOSearchActivity;
import com.briverel.andmovie.activities_and_services.VideoHome;
import com.briverel.andmovie.adapters.FileListAdapter;
import com.briverel.andmovie.adapters.VideoCardAdapter;

import java.io.File;
import java.util.ArrayList;

public class SelectionActionBar {
    /**
     * Static, so it is shared by every instance: enabling selection on one instance makes
     * isSelectionActive true for all of them until clearSelection runs on any of them.
     */
    private static boolean selectionActive;
    /**
     * Holds cursor positions in the current adapter's cursor, in the order they were added. Each
     * setter replaces it with the adapter class's static list, so taps handled by the adapter and
     * actions here change the same list. The first element picks the row for rename, the stream
     * check, the search-mode visibility check and the queue's starting item.
     */
    public ArrayList<Integer> selectedPositions = new ArrayList<>();
    Context context;
    /**
     * Views hidden by enableSelection and made visible again by clearSelection.
     */
    View[] hiddenViews;
    View rootView;
    /**
     * Stay null until enableSelection looks them up, so clearSelection and anything that calls it
     * need enableSelection to have run first.
     */
    View topActionView, bottomActionView;
    /**
     * One writable handle from the helper's singleton, used both by the dialog handlers on the UI
     * thread and by BulkFileTask's background work.
     */
    private SQLiteDatabase database;
    private ImageButton backButton, removeButton, visibilityButton,
            propertiesButton, renameButton,
            playButton, selectAllButton,
            shareButton, addToMusicButton, deleteButton;
    private TextView counterText;
    private View.OnLongClickListener longClickListener;
    private View.OnClickListener clickListener;
    /**
     * Set by showPlayModeDialog from the saved preference and then from the user's choice, and
     * read by addToPlayQueue on the worker thread.
     */
    private boolean playInBackground;
    /**
     * After either setter runs, only one of these two adapters is non-null. Most methods test
     * videoAdapter and treat the other branch as the file or search list.
     */
    private VideoCardAdapter videoAdapter;
    private FileListAdapter fileAdapter;

    /**
     * Leaves context, views and database unset. On such an instance, only members that touch none
     * of them work, such as isSelectionActive, which reads the static flag.
     */
    public SelectionActionBar() {

    }

    /**
     * Finds every action button once in rootView and builds the two listeners. Nothing is attached
     * to the buttons here; enableSelection does that each time selection starts.
     */
    public SelectionActionBar(Context context, View[] hiddenViews, View rootView) {
        this.context = context;
        this.hiddenViews = hiddenViews;
        this.rootView = rootView;
        database = MediaDatabaseHelper.getInstance(context)
                .getWritableDatabase();
        //select bar action buttons
        backButton = rootView.findViewById(R.id.action_backBtn);
        removeButton = rootView.findViewById(R.id.act_btn_removeFromList);
        visibilityButton = rootView.findViewById(R.id.act_btn_visibility);
        propertiesButton = rootView.findViewById(R.id.act_btn_info);
        renameButton = rootView.findViewById(R.id.act_btn_rename);
        playButton = rootView.findViewById(R.id.act_btn_play);
        selectAllButton = rootView.findViewById(R.id.act_btn_selectall);
        shareButton = rootView.findViewById(R.id.act_btn_share);
        addToMusicButton = rootView.findViewById(R.id.act_btn_add_to_music);
        deleteButton = rootView.findViewById(R.id.act_btn_delete);
        counterText = rootView.findViewById(R.id.act_counter_txt);
        
        // Shows a hint toast naming the pressed button's action. Returning true consumes the long
        // press, so no ordinary click follows it. The visibility hint changes with the selection,
        // so it is worked out at press time.
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                //action button hints
                if (view == propertiesButton) {
                    showToast(context.getString(R.string.properties));
                } else if (view == removeButton) {
                    showToast(context.getString(R.string.removeFromList));
                } else if (view == renameButton) {
                    showToast(context.getString(R.string.renameOrEditStream));
                } else if (view == playButton) {
                    showToast(context.getString(R.string.playqueue));
                } else if (view == shareButton) {
                    showToast(context.getString(R.string.share));
                } else if (view == selectAllButton) {
                    showToast(context.getString(R.string.select_deselect_all));
                } else if (view == deleteButton) {
                    showToast(context.getString(R.string.delete));
                } else if (view == backButton) {
                    showToast(context.getString(R.string.back));
                } else if (view == addToMusicButton) {
                    showToast(context.getString(R.string.addToMusic));
                } else if (view == visibilityButton) {
                    showVisibilityToast();
                }
                return true;
            }
        };
        
        // Dispatches by comparing the pressed view's identity with each field. counterText is also
        // given this listener but matches no branch, so tapping it does nothing.
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //action button handler
                if (view == backButton) {
                    clearSelection();
                } else if (view == propertiesButton) {
                    openProperties();
                } else if (view == renameButton) {
                    showRenameDialog();
                } else if (view == playButton) {
                    showPlayModeDialog();
                } else if (view == shareButton) {
                    shareSelected();
                } else if (view == selectAllButton) {
                    toggleSelectAll();
                } else if (view == deleteButton) {
                    confirmDelete();
                } else if (view == visibilityButton) {
                    confirmToggleVisibility();
                } else if (view == removeButton) {
                    confirmRemoveFromList();
                } else if (view == addToMusicButton) {
                    confirmAddToMusic();
                }
            }
        };
    }

    /**
     * Chooses a binary unit from 1024-based thresholds, divides by that unit, then rounds to two
     * decimals by scaling by 100. For example, 1536 gives 1.5 KB, and 5000000 gives 4.768… then
     * 476.8, rounded to 477, which prints as 4.77 MB. A negative or NaN size matches no range and
     * keeps its raw value with the " Bytes" suffix.
     */
    private String formatSize(double size) {
        //to hold the suffix
        String suffix;

        if (size >= 0 && size < 1024) {
            suffix = " B";
        } else if (size >= 1024 && size < 1024 * 1024) {
            size = size / 1024;
            suffix = " KB";
        } else if (size >= 1024 * 1024 && size < 1024 * 1024 * 1024) {
            size = size / (1024 * 1024);
            suffix = " MB";
        } else if (size >= 1024 * 1024 * 1024 && size < (double) 1024 * 1024 * 1024 * 1024) {
            size = size / (1024 * 1024 * 1024);
            suffix = " GB";
        } else if (size >= (double) 1024 * 1024 * 1024 * 1024) {
            size = size / ((double) 1024 * 1024 * 1024 * 1024);
            suffix = " TB";
        } else {
            suffix = " Bytes";
        }
        //rounded size
        size = size * 100;
        size = Math.round(size);
        size = size / 100;

        return size + suffix;
    }

    /**
     * Moves the adapter's shared cursor to each selected position and sums column 2, the size,
     * then builds the count-plus-total text. It leaves the cursor on the last selected row, so
     * callers that need another row must move the cursor again.
     */
    private String selectionSummary(Cursor videoCursor) {
        double totalSize = 0;
        for (int i = 0; i < selectedPositions.size(); i++) {
            videoCursor.moveToPosition(selectedPositions.get(i));
            totalSize += videoCursor.getDouble(2);
        }
        return selectedPositions.size() + context.getString(R.string.files_selected)
                + context.getString(R.string.total_size) + formatSize(totalSize);
    }
    
    /**
     * Inflates a custom toast layout so hints and results share one look. Inflating with a null
     * parent is needed here because the view is handed to Toast rather than attached to a
     * container.
     */
    private void showToast(String msg) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View toastView = layoutInflater.inflate(R.layout.toast_layout, null);
        TextView tv = toastView.findViewById(R.id.toast_txt);
        tv.setText(msg);
        Toast toast = new Toast(context);
        toast.setView(toastView);
        toast.show();
    }
    
    /**
     * Takes a total that has already been summed and builds the same count-plus-size text as
     * selectionSummary. The selection is left active, so the user can carry on acting on the same
     * rows.
     */
    private void showPropertiesDialog(double totalSize) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setTitle(context.getString(R.string.properties));
        builder.setMessage(selectedPositions.size() + context.getString(R.string.files_selected)
                + context.getString(R.string.total_size) + formatSize(totalSize));
        
        builder.setNeutralButton(context.getString(R.string.cancel), null);
        builder.show();
    }

    //move videos to music library
    private void confirmAddToMusic() {
        // Inserting only starts when the user confirms, by running BulkFileTask in mode 5 on the
        // thread pool executor.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.addToMusic));
        builder.setMessage(context.getString(R.string.addToMusicConfirm));
        builder.setPositiveButton(context.getString(R.string.confirm), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new BulkFileTask(5).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        builder.setNegativeButton(context.getString(R.string.cancel), null);
        builder.show();

    }
    
    /**
     * A result of 0 from getSelectionVisibility means the selection is already hidden, so the
     * offered action is to unhide it (mode 3); otherwise the action is to hide it (mode 2). The
     * state is read again inside the click handler rather than reusing the value read for the
     * title.
     */
    private void confirmToggleVisibility() {
        String title, message;
        if (getSelectionVisibility() == 0) {
            title = context.getString(R.string.un_hide_file);
            message = context.getString(R.string.un_hide_msg);
        } else {
            title = context.getString(R.string.hide_file);
            message = context.getString(R.string.hide_msg);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(context.getString(R.string.yes), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getSelectionVisibility() == 0) {
                    new BulkFileTask(3).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Shows a one-time notice and starts hiding straight away: the task does not
                    // wait for the notice to be dismissed.
                    showHideWarning();
                    new BulkFileTask(2).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                dialog.dismiss();
            }
        });
        
        builder.setNegativeButton(context.getString(R.string.cancel), null);
        builder.show();
    }
    
    /**
     * Collects the selected paths into an array before the dialog opens, so confirming deletes the
     * paths captured here even if the cursor or selection changes meanwhile.
     */
    private void confirmDelete() {
        final Cursor videoCursor;

        if (videoAdapter != null) {
            videoCursor = videoAdapter.getCursor();
        } else {
            videoCursor = fileAdapter.getCursor();
        }

        final String[] fileArray = new String[selectedPositions.size()];

        for (int i = 0; i < selectedPositions.size(); i++) {
            videoCursor.moveToPosition(selectedPositions.get(i));
            fileArray[i] = videoCursor.getString(0);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setTitle(context.getString(R.string.delete));
        String message;
        // With one file the message names its path; with more it shows the count and total size
        // from selectionSummary, which walks the cursor again.
        if (selectedPositions.size() == 1) {
            message = context.getString(R.string.singleFileDeleteConfMsg) + fileArray[0];
        } else {
            message = context.getString(R.string.multiFileDeleteConfMsg) + selectionSummary(videoCursor);
        }

        builder.setMessage(message);
        
        builder.setPositiveButton(context.getString(R.string.delete), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Hands the captured paths to DeleteFilesTask, then clears the selection at once
                // without waiting for that task to finish.
                new DeleteFilesTask(fileArray, context).execute();
                clearSelection();
            }
        });
        
        // Both buttons clear the selection. Dismissing the dialog with back, which
        // setCancelable(true) allows, runs neither listener, so the selection stays.
        builder.setNegativeButton(context.getString(R.string.cancel), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearSelection();
            }
        });
        builder.show();
    }

    /**
     * Open edit dialog for network streams
     */
    private void showEditStreamDialog() {

        // Reached from showRenameDialog when the first selected row is a stream. It edits that
        // row's path and title in place, matching on the original path.
        final Cursor videoCursor;

        if (videoAdapter != null) {
            videoCursor = videoAdapter.getCursor();
        } else {
            videoCursor = fileAdapter.getCursor();
        }

        videoCursor.moveToPosition(selectedPositions.get(0));

        // The original path is captured now because the row is updated with WHERE path equal to
        // this value, after the cursor may already have moved.
        final String orgPath = videoCursor.getString(0);
        final String orgTitle = videoCursor.getString(1);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.stream_dialog, null);
        final EditText linkEditText = dialogView.findViewById(R.id.stream_link);
        final EditText titleEditText = dialogView.findViewById(R.id.stream_title);
        linkEditText.setText(orgPath);
        titleEditText.setText(orgTitle);
        builder.setView(dialogView);
        builder.setTitle(context.getString(R.string.edit_stream));
        builder.setPositiveButton(context.getString(R.string.done), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String streamLink, streamTitle;
                streamLink = linkEditText.getText().toString().trim();
                streamTitle = titleEditText.getText().toString();
                // An empty title falls back to the link, so the row never gets a blank title from
                // this dialog.
                if (streamTitle.equals("")) {
                    streamTitle = streamLink;
                }
                if (streamLink.startsWith("http") || streamLink.startsWith("rtm")
                        || streamLink.startsWith("rtp") || streamLink.startsWith("rts")) {

                    try {
                        // Bound arguments keep user-typed text out of the SQL string. If the link
                        // was not changed, only the title is updated.
                        database.execSQL(
                                "UPDATE Videos SET path = ?,title =?  WHERE path = ?;",
                                new String[]{streamLink, streamTitle, orgPath});
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    //notify recycler view adapter, update view

                    Intent intent = new Intent();
                    // Sends a local broadcast with the content-changed event type under the app's
                    // broadcaster action, so the list reloads the edited row.
                    intent.putExtra(context.getString(R.string._eventType),
                            context.getString(R.string._broadcastContentChanged));
                    intent.setAction(context.getString(R.string._broadcasterName));
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else {
                    showToast(context.getString(R.string.invalidLink));
                }
            }
        });
        builder.setNegativeButton(context.getString(R.string.cancel), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
        // Runs right after show(), before the user answers. The dialog's handlers use only the
        // captured path, title and text fields, so emptying the selection does not change what
        // they update.
        clearSelection();
    }

    //query videos from adapter source
    private Cursor queryVideos() {
        // Rebuilds the cursor for the list on screen, using the static current folder from
        // VideoHome when a video adapter is set and the static search query from VDOSearchActivity
        // otherwise.
        String folder = VideoHome.currentFolder;
        String[] projection = new String[]{"path", "title", "size", "duration", "thumbnail",
                "isStream", "visibility"};

        //feed files ordering
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The saved sort key is put straight into ORDER BY, so it has to be a column name of
        // Videos. It defaults to "date".
        String sortBy = prefs.getString(context.getString(R.string._prefs_key_vdo_sortBy),
                "date");

        String sortHow;
        // Date sorts newest first, title sorts A to Z ignoring case, and any other key sorts
        // ascending. For example, "size" gives "size ASC".
        if (sortBy.equals("date")) {
            sortHow = " DESC";
        } else if (sortBy.equals("title")) {
            sortHow = " COLLATE NOCASE ASC";
        } else {
            sortHow = " ASC";
        }

        Cursor videoCursor = null;

        //set all files cursor
        try {

            // The Videos visibility values used here are 0 for listed, 1 for hidden and 3 for
            // removed; isStream is 1 for streams. Home shows listed local files, the stream folder
            // shows listed streams, the hidden and removed folders filter by visibility alone, and
            // any other folder name is matched as a bucketpath.
            if (videoAdapter != null) {
                if (folder.equals(context.getString(R.string._home))) {
                    videoCursor = database.query("Videos",
                            projection,
                            "isStream =? AND visibility =? ",
                            new String[]{"0", "0"},
                            null, null, sortBy + sortHow);
                } else if (folder.equals(context.getString(R.string._stream))) {
                    videoCursor = database.query("Videos",
                            projection,
                            "isStream =? AND visibility =? ",
                            new String[]{"1", "0"},
                            null, null, sortBy + sortHow);
                } else if (folder.equals(context.getString(R.string._hidden))) {
                    videoCursor = database.query("Videos",
                            projection,
                            "visibility = ?",
                            new String[]{"1"},
                            null, null, sortBy + sortHow);
                } else if (folder.equals(context.getString(R.string._removed))) {
                    videoCursor = database.query("Videos",
                            projection,
                            "visibility = ?",
                            new String[]{"3"},
                            null, null, sortBy + sortHow);
                } else {
                    videoCursor = database.query("Videos",
                            projection,
                            "bucketpath =? AND visibility =? ",
                            new String[]{folder, "0"},
                            null, null, sortBy + sortHow);
                }

            } else {
                //search show all or normals only
                if (prefs.getBoolean(context.getString(R.string._prefs_key_searchableHidden), false)) {
                    videoCursor = database.query("Videos",
                            projection,
                            "title LIKE ?",
                            new String[]{"%" + VDOSearchActivity.query + "%"},
                            null, null, sortBy + sortHow);
                } else {
                    //normal only
                    videoCursor = database.query("Videos",
                            projection,
                            "title LIKE ? AND visibility = ? ",
                            new String[]{"%" + VDOSearchActivity.query + "%", "0"},
                            null, null, sortBy + sortHow);
                }
            }

        } catch (Exception e) {
            // On any exception the method returns null, so every caller must handle a null cursor;
            // getSelectionVisibility checks for it.
            e.printStackTrace();
        }

        return videoCursor;

    }

    /**
     * check visibility of selection: returns 0 if it is hidden (show visibility),
     * else 1 (show visibility off)
     */
    private int getSelectionVisibility() {
        // In the video list the answer depends only on the folder: everything shown in the hidden
        // folder counts as hidden, and anything else counts as visible.
        if (videoAdapter != null) {
            if (VideoHome.currentFolder.equals(context.getString(R.string._hidden))) {
                //already hidden
                return 0;
            } else {
                return 1;
            }
        } else {
            //search result

            Cursor videoCursor = queryVideos();

            if (videoCursor == null) {
                //no cursor, just return 1 for visibility off
                return 1;
            }

            // An empty selection, or a first selected row whose visibility is not 1, gives 1. The
            // fresh cursor is closed on each return path because it belongs to this method.
            if (selectedPositions.size() != 0) {
                videoCursor.moveToPosition(selectedPositions.get(0));//the first selected file decides
                if (videoCursor.getInt(6) == 1) {
                    videoCursor.close();
                    return 0;
                }
            }
            videoCursor.close();
            return 1;
        }
    }

    private void confirmRemoveFromList() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.removeFromList));
        builder.setMessage(context.getString(R.string.removeFromListMsg));
        // Confirming runs BulkFileTask mode 1, which marks the rows as removed from the list
        // without touching the files on disk.
        builder.setPositiveButton(context.getString(R.string.continue_dx),
                new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //remove from list
                        new BulkFileTask(1)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
        builder.setNegativeButton(context.getString(R.string.cancel), null);
        builder.show();
    }
    
    private void showRenameDialog() {
        // Only the first selected row is renamed. updateActionBar shows this button only when
        // exactly one row is selected.
        Cursor videoCursor;
        if (videoAdapter != null) {
            videoCursor = videoAdapter.getCursor();
        } else {
            videoCursor = fileAdapter.getCursor();
        }
        videoCursor.moveToPosition(selectedPositions.get(0));

        // Column 5 is isStream. A stream has no file on disk to rename, so it goes to the
        // link-and-title editor instead.
        if (videoCursor.getInt(5) == 1) {
            showEditStreamDialog();
            return;
        }

        final String path = videoCursor.getString(0);
        final File file = new File(path);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        final EditText nameEditText = new EditText(context);
        String name;
        String ext = "";
        // Splits the name at its last dot, and only when pos > 0, so a dot file such as ".clip"
        // keeps its whole name with no extension. For example, "movie.final.mp4" gives the name
        // "movie.final" and the extension ".mp4".
        int pos = file.getName().lastIndexOf(".");
        if (pos > 0) {
            //contains dot/extension
            ext = file.getName().substring(pos);
            name = file.getName().substring(0, pos);
        } else {
            //does not contain dot/extension
            name = file.getName();
        }
        // Only the base name can be edited; the saved extension is added back on confirm, so the
        // user cannot change the file type by accident.
        nameEditText.setText(name);
        nameEditText.selectAll();

        alertBuilder.setView(nameEditText);
        alertBuilder.setTitle(context.getString(R.string.renameTo));
        final String finalExt = ext;
        alertBuilder.setPositiveButton(context.getString(R.string.rename), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                clearSelection();

                String newName = nameEditText.getText().toString().trim();

                // If the original file no longer exists, the confirm does nothing and shows no
                // message.
                if (file.exists()) {

                    //rename the file and refresh the list

                    String originalPath = file.getAbsolutePath();
                    File newSelectedFile = new File(file.getParentFile()
                            + File.separator + newName + finalExt);

                    // An existing target file is refused, so a rename never overwrites another
                    // file.
                    if (newSelectedFile.exists()) {
                        showToast(context.getString(R.string.fileAlreadyExists));
                    } else {
                        if (file.renameTo(newSelectedFile)) {
                            //scan both files
                            String[] files = new String[]{originalPath,
                                    newSelectedFile.getAbsolutePath()};

                            // Scans both the old and the new path so the media store drops the old
                            // entry and indexes the new one.
                            MediaScannerConnection.scanFile(context, files, null, null);
                            //update renamed file in the database

                            try {

                                // The row keeps its key by changing path from the old value to the
                                // new one. The title becomes the typed name without its extension.
                                database.execSQL(
                                        "UPDATE Videos SET path = ?,title =?  WHERE path = ?;",
                                        new String[]{newSelectedFile.getAbsolutePath(),
                                                newName, path});

                            } catch (SQLException e) {
                                e.printStackTrace();
                            }

                            //reload data
                            reloadData();
                            //delete the original file if still present
                            File originalFile = new File(originalPath);
                            // renameTo has already moved the file, so this only deletes something
                            // if a file is still left at the old path.
                            if (originalFile.exists()) {
                                originalFile.delete();
                            }

                        } else {

                            showToast(context.getString(R.string.unableToRename));
                        }
                    }
                }
            }
        });

        alertBuilder.setNegativeButton(context.getString(R.string.cancel), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearSelection();
            }
        });

        alertBuilder.setCancelable(true);

        alertBuilder.show();

        // Clears the selection while the dialog is still open. The confirm handler uses only the
        // captured file, path and extension.
        clearSelection();
    }
    
    /**
     * Only wired up when the current folder is the removed list (see enableSelection), where the
     * remove button turns into restore. Confirming runs BulkFileTask mode 6.
     */
    private void confirmRestore() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.restoreToList));
        builder.setMessage(context.getString(R.string.restoreFileConfirmation));
        builder.setPositiveButton(context.getString(R.string.restore), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new BulkFileTask(6)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        
        builder.setNegativeButton(context.getString(R.string.cancel), null);
        builder.show();
    }
    
    /**
     * Streams are shared as text: each stream's URL is added on its own paragraph after the
     * shared-via text. Local files are shared as content URIs from FileProvider, using the
     * authority package name plus ".file_provider".
     */
    private void shareSelected() {
        String text = context.getString(R.string.sharedVia);
        ArrayList<Uri> listUri = new ArrayList<>();
        Cursor videoCursor;
        if (videoAdapter != null) {
            videoCursor = videoAdapter.getCursor();
        } else {
            videoCursor = fileAdapter.getCursor();
        }

        videoCursor.moveToFirst();
        int net_s = 0, local_s = 0;

        for (int i = 0; i < selectedPositions.size(); i++) {
            videoCursor.moveToPosition(selectedPositions.get(i));
            if (videoCursor.getInt(5) == 1) {
                net_s++;
                text += "\n\n" + videoCursor.getString(0);
            } else {
                local_s++;
                listUri.add(FileProvider.getUriForFile(context, context.getPackageName()
                        + ".file_provider", new File(videoCursor.getString(0))));
            }
        }

        // One intent cannot carry both text links and file streams, so a mix of streams and local
        // files shows an error and sends nothing.
        if (net_s != 0 && local_s != 0) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(context.getString(R.string.error));
            alert.setMessage(context.getString(R.string.streamAndLocalSendError));
            alert.setPositiveButton(context.getString(R.string.ok), null);
            alert.show();
        } else {
            if (net_s > 0) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                sendIntent.setType("text/plain");
                context.startActivity(Intent.createChooser(sendIntent, context.getResources().getString(R.string.sendTo)));
            } else {
                // One local file is sent as ACTION_SEND through a chooser. Several are sent as
                // ACTION_SEND_MULTIPLE, started directly without a chooser. Both grant read
                // permission on the URIs to the app that receives them.
                if (local_s == 1) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("video/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, listUri.get(0));
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.sendTo)));
                } else if (local_s > 1) {
                    Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    i.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.sendTo));
                    i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, listUri);
                    i.setType("video/*");
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(i);
                }
            }
        }

        // An empty selection matches none of the branches above, so nothing is sent, but the
        // selection is still cleared.
        clearSelection();
    }
    
    /**
     * The notice shows until the user presses OK once, because the preference flag is written only
     * in the OK handler. Making the dialog non-cancelable leaves OK as the only way to close it.
     */
    private void showHideWarning() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        boolean bShown = prefs.getBoolean(context.getString(R.string._prefs_key_hideWarningShown), false);
        
        if (!bShown) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.notice));
            builder.setMessage(context.getString(R.string.hide_warning_msg));
            builder.setPositiveButton(context.getString(R.string.ok), new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    prefs.edit().putBoolean(context.getString(R.string._prefs_key_hideWarningShown), true).apply();
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }
    
    private void showPlayModeDialog() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String[] modes = new String[]{context.getString(R.string.playNormally),
                context.getString(R.string.playInBG)};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.choosePlayMode));
        
        // Selects the saved mode in the dialog and sets playInBackground to match, so pressing
        // Play without touching the choices keeps the saved mode.
        int checkedItem = 0;
        boolean bIsBackgroundPlay = prefs.getBoolean(context.getString(R.string._prefs_key_bg_play), false);
        if (bIsBackgroundPlay) {
            checkedItem = 1;
            playInBackground = true;
        } else {
            playInBackground = false;
        }
        
        builder.setSingleChoiceItems(modes, checkedItem, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 is normal play and item 1 is background play. A radio change only updates
                // the field; it is saved only when Play is pressed.
                playInBackground = which != 0;
            }
        });
        
        builder.setPositiveButton(context.getString(R.string.play), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Saves the choice before starting the queue task, so the next time the dialog
                // opens it selects the same mode.
                prefs.edit().putBoolean(context.getString(R.string._prefs_key_bg_play), playInBackground).apply();
                new BulkFileTask(4).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        
        builder.setNegativeButton(context.getString(R.string.cancel), null);
        AlertDialog dialog = builder.create();
        dialog.show();
        
    }
    
    private void openProperties() {
        Cursor videoCursor;
        if (videoAdapter != null) {
            videoCursor = videoAdapter.getCursor();
        } else {
            videoCursor = fileAdapter.getCursor();
        }

        double totalSize = 0;

        // One selected file opens PropertiesViewer with its path and ends the selection. For
        // several files, their sizes from column 2 are summed into a dialog and the selection
        // stays active.
        if (selectedPositions.size() == 1) {
            Intent intent = new Intent(context, PropertiesViewer.class);
            videoCursor.moveToPosition(selectedPositions.get(0));
            intent.putExtra("path", videoCursor.getString(0));
            context.startActivity(intent);
            clearSelection();
        } else {
            for (int i = 0; i < selectedPositions.size(); i++) {
                videoCursor.moveToPosition(selectedPositions.get(i));
                totalSize += videoCursor.getDouble(2);
            }
            showPropertiesDialog(totalSize);
        }
    }
    
    //select and deselect all
    private void toggleSelectAll() {
        if (videoAdapter != null) {
            Cursor cursor = videoAdapter.getCursor();
            // Compares only the count with the cursor's row count: a full selection is cleared,
            // and anything less is replaced with every position in row order. For example, 3 of 5
            // selected becomes [0, 1, 2, 3, 4].
            if (selectedPositions.size() == cursor.getCount()) {

                //deselect all
                selectedPositions.clear();
            } else {

                //select everything

                cursor.moveToFirst();
                selectedPositions.clear();
                for (int i = 0; i < cursor.getCount(); i++) {
                    // After moveToFirst, each moveToNext advances by one, so getPosition equals i
                    // on each pass.
                    selectedPositions.add(cursor.getPosition());
                    cursor.moveToNext();
                }
            }

            // Rows redraw to show the new selection, then updateActionBar refreshes the counter
            // and which buttons are visible.
            videoAdapter.notifyDataSetChanged();

        } else {
            Cursor cursor = fileAdapter.getCursor();
            if (selectedPositions.size() == cursor.getCount()) {

                //deselect all
                selectedPositions.clear();
            } else {

                //select everything

                cursor.moveToFirst();
                selectedPositions.clear();
                for (int i = 0; i < cursor.getCount(); i++) {
                    selectedPositions.add(cursor.getPosition());
                    cursor.moveToNext();
                }
            }
            fileAdapter.notifyDataSetChanged();
        }
        updateActionBar();
    }
    
    /**
     * Sends the refreshed event type, which the list receiver uses to reload after bulk changes.
     */
    private void sendRefreshBroadcast() {
        Intent intent = new Intent();
        intent.putExtra(context.getString(R.string._eventType),
                context.getString(R.string._broadcastActionRefreshed));
        intent.setAction(context.getString(R.string._broadcasterName));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    
    private void showVisibilityToast() {
        if (getSelectionVisibility() == 0) {
            showToast(context.getString(R.string.un_hide_file));
        } else {
            showToast(context.getString(R.string.hide_file));
        }
    }
    
    /**
     * Ends selection mode: it empties the shared list, resets the static flag, hides both bars and
     * brings back the views that were hidden.
     */
    public void clearSelection() {
        selectedPositions.clear();
        selectionActive = false;

        topActionView.setVisibility(View.GONE);
        bottomActionView.setVisibility(View.GONE);
        
        //show buttons
        for (View hiddenView : hiddenViews) {
            hiddenView.setVisibility(View.VISIBLE);
        }

        if (videoAdapter != null) {
            // selectionMode is static on each adapter class, so turning it off and notifying makes
            // every row draw without selection state.
            VideoCardAdapter.selectionMode = false;

            videoAdapter.notifyDataSetChanged();
            
        }

        if (fileAdapter != null) {
            FileListAdapter.selectionMode = false;

            fileAdapter.notifyDataSetChanged();

        }
    }
    
    /**
     * Adopts VideoCardAdapter's static position list so this bar and the adapter share one list.
     * Setting fileAdapter to null moves every two-way branch in this class onto the video path.
     */
    public void setVideoAdapter(VideoCardAdapter adapter) {
        videoAdapter = adapter;
        selectedPositions = VideoCardAdapter.selectedPositions;

        fileAdapter = null;
    }
    
    /**
     * Does the same for the file or search list: it shares FileListAdapter's static list and sets
     * videoAdapter to null.
     */
    public void setFileAdapter(FileListAdapter adapter) {
        fileAdapter = adapter;
        selectedPositions = FileListAdapter.selectedPositions;

        videoAdapter = null;
    }
    
    public boolean isSelectionActive() {
        return selectionActive;
    }
    
    /**
     * Hides the normal views, shows both bars, sets the static flag and attaches the listeners
     * built in the constructor. Listeners are attached again on each call, so it can be called
     * again after clearSelection.
     */
    public void enableSelection() {
        
        for (View hiddenView : hiddenViews) {
            hiddenView.setVisibility(View.GONE);
        }
        
        // The action views are looked up here rather than in the constructor, and they are the
        // ones clearSelection later hides.
        topActionView = rootView.findViewById(R.id.actionViewTop);
        bottomActionView = rootView.findViewById(R.id.actionViewBottom);

        topActionView.setVisibility(View.VISIBLE);
        bottomActionView.setVisibility(View.VISIBLE);
        
        selectionActive = true;

        backButton.setOnClickListener(clickListener);
        propertiesButton.setOnClickListener(clickListener);
        renameButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        selectAllButton.setOnClickListener(clickListener);
        shareButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
        counterText.setOnClickListener(clickListener);
        visibilityButton.setOnClickListener(clickListener);
        addToMusicButton.setOnClickListener(clickListener);
        
        backButton.setOnLongClickListener(longClickListener);
        propertiesButton.setOnLongClickListener(longClickListener);
        renameButton.setOnLongClickListener(longClickListener);
        playButton.setOnLongClickListener(longClickListener);
        selectAllButton.setOnLongClickListener(longClickListener);
        shareButton.setOnLongClickListener(longClickListener);
        deleteButton.setOnLongClickListener(longClickListener);
        visibilityButton.setOnLongClickListener(longClickListener);
        addToMusicButton.setOnLongClickListener(longClickListener);

        // In the removed folder, the remove button is given a restore icon, hint and handler. In
        // any other folder both of its listeners are set back, so leaving the removed folder
        // brings back normal remove behaviour.
        if (VideoHome.currentFolder.equals(context.getString(R.string._removed))) {
            //turn remove from list into restore
            removeButton.setImageResource(R.drawable.ic_restore_white_24dp);
            removeButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showToast(context.getString(R.string.restoreToList));
                    return true;
                }
            });
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmRestore();
                }
            });
        } else {
            removeButton.setImageResource(R.drawable.ic_remove_circle_outline_white_24dp);
            removeButton.setOnLongClickListener(longClickListener);
            removeButton.setOnClickListener(clickListener);
        }
    }
    
    /**
     * Replaces the adapter's cursor with a fresh query for the current folder or search.
     * queryVideos can return null if the query throws.
     */
    public void reloadData() {
        if (videoAdapter != null) {
            videoAdapter.swapCursor(queryVideos());
        } else {
            fileAdapter.swapCursor(queryVideos());
        }
    }

    /**
     * updates the UI for the action bar in the VideoHome
     */
    public void updateActionBar() {
        // A result of 0 (hidden) shows the visible icon to offer unhiding, and anything else shows
        // the crossed-out icon to offer hiding.
        if (getSelectionVisibility() == 0) {
            visibilityButton.setImageResource(R.drawable.ic_visibility_white_24dp);
        } else {
            visibilityButton.setImageResource(R.drawable.ic_visibility_off_white_24dp);
        }

        if (videoAdapter != null) {

            // In the hidden folder the remove button is hidden, which matches removeFromList
            // refusing hidden rows.
            if (VideoHome.currentFolder.equals(context.getString(R.string._hidden))) {
                removeButton.setVisibility(View.GONE);
            } else {
                removeButton.setVisibility(View.VISIBLE);
            }

            // The counter reads selected over total, for example "2/10", using the adapter
            // cursor's row count.
            String counterString = selectedPositions.size() + "/"
                    + videoAdapter.getCursor().getCount();

            counterText.setText(counterString);

            if (selectedPositions.size() == 1) {
                renameButton.setVisibility(View.VISIBLE);
            } else {
                renameButton.setVisibility(View.GONE);
            }

        } else {
            String counterString = selectedPositions.size() + "/"
                    + fileAdapter.getCursor().getCount();

            counterText.setText(counterString);

            // In the file or search list, rename and visibility appear only for a single
            // selection, because there the visibility state comes from the first selected row.
            if (selectedPositions.size() == 1) {
                renameButton.setVisibility(View.VISIBLE);
                visibilityButton.setVisibility(View.VISIBLE);

            } else {
                renameButton.setVisibility(View.GONE);
                visibilityButton.setVisibility(View.GONE);
            }
        }
    }
    
    //performs file operations in background
    private class BulkFileTask extends AsyncTask<String, String, String> {

        /**
         * Created in onPreExecute on the UI thread, before doInBackground starts, so the progress
         * and result callbacks always have a dialog to update.
         */
        private ProgressDialog progressDialog;
        int mode;
        
        public BulkFileTask(int mode) {
            this.mode = mode;

        }
        
        /**
         * Inserts one Audios row per selected video inside a single transaction, reusing one
         * compiled statement and clearing its bindings after each row. The success message is set
         * only after the commit, so any failure returns the generic error text.
         */
        private String insertIntoMusicLibrary() {
            String msg = context.getString(R.string.error);
            SQLiteStatement stmt = null;

            try {
                Cursor videoCursor;
                if (videoAdapter != null) {
                    videoCursor = videoAdapter.getCursor();
                } else {
                    videoCursor = fileAdapter.getCursor();
                }

                /**
                 * 0= path, 1= title, 2= size, 3= duration, 4= thumbnail
                 */
                database.beginTransaction();
                stmt = database.compileStatement(
                        "INSERT INTO Audios(path, title, album, artist, date, duration, size, isStream, visibility, bucketpath, album_id, media_id, last_played, play_count, type, def_startpoint) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                );

                for (int i = 0; i < selectedPositions.size(); i++) {

                    videoCursor.moveToPosition(selectedPositions.get(i));
                    String path = videoCursor.getString(0);

                    publishProgress(path);

                    // For a file that exists, bucket_path becomes its folder. For a missing file
                    // or a stream URL, file still refers to the path itself, so its absolute form
                    // is used. The empty string applies only when getParentFile returns null.
                    File file = new File(path);
                    if (file.exists()) {
                        file = file.getParentFile();
                    }
                    String bucket_path;

                    if (file != null) {
                        bucket_path = file.getAbsolutePath();
                    } else {
                        bucket_path = "";
                    }

                    stmt.bindString(1, path);//path
                    stmt.bindString(2, videoCursor.getString(1));//title
                    stmt.bindString(3, "");//album
                    stmt.bindString(4, "");//artist
                    // Every column is bound as a string, including numbers such as the current
                    // time in milliseconds.
                    stmt.bindString(5, System.currentTimeMillis() + "");//date
                    stmt.bindString(6, videoCursor.getString(3));//duration
                    stmt.bindString(7, videoCursor.getString(2));//size
                    stmt.bindString(8, videoCursor.getString(5));//stream
                    stmt.bindString(9, "0");//visibility
                    stmt.bindString(10, bucket_path);//bucketPath
                    stmt.bindString(11, "");//album id
                    stmt.bindString(12, "-1");//media id
                    stmt.bindString(13, "0");//last played
                    stmt.bindString(14, "0");//play count
                    stmt.bindString(15, "2");//type music default
                    stmt.bindString(16, "0");//default start point
                    stmt.execute();
                    
                    stmt.clearBindings();
                }

                database.setTransactionSuccessful();
                database.endTransaction();
                // The count is passed twice: once to choose the plural form and once as the value
                // shown in the text.
                msg = context.getResources().getQuantityString(R.plurals.filesAddedToMusicLib,
                        selectedPositions.size(), selectedPositions.size());

            } catch (SQLException | Resources.NotFoundException e) {
                e.printStackTrace();
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
                //a failed insert leaves the transaction open: roll it back
                if (database.inTransaction()) {
                    database.endTransaction();
                }
            }
            return msg;
        }

        /**
         * Streams only have their visibility set to 1. An existing local file is renamed to a name
         * starting with a dot in the same folder, for example "/sdcard/Movies/a.mp4" becomes
         * "/sdcard/Movies/.a.mp4", and its row gets the new path with visibility 1. A local path
         * that no longer exists is skipped without any change.
         */
        private String hideFiles() {

            String msg = context.getString(R.string.done);
            
            try {
                Cursor videoCursor;
                if (videoAdapter != null) {
                    videoCursor = videoAdapter.getCursor();
                } else {
                    videoCursor = fileAdapter.getCursor();
                }

                for (int i = 0; i < selectedPositions.size(); i++) {
                    videoCursor.moveToPosition(selectedPositions.get(i));
                    String path = videoCursor.getString(0);
                    
                    publishProgress(path);

                    File file = new File(path);
                    String originalPath;
                    if (videoCursor.getInt(5) == 1) {
                        //stream
                        database.execSQL(
                                "UPDATE Videos SET visibility =?  WHERE path = ?;",
                                new String[]{"1", path});

                    } else if (file.exists()) {
                        //local file

                        originalPath = file.getAbsolutePath();
                        String newName = file.getName();
                        // A name that already starts with a dot is kept, so the target equals the
                        // source. That target exists, so the check below returns unableToHide for
                        // that file.
                        if (!newName.startsWith(".")) {
                            newName = "." + newName;//make file hidden
                        }

                        File newSelectedFile = new File(file.getParentFile()
                                + File.separator + newName);

                        // Returns straight away when the target is taken, leaving the rest of the
                        // selection unprocessed.
                        if (newSelectedFile.exists()) {
                            msg = context.getString(R.string.unableToHide);
                            return msg;
                        }

                        if (file.renameTo(newSelectedFile)) {

                            //scan both files
                            String[] files = new String[]{originalPath,
                                    newSelectedFile.getAbsolutePath()};

                            MediaScannerConnection.scanFile(context, files, null, null);
                            //update renamed file in the database

                            database.execSQL(
                                    "UPDATE Videos SET path = ?,visibility =?  WHERE path = ?;",
                                    new String[]{newSelectedFile.getAbsolutePath(),
                                            "1", path});

                            //delete the original file if still present
                            File originalFile = new File(originalPath);
                            if (originalFile.exists()) {
                                originalFile.delete();
                            }

                        } else {

                            msg = context.getString(R.string.unableToHide);
                        }
                    }
                }
            } catch (SQLException e) {
                msg = context.getString(R.string.unableToHide);
                e.printStackTrace();
            }
            
            return msg;
        }

        /**
         * Runs on the worker thread. An empty selection returns before any database change.
         */
        private String addToPlayQueue() {
            //add all selected files to queue and
            //play the first item in the queue
            
            final String msg = context.getString(R.string.done);

            if (selectedPositions.size() == 0) {
                return context.getString(R.string.nothing_selected);
            }
            
            //clear previous queue
            try {
                // Unmarks every row that was in the old queue before marking the new selection, so
                // the queue holds only the selected paths.
                database.execSQL(
                        "UPDATE Videos SET inQ = ? WHERE inQ = ?;",
                        new String[]{0 + "", 1 + ""});
            } catch (SQLException e) {
                e.printStackTrace();
            }

            Cursor videoCursor;
            if (videoAdapter != null) {
                videoCursor = videoAdapter.getCursor();
            } else {
                videoCursor = fileAdapter.getCursor();
            }
            
            for (int i = 0; i < selectedPositions.size(); i++) {
                videoCursor.moveToPosition(selectedPositions.get(i));

                try {
                    database.execSQL(
                            "UPDATE Videos SET inQ = ? WHERE path = ?;",
                            new String[]{1 + "", videoCursor.getString(0)});
                } catch (SQLException e) {
                    e.printStackTrace();
                }

            }
            
            Intent intent = new Intent(context, AMPlayerUI.class);
            intent.putExtra(context.getString(R.string._mode), context
                    .getString(R.string._queue));
            // Playback starts at the first selected row, which is also the intent's data URI.
            videoCursor.moveToPosition(selectedPositions.get(0));

            intent.setData(Uri.parse(videoCursor.getString(0)));
            // Writes static state on AMPlayerUI before launching; what these values do is decided
            // in that class.
            AMPlayerUI.currentMediaUri = "";
            AMPlayerUI.mediaLoaded = true;
            
            // In background mode the starting URI goes into AMPlayerCore's static field and the
            // service is started with the BG_PLAY action. Otherwise the player activity opens in
            // queue mode.
            if (playInBackground) {
                //background service
                AMPlayerCore.currentUri = Uri.parse(videoCursor.getString(0));
                Intent bgServicesIntent = new Intent(context, AMPlayerCore.class);
                bgServicesIntent.setAction("com.briverel.andmovie.action.BG_PLAY");
                AMPlayerUI.playbackMode = context.getString(R.string._queue);
                context.startService(bgServicesIntent);
            } else {
                context.startActivity(intent);
            }
            
            return msg;
        }
        
        /**
         * Marks each selected row that is not hidden as removed (visibility 3). Hidden rows are
         * refused and named in the message. The message reflects the last hidden path met, and the
         * other rows are still processed.
         */
        private String removeFromList() {
            String msg = context.getString(R.string.done);
            
            Cursor videoCursor;
            if (videoAdapter != null) {
                videoCursor = videoAdapter.getCursor();
            } else {
                videoCursor = fileAdapter.getCursor();
            }

            for (int i = 0; i < selectedPositions.size(); i++) {
                videoCursor.moveToPosition(selectedPositions.get(i));
                String path = videoCursor.getString(0);
                
                publishProgress(path);
                
                // Column 6 is visibility, read as a string and compared with "1".
                String vis = videoCursor.getString(6);
                if (!vis.equals("1")) {
                    database.execSQL(
                            "UPDATE Videos SET visibility =?  WHERE path = ?;",
                            new String[]{3 + "", path});
                } else {
                    msg = context.getString(R.string.unableToRemoveHiddenFile) + path;
                }
            }
            
            return msg;
        }
        
        /**
         * Sets visibility back to 0 for every selected row, which puts removed rows back in the
         * normal lists. Files on disk are not changed.
         */
        private String restoreToList() {
            String msg = context.getString(R.string.done);
            
            Cursor videoCursor;
            if (videoAdapter != null) {
                videoCursor = videoAdapter.getCursor();
            } else {
                videoCursor = fileAdapter.getCursor();
            }

            for (int i = 0; i < selectedPositions.size(); i++) {
                videoCursor.moveToPosition(selectedPositions.get(i));
                String path = videoCursor.getString(0);
                
                publishProgress(path);

                database.execSQL(
                        "UPDATE Videos SET visibility =?  WHERE path = ?;",
                        new String[]{0 + "", path});
                
            }
            
            return msg;
        }
        
        /**
         * The reverse of hideFiles: streams only get visibility 0, and existing local files lose
         * their leading dot and get their row path and visibility updated.
         */
        private String unhideFiles() {
            String msg = context.getString(R.string.done);
            
            try {
                Cursor videoCursor;
                if (videoAdapter != null) {
                    videoCursor = videoAdapter.getCursor();
                } else {
                    videoCursor = fileAdapter.getCursor();
                }

                for (int i = 0; i < selectedPositions.size(); i++) {
                    videoCursor.moveToPosition(selectedPositions.get(i));
                    String path = videoCursor.getString(0);
                    
                    publishProgress(path);
                    
                    File file = new File(path);
                    String originalPath;
                    if (videoCursor.getInt(5) == 1) {
                        database.execSQL(
                                "UPDATE Videos SET visibility =?  WHERE path = ?;",
                                new String[]{"0", path});

                    } else if (file.exists()) {
                        originalPath = file.getAbsolutePath();
                        String newName = file.getName();
                        if (newName.startsWith(".")) {
                            // replaceFirst takes a regular expression, and "." matches any
                            // character, but because the name starts with a dot, the character
                            // removed is that dot. For example, ".a.mp4" becomes "a.mp4". A name
                            // without a dot keeps the same path, so the exists check below reports
                            // unableToUnHide.
                            newName = newName.replaceFirst(".", "");//remove file hidden
                        }

                        File newSelectedFile = new File(file.getParentFile()
                                + File.separator + newName);

                        if (newSelectedFile.exists()) {
                            msg = context.getString(R.string.unableToUnHide);
                            return msg;
                        }

                        if (file.renameTo(newSelectedFile)) {

                            //scan both files
                            String[] files = new String[]{originalPath,
                                    newSelectedFile.getAbsolutePath()};

                            MediaScannerConnection.scanFile(context, files, null, null);
                            //update renamed file in the database
                            database.execSQL(
                                    "UPDATE Videos SET path = ?,visibility =?  WHERE path = ?;",
                                    new String[]{newSelectedFile.getAbsolutePath(),
                                            "0", path});

                            //delete the original file if still present
                            File originalFile = new File(originalPath);
                            if (originalFile.exists()) {
                                originalFile.delete();
                            }

                        } else {

                            msg = context.getString(R.string.unableToUnHide);
                        }
                    }
                }
            } catch (SQLException e) {
                msg = context.getString(R.string.unableToUnHide);
                e.printStackTrace();
            }

            return msg;
        }

        @Override
        protected String doInBackground(String... strings) {

            //do file operation in background
            if (database == null) {
                return context.getString(R.string.error);
            }

            String result = context.getString(R.string.done);

            if (mode == 1) {
                result = removeFromList();

            } else if (mode == 2) {
                result = hideFiles();

            } else if (mode == 3) {
                result = unhideFiles();

            } else if (mode == 4) {
                result = addToPlayQueue();

            } else if (mode == 5) {
                result = insertIntoMusicLibrary();

            } else if (mode == 6) {
                result = restoreToList();

            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            // Runs on the UI thread: it closes the spinner and shows the returned message as a
            // toast.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            showToast(result);

            // Every mode ends the selection. Modes that change list membership (1, 2, 3 and 6)
            // also broadcast a refresh; playing and adding to music leave the list's rows
            // unchanged.
            if (mode == 1
                    || mode == 2
                    || mode == 3) {
                clearSelection();
                //SEND BROADCAST to refresh view
                sendRefreshBroadcast();
            } else if (mode == 4 || mode == 5) {
                //clear selection
                clearSelection();
            } else if (mode == 6) {
                clearSelection();
                sendRefreshBroadcast();
            }
            
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values[0]);

            // Shows the processing text followed by the path that the worker has just reached.
            progressDialog.setMessage(context.getString(R.string.processing) + values[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Non-cancelable, so the user cannot dismiss it while the worker changes files and
            // rows.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.processing));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();

        }
    }
}
