/*
 * Listener for a StreamMetadataTask: on success it hands the item and its metadata to the owner's
 * showTrackInfo, and on error it may keep the stream text in lastBadHtml.
 */
package com.zalnevio.psms.medanmp3;

final class Audio253269StreamMetadataCallback implements StreamMetadataTask.ResultListener {
  final Audio253269 owner;
  final AudioItem item;

  Audio253269StreamMetadataCallback(Audio253269 audio, AudioItem audioItem) {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void onResult(TrackMetadata metadata) {
    owner.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(String stream, int code) {
    // only codes -1 and -3 keep the text
    switch (code) {
      case -1:
      case -3: {
        owner.lastBadHtml = stream;
        break;
      }
      // For any other code, lastBadHtml keeps its earlier value.
      default:
        break;
    }
  }
}
