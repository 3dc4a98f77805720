/*
 * Feeds a ListView with track rows and keeps a multi-selection of them by list position. getView
 * fills a recycled row from the MediaItem at that position, hides the subtitle and duration lines
 * when hideDetails is set, and marks selected rows with a dark background and a check icon. The
 * selection methods change checkedPositions and call notifyDataSetChanged so the list redraws. The
 * getters turn stored positions back into ids or paths through the tracks list, so positions must
 * still be valid indexes into that list.
 */
package com.briverel.andmovie.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.briverel.andmovie.R;
import com.briverel.andmovie.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListAdapter for a ListView that displays information about the songs.
 */
public class TrackAdapter extends BaseAdapter {
    
    Context context;
    
    List<MediaItem> tracks;
    boolean hideDetails;
    Typeface typeface;
    /**
     * Icon for unselected rows; when null, unselected rows hide the icon entirely.
     */
    private Drawable overlayDrawable;
    /**
     * Selected row positions in the order they were chosen; toggleSelection keeps each position at
     * most once.
     */
    private ArrayList<Integer> checkedPositions = new ArrayList<>();

    public TrackAdapter(Context context, List<MediaItem> tracks, boolean hideDetails) {
        this.context = context;
        this.tracks = tracks;
        this.hideDetails = hideDetails;
        overlayDrawable = null;
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/FaberSansPro45reduced.otf");
    }

    public TrackAdapter(Context context, List<MediaItem> tracks, boolean hideDetails, Drawable overlayDrawable) {
        this.context = context;
        this.tracks = tracks;
        this.hideDetails = hideDetails;
        this.overlayDrawable = overlayDrawable;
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
        // Index of the first equal element, so equal items share an id.
        return tracks.indexOf(getItem(position));
    }
    
    @Override
    public View getView(int position, View v, ViewGroup parent) {
        TrackViewHolder holder;
        
        // Get the layout inflater
        LayoutInflater inflater = ((LayoutInflater) context
                                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        
        // A new row looks up its views once and keeps them in a holder in its tag; a recycled row
        // takes that holder back.
        if (v == null) {
            v = inflater.inflate(R.layout.track_item, null);
            holder = new TrackViewHolder();
            holder.titleText = (TextView) v.findViewById(R.id.track_name);
            holder.line1Text = (TextView) v.findViewById(R.id.line1);
            holder.line2Text = (TextView) v.findViewById(R.id.line2);
            holder.iconView = (ImageView) v.findViewById(R.id.icon);
            holder.titleText.setTypeface(typeface);
            holder.line1Text.setTypeface(typeface);
            v.setTag(holder);
        } else {
            holder = (TrackViewHolder) v.getTag();
        }
        
        MediaItem item = tracks.get(position);
        holder.titleText.setText(item.getTitle());
        if (!hideDetails) {
            holder.line1Text.setText(item.getSubtitle());
            String duration = item.getDuration();
            // Duration text is in milliseconds; an empty string leaves the line blank, while other
            // non-numeric text makes parseInt throw.
            if (!duration.equals("")) {
                holder.line2Text.setText(formatDuration(Integer.parseInt(duration)));
            } else {
                holder.line2Text.setText("");
            }
            holder.line1Text.setVisibility(View.VISIBLE);
            holder.line2Text.setVisibility(View.VISIBLE);
        } else {
            holder.line1Text.setVisibility(View.GONE);
            holder.line2Text.setVisibility(View.GONE);
        }
        holder.iconView.setVisibility(View.VISIBLE);
        // Both branches reset the background and the icon, because a recycled row may still look
        // like a previously selected position.
        if (checkedPositions.contains(position)) {
            v.setBackgroundColor(ContextCompat.getColor(context, R.color.black_overlay));
            holder.iconView.setImageResource(R.drawable.ic_check_white_24dp);
        } else {
            v.setBackgroundColor(ContextCompat.getColor(context, R.color.tran));
            if (overlayDrawable != null) {
                holder.iconView.setImageDrawable(overlayDrawable);
                holder.iconView.setVisibility(View.VISIBLE);
            } else {
                holder.iconView.setVisibility(View.GONE);
            }
        }
        return (v);
    }

    private String formatDuration(int time) {
        // Splits milliseconds into two-digit parts: 3723000 gives 3723 seconds, shown as 01:02:03,
        // while 65000 is under an hour and gives 01:05. Leftover milliseconds are dropped.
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

    public void clearSelection() {
        checkedPositions.clear();
        notifyDataSetChanged();
    }

    public void toggleSelection(int position) {
        if (checkedPositions.contains(position)) {
            // Removes by the index of the Integer value; calling remove(position) with an int
            // would remove the element at that index instead.
            checkedPositions.remove(checkedPositions.indexOf(position));
        } else {
            checkedPositions.add(position);
        }

        notifyDataSetChanged();
    }

    public ArrayList<Long> getSelectedIds() {
        ArrayList<Long> selectedIds = new ArrayList<>();
        for (int i = 0; i < checkedPositions.size(); i++) {
            // Ids come out in selection order, not list order.
            selectedIds.add(tracks.get(checkedPositions.get(i)).getId());
        }

        return selectedIds;
    }

    public int getSelectedCount() {
        return checkedPositions.size();
    }

    public ArrayList<String> getSelectedPaths() {
        ArrayList<String> paths = new ArrayList<String>();
        for (int i = 0; i < checkedPositions.size(); i++) {
            paths.add(tracks.get(checkedPositions.get(i)).getPath());
        }

        return paths;
    }

    public boolean isSelectionEmpty() {
        return checkedPositions.isEmpty();
    }

    public void clearTracks() {
        // Clears the same list that was handed to the constructor, so the caller's list is emptied
        // too.
        tracks.clear();
        checkedPositions.clear();
        notifyDataSetChanged();
    }

    public void toggleSelectAll() {
        // If every row is already selected, the call deselects all; on an empty list both counts
        // are zero, so it only clears.
        if (getSelectedCount() == getCount()) {
            checkedPositions.clear();
        } else {
            checkedPositions.clear();
            for (int i = 0; i < getCount(); i++) {
                checkedPositions.add(i);
            }
        }

        notifyDataSetChanged();
    }

    private class TrackViewHolder {
        TextView titleText;
        TextView line1Text;
        TextView line2Text;
        ImageView iconView;
    }
}
