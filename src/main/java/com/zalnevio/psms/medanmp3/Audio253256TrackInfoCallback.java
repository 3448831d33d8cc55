/*
 * Listener that runs once track info for an item has loaded. It closes dialog 3 and copies the
 * item's title and description, plus the loaded artist, album and year, into the trackInfo fields
 * of Audio253256. It then opens dialog 2 scrolled to the top.
 */
package com.zalnevio.psms.medanmp3;

final class Audio253256TrackInfoCallback implements TrackInfoListener
{
    final Audio253256 audio;
    final AudioItem item;

    Audio253256TrackInfoCallback(final Audio253256 audio, final AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfoLoaded(final TrackInfo trackInfo)
    {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null result is accepted and leaves artist, album and year as empty strings rather than
        // failing.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.pendingTrackInfoItem = null;
        this.audio.showDialog(2);
    }
}
