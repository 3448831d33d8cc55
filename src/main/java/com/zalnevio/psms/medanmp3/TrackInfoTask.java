package com.zalnevio.psms.medanmp3;

import android.os.AsyncTask;

// A track-info task held by a screen while it runs; the screen cancels it with cancel(true).
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
