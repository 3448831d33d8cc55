package com.zalnevio.psms.medanmp3;

import android.widget.Toast;

final class Audio253294TrackInfoErrorTask implements Runnable {
  /**
   * Private reference to the containing Activity instance (closure emulation).
   */
  private final Audio253294 owner;

  /**
   * Constructor .. only called from Audio253294.
   */
  Audio253294TrackInfoErrorTask(Audio253294 owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    // Removes dialog 3 before the long toast reports that track info could not be fetched.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
