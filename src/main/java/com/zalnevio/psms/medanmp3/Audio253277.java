package com.zalnevio.psms.medanmp3;

import android.Manifest;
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
import android.graphics.PorterDuff.Mode;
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
import android.support.v7.app.AlertDialog;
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

import com.zalnevio.psms.medanmp3.AudioService.PlayerState;
import com.zalnevio.psms.medanmp3.CacheItem.CacheState;
import com.zalnevio.psms.medanmp3.Playlist.AddReason;
import com.zalnevio.psms.medanmp3.Playlist.ExpandMode;
import com.zalnevio.psms.medanmp3.Playlist.PlaylistBuilder;
import com.zalnevio.psms.medanmp3.Playlist.RepeatMode;
import com.zalnevio.psms.medanmp3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the footer buttons and as both the row click listener and
 * the context menu creator of the playlist adapter, which is why refreshList passes this three
 * times when it creates the PlaylistAdapter.
 */
public class Audio253277 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * Dialog id for the track info dialog; onCreateDialog inflates its view once and
     * onPrepareDialog fills it from the trackInfo fields each time showDialog is called with it.
     */
    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * Dialog id for the indeterminate progress dialog; preparing it in onPrepareDialog is what
     * starts the track info lookup for pendingTrackItem, and removeDialog in showTrackInfo
     * discards it so the next request builds a fresh one.
     */
    private static final int PROGRESS_DIALOG = 3;

    /**
     * Request codes for the storage permission flow; they are stored in pendingRequestCode, passed
     * to requestPermissions, and mapped back to ringtone, notification or alarm types in
     * requestStoragePermission and onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_STORAGE_TO_SET_RINGTONE = 1;

    private static final int PERMISSION_REQUEST_STORAGE_TO_SET_NOTIFICATION = 2;

    private static final int PERMISSION_REQUEST_STORAGE_TO_SET_ALARM = 3;

    /**
     * Playlist id suffix; it is combined into PLAYLIST_NAME_STRING, which every playlist built by
     * this activity gets as its id.
     */
    private final static String TAG_AUDIO_PLAYLIST_ID_STRING = "playlist_734242_417767_253277";

    /**
     * Evaluates to "Audio253277/playlist_734242_417767_253277"; both the resource-built playlist
     * in onCreate and the expansion template in expandPlaylist use it as their id.
     */
    private final static String PLAYLIST_NAME_STRING = String.format("Audio253277/%s", TAG_AUDIO_PLAYLIST_ID_STRING);

    private static boolean sFirstRun = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static NavigationHelper sParentChecker = new NavigationHelper();

    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of the
     * same toast rather than queueing another one.
     */
    private Toast toast = null;

    /**
     * Active tint for footer icons and text, starting as a mostly opaque white; applyToolbarColors
     * replaces it with the theme or swatch color and the indicators use it for an enabled shuffle
     * or repeat mode.
     */
    private int toolbarTextColor = 0xdfffffff;

    /**
     * Background color from the toolbar swatch, applied to the music controls layout in
     * onToolbarSwatchReady; it stays unset when the swatch reports -1.
     */
    private int toolbarColor;

    /**
     * Dimmed tint for the shuffle and repeat indicators when their mode is off; applyToolbarColors
     * derives it from the toolbar theme and the active color.
     */
    private int inactiveColor = 0xdfffffff;

    private boolean serviceBound = false;

    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind a second time while waiting, and onStop only unbinds when a bind was actually
     * requested.
     */
    private boolean bindRequested = false;

    /**
     * Flags that decide which context menu actions are offered and acted upon; the ringtone action
     * additionally needs telephony, and onContextItemSelected checks the same flags again before
     * acting.
     */
    private boolean showRingtoneAction = true;

    private boolean showNotificationAction = true;

    private boolean showAlarmAction = true;

    private boolean showShareAction = true;

    /**
     * When true, the share item is forced into the toolbar with its icon in onCreateOptionsMenu;
     * when false the item is removed from the menu.
     */
    private boolean showShareMenuItem = true;

    /**
     * Toggled on each blinker tick; the runnable shows the current time when this is true and
     * hides it otherwise, so the label alternates while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Holds bindService's return value from onStart, so a bind that failed is never unbound in
     * onStop; the connection callbacks then set it true on connect and false on disconnect.
     */
    private boolean cacheBound;

    /**
     * Decided in onCreate from the track type and file resource arrays, or restored from the saved
     * state; it gates loading through the playlist manager, saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * True only when onCreate ran without saved state; whichever of onServiceConnected and
     * refreshList first sees both a playlist and the service consumes it to start track 0, so a
     * configuration change never restarts playback.
     */
    private boolean initialLoad;

    private boolean retainingConfig;

    /**
     * Created with the activity on the UI thread; showTrackInfo and onPrepareDialog post to it so
     * dialog work runs on the UI thread even when a track info callback arrives from a background
     * task.
     */
    private final Handler handler = new Handler();

    /**
     * Resource id of the app label, resolved once in onCreate and used for the share text fallback
     * when no track text can be built.
     */
    int appLabelId = -1;

    /**
     * Request code waiting to be acted upon while the user is in the write-settings screen or the
     * permission prompt; -1 means nothing is pending, and every exit path of the flow resets it to
     * -1.
     */
    private int pendingRequestCode = -1;

    /**
     * Playlist row the pending ringtone, notification or alarm request applies to; kept here
     * because neither onActivityResult nor onRequestPermissionsResult carries the position back.
     */
    private int pendingTrackIndex = -1;

    private PlayerMode playerType = PlayerMode.STREAM;

    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Last text put in the track title view; saved and restored across configuration changes and
     * compared against the no_track placeholder to decide whether a stopped player clears the
     * title.
     */
    private String statusText;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The local playlist shown in the list; it is replaced when the manager delivers a loaded or
     * expanded playlist and may become the very object the service holds after onServiceConnected.
     */
    private Playlist playlist;

    /**
     * Item whose info is wanted; set before showDialog(PROGRESS_DIALOG) so onPrepareDialog can
     * start the lookup, cleared by showTrackInfo, and parceled into the saved state so a pending
     * lookup survives rotation.
     */
    AudioItem pendingTrackItem;

    /**
     * Running track info task; kept so cancelling the progress dialog or destroying the activity
     * can cancel it with interruption.
     */
    TrackInfoTask pendingTask;

    /**
     * URI compared by isNewBadHtml; a live stream whose URI equals this value skips the metadata
     * fetch in onPrepareDialog and shows its info straight away with empty metadata. Saved and
     * restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True while the track info dialog is open; the dialog's OK and cancel handlers clear it, and
     * onCreate uses it to pick a max age of 0 for the playlist load.
     */
    boolean showingTrackInfo;

    /**
     * Vertical scroll offset of the track info description; captured in onSaveInstanceState, reset
     * to 0 for new info, and reapplied by a posted scrollTo once the description is laid out.
     */
    int trackInfoScrollY;

    /**
     * These trackInfo fields are the text of the info dialog; showTrackInfo fills them,
     * onPrepareDialog shows each one only when non-empty, and all of them go through the saved
     * instance state.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Footer views are looked up lazily and cached; seekBar and trackTitleView are set to null in
     * onStop, and trackTitleView also in playTrackAt, so the next update looks them up again.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    /**
     * At most one sync task is kept; syncCache cancels the previous one before starting a new one,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Refresh item whose action view is expanded to show expansion progress; it is null when the
     * menu has not been created or the playlist is not expandable.
     */
    private MenuItem refreshMenuItem;

    private View trackInfoView;

    /**
     * Remembers that the refresh progress should be showing while the menu item does not exist
     * yet; onCreateOptionsMenu replays it, and it is saved with the instance state.
     */
    private boolean progressActive;

    /**
     * True only for expandable playlists; onCreateOptionsMenu keeps the refresh item when this is
     * set and removes it otherwise.
     */
    private boolean needRefreshAction;

    private CacheSession cacheSession;

    /**
     * Playback service taken from the binder on connect; null until then and again after
     * onDestroy, which is why almost every use is guarded.
     */
    private AudioService audioService;

    /**
     * Cache service taken from the binder on connect; the sync task, the context menu cache
     * actions and cachedFileExists all check it for null first.
     */
    private AudioCacheService audioCacheService;

    private int displayRotation = -1;

    /**
     * Runs on the UI thread once the playback service is bound; it reconciles the service's
     * playlist with the local one and brings the footer controls in line with the service's state.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // Note: This is running ON THE UI THREAD
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            // Set before updateSeekBar runs, because playTrackAt uses this flag to choose between
            // binding again and just refreshing the controls.
            Audio253277.this.serviceBound = true;
            // Update seek and text views ...
            updateSeekBar();
            // A service that is already paused makes the current time blink right away, the same
            // cue the Paused broadcast gives.
            if (audioService.getPlayerState() == PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Restore last playlist ...
            if (playlist != null && audioService != null) {
                // Three cases: the service has no playlist or an empty one, so it is given the
                // local one without autoplay; it holds the same playlist, so the local field
                // adopts the service's object; or it holds another playlist, which is left
                // untouched.
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Set service playlist to local playlist
                    audioService.setPlaylist(playlist);
                    // startPosition 0 and autoplay off mean handing over the playlist does not
                    // start or resume playback by itself.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopt the service playlist as the local playlist
                    playlist = servicePlaylist;
                    // After adopting, this screen and the service share one Playlist object, so
                    // index and mode changes made by either side are seen by both; the adapter is
                    // pointed at it for the same reason.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    // Update playlist items
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Request playback of the first track in the playlist ONLY if we
                // have just started ...
                if (initialLoad) {
                    // On a fresh launch track 0 is requested only if the service is stopped, or
                    // paused on some other playlist; a service already playing, or paused on this
                    // playlist, is left as it is.
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist())) {
                        playTrackAt(0);
                    }
                    // Cleared here so that refreshList does not request track 0 a second time when
                    // the playlist arrives later.
                    initialLoad = false;
                }
            }
            // Set playlist state indicators (shuffle/repeat)
            updateShuffleIndicator(getShuffleMode());
            // Indicators are refreshed from the stored modes because they now reflect the service
            // and playlist this connection brought in.
            updateRepeatIndicator(getRepeatMode());
        }

        // On an unexpected disconnect only the bound flag is cleared; playTrackAt will then bind
        // again before refreshing the controls.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Note: This is running ON THE UI THREAD
            Audio253277.this.serviceBound = false;
        }
    };

    /**
     * Runs on the UI thread when the cache service connects; syncCache is triggered here because
     * this is the first point where audioCacheService is non-null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // Note: This is running ON THE UI THREAD
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            Audio253277.this.cacheBound = true;
            // Points the cache service at this screen's own cache file before any sync, so the
            // cache states read and written are those of this playlist.
            audioCacheService.switchCache("Audio253277_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Note: This is running ON THE UI THREAD
            Audio253277.this.cacheBound = false;
            // A disconnect also drops the cache session along with the bound flag.
            cacheSession = null;
        }
    };

    /**
     * The runnable flips the current time label between visible and invisible on each tick; it is
     * started when the player pauses and stopped, with the label forced visible, when it prepares,
     * plays or stops.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped after the change, so the next tick does the opposite of this one.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time once per call and reposts itself every 1000 ms only
     * while the service reports playing, so the loop ends by itself once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int msec = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position, which is shown as 0:00.
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setCurrentTimeText(TimeFormatter.format(msec));
                    } else {
                        seekBar.setProgress(msec);
                        setCurrentTimeText("0:00");
                    }
                    // updateSeekBar and the Playing broadcast restart this loop, since it does not
                    // reschedule once the service stops playing.
                    if (audioService.isPlaying()) {
                        // Update layout every second while playing...
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Negative positions, such as a row that is no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The view is looked up on first use, and the null check keeps this safe when the controls
     * layout failed to inflate.
     */
    private void setCurrentTimeText(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    private void setTotalTimeText(String formattedTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }

    /**
     * Re-finds the seek bar on each call; it is enabled only when the service is bound and playing
     * this playlist, and its maximum is the track duration in milliseconds, which is the unit
     * progress and seekTo use.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Synchronize seek bar with current position
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set here only when the view is not yet cached; onStop and
                    // playTrackAt clear the cache, so the title is refreshed after those.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int msec = audioService.getCurrentPosition();
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setCurrentTimeText(TimeFormatter.format(msec));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // getDuration is read again for the total label; -1 means unknown and is shown
                    // as 0:00.
                    msec = audioService.getDuration();
                    if (msec != -1) {
                        setTotalTimeText(TimeFormatter.format(msec));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second progress loop only when playing; a paused service
                    // gets a single snapshot of its position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Set seek to beginning...
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one each time this runs.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // fromUser is false for the progress loop's own setProgress calls, so only
                        // drags by the user reach seekTo and no seek feedback loop arises.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Update UI to reflect service state
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // A service that is missing or on another playlist leaves the seek bar disabled so
                // the user cannot seek someone else's playback.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible; the service being busy with another playlist
     * counts as not playing here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying;
        // Example: the service plays another screen's playlist, isPlaying is true,
        // isPlayingPlaylist is false, so the play button stays visible.
        if (playing && !isPlayingPlaylist()) {
            playing = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Most UI paths and the playback receiver check this, so state from a service playing a
     * different playlist never changes this screen.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * statusText is stored even when the view is missing, so the text survives until the view
     * exists and is saved across configuration changes.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * From API 23 the system settings permission must be granted by the user on a system screen,
     * so it is checked at run time; earlier versions grant it at install and this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Remembers the request and row first, because the settings screen returns through
     * onActivityResult with code 50 and carries no row; refusing or cancelling the confirm dialog
     * clears both.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        final String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // The same listener serves both dialog buttons, so which tells them apart; only
                // the positive button opens the system screen.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the system settings screen show this app's entry
                        // directly.
                        intent.setData(Uri.parse("package:com.zalnevio.psms.medanmp3"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Only the three RingtoneManager types reach here from the request codes; anything else
     * throws, as there is no label for it.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid row, not a live
     * stream, telephony available for the ringtone type; each failure shows its own toast and only
     * a pass starts SetRingtoneService with the item, playlist folder and type.
     */
    private void setAsRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on devices without a phone;
                        // only the ringtone type is refused there.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service does the work; its RINGTONE_SET or ERROR broadcast comes
                            // back to SetRingtoneReceiver registered in onStart.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zalnevio.psms.medanmp3.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.zalnevio.psms.medanmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zalnevio.psms.medanmp3.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, then stores it;
     * getRepeatMode reads the stored value first, so the preference is what later reads return.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        // Set the service playlist mode ...
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        // Set current playlist mode...
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Set UI to reflect new mode ...
        updateRepeatIndicator(mode);
        // Save the new mode
        SharedPreferences prefs = getSharedPreferences("com.zalnevio.psms.medanmp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes the preference before returning, so the stored mode is already on
                // disk when the toast appears.
                editor.commit();
            }
        }
        // Show a toast message ONLY if one is provided
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF uses the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * active tint, and ALL_TRACKS the plain repeat icon in the active tint.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(toolbarTextColor, Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    view.setColorFilter(toolbarTextColor, Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The stored name wins, defaulting to OFF; valueOf returns a mode or throws for an unknown
     * name, so the playlist and service fallbacks run only when no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.zalnevio.psms.medanmp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Sets the mode on the local playlist and then on the service's playlist, refreshes the
     * indicator and stores the mode; turning shuffle off changes only the mode field, not the
     * order of tracks.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        // Set current playlist mode ...
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reorders the local playlist immediately.
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Set the service playlist mode ...
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is shuffled too when there is no local playlist or its order
            // now differs from the local one; when the orders match, for instance because both are
            // the same object, it is not shuffled a second time.
            if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        // Set UI to reflect new mode ...
        updateShuffleIndicator(mode);
        // Save the new mode
        SharedPreferences prefs = getSharedPreferences("com.zalnevio.psms.medanmp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Show a toast message ONLY if one is provided
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE only retints the existing drawable, while SEQUENTIAL also resets it to the shuffle
     * icon before dimming it.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(toolbarTextColor, Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same scheme as getRepeatMode under the PLAYLIST_MODE key, with SEQUENTIAL as the default
     * name.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.zalnevio.psms.medanmp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Expanding the refresh item's action view is how progress is shown; without the menu item,
     * progressActive records the request so onCreateOptionsMenu can replay it.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            // Remember to show it once the menu item exists
            progressActive = true;
        }
    }

    /**
     * progressActive is cleared in both cases so a later menu creation does not bring the progress
     * back.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Asks the playlist manager to read the saved JSON file, passing how old a saved playlist may
     * be; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
        Intent intent = new Intent("com.zalnevio.psms.medanmp3.Audio253277.PlaylistManager.action.LOAD", null, this, Audio253277_PlaylistManager.class);
        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME", "Audio253277_playlist.json");
        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Hands the manager an empty template with this activity's id, stored modes and class name,
     * plus the ids of the four resource arrays; the manager expands it, saves it to the JSON file,
     * and reports PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalnevio.psms.medanmp3.Audio253277.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio253277_PlaylistManager.class);
        PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
        playlistBuilder.id = PLAYLIST_NAME_STRING;
        playlistBuilder.expandMode = ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = getClass().getName();
        // The template is put in the manager's static slot before the intent is sent, so it is
        // already there when the service handles the EXPAND action.
        Audio253277_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio253277_track_files);
        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio253277_track_titles);
        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio253277_track_descriptions);
        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio253277_track_types);
        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME", "Audio253277_playlist.json");
        // Asking for a save after expanding means the next loadPlaylistWithMaxAge can find the
        // expanded result in the same JSON file.
        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * The manager saves whatever playlist is in its static slot, so the local playlist is placed
     * there first and then SAVE is sent with the same file name load uses.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalnevio.psms.medanmp3.Audio253277.PlaylistManager.action.SAVE", null, this, Audio253277_PlaylistManager.class);
        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME", "Audio253277_playlist.json");
        // A null local playlist is handed over as it is; the manager decides what saving it means.
        Audio253277_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the first
     * row savePreferences stored, 0 when none.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The three this arguments make this activity the adapter's context, row click
                // listener and context menu creator.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio253277));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scroll the recycler view to the saved position...
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // listIndex is the first fully visible row written by savePreferences; for example
                // 12 scrolls row 12 into view.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Initialize playlist when not during a configuration change
            if (initialLoad && playlist != null && audioService != null) {
                // Covers a playlist that arrives after the service connected; the rule is the one
                // onServiceConnected applies, and initialLoad is cleared so only one of them acts.
                boolean synced = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !synced)) {
                    playTrackAt(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * Called by track info callbacks, possibly off the UI thread; the pending task and item are
     * cleared at once, and the dialog work is posted to the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // removeDialog drops the progress dialog so the next request creates and prepares it
            // again, which is what starts the next lookup.
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(PROGRESS_DIALOG);
                    // Fill in the track info from the playlist item and its shoutcast metadata...
                    String nl = System.getProperty("line.separator");
                    // Metadata counts only when it is a real object rather than the shared empty
                    // instance returned by TrackMetadata.empty().
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        // Example: item title "Radio" and song title "Song" give "Radio", two line
                        // separators, then "Song"; an empty song title leaves just "Radio".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online; the listener counts and bitrate
                        // follow on separate lines.
                        trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info always starts scrolled to the top; only a restored dialog keeps its
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which copies the fields just set into
                    // the dialog's views.
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Writes to this activity's own preferences file, which is separate from the shared file
     * holding the modes; refreshList reads back listIndex.
     */
    private void savePreferences() {
        // Persist current settings to preferences that will be restored the
        // next time this activity is loaded
        if (layoutManager != null) {
            // NO_POSITION, as with an empty or not yet laid out list, is stored as row 0.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * super.onCreate runs first so the layout and toolbar exist before any findViewById; after
     * that the controls are wired, saved state is restored and the playlist source is chosen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio253277_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id its own layout gives it rather than the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must provide the recycler view; it is used without a null check here and in
        // playTrackAt.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The label id is resolved once per instance; -1 marks it as not yet resolved.
        if (appLabelId == -1) {
            appLabelId = AppDefaults.getLabelResId(this);
        }
        boolean activeTrackInfo = false;
        if (savedInstanceState != null) {
            // Retrieve current track info state after a configuration change
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a lookup was running or the info dialog was open when the state was saved.
            activeTrackInfo = (pendingTrackItem != null ? true : showingTrackInfo);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a launch without saved state counts as the initial load; a recreated activity never
        // auto-plays.
        initialLoad = (savedInstanceState == null);
        // If our playlist manager is not already loading or expanding our
        // playlist, we need to load it now...
        if (!Audio253277_PlaylistManager.isLoading(this)) {
            // Expandable playlists come from the playlist manager; all others are built here
            // synchronously from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio253277_track_types, R.array.Audio253277_track_files);
            if (playlistExpandable) {
                // Only set refresh action for expandable playlists
                needRefreshAction = true;
                // Use a max age of 0 while track info is shown or being
                // retrieved, otherwise 24 hours (86400000 mSecs)
                long maxAge = 0L;
                // A max age of 0 is used whenever track info is showing or being fetched, so the
                // load then never accepts a cached playlist by age.
                if (!showingTrackInfo && !activeTrackInfo) {
                    maxAge = (1L * 24L * 60L * 60L * 1000L);
                }
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // Build the playlist from resources now...
                PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
                // The resource-built playlist gets the same id and stored modes as the template in
                // expandPlaylist, so isSamePlaylist treats both as this screen's playlist.
                playlistBuilder.id = PLAYLIST_NAME_STRING;
                PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio253277_track_files, R.array.Audio253277_track_titles, R.array.Audio253277_track_descriptions, R.array.Audio253277_track_types);
                resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                // The service is usually not bound yet at this point, so refreshList leaves
                // initialLoad set and onServiceConnected starts track 0 later.
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // We are loading or expanding playlist items.
            if (savedInstanceState == null) {
                // On a fresh launch while the manager is busy, the flags are computed from the
                // resources; after a configuration change they came from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio253277_track_types, R.array.Audio253277_track_files);
            }
            // Progress is shown only while the manager is expanding; a plain load shows none.
            if (Audio253277_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBannerHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means no swatch, so theme colors are applied until onToolbarSwatchReady supplies real
        // ones.
        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A bgColor of -1 means no background swatch and leaves the controls' background as it was;
     * titleColor goes to applyToolbarColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            // Set specific widget colors according to swatch...
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    /**
     * Sets the active tint from the swatch or theme, derives the inactive tint from it, and
     * applies them to the footer; shuffle and repeat start inactive and the indicator methods tint
     * them active for an enabled mode.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            // No text swatch present, get the color from the toolbar theme
            int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTextColor = ThemeAttributes.getTextColor(ThemeAttributes.obtainTheme(this, toolbarTheme));
            }
        } else {
            toolbarTextColor = swatchColor;
        }
        // The inactive color is derived from the toolbar theme and the active
        // text color
        inactiveColor = toolbarTextColor;
        // With no toolbar theme, the inactive tint stays equal to the active one and the
        // indicators then look the same in either mode.
        int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeAttributes.getInactiveColor(ThemeAttributes.obtainTheme(this, toolbarTheme), toolbarTextColor);
        }
        // Apply the active and inactive colors to the footer controls
        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(toolbarTextColor, Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(toolbarTextColor, Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(toolbarTextColor, Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(toolbarTextColor, Mode.SRC_IN);
        }
        // The indicators are dimmed here regardless of mode; onServiceConnected and the playlist
        // receiver call the indicator updates afterwards to show the real modes.
        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
    }

    /**
     * Delegates to the shared checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return sParentChecker.canReachParent(this, "material");
    }

    /**
     * Supplies the class names from the activity_000_classes array for the parent check.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Binds both services and registers the three receivers; each step is skipped when already
     * done, so a repeated onStart without onStop neither binds nor registers twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerMode(this);
        // Start our primary audio playback service...
        if (!this.serviceBound && !this.bindRequested) {
            // Marked before binding, so a second onStart during the asynchronous bind sees the
            // request and does not bind again.
            this.bindRequested = true;
            Intent intent = new Intent("com.zalnevio.psms.medanmp3.audio.action.START", null, this, AudioService.class);
            // Player type 0 is sent with the bind, the same value the play button and playTrackAt
            // use.
            intent.putExtra("com.zalnevio.psms.medanmp3.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // bindService's result is kept, so onStop calls unbindService only when the bind was
            // accepted.
            this.cacheBound = bindService(new Intent("com.zalnevio.psms.medanmp3.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created only when null and onStop sets them back to null, keeping each
        // register paired with one unregister.
        if (audioReceiver == null) {
            // Setup broadcast receiver for audio playback events
            IntentFilter filter = new IntentFilter("com.zalnevio.psms.medanmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.zalnevio.psms.medanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalnevio.psms.medanmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalnevio.psms.medanmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalnevio.psms.medanmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            // Setup broadcast receiver for set ringtone events
            IntentFilter filter = new IntentFilter("com.zalnevio.psms.medanmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalnevio.psms.medanmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Setup broadcast receiver for playlist manager events
            IntentFilter filter = new IntentFilter("com.zalnevio.psms.medanmp3.Audio253277.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalnevio.psms.medanmp3.Audio253277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalnevio.psms.medanmp3.Audio253277.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalnevio.psms.medanmp3.Audio253277.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalnevio.psms.medanmp3.Audio253277.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // The playback service is usually not connected yet, so this mostly disables the seek bar
        // until onServiceConnected runs updateSeekBar again.
        updateSeekBar();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For expandable playlists the manager's last status decides: EXPANDED expands again and SAVED
     * reloads with a 24 hour max age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBannerHelper.refresh();
            PlaylistStatus status = Audio253277_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 1000 * 60 * 60 * 24 = 86400000 ms, the same one-day limit onCreate uses.
                loadPlaylistWithMaxAge(1000 * 60 * 60 * 24);
            }
        }
    }

    /**
     * Undoes onStart: saves the expandable playlist, cancels the sync task, unbinds both services,
     * unregisters all three receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Save the expandable playlist unless the playlist manager is
        // already saving or expanding it
        if (playlistExpandable && !Audio253277_PlaylistManager.isSaving(this)) {
            // Skipped while the manager is already saving, so two saves of the same file are not
            // queued.
            savePlaylist();
        }
        // Cancel any existing sync task...
        if (cacheSyncTask != null) {
            // The task reads activity fields on a worker thread, so it is cancelled before the
            // services go away.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService does not call onServiceDisconnected, so both flags are reset by hand.
        if (bindRequested) {
            unbindService(audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            this.cacheBound = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The title view and seek bar are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        // Collapses any refresh progress and clears progressActive, so the menu does not replay it
        // after a restart.
        hideRefreshItem();
    }

    /**
     * Saving on every pause keeps the stored scroll row current even when the process is killed
     * later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only state the views cannot rebuild is stored; onCreate reads each key back under the same
     * name.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is saved only while a lookup is running; onCreate treats its presence
        // as active track info.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is open and its view exists;
        // otherwise the key is missing and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels the running lookup and drops the pending item and the service reference, so nothing
     * started here outlives the activity through these fields.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancel any active track info task
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        // Code that checks audioService for null then treats the service as unavailable.
        audioService = null;
    }

    /**
     * Background pass that brings the cache service's per-track entries in line with the playlist
     * and player; doInBackground returns whether any entry was changed, and onPostExecute redraws
     * the rows when it was.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by syncCache before execute; the task reads the activity's playlist and services
         * through it from a worker thread.
         */
        Audio253277 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // A local copy is taken, so a later change of the field does not swap the service in
            // the middle of a pass.
            AudioService audioService = activity.audioService;
            boolean rebuild = false;
            // Without a playlist or cache service the task returns false and nothing is redrawn.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Ensure that the cache database is synchronized with the current
                // playlist ...
                Playlist playlist = activity.playlist;
                AudioCacheService cache = activity.audioCacheService;
                // Read once per pass, so changing these settings takes effect on the next sync.
                boolean keepDownloads = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null) {
                    // The service is available ...
                    boolean playingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another playlist;
                    // isCurrentItem is also combined with playingOurPlaylist where it decides a
                    // status.
                    AudioItem mediaPlaying = (playingOurPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    int size = playlist.size();
                    // The loop checks isCancelled on each row, so a cancelled pass stops early and
                    // returns what it found so far.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;
                        boolean isCurrentItem = item.isSameAs(mediaPlaying);
                        if (cache.hasItem(key)) {
                            CacheItem cacheItem = cache.getItem(key);
                            // A completed entry is marked incomplete when caching is disabled or
                            // its file is no longer on disk.
                            if (cacheItem.complete && (!keepDownloads || !activity.cachedFileExists(key))) {
                                cache.setComplete(key, false);
                                rebuild = true;
                            }
                            CacheState cachedState = cacheItem.state;
                            // With auto download on, queued entries are downloaded unless the item
                            // is not downloadable or is a live stream.
                            if (autoDownload && cachedState == CacheState.QUEUED) {
                                // Start downloading queued items that are not live streams
                                if (item.isDownloadable()) {
                                    if (!item.trackType.isLiveStream()) {
                                        cache.download(item.uri, false, false);
                                    }
                                }
                            } else if (cachedState == CacheState.PLAYING || cachedState == CacheState.STREAMING) {
                                // Stop items that are no longer being played
                                if (!playingOurPlaylist || !isCurrentItem) {
                                    // An entry still marked playing or streaming that is not the
                                    // current item of this playlist is set to STOPPED.
                                    cache.setStatus(key, CacheState.STOPPED);
                                    rebuild = true;
                                }
                            }
                        }
                        // The current item gets STREAMING when the player streams, PLAYING when it
                        // plays from a file, and PAUSED when paused; other player states leave its
                        // status as is.
                        if (playingOurPlaylist && isCurrentItem) {
                            AudioService player = audioService;
                            if (player.isPlaying()) {
                                if (player.isStreaming()) {
                                    cache.setStatus(key, CacheState.STREAMING);
                                    rebuild = true;
                                } else {
                                    cache.setStatus(key, CacheState.PLAYING);
                                    rebuild = true;
                                }
                            } else if (player.isPaused()) {
                                cache.setStatus(key, CacheState.PAUSED);
                                rebuild = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the delete requests can be handled
                    int size = playlist.size();
                    // Without the playback service only the completion check can run, since play
                    // states need the player.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;
                        if (cache.hasItem(key)) {
                            CacheItem cacheItem = cache.getItem(key);
                            if (cacheItem.complete) {
                                if (!keepDownloads || !activity.cachedFileExists(key)) {
                                    cache.setComplete(key, false);
                                    rebuild = true;
                                }
                            }
                        }
                    }
                }
            }
            // rebuild is set even when the new status equals the old one, so a pass touching the
            // current item always redraws.
            return Boolean.valueOf(rebuild);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object param) {
            // The result is the Boolean returned by doInBackground.
            Boolean rebuild = (Boolean) param;
            // Results of a cancelled pass, or from an activity without a list, are dropped.
            if (!isCancelled() && rebuild && activity.recyclerView != null) {
                // Refresh the list to show the new cache states
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Footer buttons: play hands the local playlist to the service and plays its current row; prev
     * and next go to the service when it plays this playlist and otherwise only move the local
     * cursor; the indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The local playlist is handed over on every play press, so pressing play
                    // always switches the service to this screen's tracks.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current row is played, or row 0 without a playlist; example: after two
                    // next presses while another playlist played, the cursor's row is the one that
                    // starts.
                    intent.putExtra("com.zalnevio.psms.medanmp3.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.zalnevio.psms.medanmp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Only when the service plays this playlist does prev go to the service; otherwise
                // the local cursor moves back and the rows are redrawn without any playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    // Moving the cursor without playing lets the user pick a start row that the
                    // next play press uses.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(AddReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes and shows a toast naming the new state.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast at each step.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds each dialog once; later showDialog calls reuse it until removeDialog, and
     * onPrepareDialog refreshes its contents every time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag on OK and on cancel keeps a closed dialog from being
                        // saved as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case PROGRESS_DIALOG:
                // Indeterminate, because the lookup reports no progress until it finishes.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and drops the dialog, so the next request
                // builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // User wants to stop the progress indicator ...
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog: for the info dialog it copies the stored fields into the views,
     * and for the progress dialog it starts the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // The fields are copied only while the info is meant to be showing and the view
            // exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section, artist here and album, year, shoutcast and description
                // below, shows its heading, divider and text only when its value is non-empty and
                // hides all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    // Show artist field
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // No artist field
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    // Show album field
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // No album field
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    // Show year field
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // No year field
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    // Show shoutcast field
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // No shoutcast field
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    // Show description field
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The description is the only section that restores the scroll position,
                        // since it is the one that can outgrow the dialog.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // scrollTo is posted so it runs after layout, when the scroll view
                            // knows the content height.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    // No description field
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG) {
            // The item set before showDialog decides the lookup; with no item an error task is
            // posted instead.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams get stream metadata, assets are read from the APK, and other items
                // are fetched remotely.
                if (item.trackType.isLiveStream()) {
                    // A stream URI equal to lastBadHtml skips the fetch and shows the info at once
                    // with empty metadata.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        Audio253277StreamMetadataCallback listener = new Audio253277StreamMetadataCallback(this, item);
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        // showTrackInfo removes the progress dialog again on the UI thread.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    Audio253277TrackInfoCallback listener = new Audio253277TrackInfoCallback(this, item);
                    // Each task is kept in pendingTask so cancelling the progress dialog can stop
                    // it.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        pendingTask = task;
                        try {
                            // The asset path is relative to the playlist folder, if any
                            String path = item.uri;
                            String folder = playlist.folder;
                            // Example: folder "music" and URI "a.mp3" give the asset path
                            // "music/a.mp3"; a null or empty folder leaves the URI unchanged.
                            if (folder != null && !"".equals(folder)) {
                                path = (folder + "/" + path);
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending state is cleared and a
                            // refresh task is posted instead of a lookup.
                            e.printStackTrace();
                            // Can't find or open the asset ...
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio253277DialogRefreshTask(this, item));
                            }
                        }
                    } else {
                        // Non-asset, non-stream items are looked up by URI in a background task.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            } else {
                // Reached when the progress dialog is shown with no pending item.
                if (handler != null) {
                    handler.post(new Audio253277TrackInfoErrorTask(this));
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the player, then redraws the rows.
    private void syncCache() {
        // An AsyncTask instance runs only once, so each sync needs a new task; cancelling the old
        // one keeps a single pass at a time.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * A null URI is never new; any other URI is new unless it equals lastBadHtml, so "a" against a
     * stored "b" is new.
     */
    private boolean isNewBadHtml(String newBadHtml) {
        return (newBadHtml != null && !newBadHtml.equals(lastBadHtml));
    }

    /**
     * False without the cache service or with an empty URI; otherwise checks the file at the path
     * the cache service maps the URI to.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while carrying over the service's
     * current track and player state; at both shown call sites the playlist field already refers
     * to newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Validation runs before comparing; its effect lies in Playlist.
                Playlist.validate();
                // When the service's playlist does not match and is not even the same playlist as
                // the new one, the service plays another screen's tracks and is left alone.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when its item is the one actually
                    // playing; otherwise the item is searched in the new playlist first as an
                    // item, then by URI. Example: index 3 holds another track while the playing
                    // one sits at row 5 of the new playlist, so 5 is used.
                    if (currentIndex == -1 || !AudioItem.areEqual(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem servicePlaylistItem = audioService.getCurrentItem();
                        if (servicePlaylistItem != null) {
                            currentIndex = newPlaylist.indexOf(servicePlaylistItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(servicePlaylistItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the state means a playing or paused service is still shown as such after
                // the swap.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Code 50 comes back from the write-settings screen; the result code is not used, and
     * canWriteSettings is asked again instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                // With the permission granted the flow continues to storage with the remembered
                // code and row; otherwise the pending request is dropped.
                if (canWriteSettings()) {
                    // Now check and request storage permissions
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Removes the share and refresh items when they are not wanted; the refresh item is kept only
     * for expandable playlists and replays any pending progress.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        // The share item is forced into the toolbar and given its icon.
        if (showShareMenuItem) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // Try to set the initial refresh menu item state ...
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a progress request made before the menu existed.
            if (progressActive) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passing the inflater and false hands the rest of menu setup to the base class.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu is shown, so the radio items always match the stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check off shuffle mode RadioButton ...
        MenuItem subItem = menu.findItem(R.id.shuffle_mode);
        if (subItem != null) {
            SubMenu subMenu = subItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                subItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        // Check off repeat mode RadioButton ...
        subItem = menu.findItem(R.id.repeat_mode);
        if (subItem != null) {
            SubMenu subMenu = subItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * Handle menu item selections.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled records which cases consumed the item; the shuffle items leave it false, so
        // those also reach the base class.
        boolean handled = false;
        switch (item.getItemId()) {
            // The scroll row is saved before expanding, so refreshList returns to it when the
            // expanded list arrives.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Stop is sent to the service's own stop action whichever playlist it is playing.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // This action only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The repeat items act only when a playlist exists; otherwise they fall through to the
            // base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                // Repeat (loop) the current track
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                // Repeat (loop) all tracks
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            // Builds the text to share: the service's now-playing text and shareable URI when it
            // is prepared, else the local current item, else a line naming the app.
            case R.id.share:
                String nowPlayingStatus = "";
                // A prepared service is used whichever playlist it is on; the no_track placeholder
                // is never shared as a title.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingStatus = getString(R.string.listening_to, title);
                    }
                    AudioItem playlistItem = audioService.getCurrentItem();
                    if (playlistItem != null && playlistItem.hasShareableUri()) {
                        if (nowPlayingStatus.length() > 0) {
                            nowPlayingStatus += " ";
                        }
                        nowPlayingStatus += playlistItem.uri;
                    }
                } else {
                    // Without a prepared service, a local current item is described by
                    // buildNowPlayingText.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        nowPlayingStatus = buildNowPlayingText(playlistItem);
                    }
                }
                // Example: nothing playing and no current item leave the text empty, so "listening
                // to" the app label is shared.
                if (nowPlayingStatus.length() == 0) {
                    nowPlayingStatus = getString(R.string.listening_to, AppDefaults.getLabel(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingStatus);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Group ids choose the action and the item id carries the row, which is how
     * onContextItemSelected finds both; group 6 is track info, 1 to 3 the ringtone types and 4
     * share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Rows outside the playlist get no menu items.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its flag and telephony; notification and alarm need
            // only their flags.
            if (showRingtoneAction && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationAction) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmAction) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareAction) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row and the group id the action; example: group 2 on row 5, with settings
     * writable, calls requestStoragePermission(2, 5), and once storage is granted setAsRingtone(5,
     * TYPE_NOTIFICATION) runs.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem playlistItem;
        boolean isCurrentItem;
        boolean handled;
        // An item id of -1 carries no row, so the base class handles it.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 ask for write-settings access first when it is missing, and only
                // then for storage.
                case 1:
                    if (showRingtoneAction) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_STORAGE_TO_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_STORAGE_TO_SET_RINGTONE, position);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (showNotificationAction) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_STORAGE_TO_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_STORAGE_TO_SET_NOTIFICATION, position);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (showAlarmAction) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_STORAGE_TO_SET_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_STORAGE_TO_SET_ALARM, position);
                        }
                    }
                    handled = true;
                    break;
                // Shares one row's description, falling back to the app label when the text is
                // empty.
                case 4:
                    if (showShareAction) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem playlistItem1 = playlist.getItem(position);
                            if (playlistItem1 != null) {
                                String message = buildNowPlayingText(playlistItem1);
                                // buildNowPlayingText wraps its result in listening_to, so this
                                // fallback applies only when that format itself yields an empty
                                // string.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppDefaults.getLabel(this, appLabelId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                // Storing the item and showing the progress dialog is enough, since
                // onPrepareDialog starts the lookup.
                case 6:
                    // Show track info for the item
                    if (playlist != null) {
                        playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            if (playlistItem.trackType.isLiveStream()) {
                                pendingTrackItem = playlistItem;
                                showDialog(PROGRESS_DIALOG);
                            } else {
                                pendingTrackItem = playlistItem;
                                showDialog(PROGRESS_DIALOG);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Downloads a downloadable, non-live item and plays it when done, through the
                // bound cache service or, when unbound, through a DOWNLOAD intent with AUTOPLAY
                // true.
                case 11:
                    // Download this item and play it
                    if (playlist != null)
                    {
                        playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            if (playlistItem.isDownloadable()) {
                                if (!playlistItem.trackType.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(playlistItem.uri, false, true);
                                    } else {
                                        Intent intent = new Intent("com.zalnevio.psms.medanmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.zalnevio.psms.medanmp3.extra.FROM_URI", playlistItem.uri);
                                        intent.putExtra("com.zalnevio.psms.medanmp3.extra.AUTOPLAY", true);
                                        startService(intent);
                                    }
                                    buildEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // The same download path with AUTOPLAY false.
                case 12:
                    // Download this item without playing it
                    if (playlist != null)
                    {
                        playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            if (playlistItem.isDownloadable()) {
                                if (!playlistItem.trackType.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(playlistItem.uri, false, false);
                                    } else {
                                        Intent intent = new Intent("com.zalnevio.psms.medanmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.zalnevio.psms.medanmp3.extra.FROM_URI", playlistItem.uri);
                                        intent.putExtra("com.zalnevio.psms.medanmp3.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancels the item's download, only while the cache service is bound.
                case 13:
                    // Remove cache information
                    if (playlist != null && audioCacheService != null)
                    {
                        playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            audioCacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    handled = true;
                    break;
                // Groups 14 and 15 both play the row through playTrackAt.
                case 14:
                    playTrackAt(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 15:
                    playTrackAt(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Groups 16 and 17 act only on the row the service is currently playing from this
                // playlist; autoplay is switched off before the pause or stop is sent.
                case 16:
                    // Pause the primary audio player
                    isCurrentItem = false;
                    if (audioService != null && playlist != null) {
                        isCurrentItem = (playlist.isSamePlaylist(audioService.getPlaylist()) ? playlist.isCurrentIndex(position) : false);
                    }
                    if (isCurrentItem) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    handled = true;
                    break;
                case 17:
                    // Stop the primary audio player
                    isCurrentItem = false;
                    if (audioService != null && playlist != null) {
                        isCurrentItem = (playlist.isSamePlaylist(audioService.getPlaylist()) ? playlist.isCurrentIndex(position) : false);
                    }
                    if (isCurrentItem) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    handled = true;
                    break;
                // Restart seeks the playing row to 0 and also resets the cache's stored progress
                // for that URI; the rows are redrawn when either was done.
                case 18:
                    // Restart from the beginning
                    if (audioService != null && playlist != null) {
                        isCurrentItem = (playlist.isSamePlaylist(audioService.getPlaylist()) ? playlist.isCurrentIndex(position) : false);
                        boolean changed = false;
                        if (isCurrentItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                        }
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        } else if (isCurrentItem) {
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Deletes the row's cached file, directly through the cache service when bound and
                // by a DELETE intent otherwise.
                case 19:
                    // Delete the cached file
                    if (playlist != null) {
                        playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(playlistItem.uri);
                            } else {
                                Intent intent = new Intent("com.zalnevio.psms.medanmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalnevio.psms.medanmp3.extra.FROM_URI", playlistItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    // Returns straight away, so unknown groups use the base class's answer.
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Moves the local cursor, hands the local playlist to the service and asks it to play the row;
     * an unbound service is bound again with the same intent so the controls update on connect.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // The cursor moves even when no item is found below, so the selection follows the tap.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter or no item at that row nothing is sent
        // to the service.
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);
        if (item != null) {
            if (audioService != null) {
                // Adopt our current playlist for the audio service
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                // Send intent to audio service to actually play the current track.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zalnevio.psms.medanmp3.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view makes updateSeekBar fetch the new track's title.
                trackTitleView = null;
                // Bind to the service if needed, otherwise just synchronize the UI
                if (!serviceBound) {
                    // Binding with the play intent reuses its target class; onServiceConnected
                    // then refreshes the controls.
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Lowercasing "Audio" gives "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio253277_activity_title);
    }

    private boolean hasTelephony() {
        // Assume telephony when no telephony manager is available
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return true;
        } else {
            // PHONE_TYPE_NONE means the device has no phone radio, so ringtones are not offered or
            // set.
            return (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
    }

    /**
     * Empty or null messages show nothing; otherwise the single toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by which; back or a touch
     * outside goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Describes an item as title, then artist, album and year in parentheses, then its shareable
     * URI, wrapped in the listening_to string; example: title "Song", artist "A", year "Y" gives
     * "Song (A, Y)", and album "B" alone gives "Song (B)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            nowPlayingText = item.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // The parentheses appear only when at least one of artist, album or year is
                // non-empty, so a bare title gets none.
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlayingText += " (";
                    if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlayingText += album;
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // The URI is appended after a space when the item says it is shareable.
                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                // Without a title only the URI is used, or an empty string when there is none.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                } else {
                    nowPlayingText = "";
                }
            }
        }
        // A null item also ends here, formatting listening_to with an empty string.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Records the request, then takes one of three paths: permission already granted acts at once,
     * a needed rationale shows a confirm dialog first, otherwise the system prompt is requested
     * directly; prompt answers arrive in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        // Granted storage skips the prompt entirely and acts on the row straight away.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog asks again with pendingRequestCode; refusing or cancelling it
            // drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes
                                ActivityCompat.requestPermissions(Audio253277.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Each request code maps to its RingtoneManager type; an unknown code does
                // nothing.
                case PERMISSION_REQUEST_STORAGE_TO_SET_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_STORAGE_TO_SET_NOTIFICATION:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_STORAGE_TO_SET_ALARM:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is finished here, so the pending values are reset.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The row comes from pendingTrackIndex, since the result carries only the request code; the
     * pending values are always reset at the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_STORAGE_TO_SET_RINGTONE:
                // An empty result array, as when the prompt is interrupted, counts as denied, and
                // a denial simply does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_STORAGE_TO_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_STORAGE_TO_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset after every result, including codes passed to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Broadcasts from the playback service are applied only while it plays this screen's playlist;
     * state changes also resync the cache and redraw the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Without this check, playback of another screen's playlist would change this screen's
            // controls.
            if (isPlayingPlaylist()) {
                if ("com.zalnevio.psms.medanmp3.broadcast.STATE_CHANGED".equals(action)) {
                    // The state travels as an enum name; valueOf turns it back into a PlayerState.
                    String state = intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.STATE");
                    intent.getIntExtra("com.zalnevio.psms.medanmp3.extra.PLAYER_TYPE", 0);
                    PlayerState mediaPlayerState = PlayerState.valueOf(state);
                    switch (mediaPlayerState) {
                        // Preparing shows the new title and the pause button and resets the time
                        // to 0:00 with blinking stopped.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Playing runs updateSeekBar, which also restarts the once-a-second
                        // progress loop.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and starts the blinking time label.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // Stopped resets the seek bar and time, stops blinking and clears the
                        // title unless it already shows the no_track placeholder.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                    }
                    // Every state change resyncs the cache states and redraws the rows so their
                    // status marks follow the player.
                    syncCache();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zalnevio.psms.medanmp3.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position comes in milliseconds, 0 when missing, matching the seek
                        // bar's unit.
                        int msec = intent.getIntExtra("com.zalnevio.psms.medanmp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(msec);
                        setCurrentTimeText(TimeFormatter.format(msec));
                    }
                } else if ("com.zalnevio.psms.medanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track placeholder; non-empty text is blanked when
                    // the player is stopped and the title currently shows something other than
                    // that placeholder.
                    String nowPlayingText = intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        // Use no track as default placeholder for the title
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        // Clear the title if we are stopped ...
                        if (audioService != null && audioService.getPlayerState() == PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Example: player stopped and title "Song", so an incoming "Next"
                            // shows an empty title instead.
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.zalnevio.psms.medanmp3.broadcast.TRACK_CHANGED".equals(action)
                        && "com.zalnevio.psms.medanmp3.broadcast.ERROR".equals(action)) {
                    // An ERROR broadcast puts its message in the title; TRACK_CHANGED changes
                    // nothing.
                    String message = intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalnevio.psms.medanmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zalnevio.psms.medanmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's replies on the UI thread: LOADED and EXPANDED swap in the new
     * playlist, NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean same;
            // Note: This method is running ON THE UI THREAD
            String action = intent.getAction();
            if ("com.zalnevio.psms.medanmp3.Audio253277.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // same is computed against the old local playlist before it is replaced; it is
                // also true when the service has no playlist yet.
                same = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes are read from preferences before the swap, so any mode stored in the
                // loaded file is overridden by the user's current choice.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist incomingPlaylist = Audio253277_PlaylistManager.getCurrentPlaylist();
                if (incomingPlaylist != null) {
                    // A null incoming playlist leaves everything as it was.
                    playlist = incomingPlaylist;
                    // And bring over modified repeat/shuffle mode...
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service gets the new playlist, with its current track and state carried
                    // over, before the list is redrawn.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved back at once with the current modes.
                    savePlaylist();
                    // If we are playing the same playlist, hand the new one to the service
                    if (same) {
                        // When the service held this screen's playlist or none, it is given the
                        // new object directly.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Update seek bar and text views ...
                    updateSeekBar();
                    // A paused service on this playlist starts the blinking time, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlayerState() == PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.zalnevio.psms.medanmp3.Audio253277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist yet, expand it now ...
                expandPlaylist();
            } else if ("com.zalnevio.psms.medanmp3.Audio253277.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same swap as for LOADED, but without saving, since the manager already saved
                // after expanding; the refresh progress is hidden even when no playlist came back.
                same = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist incomingPlaylist = Audio253277_PlaylistManager.getCurrentPlaylist();
                if (incomingPlaylist != null) {
                    playlist = incomingPlaylist;
                    // And bring over modified repeat/shuffle mode...
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // If we are playing the same playlist, hand the new one to the service
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Hide the refresh progress, since we have finished expanding ...
                hideRefreshItem();
            } else if (!"com.zalnevio.psms.medanmp3.Audio253277.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zalnevio.psms.medanmp3.Audio253277.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Our request was not successful, find out the nature
                // of the failure and perform any required cleanup ...
                String status = intent.getStringExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.STATUS");
                // A missing status is ignored; valueOf turns a present one back into a
                // PlaylistStatus.
                if (status != null) {
                    // Only ERROR_EXPANDING needs cleanup, hiding the progress that expandPlaylist
                    // showed.
                    PlaylistStatus updateError = PlaylistStatus.valueOf(status);
                    switch (updateError) {
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
