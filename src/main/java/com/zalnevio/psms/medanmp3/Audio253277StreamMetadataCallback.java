/*
 * Receives the result of a stream metadata lookup for one item and forwards it to the shared
 * Audio253277 to display.
 */
package com.zalnevio.psms.medanmp3;

final class Audio253277StreamMetadataCallback implements StreamMetadataTask.ResultListener {
    final Audio253277 audio;
    final AudioItem item;

    Audio253277StreamMetadataCallback(Audio253277 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String stream, int code) {
        // Only codes -3 and -1 keep the stream string in lastBadHtml; any other error code is
        // ignored.
        switch (code) {
        case -3: 
        case -1: 
            audio.lastBadHtml = stream;
            break;
        }
    }
}
