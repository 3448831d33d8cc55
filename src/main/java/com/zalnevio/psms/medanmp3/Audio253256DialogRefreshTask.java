/*
 * Runnable that closes dialog 3 on the Audio253256 screen and opens dialog 2. Before that it fills
 * the trackInfo fields with the item's title and description and blanks the artist, album, year
 * and shoutcast fields.
 */
package com.zalnevio.psms.medanmp3;

final class Audio253256DialogRefreshTask implements Runnable
{
    final AudioItem item;
    final Audio253256 audio;

    Audio253256DialogRefreshTask(final Audio253256 audio, final AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run()
    {
        this.audio.removeDialog(3);
        // Clearing the task and the pending item records that no track info lookup is still
        // outstanding for this screen.
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
