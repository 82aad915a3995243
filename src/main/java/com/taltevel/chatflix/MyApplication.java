/*
 * Initializes the Fresco image pipeline once at process start, before any activity runs.
 */
package com.taltevel.chatflix;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        Fresco.initialize(this);
    }
}
