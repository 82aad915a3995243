/*
 * Pops a circular video view up in the middle of a ConstraintLayout and later shrinks it away. The
 * show method builds a tagged, oval-clipped FrameLayout holding a TextureView that the player
 * renders into, centres it, and scales it up from nothing. The hide method finds a view carrying
 * the same tag, clears the tag, shrinks the view and removes it. The shared tag is the only link
 * between the two calls.
 */
package com.taltevel.chatflix.Helpers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

public class ChatflixEffects {

    public interface OnShowUpdates {
        void onVideoEnd();
        void onAnimationEnd();
    }

    public interface OnHideUpdates {
        void onAnimationEnd();
    }

    /**
     * Marks circles still on screen; hide clears it first, so a second hide during the shrink
     * animation skips a circle that is already going.
     */
    private static final String CIRCLE_VIDEO_POPUP_TAG = "circleVideoPopup";

    /**
     * Plays the player in a circle that pops up in the middle of the view. onVideoEnd comes once,
     * when the video ends or fails to play.
     */
    public static void showCircleVideoPopupInView(ConstraintLayout view, ExoPlayer player, OnShowUpdates updates, Context context) {
        // Three quarters of the shorter side: a 1080 x 1920 view gives 810 px. A view not laid out
        // yet has size 0, so the fallback of 240 dp is used.
        int side = Math.min(view.getWidth(), view.getHeight()) * 3 / 4;
        if (side <= 0) side = (int) (240 * context.getResources().getDisplayMetrics().density);

        FrameLayout circle = new FrameLayout(context);
        circle.setTag(CIRCLE_VIDEO_POPUP_TAG);
        circle.setBackgroundColor(Color.BLACK);
        circle.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                // The oval spans the full bounds and the circle is square, so with clipping on,
                // the video and black background show as a true circle.
                outline.setOval(0, 0, v.getWidth(), v.getHeight());
            }
        });
        circle.setClipToOutline(true);
        circle.setElevation(8 * context.getResources().getDisplayMetrics().density);
        TextureView textureView = new TextureView(context);
        circle.addView(textureView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // From here the player draws its frames into the circle's TextureView.
        player.setVideoTextureView(textureView);

        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(side, side);
        // Constraining all four edges to the parent centres the circle both ways.
        params.topToTop = params.bottomToBottom = params.startToStart = params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        // Starts invisible at zero size so the animation below can pop it in.
        circle.setScaleX(0f);
        circle.setScaleY(0f);
        circle.setAlpha(0f);
        view.addView(circle, params);

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_ENDED) ended();
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                ended();
            }

            // Removing the listener first makes onVideoEnd fire once, even if an error and the
            // ended state both arrive.
            private void ended() {
                player.removeListener(this);
                if (updates != null) updates.onVideoEnd();
            }
        });
        // The overshoot makes the circle grow a little past full size before settling;
        // onAnimationEnd comes after 400 ms, independent of the video.
        circle.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(400).setInterpolator(new OvershootInterpolator())
                .withEndAction(() -> {
                    if (updates != null) updates.onAnimationEnd();
                });
        // Playback starts together with the pop-in animation, not after it.
        player.play();
    }

    /**
     * Shrinks away the oldest circle still shown, removes it, then calls back.
     */
    public static void hideCircleVideoPopupInView(ConstraintLayout view, OnHideUpdates updates, Context context) {
        View circle = view.findViewWithTag(CIRCLE_VIDEO_POPUP_TAG);
        if (circle == null) {
            // With no circle to hide, the callback still runs at once, so the caller's next step
            // is never lost.
            if (updates != null) updates.onAnimationEnd();
            return;
        }
        circle.setTag(null);
        circle.animate().scaleX(0f).scaleY(0f).alpha(0f).setDuration(300).setInterpolator(new AccelerateInterpolator())
                .withEndAction(() -> {
                    // Only the view is removed; the player is left as it is, and the caller still
                    // owns it.
                    view.removeView(circle);
                    if (updates != null) updates.onAnimationEnd();
                });
    }
}
