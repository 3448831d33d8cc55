package com.zalnevio.psms.medanmp3;

final class Audio253297Closure18 implements Runnable {
    final Audio253297 owner;
    final AudioItem item;
    
    Audio253297Closure18(final Audio253297 audio, final AudioItem audioItem){
        owner = audio;
        item = audioItem;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio253297.access$5100(owner);
        Audio253297.access$5300(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio253297.access$4900(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
