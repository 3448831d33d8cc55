/*
 * Receives the outcome of a StreamMetadataTask for one AudioItem and passes any metadata on to
 * Audio253256.showTrackInfo.
 */
package com.zalnevio.psms.medanmp3;

final class Audio253256StreamMetadataCallback implements StreamMetadataTask.ResultListener
{
    final AudioItem item;
    final Audio253256 audio;

    Audio253256StreamMetadataCallback(final Audio253256 audio,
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
