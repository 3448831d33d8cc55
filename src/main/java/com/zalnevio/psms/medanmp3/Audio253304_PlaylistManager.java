/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread and
 * reports each outcome by broadcast. Callers start it with a LOAD, EXPAND, SAVE or CANCEL action.
 * onHandleIntent dispatches on that action, drives a Playlist.PlaylistLoader or
 * Playlist.PlaylistBuilder, and stores a finished playlist in a static field that the rest of the
 * process shares. Every status change goes both to a volatile field and to private shared
 * preferences, so static helpers such as isLoading can check progress from any context without a
 * service instance. CANCEL is acted on in onStartCommand on the main thread, so it reaches work
 * that is already running.
 */
package com.zalnevio.psms.medanmp3;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio253304_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
	 * thread assigns it. savePlaylist reuses the field for writing, so it may hold a saving loader
	 * rather than a loading one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Mirrors the latest setStatus value; broadcastError and the PLAYLIST_NOT_LOADED broadcast
	 * read it to report why work ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a CANCEL intent sets this, and nothing in this class clears it, so it stays set for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives service instances. LOAD and EXPAND replace it on success, EXPAND
	 * builds from it, and SAVE writes it out.
	 */
	private static Playlist currentPlaylist;
	
    private static class SERVICE_ACTIONS {
    	private static final String LOAD = "com.zalnevio.psms.medanmp3.Audio253304.PlaylistManager.action.LOAD";
    	private static final String EXPAND = "com.zalnevio.psms.medanmp3.Audio253304.PlaylistManager.action.EXPAND";
    	private static final String SAVE = "com.zalnevio.psms.medanmp3.Audio253304.PlaylistManager.action.SAVE";
    	private static final String CANCEL = "com.zalnevio.psms.medanmp3.Audio253304.PlaylistManager.action.CANCEL";
    }

    /**
     * Every broadcast this service sends carries CATEGORY_DEFAULT.
     */
    public static class BROADCAST_ACTIONS {
    	public static final String PLAYLIST_LOADED = "com.zalnevio.psms.medanmp3.Audio253304.PlaylistManager.broadcast.PLAYLIST_LOADED";
    	public static final String PLAYLIST_NOT_LOADED = "com.zalnevio.psms.medanmp3.Audio253304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    	public static final String PLAYLIST_EXPANDED = "com.zalnevio.psms.medanmp3.Audio253304.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    	public static final String PLAYLIST_SAVED = "com.zalnevio.psms.medanmp3.Audio253304.PlaylistManager.broadcast.PLAYLIST_SAVED";
    	public static final String ERROR = "com.zalnevio.psms.medanmp3.Audio253304.PlaylistManager.broadcast.ERROR";
    }
    
    /**
     * Keys used both for incoming service intents and for outgoing broadcasts.
     */
    public static class EXTRAS {
    	public static final String FILENAME = "com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME";
    	public static final String FILES_RES_ID = "com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILES_RES_ID";
    	public static final String TITLES_RES_ID = "com.zalnevio.psms.medanmp3.PlaylistManager.extra.TITLES_RES_ID";
    	public static final String DESCRIPTIONS_RES_ID = "com.zalnevio.psms.medanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    	public static final String TRACK_TYPES_RES_ID = "com.zalnevio.psms.medanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    	public static final String SAVE_AFTER_EXPANDING = "com.zalnevio.psms.medanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    	public static final String MAX_AGE_MILLISECS = "com.zalnevio.psms.medanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    	public static final String PLAYLIST_ID = "com.zalnevio.psms.medanmp3.PlaylistManager.extra.PLAYLIST_ID";
    	public static final String STATUS = "com.zalnevio.psms.medanmp3.PlaylistManager.extra.STATUS";
    }

    private static class SharedPrefs {
    	private static final String PLAYLIST_MANAGER = "com.zalnevio.psms.medanmp3.Audio253304.PlaylistManager";
    	private static final String PLAYLIST_MANAGER_STATUS = "STATUS";
    }

	public Audio253304_PlaylistManager() {
		super("Audio253304_PlaylistManager");
	}

	/**
	 * EXPANDING counts as both loading and saving, because an expansion may end in a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while saving, so a write in progress is not cut short. An
		// expander is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		if (intent != null) {
			final String action = intent.getAction();
			if (SERVICE_ACTIONS.LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRAS.FILENAME);
				// Defaults to one day; zero or a negative value turns off the age check in
				// loadPlaylist.
				long maxAgeInMillisecs = intent.getLongExtra(EXTRAS.MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeInMillisecs);
					// Cancellation is checked only after load returns, so any data read by then is
					// dropped and an ERROR broadcast with CANCELLED_LOADING goes out.
					if (cancelled || 
						(loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent bintent = new Intent();
								bintent.setAction(BROADCAST_ACTIONS.PLAYLIST_LOADED);
								bintent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								bintent.putExtra(EXTRAS.FILENAME, filename);
								sendBroadcast(bintent);
							}
						}
						else {
							// The status extra carries the reason loadPlaylist recorded, such as
							// STALE or NOT_FOUND.
							Intent bintent = new Intent();
							bintent.setAction(BROADCAST_ACTIONS.PLAYLIST_NOT_LOADED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							bintent.putExtra(EXTRAS.STATUS, status.name());
							bintent.putExtra(EXTRAS.FILENAME, filename);
							sendBroadcast(bintent);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			else if (SERVICE_ACTIONS.EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				playlist = null;
				// The new playlist keeps the current one's id, title and metadata and adds tracks
				// from four string-array resources that addTracks takes side by side.
				Playlist previousPlaylist = currentPlaylist;
				if (previousPlaylist != null) {
					String previousPlaylistId = previousPlaylist.id;
					// Callers must supply all four ids; 0 is only the default for an absent extra
					// and names no resource.
					int filesResId = intent.getIntExtra(EXTRAS.FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRAS.TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRAS.DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRAS.TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRAS.FILENAME);
					// An empty filename turns off saving. A null filename still lets the flag
					// through, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = 
							("".equals(filename)) ? 
							false :
							intent.getBooleanExtra(EXTRAS.SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, previousPlaylist.id);
						return;
					}
					else {
						if (previousPlaylist != null) {
				        	Resources resources = getResources();
				        	if (resources != null) {
				        		expander = new Playlist.PlaylistBuilder(previousPlaylist.id, previousPlaylist.title);
				        		if (expander != null) {
									String[] filesArray = resources.getStringArray(filesResId);
									String[] titlesArray = resources.getStringArray(titlesResId);
									String[] descriptionsArray = resources.getStringArray(descriptionsResId);
									String[] typesArray = resources.getStringArray(typesResId);
									expander.description = previousPlaylist.description;
									expander.category = previousPlaylist.category;
									expander.author = previousPlaylist.author;
									expander.imageUrl = previousPlaylist.imageUrl;
									playlist = 	expander.
												addTracks(filesArray, titlesArray, descriptionsArray, typesArray).
												build();
				        		}
				        	}
						}
					}
					// The builder can be cancelled from the main thread while it builds; only a
					// result from an uncancelled builder is published.
					if (expander == null || !expander.isCancelled()) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent bintent = new Intent();
								bintent.setAction(BROADCAST_ACTIONS.PLAYLIST_EXPANDED);
								bintent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending, so receivers that call getCurrentPlaylist
								// see the expanded playlist.
								currentPlaylist = playlist;
								bintent.putExtra(EXTRAS.PLAYLIST_ID, playlist.id);
								sendBroadcast(bintent);
							}
							// Runs after the EXPANDED broadcast on the same thread, so receivers
							// get PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, previousPlaylistId);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, previousPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (SERVICE_ACTIONS.SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds when this intent reaches the front of the
				// queue.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(	currentPlaylist, 
								intent.getStringExtra(EXTRAS.FILENAME)	); 
			}

			else if (SERVICE_ACTIONS.CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The main thread runs this while the worker may be busy, so flagging here reaches the job
		// in progress instead of waiting behind it. stopSelf leads to onDestroy. The intent is
		// still passed on and queued, where the CANCEL branch of onHandleIntent does nothing.
		if (intent != null && SERVICE_ACTIONS.CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * commit writes synchronously, so a readStatus from another component right afterwards sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(SharedPrefs.PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(SharedPrefs.PLAYLIST_MANAGER_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the persisted value, so it reports the last run's outcome even after the service is
	 * gone; it gives UNKNOWN if no status was ever stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(SharedPrefs.PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(SharedPrefs.PLAYLIST_MANAGER_STATUS)) {
			String statusString = sharedPrefs.getString(SharedPrefs.PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time the load takes does not add to the data's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// data older than maxAgeInMillisecs (or from the future) counts as stale
					long age = now - loader.timestamp;
					// With maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms before now,
					// age exceeds maxAge, the status becomes STALE and null is returned. With
					// maxAge 0, any timestamp counts as fresh.
					if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				// A missing file gets its own status, NOT_FOUND, apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Either records SAVED and broadcasts PLAYLIST_SAVED, or falls through to ERROR_SAVING for a
	 * null playlist, a null or empty filename, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader field, so onDestroy and onStartCommand now act on this
			// saving loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent bintent = new Intent();
				bintent.setAction(BROADCAST_ACTIONS.PLAYLIST_SAVED);
				bintent.addCategory(Intent.CATEGORY_DEFAULT);
				bintent.putExtra(EXTRAS.FILENAME, filename);
				sendBroadcast(bintent);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent bintent = new Intent();
		bintent.setAction(BROADCAST_ACTIONS.ERROR);
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		// status is read when the error is sent, so the extra reports the status set just before
		// the call.
		bintent.putExtra(EXTRAS.STATUS, status.name());
		// Filename and playlist id are added only when known, so receivers must allow for either
		// extra to be absent.
		if (filename != null)
			bintent.putExtra(EXTRAS.FILENAME, filename);
		if (playlistId != null)
			bintent.putExtra(EXTRAS.PLAYLIST_ID, playlistId);
		sendBroadcast(bintent);
	}

}
