/*
 * Feeds a vertical list of categories into rows that each host their own horizontal list; each
 * category is a JSON object with a title and a shows array. Binding a row builds a
 * HorizontalAdapter from that category's shows and the shared read_shows_completion object. A
 * tapped show and its cover image are forwarded up to the listener set through
 * setWallEventsListener.
 */
package com.taltevel.chatflix;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private OnWallEventsListener eventsListener = null;

    private final int CATEGORY_SHOWS = 0;
    private final int PREVIOUS_REPLY = 1;

    private List<JSONObject> items;

    private Context context;
    private Typeface type;
    /**
     * Passed unchanged to every HorizontalAdapter this adapter creates.
     */
    private JSONObject read_shows_completion;

    public WallAdapter(List<JSONObject> items, JSONObject read_shows_completion, Context c) {
        this.items = items;
        this.read_shows_completion = read_shows_completion;
        this.context = c;

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v;
        RecyclerView.ViewHolder viewHolder = null;

        switch (viewType) {
            case CATEGORY_SHOWS:
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.shows_cell, viewGroup, false);
                viewHolder = new ShowsCellViewHolder(v);
                break;
            default:

        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        switch (viewHolder.getItemViewType()) {
            case CATEGORY_SHOWS:
                configureShowsCellViewHolder((ShowsCellViewHolder) viewHolder, position);

                break;

            default:
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports CATEGORY_SHOWS, so each row is built from shows_cell and bound by
        // configureShowsCellViewHolder.
        return CATEGORY_SHOWS;
    }


    private void configureShowsCellViewHolder(final ShowsCellViewHolder holder, int position) {
        final JSONObject category = items.get(position);

        JSONArray shows;
        String title;

        try {
            // Fonts are loaded from assets again on every bind.
            Typeface sf_text_semibold = Typeface.createFromAsset(context.getAssets(), "fonts/SF-UI-Text-Semibold.otf");

            Typeface sf_text_regular = Typeface.createFromAsset(context.getAssets(), "fonts/SF-UI-Text-Regular.otf");

            Typeface sf_display_light = Typeface.createFromAsset(context.getAssets(), "fonts/SF-UI-Display-Light.otf");

            // getJSONArray and getString throw JSONException when the key is missing or has the
            // wrong type. The row is then left empty.
            shows = category.getJSONArray("shows");
            title = category.getString("title");
            holder.getCategoryTitleView().setText(title);
            holder.getCategoryTitleView().setTypeface(sf_text_semibold);
            // Size 17 is in scaled pixels, the unit setTextSize uses by default.
            holder.getCategoryTitleView().setTextSize(17);

            RecyclerView showsRecyclerView = holder.getShowsRecyclerView();
            // A recycled holder gets a fresh layout manager and adapter on each bind, so nothing
            // from the category it showed before carries over.
            LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            showsRecyclerView.setLayoutManager(horizontalLayoutManager);
            List<JSONObject> itemsArray = new ArrayList<>();
            itemsArray.clear();

            if (shows != null) {
                int len = shows.length();
                for (int i=0;i<len;i++){
                    // getJSONObject throws if an entry is not an object, which also lands in the
                    // catch below; shows [{...},{...}] gives two cells.
                    itemsArray.add(shows.getJSONObject(i));
                }
            }

            final HorizontalAdapter horizontalAdapter = new HorizontalAdapter(itemsArray, read_shows_completion, context);
            showsRecyclerView.setAdapter(horizontalAdapter);
            // Forwarding relies on setWallEventsListener having been called before the first show
            // is tapped.
            horizontalAdapter.setHorizontalEventsListener(new HorizontalAdapter.OnHorizontalEventsListener() {
                @Override
                public void onShowSelected(JSONObject show, ImageView coverPicture) {
                    // DELEGATE methods
                    eventsListener.onShowSelected(show, coverPicture);
                }
            });

            // Adds a horizontal overscroll bounce effect to the nested list.
            OverScrollDecoratorHelper.setUpOverScroll(showsRecyclerView, OverScrollDecoratorHelper.ORIENTATION_HORIZONTAL);



        } catch (JSONException e) {
            e.printStackTrace();
            // Clearing both the title and the adapter stops a recycled holder from still showing
            // the previous category's title and shows.
            holder.getCategoryTitleView().setText("");
            holder.getShowsRecyclerView().setAdapter(null);
        }
    }

    /**
     * Can be called after construction, because the listener is read when a show is tapped, not
     * when rows are bound.
     */
    public void setWallEventsListener(OnWallEventsListener events){
        eventsListener = events;
    }

    public interface OnWallEventsListener{
        void onShowSelected(JSONObject show, ImageView coverPicture);
    }
}
