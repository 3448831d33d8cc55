package com.zalnevio.psms.medanmp3;

final class DialogRefreshTask implements Runnable {
	DialogRefreshTask(Audio253293 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio253293.access$5100(outer);
		Audio253293.access$5300(outer);
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum  = "";
		outer.trackInfoYear   = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Audio253293.access$4900(outer);
		outer.showingTrackInfo = true;

		outer.showDialog(2);
	}
	
	private final Audio253293 outer;
	private final AudioItem item;
}
