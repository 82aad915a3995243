package com.taltevel.chatflix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as Android does, from its launcher Intent, on Robolectric, against the server that
 * -Dchatflix.server names. Prints what the home screen lists and writes target/home.png. Not a
 * test: the ordinary test run skips it (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeScreenLauncher {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.taltevel.chatflix", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        RecyclerView categories = activity.findViewById(R.id.recyclerView);
        long deadline = System.currentTimeMillis() + 30_000;
        while ((categories.getAdapter() == null || categories.getChildCount() == 0) && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // A moment more for the covers, which load on Picasso's threads.
        for (long end = System.currentTimeMillis() + 2_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Taken before the taps below, whose scene transitions fade the home screen out.
        System.out.println("Home (" + System.getProperty("chatflix.server") + "):");
        for (int i = 0; i < categories.getChildCount(); i++) {
            View row = categories.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.categoryTitle)).getText());
            RecyclerView shows = row.findViewById(R.id.showsRecyclerView);
            for (int j = 0; j < shows.getChildCount(); j++) {
                // A tap on a cover opens ShowVC with the show: its title is what the cell stands for.
                shows.getChildAt(j).findViewById(R.id.coverPicture).performClick();
                Intent show = shadowOf(activity).getNextStartedActivity();
                System.out.println("    - " + new JSONObject(show.getStringExtra("showData")).optString("title"));
            }
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
