package com.taltevel.chatflix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartAndHomeTest extends BackendTestBase {

    @Test
    public void startShowsTheHomeFeed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView categories = activity.findViewById(R.id.recyclerView);
        idleUntil("home feed", () -> categories.getAdapter() != null && categories.getAdapter().getItemCount() > 0);
        assertEquals(3, categories.getAdapter().getItemCount());
        BottomNavigationView bar = activity.findViewById(R.id.bottomNav);
        assertTrue(bar.getMenu().findItem(R.id.tab_home).isVisible());
    }
}
