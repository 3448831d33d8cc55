/*
 * Runs a playlist screen for audio tracks. It builds or loads a playlist, shows it in a
 * RecyclerView, and forwards play, pause, seek, next, previous, shuffle and repeat requests to a
 * bound AudioService as intents; broadcast receivers carry the service's state back into the
 * controls. onStart binds the player and cache services and registers three receivers, and onStop
 * undoes all of it, so service references and cached views may be null between those calls.
 * Expandable playlists are loaded, expanded and saved by Audio253293_PlaylistManager, whose
 * results arrive as broadcasts and replace the shared playlist field. Row context menus set
 * ringtones after permission checks, share track text, manage cached downloads and open a track
 * info dialog that background tasks fill.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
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

import java.io.File;
import java.io.IOException;

/**
 * Implements the button click listener and PlaylistAdapter's item-click and context-menu callbacks
 * itself, so row taps reach onItemClick, long presses reach onCreateItemContextMenu, and the
 * chosen entry comes back through onContextItemSelected.
 */
public class Audio253293 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back; a key changed on one
     * side only silently loses that value. STATE_GETTING_INFO holds a Parcelable track, not a
     * string.
     */
    private static final String STATE_GETTING_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_REFRESH_ACTION = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static boolean sFirstRun = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable is the
     * only user shown here.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    private int toolbarColorValue;
    private String statusText;
    /**
     * Assigned only in playerConnection.onServiceConnected and cleared in onDestroy. Binding is
     * asynchronous, so every user of this field checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the return value of bindService from onStart, so true means a bind was accepted, not
     * that cacheConnection has connected yet; onStop unbinds only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * At most one reconciliation task runs at a time, because syncCache cancels the previous one
     * before it starts a new one, and onStop cancels it too.
     */
    private CacheCheckTask cacheCheckTask;
    /**
     * The view inflated for dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Texts and scroll offset for the track info dialog. fillTrackInfo writes them,
     * onPrepareDialog displays them, and they survive recreation through the STATE_TRACK_INFO_
     * keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details are being fetched. It is set before showDialog(3) and cleared when
     * results arrive or the lookup is cancelled. It is saved in the Bundle so that a recreated
     * activity repeats the lookup.
     */
    AudioItem pendingInfoTrack;
    TrackInfoTask infoTask;
    /**
     * Compared by isNewHtml. A live stream whose uri equals it skips the metadata fetch and shows
     * empty metadata. The field is volatile so that a write from one thread is visible to reads on
     * another.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * True only after a fresh launch (no saved state). Whichever of onServiceConnected and
     * refreshList first finds both the playlist and the service present consumes it. It starts
     * track 0 when the service is stopped, or paused on another playlist.
     */
    private boolean startPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the options menu existed, because refreshItem is still
     * null then. onCreateOptionsMenu replays it once the item is found.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the label resource has not been resolved yet. onCreate resolves it once, and the
     * share fallbacks pass it to AppDefaults.getLabel.
     */
    int appLabelId = -1;
    /**
     * -1 means no request is outstanding. Codes 1, 2 and 3 stand for ringtone, notification and
     * alarm. These two fields carry the chosen row across the rationale dialog, the system
     * settings screen and the permission callback.
     */
    private int pendingPermission = -1;
    private int pendingTrackIndex = -1;
    private PlayerMode playerMode = PlayerMode.STREAM;
    private Toast toast = null;
    /**
     * Starting colours used until applyThemeColors replaces both, which onCreate always calls.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * bindRequested stops onStart from binding twice while the connection callback is still
     * pending. onStop unbinds whenever it is set, even if onServiceConnected never ran.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created without a Looper argument, so it posts to the thread that constructed the activity.
     * showTrackInfo relies on this to move dialog work off callback threads.
     */
    private final Handler handler = new Handler();
    /**
     * Captured once in onCreate from the default display.
     */
    private int lastRotation = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Takes the service from the binder's serviceRef. The binder must be a ServiceBinder,
            // or this cast throws ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                startBlinking();
            if (playlist != null && audioService != null) {
                // Give the service our playlist if it has none yet.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is handed this screen's list from
                // position 0 without autoplay. A later Play tap then starts this list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // If the service already holds the same playlist, this screen adopts the
                    // service's instance. Both then share the current index and player state, and
                    // the adapter is pointed at it so row highlighting follows playback.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlist);
                    }
                }

                // Consumes the auto-start flag here when the playlist was ready before the service
                // connected. refreshList handles the opposite order.
                if (startPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist()))
                        playTrackAt(0);
                    startPending = false;
                }
            }
            // Mode icons are redrawn once the service is known, because getShuffleMode and
            // getRepeatMode may fall back to the service.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Selects this screen's cache file before syncCache runs, so the reconciliation reads
            // entries for this playlist.
            cacheService.switchCache("Audio253293_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Called only when the service is lost unexpectedly; onStop clears cacheBound itself.
            cacheSession = null;
        }
    };
    // Blinks the current time while playback is paused.
    private BlinkHelper progressBlinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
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
     * Polls the service once a second. It reposts itself only while isPlaying is true, so the loop
     * stops by itself after a pause or stop, and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, and the text shows 0:00 instead
                    // of a formatted value.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Looks up the seek bar again on each call, because onStop nulls the field. The bar is
     * disabled when no service is bound or the service plays another playlist. A prepared track
     * sets the maximum to its duration, fills both time labels and starts progressUpdater; an
     * unprepared one leaves the bar at 0.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                return;
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when titleView is null, that is, after onStop or
                    // playTrackAt cleared it. Later title changes come through
                    // NOW_PLAYING_TEXT_CHANGED broadcasts.
                    if (titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int max = audioService.getDuration();
                    // A duration of -1 is shown as 0:00, matching the position handling above.
                    if (max != -1) {
                        setTotalTimeText(TimeFormatter.format(max));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic setProgress calls also reach this listener with fromUser
                        // false. Filtering on fromUser keeps the poller's own updates from being
                        // sent back to the service as seeks.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play/pause visibility is refreshed even when the track is not yet prepared.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Keeps exactly one of the two buttons visible. Pause shows only when showPause is true and
     * the service plays this playlist. Example: showPause true while another screen's list plays
     * leaves play visible and pause gone. Button lookups are cached after the first successful
     * find.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        boolean btnVisible = true;
        if (playButton != null) {
            if (showPause && isPlayingPlaylist())
                btnVisible = false;
            if (btnVisible) {
                playButton.setVisibility(View.VISIBLE);
            }
            else
                playButton.setVisibility(View.GONE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause && isPlayingPlaylist())
                btnVisible = true;
            else
                btnVisible = false;
            if (btnVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Runs its checks in order: external storage mounted, playlist present, index valid, track not
     * a live stream, and a phone radio present when the target is a ringtone. Any failure shows a
     * toast. Only when all pass does it start SetRingtoneService with the item, the playlist
     * folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // ringtoneTypeLabel throws for any other value, so ringtoneType must be
                        // TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zalnevio.psms.medanmp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zalnevio.psms.medanmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zalnevio.psms.medanmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Runtime write-settings permission exists from API 23 (M); earlier versions report true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Returns true when no TelephonyManager is available. It returns false only when the reported
     * phone type is PHONE_TYPE_NONE, as on a device without a cellular radio.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = true;
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Moves this playlist's cursor, then checks that the adapter has an item at that row. With a
     * service present it hands the playlist over and starts the play action with TRACK_INDEX.
     * Nothing plays while audioService is still null.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        boolean readyToPlay = false;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(index);
        if (item != null)
            readyToPlay = true;
        if (readyToPlay) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zalnevio.psms.medanmp3.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar write the service's
                // now-playing text.
                titleView = null;
                // With the service known but the connection marked lost, the same play intent is
                // used to bind again. Otherwise the seek bar is refreshed for the new track.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updateSeekBar();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its user-facing label for error toasts. Any other value
     * throws IllegalArgumentException, which propagates to setRingtone's caller.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        String label;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    /**
     * Applies the mode to this screen's playlist and to the service's. When shuffling, the
     * service's list is reshuffled only if hasSameOrder reports a different order from this list,
     * so an instance shared after adoption is not shuffled twice. The mode name is then committed
     * to preferences under PLAYLIST_MODE, and the toast appears only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String userMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist serviceList = null;
        if (audioService != null)
            serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!serviceList.hasSameOrder(playlist))
                        serviceList.shuffle();
                }
                else
                    serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // let the next instance know
        SharedPreferences preferences = getSharedPreferences("com.zalnevio.psms.medanmp3.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (userMessage != null && userMessage.length() > 0)
            showToast(userMessage);
    }

    /**
     * SHUFFLE keeps the current icon and tints it with the accent colour. SEQUENTIAL and any other
     * value restore the plain icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            Resources resources = getResources();
            switch (mode) {
                case SHUFFLE:
                    shuffleBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleBtn.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF both use the plain repeat icon
     * and differ only in tint: accent for ALL_TRACKS, inactive for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            Resources resources = getResources();
            switch (mode) {
                case ALL_TRACKS:
                    repeatBtn.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    repeatBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatBtn.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeatBtn.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the playlist, redraws the icon and commits REPEAT_MODE.
     * Menu callers pass null so no toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String userMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        // let the next instance know
        SharedPreferences preferences = getSharedPreferences("com.zalnevio.psms.medanmp3.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (userMessage != null && userMessage.length() > 0)
            showToast(userMessage);
    }

    /**
     * Builds a playlist that carries only the id, modes and class name, and publishes it through
     * the manager's static setCurrentPlaylist before starting the EXPAND action. The resource
     * array ids tell the manager where the track data lives. The spinner stays until a
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalnevio.psms.medanmp3.Audio253293.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio253293_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio253293/playlist_734242_417767_253293";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // This local variable shadows the field. The screen's playlist stays unchanged until
        // PlaylistManagerReceiver picks up the manager's result.
        Playlist playlist = builder.build();
        Audio253293_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio253293_track_files);
        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio253293_track_titles);
        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio253293_track_descriptions);
        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio253293_track_types);
        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME", "Audio253293_playlist.json");
        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.zalnevio.psms.medanmp3.Audio253293.PlaylistManager.action.SAVE", null, this,
                Audio253293_PlaylistManager.class);
        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME", "Audio253293_playlist.json");
        // The static handoff must happen before startService, because the manager reads
        // getCurrentPlaylist to know what to save.
        Audio253293_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Passes maxAge to the manager as MAX_AGE_MILLISECS. Callers use AlarmManager.INTERVAL_DAY
     * (one day) or 0. A PLAYLIST_NOT_LOADED reply makes the receiver call expandPlaylist instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.zalnevio.psms.medanmp3.Audio253293.PlaylistManager.action.LOAD", null, this,
                Audio253293_PlaylistManager.class);
        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME", "Audio253293_playlist.json");
        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Preferences win, with SEQUENTIAL as the default. valueOf throws IllegalArgumentException if
     * the stored text is not a constant name. The playlist, service and SEQUENTIAL fallbacks are
     * reached only when getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences preferences = getSharedPreferences("com.zalnevio.psms.medanmp3.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String sMode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(sMode);
        }
        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else {
                if (audioService != null)
                    result = audioService.getShuffleMode();
                else
                    result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same lookup as getShuffleMode for REPEAT_MODE, defaulting to OFF. An unrecognised stored
     * name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences preferences = getSharedPreferences("com.zalnevio.psms.medanmp3.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String sMode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(sMode);
        }
        if (result == null) {
            if (playlist != null)
                result = playlist.repeatMode;
            else {
                if (audioService != null)
                    result = audioService.getRepeatMode();
                else
                    result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * True only when the service is bound, a playlist exists, and the service's playlist is the
     * same one. Seeking, prev/next routing, button state and every AudioServiceReceiver branch
     * depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. It then
     * scrolls to the row saved by savePosition (getPreferences is private to this activity; the
     * default is row 0). The auto-start check mirrors onServiceConnected for the case where the
     * playlist arrives after the service.
     */
    private void refreshList() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio253293));
            }
            else {
                if (adapter != null)
                    ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }
            if (startPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrackAt(0);
                startPending = false;
            }
        }
    }

    /**
     * Callers assign the field first, so playlist and newPlaylist are the same object here. A
     * service list that neither matches nor is the same playlist is left alone and the method
     * returns. A same-playlist list that no longer matches carries its current track into the new
     * list; then the player state is copied and the service takes the new list.
     */
    private void replacePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item there is the one playing.
                    // Example: index 3 now holds a different track, so the playing item is
                    // searched for in the new list, first by item and then by uri. If both
                    // searches give -1, no index is set.
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(audioItem.uri);
                        }
                        else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (NO_POSITION). It
     * also stores the player state and current track, and commits synchronously because it runs
     * from onPause.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Expands the refresh item's action view as a progress indicator. Without a menu yet it only
     * sets progressPending.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    /**
     * Clears progressPending even without a menu, so a later onCreateOptionsMenu does not revive a
     * finished spinner.
     */
    private void hideRefreshAction() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        progressPending = false;
    }

    /**
     * statusText keeps the last title so onSaveInstanceState can store it and the Stopped handling
     * can compare it with the no_track placeholder.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    // Brings the cache states of the rows in line with the player
    private void syncCache() {
        if (cacheCheckTask != null)
            cacheCheckTask.cancel(true);
        cacheCheckTask = new CacheCheckTask();
        cacheCheckTask.activity = this;
        cacheCheckTask.execute();
    }

    /**
     * Reuses one Toast, so rapid taps replace the text of the visible toast instead of queuing new
     * ones. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Lower-cases the literal, giving "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True for any non-null uri other than lastBadHtml; a null uri gives false.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Builds the share line from the title and whichever of artist, album and year are non-empty.
     * Example: artist A, album B, no year gives "Title (A, B)"; album B and year Y only give
     * "Title (B, Y)". A shareable uri is appended after a space. With no title, the uri alone is
     * used. The result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean havePerformers = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (havePerformers || haveAlbum || haveYear) {
                    result = title + " (";
                    if (havePerformers) {
                        result = result + artist;
                        if (haveAlbum)
                            result = result + ", " + album;
                        if (haveYear)
                            result = result + ", " + year;
                    }
                    else if (haveAlbum) {
                        result = result + album;
                        if (haveYear)
                            result = result + ", " + year;
                    }
                    else if (haveYear)
                        result = result + year;
                    result = result + ')';
                }
                else
                    result = title;
                if (item.hasShareableUri()) {
                    if (result.length() > 0)
                        result = result + ' ';
                    result = result + item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    result = item.uri;
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Checks whether a file exists at the path the cache service maps the uri to. It returns false
     * when the service is missing or the uri is empty, and it is also called from CacheCheckTask's
     * background thread.
     */
    private boolean hasCachedFile(String uri) {
        boolean result = false;
        if (cacheService != null) {
            if (uri != null && uri.length() > 0) {
                String destFilename = cacheService.getPath(uri);
                File file = new File(destFilename);
                result = file.exists();
            }
        }
        return result;
    }

    /**
     * Records the request so later callbacks know what to finish. If storage write is granted, it
     * dispatches at once (1 ringtone, 2 notification, 3 alarm) and clears the pending values.
     * Otherwise it requests the permission, first through the rationale dialog when the system
     * asks for one, and onRequestPermissionsResult finishes the job.
     */
    private void requestFileSavePermission(int requestCode, int trackIndex) {
        pendingPermission = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingPermission, not the parameter, because
                                // the dialog can outlive this call.
                                ActivityCompat.requestPermissions(Audio253293.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermission);
                                break;
                            // Both dialog buttons share this listener, so the negative button and
                            // any other id drop the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermission = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermission = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, listener);
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
        else {
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermission = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to allow system settings changes, then opens that system screen for this
     * package with request code 50. onActivityResult checks the grant and continues with
     * requestFileSavePermission for the same code and row.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        pendingPermission = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zalnevio.psms.medanmp3"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermission = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermission = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, listener);
    }

    /**
     * Passes the same click listener for OK and Cancel, which tells them apart by the button id.
     * Back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okClick, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okClick)
                .setNegativeButton(android.R.string.cancel, okClick)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A foregroundColor of -1 means no toolbar colour was supplied. The accent is then taken from
     * the toolbar theme's text colour when that theme attribute is set, and otherwise keeps its
     * current value. The tint is an inactive variant of the accent; active controls and text get
     * the accent, while the shuffle and repeat indicators get the tint.
     */
    private void applyThemeColors(int foregroundColor) {
        if (foregroundColor == -1) {
            int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                accentColor = ThemeAttributes.getTextColor(ThemeAttributes.obtainTheme(this, toolbarTheme));
        }
        else
            accentColor = foregroundColor;
        tintColor = accentColor;
        int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            tintColor = ThemeAttributes.getInactiveColor(ThemeAttributes.obtainTheme(this, toolbarTheme), accentColor);
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(accentColor);
        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(accentColor);
        button = (ImageView) findViewById(R.id.prev);
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.next);
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(accentColor);
    }

    /**
     * Compares info by reference with the TrackMetadata.empty() sentinel. Real metadata sets the
     * title to the item's title, two line separators and the song title (when non-empty), and
     * builds the status block: online state, current and unique listeners, peak, maximum and
     * bitrate on separate lines. Artist, album and year are always emptied so their dialog rows
     * hide.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata info) {
        if (info != null && info != TrackMetadata.empty()) {
            String lineBreak = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
            else
                trackInfoTitle = item.title;
            // status 0 shows the offline text; any non-zero value shows online.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.status != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineBreak)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineBreak)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineBreak)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineBreak)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Can be called from task callbacks, so it clears the task references at once and posts the
     * dialog work to the main-thread handler. There the progress dialog is removed, which makes
     * the next showDialog(3) build a fresh one, the texts are filled, the scroll resets to the top
     * and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        infoTask = null;
        pendingInfoTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Leaves the time visible so a pause that ends mid-blink does not keep it hidden. Nothing
     * happens before currentTimeView has been looked up.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (progressBlinker != null)
            progressBlinker.start();
    }

    /**
     * Unlike updateSeekBar, this reuses a cached seek bar and only zeroes the progress and the
     * current time text.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id encodes the action and its item id encodes the row position, which
     * onContextItemSelected decodes. The info entry (group 6) is added only when the row has an
     * item. The ringtone entry also requires a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneMenuEnabled && isPhoneCapable())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio253293_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the "material" argument to the shared static helper.
        return navigationHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 matches the startActivityForResult call in requestSettingsPermission. If the user
        // granted the permission, the stored request continues into the storage check; otherwise
        // it is dropped. Other request codes go straight to super.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermission != -1 && pendingTrackIndex != -1)
                    requestFileSavePermission(pendingPermission, pendingTrackIndex);
            }
            else {
                pendingPermission = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts the play action at the playlist's current
     * index (0 without a playlist); it does not bind. Pause and stop only send the matching
     * action. Prev and next go to the service while it plays this list; otherwise they move only
     * this list's cursor and redraw the rows, and playback stays untouched.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zalnevio.psms.medanmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zalnevio.psms.medanmp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.prev) {
                if (isPlayingPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.next(Playlist.AddReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, reading the current one from preferences.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu; -1 goes to super. Groups 1
     * to 3 need the settings grant first and then the storage grant. Groups 11 to 19 manage
     * downloads, playback and cached progress for that row. An unknown group returns super's
     * result directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings())
                            requestFileSavePermission(1, itemId);
                        else
                            requestSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            requestFileSavePermission(2, itemId);
                        else
                            requestSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            requestFileSavePermission(3, itemId);
                        else
                            requestSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                String text = describeTrack(track);
                                // describeTrack wraps its text in listening_to. When the text is
                                // empty, the app label is shared instead.
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, AppDefaults.getLabel(this, appLabelId)) : text;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            track.trackType.isLiveStream();
                            // Stores the track before showing dialog 3, because onPrepareDialog
                            // reads pendingInfoTrack to start the lookup.
                            pendingInfoTrack = track;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        // Only downloadable, non-live tracks are fetched. A bound cache service
                        // gets a direct call; otherwise a DOWNLOAD intent starts the service with
                        // the uri and AUTOPLAY true.
                        if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                            if (cacheService != null)
                                cacheService.download(track.uri, false, true);
                            else {
                                Intent intent = new Intent("com.zalnevio.psms.medanmp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalnevio.psms.medanmp3.extra.FROM_URI", track.uri);
                                intent.putExtra("com.zalnevio.psms.medanmp3.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        // Same as group 11, except that the fallback intent sends AUTOPLAY false.
                        if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                            if (cacheService != null)
                                cacheService.download(track.uri, false, false);
                            else {
                                Intent intent = new Intent("com.zalnevio.psms.medanmp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalnevio.psms.medanmp3.extra.FROM_URI", track.uri);
                                intent.putExtra("com.zalnevio.psms.medanmp3.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null)
                            cacheService.cancelDownload(track.uri);
                    }
                    break;
                case 14:
                    playTrackAt(itemId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(itemId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop apply only when the row is the current track of the playlist
                    // the service is playing; other rows are ignored.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // For the row that is playing, the service seeks to 0 and the cached
                        // progress is reset. Any other row only has its cached progress reset,
                        // which needs the cache service. Rows are redrawn only when one of these
                        // ran.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        else
                            changed = false;
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            // A bound service deletes the entry directly; otherwise a DELETE
                            // intent carries the uri.
                            if (cacheService != null)
                                cacheService.deleteItem(track.uri);
                            else {
                                Intent intent = new Intent("com.zalnevio.psms.medanmp3.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalnevio.psms.medanmp3.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else
            handled = super.onContextItemSelected(item);
        return handled;
    }

    /**
     * Inflates the controls stub, wires the buttons and sets up the list. It then restores saved
     * state and decides where the playlist comes from. When the manager is idle, an expandable
     * playlist is loaded asynchronously and a fixed one is built from resource arrays and shown at
     * once. When the manager is already busy, the screen waits for its broadcast and shows the
     * spinner if an expansion is running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio253293_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // A failed inflation hides the stub, and the control lookups below then return null.
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelId == -1)
            appLabelId = AppDefaults.getLabelResId(this);
        boolean trackInfoActive;
        if (savedInstanceState != null) {
            // Assigns the restored flag to both the field and the local variable.
            boolean showing = showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            pendingInfoTrack = savedInstanceState.getParcelable(STATE_GETTING_INFO);
            // Track info counts as active when a lookup was in progress or the dialog was open.
            trackInfoActive = pendingInfoTrack != null ? true : showing;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS_REFRESH_ACTION);
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        else
            trackInfoActive = false;
        // A fresh launch asks for track 0 to start automatically once both the playlist and the
        // service are ready.
        startPending = savedInstanceState == null;
        if (!Audio253293_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio253293_track_types,
                    R.array.Audio253293_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Example: a fresh launch with no info dialog passes one day. A recreation with
                // the dialog open or a lookup pending passes 0.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? AlarmManager.INTERVAL_DAY : 0L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio253293/playlist_734242_417767_253293";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio253293_track_files,
                        R.array.Audio253293_track_titles,
                        R.array.Audio253293_track_descriptions,
                        R.array.Audio253293_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else {
            // Recomputed only on a fresh launch; a recreation keeps the value restored from the
            // Bundle.
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio253293_track_types,
                        R.array.Audio253293_track_files);
            if (Audio253293_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBannerHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // No toolbar colour is known yet, so theme defaults apply; onToolbarSwatchReady applies
        // the real colours later.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info, and its inflated view is kept in trackInfoView; OK or cancel
     * clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Cancelling it stops
     * the running task and removes the dialog so the next request builds a new one; without a
     * running task, cancelling only closes it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoTrack = null;
                            removeDialog(3);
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
     * Promotes the share item to the action bar when sharing is enabled and removes it otherwise.
     * The refresh item is kept and remembered only when needRefresh, and a spinner requested
     * earlier is replayed. The superclass overload receives false as its last argument.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshAction();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Unbinding already happened in onStop. This only stops an info lookup still running and drops
     * the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoTrack = null;
        audioService = null;
    }

    /**
     * Refresh saves the scroll row before expansion replaces the list. Share prefers the prepared
     * service's now-playing text (skipping the no_track placeholder) plus a shareable uri, then a
     * description of the playlist's current item, then the app label. The shuffle entries report
     * false, so super also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    text = describeTrack(playlist.getCurrentItem());
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppDefaults.getLabel(this, appLabelId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and player state so refreshList can restore the row after a reload.
        savePosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each section (artist, album, year, stream status, description) shows only when
     * its text is non-empty, with the heading and divider toggled together. For dialog 3, the
     * pending track picks the lookup: a live stream with a new uri, a packaged asset, or a remote
     * file. A repeated stream uri shows empty metadata at once.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
        }
        else if (id == 3) {
            AudioItem track = pendingInfoTrack;
            if (track != null) {
                if (track.trackType.isLiveStream()) {
                    if (isNewHtml(track.uri)) {
                        pendingInfoTrack = track;
                        StreamMetadataCallback callback = new StreamMetadataCallback(this, track);
                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        infoTask = task;
                        task.execute(new String[]{track.uri});
                    }
                    else
                        showTrackInfo(track, TrackMetadata.empty());
                }
                else {
                    pendingInfoTrack = track;
                    TrackInfoCallback callback = new TrackInfoCallback(this, track);
                    if (track.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        infoTask = task;
                        try {
                            String uri = track.uri;
                            String folder = playlist.folder;
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3". A null
                            // or empty folder uses the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // AssetManager.openFd throws an IOException when the asset is missing
                            // or stored compressed; that path clears the lookup and posts
                            // DialogRefreshTask.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoTrack = null;
                            if (handler != null)
                                handler.post(new DialogRefreshTask(this, track));
                        }
                    }
                    else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{track.uri});
                    }
                }
            }
            else if (handler != null)
                handler.post(new TrackInfoErrorTask(this));
        }
    }

    /**
     * Checks the submenu items that match the modes stored in preferences, so the menu agrees with
     * the indicator icons. An unknown repeat mode checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId;
                switch (mode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match requestFileSavePermission, and only the first result is checked. The
        // pending values are cleared for every code, including codes passed to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermission = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh here. The manager's saved status decides: EXPANDED
        // repeats the expansion, and SAVED reloads with a one-day max age.
        if (playlistExpandable) {
            AdBannerHelper.refresh();
            PlaylistStatus status = Audio253293_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(AlarmManager.INTERVAL_DAY);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's live scroll offset is captured only while it is showing; otherwise the last
     * stored trackInfoScrollY is not written. The pending track is written only when non-null, so
     * onCreate reads null otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoTrack != null)
            outState.putParcelable(STATE_GETTING_INFO, pendingInfoTrack);
        outState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_REFRESH_ACTION, progressPending);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the player with the START action unless a bind is already bound or pending, and binds
     * the cache service when not bound. The three receivers are registered only when their fields
     * are null; onStop nulls them, so each start registers them once. The seek bar is then
     * refreshed, which disables it until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.zalnevio.psms.medanmp3.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.zalnevio.psms.medanmp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            cacheBound = bindService(new Intent("com.zalnevio.psms.medanmp3.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalnevio.psms.medanmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.zalnevio.psms.medanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalnevio.psms.medanmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalnevio.psms.medanmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalnevio.psms.medanmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalnevio.psms.medanmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalnevio.psms.medanmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalnevio.psms.medanmp3.Audio253293.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalnevio.psms.medanmp3.Audio253293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalnevio.psms.medanmp3.Audio253293.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalnevio.psms.medanmp3.Audio253293.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalnevio.psms.medanmp3.Audio253293.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist on stop unless the manager is already saving.
        if (playlistExpandable && !Audio253293_PlaylistManager.isSaving(this))
            savePlaylistFile();
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        if (bindRequested) {
            unbindService(playerConnection);
            // Reset by hand because onServiceDisconnected is not called for a normal unbind.
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing these cached views makes the next start look them up again and rewrite the
        // title.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 means no swatch colour, so the control bar keeps its background. The
        // foreground value is still passed on, where -1 again means theme defaults.
        if (backgroundColor != -1) {
            toolbarColorValue = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColorValue);
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Acts only while the service plays this screen's playlist, so broadcasts about other playback
     * leave these controls alone. The state text is parsed with valueOf, so an unknown name
     * throws. Every state change ends with a cache sync and a row redraw so row badges follow the
     * player.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.zalnevio.psms.medanmp3.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.STATE");
                    intent.getIntExtra("com.zalnevio.psms.medanmp3.extra.PLAYER_TYPE", 0);
                    AudioService.PlayerState currentState = AudioService.PlayerState.valueOf(state);
                    switch (currentState) {
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // A stopped player clears the title, unless the title is the no_track
                            // placeholder, which stays.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track)))
                                    setTrackTitle("");
                            }
                            break;

                        case Playing:
                            // updateSeekBar restarts the once-a-second poller that stopped at the
                            // pause.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }
                    syncCache();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.zalnevio.psms.medanmp3.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.zalnevio.psms.medanmp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.zalnevio.psms.medanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text becomes the no_track placeholder. While the player
                    // is stopped, a non-empty text is blanked unless the current title is that
                    // placeholder.
                    if (title == null || title.length() == 0)
                        title = getString(R.string.no_track);
                    else {
                        if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track)))
                                    title = "";
                            }
                        }
                    }
                    setTrackTitle(title);
                }
                else if (!"com.zalnevio.psms.medanmp3.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.zalnevio.psms.medanmp3.broadcast.ERROR".equals(action)) {
                        String message = intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.ERROR_MESSAGE");
                        if (message != null)
                            setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ignore
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalnevio.psms.medanmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.zalnevio.psms.medanmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED both install the manager's playlist while keeping the user's modes from
     * preferences, replace the service's copy and redraw. LOADED also saves the file and refreshes
     * the seek bar and blinking. EXPANDED and ERROR_EXPANDING hide the spinner, and NOT_LOADED
     * falls back to expandPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalnevio.psms.medanmp3.Audio253293.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistPlaying = false;
                if (audioService != null) {
                    // Decided before the field is replaced, so it compares against the old
                    // playlist. A service with no playlist also counts as playing this one.
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
                        playlistPlaying = true;
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio253293_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Modes come from preferences because the loaded list may carry the modes it
                    // had when it was saved.
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    replacePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylistFile();

                    if (playlistPlaying) {
                        // audioService is non-null here because playlistPlaying can be true only
                        // when the service was present.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                            startBlinking();
                    }
                }
            }
            else if ("com.zalnevio.psms.medanmp3.Audio253293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.zalnevio.psms.medanmp3.Audio253293.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistPlaying = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
                        playlistPlaying = true;
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio253293_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    replacePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.zalnevio.psms.medanmp3.Audio253293.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.zalnevio.psms.medanmp3.Audio253293.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING changes
                    // anything, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist and the player in the background. Complete
     * entries whose file is gone, or all complete entries when caching is off, are marked
     * incomplete. With a service present, queued entries may be downloaded, stale playing or
     * streaming entries are stopped, and the playing track is marked. It returns whether anything
     * changed.
     */
    final class CacheCheckTask extends AsyncTask {
        Audio253293 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Copies the activity's references once, so a field replaced during the loop does not
            // switch lists or services mid-scan.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean refreshList = false;
            if (playlist != null && activity.cacheService != null) {
                boolean keepDownloads = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem playingTrack;
                    if (playingThisPlaylist)
                        playingTrack = audioService.getCurrentItem();
                    else
                        playingTrack = AudioItem.empty();
                    int numTracks = playlist.size();
                    for (int i = 0; i < numTracks; ++i) {
                        // Checked on each row so that syncCache or onStop can end a long scan
                        // early.
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean thisTrackPlaying = item.isSameAs(playingTrack);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    // Example: with caching off, every complete entry is marked
                                    // incomplete even when its file still exists.
                                    if (!(keepDownloads && activity.hasCachedFile(uri))) {
                                        activity.cacheService.setComplete(uri, false);
                                        refreshList = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only with auto-download on, and
                                // only for downloadable, non-live tracks.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.trackType.isLiveStream())
                                            activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // An entry still marked playing or streaming is reset to
                                    // STOPPED unless it belongs to the track this playlist is
                                    // actually playing.
                                    if (!playingThisPlaylist || !thisTrackPlaying) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        refreshList = true;
                                    }
                                }
                            }
                            // The playing track gets STREAMING or PLAYING depending on the source,
                            // or PAUSED; no status is written while it is stopped or preparing.
                            if (playingThisPlaylist && thisTrackPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        refreshList = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        refreshList = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the completeness check runs.
                    int numTracks = playlist.size();
                    for (int i = 0; i < numTracks; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    if (!(keepDownloads && activity.hasCachedFile(uri))) {
                                        activity.cacheService.setComplete(uri, false);
                                        refreshList = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(refreshList);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshList = (Boolean) result;
            // A cancelled task skips the redraw, so a superseded scan cannot refresh rows after
            // its replacement has started.
            if (!isCancelled()) {
                if (refreshList && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
