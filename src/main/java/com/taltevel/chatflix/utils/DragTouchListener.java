/*
 * Lets a view be dragged by touch within the screen bounds read at construction; on release it
 * fades the view out and finishes its hosting activity if dragged down past 100dp, or animates it
 * back to where the drag began. ACTION_DOWN must arrive first, since it sets the offsets and start
 * position that the move and up steps read.
 */
package com.taltevel.chatflix.utils;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class DragTouchListener implements View.OnTouchListener {
    private final View view;
    /**
     * Offsets from the finger's raw screen position to the view's position, so the view keeps the
     * point where it was grabbed.
     */
    private float dX, dY;
    private int windowWidth, windowHeight;
    private float startX, startY;

    public DragTouchListener(View view) {
        this.view = view;
        DisplayMetrics metrics = view.getContext().getResources().getDisplayMetrics();
        windowWidth = metrics.widthPixels;
        windowHeight = metrics.heightPixels;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Başlangıç konumunu sakla
                startX = view.getX();
                startY = view.getY();
                dX = view.getX() - event.getRawX();
                dY = view.getY() - event.getRawY();
                return true;

            case MotionEvent.ACTION_MOVE:
                float newX = event.getRawX() + dX;
                float newY = event.getRawY() + dY;

                // Sınırları kontrol et
                if (newX >= 0 && newX <= windowWidth - view.getWidth()) {
                    // Each axis is checked separately, so a move past one edge still updates the
                    // other axis; for a 1080px-wide screen and a 200px-wide view, newX must stay
                    // within 0 to 880.
                    view.setX(newX);
                }
                if (newY >= 0 && newY <= windowHeight - view.getHeight()) {
                    view.setY(newY);
                }
                return true;

            case MotionEvent.ACTION_UP:
                float releaseY = event.getRawY();
                // Downward distance the view would have moved, for example a start Y of 300 and a
                // raw Y plus dY of 520 give 220.
                float deltaY = releaseY + dY - startY;

                // Eğer aşağı çekildiyse ve belirli bir mesafeyi geçtiyse
                if (deltaY > 0 && deltaY > convertDpToPx(100)) { // 100dp eşik değeri
                    // At a density of 3, the 100dp threshold is 300px.
                    view.animate()
                        .alpha(0f)
                        .withEndAction(() -> {
                            ((AppCompatActivity) view.getContext()).finish();
                        })
                        .start();
                } else {
                    // Pozisyonu sıfırla
                    view.animate()
                        .x(startX)
                        .y(startY)
                        .start();
                }
                return true;
        }
        // Other actions, such as ACTION_CANCEL, are not consumed and leave the view where it is.
        return false;
    }

    private float convertDpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
            view.getResources().getDisplayMetrics());
    }
}
