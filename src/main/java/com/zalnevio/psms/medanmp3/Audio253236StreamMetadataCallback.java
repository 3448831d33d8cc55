/*
 * Receives the outcome of a StreamMetadataTask for one AudioItem and passes any metadata on to
 * Audio253236.showTrackInfo.
 */
package com.zalnevio.psms.medanmp3;

final class Audio253236StreamMetadataCallback implements StreamMetadataTask.ResultListener
{
    final AudioItem item;
    final Audio253236 audio;

    Audio253236StreamMetadataCallback(final Audio253236 audio,
            final AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onResult(final TrackMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public void onError(final String stream, final int code)
    {
        switch (code)
        {
        // Only codes -3 and -1 store the stream text in lastBadHtml; every other error code is
        // ignored.
        case -3:
        case -1:
            audio.lastBadHtml = stream;
            break;
        default:
            break;
        }
    }
}
