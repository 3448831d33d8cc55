/*
 * Runnable that removes dialog 3 from the owner, fills the owner's track-info fields from the item
 * alone, with artist, album, year and shoutcast text left blank and scrolling reset to the top,
 * then shows dialog 2.
 */
package com.zalnevio.psms.medanmp3;

final class Audio253297DialogRefreshTask implements Runnable {
    final Audio253297 owner;
    final AudioItem item;
    
    Audio253297DialogRefreshTask(final Audio253297 audio, final AudioItem audioItem){
        owner = audio;
        item = audioItem;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
