package com.zalnevio.psms.medanmp3;

final class Audio253236StreamMetadataCallback implements StreamMetadataTask.ResultListener
{
    final AudioItem item;
    final Audio253236 audio;

    Audio253236StreamMetadataCallback(final Audio253236 basicAudio,
            final AudioItem currentItem)
    {
        super();
        this.audio = basicAudio;
        this.item = currentItem;
    }

    @Override
    public void onResult(final TrackMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public void onError(final String html, final int result)
    {
        switch (result)
        {
        case -3:
        case -1:
            audio.lastHtml = html;
            break;
        default:
            break;
        }
    }
}
