// Stand-in for the ImagePicker library, which no registry serves: starts ImagePickerActivity for a
// result, which comes back to the caller's onActivityResult.
package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

public class ImagePicker {

    public static final int REQUEST_CODE = 2404;
    public static final int RESULT_ERROR = 64;

    static final String EXTRA_CROP_SQUARE = "extra.crop_square";
    static final String EXTRA_MAX_SIZE_KB = "extra.max_size_kb";
    static final String EXTRA_MAX_WIDTH = "extra.max_width";
    static final String EXTRA_MAX_HEIGHT = "extra.max_height";
    static final String EXTRA_ERROR = "extra.error";

    public static Builder with(Fragment fragment) {
        return new Builder(fragment.requireActivity(), fragment);
    }

    public static Builder with(Activity activity) {
        return new Builder(activity, null);
    }

    public static String getError(Intent data) {
        return data == null ? null : data.getStringExtra(EXTRA_ERROR);
    }

    public static class Builder {
        private final Activity activity;
        private final Fragment fragment;
        private final Intent intent;

        private Builder(Activity activity, Fragment fragment) {
            this.activity = activity;
            this.fragment = fragment;
            this.intent = new Intent(activity, ImagePickerActivity.class);
        }

        public Builder cropSquare() {
            intent.putExtra(EXTRA_CROP_SQUARE, true);
            return this;
        }

        /**
         * The JPEG's quality is lowered until the file fits in this many kilobytes.
         */
        public Builder compress(int maxSizeKb) {
            intent.putExtra(EXTRA_MAX_SIZE_KB, maxSizeKb);
            return this;
        }

        public Builder maxResultSize(int width, int height) {
            intent.putExtra(EXTRA_MAX_WIDTH, width).putExtra(EXTRA_MAX_HEIGHT, height);
            return this;
        }

        /**
         * The stub goes straight to its own picker activity, while the library can first ask
         * whether to take a photo with the camera or choose one from the gallery.
         */
        public void start() {
            if (fragment != null) fragment.startActivityForResult(intent, REQUEST_CODE);
            else activity.startActivityForResult(intent, REQUEST_CODE);
        }
    }
}
