/*
 * Passes a metadata result and its item to Audio253293.showTrackInfo; on error codes -1 and -3
 * only, it stores the failed stream in lastBadHtml.
 */
package com.zalnevio.psms.medanmp3;

final class StreamMetadataCallback implements StreamMetadataTask.ResultListener {
	StreamMetadataCallback(Audio253293 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String stream, int code) {
		switch(code) {
		case -3:
		case -1:
			// Remember the stream of the last failed lookup
			outer.lastBadHtml = stream;
			break;
		// Other error codes are ignored.
		default:
			break;
		}
	}

	private final Audio253293 outer;
	private final AudioItem item;
}
