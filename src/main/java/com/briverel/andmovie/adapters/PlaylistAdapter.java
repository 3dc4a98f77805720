/*
 * Lists playlist entries in the platform's one-line list item and shows each VideoItem's title
 * rather than its toString text. ArrayAdapter's own view recycling supplies the view, and only its
 * text is replaced.
 */
package com.briverel.andmovie.adapters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.briverel.andmovie.VideoItem;

import java.util.List;

public class PlaylistAdapter extends ArrayAdapter<VideoItem> {

    public PlaylistAdapter(Context context, List<VideoItem> items, SQLiteDatabase database) {
        super(context, android.R.layout.simple_list_item_1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getTitle());
        return view;
    }
}
