/*
 * Runs on the IntentService worker thread: takes a file name and a parcelled AudioCacheMap from
 * the intent, writes the map's binary index to that file, and broadcasts the outcome with the file
 * name to this app only.
 */
package com.zalnevio.psms.medanmp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

// Writes an audio cache index to its file in app-private storage and answers SAVED or ERROR.
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.zalnevio.psms.medanmp3.extra.AUDIO_CACHE");
        String result = "com.zalnevio.psms.medanmp3.AudioCacheSaver.broadcast.SAVED";
        try {
            // FileOutputStream replaces any existing file, so the index is rewritten in full each
            // time.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(getFileStreamPath(filename))));
            try {
                cache.write(out);
            } finally {
                // Closing flushes the buffered bytes; a failure there also turns the reply into
                // ERROR.
                out.close();
            }
        } catch (IOException e) {
            result = "com.zalnevio.psms.medanmp3.AudioCacheSaver.broadcast.ERROR";
        }
        Intent bintent = new Intent(result);
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.setPackage(getPackageName());
        bintent.putExtra("com.zalnevio.psms.medanmp3.extra.FILENAME", filename);
        sendBroadcast(bintent);
    }
}
