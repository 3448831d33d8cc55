/*
 * Forwards fetched stream metadata to owner.showTrackInfoDialog for the item; on error codes -1
 * and -3 it stores the stream argument in owner.lastBadHtml, and every other code is ignored.
 */
package com.zalnevio.psms.medanmp3;

final class Audio253297StreamMetadataCallback implements StreamMetadataTask.ResultListener {
    final Audio253297 owner;
    final AudioItem item;
    Audio253297StreamMetadataCallback(Audio253297 owner, AudioItem item){
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onResult(TrackMetadata metadata) {
        owner.showTrackInfoDialog(item, metadata);
    }
    @Override
    public final void onError(String stream, int code) {
        switch (code) {
        case -3:
        case -1:
            owner.lastBadHtml = stream;
            break;
        }
    }
}
