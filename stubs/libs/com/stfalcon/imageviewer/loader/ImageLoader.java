// Stand-in for the StfalconImageViewer library, which no registry serves: fills one page of the
// viewer.
package com.stfalcon.imageviewer.loader;

import android.widget.ImageView;

public interface ImageLoader<T> {

    void loadImage(ImageView imageView, T image);
}
