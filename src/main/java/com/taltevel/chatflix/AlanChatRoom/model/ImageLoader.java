/*
 * Callback type for loading the image at a URL into an ImageView.
 */
package com.taltevel.chatflix.AlanChatRoom.model;

import android.widget.ImageView;

public interface ImageLoader {
    void loadImage(ImageView imageView, String url);
}
