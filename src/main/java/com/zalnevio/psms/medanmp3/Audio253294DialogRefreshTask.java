package com.zalnevio.psms.medanmp3;

/**
 * Shows dialog 2 from the item alone, after clearing trackInfoTask and gettingTrackInfoItem.
 * Scroll returns to 0.
 */
final class Audio253294DialogRefreshTask implements Runnable {
  /**
   * Private reference to the containing Activity instance (closure emulation).
   */
  private final Audio253294 owner;

  /**
   * Private reference to the AudioItem instance whose track info is shown.
   */
  private final AudioItem item;

  /**
   * Constructor .. only called from Audio253294.
   */
  Audio253294DialogRefreshTask(Audio253294 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public void run() {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.gettingTrackInfoItem = null;
    owner.trackInfoTitle = item.title;
    // The chained assignment sets all three fields to the same empty string.
    owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
