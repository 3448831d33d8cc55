package com.zalnevio.psms.medanmp3;

// How the player gets its tracks; the PLAYER_TYPE extra carries its ordinal.
public enum PlayerMode {
    STREAM
}
