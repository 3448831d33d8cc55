/*
 * Once track info arrives, clears the running task on Audio253293, fills its track-info fields
 * from the result and the item, and shows dialog 2.
 */
package com.zalnevio.psms.medanmp3;

final class TrackInfoCallback implements TrackInfoListener {
	TrackInfoCallback(Audio253293 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	};

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.infoTask = null;

		outer.trackInfoTitle = item.title;
		if(trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum  = trackInfo.album;
			outer.trackInfoYear   = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum  = "";
			outer.trackInfoYear   = "";	
		}
		
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
	
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingInfoTrack = null;

		outer.showDialog(2);
	}
	
	private final Audio253293 outer;
	private final AudioItem item;
}
