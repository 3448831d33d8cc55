/*
 * Listener that, once track info for one item arrives, closes dialog 3, copies the item's title
 * and description plus any artist, album and year into the shared Audio253277, and opens dialog 2.
 */
package com.zalnevio.psms.medanmp3;

final class Audio253277TrackInfoCallback
    implements TrackInfoListener {

    final Audio253277 audio;
    final AudioItem item;

    Audio253277TrackInfoCallback(Audio253277 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than nulls.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackItem = null;
        audio.showDialog(2);
    }
}
