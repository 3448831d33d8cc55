/*
 * Runnable that removes dialog 3 from Audio253293 and shows a long toast that track info could not
 * be fetched.
 */
package com.zalnevio.psms.medanmp3;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	TrackInfoErrorTask(Audio253293 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	private final Audio253293 outer;
}
