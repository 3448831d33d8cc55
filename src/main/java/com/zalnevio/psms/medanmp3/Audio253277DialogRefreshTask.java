/*
 * Runnable that swaps dialog 3 for dialog 2, first clearing the pending task and item on the
 * shared Audio253277 and filling its track-info fields from the item alone.
 */
package com.zalnevio.psms.medanmp3;

final class Audio253277DialogRefreshTask
    implements Runnable {

    final Audio253277 audio;
    final AudioItem item;

    Audio253277DialogRefreshTask(Audio253277 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        // Fields the item lacks are blanked so values left over from an earlier track are not
        // shown.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
