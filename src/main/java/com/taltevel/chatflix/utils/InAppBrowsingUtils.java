package com.taltevel.chatflix.utils;

import android.content.Context;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

public class InAppBrowsingUtils {

    /**
     * Opens the URL in a Custom Tab; without a browser that supports them, in the default browser.
     */
    public static void openUrlWithChromeTabs(Context context, String url) {
        new CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url));
    }
}
