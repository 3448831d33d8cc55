package com.zalnevio.psms.medanmp3;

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

public class Audio253269 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
	/**
	 * Background pass over the playlist that rewrites each cached item's completion flag and state
	 * to match the files on disk and the player, and returns whether anything changed so the list
	 * is redrawn once, on the main thread, in onPostExecute.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected final Boolean doInBackground(final Integer... params) {
			// Reads the activity's playlist and service once, so the whole pass works on the
			// references seen at its start even if the activity replaces them while it runs.
			final Playlist playlist = Audio253269.this.playlist;
			final AudioService audioService = Audio253269.this.audioService;
			boolean needsUpdate = false;
			// Without a bound cache service there is nothing to reconcile: the result stays false
			// and no redraw happens.
			if (playlist != null && audioCacheService != null) {
				final boolean keepDownloads = CachePreferences.isCachingEnabled();
				final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				
				// Two loops follow: with the player bound, row states are also aligned with
				// playback; without it only the completion flags are checked.
				if (audioService != null) {
					final boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the player is on another playlist the rows are compared against
					// AudioItem.empty(), and the isPlayingCurrentPlaylist test below keeps them
					// from being treated as the active track.
					final AudioItem currentItem = isPlayingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					// isCancelled is checked on every step so syncCache can end an older pass
					// early when it starts a newer one.
					for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++) {
						final AudioItem item;
						if ((item = playlist.getItem(i)) != null) {
							final String path = item.uri;
							final boolean isCurrentItem = item.isSameAs(currentItem);
							if (audioCacheService.hasItem(path)) {
								final CacheItem cacheItem = audioCacheService.getItem(path);
								
								// A cached item whose file can no longer be confirmed is marked incomplete
								if (cacheItem.complete && !(keepDownloads && audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getPath(path)).exists())) {
									// Reached when caching is off, the path is null or empty, or
									// the cache file is gone; turning caching off therefore marks
									// every complete entry incomplete on the next pass.
									audioCacheService.setComplete(path, false);
									needsUpdate = true;
								}
								
								final CacheItem.CacheState status = cacheItem.state;
								
								// A QUEUED entry starts downloading only when auto-download is on,
								// and only if the item is downloadable and not a live stream.
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										audioCacheService.download(item.uri, false, false);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isPlayingCurrentPlaylist || !isCurrentItem)) {	
									// A row still marked PLAYING or STREAMING that is no longer
									// the active track is reset to STOPPED, so only one row shows
									// as playing.
									audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
									needsUpdate = true;
								}
							} // hasItem finished
							// The active track's state is written whether or not the cache already
							// had an entry for it; a player that is neither playing nor paused
							// leaves it unchanged.
							if (isPlayingCurrentPlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									// isStreaming decides between STREAMING and PLAYING for the
									// active row.
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
									}
									else {
										audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
									}
									needsUpdate = true;
								}
								else if (audioService.isPaused()) {
									audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
									needsUpdate = true;
								}
							}
						}
					}
				}
				else {
					// Player not bound: only the same completion check as above runs, with no
					// state changes.
					for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++) {
						final AudioItem item;
						if ((item = playlist.getItem(i)) != null) {
							final String path = item.uri;
							if (audioCacheService.hasItem(path)) {
								final CacheItem cacheItem = audioCacheService.getItem(path);
								
								if (cacheItem.complete && !(keepDownloads && audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getPath(path)).exists())) {
									audioCacheService.setComplete(path, false);
									needsUpdate = true;
								}
							} // hasItem finished
						}
					}
				}
			}
			return Boolean.valueOf(needsUpdate);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(final Boolean result) {
			// Redraws only when the pass was not cancelled and changed at least one entry, so a
			// superseded pass never touches the list.
			if (!isCancelled() && result.booleanValue() && recyclerView != null) {
				final RecyclerView.Adapter tempAdapter;
				if ((tempAdapter = recyclerView.getAdapter()) != null) {
					tempAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Static flag initialised to true; nothing in this class reads or writes it afterwards.
	 */
	private static boolean initialized = true;
	/**
	 * Shared across instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
	/**
	 * Background colour received in onToolbarSwatchReady and painted onto the music controls.
	 */
	private int toolbarSwatchColor;
	/**
	 * Last text given to setTitleText; saved in instance state, and compared with the no_track
	 * string to decide when a stopped player blanks the title.
	 */
	private String statusText;
	/**
	 * Set when playerConnection connects and cleared in onDestroy; almost every control path
	 * checks it for null before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Holds the result of bindService for the cache and is reset on disconnect and in onStop, so a
	 * failed bind is retried on the next onStart.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The most recent cache pass; syncCache cancels it before starting another and onStop cancels
	 * and drops it.
	 */
	private PlaylistCacheSyncTask cacheSyncTask;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog and read by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog, captured in onSaveInstanceState and restored in
	 * onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	/**
	 * Text fields of the track-info dialog, filled by showTrackInfo, kept across recreation
	 * through the saved state, and shown by onPrepareDialog, which hides any section whose text is
	 * null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; saved in instance state so a recreation during a fetch
	 * restarts it through dialog 3.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * hasNewStatus treats a uri equal to this value as having nothing new; it survives recreation
	 * under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the playlist manager; it then is saved in onStop and
	 * reloaded or expanded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh create; the first of refreshList and onServiceConnected that sees both
	 * a playlist and the service may start track 0, then clears it.
	 */
	private boolean needsInitialLoad;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean configRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu is built, and stays null when the refresh item is removed from
	 * the menu.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it and
	 * it is saved in instance state.
	 */
	private boolean startProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is showing; its OK and cancel handlers clear it.
	 */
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
	 * -1 means not resolved yet; onCreate fills it from AppDefaults and the share fallback text
	 * uses it.
	 */
	int appLabelId = -1;
	/**
	 * Pending ringtone request: type 1, 2 or 3 for ringtone, notification or alarm, also used as
	 * the permission request code; -1 in both fields means nothing pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	/**
	 * Created once and reused by showToast, so quick repeated toggles replace the text of one
	 * toast instead of queuing many.
	 */
	private Toast statusToast = null;
	/**
	 * Tint for active controls; applyTheme replaces it from the toolbar theme or the swatch
	 * colour.
	 */
	private int primaryTint = 0xDFFFFFFF;
	/**
	 * Dimmed tint for inactive shuffle and repeat icons, derived from primaryTint in applyTheme.
	 */
	private int secondaryTint = 0xDFFFFFFF;
	/**
	 * True between onServiceConnected and a disconnect or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Marks that bindService was called for the player, so onStart does not bind twice and onStop
	 * only unbinds a connection it requested.
	 */
	private boolean bindRequested = false;
	/**
	 * Feature switches that decide which context-menu entries and which options-menu share item
	 * appear.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareTrackEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Flipped on every blink tick to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread; used to do dialog and
	 * view work from showTrackInfo and onPrepareDialog.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Receives the player service's broadcasts; every action is ignored unless the player is on
	 * this screen's playlist, so playback started elsewhere never moves these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String actionName = intent.getAction();
			
			if (isPlayingCurrentPlaylist()) {
				if ("com.zalnevio.psms.medanmp3.broadcast.STATE_CHANGED".equals(actionName)) {
					final String playerStateName = intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.STATE");
					intent.getIntExtra("com.zalnevio.psms.medanmp3.extra.PLAYER_TYPE", 0);
					
					// Enum.valueOf throws on a null or unknown name, so the STATE extra must
					// always carry a PlayerState name.
					switch (AudioService.PlayerState.valueOf(playerStateName)) {
						// Preparing: shows the service's now-playing text, switches to the pause
						// button, ends any blinking and resets the position to 0:00.
						case Preparing:
							if (audioService != null) {
								setTitleText(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							// Blinking may have left the time hidden, so it is stopped and the
							// view forced visible.
							if (blinkHelper != null && currentTimeView != null) {
								blinkHelper.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							// onStop clears seekBar, so a Stopped broadcast arriving before
							// updatePlayerControls has run looks it up again.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkHelper != null && currentTimeView != null) {
								blinkHelper.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// A stopped player keeps a "no track" title but blanks any other
							// title.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTitleText("");
							}
							break;
						case Playing:
							// Playing: updatePlayerControls reloads the duration and position and
							// starts the progress loop.
							updatePlayerControls();
							updatePlayPauseButtons(true);
							if (blinkHelper != null && currentTimeView != null) {
								blinkHelper.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							// Paused: the play button returns and the current time starts
							// blinking.
							updatePlayPauseButtons(false);
							if (blinkHelper != null) {
								blinkHelper.start();
							}
							break;
						default:
							break;
					}
					// After any state change the cache rows are re-synced and redrawn;
					// recyclerView is assumed set, since onCreate assigns it.
					syncCache();
					final RecyclerView.Adapter tempAdapter;
					if ((tempAdapter = recyclerView.getAdapter()) != null) {
						tempAdapter.notifyDataSetChanged();
					}
				}
				else if ("com.zalnevio.psms.medanmp3.broadcast.POSITION_CHANGED".equals(actionName)) {
					if (seekBar != null) {
						final int seekPosition = intent.getIntExtra("com.zalnevio.psms.medanmp3.extra.SEEK_POSITION", 0);
						
						// Position arrives in the same unit as the duration used as the seek bar's
						// maximum and as TimeFormatter's input.
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.zalnevio.psms.medanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
					String nowPlayingText = intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.NOW_PLAYING_TEXT");
					
					// Empty text becomes the no_track string; while stopped, a real title is
					// blanked unless the title already reads no_track. Example: title "Song A",
					// player Stopped, new text "Song B" gives an empty title.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
					
					setTitleText(nowPlayingText);
				}
				else if ("com.zalnevio.psms.medanmp3.broadcast.TRACK_CHANGED".equals(actionName)) {
				}
				else if ("com.zalnevio.psms.medanmp3.broadcast.ERROR".equals(actionName)) {
					final String errorMessage = intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.ERROR_MESSAGE");
					
					// An error with no message leaves the current title in place.
					if (errorMessage != null) {
						setTitleText(errorMessage);
					}
				}
			}
		}
	}
	
	/**
	 * Before API 23 the write-settings permission is granted at install time, so only newer
	 * releases need the runtime check.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	/**
	 * Maps a RingtoneManager type to its display label for error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(final int type) {
		final String label;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type); 
		}
		return label;
	}
	
	/**
	 * Player connection: stores the service, refreshes the controls, and settles which playlist
	 * instance the activity and service share.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			audioService = ((AudioService) ((ServiceBinder) service).serviceRef.get());
			
			serviceBound = true;
			
			updatePlayerControls();

			// A player that is already paused starts the blinking time at once.
			if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}
			
			if (playlist != null && audioService != null) {
				final Playlist currentPlaylist;
				// An empty service playlist adopts this screen's playlist without autoplay; if it
				// is the same playlist, the activity adopts the service's instance so both share
				// one object and one current index.
				if ((currentPlaylist = audioService.getPlaylist()) == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(currentPlaylist)) {
					playlist = currentPlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					final PlaylistAdapter tempAdapter;
					if ((tempAdapter = (PlaylistAdapter) recyclerView.getAdapter()) != null) {
						tempAdapter.setPlaylist(currentPlaylist);
					}
				}
				if (needsInitialLoad) {
					// && binds tighter than ||, so track 0 starts when the player is stopped, or
					// when it is paused on a different playlist.
					if (audioService.isStopped() || audioService.isPaused() && !isPlayingCurrentPlaylist()) {
						playTrack(0);
					}
					needsInitialLoad = false;
				}
			}
			
			// Icons show the persisted modes once the service is available.
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			audioCacheService = ((AudioCacheService) ((ServiceBinder) service).serviceRef.get());
			cacheBound = true;
			// Switches the cache service to this screen's cache file before the first sync, so the
			// pass reads the states for this playlist.
			audioCacheService.switchCache("Audio253269_cache.dat");
			syncCache();
		}
		
		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			cacheBound = false;
			cacheSession = null;
		}
	};
	
	/**
	 * True only when the service is bound and its playlist is the same playlist as this screen's,
	 * per Playlist.isSamePlaylist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Receives fetched metadata for an item; it clears the fetch fields at once and posts the
	 * dialog work to the main-thread handler, where the progress dialog is removed and the info
	 * dialog shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					
					// Without metadata, or with the shared empty instance, only the item title
					// shows and the stream section is empty and therefore hidden.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						final String newLine = System.getProperty("line.separator");
						
						if (metadata.getSongTitle().length() > 0) {
							// Example: item "Radio X" with song "Tune" gives "Radio X", a blank
							// line, then "Tune".
							trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						
						// A non-zero status reads as online, followed by current and unique, peak
						// and maximum listeners and the bitrate, one per line.
						trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + 
							newLine +
							getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
							newLine +
							getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
							newLine +
							getString(R.string.metadata_max_listeners, metadata.maxListeners) +
							newLine +
							getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					
					// Artist, album and year are always cleared, so those sections stay hidden in
					// the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					
					trackInfoDescription = item.description;
					
					// New info always opens scrolled to the top.
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(2);
					hasNewStatus(item.uri);
				}
			});
		}
	}
	
	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing the age limit as an
	 * extra; the outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand it instead.
	 */
	private void loadPlaylistWithMaxAge(final long maxAgeMilliseconds) {
		final Intent loadIntent = new Intent("com.zalnevio.psms.medanmp3.Audio253269.PlaylistManager.action.LOAD", null, this, Audio253269_PlaylistManager.class);
		loadIntent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME", "Audio253269_playlist.json");
		loadIntent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadIntent); // Load from file
	}
	
	// Blinks the current time while playback is paused
	private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			// The visibility is applied before blinkVisible flips, so successive ticks alternate
			// visible and invisible.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * SHUFFLE keeps the current drawable in the active tint; SEQUENTIAL and any other mode reset
	 * the drawable and dim it.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton shuffleButton;
		
		if ((shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle)) != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Applies the mode to the local and the service playlist, persists it under PLAYLIST_MODE,
	 * refreshes the icon and optionally toasts.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode newMode, final String notificationText) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if ((servicePlaylist = audioService != null ? audioService.getPlaylist() : null) != null) {
			servicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				// When both share one instance, the local shuffle already gave the service the
				// same order, so it is not shuffled twice; with no local playlist the service list
				// is always shuffled.
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(newMode);
		// Same preferences file and key that loadShuffleMode reads; commit writes synchronously,
		// so a following read sees the new mode.
		final SharedPreferences prefs = getSharedPreferences("com.zalnevio.psms.medanmp3.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", newMode.name());
				edit.commit();
			}
		}
		
		if (notificationText != null && notificationText.length() > 0) {
			showToast(notificationText);
		}
	}
	
	/**
	 * ONE_TRACK swaps to the repeat-one drawable; ONE_TRACK and ALL_TRACKS use the active tint,
	 * OFF and others the dimmed tint.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		final ImageView repeatButton;
		
		if ((repeatButton = (ImageView) findViewById(R.id.indicator_repeat)) != null) {
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Sets the mode on the service and the local playlist, persists it under REPEAT_MODE,
	 * refreshes the icon and optionally toasts.
	 */
	private void setRepeatMode(final Playlist.RepeatMode newMode, final String notificationText) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIcon(newMode);
		final SharedPreferences prefs = getSharedPreferences("com.zalnevio.psms.medanmp3.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", newMode.name());
				edit.commit();
			}
		}
		
		if (notificationText != null && notificationText.length() > 0) {
			showToast(notificationText);
		}
	}
	
	/**
	 * The stored string defaults to SEQUENTIAL, so when preferences exist the result is never null
	 * and the fallbacks only apply without preferences; an unknown stored name makes valueOf
	 * throw.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode result = null;
		final SharedPreferences prefs = getSharedPreferences("com.zalnevio.psms.medanmp3.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return result;
	}
	
	/**
	 * Same scheme as loadShuffleMode with default OFF; the fallback chain is local playlist, then
	 * service, then OFF.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode result = null;
		final SharedPreferences prefs = getSharedPreferences("com.zalnevio.psms.medanmp3.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			}
			else if (audioService != null) {
				result = audioService.getRepeatMode();
			}
			else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		
		return result;
	}
	
	/**
	 * Builds and shows a two-button dialog; the click listener receives the pressed button in
	 * which, and the cancel listener covers back-button or outside dismissal.
	 */
	private void showConfirmDialog(final String messageText, final DialogInterface.OnClickListener okButtonListener, final DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setMessage(messageText);
		alertBuilder.setPositiveButton(android.R.string.ok, okButtonListener);
		alertBuilder.setNegativeButton(android.R.string.cancel, okButtonListener);
		alertBuilder.setOnCancelListener(cancelListener);
		alertBuilder.create().show();
	}
	
	/**
	 * The pending type and index are stored first, because a system permission prompt answers
	 * later in onRequestPermissionsResult; the type doubles as the request code there.
	 */
	private void requestStoragePermission(final int permissionType, final int forTrackIndex) {
		pendingPermissionType = permissionType;
		pendingTrackIndex = forTrackIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			// Permission already granted: acts at once and clears the pending request.
			switch (permissionType) {
				case 1:
					setRingtoneFromItem(forTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(forTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(forTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
		else {
			// When the system advises a rationale, the user confirms first and only OK launches
			// the system prompt; cancelling clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio253269.this, 
										new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
										pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				// No rationale needed: the system prompt is shown directly with the type as
				// request code.
				ActivityCompat.requestPermissions(this, 
									  new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
									  permissionType);
			}
		}
	}
	
	/**
	 * Used on API 23+ when write-settings is missing: confirming opens the system settings page
	 * for this app with request code 50, and onActivityResult continues with the storage check.
	 */
	private void requestSettingsPermission(final int permissionType, final int forTrackIndex) {
		pendingPermissionType = permissionType;
		pendingTrackIndex = forTrackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					final Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					
					manageIntent.setData(Uri.parse("package:com.zalnevio.psms.medanmp3"));
					startActivityForResult(manageIntent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	// Hands the loaded playlist to the service, carrying over the service's current track and player state
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// When the service's playlist differs from the old local one but is the same playlist as
		// the new one, the service's current track is carried into the new list; when it is
		// another playlist entirely, nothing is handed over.
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist;
			if ((servicePlaylist = audioService.getPlaylist()) != null) {
				Playlist.validate();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					
					// The service's index is trusted only if its item still equals the playing
					// item; otherwise the playing item is looked up in the new list by object,
					// then by uri. Example: index 4 holds a different item, the playing track sits
					// at 7 in the new list, so 7 becomes current.
					if (trackIndex == -1 || !AudioItem.areEqual(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						final AudioItem track;
						
						if ((track = audioService.getCurrentItem()) != null) {
							if ((trackIndex = newPlaylist.indexOf(track)) == -1) {
								trackIndex = newPlaylist.indexOfUri(track.uri); // fallback
							}
						}
						else {
							trackIndex = -1;
						}
					}
					// A lookup that finds nothing yields -1, which fails isValidIndex and leaves
					// the new list's index unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				
				// The player state is copied whenever the service had a playlist, including when
				// the lists already matched.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			
			// Also reached when the service had no playlist yet; setPlaylist replaces the
			// service's list with the new one and the start position is reset.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	// Brings the cache states of the rows in line with the player
	private void syncCache() {
		// Cancels any running pass so at most one writes cache states; a new task is created each
		// time because an AsyncTask executes only once.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new PlaylistCacheSyncTask();
		cacheSyncTask.execute();
	}
	
	private void showToast(final String text) {
		// Null or empty text shows nothing.
		if (text != null && text.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}
	
	/**
	 * True unless the TelephonyManager reports PHONE_TYPE_NONE; a missing TelephonyManager counts
	 * as available.
	 */
	private boolean isCellularAvailable() {
		boolean result = true;
		
		final TelephonyManager telephonyManager;
		
		if ((telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)) != null) {
			if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				result = true;
			}
			else {
				result = false;
			}
		}
		return result;
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Request 50 returns from the write-settings page: if now allowed, the stored request
		// continues to the storage-permission step; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingPermissionType, pendingTrackIndex);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Checks in order external storage, playlist, index, live stream and telephony, toasting on
	 * the first failure; on success SetRingtoneService receives the item, folder and type and does
	 * the work.
	 */
	private void setRingtoneFromItem(final int forTrackIndex, final int type) {
		final String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
				final AudioItem item;
				if (playlist.isValidIndex(forTrackIndex) && (item = playlist.getItem(forTrackIndex)) != null) {
					if (!item.trackType.isLiveStream()) {
						// Ringtones are refused on devices without telephony; notification and
						// alarm sounds still pass.
						if (!(!isCellularAvailable() && type == RingtoneManager.TYPE_RINGTONE)) {
							final Intent intent;
							
							(intent = new Intent(this, SetRingtoneService.class)).putExtra("com.zalnevio.psms.medanmp3.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.zalnevio.psms.medanmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.zalnevio.psms.medanmp3.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * -1 means no swatch colour: the active tint comes from the toolbar theme's text colour;
	 * secondaryTint is then derived as the theme's inactive shade of it, and both are applied to
	 * the control views.
	 */
	private void applyTheme(final int primaryColor) {
		int toolbarThemeStyle;
		
		if (primaryColor == -1) {
			if ((toolbarThemeStyle = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme)) != 0) {
				// If the theme attribute resolves to 0, primaryTint keeps its previous value.
				primaryTint = ThemeAttributes.getTextColor(ThemeAttributes.obtainTheme(this, toolbarThemeStyle));
			}
		}
		else {
			primaryTint = primaryColor;
		}
		
		secondaryTint = primaryTint;
		if ((toolbarThemeStyle = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme)) != 0) {
			secondaryTint = ThemeAttributes.getInactiveColor(ThemeAttributes.obtainTheme(this, toolbarThemeStyle), primaryTint);
		}
		
		final ImageView playView = (ImageView) findViewById(R.id.play);
		
		if (playView != null) {
			playView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		
		final ImageView pauseView;
		
		if ((pauseView = (ImageView) findViewById(R.id.pause)) != null) {
			pauseView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		
		final TextView trackTitle;
		
		if ((trackTitle = (TextView) findViewById(R.id.track_title)) != null) {
			trackTitle.setTextColor(primaryTint);
		}
		
		final TextView currentTime;
		
		if ((currentTime = (TextView) findViewById(R.id.time_current)) != null) {
			currentTime.setTextColor(primaryTint);
		}
		
		final ImageView prevView;
		
		if ((prevView = (ImageView) findViewById(R.id.prev)) != null) {
			prevView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		
		final ImageView nextView;
		
		if ((nextView = (ImageView) findViewById(R.id.next)) != null) {
			nextView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		
		final ImageView shuffleView;
		
		if ((shuffleView = (ImageView) findViewById(R.id.indicator_shuffle)) != null) {
			// Shuffle and repeat start dimmed here; updateShuffleIcon and updateRepeatIcon switch
			// them to the active tint when their mode is on.
			shuffleView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		
		final ImageView repeatView;
		
		if ((repeatView = (ImageView) findViewById(R.id.indicator_repeat)) != null) {
			repeatView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		
		final TextView totalTime;
		
		if ((totalTime = (TextView) findViewById(R.id.time_total)) != null) {
			totalTime.setTextColor(primaryTint);
		}
	}
	
	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, plus the player
	 * state and current index, in the activity's own preferences; refreshList scrolls back to
	 * listIndex.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			final SharedPreferences prefs;
			final SharedPreferences.Editor edit;
			int listIndex;
			if ((listIndex = layoutManager.findFirstCompletelyVisibleItemPosition()) == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			
			if ((prefs = getPreferences(MODE_PRIVATE)) != null && (edit = prefs.edit()) != null) {
				edit.putInt("listIndex", listIndex);
				if (playlist != null) {
					edit.putString("playerState", playlist.playerState.name());
					edit.putInt("currentTrack", playlist.getCurrentIndex());
				}
				edit.commit();
			}
		}
	}
	
	/**
	 * Sets the local current index, then only proceeds when the adapter has an item at that index
	 * and the service is bound, handing the service the playlist and starting it on that track.
	 */
	private void playTrack(final int trackIndex) {		
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		
		// recyclerView must be non-null here; with no adapter yet the call does nothing beyond
		// setting the index.
		final PlaylistAdapter tempAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem tempItem = tempAdapter != null ? tempAdapter.getItem(trackIndex) : null;
		
		if (tempItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());	
			serviceIntent.putExtra("com.zalnevio.psms.medanmp3.extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);
			// Clearing titleView makes the next updatePlayerControls fetch the now-playing text,
			// because it only sets the title when titleView is null.
			titleView = null;
			// If the connection has dropped, binding again lets onServiceConnected refresh the
			// controls.
			if (!serviceBound) {
				bindRequested = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlayerControls();
			}
		}
	}
	
	/**
	 * View lookups are cached lazily; onStop clears the cached title view and seek bar so they are
	 * looked up again after restart.
	 */
	private void setCurrentTimeText(final String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}
	
	private void setTotalTimeText(final String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}
	
	private void setTitleText(final String text) {
		// statusText is recorded even when no view exists, so it is still saved and restored.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}
	
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Builds share text from title, optional details and a shareable uri. Example: title "Song",
	 * artist "A", no album, year "1999", shareable uri "u" gives "Song (A, 1999) u", then
	 * formatted with listening_to.
	 */
	private String buildTitle(final AudioItem audioItem) {
		String result = "";
		
		if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
			final String artistString = audioItem.artist;
			final String albumString = audioItem.album;
			final String yearString  = audioItem.year;
			result = audioItem.title;
			
			final boolean hasArtist, hasAlbum, hasYear;
			
			hasArtist = artistString != null && artistString.length() > 0;
			hasAlbum  = albumString  != null && albumString.length() > 0;
			hasYear   = yearString   != null && yearString.length() > 0;
			
			if (hasArtist || hasAlbum || hasYear) {	
				result += " (";
				if (hasArtist) {
					result += artistString;
					if (hasAlbum) {
						result += ", " + albumString;
					}
					if (hasYear) {
						result += ", " + yearString;
					}
				}
				else if (hasAlbum) {
					result += albumString;
					if (hasYear) {
						result += ", " + yearString;
					}
				}
				else if (hasYear) {
					result += yearString;
				}
				
				result += ")";
			}
			
			if (audioItem.hasShareableUri()) {
				if (result.length() > 0) {
					result += " ";
				}
				result += audioItem.uri;
			}
		}
		else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
			result = audioItem.uri;
		}
		
		result = getString(R.string.listening_to, result);
		
		return result;
	}
	
	/**
	 * Parks an empty playlist description with the manager, then sends EXPAND with the resource
	 * array ids; the manager expands and saves it and replies with PLAYLIST_EXPANDED or ERROR,
	 * which hide the spinner.
	 */
	private void expandPlaylist() {	
		final Intent intent = new Intent("com.zalnevio.psms.medanmp3.Audio253269.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio253269_PlaylistManager.class);
		
		final Playlist.PlaylistBuilder myBuilder = new Playlist.PlaylistBuilder(this);
		myBuilder.id = "Audio253269/playlist_734242_417767_253269";
		myBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		myBuilder.shuffleMode = loadShuffleMode();
		myBuilder.repeatMode = loadRepeatMode();
		myBuilder.className = getClass().getName();
		Audio253269_PlaylistManager.setCurrentPlaylist(myBuilder.build());
		
		intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio253269_track_files);
		intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio253269_track_titles);
		intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio253269_track_descriptions);
		intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio253269_track_types);
		intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME", "Audio253269_playlist.json");
		intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent); // Expand playlist
		showRefreshSpinner();
	}
	
	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
	 * scroll row.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			final PlaylistAdapter tempAdapter;
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio253269));
			}
			else if ((tempAdapter = (PlaylistAdapter) recyclerView.getAdapter()) != null) {
				tempAdapter.setPlaylist(playlist);
			}
			
			final SharedPreferences prefs;
			if ((prefs = getPreferences(MODE_PRIVATE)) != null) {
				final int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
	
			if (needsInitialLoad && playlist != null && audioService != null) {
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				final boolean playerIsStopped = audioService.isStopped();
				final boolean playerIsPaused = audioService.isPaused();
				
				// Same first-load rule as onServiceConnected: play track 0 when stopped, or when
				// paused on another playlist, then clear needsInitialLoad.
				if (playerIsStopped || playerIsPaused && !samePlaylist) {
					playTrack(0);
				}
				needsInitialLoad = false;
			}
		}
	}
	
	private boolean hasNewStatus(final String uri) {
		// False for a null uri or one equal to lastBadHtml.
		return uri != null && !uri.equals(lastBadHtml);
	}
	
	private void showRefreshSpinner() {
		// Before the menu exists the request is deferred through startProgress and replayed by
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
		}
		else {
			startProgress = true;
		}
	}
	
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgress = false;
	}
	
	/**
	 * The manager reads the playlist from its static slot, so setCurrentPlaylist must precede the
	 * SAVE intent.
	 */
	private void savePlaylist() {
		final Intent saveIntent = new Intent("com.zalnevio.psms.medanmp3.Audio253269.PlaylistManager.action.SAVE", null, this, Audio253269_PlaylistManager.class);
		saveIntent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME", "Audio253269_playlist.json");
		Audio253269_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when the player is playing and on this playlist; in every
		// other case the play button shows.
		final boolean currentPlaylistPlaying = isPlaying && isPlayingCurrentPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (currentPlaylistPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (currentPlaylistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void updatePlayerControls() {
		// Always re-finds the seek bar, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
			
		if (seekBar != null) {
			// Seeking stays disabled unless the service is bound and playing this playlist.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTitleText(audioService.getNowPlayingText());
					}
					final int seekPosition;
					// -1 from the service means no position and shows as 0:00.
					if ((seekPosition = audioService.getCurrentPosition()) != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					final int duration;
					if ((duration = audioService.getDuration()) != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Starts the once-a-second progress loop while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						// Only user drags seek, and only while the player is still on this
						// playlist; the time label follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Updates the seek bar and time each second and reposts itself only while the player is
	 * playing, so a pause ends the loop; it also stops once onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position;
					if ((position = audioService.getCurrentPosition()) != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		// The group id encodes the action and the item id the track position;
		// onContextItemSelected decodes both. The ringtone entry appears only on devices with
		// telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isCellularAvailable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareTrackEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio253269_activity_title);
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
		// Asks the shared helper with the "material" key whether the parent screen is reachable.
		return parentChecker.canReachParent(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			// Play re-sends the playlist and current index (0 without a playlist) to the service.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.zalnevio.psms.medanmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.zalnevio.psms.medanmp3.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// Previous and next go to the service only when it plays this playlist; otherwise
				// just the local index moves and the rows redraw.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter tempAdapter;
					if ((tempAdapter = recyclerView.getAdapter()) != null) {
						tempAdapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.AddReason.MANUAL);
					final RecyclerView.Adapter tempAdapter;
					if ((tempAdapter = recyclerView.getAdapter()) != null) {
						tempAdapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// The persisted mode, not the playlist field, decides which way to toggle.
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
				switch (loadRepeatMode()) {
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
	
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		// The item id carries the track position set by onCreateItemContextMenu; -1 goes to the
		// base class.
		final int itemId = menuItem.getItemId();
		final boolean handled;
		if (itemId != -1) {
			switch (menuItem.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
						// With write-settings granted, the storage step follows and break skips
						// the settings page; otherwise the user is sent to grant write-settings
						// first.
						if (canWriteSettings()) {
							requestStoragePermission(1, itemId);
							break;
						}
						requestSettingsPermission(1, itemId);
					}
					break;
				case 2:
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, itemId);
							break;
						}
						requestSettingsPermission(2, itemId);
					}
					break;
				case 3:
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, itemId);
							break;
						}
						requestSettingsPermission(3, itemId);
					}
					break;
				case 4:
					if (shareTrackEnabled) {
						Intent shareIntent;
						if (playlist != null) {
							final AudioItem selected = playlist.getItem(itemId);
							if (selected != null) {
								final String title = buildTitle(selected);
								// An empty title falls back to "listening to" with the app label.
								final String shareText = title.length() == 0 ? getString(R.string.listening_to, AppDefaults.getLabel(this, appLabelId)) : title;
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								shareIntent = null;
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						final AudioItem selected = playlist.getItem(itemId);
						if (selected != null) {
							selected.trackType.isLiveStream();
							// Stored before showDialog(3) because onPrepareDialog reads it to
							// start the matching fetch.
							pendingTrackInfoItem = selected;
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						final AudioItem selected = playlist.getItem(itemId);
						if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
							// Groups 11 and 12 differ only in the third download argument and the
							// AUTOPLAY extra; without a bound cache service the request is sent as
							// a DOWNLOAD intent instead.
							if (audioCacheService != null) {
								audioCacheService.download(selected.uri, false, true);
							}
							else {
								final Intent downloadIntent = new Intent("com.zalnevio.psms.medanmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.zalnevio.psms.medanmp3.extra.FROM_URI", selected.uri);
								downloadIntent.putExtra("com.zalnevio.psms.medanmp3.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (playlist != null) {
						final AudioItem selected = playlist.getItem(itemId);
						if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(selected.uri, false, false);
								break;
							}
							final Intent downloadIntent = new Intent("com.zalnevio.psms.medanmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.zalnevio.psms.medanmp3.extra.FROM_URI", selected.uri);
							downloadIntent.putExtra("com.zalnevio.psms.medanmp3.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null) {
						final AudioItem selected = playlist.getItem(itemId);
						if (selected != null) {
							audioCacheService.cancelDownload(selected.uri);
						}
					}
					break;
				case 14:
					playTrack(itemId);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrack(itemId);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause and stop act only on the row that the service is currently playing
					// from this playlist.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						final boolean changed;
						// The playing row seeks to 0 and has its stored progress cleared; any
						// other row only has its progress cleared, which needs the cache service,
						// and a redraw follows whenever something changed.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(itemId), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
							changed = true;
						}
						else {
							changed = false;
						}
						if (changed) {
							final RecyclerView.Adapter tempAdapter;
							if ((tempAdapter = recyclerView.getAdapter()) != null) {
								tempAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						final AudioItem selected = playlist.getItem(itemId);
						if (selected != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(selected.uri);
								break;
							}
							// Without a bound cache service the delete is sent as a DELETE intent.
							final Intent deleteIntent = new Intent("com.zalnevio.psms.medanmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.zalnevio.psms.medanmp3.extra.FROM_URI", selected.uri);
							startService(deleteIntent);
						}
					}
					break;
				default:
					// Unknown groups return the base result directly, skipping handled = true.
					return super.onContextItemSelected(menuItem);
			}
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio253269_activity_title);
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id declared in the inflated layout instead of replacing it.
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
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is assumed present in the layout; later code calls getAdapter on it without
		// a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appLabelId == -1) {
			appLabelId = AppDefaults.getLabelResId(this);
		}
		final boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			final boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch or an open info dialog counts as restoring track info.
			restoringTrackInfo = pendingTrackInfoItem != null ? true : wasShowingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}
		// Only a fresh start may auto-play, so recreation after rotation does not restart
		// playback.
		needsInitialLoad = savedInstanceState == null;
		// If the manager is idle, an expandable playlist is loaded from file and any other is
		// built synchronously from the resource arrays.
		if (!Audio253269_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio253269_track_types, R.array.Audio253269_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The age limit is one day normally, and 0 while track info is shown or being
				// restored.
				loadPlaylistWithMaxAge(!showingTrackInfo && !restoringTrackInfo ? AlarmManager.INTERVAL_DAY : 0L);
			}
			else {
				final Playlist.PlaylistBuilder myBuilder = new Playlist.PlaylistBuilder(this);
				myBuilder.id = "Audio253269/playlist_734242_417767_253269";
				final Playlist.PlaylistBuilder loadedBuilder = myBuilder.fromResources(this, R.array.Audio253269_track_files, R.array.Audio253269_track_titles, R.array.Audio253269_track_descriptions, R.array.Audio253269_track_types);
				loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loadedBuilder.shuffleMode = loadShuffleMode();
				loadedBuilder.repeatMode = loadRepeatMode();
				loadedBuilder.className = getClass().getName();
				playlist = loadedBuilder.build();
				refreshList();
			}
		}
		else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio253269_track_types, R.array.Audio253269_track_files);
			}
			if (Audio253269_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdBannerHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}
		// -1 applies the toolbar theme's colours until a swatch colour arrives in
		// onToolbarSwatchReady.
		applyTheme(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		final Dialog dialog;
		switch (id) {
			case 2:
				// Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog; OK and
				// cancel both clear showingTrackInfo.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialogInterface, final int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialogInterface) {
						// Cancelling the progress dialog stops the fetch, and removeDialog
						// discards it so the next showDialog(3) builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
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
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is pinned to the action bar; when disabled the item is removed.
		if (shareEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only for expandable playlists and replays any spinner requested
		// before the menu existed.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgress) {
				showRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any info fetch and drops the service reference once the activity is gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// Refresh saves the scroll row before expanding, so refreshList can restore it
				// when the new playlist arrives.
				savePosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				String text = "";
				// With a prepared player the text is the now-playing line plus the shareable uri;
				// otherwise it is built from the local current item; an empty result falls back to
				// the app label.
				if (audioService != null && audioService.isPrepared()) {
					final String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildTitle(playlist.getCurrentItem());
				}
				final String shareText = text.length() == 0 ? getString(R.string.listening_to, AppDefaults.getLabel(this, appLabelId)) : text;
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Shuffle items report unhandled, so the base class also receives them.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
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
		// Saves the scroll row each time the screen leaves the foreground.
		savePosition();
		configRetained = false;
	}
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Fills each section from the trackInfo fields and hides heading, line and text when
			// the value is null or empty.
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// text.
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
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live streams fetch stream metadata unless hasNewStatus rejects the uri, which
				// shows the dialog with empty metadata instead.
				if (item.trackType.isLiveStream()) {
					if (hasNewStatus(item.uri)) {
						pendingTrackInfoItem = item;
						final Audio253269StreamMetadataCallback listener = new Audio253269StreamMetadataCallback(this, item);
						final StreamMetadataTask streamTask = new StreamMetadataTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
					else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else {
					pendingTrackInfoItem = item;
					final Audio253269TrackInfoCallback listener = new Audio253269TrackInfoCallback(this, item);
					if (item.isAsset()) {
						final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							final String uri = item.uri;
							final String folder = playlist.folder;
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
							// or empty folder opens "a.mp3".
							final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						}
						catch (final IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio253269DialogRefreshTask(this, item));
							}
						}
					}
					else {
						final RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
				}
			}
			else if (handler != null) {
				// No pending item, for instance after a restore without one, posts the error task.
				handler.post(new Audio253269TrackInfoErrorTask(this));
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				// Checks the submenu entries that match the persisted shuffle and repeat modes.
				final MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				final int checkedId;
				switch (loadRepeatMode()) {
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
				final MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Request codes 1 to 3 are the permission types set by requestStoragePermission.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after every answer, granted or denied.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to an expandable playlist, an EXPANDED status re-expands and a SAVED status
		// reloads with a one-day age limit; other statuses do nothing.
		if (playlistExpandable) {
			AdBannerHelper.refresh();
			final PlaylistStatus status = Audio253269_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(AlarmManager.INTERVAL_DAY);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll is read from the live view only while it is showing.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerMode(this);
		// The player service is bound with the START action and BIND_AUTO_CREATE, which creates it
		// if needed.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			final Intent startIntent = new Intent("com.zalnevio.psms.medanmp3.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.zalnevio.psms.medanmp3.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// Storing the bind result means a failed bind is retried on the next onStart.
			cacheBound = bindService(new Intent("com.zalnevio.psms.medanmp3.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered once and unregistered in onStop.
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.zalnevio.psms.medanmp3.broadcast.STATE_CHANGED");
			filter.addAction("com.zalnevio.psms.medanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalnevio.psms.medanmp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalnevio.psms.medanmp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalnevio.psms.medanmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.zalnevio.psms.medanmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zalnevio.psms.medanmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.zalnevio.psms.medanmp3.Audio253269.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalnevio.psms.medanmp3.Audio253269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalnevio.psms.medanmp3.Audio253269.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalnevio.psms.medanmp3.Audio253269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalnevio.psms.medanmp3.Audio253269.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Until the player connects, the seek bar stays disabled.
		updatePlayerControls();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving.
		if (playlistExpandable && !Audio253269_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding depends on bindRequested, so a bind still pending is released too.
		if (bindRequested) {
			unbindService(playerConnection);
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
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Views are dropped so lookups run again after restart.
		titleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}
	
	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
		// -1 means no swatch colour; the theme is still applied with the foreground colour.
		if (backgroundColor != -1) {
			toolbarSwatchColor = backgroundColor;
			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyTheme(foregroundColor);
	}
	
	@Override
	protected void onUserLeaveHint() {}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Applies playlists delivered by the manager: persisted modes are copied onto them, the
	 * service is synced, the list and icons refresh; a missing saved file leads to expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String actionName = intent.getAction();
			
			final Playlist loadedPlaylist;
			
			if ("com.zalnevio.psms.medanmp3.Audio253269.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName)) {
				// Evaluated before playlist is replaced, so it compares with the old playlist; a
				// service without a playlist also counts as the same.
				final boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
				final Playlist.ShuffleMode loadedShuffleMode = loadShuffleMode();
				if ((loadedPlaylist = Audio253269_PlaylistManager.getCurrentPlaylist()) != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = loadedRepeatMode;
					playlist.shuffleMode = loadedShuffleMode;
					syncServicePlaylist(playlist);
					
					refreshList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					// A loaded playlist is written back through the manager at once.
					savePlaylist();
					
					// The service gets the new instance when it held this playlist or none.
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					updatePlayerControls();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			}
			else if ("com.zalnevio.psms.medanmp3.Audio253269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName)) {
				// No saved playlist: build it by expanding the resource arrays.
				expandPlaylist();
			}
			else if ("com.zalnevio.psms.medanmp3.Audio253269.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName)) {
				final boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
				final Playlist.ShuffleMode loadedShuffleMode = loadShuffleMode();
				
				if ((loadedPlaylist = Audio253269_PlaylistManager.getCurrentPlaylist()) != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = loadedRepeatMode;
					playlist.shuffleMode = loadedShuffleMode;
					syncServicePlaylist(playlist);
					
					refreshList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode()); 
					
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				// The spinner hides after any expansion reply, even one without a playlist.
				hideRefreshSpinner();
			}
			else if ("com.zalnevio.psms.medanmp3.Audio253269.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName)) {
			}
			else if ("com.zalnevio.psms.medanmp3.Audio253269.PlaylistManager.broadcast.ERROR".equals(actionName)) {
				final String statusString = intent.getStringExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.STATUS");
				
				if (statusString != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					
					switch (status) {
						// Only an expansion error needs handling: it ends the spinner.
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Receives SetRingtoneService's success and error broadcasts while the activity is started;
	 * neither outcome changes any state here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			
			if ("com.zalnevio.psms.medanmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.zalnevio.psms.medanmp3.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}
