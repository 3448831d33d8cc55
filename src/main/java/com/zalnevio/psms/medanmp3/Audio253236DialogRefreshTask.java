/*
 * Runnable that closes dialog 3 on the Audio253236 screen and opens dialog 2. Before that it fills
 * the track info fields with the item's title and description and blanks the artist, album, year
 * and shoutcast fields.
 */
package com.zalnevio.psms.medanmp3;

final class Audio253236DialogRefreshTask implements Runnable
{
    final AudioItem item;
    final Audio253236 audio;

    Audio253236DialogRefreshTask(final Audio253236 audio, final AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run()
    {
        this.audio.removeDialog(3);
        // Clearing the task and the pending item records that no track info lookup is outstanding
        // any more.
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackInfoItem = null;
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoShoutcast = "";
        this.audio.infoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
