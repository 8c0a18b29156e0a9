package com.mitedor.abksani;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

    /**
     * The player type kept in the app's preferences, STREAM when none is kept.
     */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the kept name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
