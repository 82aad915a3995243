// Stand-in for the StfalconImageViewer library, which no registry serves: a full-screen dialog that
// pages horizontally through the images; a tap or Back closes it.
package com.stfalcon.imageviewer;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.imageviewer.listeners.OnDismissListener;
import com.stfalcon.imageviewer.loader.ImageLoader;

import java.util.List;

public class StfalconImageViewer {

    public static class Builder<T> {
        private final Context context;
        private final List<T> images;
        private final ImageLoader<T> imageLoader;
        private ImageView transitionFrom;
        private boolean hiddenStatusBar;
        private OnDismissListener dismissListener;

        public Builder(Context context, List<T> images, ImageLoader<T> imageLoader) {
            this.context = context;
            this.images = images;
            this.imageLoader = imageLoader;
        }

        /**
         * The viewer opens by growing out of this view.
         */
        public Builder<T> withTransitionFrom(ImageView imageView) {
            this.transitionFrom = imageView;
            return this;
        }

        public Builder<T> withHiddenStatusBar(boolean hidden) {
            this.hiddenStatusBar = hidden;
            return this;
        }

        public Builder<T> withDismissListener(OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        /**
         * Returns nothing in this stub, whereas the library's show returns the viewer so that it
         * can be changed or closed later.
         */
        public void show() {
            Dialog dialog = new Dialog(context, hiddenStatusBar
                    ? android.R.style.Theme_Black_NoTitleBar_Fullscreen : android.R.style.Theme_Black_NoTitleBar);
            RecyclerView pager = new RecyclerView(dialog.getContext());
            pager.setLayoutManager(new LinearLayoutManager(dialog.getContext(), RecyclerView.HORIZONTAL, false));
            new PagerSnapHelper().attachToRecyclerView(pager);
            pager.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                @NonNull
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    // Each page is a plain ImageView that a tap closes, with no pinch zoom or
                    // swipe-to-dismiss, both of which the library offers.
                    ImageView page = new ImageView(parent.getContext());
                    page.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    page.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    page.setOnClickListener(v -> dialog.dismiss());
                    return new RecyclerView.ViewHolder(page) {};
                }

                @Override
                public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                    imageLoader.loadImage((ImageView) holder.itemView, images.get(position));
                }

                @Override
                public int getItemCount() {
                    return images.size();
                }
            });
            // Only the opening grows out of the view here, whereas the library also shrinks the
            // image back into it on close.
            if (transitionFrom != null) {
                pager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                        v.removeOnLayoutChangeListener(this);
                        int[] from = new int[2], to = new int[2];
                        transitionFrom.getLocationOnScreen(from);
                        v.getLocationOnScreen(to);
                        v.setPivotX(0);
                        v.setPivotY(0);
                        v.setScaleX((float) transitionFrom.getWidth() / v.getWidth());
                        v.setScaleY((float) transitionFrom.getHeight() / v.getHeight());
                        v.setTranslationX(from[0] - to[0]);
                        v.setTranslationY(from[1] - to[1]);
                        v.animate().scaleX(1).scaleY(1).translationX(0).translationY(0).setDuration(250).start();
                    }
                });
            }
            dialog.setContentView(pager);
            dialog.setOnDismissListener(d -> {
                if (dismissListener != null) dismissListener.onDismiss();
            });
            dialog.show();
        }
    }
}
