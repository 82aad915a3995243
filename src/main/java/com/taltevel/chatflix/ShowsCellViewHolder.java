/*
 * Holds one category row of the wall: its title text view and the nested recycler view that lists
 * that category's shows, both looked up once when the holder is built.
 */
package com.taltevel.chatflix;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ShowsCellViewHolder extends RecyclerView.ViewHolder {

    private TextView categoryTitle;
    private RecyclerView showsRecyclerView;


    public ShowsCellViewHolder(View v) {
        super(v);
        categoryTitle = v.findViewById(R.id.categoryTitle);
        showsRecyclerView = v.findViewById(R.id.showsRecyclerView);
    }

    public TextView getCategoryTitleView() { return categoryTitle; }
    public void setCategoryTitleView(TextView textView) { categoryTitle = textView; }

    /**
     * Both act on the current title view, including one swapped in through setCategoryTitleView.
     */
    public String getCategoryTitle() { return categoryTitle.getText().toString(); }
    public void setCategoryTitle(String name) { categoryTitle.setText(name); }

    public RecyclerView getShowsRecyclerView() { return showsRecyclerView; }
    public void setShowsRecyclerView(RecyclerView recyclerView) { showsRecyclerView = recyclerView; }
}
