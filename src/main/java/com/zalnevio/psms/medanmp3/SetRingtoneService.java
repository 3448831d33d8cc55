/*
 * Handles each request on the IntentService worker thread, one at a time. The request carries the
 * AudioItem, its asset folder and a RingtoneManager type, and one broadcast reports the outcome.
 */
package com.zalnevio.psms.medanmp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

// Sets a bundled track, or one whose download is complete in the cache, as the ringtone, notification
// sound or alarm: adds a file in the shared folder for that type to MediaStore with the type's flag,
// copies the audio into it and makes it the default. Broadcasts RINGTONE_SET, or ERROR on any failure.
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays ERROR unless every step through setActualDefaultRingtoneUri succeeds.
        String result = "com.zalnevio.psms.medanmp3.SetRingtoneService.ERROR";
        try {
            AudioItem item = intent.getParcelableExtra("com.zalnevio.psms.medanmp3.SetRingtoneService.AUDIO_ITEM");
            String folder = intent.getStringExtra("com.zalnevio.psms.medanmp3.SetRingtoneService.AUDIO_FOLDER");
            int type = intent.getIntExtra("com.zalnevio.psms.medanmp3.SetRingtoneService.RINGTONE_TYPE", 0);

            InputStream in;
            // Assets are looked up relative to the folder when one is given, as the player does.
            if (item.isAsset())
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            else
                // the downloader renames its file to this path only once the download is complete
                in = new FileInputStream(new AudioCacheMap().createPath(item.uri));

            // Alarm and notification types get their own folders; any other type, TYPE_RINGTONE or
            // the default 0 alike, goes to Ringtones.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The file takes the URI's last segment, e.g. "sounds/song.mp3" gives "song.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Guessed from the file extension; an unknown extension gives null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // From Android Q, MediaStore places the file by DISPLAY_NAME and RELATIVE_PATH; before
            // that the absolute path goes in DATA after the folder is created.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File folderForType = Environment.getExternalStoragePublicDirectory(directory);
                folderForType.mkdirs();
                String path = new File(folderForType, name).getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                // a track set before has its entry replaced
                getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            }
            // The new entry's URI is both where the audio is written and what becomes the default.
            Uri entry = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream out = null;
            try {
                out = getContentResolver().openOutputStream(entry);
                byte[] buffer = new byte[8192];
                int count;
                // Copies until the source is exhausted; both streams are closed even when the copy
                // fails.
                while ((count = in.read(buffer)) > 0)
                    out.write(buffer, 0, count);
            } finally {
                if (out != null)
                    out.close();
                in.close();
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, entry);
            result = "com.zalnevio.psms.medanmp3.SetRingtoneService.RINGTONE_SET";
        } catch (Exception e) {
            // Any exception, a missing extra included, leaves the result as ERROR.
            e.printStackTrace();
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent on every run, with RINGTONE_SET or ERROR as the action.
        sendBroadcast(broadcast);
    }
}
