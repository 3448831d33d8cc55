/*
 * Opens the owner's track information dialog for one item using only its title and description. It
 * first removes dialog 3 and clears the pending task and item, and blanks the artist, album, year
 * and shoutcast fields.
 */
package com.zalnevio.psms.medanmp3;

/**
 * Displays the track information dialog for the given
 * {@link AudioItem}.
 *
 */
final class Audio253304DialogRefreshTask implements Runnable {
  final Audio253304 owner;
  final AudioItem item;
  Audio253304DialogRefreshTask(Audio253304 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.pendingTask = null;
    owner.pendingTrackItem = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // Scroll is reset so the new text is shown from the top.
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
