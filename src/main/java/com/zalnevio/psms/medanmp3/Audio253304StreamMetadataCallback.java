/*
 * Receives stream metadata for one item. A result opens that item's track info on the owner; error
 * codes -3 and -1 store the stream text in lastBadHtml, and other codes are ignored.
 */
package com.zalnevio.psms.medanmp3;

import com.zalnevio.psms.medanmp3.StreamMetadataTask.ResultListener;

final class Audio253304StreamMetadataCallback implements ResultListener {
  final Audio253304 owner;
  final AudioItem item;
  Audio253304StreamMetadataCallback(Audio253304 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  @Override
  public final void onResult( TrackMetadata result) {
    owner.showTrackInfo(item, result);
  }
  @Override
  public final void onError( String stream, int code) {
    switch ( code) {
      case -3:  /* Fall-through */
      case -1:
        owner.lastBadHtml = stream;
        break;
      default:
        ;
    }
  }
}
