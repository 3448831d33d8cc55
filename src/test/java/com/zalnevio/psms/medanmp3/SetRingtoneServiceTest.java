/*
 * Checks that the ringtone service copies a track into MediaStore and points one system default at
 * the new entry. The set helper builds the service's intent from an AudioItem, an empty folder and
 * a RingtoneManager type, runs it synchronously and returns the last broadcast action. The entryOf
 * helper then follows the Settings.System value to the MediaStore row and checks its type flag,
 * its relative path and its bytes against the bundled asset. The last test checks that an
 * unreadable remote track broadcasts ERROR and leaves the ringtone setting unset.
 */
package com.zalnevio.psms.medanmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

// SetRingtoneService driven through its own intent (the screens' context menus start it the same way).
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The ASSET track's path, blank.wav, is the same asset that asset() reads back, so the copied
     * bytes can be compared one for one.
     */
    private final AudioItem bundled = new AudioItem("blank.wav", "Blank", "", null, null, null, AudioItem.TrackType.ASSET);

    private String set(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("com.zalnevio.psms.medanmp3.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.zalnevio.psms.medanmp3.SetRingtoneService.AUDIO_FOLDER", "")
                .putExtra("com.zalnevio.psms.medanmp3.SetRingtoneService.RINGTONE_TYPE", type);
        // Calling onHandleIntent directly runs the work on the test thread, so every broadcast is
        // already recorded when it returns.
        Robolectric.setupService(SetRingtoneService.class).onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast counts; if the service sent none, get(-1) throws and the test
        // fails.
        return sent.get(sent.size() - 1).getAction();
    }

    // the MediaStore entry the default for a setting points at: its flag, its shared folder, the bytes it holds
    private boolean entryOf(String setting, String flag, String folder, byte[] bytes) throws Exception {
        // The setting holds the content URI string of the chosen MediaStore entry.
        Uri entry = Uri.parse(Settings.System.getString(app.getContentResolver(), setting));
        Cursor row = app.getContentResolver().query(entry, new String[] { flag, MediaStore.MediaColumns.RELATIVE_PATH }, null, null, null);
        row.moveToFirst();
        InputStream in = app.getContentResolver().openInputStream(entry);
        // The buffer is one byte longer than expected, so an entry holding extra data fills it
        // further. With 44 expected bytes, a 45-byte read makes count 45 and the copy no longer
        // equals them.
        byte[] held = new byte[bytes.length + 1];
        int count = in.read(held);
        in.close();
        // The flag column must read 1, the path must start with the shared folder ("Ringtones" or
        // "Alarms"), and the bytes must match exactly.
        return row.getInt(0) == 1 && row.getString(1).startsWith(folder) && Arrays.equals(bytes, Arrays.copyOf(held, count));
    }

    private byte[] asset() throws Exception {
        InputStream in = app.getAssets().open("blank.wav");
        // The buffer is sized by available() and filled by a single read.
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        in.close();
        return bytes;
    }

    @Test
    public void setsABundledTrackAsTheRingtone() throws Exception {
        assertEquals("com.zalnevio.psms.medanmp3.SetRingtoneService.RINGTONE_SET", set(bundled, RingtoneManager.TYPE_RINGTONE));
        assertTrue(entryOf(Settings.System.RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, "Ringtones", asset()));
    }

    @Test
    public void theAlarmTypeSetsTheAlarmAndNotTheRingtone() throws Exception {
        assertEquals("com.zalnevio.psms.medanmp3.SetRingtoneService.RINGTONE_SET", set(bundled, RingtoneManager.TYPE_ALARM));
        assertTrue(entryOf(Settings.System.ALARM_ALERT, MediaStore.Audio.AudioColumns.IS_ALARM, "Alarms", asset()));
        // The alarm type must leave the ringtone setting untouched, so it reads back null.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void aTrackThatCannotBeReadBroadcastsError() {
        // The REMOTE track points at port 9 on the loopback address and has no local copy, so the
        // service has nothing it can read.
        AudioItem notDownloaded = new AudioItem("http://127.0.0.1:9/track.mp3", "Track", "", null, null, null,
                AudioItem.TrackType.REMOTE);
        assertEquals("com.zalnevio.psms.medanmp3.SetRingtoneService.ERROR", set(notDownloaded, RingtoneManager.TYPE_RINGTONE));
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }
}
