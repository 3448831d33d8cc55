package com.zalnevio.psms.medanmp3;

/**
 * Sends a stream metadata lookup for one item back to the Audio253294 that started it.
 */
final class Audio253294StreamMetadataCallback implements StreamMetadataTask.ResultListener {
  /**
   * Private reference to the containing Activity instance (closure emulation).
   */
  private final Audio253294 owner;

  /**
   * Private reference to the AudioItem instance whose metadata is looked up.
   */
  private final AudioItem item;

  /**
   * Constructor .. only called from Audio253294.
   */
  Audio253294StreamMetadataCallback(Audio253294 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public void onError(String stream, int code) {
    // Only codes -3 and -1 store the failing stream in owner.lastBadHtml; any other code is
    // dropped without touching the owner.
    switch (code) {
    case -3:
    case -1:
      owner.lastBadHtml = stream;
      break;

    default:
      break;
    }
  }

  @Override
  public void onResult(TrackMetadata result) {
    owner.showTrackInfoDialog(item, result);
  }
}
