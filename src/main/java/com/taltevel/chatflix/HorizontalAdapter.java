/*
 * Binds a list of show JSON objects to show_cell rows in a RecyclerView. Each bind loads the cover
 * image, passes cover taps to the listener set through setHorizontalEventsListener, and draws the
 * show's progress bar from its progress field. Every row uses one view type, so every holder is a
 * ShowCellViewHolder. The listener must be set before any cover is tapped, because the click
 * handler calls it directly.
 */
package com.taltevel.chatflix;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.taltevel.chatflix.Helpers.Helper;
import com.taltevel.chatflix.Views.ImageOverlayView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HorizontalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @Override
    public int getItemCount() {
        return items.size();
    }

    private List<JSONObject> items;
    /**
     * Completion data keyed by show id as a string; only progressForShowID reads it.
     */
    private JSONObject read_shows_completion;


    private ImageOverlayView overlayView;

    private Typeface type;

    private final Context context;

    private OnHorizontalEventsListener horizontalEventsListener = null;

    public HorizontalAdapter(List<JSONObject> list, JSONObject read_shows_completion, Context context) {
        this.items = list;

        this.read_shows_completion = read_shows_completion;

        this.context = context;
    }


    @Override
    public int getItemViewType(int position) {
        // There is a single fixed view type, which is what makes the cast in onBindViewHolder hold
        // for every holder.
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.show_cell, parent, false);
        return new ShowCellViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ShowCellViewHolder showCellViewHolder = (ShowCellViewHolder) holder;
        configureShowCellViewHolder(showCellViewHolder, position);
    }

    private void configureShowCellViewHolder(ShowCellViewHolder viewHolder, int position) {
        // Cells are recycled, so the code below resets the click handler, visibility and tint on
        // each bind.
        final JSONObject show = items.get(position);

        String coverUrl = null;

        try {
            coverUrl = show.getString("cover_media_url");

            final ImageView coverPicture = viewHolder.getCoverPicture();

            Helper.loadImageNoPlaceHolder(context, coverPicture, coverUrl);
            coverPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    horizontalEventsListener.onShowSelected(show, coverPicture);
                }
            });

            ProgressBar progressBar = viewHolder.getProgressBar();
            // Progress is read as a whole percent; a missing value counts as zero.
            float progress = show.has("progress") ? show.getInt("progress") : 0;

            // Zero hides the bar but keeps its space. Values from 1 to 99 tint it red and 100 or
            // more tint it green, so 45 shows a red bar and 100 a green one.
            if (progress > 0) {
                progressBar.setProgress(Math.round(progress));
                progressBar.setVisibility(View.VISIBLE);
                if (progress < 100) {
                    progressBar.setProgressTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.COLOR_CHATFLIX_RED)));
                } else {
                    progressBar.setProgressTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.GREEN)));
                }
            } else {
                progressBar.setVisibility(View.INVISIBLE);
            }
        } catch (JSONException e) {
            // If the cover URL is missing, the recycled cell keeps its previous image, listener
            // and bar.
            e.printStackTrace();
        }
    }

    private float progressForShowID(int show_id) {
        try {
            if (read_shows_completion != null) {
                if (!read_shows_completion.has(Integer.toString(show_id)))
                    return 0;

                JSONObject intermediaryShowMetadata = read_shows_completion.getJSONObject(Integer.toString(show_id));
                float number_of_episodes = intermediaryShowMetadata.getInt("number_of_episodes");
                // Gives the percent of episodes reached: episode_index 3 of 12 episodes returns
                // 25.0. Because the count is a float, the division keeps fractions, and a zero
                // count gives infinity or NaN rather than an exception.
                return intermediaryShowMetadata.getInt("episode_index") * 100.0f / number_of_episodes;
            } else {
                return 0;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A missing map, a missing show or bad JSON all return zero.
        return 0;
    }


    public void setHorizontalEventsListener(OnHorizontalEventsListener events) {
        this.horizontalEventsListener = events;
    }

    public interface OnHorizontalEventsListener {
        public void onShowSelected(JSONObject show, ImageView coverPicture);
    }
}
