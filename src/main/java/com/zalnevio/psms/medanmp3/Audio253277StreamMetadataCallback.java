package com.zalnevio.psms.medanmp3;

final class Audio253277StreamMetadataCallback implements StreamMetadataTask.ResultListener {
    final Audio253277 audio;
    final AudioItem item;

    Audio253277StreamMetadataCallback(Audio253277 audio1, AudioItem audioitem) {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata) {
        audio.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i) {
        switch (i) {
        case -3: 
        case -1: 
            audio.lastBadHtml = s;
            break;
        }
    }
}
