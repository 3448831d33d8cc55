/*
 * Receives looked-up track info for one item and shows it in the owner's track info dialog, after
 * removing dialog 3 and clearing the pending task and item.
 */
package com.zalnevio.psms.medanmp3;

final class Audio253304TrackInfoCallback implements TrackInfoListener {
  final Audio253304 owner;
  final AudioItem item;
  Audio253304TrackInfoCallback(Audio253304 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  @Override
  public final void onTrackInfoLoaded( TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.pendingTask = null;
    owner.trackInfoTitle = item.title;
    // A null result still opens the dialog, with empty artist, album and year.
    if ( trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.pendingTrackItem = null;
    owner.showDialog(2);
  }
}
