/*
 * Playlist screen for one audio list: it builds or loads the playlist, binds AudioService for
 * playback and AudioCacheService for download state, and mirrors service state in the seek bar,
 * time labels, play/pause buttons and shuffle/repeat indicators. Commands go to the services as
 * started intents, and state comes back through registered broadcast receivers and direct calls on
 * the bound service. Shuffle and repeat modes live in shared preferences and are copied into both
 * the screen's and the service's playlist. Ringtone, notification and alarm requests pass
 * write-settings and storage permission checks before SetRingtoneService is started.
 */
package com.zalnevio.psms.medanmp3;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Handles clicks on the control buttons itself and receives row taps and row context menus from
 * PlaylistAdapter through the two callback interfaces.
 */
public class Audio253236 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    private static boolean sFirstLaunch = true;
    /**
     * Shared by all instances; isParentReachable asks it whether Up navigation is offered from
     * this screen.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();
    /**
     * -1 means the label has not been looked up yet; onCreate fills it once with the application
     * label resource, used as fallback share text.
     */
    private int appLabelId = -1;
    /**
     * Sound request (1 ringtone, 2 notification, 3 alarm) and playlist index waiting on a
     * permission answer; -1 in both fields means nothing is pending, and every exit path resets
     * both.
     */
    private int pendingSaveType = -1;
    private int pendingSaveIndex = -1;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * Reused by showToast so a new message replaces the text of the current toast instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting colour for the play, pause, prev and next icons and the time and title text, until
     * applyThemeColor replaces it from the toolbar theme.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    /**
     * Dimmer colour used for the shuffle and repeat indicators when their mode is off;
     * applyThemeColor derives it from the text colour.
     */
    private int tintColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Text last put in the track title line; kept even when the view is missing so it can be saved
     * and restored across recreation.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * True from a successful bindService in onStart until onStop unbinds or the connection drops.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * At most one sync runs at a time: syncCache cancels the previous task before starting
     * another, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's scroll view, saved so a recreated dialog scrolls
     * back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * This field and the five after it hold what the track info dialog (id 2) displays;
     * showTrackInfo fills them and onSaveInstanceState stores them.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up; null once a result
     * arrives, the fetch fails or the user cancels.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's uri by isNewStatus; a live stream whose uri equals this value skips
     * the metadata fetch and gets the empty result.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track list is expanded by the playlist manager; it decides whether the playlist
     * is loaded from and saved to the JSON file and whether the refresh action exists.
     */
    private boolean playlistIsExpandable;
    /**
     * True only on a fresh start. The first time both a playlist and the bound service are
     * present, track 0 may start playing, and the flag is then cleared.
     */
    private boolean needsInitialLoad;
    /**
     * Set when the activity returns a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose expanded action view serves as the loading indicator; null when the
     * refresh action has been removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the options menu existed, so onCreateOptionsMenu
     * can show it once the refresh item is found.
     */
    private boolean progressPending;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; saved so the dialog contents are refilled after
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist object; it may be replaced by the service's instance when both stand
     * for the same playlist, after which both share current index and state.
     */
    private Playlist activityPlaylist;
    private CacheSession cacheHandle;
    /**
     * serviceBound tracks an established connection and bindRequested a bindService call not yet
     * undone, so onStart does not bind twice while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These five flags gate the ringtone, notification, alarm and share context entries and the
     * toolbar share action; all start enabled.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Flipped on each blink tick so the current time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    private TextView trackTitleView;
    /**
     * Created together with the activity, on its thread, and used to post dialog work from task
     * callbacks onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; stays -1 if no display was returned.
     */
    private int lastRotation = -1;

    /**
     * Receives the AudioService instance and reconciles the service's playlist with this screen's
     * before refreshing the controls and indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast assumes the service's onBind returns a ServiceBinder whose serviceRef
            // points at the AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Position and duration can be read from the service now, so the seek bar and times
            // are filled in at once.
            updateSeekBar();

            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                // Stop blinking while paused
                if (blinker != null)
                    blinker.start();
            }

            // Check this activity's playlist
            if (activityPlaylist != null && audioService != null) {
                // When the service already holds the same playlist, its instance replaces this
                // screen's so both share current index and state, and the adapter switches to it.
                // A different playlist in the service is left as it is.
                Playlist playlist = audioService.getPlaylist();
                // An empty service playlist counts as none, so this screen's playlist is installed
                // in the service instead.
                if (playlist != null && playlist.size() != 0) {
                    // The audio service has a playlist.
                    // Compare the audio service's playlist with this activity's playlist.
                    if (activityPlaylist.isSamePlaylist(playlist)) {
                        // Use the audio service's copy of the same playlist.
                        activityPlaylist = playlist;
                        // reset trackIndex
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is missing until refreshPlaylistView first runs; that method
                        // later builds it from activityPlaylist, which by then is the service's
                        // instance.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlist);
                    }
                }
                else {
                    // The audio service has no playlist.
                    audioService.setPlaylist(activityPlaylist);
                    // reset trackIndex
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Runs only after a fresh start. Track 0 plays when the service is stopped, or
                // paused on another playlist; the flag is cleared either way so later reconnects
                // do not restart playback.
                if (needsInitialLoad) {
                    // Start playing immediately
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylistPlaying()))
                        playTrack(0);
                    needsInitialLoad = false;
                }
            }

            // Compare activity modes with service modes
            updateShuffleIndicator(getShuffleMode());
            // Both indicators follow the modes stored in preferences rather than the service
            // playlist's own modes.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here; audioService keeps its last value until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Taken from the binder in the same way as the player service.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The cache service is pointed at this screen's cache file before the first sync reads
            // any entries.
            cacheService.switchCache("Audio253236_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Each BlinkHelper tick shows or hides the current time label, giving the blinking time
     * display.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {

        @Override
        public final void run() {
            // Ticks do nothing until setCurrentTimeText has looked the label up.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the bar and current time once a second and reposts itself only while the service
     * reports isPlaying, so polling ends by itself after pause or stop.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no position is known: the bar is given -1,
                    // which ProgressBar clamps to its minimum, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekUpdater, 1000);
                }
            }
        }
    };

    /**
     * Negative positions are ignored; a tap on row n plays track n through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            // Start playing
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id of each entry encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share) and the item id carries the row position, which onContextItemSelected decodes. An
     * invalid position or a missing playlist adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (activityPlaylist != null && activityPlaylist.isValidIndex(position)) {
            AudioItem item = activityPlaylist.getItem(position);
            // A null item still gets the sound and share entries but no track info entry, and the
            // header falls back to the generic menu title.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only where isPhone reports a telephony-capable device.
            if (showRingtoneMenu && isPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationMenu)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmMenu)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareMenu)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio253236_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds share text by formatting listening_to with a name. The name is the title, or the uri
     * for an untitled track. A titled track also gets a bracketed artist, album and year list and
     * a trailing shareable uri. Example: title Song, artist A, no album, year 1999 and shareable
     * uri u give the name "Song (A, 1999) u".
     */
    private String trackDescription(AudioItem item) {

        // Stays empty for a null item or one with neither title nor uri; listening_to is still
        // formatted with it.
        String name = "";
        if (item != null) {

            // Get the title
            String title = item.title;

            // Set the name to the title if there is a title
            if (title != null && title.length() > 0)
                name = title;

            // Fallback to displaying the file location
            else if (item.uri != null && item.uri.length() > 0)
                name = item.uri;

            // Only a titled track gets the additional info
            if (title != null && title.length() > 0) {

                // Get the info
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // Check if we have the artist, album, and year available
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // If we have at least one, begin adding that info
                if (haveArtist || haveAlbum || haveYear) {

                    // Open the round bracket
                    name += " (";

                    // Artist, album, year
                    if (haveArtist) {
                        name += artist;
                        if (haveAlbum) {
                            name += ", ";
                            name += album;
                        }
                        if (haveYear) {
                            name += ", ";
                            name += year;
                        }
                    }

                    // Album, year
                    else if (haveAlbum) {
                        name += album;
                        if (haveYear) {
                            name += ", ";
                            name += year;
                        }
                    }

                    // Year
                    else if (haveYear) {
                        name += year;
                    }

                    // Close the round bracket
                    name += ")";
                }

                // Add the uri to the string as a separate item
                if (item.hasShareableUri()) {
                    // The uri is separated by a space only when text precedes it.
                    if (name.length() > 0)
                        name += " ";
                    name += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, name);
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE when it is not yet granted, first showing a rationale if the
     * system asks for one. The sound type is used as the request code, so
     * onRequestPermissionsResult knows which sound to set. With the permission already held,
     * setAsSound runs immediately.
     */
    private void saveWithPermission(final int type, final int index) {

        // Stored first so the rationale dialog and the later permission result can both find the
        // request.
        pendingSaveType = type;
        pendingSaveIndex = index;

        // Check runtime write external storage permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation to the user?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog wires this listener to both buttons, so the
                                // negative button and any unexpected value clear the pending
                                // request.
                                switch (which) {
                                default:
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingSaveType = -1;
                                    pendingSaveIndex = -1;
                                    break;
                                // pendingSaveType becomes the request code, routing the answer to
                                // the matching case in onRequestPermissionsResult.
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request the permission
                                    ActivityCompat.requestPermissions(Audio253236.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingSaveType);
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingSaveType = -1;
                                pendingSaveIndex = -1;
                            }
                        });
            }
            else {
                // Request the permission
                ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            }
        }
        else {
            // Do the task now
            switch (type) {
            // Types 1, 2 and 3 map to ringtone, notification and alarm; any other type sets
            // nothing but is still cleared below.
            case 1: setAsSound(pendingSaveIndex, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setAsSound(pendingSaveIndex, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setAsSound(pendingSaveIndex, RingtoneManager.TYPE_ALARM); break;
            }
            pendingSaveType = -1;
            pendingSaveIndex = -1;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The first entry of this resource array is the parent class name that Up navigation
        // starts.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 comes from the write-settings screen opened by
        // requestWriteSettingsPermission. The result code is ignored, and Settings.System.canWrite
        // is asked again instead.
        switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
                // With write access granted, the stored request continues at the storage
                // permission step; without it the request is dropped.
                if (pendingSaveType != -1 && pendingSaveIndex != -1)
                    saveWithPermission(pendingSaveType, pendingSaveIndex);
            }
            else {
                pendingSaveType = -1;
                pendingSaveIndex = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id. Play, pause and stop send intents to the service. Prev
     * and next command the service only while it plays this screen's playlist; otherwise they just
     * move the highlighted current track.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        // Get button ID
        int id = v.getId();

        if (id == R.id.play) {

            // Without a bound service the button has no effect.
            if (audioService == null)
                return;

            // Set the playlist
            audioService.setPlaylist(activityPlaylist);

            // reset trackIndex
            audioService.startPosition = 0;

            // Play the current track
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            // Plays the playlist's current index, or 0 with no playlist; the service was just
            // given this playlist, so the index refers to it.
            intent.putExtra("com.zalnevio.psms.medanmp3.extra.TRACK_INDEX",
                    activityPlaylist != null ? activityPlaylist.getCurrentIndex() : 0);
            intent.putExtra("com.zalnevio.psms.medanmp3.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
        }

        else if (id == R.id.pause) {

            if (audioService == null)
                return;

            // Pause the current track
            Intent intent = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());
            startService(intent);
        }

        else if (id == R.id.stop) {

            if (audioService == null)
                return;

            // Stop the current track
            Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
            startService(intent);
        }
        else if (id == R.id.prev) {
            // When another playlist is playing, only this list's current index moves and the rows
            // are redrawn; nothing plays.
            if (isCurrentPlaylistPlaying()) {
                // Skip to previous track
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else if (activityPlaylist != null) {
                activityPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                // Skip to next track
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else if (activityPlaylist != null) {
                activityPlaylist.next(Playlist.AddReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Anything other than SEQUENTIAL counts as shuffle on, so a click switches it to
            // SEQUENTIAL; SEQUENTIAL switches to SHUFFLE, each with a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast that names
            // the new mode.
            switch (repeatMode) {
            default:
                break;
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                break;
            }
        }
    }

    /**
     * Decodes a context menu choice: the group id selects the action and the item id is the row
     * position set in onCreateItemContextMenu. Known groups return true even when their guards
     * skip the work; unknown groups and an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Get the menu id
        int itemId = item.getItemId();

        // Get the menu group
        int contextId = item.getGroupId();
        if (itemId != -1) {

            switch (contextId) {

            default:
                return super.onContextItemSelected(item);

            case 1:
                // Without WRITE_SETTINGS access the user is first sent to the system settings
                // screen; saveWithPermission then handles storage access. Groups 2 and 3 follow
                // the same path for notification and alarm sounds.
                if (showRingtoneMenu) {
                    if (canWriteSettings())
                        saveWithPermission(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings())
                        saveWithPermission(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings())
                        saveWithPermission(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                }
                break;

            case 4:
                if (showShareMenu) {
                    // Stays null when the playlist or item is missing, so only an error toast is
                    // shown and no share sheet opens.
                    Intent intent = null;
                    if (activityPlaylist != null) {
                        // Get the selected item
                        AudioItem i = activityPlaylist.getItem(itemId);
                        if (i != null) {

                            // Get share text
                            String text = trackDescription(i);

                            // Use the default title
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppDefaults.getLabel(Audio253236.this, appLabelId));

                            // Send text
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Groups 14 and 15 both play the chosen row.
            case 14:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Stores the item and opens progress dialog 3; onPrepareDialog then starts the fetch
            // that suits the item's kind.
            case 6:
                if (activityPlaylist != null) {
                    // Get the item
                    AudioItem i = activityPlaylist.getItem(itemId);
                    if (i != null) {
                        i.trackType.isLiveStream();
                        pendingTrackInfoItem = i;
                        showDialog(3);
                    }
                }
                break;

            // Download with autoplay; live streams and items that are not downloadable are
            // skipped. Without a bound cache service the request is sent as an intent, which also
            // starts the service.
            case 11:
                if (activityPlaylist != null) {
                    AudioItem i = activityPlaylist.getItem(itemId);
                    if (i != null) {
                        if (i.isDownloadable() && !i.trackType.isLiveStream()) {
                            if (cacheService != null)
                                cacheService.download(i.uri, false, true);
                            else {
                                Intent download = new Intent("com.zalnevio.psms.medanmp3.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.zalnevio.psms.medanmp3.extra.FROM_URI", i.uri);
                                download.putExtra("com.zalnevio.psms.medanmp3.extra.AUTOPLAY", true);
                                startService(download);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

            // Same as group 11 but the download does not autoplay.
            case 12:
                if (activityPlaylist != null) {
                    AudioItem i = activityPlaylist.getItem(itemId);
                    if (i != null) {
                        if (i.isDownloadable() && !i.trackType.isLiveStream()) {
                            if (cacheService != null)
                                cacheService.download(i.uri, false, false);
                            else {
                                Intent download = new Intent("com.zalnevio.psms.medanmp3.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.zalnevio.psms.medanmp3.extra.FROM_URI", i.uri);
                                download.putExtra("com.zalnevio.psms.medanmp3.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; unlike download and delete there is no
            // intent route.
            case 13:
                if (activityPlaylist != null && cacheService != null) {
                    // Get the item
                    AudioItem i = activityPlaylist.getItem(itemId);
                    if (i != null)
                        cacheService.cancelDownload(i.uri);
                }
                break;

            // Deletes the cached copy directly, or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (activityPlaylist != null) {
                    AudioItem i = activityPlaylist.getItem(itemId);
                    if (i != null) {
                        if (cacheService != null)
                            cacheService.deleteItem(i.uri);
                        else {
                            Intent download = new Intent("com.zalnevio.psms.medanmp3.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.zalnevio.psms.medanmp3.extra.FROM_URI", i.uri);
                            startService(download);
                        }
                    }
                }
                break;

            // Pause applies only when the chosen row is the service's current track in this same
            // playlist; any other row is ignored.
            case 16:
                if (audioService != null && activityPlaylist != null) {

                    // Is this item currently playing?
                    boolean isCurrentItem = (activityPlaylist.isSamePlaylist(audioService.getPlaylist())
                            && activityPlaylist.isCurrentIndex(itemId));

                    if (isCurrentItem) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent i = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(i);
                    }
                }
                break;

            // Stop uses the same current-track guard as pause.
            case 17:
                if (audioService != null && activityPlaylist != null) {

                    // Is this item currently playing?
                    boolean isCurrentItem = (activityPlaylist.isSamePlaylist(audioService.getPlaylist())
                            && activityPlaylist.isCurrentIndex(itemId));

                    if (isCurrentItem) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent i = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(i);
                    }
                }
                break;

            // Rewinds the row: the playing track is seeked to 0 and its stored cache progress
            // reset. For another row only the cache progress is reset, which needs the cache
            // service. The list is redrawn when anything changed.
            case 18:
                if (audioService != null && activityPlaylist != null) {
                    boolean seek = false;

                    // Is this item currently playing?
                    boolean isCurrentItem = (activityPlaylist.isSamePlaylist(audioService.getPlaylist())
                            && activityPlaylist.isCurrentIndex(itemId));

                    if (isCurrentItem) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        seek = true;

                        if (cacheService != null)
                            cacheService.setProgress(activityPlaylist.getUri(itemId), 0);
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(activityPlaylist.getUri(itemId), 0);
                        seek = true;
                    }

                    if (seek) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the controls and list and restores dialog and menu state. It then gets the playlist
     * one of three ways: asks the playlist manager to load it (expandable lists), builds it from
     * resource arrays, or waits for a load already running. Loaded playlists arrive later through
     * PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio253236_activity_title);

        // Inflate the audio controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // NO_ID leaves the inflated root with the id given in its own layout instead of one taken
        // from the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                // Hide viewstub if it failed to inflate
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons switches their
        // visibility; the other buttons only need the click listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button;
        button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // audio_main must contain this list view; the next lines use it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1)
            appLabelId = AppDefaults.getLabelResId(this);

        // Set when a track info request was cut short by recreation. Together with
        // showingTrackInfo, it makes the load use a maximum age of 0 instead of one day.
        boolean needTrackInfo = false;

        // Restore saved activity attributes
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means the fetch was under way; the restored dialog 3 runs
            // onPrepareDialog, which restarts it.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                needTrackInfo = true;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because the offset is saved only while the info dialog is open.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restores the title line before any service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a fresh start may auto-play the first track; a recreated screen keeps whatever is
        // playing.
        needsInitialLoad = (savedInstanceState == null);
        // While the manager is already loading this screen's playlist, no new request is made; its
        // broadcast will deliver the result.
        if (!Audio253236_PlaylistManager.isLoading(this)) {
            // Expandability is derived from the track type and file arrays, overwriting any value
            // restored from the bundle.
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio253236_track_types, R.array.Audio253236_track_files);
            // Expandable lists are loaded from Audio253236_playlist.json by the playlist manager,
            // asynchronously, and get the refresh action.
            if (playlistIsExpandable) {
                // Allow user to refresh the playlist
                needRefreshAction = true;

                // Load the playlist
                // (or expand the saved playlist if it is more than one day old)
                loadPlaylist(showingTrackInfo || needTrackInfo ? 0 : AlarmManager.INTERVAL_DAY);
            }
            else {
                // Playlist is not expandable.
                // Create playlist from track settings.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses this same id for the playlists it builds.
                builder.id = "Audio253236/playlist_734242_417767_253236";
                builder = builder.fromResources(this,
                    R.array.Audio253236_track_files,
                    R.array.Audio253236_track_titles,
                    R.array.Audio253236_track_descriptions,
                    R.array.Audio253236_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Modes come from stored preferences so a rebuilt playlist keeps the user's
                // choices.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                activityPlaylist = builder.build();
                // A built playlist is shown at once; no broadcast is awaited on this path.
                refreshPlaylistView();
            }
        }
        else {
            // The playlist manager is loading the playlist.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio253236_track_types, R.array.Audio253236_track_files);
                // On a fresh start the refresh action follows expandability; after recreation the
                // restored flag stands.
                needRefreshAction = playlistIsExpandable;
            }

            // Progress is shown only while the manager is expanding; showProgress defers it if the
            // menu is not built yet.
            if (Audio253236_PlaylistManager.isExpanding(this)){
                // Show progress
                showProgress();
            }
        }

        // Route the hardware media volume control keys to this app
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach the banner ad to its layout
        AdBannerHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get the rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // lastRotation stays -1 when the window manager returns no display.
        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes applyThemeColor read the text colour from the toolbar theme; onPostCreate later
        // applies colours again through onToolbarSwatchReady.
        applyThemeColor(-1);
    }

    /**
     * Dialog 3 is the indeterminate progress shown while track info loads. Dialog 2 is the info
     * view, whose contents onPrepareDialog fills. Both are managed dialogs, so they are reshown
     * after a configuration change.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    // Cancelling stops the fetch and forgets the item, so no info dialog follows
                    // and recreation will not restart the request.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        // removeDialog discards the managed dialog, so the next showDialog(3)
                        // builds it afresh through onCreateDialog.
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;

        case 2:
            // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the views
            // inside the dialog.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // Clearing the flag keeps the info dialog from being refilled and restored
                    // after recreation.
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            })
            .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Puts the share item in the toolbar when showShareAction is set, or removes it. Keeps the
     * refresh item only when needRefreshAction holds. Shows a progress request saved earlier now
     * that the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else{
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showProgress();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The AndromoActivity overload returns true, so the menu is shown.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels the track info fetch so its callback cannot open dialogs on a destroyed screen, then
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop retrieving track information.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Clear object reference to prevent memory leak
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {

        // The scroll position is saved before the list is rebuilt; expandPlaylist then shows
        // progress until the manager replies.
        case R.id.refresh:
            // Save the current position
            savePosition();

            // Get the updated playlist
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;

        // This screen has no jump to the current track; it only shows the no_current_track
        // message.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.share:
            {
                // Get share text
                String text = "";

                // A prepared service wins, even if it plays another playlist; otherwise this
                // screen's current track is described; with neither, the app name is used.
                if (audioService != null && audioService.isPrepared()) {

                    // Get the track title
                    String nowPlayingText = audioService.getNowPlayingText();

                    // Use the title of the track
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlayingText);

                    AudioItem i = audioService.getCurrentItem();
                    // A shareable uri is appended after the title, separated by a space.
                    if (i != null && i.hasShareableUri()) {
                        if (text.length() > 0)
                            text += " ";
                        text += i.uri;
                    }
                }
                else if (activityPlaylist != null && activityPlaylist.getCurrentIndex() != -1) {
                    AudioItem i = activityPlaylist.getCurrentItem();
                    text = trackDescription(i);
                }

                // Use the default title
                if (text.length() == 0) {
                    // The fallback names the app through the label resource looked up in onCreate.
                    text = getString(R.string.listening_to, AppDefaults.getLabel(Audio253236.this, appLabelId));
                }

                // Send text
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
            }
            break;

        // The shuffle items change the mode without a toast; handled stays false, so the
        // superclass also receives the item.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
            // Repeat items count as handled only when a playlist exists; otherwise they fall
            // through to the superclass.
            if (activityPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (activityPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (activityPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.stop:

            if (audioService != null) {

                // Stop the current track
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            // Counted as handled even without a bound service.
            handled = true;
            break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        // Every time the screen leaves the foreground, the list position and playlist state are
        // saved.
        super.onPause();

        // Save the current position
        savePosition();

        // onRetainCustomNonConfigurationInstance runs after onPause, so during a configuration
        // change the flag is set again after this reset.
        retainingInstance = false;
    }

    /**
     * Fills managed dialogs each time they are shown. For 2 it copies the info fields into the
     * layout; for 3 it starts the fetch suited to the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            // Skipped unless the dialog was opened through showTrackInfo or restored with the flag
            // set, leaving earlier contents in place.
            if (showingTrackInfo && trackInfoView != null) {

                // Set the title
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (infoTitle != null && infoTitle.length() > 0)
                        titleText.setText(infoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }

                // Set the artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown only for a non-empty value
                // and hidden otherwise; album, year, stream data and description repeat this
                // pattern.
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // Set the album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                // Set the year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                // Set the shoutcast metadata
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                // Set the description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {

                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionText != null) {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling right away would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
            break;

        case 3:
            // Dialog 3 is prepared again after recreation, so the fetch restarts for the item
            // restored from the bundle.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // A live stream whose uri is null or equals lastBadHtml gets the empty metadata
                // result straight away instead of a new fetch.
                if (item.trackType.isLiveStream()) {
                    // Use the stream metadata for a live stream
                    if (isNewStatus(item.uri)) {
                        pendingTrackInfoItem = item;
                        Audio253236StreamMetadataCallback callback = new Audio253236StreamMetadataCallback(this, item);
                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        // Kept so that cancelling the dialog or destroying the screen can cancel
                        // the running task.
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = item;
                    Audio253236TrackInfoCallback callback = new Audio253236TrackInfoCallback(this, item);

                    // Bundled files are opened from assets, prefixed with the playlist folder when
                    // one is set; for example folder music and uri a.mp3 open music/a.mp3.
                    if (item.isAsset()) {
                        // Local file, therefore just run the extractor
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            final AssetManager assetManager = this.getAssets();
                            String uri = item.uri;
                            String folder = activityPlaylist.folder;
                            if (folder != null && !"".equals(folder))
                                uri = folder + "/" + uri;
                            AssetFileDescriptor fileDescriptor = assetManager.openFd(uri);
                            task.execute(new AssetFileDescriptor[]{fileDescriptor});
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            // If the asset cannot be opened, the request is dropped and a refresh
                            // task is posted in place of a result.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio253236DialogRefreshTask(this, item));
                            }
                        }
                    }
                    else {
                        // Remote file
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        // Other tracks are looked up by uri in a background task that reports to
                        // the same callback.
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // No information available.
                if (handler != null) {
                    // With no pending item there is nothing to fetch; the error task is posted, so
                    // it runs after this preparation returns.
                    handler.post(new Audio253236TrackInfoErrorTask(this));
                }
            }
            break;
        }
    }

    /**
     * Each time the menu opens, ticks the submenu entries that match the stored shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check shuffle mode
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }

        // Check repeat mode
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                default:
                    id = R.id.repeat_mode_off;
                    break;
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types passed by saveWithPermission; a denial just
     * drops the request, and the pending fields are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingSaveIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingSaveIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingSaveIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingSaveType = -1;
        pendingSaveIndex = -1;
    }

    /**
     * On return to the screen, only expandable playlists are checked again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Playlist may have been updated
        if (playlistIsExpandable) {

            AdBannerHelper.refresh();

            // The manager's last recorded status decides: EXPANDED reruns the expansion, SAVED
            // reloads the file with a one-day limit, and any other status leaves the list as is.
            PlaylistStatus status = Audio253236_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist, expanding it if it is one day old
                loadPlaylist(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Nothing extra is retained; only the flag is set.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // The activity is being re-created because of a configuration change.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what is needed to reopen the info dialog, restart a pending track info fetch and
     * restore the menu and title state; onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // Save the pending item so the track info
        // request can be restored when the activity is recreated.
        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // Bundle any track info dialog items
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the info dialog is open; otherwise onCreate
        // falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {

            // Remember track info scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);

        // Start progress when all actions are ready
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);

        // Remember menu state
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        // Remember status
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers; onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Set player type
        playerType = PodcastPreferences.getPlayerMode(this);

        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            // Set before binding so another onStart before the connection arrives does not bind a
            // second time.
            bindRequested = true;
            Intent i = new Intent("com.zalnevio.psms.medanmp3.audio.action.START", null,
                    this, AudioService.class);
            i.putExtra("com.zalnevio.psms.medanmp3.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service
        if (!cacheBound)
            cacheBound = bindService(new Intent("com.zalnevio.psms.medanmp3.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register for AudioService broadcasts.
        if (audioReceiver == null) {
            // Playback broadcasts; AudioServiceReceiver reacts only while the service plays this
            // screen's playlist.
            IntentFilter filter = new IntentFilter("com.zalnevio.psms.medanmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.zalnevio.psms.medanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalnevio.psms.medanmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalnevio.psms.medanmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalnevio.psms.medanmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }

        // Register for SetRingtoneService broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalnevio.psms.medanmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalnevio.psms.medanmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        // Register for playlist manager broadcasts.
        if (playlistReceiver == null) {
            // The playlist manager's load, save, expand and error results drive list updates in
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.zalnevio.psms.medanmp3.Audio253236.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalnevio.psms.medanmp3.Audio253236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalnevio.psms.medanmp3.Audio253236.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalnevio.psms.medanmp3.Audio253236.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalnevio.psms.medanmp3.Audio253236.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Refreshes the controls if the service is already bound; otherwise onServiceConnected
        // does it when the connection arrives.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * releases the bindings and receivers from onStart, and hides progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Audio253236_PlaylistManager.isSaving(this))
            savePlaylist();

        // If task is running, stop it
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the AudioService
        if (bindRequested) {
            // Unbinding also runs when the connection never arrived, since bindRequested marks any
            // bind still outstanding.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unbind from the AudioCacheService
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister from AudioService broadcasts
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister from SetRingtoneService broadcasts
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister from playlist manager broadcasts.
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached title view makes the next seek bar update set the title from the
        // service again.
        trackTitleView = null;

        // Seekbar not updated anymore
        seekBar = null;

        // Remove progress indicator
        hideProgress();
    }

    /**
     * An outerColor of -1 leaves the control bar background unchanged; innerColor is passed on to
     * applyThemeColor as the text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int outerColor, int innerColor) {

        // Change toolbar colors
        if (outerColor != -1) {
            toolbarColor = outerColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(innerColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A null uri is never new, so its live stream gets the empty result without a fetch.
     */
    private boolean isNewStatus(final String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50; onActivityResult resumes the request once access is granted.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int index) {

        pendingSaveType = ringtoneType;
        pendingSaveIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // The negative button shares this listener through showConfirmDialog and, like
                    // any other value, clears the request.
                    switch (which) {
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingSaveType = -1;
                        pendingSaveIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Ask the user to allow writing settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zalnevio.psms.medanmp3"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingSaveType = -1;
                    pendingSaveIndex = -1;
                }
            });
    }

    /**
     * Reads the stored mode name, defaulting to OFF. valueOf returns a constant or throws, so the
     * fallback below runs only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getSharedPreferences("com.zalnevio.psms.medanmp3.AudioActivity",
                Context.MODE_PRIVATE);

        // Read repeat mode
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            // Fallback to a default value
            if (activityPlaylist != null) {
                // Use object from the activity
                repeatMode = activityPlaylist.repeatMode;
            }
            else if (audioService != null) {
                // Use object from the service
                repeatMode = audioService.getRepeatMode();
            }
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getSharedPreferences("com.zalnevio.psms.medanmp3.AudioActivity",
                Context.MODE_PRIVATE);

        // Read shuffle mode
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            // Fallback to a default value
            if (activityPlaylist != null) {
                // Use object from the activity
                shuffleMode = activityPlaylist.shuffleMode;
            }
            else if (audioService != null) {
                // Use object from the service
                shuffleMode = audioService.getShuffleMode();
            }
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * The text colour comes from the toolbar theme when swatchColor is -1, and from swatchColor
     * otherwise. tintColor is a dimmed variant from getInactiveColor, used for the shuffle and
     * repeat indicators. Both colours are then applied to the control views.
     */
    private void applyThemeColor(int swatchColor) {

        // Change toolbar colors
        if (swatchColor == -1) {
            int themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            // A resource id of 0 means the attribute is not set, so the previous text colour
            // stays.
            if (themeId != 0) {
                toolbarTextColor = ThemeAttributes.getTextColor(ThemeAttributes.obtainTheme(this, themeId));
            }
        }
        else
            toolbarTextColor = swatchColor;
        // tintColor equals the text colour and stays so when the toolbar theme is missing.
        tintColor = toolbarTextColor;

        // Apply toolbar colors
        int themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeAttributes.getInactiveColor(ThemeAttributes.obtainTheme(this, themeId), toolbarTextColor);
        }
        ImageView image;

        image = (ImageView)findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView)findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(toolbarTextColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(toolbarTextColor);

        image = (ImageView)findViewById(R.id.prev);
        if (image != null)
            image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView)findViewById(R.id.next);
        if (image != null)
            image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null)
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null)
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(toolbarTextColor);
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules the device out.
     */
    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Applies the mode to both playlists, updates the indicator, stores the mode under
     * PLAYLIST_MODE, and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        // Set shuffle mode in Activity
        if (activityPlaylist != null) {
            activityPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                activityPlaylist.shuffle();
        }

        // Set shuffle mode in Audio Service
        Playlist playlist = null;
        if (audioService != null)
            playlist = audioService.getPlaylist();
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is reshuffled only when there is no activity playlist or
                // its order differs from the activity playlist, which was shuffled just above.
                if (activityPlaylist == null || !playlist.hasSameOrder(activityPlaylist))
                    playlist.shuffle();
            }
        }

        // Update shuffle mode indicator
        updateShuffleIndicator(shuffleMode);

        // Make new shuffle mode stick
        SharedPreferences preferences = getSharedPreferences("com.zalnevio.psms.medanmp3.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }

        // Let the user know
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the mode on the service and on the activity playlist, updates the indicator, stores it
     * under REPEAT_MODE, and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // Set repeat mode in Audio Service
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        // Set repeat mode in Activity
        if (activityPlaylist != null)
            activityPlaylist.repeatMode = repeatMode;

        // Update repeat mode indicator
        updateRepeatIndicator(repeatMode);

        // Make new repeat mode stick
        SharedPreferences preferences = getSharedPreferences("com.zalnevio.psms.medanmp3.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Let the user know
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SEQUENTIAL resets the shuffle icon and dims it with tintColor; SHUFFLE keeps the current
     * icon and gives it the full text colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        // Change drawable and set color
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            Drawable shuffleDrawable;
            switch (shuffleMode) {
            default:
            case SEQUENTIAL:
                shuffleDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                button.setImageDrawable(shuffleDrawable);
                button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; only OFF is
     * dimmed with tintColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        // Change drawable and set color
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            Drawable repeatDrawable;
            switch (repeatMode) {
            default:
            case OFF:
                repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                indicator.setImageDrawable(repeatDrawable);
                indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                indicator.setImageDrawable(repeatDrawable);
                indicator.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                indicator.setImageDrawable(repeatDrawable);
                int primaryColor = ThemeAttributes.getColor(this, R.attr.colorPrimary);
                indicator.setColorFilter(primaryColor);
                indicator.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Views are looked up on first use and cached; if a view is missing, the call does nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches the saved
     * instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Marks the index current in the activity playlist. It plays only when the adapter has an item
     * there and the service is bound; the service then gets this playlist and the index as
     * TRACK_INDEX.
     */
    private void playTrack(int index) {
        if (activityPlaylist != null) {
            // Set this as the current track
            activityPlaylist.setCurrentIndex(index);
        }

        // Get the track
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, so the list must already be attached; a null item means
        // no play request, although the current index above has already changed.
        AudioItem item = (adapter == null ? null : adapter.getItem(index));
        if (item != null) {
            // Start playing
            if (audioService != null) {
                audioService.setPlaylist(activityPlaylist);

                // reset trackIndex
                audioService.startPosition = 0;

                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.zalnevio.psms.medanmp3.extra.TRACK_INDEX", index);
                startService(intent);

                // Cleared so the next seek bar update takes the new track's title from the
                // service.
                trackTitleView = null;

                // Bind the AudioService so we get notifications
                if (!serviceBound) {
                    // When not yet connected, binding with the play intent lets onServiceConnected
                    // bring the controls up to date.
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    // Update activity view
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Hands the playlist manager a playlist that carries only this screen's id, expand mode and
     * modes, plus the resource arrays to expand from. The manager saves the result to
     * Audio253236_playlist.json. Progress shows until PLAYLIST_EXPANDED or an ERROR with
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalnevio.psms.medanmp3.Audio253236.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio253236_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio253236.this);
        builder.id = "Audio253236/playlist_734242_417767_253236";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Playlist playlist = builder.build();

        // The playlist travels through the manager's static holder rather than the intent; the
        // receivers read results back through getCurrentPlaylist.
        Audio253236_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio253236_track_files);
        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio253236_track_titles);
        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio253236_track_descriptions);
        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio253236_track_types);
        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME", "Audio253236_playlist.json");
        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showProgress();
    }

    /**
     * Asks the manager to load the saved JSON; maxAge is the allowed age in milliseconds, so
     * AlarmManager.INTERVAL_DAY allows one day.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.zalnevio.psms.medanmp3.Audio253236.PlaylistManager.action.LOAD",
            null, this, Audio253236_PlaylistManager.class);
        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME", "Audio253236_playlist.json");
        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Attaches an adapter on the first call and otherwise swaps its playlist, then scrolls to the
     * saved list position. On a fresh start it may begin playing track 0 if the service is already
     * bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, activityPlaylist, R.layout.audio_list_row_audio253236));
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(activityPlaylist);
            }

            // Jump to saved position
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // 0 when no position has been saved yet.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    // Scroll to the saved position
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Start playing immediately
            if (needsInitialLoad && activityPlaylist != null && audioService != null) {
                boolean isCurrentPlaylist = activityPlaylist.isSamePlaylist(audioService.getPlaylist());
                // Same start rule as in onServiceConnected; whichever runs first with both
                // playlist and service present clears needsInitialLoad.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrack(0);
                needsInitialLoad = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's player state and
     * current index, in this activity's private preferences.
     */
    private void savePosition() {
        if (layoutManager != null) {

            // Get the current position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            // Store the current visible view
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {

                    // Remember item index
                    editor.putInt("listIndex", listIndex);

                    // Save playlist state
                    if (activityPlaylist != null) {
                        // The player state is stored by its enum name.
                        editor.putString("playerState", activityPlaylist.playerState.name());
                        editor.putInt("currentTrack", activityPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when this screen's playlist is the one loaded in the service, whether or not it is
     * playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null &&
                activityPlaylist != null &&
                activityPlaylist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Needs mounted external storage and a valid item; live streams are refused, and a ringtone
     * also needs a telephony-capable device. The work is done by SetRingtoneService, whose result
     * broadcasts reach SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            // External storage is available
            if (activityPlaylist != null) {
                // Get the item
                AudioItem item = (activityPlaylist.isValidIndex(index) ? activityPlaylist.getItem(index) : null);
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // A live stream cannot be used as a sound
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    // Set the sound
                    else if ((isPhone() || type != RingtoneManager.TYPE_RINGTONE)) {
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zalnevio.psms.medanmp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zalnevio.psms.medanmp3.SetRingtoneService.AUDIO_FOLDER", activityPlaylist.folder);
                        intent.putExtra("com.zalnevio.psms.medanmp3.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used here; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        }
        return name;
    }

    /**
     * Below VERSION_CODES.M, writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * When the refresh item exists, its action view is expanded as the progress display; otherwise
     * the request waits in progressPending for onCreateOptionsMenu.
     */
    private void showProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    private void hideProgress() {
        // progressPending is cleared even without the item, so a request that was never shown is
        // not replayed later.
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

    /**
     * Looks the seek bar up again. When the service is on this playlist it is enabled, and max,
     * position, times and title come from the service, with the once-a-second updater started
     * while playing. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // Before the service has prepared a track, only the progress is reset; max, times
                // and title keep their previous values.
                if (audioService.isPrepared()) {
                    // Set total time
                    seekBar.setMax(audioService.getDuration());

                    // Set title
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    // Set current time
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Set total time
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 in the total label.
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    // Update seekbar at regular intervals
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);
                // A new listener is set on each call. Only user drags seek, and only while this
                // playlist is current; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Update play and pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }

    /**
     * Publishes the activity playlist through the manager's static holder, then asks the manager
     * to write Audio253236_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalnevio.psms.medanmp3.Audio253236.PlaylistManager.action.SAVE",
                null, this, Audio253236_PlaylistManager.class);
        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME", "Audio253236_playlist.json");

        Audio253236_PlaylistManager.setCurrentPlaylist(activityPlaylist);

        startService(intent);
    }

    // Hands the given playlist to the audio service, carrying over the current track and player state
    private void syncServicePlaylist(Playlist playlist) {
        // When the service's playlist is a different object from activityPlaylist but the same
        // playlist, the given playlist takes over the service's current track. The track is found
        // by position if the item there is still the current item, else by item and then by uri.
        // Example: service index 3 holds Y but X is playing, and X sits at 5 in the new list, so
        // index 5 becomes current. A service playlist for another playlist leaves everything
        // unchanged.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.matches(activityPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist))
                        return;
                    // -1 means the service playlist has no current index, which forces the item
                    // lookup.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1)
                                index = playlist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                // Reached unless the early return fired, so the player state is copied even when
                // the two objects already match.
                playlist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reports a track info result: clears the pending request, then on the handler's thread closes
     * the progress dialog, fills the info fields and opens dialog 2. Metadata other than the empty
     * result adds the song title and a stream status block. Artist, album and year are set empty
     * in both cases.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // The empty result is recognised by identity with TrackMetadata.empty().
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String nl = System.getProperty("line.separator");

                        // Song info
                        if (metadata.getSongTitle().length() > 0)
                            infoTitle = item.title + nl + nl + metadata.getSongTitle();
                        else
                            infoTitle = item.title;

                        // Shoutcast info
                        StringBuilder scb = new StringBuilder();
                        // Any non-zero status is reported as online.
                        if (metadata.status != 0) {
                            scb.append(getString(R.string.metadata_status_online));
                        }
                        else {
                            scb.append(getString(R.string.metadata_status_offline));
                        }

                        // Current listeners
                        scb.append(nl);
                        // Current and unique listener counts share one line; each further figure
                        // gets its own line.
                        scb.append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners)));

                        // Peak listeners
                        scb.append(nl);
                        scb.append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners)));

                        // Max listeners
                        scb.append(nl);
                        scb.append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners)));

                        // Bitrate
                        scb.append(nl);
                        scb.append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate)));

                        infoShoutcast = scb.toString();
                    }
                    else {
                        // No information available
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Display the track info
                    showDialog(2);

                    isNewStatus(item.uri);
                }
            });
        }
    }

    // Brings the cache states of the rows in line with the player
    private void syncCache() {
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        // The task reads the activity's fields directly, so it needs the reference before execute.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Null or empty text shows nothing; one Toast is reused so a quick change replaces the text.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Both buttons report to positiveListener, which tells them apart by its which argument;
     * cancelling the dialog goes to cancelListener.
     */
    private void showConfirmDialog(String text,
                DialogInterface.OnClickListener positiveListener,
                DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(text)
        .setPositiveButton(android.R.string.ok, positiveListener)
        .setNegativeButton(android.R.string.cancel, positiveListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Pause shows only while the service plays this screen's playlist; in every other case play
     * shows.
     */
    private final void updatePlayPauseButtons(boolean isPlaying) {

        boolean isPlayingCurrentPlaylist = (isPlaying && isCurrentPlaylistPlaying());

        // Set play button visibility
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingCurrentPlaylist) // Currently playing: hide play button
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // Set pause button visibility
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) // Currently playing: show pause button
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Recognises the ringtone service's success and error broadcasts and takes no action on
     * either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Check the broadcast
            String action = intent.getAction();

            if ("com.zalnevio.psms.medanmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.zalnevio.psms.medanmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces activityPlaylist,
     * keeps the stored modes, is synced into the service and shown. PLAYLIST_NOT_LOADED starts an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Check the broadcast
            String action = intent.getAction();

            if ("com.zalnevio.psms.medanmp3.Audio253236.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before activityPlaylist is replaced: true when the service has no
                // playlist or holds the old version of this one.
                boolean isSamePlaylist = (audioService != null &&
                                          (audioService.getPlaylist() == null ||
                                          audioService.getPlaylist().isSamePlaylist(activityPlaylist)));
                // Read before the swap so the stored preferences override whatever modes the
                // loaded file carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio253236_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // Keep the activity's modes
                    activityPlaylist = playlist;
                    activityPlaylist.repeatMode = repeatMode;
                    activityPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(activityPlaylist);

                    // Update views
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save playlist with updated modified date
                    savePlaylist();

                    // The check made before the swap decides whether the service switches to the
                    // new instance; syncServicePlaylist may already have done so.
                    if (isSamePlaylist) {
                        // Use the newly-loaded playlist in the service
                        audioService.setPlaylist(activityPlaylist);

                        // reset trackIndex
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            // Stop blinking while paused
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.zalnevio.psms.medanmp3.Audio253236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Load new playlist
                expandPlaylist();
            }
            else if ("com.zalnevio.psms.medanmp3.Audio253236.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = (audioService != null &&
                                          (audioService.getPlaylist() == null ||
                                          audioService.getPlaylist().isSamePlaylist(activityPlaylist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio253236_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // Keep the activity's modes
                    activityPlaylist = playlist;
                    activityPlaylist.repeatMode = repeatMode;
                    activityPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(activityPlaylist);

                    // Update views
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isSamePlaylist) {
                        // Use the newly-expanded playlist in the service
                        audioService.setPlaylist(activityPlaylist);

                        // reset trackIndex
                        audioService.startPosition = 0;
                    }
                }

                // Stop progress
                hideProgress();
            }
            else if ("com.zalnevio.psms.medanmp3.Audio253236.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.zalnevio.psms.medanmp3.Audio253236.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING hides the progress; valueOf throws if the status string
                // names no PlaylistStatus.
                String statusString = intent.getStringExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the controls from playback broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Check the broadcast
            String action = intent.getAction();

            // Every broadcast is ignored while the service is unbound or plays a different
            // playlist.
            if (isCurrentPlaylistPlaying()) {
                if ("com.zalnevio.psms.medanmp3.broadcast.STATE_CHANGED".equals(action)) {

                    String stateString = intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.STATE");
                    intent.getIntExtra("com.zalnevio.psms.medanmp3.extra.PLAYER_TYPE", 0);

                    // The STATE extra must name an AudioService.PlayerState; valueOf throws on a
                    // null or unknown name.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

                    // Update the UI
                    switch (state) {
                    case Preparing:
                        // Update the track title
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // Show pause icon
                        updatePlayPauseButtons(true);

                        // Start blinking
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Start seeking at position 0
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets position and buttons and blanks the title unless it already
                    // shows the no-track text.
                    case Stopped:
                        // Reset the seekbar
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        // Show play icon
                        updatePlayPauseButtons(false);

                        // Start blinking
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Remove track title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        // Show the seekbar
                        updateSeekBar();

                        // Show pause icon
                        updatePlayPauseButtons(true);

                        // Start blinking
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Show play icon
                        updatePlayPauseButtons(false);

                        // Stop blinking
                        if (blinker != null)
                            blinker.start();
                        break;

                    default:
                        break;
                    }

                    // Refresh list contents
                    syncCache();
                    // The rows are redrawn right away, before the cache sync started above reports
                    // its own changes.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.zalnevio.psms.medanmp3.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position defaults to 0 when the extra is missing.
                        int seekPos = intent.getIntExtra("com.zalnevio.psms.medanmp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                }
                else if ("com.zalnevio.psms.medanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    // Update the track title
                    String text = intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.NOW_PLAYING_TEXT");
                    // Missing or empty text becomes the no-track string. Other text is blanked
                    // while the service is stopped, unless the title already shows the no-track
                    // string.
                    if (text != null && text.length() != 0) {

                        // Clear the status text while the service is stopped
                        if (audioService != null
                                && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                    else
                        text = getString(R.string.no_track);

                    setTrackTitle(text);
                }
                else if ("com.zalnevio.psms.medanmp3.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.zalnevio.psms.medanmp3.broadcast.ERROR".equals(action)) {
                    // Update the track title
                    String text = intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.ERROR_MESSAGE");
                    if (text != null)
                        setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Off the UI thread, reconciles cache entries with the device and the player. Complete entries
     * whose file is gone are marked incomplete, and queued items download when auto-download is
     * on. Stale PLAYING or STREAMING marks become STOPPED, and the now-playing item gets PLAYING,
     * STREAMING or PAUSED. It returns whether anything changed so onPostExecute can redraw the
     * list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio253236 activity;

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            // Fields are copied into locals once, so a swap on the UI thread does not change
            // objects partway through the loop.
            Playlist activityPlaylist = activity.activityPlaylist;
            AudioService audioService = activity.audioService;
            boolean playlistChanged = false;
            if (activityPlaylist != null && activity.cacheService != null) {
                boolean keepDownloads = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isSamePlaylist = activityPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // For another playlist, AudioItem.empty() is used as the current item, so no
                    // row is treated as now playing.
                    AudioItem nowPlayingItem = (isSamePlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty());
                    final int count = activityPlaylist.size();
                    // isCancelled is checked for each row, so a cancel from syncCache or onStop
                    // ends the loop early.
                    for (int i=0; i<count && !isCancelled(); ++i) {
                        // Get the current item
                        AudioItem item = activityPlaylist.getItem(i);
                        if (item != null) {
                            // Is this item in the cache?
                            String uri = item.uri;
                            // Rows are matched with isSameAs against the service's current item,
                            // not by index.
                            boolean isNowPlayingUri = item.isSameAs(nowPlayingItem);
                            if (activity.cacheService.hasItem(uri)) {
                                // Get the cached item
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // Check if this item is still on the device
                                if (cacheItem.complete) {
                                    // With caching disabled cacheFile is null, so every complete
                                    // entry counts as gone and is marked incomplete.
                                    File cacheFile = (keepDownloads && activity.cacheService != null &&
                                        uri != null && uri.length() > 0 ?
                                        new File(activity.cacheService.getPath(uri)) : null);
                                    boolean fileExists = (cacheFile != null && cacheFile.exists());
                                    if (!fileExists) {
                                        activity.cacheService.setComplete(uri, false);
                                        playlistChanged = true;
                                    }
                                }

                                // Update the cache item's status
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Auto-download applies only to entries in the QUEUED state.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream())
                                        activity.cacheService.download(item.uri, false, false);
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING ) {
                                    // An entry still marked playing or streaming that is no longer
                                    // the service's current item is set to STOPPED.
                                    if (!isSamePlaylist || !isNowPlayingUri) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }

                            // Update the playlist item's status
                            if (isSamePlaylist && isNowPlayingUri) {
                                // The current item's status is written on every pass, so
                                // playlistChanged is true whenever the service is playing or
                                // paused on this playlist.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        playlistChanged = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        playlistChanged = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound player service only the file-existence check runs.
                    final int count = activityPlaylist.size();
                    for (int i=0; i<count && !isCancelled(); ++i) {
                        // Get the current item
                        AudioItem item = activityPlaylist.getItem(i);
                        if (item != null) {
                            // Is this item in the cache?
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                // Get the cached item
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // Check if this item is still on the device
                                if (cacheItem.complete) {
                                    File cacheFile = (keepDownloads && activity.cacheService != null &&
                                        uri != null && uri.length() > 0 ?
                                        new File(activity.cacheService.getPath(uri)) : null);
                                    boolean fileExists = (cacheFile != null && cacheFile.exists());
                                    if (!fileExists) {
                                        activity.cacheService.setComplete(uri, false);
                                        playlistChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask passes Object to onPostExecute.
            return Boolean.valueOf(playlistChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object updatePlaylist)
        {
            Boolean result = (Boolean)updatePlaylist;
            // The list is redrawn only when the sync changed something and the task was not
            // cancelled.
            if (!isCancelled() && result) {
                // Refresh the list so item icons show the new status
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
