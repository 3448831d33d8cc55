/*
 * Reads the player mode from the default shared preferences, falling back to STREAM when none is
 * stored.
 */
package com.zalnevio.psms.medanmp3;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerMode getPlayerMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_mode", PlayerMode.STREAM.name());
        // A stored name that matches no PlayerMode constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerMode.valueOf(mode);
    }
}
