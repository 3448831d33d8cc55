/*
 * Runnable that fills the owner's track-info fields from the item alone, with artist, album, year
 * and shoutcast left empty, then replaces dialog 3 with dialog 2.
 */
package com.zalnevio.psms.medanmp3;

final class Audio253269DialogRefreshTask implements Runnable {
  final Audio253269 owner;
  final AudioItem item;

  Audio253269DialogRefreshTask(Audio253269 audio, AudioItem audioItem) {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    // Both the task and the pending item are cleared before dialog 2 opens.
    owner.trackInfoTask = null;
    owner.pendingTrackInfoItem = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
