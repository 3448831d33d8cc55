package com.zalnevio.psms.medanmp3;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, manages, and saves Playlists on a background thread.
 * 
 * Start a PlaylistManager by sending it an intent specifying one of
 * its supported actions.
 * 
 * PlaylistManager maintains a static reference to the last Playlist that it successfully loaded or expanded. This static reference is available to all activities, using the getCurrentPlaylist() method.
 * 
 * PlaylistManager also maintains a shared preference that indicates its current status. readStatus() reads this value. If PlaylistManager is running as the product of an intent, however, readStatus() may return inaccurate results until the service has had the chance to create the shared preference. An app should not try to read the status until it has registered to receive the relevant broadcasts. For example, if an activity wants to check for the status of a playlist that's loading or expanding, it should first register broadcast receivers to be notified when the current playlist has been loaded or expanded, and then check the status using readStatus(). If it finds that the playlist is still being loaded or expanded, it should continue waiting for the broadcast before deciding if the playlist has been loaded or expanded, or if an error occurred.
 * 
 * This class generates the following broadcasts.
 * * com.zalnevio.psms.medanmp3.Audio253277.PlaylistManager.broadcast.PLAYLIST_EXPANDED    Broadcast when a playlist has been expanded. The expanded playlist is available via getCurrentPlaylist(). Intent specifies the following extra.
 * * + com.zalnevio.psms.medanmp3.PlaylistManager.extra.PLAYLIST_ID    The expanded playlist's ID.
 * * com.zalnevio.psms.medanmp3.Audio253277.PlaylistManager.broadcast.PLAYLIST_LOADED    Broadcast when a playlist has been loaded. The loaded playlist is available via getCurrentPlaylist(). Intent specifies the following extra.
 * * + com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME    Name of the file that was loaded.
 * * com.zalnevio.psms.medanmp3.Audio253277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED    Broadcast when a playlist could not be loaded. Intent specifies the following extras.
 * * + com.zalnevio.psms.medanmp3.PlaylistManager.extra.STATUS    One of the PlaylistStatus enumeration constants.
 * * + com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME    Name of the file that was targeted to be loaded.
 * * com.zalnevio.psms.medanmp3.Audio253277.PlaylistManager.broadcast.PLAYLIST_SAVED    Broadcast when a playlist has been saved. Intent specifies the following extra.
 * * + com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME    Name of the file that was saved.
 * * com.zalnevio.psms.medanmp3.Audio253277.PlaylistManager.broadcast.ERROR    Broadcast when an error has occurred while expanding, loading, or saving a playlist. Intent specifies the following extras.
 * * + com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME    Name of the source playlist file, if applicable.
 * * + com.zalnevio.psms.medanmp3.PlaylistManager.extra.PLAYLIST_ID    ID of the source playlist, if applicable.
 * * + com.zalnevio.psms.medanmp3.PlaylistManager.extra.STATUS    One of the PlaylistStatus enumeration constants, indicating the error that occurred. See readStatus().
 */
public class Audio253277_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives this service instance, which is destroyed once its intent
	 * queue drains. Only a successful load or expand replaces it, and always before the matching
	 * broadcast is sent.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Written on the main thread in onStartCommand() and read on the worker thread in
	 * onHandleIntent(). Once set, it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Volatile because onStartCommand() and onDestroy() cancel these from the main thread while
	 * the worker thread is still using them. The loader serves both loading and saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * In-memory copy of the PREF_STATUS preference. broadcastError() and the NOT_LOADED broadcast
	 * read this field, so setStatus() must run before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio253277_PlaylistManager() {
		super("Audio253277_PlaylistManager");
	}
	
	/* Actions handled by PlaylistManager. */
	public static final String ACTION_LOAD = "com.zalnevio.psms.medanmp3.Audio253277.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.zalnevio.psms.medanmp3.Audio253277.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.zalnevio.psms.medanmp3.Audio253277.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.zalnevio.psms.medanmp3.Audio253277.PlaylistManager.action.CANCEL";

	/* Parameters of PlaylistManager Intent actions. */
	public static final String EXTRA_FILENAME = "com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.zalnevio.psms.medanmp3.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.zalnevio.psms.medanmp3.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalnevio.psms.medanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalnevio.psms.medanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.zalnevio.psms.medanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalnevio.psms.medanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.zalnevio.psms.medanmp3.PlaylistManager.extra.STATUS";

	/* Preferences shared between PlaylistManager and a Client. */
	public static final String PREFERENCES = "com.zalnevio.psms.medanmp3.Audio253277.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	
	/* Broadcasts sent by PlaylistManager. */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.zalnevio.psms.medanmp3.Audio253277.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.zalnevio.psms.medanmp3.Audio253277.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zalnevio.psms.medanmp3.Audio253277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.zalnevio.psms.medanmp3.Audio253277.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.zalnevio.psms.medanmp3.Audio253277.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Get the current playlist, if any.
	 * 
	 * @return Current playlist, or null if none has been set yet.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Get the status of the PlaylistManager's loader and expander.
	 * 
	 * Note that this returns only an estimate of the status and is not guaranteed to
	 * be accurate at any precise point in time. A caller could, for example, call 
	 * readStatus() and then, before examining the result, become interrupted and then 
	 * resume execution after the PlaylistManager has changed its status. If the PlaylistManager's 
	 * status changes just this quickly, and if the caller is reliant on knowing the precise
	 * outcome, the caller should be listening for one of the corresponding broadcasts.
	 * 
	 * @return Current status.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Enum.valueOf() throws IllegalArgumentException if the stored string is not a
		// PlaylistStatus constant name.
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		
		if(prefs != null) {
			// If no status has been written yet, UNKNOWN is returned.
			if(prefs.contains(PREF_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	/**
	 * Set the current playlist.
	 * 
	 * @param playlist Playlist that becomes the current one.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;		
	}

	/**
	 * Is a playlist being expanded?
	 * 
	 * @return True if PlaylistManager is expanding a playlist.
	 */
	static boolean isExpanding(final ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }

	/**
	 * Is a playlist being loaded or expanded?
	 * 
	 * @return True if PlaylistManager is expanding or loading a playlist.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus current = readStatus(context);
		
		return (current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING);
	}

	/**
	 * Is a playlist being expanded or saved?
	 * 
	 * @return True if PlaylistManager is expanding or saving a playlist.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus current = readStatus(context);
		
		return (current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING);
	}

	/**
	 * Saves a playlist.
	 * 
	 * @param playlist Playlist to be saved.
	 * @param filename Name of the file to which the playlist should be saved.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		
		// A null or empty filename is treated like a missing playlist. With a null filename, the
		// error broadcast carries no FILENAME extra.
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// Save a playlist to a local file.
			loader = new Playlist.PlaylistLoader(playlist);

			if(loader != null) {
				try {
					// The status is SAVING here, which makes onDestroy() leave the loader running.
					// A CANCEL intent still marks it cancelled through onStartCommand().
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				} catch(IOException err) {
					err.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Loads and expires a playlist.
	 * 
	 * @param filename Name of the file to load, if applicable.
	 * @param maxAgeMilliseconds Maximum age of the playlist, in milliseconds, before
	 * it should expire.
	 * @return Loaded playlist, or null if it could not be loaded or has expired.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if(loader != null) {
			try {
				// The time is taken before loading starts, so age is measured from the start of
				// the load.
				final long time = System.currentTimeMillis();
				
				// Load the playlist.
				loader.load(this, filename);
		
				// Loading was neither cancelled nor failed.
				if(!loader.isCancelled() && !loader.isFailed()) {
					// Example: timestamp 1,000 and time 86,401,000 give an age of 86,400,000, one
					// day, which is still fresh; one millisecond more is STALE. A negative age
					// means the timestamp lies in the future and is also STALE. A
					// maxAgeMilliseconds of 0 or less disables expiry.
					final long age = time - loader.timestamp;
					
					// Playlist might be too old.
					if(maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if(loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException err) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException err) {
				err.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/* Change the status. */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			
			if(editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit() writes synchronously, so the preference is stored before any broadcast
				// that follows. readStatus() callers then see the new value.
				editor.commit();
			}
		}
	}
	
	/* Send an error broadcast. */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); 
		
		sendBroadcast(intent);
	}
	

	/* Called when creating the service. */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/* Called when destroying the service. */
	@Override
	public void onDestroy() {
		// A save shares the loader, so it is not cancelled on destroy. Only a pending or running
		// load is.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null  && (loader.isPending() || loader.isRunning())) {
				loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
			}
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	/**
	 * Processes an Intent with the ACTION_ parameters of PlaylistManager.
	 * 
	 * When done with processing the Intent, finish by broadcasting one of the BROADCAST_ intents of PlaylistManager.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, a playlist older than one day counts as STALE.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

				if(filename != null && !"".equals(filename)) {
					final Playlist loaded = loadPlaylist(filename, maxAgeMilliseconds);

					// Cancellation is checked first, because a cancelled load also returns null.
					// Without this order it would be reported as NOT_LOADED.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(loaded == null) {
						final Intent notloaded = new Intent();
						notloaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notloaded.addCategory(Intent.CATEGORY_DEFAULT);
						notloaded.putExtra(EXTRA_STATUS, status.name());
						notloaded.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(notloaded);
					} else if(loaded != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Set before broadcasting, so receivers can fetch the playlist with
						// getCurrentPlaylist().
						Audio253277_PlaylistManager.setCurrentPlaylist(loaded);

						loadedIntent.putExtra(EXTRA_FILENAME, filename);

						sendBroadcast(loadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist source = Audio253277_PlaylistManager.getCurrentPlaylist();

				if(source == null) {
					// There is no playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					boolean saveAfterExpanding = false;

					Playlist expanded = null;

					final String sourcePlaylistId = (source != null) ? source.id : null;
					
					// Each resource ID must name a string array. The default of 0 makes
					// getStringArray() throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename passes this check. A requested save then ends in
					// ERROR_SAVING inside savePlaylist().
					if(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
						saveAfterExpanding = true;
					
					// Checked before any resources are read, so a cancel that has already arrived
					// skips building entirely.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if(source != null) {
						final Resources res = getResources();
						
						if(res != null) {
							expander = new Playlist.PlaylistBuilder(source.id, source.title);

							if(expander != null) {
								final String files[] = res.getStringArray(filesResId);
								final String titles[] = res.getStringArray(titlesResId);
								final String descriptions[] = res.getStringArray(descriptionsResId);
								final String types[] = res.getStringArray(trackTypesResId);
								
								expander.author = source.author;
								expander.description = source.description;
								expander.category = source.category;
								expander.imageUrl = source.imageUrl;
								
								// The expanded playlist keeps the source's id and title and copies
								// its author, description, category and image URL.
								expanded = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					
					// Cancellation takes precedence over a non-null result, matching the order
					// used for loading.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if(expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if(expanded != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							Audio253277_PlaylistManager.setCurrentPlaylist(expanded);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(expandedIntent);
						}

						// The save runs only after the EXPANDED broadcast, so the status then
						// moves on to SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
							savePlaylist(expanded, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);	
						broadcastError(null, sourcePlaylistId);
					}
				}
			} else if(ACTION_SAVE.equals(action)) {
				// With no current playlist, savePlaylist() changes this to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final Playlist source = Audio253277_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(source, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}
	
	/* Called when starting the service. */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand() runs on the main thread before the intent is queued. This lets a cancel
		// reach a job already in progress instead of waiting behind it in the IntentService queue.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
			if(expander != null) expander.cancel();
			stopSelf();
		}

		// The CANCEL intent is still queued here, and onHandleIntent() then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
