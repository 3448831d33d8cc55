/*
 * Listener that runs once track info for an item has loaded. It closes dialog 3 and copies the
 * item's title and description, plus the loaded artist, album and year, into Audio253236. It then
 * opens dialog 2 with its scroll reset to the top.
 */
package com.zalnevio.psms.medanmp3;

final class Audio253236TrackInfoCallback implements TrackInfoListener
{
    final Audio253236 audio;
    final AudioItem item;

    Audio253236TrackInfoCallback(final Audio253236 audio, final AudioItem item)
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
        this.audio.infoTitle = this.item.title;
        // A null result is accepted and leaves artist, album and year blank rather than failing.
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoYear = trackInfo.year;
        }
        else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        this.audio.infoShoutcast = "";
        this.audio.infoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.pendingTrackInfoItem = null;
        this.audio.showDialog(2);
    }
}
