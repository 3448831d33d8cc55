/*
 * Runnable that removes dialog 3 on the owner and shows a long toast saying track info could not
 * be fetched.
 */
package com.zalnevio.psms.medanmp3;

import android.widget.Toast;

final class Audio253269TrackInfoErrorTask implements Runnable {
  final Audio253269 owner;

  Audio253269TrackInfoErrorTask(Audio253269 audio) {
    owner = audio;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
