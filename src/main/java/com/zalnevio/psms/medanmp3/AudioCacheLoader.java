/*
 * Runs on the IntentService worker thread: takes a file name from the intent, reads that file from
 * app-private storage into an AudioCacheMap, and broadcasts the result to this app's own
 * receivers.
 */
package com.zalnevio.psms.medanmp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

// Reads an audio cache index from its file in app-private storage and answers LOADED (a missing file is an
// empty index) or ERROR.
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.FILENAME");
        Intent bintent = new Intent("com.zalnevio.psms.medanmp3.AudioCacheLoader.broadcast.LOADED");
        try {
            AudioCacheMap cache = new AudioCacheMap();
            File file = getFileStreamPath(filename);
            if (file.exists()) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                try {
                    // The stream is closed in finally, so a truncated or unreadable file still
                    // releases it before the IOException turns the reply into ERROR.
                    cache = AudioCacheMap.read(in);
                } finally {
                    in.close();
                }
            }
            bintent.putExtra("com.zalnevio.psms.medanmp3.extra.AUDIO_CACHE", cache);
        } catch (IOException e) {
            // Only the action changes on error, so this broadcast carries no AUDIO_CACHE extra,
            // only the file name.
            bintent.setAction("com.zalnevio.psms.medanmp3.AudioCacheLoader.broadcast.ERROR");
        }
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        // Limits delivery to receivers in this app's package.
        bintent.setPackage(getPackageName());
        bintent.putExtra("com.zalnevio.psms.medanmp3.extra.FILENAME", filename);
        sendBroadcast(bintent);
    }
}
