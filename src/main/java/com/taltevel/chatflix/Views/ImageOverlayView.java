package com.taltevel.chatflix.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Declared as a field type only; nothing draws or calls it yet.
 */
public class ImageOverlayView extends View {

    public ImageOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
