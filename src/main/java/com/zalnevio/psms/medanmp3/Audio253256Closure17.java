package com.zalnevio.psms.medanmp3;

final class Audio253256Closure17 implements TrackInfoListener
{
    final Audio253256 audio;
    final AudioItem item;

    Audio253256Closure17(final Audio253256 audio, final AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfoLoaded(final TrackInfo trackInfo)
    {
        this.audio.removeDialog(3);
        Audio253256.access$5100(this.audio);
        this.audio.trackInfoTitle = this.item.title;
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
        Audio253256.access$4900(this.audio);
        this.audio.showingTrackInfo = true;
        Audio253256.access$5300(this.audio);
        this.audio.showDialog(2);
    }
}
