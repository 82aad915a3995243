/*
 * Plays one media URL from the starting Intent in a StyledPlayerView, with a Picasso-loaded
 * preview image laid over the video. onCreate wires up the player, the view and a first-frame
 * listener. onStop pauses and onDestroy releases the same ExoPlayer, which exists from onCreate
 * onward.
 */
package com.taltevel.chatflix.customs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.squareup.picasso.Picasso;
import com.taltevel.chatflix.R;

/**
 * Full-screen player for a video or audio URL ("videoUrl"). The preview ("previewImageUrl") covers
 * the player until the first video frame shows, so audio keeps it.
 */
public class AlanVideoPlayerVC extends AppCompatActivity {

    private ExoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alan_video_player);
        if (getSupportActionBar() != null) getSupportActionBar().hide();

        StyledPlayerView playerView = findViewById(R.id.playerView);
        // The preview sits in the overlay frame, under the player controls.
        ImageView previewImage = new ImageView(this);
        previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        playerView.getOverlayFrameLayout().addView(previewImage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        String previewImageUrl = getIntent().getStringExtra("previewImageUrl");
        // An empty or missing preview URL leaves the image view blank, so nothing covers the
        // player.
        if (!TextUtils.isEmpty(previewImageUrl)) Picasso.with(this).load(previewImageUrl).into(previewImage);

        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        player.addListener(new Player.Listener() {
            @Override
            public void onRenderedFirstFrame() {
                // The listener only hides the preview and never shows it again.
                previewImage.setVisibility(View.GONE);
            }
        });
        String videoUrl = getIntent().getStringExtra("videoUrl");
        // Without a URL no media item is set, so the player stays idle and the preview stays up.
        if (!TextUtils.isEmpty(videoUrl)) {
            player.setMediaItem(MediaItem.fromUri(videoUrl));
            player.prepare();
            player.play();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pausing rather than releasing keeps the player and its position if the activity returns
        // to the front.
        player.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.release();
    }
}
