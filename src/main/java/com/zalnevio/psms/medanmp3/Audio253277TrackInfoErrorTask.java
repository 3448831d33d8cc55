/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.zalnevio.psms.medanmp3;

import android.widget.Toast;

final class Audio253277TrackInfoErrorTask
    implements Runnable {

    final Audio253277 audio;

    Audio253277TrackInfoErrorTask(Audio253277 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
