/*
 * A single process-wide SoundPool that plays short asset sounds by file name. It loads each file
 * once and caches the pool's sound id under that name. The instance is created lazily by
 * initialize or getInstance, which are synchronized; loading and playing are not. The first play
 * of a file only loads it, so callers that need the sound at once should call loadSound ahead of
 * time.
 */
package com.taltevel.chatflix.Helpers;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Short sounds from the assets, by file name, played with one SoundPool on the music stream.
 */
public class SoundManager {

    /**
     * Created on the first initialize or getInstance call and kept for the rest of the process.
     */
    private static SoundManager instance;

    private final Context context;
    private final SoundPool soundPool;
    private final Map<String, Integer> soundIds = new HashMap<>();

    private SoundManager(Context context) {
        // The application context, so the singleton never holds on to an activity passed in.
        this.context = context.getApplicationContext();
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // At most four sounds play at the same time.
        soundPool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attributes).build();
    }

    public static synchronized void initialize(Context context) {
        // Once an instance exists, later contexts are ignored.
        if (instance == null) instance = new SoundManager(context);
    }

    public static synchronized SoundManager getInstance(Context context) {
        initialize(context);
        return instance;
    }

    public void loadSound(String assetFileName) {
        // Each file name is loaded only once.
        if (soundIds.containsKey(assetFileName)) return;
        try (AssetFileDescriptor fd = context.getAssets().openFd(assetFileName)) {
            soundIds.put(assetFileName, soundPool.load(fd, 1));
        } catch (IOException e) {
            // On failure nothing is cached, so the next play of that name tries to load it again.
            Log.e("SoundManager", "cannot load " + assetFileName, e);
        }
    }

    /**
     * A sound not loaded yet is loaded now and plays from the next call on.
     */
    public void playSoundFileNamed(String assetFileName) {
        Integer soundId = soundIds.get(assetFileName);
        if (soundId == null) {
            loadSound(assetFileName);
            return;
        }
        // Full volume on both channels, priority 1, no loop, normal speed.
        soundPool.play(soundId, 1, 1, 1, 0, 1);
    }
}
