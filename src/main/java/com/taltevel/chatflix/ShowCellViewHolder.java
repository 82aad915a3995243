package com.taltevel.chatflix;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds the cover image and reading progress bar of one show cell. Views are looked up once here rather
 * than on every bind.
 */
public class ShowCellViewHolder extends RecyclerView.ViewHolder {

    private ImageView coverPicture;

    private RecyclerView showsRecyclerView;
    private ProgressBar progressBar;

    public ShowCellViewHolder(View v) {
        super(v);
        coverPicture = v.findViewById(R.id.coverPicture);
        progressBar = v.findViewById(R.id.progressBar);
    }

    public ImageView getCoverPicture() { return coverPicture; }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Swaps only the held reference; the inflated layout keeps its own view.
     */
    public void setCoverPicture(ImageView cover_picture) {
        coverPicture = cover_picture;
    }
}
