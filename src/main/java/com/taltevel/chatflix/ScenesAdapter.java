/*
 * Supplies an AdapterView with one row per scene. Each row shows the scene's title in black when
 * the scene is enabled and in grey when it is not, and the row view is enabled or disabled to
 * match. Items are read straight from the list passed in, and item IDs are their positions.
 */
package com.taltevel.chatflix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.taltevel.chatflix.model.Scene;

import java.util.ArrayList;

public class ScenesAdapter extends BaseAdapter {
    /**
     * Static, so each new adapter replaces the inflater that all instances share.
     */
    private static LayoutInflater inflater = null;
    Context context;
    private ArrayList<Scene> items;

    public ScenesAdapter(Context context, ArrayList<Scene> items) {
        super();
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given; new rows inflate scene_cell without a parent.
        if (convertView == null) convertView = inflater.inflate(R.layout.scene_cell, null);
        TextView title = convertView.findViewById(R.id.textView);
        Boolean enabled = items.get(position).isEnabled();

        if (enabled) {
            title.setTextColor(ContextCompat.getColor(context,R.color.systemBlack));
        } else {
            title.setTextColor(ContextCompat.getColor(context,R.color.systemGrayColor));
        }
        title.setText(items.get(position).getTitle());
        // The row's enabled state follows the scene so that it matches the text colour chosen
        // above.
        convertView.setEnabled(enabled);
        return convertView;
    }
}
