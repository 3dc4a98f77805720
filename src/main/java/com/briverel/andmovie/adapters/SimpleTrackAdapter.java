/*
 * Supplies an adapter-backed list with one row per MediaItem, showing only its title in a font
 * loaded once from assets. Rows are inflated from track_item and recycled through a holder kept in
 * the view tag, so view lookups and font setup run only for new rows. The row whose path equals
 * the string form of AMPlayerCore.currentUri is given a dark background. setTracks swaps the
 * backing list and tells attached views to redraw.
 */
package com.briverel.andmovie.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.briverel.andmovie.R;
import com.briverel.andmovie.activities_and_services.AMPlayerCore;
import com.briverel.andmovie.MediaItem;

import java.util.List;

public class SimpleTrackAdapter extends BaseAdapter {
    
    Context context;

    List<MediaItem> tracks;
    Typeface typeface;

    public SimpleTrackAdapter(Context context, List<MediaItem> tracks) {
        this.context = context;
        this.tracks = tracks;
        // Loaded once per adapter so every row shares one Typeface instead of reading the asset
        // per view.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/FaberSansPro45reduced.otf");
    }

    public void setTracks(List<MediaItem> tracks) {
        this.tracks = tracks;
        this.notifyDataSetChanged();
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
        // indexOf returns the first equal element, so duplicate items share the id of their first
        // occurrence.
        return tracks.indexOf(getItem(position));
    }
    
    @Override
    public View getView(int position, View v, ViewGroup parent) {
        SimpleTrackViewHolder holder;
        
        // Get the layout inflater
        LayoutInflater inflater = ((LayoutInflater) context
                                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        
        if (v == null) {
            v = inflater.inflate(R.layout.track_item, null);
            holder = new SimpleTrackViewHolder();
            holder.titleText = (TextView) v.findViewById(R.id.track_name);
            holder.line1Text = (TextView) v.findViewById(R.id.line1);
            holder.line2Text = (TextView) v.findViewById(R.id.line2);
            holder.iconView = (ImageView) v.findViewById(R.id.icon);
            // The font is set only on inflation; recycled rows keep it.
            holder.titleText.setTypeface(typeface);
            holder.line1Text.setTypeface(typeface);
            v.setTag(holder);
        } else {
            holder = (SimpleTrackViewHolder) v.getTag();
        }
        
        MediaItem item = tracks.get(position);
        holder.titleText.setText(item.getTitle());
        // Both extra lines are hidden on every bind, so recycled rows never show leftover text.
        holder.line1Text.setVisibility(View.GONE);
        holder.line2Text.setVisibility(View.GONE);
        // Both branches set a background because a recycled row may still carry the highlight from
        // its previous item.
        if (item.getPath().equals(AMPlayerCore.currentUri.toString())) {
            v.setBackgroundColor(ContextCompat.getColor(context, R.color.black_overlay));
        } else {
            v.setBackgroundColor(ContextCompat.getColor(context, R.color.tran));
        }

        return (v);
    }

    private class SimpleTrackViewHolder {
        TextView titleText;
        TextView line1Text;
        TextView line2Text;
        ImageView iconView;
    }
}
