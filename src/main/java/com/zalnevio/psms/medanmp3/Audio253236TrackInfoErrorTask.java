/*
 * Runnable that closes dialog 3 and shows a long toast saying that track info could not be
 * fetched.
 */
package com.zalnevio.psms.medanmp3;

import android.widget.Toast;

final class Audio253236TrackInfoErrorTask implements Runnable
{
    final Audio253236 audio;

    Audio253236TrackInfoErrorTask(final Audio253236 audio)
    {
        super();
        this.audio = audio;
    }

    @Override
    public void run()
    {
        this.audio.removeDialog(3);
        // The Audio253236 instance itself serves as the Context for the toast.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
