/*
 * Runnable that ends the pending lookup on the given Audio253293, fills its track-info fields from
 * the item alone, and shows dialog 2.
 */
package com.zalnevio.psms.medanmp3;

final class DialogRefreshTask implements Runnable {
	DialogRefreshTask(Audio253293 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.pendingInfoTrack = null;
		
		outer.trackInfoTitle = item.title;
		// Fields the item cannot supply are blanked so values from an earlier track do not linger.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum  = "";
		outer.trackInfoYear   = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;

		outer.showDialog(2);
	}
	
	private final Audio253293 outer;
	private final AudioItem item;
}
