package com.zalnevio.psms.medanmp3;

final class StreamMetadataCallback implements StreamMetadataTask.ResultListener {
	StreamMetadataCallback(Audio253293 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String msg, int code) {
		switch(code) {
		case -3:
		case -1:
			// Remember the message of the last failed lookup
			outer.lastBadHtml = msg;
			break;
		default:
			break;
		}
	}

	private final Audio253293 outer;
	private final AudioItem item;
}
