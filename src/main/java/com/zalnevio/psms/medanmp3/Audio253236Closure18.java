package com.zalnevio.psms.medanmp3;

final class Audio253236Closure18 implements Runnable
{
    final AudioItem item;
    final Audio253236 audio;

    Audio253236Closure18(final Audio253236 audio, final AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run()
    {
        this.audio.removeDialog(3);
        Audio253236.access$5100(this.audio);
        Audio253236.access$5300(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoShoutcast = "";
        this.audio.infoDescription = this.item.description;
        Audio253236.access$4900(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
