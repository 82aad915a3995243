package com.taltevel.chatflix.Helpers;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;

public class ChatflixVideoManager {

    private final Context context;

    public ChatflixVideoManager(Context context) {
        this.context = context;
    }

    /**
     * A prepared player for the url, not yet playing. The caller releases it.
     */
    public ExoPlayer generatePlayer(String url) {
        ExoPlayer player = new ExoPlayer.Builder(context).build();
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        return player;
    }
}
