/*
 * Shows one playlist of audio tracks as a list with player controls, and drives playback through a
 * bound AudioService while the rows show download state kept by a bound AudioCacheService. A fixed
 * playlist is built straight from resource arrays; an expandable one comes from
 * Audio253294_PlaylistManager, which loads, expands and saves it as a JSON file and answers with
 * broadcasts to PlaylistManagerReceiver. Both services are bound in onStart and unbound in onStop,
 * and the three broadcast receivers are registered and unregistered in the same pair. The
 * activity's playlist and the service's playlist are kept in step by comparing them with
 * isSamePlaylist, so controls only act on the service while it holds this playlist. Shuffle and
 * repeat choices are stored in shared preferences and applied to every playlist that gets loaded.
 * Context menu actions, dialogs and permission requests pass track indexes and request codes
 * between their asynchronous steps through the pending fields.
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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu callback, so PlaylistAdapter reports taps and long presses back here with the row
 * index.
 */
public class Audio253294
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
    /**
     * Request codes for the WRITE_EXTERNAL_STORAGE request; each maps to one RingtoneManager sound
     * type in requestStorageThenSetSound and onRequestPermissionsResult, and pendingRequestCode
     * holds one of them while a request is open.
     */
    private static final int REQUEST_WRITE_RINGTONE = 1;
    private static final int REQUEST_WRITE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_ALARM = 3;
    /**
     * Request code for the system write-settings screen; its result arrives in onActivityResult,
     * not in onRequestPermissionsResult like the three codes above.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean initialized = true;

    /**
     * Static, so one helper serves every instance of this activity; isParentReachable delegates to
     * it.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * -1 means the label resource has not been looked up; onCreate fills it from AppDefaults, and
     * both share paths use the label for fallback text when no track title is available.
     */
    int appLabelId = -1;

    private int toolbarColor;
    /**
     * Carry a sound-setting request across the write-settings screen, the explanation dialog and
     * the permission prompt; -1 in either means nothing is pending. Each path that grants, denies
     * or cancels the request resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * True only on a fresh start with no saved state. Whichever of onServiceConnected and
     * refreshAdapter first sees both a playlist and the service may start track 0, and then clears
     * it so the auto-start happens at most once.
     */
    private boolean needsInitialLoad;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedForConfigChange;
    /**
     * serviceBound turns true when the connection callback runs, bindRequested as soon as
     * bindService is called; onStart tests both so it does not bind a second time while a
     * connection is still on its way.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private Playlist playlist;
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; onServiceDisconnected
     * leaves it set and only clears serviceBound.
     */
    private AudioService audioService;

    private CacheSession cacheSession;
    /**
     * Set when the cache service connects; the context-menu download and delete actions fall back
     * to starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Cached view lookups; trackTitleText and seekBar are set to null in onStop and playTrackAt so
     * the next access finds the views again.
     */
    private TextView trackTitleText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle; saved in the instance state so the title survives
     * recreation, and compared with the no_track string to decide whether a stop should blank it.
     */
    private String statusText;
    /**
     * The refresh action item while the options menu keeps one; null when needRefreshAction is
     * false or before the menu is built.
     */
    private MenuItem refreshMenuItem;

    /**
     * Track info dialog state: trackInfoTask is the running lookup, gettingTrackInfoItem the item
     * being looked up, and the trackInfo strings and scroll offset feed onPrepareDialog for dialog
     * 2. The strings, offset and item are saved in onSaveInstanceState so the dialog can be
     * refilled after recreation.
     */
    TrackInfoTask trackInfoTask;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Declared volatile, so a write on any thread is seen at once by the others. isNewBadHtml
     * compares stream URIs against it, and a stream whose URI equals it gets empty metadata
     * instead of a new lookup.
     */
    volatile String lastBadHtml;
    int trackInfoScrollY;
    AudioItem gettingTrackInfoItem;
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * One Toast reused by showToast, so rapid shuffle and repeat taps replace the message on
     * screen instead of queueing toasts.
     */
    private Toast toast = null;

    /**
     * Active and inactive tints for the control icons and indicators; applyThemeColors replaces
     * both from the toolbar theme or the toolbar swatch.
     */
    private int toolbarIconColor = -536870913;
    private int inactiveIconColor = -536870913;

    /**
     * Switches for the per-row context menu entries; onCreateItemContextMenu adds an entry only
     * when its flag is set, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Chooses in onCreateOptionsMenu whether the toolbar share action is forced visible or removed
     * from the menu.
     */
    private boolean shareActionEnabled = true;

    /**
     * True when the refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation then. It is saved under
     * StartProgressWhenActionReady.
     */
    private boolean progressActive;
    /**
     * True when the resource track list must be expanded by the playlist manager; it picks the
     * load path in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Phase of the paused-time blink, flipped on every BlinkHelper tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it by lookup results
     * run on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int lastRotationValue = -1;

    /**
     * At most one sync runs: syncCache cancels the previous task before starting a new one, and
     * onStop cancels and drops it.
     */
    private Audio253294.TrackCacheSyncTask cacheSyncTask;

    /**
     * Builds the text shared for an item: the title, then whichever of artist, album and year are
     * non-empty in parentheses joined by commas, then the URI when the item has a shareable one.
     * For example title Song, artist A and year 1999 give "Song (A, 1999)". Without a title the
     * URI alone is used. The result always goes through the listening_to format string, with empty
     * text for a null item.
     */
    private String formatNowPlaying(final AudioItem currentItem)
    {
        String text = "";

        if (currentItem != null)
        {
            String title = currentItem.title;

            if (title != null && title.length() > 0)
            {
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesised part is added only when at least one of the three fields is
                // present, so a bare title stays bare.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    // The comma goes before each field after the first present one; album and year
                    // alone give "(Album, 2001)".
                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum)
                            title += ", " + album;

                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += album;

                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // Only titled items get the URI appended here; the untitled branch below already
                // uses the URI as the whole text.
                if (currentItem.hasShareableUri())
                {
                    if (title.length() > 0)
                        title += " ";

                    title += currentItem.uri;
                }
            }
            else
            {
                String url = currentItem.uri;

                if (url != null && url.length() > 0)
                    title = currentItem.uri;
                else
                    title = "";
            }

            text = title;
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Runs when a bind from onStart or playTrackAt completes. It gives an empty service this
     * playlist, adopts the service's playlist object when both are the same playlist so the rows
     * follow the service's current index and state, then applies the stored shuffle and repeat
     * indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName inClassName, IBinder inService)
        {
            // The binder hands over the service object itself; the activity queries and configures
            // it directly, while play, pause and stop go through startService intents.
            audioService = (AudioService)((ServiceBinder)inService).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // A paused player gets its blinking time as soon as the activity reconnects, without
            // waiting for a state broadcast.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                if (progressBlinker != null)
                    progressBlinker.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service is given this playlist with autoplay off, so binding alone does
                // not start audio.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // First load only: start track 0 when nothing plays, or when the service is paused
                // on another playlist; a service that is playing something else is left alone.
                if (needsInitialLoad)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist()))
                        playTrackAt(0);
                    needsInitialLoad = false;
                }
            }

            // Indicators are read from the stored preferences, because those hold what
            // setShuffleMode and setRepeatMode last chose.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName inClassName)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at this activity's cache file and starts a cache sync
     * so row states match the stored downloads; on disconnect it drops the flag that onStop tests
     * before unbinding.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName inClassName, IBinder inService)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)inService).serviceRef.get();
            cacheServiceBound = true;
            // The cache file name is specific to this activity, so switchCache has to run before
            // syncCache reads any items.
            audioCacheService.switchCache("Audio253294_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName inClassName)
        {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    // Toggles the current time text on and off
    private BlinkHelper progressBlinker = new BlinkHelper(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeText != null)
            {
                // The visibility is set from the old phase before the phase flips, so consecutive
                // ticks alternate; stopping the blinker leaves whatever state was last set, which
                // is why every caller sets VISIBLE right after stop.
                if (blinkVisible)
                    currentTimeText.setVisibility(View.VISIBLE);
                else
                    currentTimeText.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar once a second while playing
    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // getCurrentPosition returns -1 when no position is known; the bar is still
                    // given that value and the text reads 0:00.
                    int position = audioService.getCurrentPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The runnable reposts itself only while the service reports playing, so a
                    // pause or stop ends the loop after at most one more tick; updateSeekBar
                    // starts it again.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(positionUpdater, 1000);
                }
            }
        }
    };

    // Brings the cache states of the rows in line with the player
    private void syncCache()
    {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an older sync never
        // redraws the rows, and its loop stops at its next isCancelled check.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);

        cacheSyncTask = new TrackCacheSyncTask();
        // The task reads the playlist and both services through this field, so it must be set
        // before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Asks Audio253294_PlaylistManager to load the saved JSON playlist, passing inMaxAgeMS under
     * the max-age extra; onCreate passes one day normally and 0 while track info is showing or
     * being fetched. The answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
     * the receiver fall back to expandPlaylist.
     */
    private void loadPlaylist(final long inMaxAgeMS)
    {
        Intent intent = new Intent("com.zalnevio.psms.medanmp3.Audio253294.PlaylistManager.action.LOAD", null, this, Audio253294_PlaylistManager.class);

        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME", "Audio253294_playlist.json");
        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", inMaxAgeMS);

        startService(intent);
    }

    /**
     * Turns a lookup result into the info dialog. The task fields are cleared first so cancelling
     * the progress dialog no longer finds a task, and the dialog work is posted to mainHandler so
     * it runs on the UI thread whichever thread calls this. Dialog 3 (progress) is removed and
     * dialog 2 shown, and onPrepareDialog fills dialog 2 from the fields set here.
     */
    void showTrackInfoDialog(final AudioItem currentItem, final TrackMetadata result)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // A null or empty result leaves only the item's title and an empty status
                    // block, which onPrepareDialog then hides.
                    if (result == null || result == TrackMetadata.empty())
                    {
                        trackInfoTitle = currentItem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String separator = System.getProperty("line.separator");
                        String title = currentItem.title;
                        String trackTitle = result.getSongTitle();

                        // The stream's current song title goes two line breaks below the item
                        // title, for example "Station", blank line, "Song".
                        if (trackTitle.length() > 0)
                        {
                            title += separator;
                            title += separator;
                            title += trackTitle;
                        }

                        trackInfoTitle = title;

                        String shoutcast = "";
                        // A status of 0 reads as offline, any other value as online.
                        String online = result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        int currentListeners = result.currentListeners;
                        int uniqueListeners = result.uniqueListeners;
                        int peakListeners = result.peakListeners;
                        int maxListeners = result.maxListeners;
                        int bitrate = result.bitrate;

                        // Five lines: online state, current and unique listeners, peak, maximum
                        // and bitrate, joined by the platform line separator with none after the
                        // last.
                        shoutcast += online + separator;
                        shoutcast += getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners) + separator;
                        shoutcast += getString(R.string.metadata_peak_listeners, peakListeners) + separator;
                        shoutcast += getString(R.string.metadata_max_listeners, maxListeners) + separator;
                        shoutcast += getString(R.string.metadata_bitrate, bitrate);

                        trackInfoShoutcast = shoutcast;
                    }

                    // Artist, album and year are blanked so their rows stay hidden; the
                    // description is the only field taken from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = currentItem.description;
                    // A newly shown dialog starts scrolled to the top; only a recreation brings
                    // back a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewBadHtml(currentItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it active; SEQUENTIAL and any other mode reload the
     * shuffle icon and tint it inactive.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            Drawable shuffleIcon;

            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(shuffleIcon);
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(shuffleIcon);
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Collapses the refresh action view and clears progressActive, so a later onCreateOptionsMenu
     * does not start the animation again.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        progressActive = false;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the indicator
     * and stores the mode under PLAYLIST_MODE. The service copy is reshuffled only when
     * hasSameOrder reports it differs from the freshly shuffled local order.
     */
    private void setShuffleMode(final Playlist.ShuffleMode inMode, final String inToastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = inMode;

            if (inMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = inMode;

            // With no local playlist the service copy counts as different and is shuffled.
            if (inMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean playlistDifferent = playlist != null ? (!servicePlaylist.hasSameOrder(playlist)) : true;

                if (playlistDifferent)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(inMode);

        // commit stores the value before returning, so loadShuffleMode called right after, as
        // onPrepareOptionsMenu does, sees the new mode.
        SharedPreferences settings = getSharedPreferences("com.zalnevio.psms.medanmp3.AudioActivity", MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", inMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so only the indicator buttons show a toast.
        if (inToastMessage != null && inToastMessage.length() > 0)
            showToast(inToastMessage);
    }

    /**
     * Reads the stored mode, with SEQUENTIAL when nothing is stored. Enum.valueOf never returns
     * null and throws for a name that is not a constant, so the fallbacks below run only when
     * getSharedPreferences gives null.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.zalnevio.psms.medanmp3.AudioActivity", MODE_PRIVATE);

        if (settings != null)
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK switches to the repeat-one icon tinted
     * active, and ALL_TRACKS shows the plain repeat icon tinted active.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode)
    {
        ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatImageView != null)
        {
            Drawable repeatIcon;

            switch (mode)
            {
                case OFF:
                    repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatImageView.setImageDrawable(repeatIcon);
                    repeatImageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatImageView.setImageDrawable(repeatIcon);
                    repeatImageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatImageView.setImageDrawable(repeatIcon);
                    repeatImageView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    // This second setColorFilter replaces the one set on the line before, so
                    // ALL_TRACKS ends with the same toolbar icon tint as ONE_TRACK.
                    repeatImageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatImageView.setImageDrawable(repeatIcon);
                    repeatImageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the repeat mode is given to the service through its own setter rather than
     * by editing the service's playlist. The mode is stored under REPEAT_MODE in the same
     * preferences file that loadRepeatMode reads.
     */
    private void setRepeatMode(final Playlist.RepeatMode inMode, final String inToastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(inMode);

        if (playlist != null)
            playlist.repeatMode = inMode;

        updateRepeatIndicator(inMode);

        SharedPreferences settings = getSharedPreferences("com.zalnevio.psms.medanmp3.AudioActivity", MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", inMode.name());
                editor.commit();
            }
        }

        if (inToastMessage != null && inToastMessage.length() > 0)
            showToast(inToastMessage);
    }

    /**
     * Same scheme as loadShuffleMode, with OFF as the default when nothing is stored; the
     * fallbacks run only when getSharedPreferences gives null.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.zalnevio.psms.medanmp3.AudioActivity", MODE_PRIVATE);

        if (settings != null)
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Both buttons go to the one click listener, which tells them apart by its which argument;
     * dismissing with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String inMessage, DialogInterface.OnClickListener inOnClickListener, DialogInterface.OnCancelListener inOnCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(inMessage)
            .setPositiveButton(android.R.string.ok, inOnClickListener)
            .setNegativeButton(android.R.string.cancel, inOnClickListener)
            .setOnCancelListener(inOnCancelListener)
            .create()
            .show();
    }

    /**
     * Pause shows instead of play only when the service plays and holds this playlist, so playback
     * started from another playlist leaves this screen showing play. The two buttons are looked up
     * once and cached.
     */
    private void updatePlayPauseButtons(final boolean isPlaying)
    {
        final boolean localIsPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (localIsPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (localIsPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the control tints. inTitleColor of -1 means no swatch colour, so the toolbar theme's
     * text colour is used when the theme attribute resolves, and otherwise the previous
     * toolbarIconColor stays. The inactive tint is derived from the active one through the toolbar
     * theme, or equals it when there is no such theme.
     */
    private void applyThemeColors(final int inTitleColor)
    {
        if (inTitleColor == -1)
        {
            final int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
                toolbarIconColor = ThemeAttributes.getTextColor(ThemeAttributes.obtainTheme(this, toolbarTheme));
        }
        else
        {
            toolbarIconColor = inTitleColor;
        }

        // Shuffle and repeat icons get the inactive tint at the end of this method; the indicator
        // updates re-tint them by mode afterwards.
        inactiveIconColor = toolbarIconColor;

        final int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
            inactiveIconColor = ThemeAttributes.getInactiveColor(ThemeAttributes.obtainTheme(this, toolbarTheme), toolbarIconColor);

        ImageView playImageView = (ImageView)findViewById(R.id.play);

        if (playImageView != null)
            playImageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);

        if (pauseImageView != null)
            pauseImageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);

        TextView titleTextView = (TextView)findViewById(R.id.track_title);

        if (titleTextView != null)
            titleTextView.setTextColor(toolbarIconColor);

        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);

        if (currentTimeTextView != null)
            currentTimeTextView.setTextColor(toolbarIconColor);

        ImageView prevImageView = (ImageView)findViewById(R.id.prev);

        if (prevImageView != null)
            prevImageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);

        ImageView nextImageView = (ImageView)findViewById(R.id.next);

        if (nextImageView != null)
            nextImageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleImageView = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleImageView != null)
            shuffleImageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatImageView != null)
            repeatImageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);

        if (totalTimeTextView != null)
            totalTimeTextView.setTextColor(toolbarIconColor);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, the device has a phone radio; the first
     * failure shows a toast. When all pass, SetRingtoneService is started with the item, the
     * playlist folder and the sound type.
     */
    private void setSoundFromItem(final int inItemIndex, final int inRingtoneType)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(inItemIndex) ? playlist.getItem(inItemIndex) : null;

                if (item != null)
                {
                    // getSoundTypeName throws for any type other than the three RingtoneManager
                    // ones, so callers pass only those.
                    if (item.trackType.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(inRingtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isCellularAvailable() && inRingtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.zalnevio.psms.medanmp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zalnevio.psms.medanmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zalnevio.psms.medanmp3.SetRingtoneService.RINGTONE_TYPE", inRingtoneType);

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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(inRingtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Before Android 6.0 (API 23) WRITE_SETTINGS is granted at install, so only M and later ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);
        else
            canWriteSettings = true;

        return canWriteSettings;
    }

    /**
     * First step of setting a sound when writing settings is not yet allowed: stores the request,
     * then asks the user whether to open the system write-settings screen. Its result reaches
     * onActivityResult with REQUEST_WRITE_SETTINGS, which uses the stored code and index to go on
     * to the storage permission step; declining or cancelling clears them.
     */
    private void requestWriteSettingsForSound(final int inRequestCode, final int inPosition)
    {
         pendingRequestCode = inRequestCode;
         pendingTrackIndex = inPosition;
         showConfirmDialog(getString(R.string.write_settings_permission_request),
             new DialogInterface.OnClickListener()
             {
                 @Override
                 public void onClick(DialogInterface dialog, int which)
                 {
                     switch (which)
                     {
                         case DialogInterface.BUTTON_POSITIVE:
                             Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                             // The package URI opens the write-settings page for this one app
                             // rather than the general list.
                             intent.setData(Uri.parse("package:com.zalnevio.psms.medanmp3"));
                             startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                             break;

                         case DialogInterface.BUTTON_NEGATIVE:
                         default:
                             pendingRequestCode = -1;
                             pendingTrackIndex = -1;
                             break;
                     }
                 }
             },
             new DialogInterface.OnCancelListener()
             {
                 @Override
                 public void onCancel(DialogInterface dialog)
                 {
                     pendingRequestCode = -1;
                     pendingTrackIndex = -1;
                 }
             }
         );
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int inRingtoneType)
    {
        String typeName;

        switch (inRingtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + inRingtoneType);
        }

        return typeName;
    }

    /**
     * The view is looked up on first use and cached; a failed lookup is tried again on the next
     * call.
     */
    private void setTotalTimeText(final String inTime)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);

        if (totalTimeText != null)
            totalTimeText.setText(inTime);
    }

    /**
     * Marks inIndex as current, then asks the service to play it with a start intent carrying the
     * index. The item is taken from the adapter, so before the adapter exists, for an index
     * without an item, or while audioService is null, only the playlist's current index changes.
     * trackTitleText is cleared so the next updateSeekBar reloads the title from the service.
     */
    private void playTrackAt(final int inIndex)
    {
        AudioItem audioItem = null;

        if (playlist != null)
            playlist.setCurrentIndex(inIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null)
            audioItem = adapter.getItem(inIndex);

        if (audioItem != null)
        {
            if (audioService != null)
            {
                // The playlist is handed to the service before every play, so the service plays
                // from this list even when another activity had set its own.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                // The action string comes from the service, and the intent targets the service's
                // own class.
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                serviceIntent.putExtra("com.zalnevio.psms.medanmp3.extra.TRACK_INDEX", inIndex);
                startService(serviceIntent);
                trackTitleText = null;

                // When the connection is not up, bind again and let onServiceConnected refresh the
                // seek bar; otherwise refresh it now.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(final String inTime)
    {
        if (currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);

        if (currentTimeText != null)
            currentTimeText.setText(inTime);
    }

    /**
     * Looks the bar up on every call because onStop sets the field to null. When the service holds
     * this playlist the bar is enabled, its listener wired and the play and pause buttons synced;
     * when the service is also prepared, maximum, position and total time come from the service
     * and the once-a-second updater restarts while playing. Otherwise the bar is disabled.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    // The maximum is the duration in the same units getCurrentPosition and seekTo
                    // use, so values pass between them without conversion.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleText == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getCurrentPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    // -1 from getDuration means unknown and is shown as 0:00.
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(positionUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                // Setup listener so seek bar can adjust the playing position
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek the player; progress set by this code arrives with
                        // fromUser false, so position updates from the service do not feed back
                        // into seekTo.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // Buttons follow the service state on every refresh, including the first one after
                // a reconnect.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, so reloads keep the
     * same adapter. The saved first visible row is restored each time, 0 when none was saved.
     */
    private void refreshAdapter()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio253294));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // getPreferences is this activity's own file, separate from the shuffle and repeat
            // preferences; saveListPosition writes listIndex there.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null)
            {
                int listIndex = settings.getInt("listIndex", 0);

                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // On first load, start the new playlist if the service is stopped or paused on another playlist
            if (needsInitialLoad && playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                boolean isPlaylistSame = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistSame))
                    playTrackAt(0);

                needsInitialLoad = false;
            }
        }
    }

    /**
     * Stores the first fully visible row together with the playlist's player state and current
     * index. Called from onPause and before a refresh so the list reopens at the same place.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION (-1) comes back when no row is fully visible, for example in an empty
            // list, and is stored as 0.
            if (firstItem == RecyclerView.NO_POSITION)
                firstItem = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstItem);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Yields "audio_event" from the lowered type name.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Null or empty messages are ignored; one Toast object is created on first use and reused, so
     * each new message replaces the previous one.
     */
    private void showToast(final String inMessage)
    {
        if (inMessage != null && inMessage.length() > 0)
        {
            // create toast object only once
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(inMessage);
                toast.show();
            }
        }
    }

    /**
     * Reports false only when TelephonyManager says the device has no phone radio; a missing
     * TelephonyManager counts as available. The ringtone entry and setSoundFromItem both test it.
     */
    private boolean isCellularAvailable()
    {
        boolean available = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            available = false;

        return available;
    }

    /**
     * Records the text in statusText even when the view is missing, so onSaveInstanceState still
     * saves it.
     */
    private void setTrackTitle(final String inTitle)
    {
        statusText = inTitle;

        if (trackTitleText == null)
            trackTitleText = (TextView)findViewById(R.id.track_title);

        if (trackTitleText != null)
            trackTitleText.setText(inTitle);
    }

    /**
     * False while no service reference or playlist exists; otherwise isSamePlaylist decides, so a
     * service playing another activity's playlist does not count.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean playingThisPlaylist = false;

        if (audioService != null && playlist != null)
            playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        return playingThisPlaylist;
    }

    /**
     * True when the URI differs from lastBadHtml; a null URI gives false, and while lastBadHtml is
     * null every non-null URI counts as new.
     */
    private boolean isNewBadHtml(final String inUri)
    {
        boolean isNewBadHtml = false;

        if (inUri != null)
        {
            if (!inUri.equals(lastBadHtml))
                isNewBadHtml = true;
        }

        return isNewBadHtml;
    }

    /**
     * When the menu item exists its action view is expanded now; otherwise progressActive records
     * the request and onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            progressActive = false;
        }
        else
        {
            progressActive = true;
        }
    }

    /**
     * Builds a playlist carrying this activity's id and stored modes, places it in the manager's
     * static holder, then asks the manager to expand it from the four resource arrays and save the
     * result to the JSON file. The answer is PLAYLIST_EXPANDED or an ERROR broadcast, and both
     * stop the refresh animation started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.zalnevio.psms.medanmp3.Audio253294.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio253294_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        // Same id as the resource-built playlist in onCreate.
        builder.id = "Audio253294/playlist_734242_417767_253294";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();

        Audio253294_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio253294_track_files);
        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio253294_track_titles);
        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio253294_track_descriptions);
        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio253294_track_types);
        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME", "Audio253294_playlist.json");
        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Places the current playlist in the manager's static holder and asks the manager to write it
     * to the JSON file. Called from onStop and after each load.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.zalnevio.psms.medanmp3.Audio253294.PlaylistManager.action.SAVE", null, this, Audio253294_PlaylistManager.class);

        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME", "Audio253294_playlist.json");
        Audio253294_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Gives a freshly loaded playlist to the service while keeping the service's place in it. If
     * matches says the two already agree, only the player state is copied; if the service holds
     * another playlist altogether, the method returns and the service is left alone. Otherwise the
     * current index is carried over and the state copied before the service takes the new
     * playlist.
     */
    private void syncServicePlaylist(final Playlist inPlaylist)
    {
        if (audioService != null && inPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.validate();

                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(inPlaylist))
                        return;

                    // Keep tracking the playing item in the service when the playlists are the same.
                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is kept when it still points at the service's current
                    // item. For example, if the service is at index 2 but its current item is no
                    // longer at index 2, the new list is searched for that item, first by equality
                    // and then by URI; finding it at 5 makes 5 current. If neither search finds
                    // it, the index stays -1 and the new list keeps its own current index.
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = inPlaylist.indexOf(currentItem);

                            if (index == -1)
                                index = inPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }

                    if (inPlaylist.isValidIndex(index))
                        inPlaylist.setCurrentIndex(index);
                }

                // Reached only when the playlists match or are the same playlist; the return above
                // skips both this and setPlaylist for another activity's list.
                inPlaylist.playerState = audioService.getPlayerState();
            }

            // Also runs when the service has no playlist yet, so the first loaded playlist becomes
            // the service's.
            audioService.setPlaylist(inPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Only the write-settings screen is handled: when the grant went through and a request is
     * pending, it moves on to the storage permission step, otherwise the pending request is
     * dropped. Every result still goes to the superclass.
     */
    @Override
    protected void onActivityResult(final int inRequestCode, final int inResultCode, final Intent inData)
    {
        if (inRequestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestStorageThenSetSound(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(inRequestCode, inResultCode, inData);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play, pause and stop send intents to the service; prev and next
     * go to the service only when it holds this playlist, and otherwise just move the local
     * current track and redraw the rows. Shuffle toggles and repeat cycles, both based on the
     * stored modes.
     */
    @Override
    public void onClick(View inView)
    {
        if (inView != null)
        {
            int id = inView.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // May be -1 when the playlist has no current track, and 0 when there is no
                    // playlist; the service receives the value as given.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                    serviceIntent.putExtra("com.zalnevio.psms.medanmp3.extra.TRACK_INDEX", trackIndex);
                    // PLAYER_TYPE 0 goes with every play, the same value onStart uses when
                    // binding.
                    serviceIntent.putExtra("com.zalnevio.psms.medanmp3.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                boolean playingThisPlaylist = isPlayingThisPlaylist();

                if (playingThisPlaylist)
                {
                    // audioService is non-null here because isPlayingThisPlaylist returned true.
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        // Moving the current track without playing lets the user choose a track
                        // before pressing play, which starts from the playlist's current index.
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                boolean playingThisPlaylist = isPlayingThisPlaylist();

                if (playingThisPlaylist)
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AddReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode mode = loadShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap moves one step through OFF, ONE_TRACK and ALL_TRACKS and back to OFF,
                // with a toast naming the new mode.
                Playlist.RepeatMode mode = loadRepeatMode();

                switch (mode)
                {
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
     * Second step of setting a sound: makes sure WRITE_EXTERNAL_STORAGE is granted, then calls
     * setSoundFromItem with the type that matches the request code. Without the grant it asks,
     * after an explanation dialog when the platform says one is due; the answer arrives in
     * onRequestPermissionsResult under the same code, which reads pendingTrackIndex for the track.
     */
    private void requestStorageThenSetSound(final int requestCode, final int inPosition)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = inPosition;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show a message explaining that we need the permission?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode is read at click time; it still holds
                                    // requestCode because the method stored it above.
                                    ActivityCompat.requestPermissions(Audio253294.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case REQUEST_WRITE_RINGTONE:
                    setSoundFromItem(inPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_WRITE_NOTIFICATION:
                    setSoundFromItem(inPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_ALARM:
                    setSoundFromItem(inPosition, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The sound was handed off at once, so nothing stays pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Rows' entries carry the row index as item id and the action as group id; an id of -1 goes to
     * the superclass. Each action group returns handled even when its action was skipped, so the
     * superclass only sees groups not listed here.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem inItem)
    {
        boolean handled = false;
        int itemIndex = inItem.getItemId();

        // Track menu items carry the track index as their id; anything else goes to the parent class.
        if (itemIndex != -1)
        {
            switch (inItem.getGroupId())
            {
                // Track info: remembers the item and opens progress dialog 3, whose
                // onPrepareDialog starts the lookup.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem currentItem = playlist.getItem(itemIndex);

                        if (currentItem != null)
                        {
                            currentItem.trackType.isLiveStream();

                            gettingTrackInfoItem = currentItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;

                // Ringtone, notification and alarm share one chain: write-settings permission
                // first, then storage permission, then setSoundFromItem.
                case 1:
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                            requestStorageThenSetSound(REQUEST_WRITE_RINGTONE, itemIndex);
                        else
                            requestWriteSettingsForSound(REQUEST_WRITE_RINGTONE, itemIndex);
                    }
                    handled = true;
                    break;

                case 2:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                            requestStorageThenSetSound(REQUEST_WRITE_NOTIFICATION, itemIndex);
                        else
                            requestWriteSettingsForSound(REQUEST_WRITE_NOTIFICATION, itemIndex);
                    }
                    handled = true;
                    break;

                case 3:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                            requestStorageThenSetSound(REQUEST_WRITE_ALARM, itemIndex);
                        else
                            requestWriteSettingsForSound(REQUEST_WRITE_ALARM, itemIndex);
                    }
                    handled = true;
                    break;

                // Shares the formatted text for the row's item as plain text, with the app label
                // in the listening_to string when that text is empty; a missing playlist or item
                // shows a toast instead.
                case 4:
                    if (shareMenuEnabled)
                    {
                        Intent shareIntent;

                        if (playlist != null)
                        {
                            AudioItem currentItem = playlist.getItem(itemIndex);

                            if (currentItem != null)
                            {
                                String nowPlaying = formatNowPlaying(currentItem);
                                String shareText = nowPlaying.length() == 0
                                    ? getString(R.string.listening_to, AppDefaults.getLabel(this, appLabelId))
                                    : nowPlaying;

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    handled = true;
                    break;

                // Downloads the row's item, through the bound cache service or, when unbound, by
                // starting AudioCacheService with a DOWNLOAD intent that sets AUTOPLAY true. Live
                // streams and items that are not downloadable are skipped.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem currentItem = playlist.getItem(itemIndex);

                        if (currentItem != null)
                        {
                            if (currentItem.isDownloadable() && !currentItem.trackType.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(currentItem.uri, false, true);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.zalnevio.psms.medanmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.zalnevio.psms.medanmp3.extra.FROM_URI", currentItem.uri);
                                    intent.putExtra("com.zalnevio.psms.medanmp3.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                    break;

                // Same as the group above, but the intent sets AUTOPLAY false and the last
                // download argument is false.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem currentItem = playlist.getItem(itemIndex);

                        if (currentItem != null)
                        {
                            if (currentItem.isDownloadable() && !currentItem.trackType.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(currentItem.uri, false, false);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.zalnevio.psms.medanmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.zalnevio.psms.medanmp3.extra.FROM_URI", currentItem.uri);
                                    intent.putExtra("com.zalnevio.psms.medanmp3.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                // Deletes the row's cached copy through the bound service, or with a DELETE intent
                // when unbound.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem currentItem = playlist.getItem(itemIndex);

                        if (currentItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(currentItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.zalnevio.psms.medanmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.zalnevio.psms.medanmp3.extra.FROM_URI", currentItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Cancelling needs the bound cache service; while it is unbound nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem currentItem = playlist.getItem(itemIndex);

                        if (currentItem != null)
                            audioCacheService.cancelDownload(currentItem.uri);
                    }
                    handled = true;
                    break;

                // Resets the saved progress of the row's track to 0. When that track is the
                // service's current one on this playlist, playback also seeks to 0. The rows are
                // redrawn only when something was reset, which sameItemPlaying records.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean sameItemPlaying = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()))
                        {
                            // Current track of this playlist: the player seeks to the start as
                            // well as the stored progress.
                            if (playlist.isCurrentIndex(itemIndex))
                            {
                                sameItemPlaying = true;

                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                if (audioCacheService != null)
                                    audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }
                            else
                            {
                                sameItemPlaying = false;

                                // Any other row: only the stored progress is reset, which needs
                                // the bound cache service.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                                    sameItemPlaying = true;
                                }
                            }
                        }
                        else
                        {
                            sameItemPlaying = false;

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                                sameItemPlaying = true;
                            }
                        }

                        if (sameItemPlaying)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;

                // Both play groups play the row's track the same way a row tap does.
                case 14:
                    playTrackAt(itemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case 15:
                    playTrackAt(itemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                // Pause and stop only act when the row is the service's current track on this
                // playlist; other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;

                case 17:
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;

                default:
                    handled = super.onContextItemSelected(inItem);
                    break;
            }
        }
        else
            handled = super.onContextItemSelected(inItem);

        return handled;
    }

    /**
     * Builds the long-press menu for a row, with the row index as item id and the action as group
     * id, matching onContextItemSelected. The track info entry needs an item, and the ringtone
     * entry also needs a phone radio. A missing playlist or invalid index leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu inMenu, final int inItemIndex)
    {
        if (playlist != null && playlist.isValidIndex(inItemIndex))
        {
            AudioItem item = playlist.getItem(inItemIndex);

            if (item != null)
            {
                inMenu.setHeaderTitle(item.title);
                inMenu.add(6, inItemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
                inMenu.setHeaderTitle(R.string.audio_context_menu_title);

            // setSoundFromItem tests the same phone radio condition again before setting a
            // ringtone.
            if (ringtoneMenuEnabled && isCellularAvailable())
                inMenu.add(1, inItemIndex, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                inMenu.add(2, inItemIndex, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                inMenu.add(3, inItemIndex, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
            {
                inMenu.add(4, inItemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio253294_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Class names of the activities that count as parents, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static helper.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Builds the controls and list, restores the track info and menu state from a saved bundle,
     * and chooses the playlist source. When the playlist manager is idle, an expandable playlist
     * is loaded from its file with the result coming by broadcast, and a fixed one is built here
     * from the resource arrays. When the manager is busy, its pending broadcast supplies the
     * playlist and only the refresh flags and animation are set. Binding the services waits for
     * onStart.
     */
    @Override
    public void onCreate(final Bundle inSavedInstanceState)
    {
        super.onCreate(inSavedInstanceState);
        setToolbarTitle(R.string.Audio253294_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            // NO_ID leaves the inflated root with whatever id its own layout gives it instead of
            // an id from the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevStationButton = (ImageButton)findViewById(R.id.prev);

        if (prevStationButton != null)
            prevStationButton.setOnClickListener(this);

        ImageButton nextStationButton = (ImageButton)findViewById(R.id.next);

        if (nextStationButton != null)
            nextStationButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its rows, so item changes need no new
        // measure pass for the list.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1)
            appLabelId = AppDefaults.getLabelResId(this);

        boolean showingOrGettingTrackInfo = false;

        if (inSavedInstanceState != null)
        {
            // A showing dialog or a lookup still in progress both count as track info activity,
            // which makes the load below use a max age of 0 instead of one day.
            showingOrGettingTrackInfo = showingTrackInfo = inSavedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys here must match those written in onSaveInstanceState exactly, including
            // LastBad7Html.
            lastBadHtml = inSavedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = inSavedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingTrackInfoItem != null)
                showingOrGettingTrackInfo = true;

            trackInfoTitle = inSavedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = inSavedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = inSavedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = inSavedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = inSavedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = inSavedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = inSavedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = inSavedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            progressActive = inSavedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = inSavedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = inSavedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A saved bundle means a recreation, so the first-load auto-start is skipped.
        needsInitialLoad = (inSavedInstanceState == null);

        if (!Audio253294_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio253294_track_types, R.array.Audio253294_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A normal launch passes INTERVAL_DAY, 86,400,000 ms; a recreation with track info
                // showing or pending passes 0.
                loadPlaylist(!showingTrackInfo && !showingOrGettingTrackInfo ? AlarmManager.INTERVAL_DAY : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.id = "Audio253294/playlist_734242_417767_253294";

                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio253294_track_files,
                                        R.array.Audio253294_track_titles,
                                        R.array.Audio253294_track_descriptions,
                                        R.array.Audio253294_track_types);

                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = loadShuffleMode();
                trackBuilder.repeatMode = loadRepeatMode();
                trackBuilder.className = getClass().getName();

                // refreshAdapter runs before the service is bound, so its first-load branch does
                // nothing here and onServiceConnected starts track 0 instead.
                playlist = trackBuilder.build();

                refreshAdapter();
            }
        }
        else
        {
            // On a fresh start while the manager is busy, expandability is worked out again; on
            // recreation the saved value already holds.
            if (inSavedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio253294_track_types, R.array.Audio253294_track_files);

                needRefreshAction = playlistExpandable;
            }

            // Resumes the refresh spinner when an expansion is still running.
            if (Audio253294_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBannerHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            // getRotation gives one of the four Surface.ROTATION constants, 0 to 3.
            lastRotationValue = display.getRotation();
        }

        // -1 means no toolbar swatch yet; onToolbarSwatchReady calls this again with real colours.
        applyThemeColors(-1);
    }

    /**
     * The share item is forced visible with a fixed icon when enabled and removed otherwise. The
     * refresh item stays only when needRefreshAction is set, and picks up a pending animation
     * through progressActive. The base class finishes with the inflater and menu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu inMenu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, inMenu);

        if (shareActionEnabled)
        {
            MenuItem item = inMenu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            inMenu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = inMenu.findItem(R.id.refresh);

            if (progressActive)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            inMenu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, inMenu, false);
    }

    /**
     * Cancels a running track info lookup and drops the service reference; the bindings themselves
     * were released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles the toolbar and overflow items; whatever is not marked handled also goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem inMenuItem)
    {
        boolean handled = false;

        switch (inMenuItem.getItemId())
        {
            // This entry only reports that there is no current track.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                handled = true;
                // The scroll position is saved first so refreshAdapter can restore it when
                // PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            // Prefers the service's now-playing text when the service is prepared, treating empty
            // or no_track text as nothing, and appends the current item's URI when it is
            // shareable. Without a prepared service the playlist's current item is formatted
            // instead, and an empty result falls back to the app label.
            case R.id.share:
                handled = true;

                String trackTitle = "";

                if (audioService != null && audioService.isPrepared())
                {
                    trackTitle = audioService.getNowPlayingText();

                    // The no_track text counts as empty so it never ends up in a share message.
                    if (trackTitle == null || trackTitle.length() == 0 || trackTitle.equals(getString(R.string.no_track)))
                        trackTitle = "";
                    else
                        trackTitle = getString(R.string.listening_to, trackTitle);

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null)
                    {
                        if (currentItem.hasShareableUri())
                        {
                            if (trackTitle.length() > 0)
                                trackTitle += " ";

                            trackTitle += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    trackTitle = formatNowPlaying(playlist.getCurrentItem());
                }

                if (trackTitle.length() == 0)
                    trackTitle = getString(R.string.listening_to, AppDefaults.getLabel(this, appLabelId));

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);
                break;

            // The shuffle entries apply the mode without a toast and leave handled false, so the
            // superclass also gets the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                handled = true;

                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(inMenuItem);
    }

    /**
     * Saves the scroll position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListPosition();
        retainedForConfigChange = false;
    }

    /**
     * Runs each time showDialog shows dialog 2 or 3. For 2 it fills the info view from the
     * trackInfo fields and hides each heading, rule and text whose value is empty. For 3, the
     * progress dialog, it starts the lookup that fits the item: stream metadata for live streams,
     * asset file info for bundled assets and remote info otherwise, each reporting to a callback
     * built with this activity and the item.
     */
    @Override
    protected void onPrepareDialog(final int inDialogId, final Dialog inDialog)
    {
        super.onPrepareDialog(inDialogId, inDialog);

        switch (inDialogId)
        {
            case 2:
                // trackInfoView exists once onCreateDialog has built dialog 2, which showDialog
                // does before the first prepare.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (textView != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            textView.setText(trackInfoTitle);
                        else
                            textView.setText(getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);

                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);

                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);

                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);

                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);

                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);

                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);

                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);

                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);

                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after layout, once the text
                                // height is known.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);

                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                final AudioItem currentItem = gettingTrackInfoItem;

                if (currentItem != null)
                {
                    boolean isStream = currentItem.trackType.isLiveStream();

                    if (isStream)
                    {
                        // A stream whose URI equals lastBadHtml skips the lookup and shows the
                        // dialog with empty metadata.
                        if (isNewBadHtml(currentItem.uri))
                        {
                            gettingTrackInfoItem = currentItem;

                            Audio253294StreamMetadataCallback listener = new Audio253294StreamMetadataCallback(this, currentItem);
                            StreamMetadataTask lookupTask = new StreamMetadataTask(listener);

                            // The task is stored before execute so cancelling dialog 3 can stop it
                            // at any point.
                            trackInfoTask = lookupTask;
                            lookupTask.execute(new String[] {currentItem.uri});
                        }
                        else
                        {
                            showTrackInfoDialog(currentItem, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        gettingTrackInfoItem = currentItem;

                        Audio253294TrackInfoCallback listener = new Audio253294TrackInfoCallback(this, currentItem);

                        // Asset paths are relative to the playlist folder: folder "audio" and uri
                        // "a.mp3" give "audio/a.mp3", while a null or empty folder leaves the uri
                        // as it is.
                        if (currentItem.isAsset())
                        {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);

                            trackInfoTask = assetTask;

                            try
                            {
                                String fileAsset = currentItem.uri;
                                String filePath = playlist.folder;

                                if (filePath != null && !"".equals(filePath))
                                    fileAsset = filePath + "/" + fileAsset;

                                // openFd throws IOException for a missing asset, and also for an
                                // asset stored compressed in the package.
                                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(fileAsset)});
                            }
                            catch (IOException e)
                            {
                                // On failure the task fields are cleared so a cancel finds nothing
                                // running, and a refresh task for the item is posted to the main
                                // thread.
                                e.printStackTrace();

                                trackInfoTask = null;
                                gettingTrackInfoItem = null;

                                if (mainHandler != null)
                                    mainHandler.post(new Audio253294DialogRefreshTask(this, currentItem));
                            }
                        }
                        else
                        {
                            RemoteInfoTask urlTask = new RemoteInfoTask(listener);

                            trackInfoTask = urlTask;
                            urlTask.execute(new String[] {currentItem.uri});
                        }
                    }
                }
                else
                {
                    if (mainHandler != null)
                        mainHandler.post(new Audio253294TrackInfoErrorTask(this));
                }
                break;

            default:
                break;
        }
    }

    /**
     * showDialog calls this once per id and reuses the dialog until removeDialog drops it. Dialog
     * 2 keeps its inflated view in trackInfoView for onPrepareDialog, and both of its exits clear
     * showingTrackInfo, which the saved state and onCreate read. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(final int inId)
    {
        Dialog dialog = null;

        switch (inId)
        {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);

                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Removing dialog 3 means the next info request builds a fresh progress
                        // dialog; with no running task the dialog is only dismissed.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(inId);
                break;
        }

        return dialog;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu inMenu)
    {
        MenuItem item = inMenu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int checkedItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = submenu.findItem(checkedItemId);

                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        item = inMenu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null)
            {
                int checkedItemId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = loadRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                        checkedItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem menuItem = submenu.findItem(checkedItemId);

                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(inMenu);
    }

    /**
     * Ends the storage permission step: on a grant for one of the three codes the sound is set for
     * pendingTrackIndex, and a denial or an empty result does nothing. The pending pair is cleared
     * after every result, and other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int inRequestCode, final String[] inPermissions, final int[] inGrantResults)
    {
        switch (inRequestCode)
        {
            case REQUEST_WRITE_RINGTONE:
                if (inGrantResults.length > 0 && inGrantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                break;

            case REQUEST_WRITE_NOTIFICATION:
                if (inGrantResults.length > 0 && inGrantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                break;

            case REQUEST_WRITE_ALARM:
                if (inGrantResults.length > 0 && inGrantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

                break;

            default:
                super.onRequestPermissionsResult(inRequestCode, inPermissions, inGrantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When a stopped activity comes back with an expandable playlist, the manager's status picks
     * the step: EXPANDED runs the expansion again and SAVED reloads the file with a one-day max
     * age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdBannerHelper.refresh();

            PlaylistStatus status = Audio253294_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(AlarmManager.INTERVAL_DAY);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is being handed over across a configuration change; the flag stays
     * set until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the item still being looked up, the info dialog's state and
     * scroll offset, the refresh flags and the title text.
     */
    @Override
    public void onSaveInstanceState(final Bundle inState)
    {
        super.onSaveInstanceState(inState);

        if (gettingTrackInfoItem != null)
            inState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);

        inState.putString("LastBad7Html", lastBadHtml);

        inState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The offset is read live from the view; when the dialog is not showing, the key is
        // skipped and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                inState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        inState.putString("TrackInfoTitle", trackInfoTitle);
        inState.putString("TrackInfoAlbum", trackInfoAlbum);
        inState.putString("TrackInfoArtist", trackInfoArtist);
        inState.putString("TrackInfoYear", trackInfoYear);
        inState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        inState.putString("TrackInfoDescription", trackInfoDescription);

        inState.putBoolean("StartProgressWhenActionReady", progressActive);
        inState.putBoolean("NeedRefreshAction", needRefreshAction);
        inState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        inState.putString("StatusText", statusText);
    }

    /**
     * Reads the player mode, binds the audio service once (guarded by bindRequested) and the cache
     * service, registers the three receivers unless already registered, and refreshes the seek
     * bar. onStop undoes all of this, so the receivers only hear broadcasts between onStart and
     * onStop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected then
            // does the playlist setup.
            Intent serviceIntent = new Intent("com.zalnevio.psms.medanmp3.audio.action.START", null, this, AudioService.class);

            serviceIntent.putExtra("com.zalnevio.psms.medanmp3.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // bindService returns whether the bind was accepted, so a refused bind leaves the flag
        // false and is tried again at the next onStart.
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent("com.zalnevio.psms.medanmp3.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            // Five service actions, all with the default category.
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

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zalnevio.psms.medanmp3.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.zalnevio.psms.medanmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zalnevio.psms.medanmp3.Audio253294.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.zalnevio.psms.medanmp3.Audio253294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalnevio.psms.medanmp3.Audio253294.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalnevio.psms.medanmp3.Audio253294.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalnevio.psms.medanmp3.Audio253294.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio253294_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is keyed on bindRequested rather than serviceBound, because a bind that was
        // requested but has not connected yet still has to be released.
        if (bindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // updateSeekBar looks the bar up again and setTrackTitle re-finds the title view when its
        // field is null.
        trackTitleText = null;
        seekBar = null;
        // Stopping the animation also clears progressActive, so the next menu build does not start
        // it again.
        stopRefreshAnimation();
    }

    /**
     * A toolbar colour of -1 leaves the controls background as it is; the title colour always goes
     * to applyThemeColors, where -1 again means the theme decides.
     */
    @Override
    protected void onToolbarSwatchReady(final int inToolbarColor, final int inTitleColor)
    {
        if (inToolbarColor != -1)
        {
            toolbarColor = inToolbarColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(inTitleColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * A row tap plays that row; negative indexes such as RecyclerView.NO_POSITION (-1) are
     * ignored.
     */
    @Override
    public void onItemClick(final int inItemIndex)
    {
        if (inItemIndex >= 0)
        {
            playTrackAt(inItemIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Walks the playlist off the main thread and corrects cache records: completed downloads whose
     * file is gone, or every completed one when caching is off, are marked incomplete, queued
     * items are downloaded when auto download is on, and PLAYING, STREAMING and PAUSED marks are
     * moved to the track the service is on. onPostExecute redraws the rows only when something
     * changed.
     */
    final class TrackCacheSyncTask extends AsyncTask
    {
        Audio253294 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            // The references are copied once at the start, so a playlist or service swapped in
            // during the walk does not affect this run.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean didSomething = false;

            if (playlist != null && activity.audioCacheService != null)
            {
                boolean keepDownloads = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (audioService != null)
                {
                    boolean isSamePlaylist;
                    boolean isCurrentItem;
                    AudioItem currentItem;

                    isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, rows are compared with
                    // AudioItem.empty() instead of the service's item.
                    currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();

                    // isCancelled is checked before each row, so syncCache or onStop can stop the
                    // walk between rows.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);

                        if (item != null)
                        {
                            String url = item.uri;

                            isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A complete record is trusted only after the file check below
                                // confirms the cached file still exists.
                                if (cacheItem.complete)
                                {
                                    boolean cachedFileExists = false;

                                    // With caching off the check is skipped and cachedFileExists
                                    // stays false, so the record is reset to incomplete.
                                    if (keepDownloads)
                                    {
                                        if (activity.audioCacheService != null && url != null)
                                        {
                                            if (url.length() > 0)
                                            {
                                                String cachePath = activity.audioCacheService.getPath(url);
                                                File file = new File(cachePath);

                                                if (file.exists())
                                                    cachedFileExists = true;
                                            }
                                        }
                                    }

                                    if (!cachedFileExists)
                                    {
                                        activity.audioCacheService.setComplete(url, false);
                                        didSomething = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Auto download picks up only QUEUED records; live streams and
                                // items that are not downloadable are left queued.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!isSamePlaylist || !isCurrentItem))
                                {
                                    // A PLAYING or STREAMING mark on a row that is not the
                                    // service's current track is reset to STOPPED; after the
                                    // service moves from row 3 to row 4, row 3 loses its mark here
                                    // and row 4 gets one below.
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    didSomething = true;
                                }
                            }

                            // The current row's mark follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped or preparing player
                            // leaves it as it is.
                            if (isSamePlaylist && isCurrentItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        didSomething = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        didSomething = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    didSomething = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no service reference only the missing-file check runs, and play marks
                    // are left alone.
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);

                        if (item != null)
                        {
                            String url = item.uri;

                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.complete)
                                {
                                    boolean cachedFileExists = false;

                                    if (keepDownloads)
                                    {
                                        if (activity.audioCacheService != null && url != null)
                                        {
                                            if (url.length() > 0)
                                            {
                                                String cachePath = activity.audioCacheService.getPath(url);
                                                File file = new File(cachePath);

                                                if (file.exists())
                                                    cachedFileExists = true;
                                            }
                                        }
                                    }

                                    if (!cachedFileExists)
                                    {
                                        activity.audioCacheService.setComplete(url, false);
                                        didSomething = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(didSomething);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result)
        {
            // The Boolean returned by doInBackground, true when any record changed.
            boolean didSomething = (Boolean)result;

            if (!isCancelled() && didSomething)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to the audio service's broadcasts, but only while the service holds this activity's
     * playlist, so playback of another list does not touch these controls. State changes update
     * the buttons, seek bar, blink and title, then rebuild cache marks and redraw the rows.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context inContext, Intent inIntent)
        {
            String action = inIntent.getAction();

            if (isPlayingThisPlaylist())
            {
                if ("com.zalnevio.psms.medanmp3.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateString = inIntent.getStringExtra("com.zalnevio.psms.medanmp3.extra.STATE");
                    inIntent.getIntExtra("com.zalnevio.psms.medanmp3.extra.PLAYER_TYPE", 0);

                    // The STATE extra must name a PlayerState constant; valueOf throws for
                    // anything else.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

                    switch (state)
                    {
                        // Preparing resets the clock to 0:00 and already shows pause before the
                        // audio starts.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);

                            if (progressBlinker != null && currentTimeText != null)
                            {
                                progressBlinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");

                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (progressBlinker != null && currentTimeText != null)
                            {
                                progressBlinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }

                            break;

                        // Paused starts the time blinking; Preparing, Playing and Stopped stop it
                        // and force the time text visible.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (progressBlinker != null)
                                progressBlinker.start();

                            break;

                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (progressBlinker != null && currentTimeText != null)
                            {
                                progressBlinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }

                            // On stop the title is blanked unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");

                            break;

                        default:
                            break;
                    }

                    // A state change can move the play mark between rows, so the cache marks are
                    // rebuilt and the list redrawn.
                    syncCache();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.zalnevio.psms.medanmp3.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position comes from the broadcast, with 0 when the extra is missing.
                        int position = inIntent.getIntExtra("com.zalnevio.psms.medanmp3.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.zalnevio.psms.medanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = inIntent.getStringExtra("com.zalnevio.psms.medanmp3.extra.NOW_PLAYING_TEXT");

                    // Empty text shows no_track; while the service is stopped, new text is blanked
                    // if the current title is not no_track, so a stopped screen stays empty.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                        nowPlayingText = getString(R.string.no_track);
                    else if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if ("com.zalnevio.psms.medanmp3.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.zalnevio.psms.medanmp3.broadcast.ERROR".equals(action))
                {
                    // An error message replaces the title; a broadcast without one leaves the
                    // title as it is.
                    String message = inIntent.getStringExtra("com.zalnevio.psms.medanmp3.extra.ERROR_MESSAGE");

                    if (message != null)
                        setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context inContext, Intent inIntent)
        {
        }
    }

    /**
     * Registered in onStart and unregistered in onStop for the ringtone service's two result
     * actions.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context inContext, Intent inIntent)
        {
            String action = inIntent.getAction();

            if ("com.zalnevio.psms.medanmp3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.zalnevio.psms.medanmp3.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both adopt the manager's current
     * playlist with the stored modes, sync it into the service and redraw; LOADED also saves it
     * back and refreshes the seek bar and blink, while EXPANDED ends the refresh animation.
     * NOT_LOADED falls back to expanding, and an expansion error stops the animation.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context inContext, Intent inIntent)
        {
            String action = inIntent.getAction();

            if ("com.zalnevio.psms.medanmp3.Audio253294.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the local playlist is replaced: true when the service has no
                // playlist or already holds this one, so the new playlist may be pushed to it
                // below. A service playing another activity's list stays untouched.
                boolean configured = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio253294_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    // The stored modes override whatever the loaded file held, so the user's last
                    // menu choice wins.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Writes the adopted playlist, now carrying the stored modes, back through the
                    // manager.
                    savePlaylist();

                    if (configured && audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        {
                            if (progressBlinker != null)
                                progressBlinker.start();
                        }
                    }
                }
            }
            else if ("com.zalnevio.psms.medanmp3.Audio253294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing usable was loaded, so the playlist is built by expanding the resources
                // instead.
                expandPlaylist();
            }
            else if ("com.zalnevio.psms.medanmp3.Audio253294.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean configured = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio253294_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (configured && audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when the manager had no playlist to hand over, so the spinner never
                // stays on after an expansion reply.
                stopRefreshAnimation();
            }
            else if ("com.zalnevio.psms.medanmp3.Audio253294.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.zalnevio.psms.medanmp3.Audio253294.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = inIntent.getStringExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // Only ERROR_EXPANDING changes anything; other error statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
