package com.zalnevio.psms.medanmp3;

/**
* Receives track information when it's loaded 
* in an async operation. 
* 
* 1) Dismiss "loading track" dialog
* 2) Construct track info screen
* 3) Show dialog for track info screen
*/
final class Audio253297TrackInfoCallback implements TrackInfoListener {
    
    final Audio253297 owner;
    final AudioItem item;
    
    Audio253297TrackInfoCallback(final Audio253297 audio, final AudioItem audioItem){
        owner = audio;
        item = audioItem;
    }
    @Override
    public final void onTrackInfoLoaded(final TrackInfo info) {
        // Removed rather than dismissed, so the loading dialog is rebuilt the next time it is
        // shown.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        if (info != null){
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Clearing trackInfoItem marks the lookup finished before the info dialog opens.
        owner.trackInfoItem = null;
        owner.showDialog(2);
    }
}
