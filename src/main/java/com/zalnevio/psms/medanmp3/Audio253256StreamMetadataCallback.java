package com.zalnevio.psms.medanmp3;

final class Audio253256StreamMetadataCallback implements StreamMetadataTask.ResultListener
{
    final AudioItem item;
    final Audio253256 audio;

    Audio253256StreamMetadataCallback(final Audio253256 basicAudio,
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
            audio.lastBadHtml = html;
            break;
        default:
            break;
        }
    }
}
