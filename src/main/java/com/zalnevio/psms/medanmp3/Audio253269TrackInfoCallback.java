/*
 * Listener that, when a track-info lookup ends, removes dialog 3, copies artist, album and year
 * from the result into the owner's fields, and opens dialog 2 with the item's title and
 * description.
 */
package com.zalnevio.psms.medanmp3;

final class Audio253269TrackInfoCallback implements TrackInfoListener {
  final Audio253269 owner;
  final AudioItem item;

  Audio253269TrackInfoCallback(Audio253269 audio, AudioItem audioItem) {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.trackInfoTitle = item.title;
    // A null result still opens dialog 2, but with artist, album and year set to empty strings.
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.pendingTrackInfoItem = null;
    owner.showDialog(2);
  }
}
