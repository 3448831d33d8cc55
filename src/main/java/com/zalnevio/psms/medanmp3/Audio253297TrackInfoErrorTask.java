/*
 * Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast, using the owner as its context.
 */
package com.zalnevio.psms.medanmp3;

import android.widget.Toast;

final class Audio253297TrackInfoErrorTask implements Runnable {
    final Audio253297 owner;
    Audio253297TrackInfoErrorTask(final Audio253297 owner){
        this.owner = owner;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(
                owner, 
                R.string.unable_to_get_track_info, 
                Toast.LENGTH_LONG).show();
    }
}
