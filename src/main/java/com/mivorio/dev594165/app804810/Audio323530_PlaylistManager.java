/*
 * Loads a playlist from a file, expands the most recent playlist with tracks taken from
 * string-array resources, and saves it, reporting each outcome as a local broadcast. Callers send
 * intents carrying the ACTION_* strings and the EXTRA_* values, and onHandleIntent works through
 * them one at a time on the IntentService worker thread. onStartCommand runs first for every
 * intent and sets cancellation flags right away, even while an earlier request is still being
 * handled. Each step's status is kept in a volatile field and also written to shared preferences
 * under "STATUS", so the static queries such as isLoading can read it from other components. The
 * static lastPlaylist carries a loaded or expanded playlist into later EXPAND and SAVE requests.
 */
package com.mivorio.dev594165.app804810;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio323530_PlaylistManager extends IntentService {
	private static final String PACKAGE_PREFIX = "com.mivorio.dev594165.app804810.";
	/**
	 * Action and broadcast names are built from this prefix, so ACTION_LOAD is PACKAGE_PREFIX +
	 * "Audio323530.PlaylistManager.action.LOAD".
	 */
	public static String getActionPrefix() {
		return PACKAGE_PREFIX + "Audio323530.PlaylistManager.";
	}

	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	public static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	public static final String ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Extra keys leave out the "Audio323530." segment that action and broadcast names include.
	 */
	private static final String EXTRA_PREFIX = PACKAGE_PREFIX + "PlaylistManager.extra.";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String PREFS_NAME = "com.mivorio.dev594165.app804810.Audio323530.PlaylistManager";

	/**
	 * These fields are volatile because onStartCommand and onDestroy read or change them on the
	 * main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives this service instance and is shared by every request while the
	 * process lives.
	 */
	private static Playlist lastPlaylist;

	public Audio323530_PlaylistManager() {
		super("Audio323530_PlaylistManager");
	}

	/**
	 * Sends ERROR with the current status name, and adds the filename and playlist id only when
	 * they are non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(String filename, String lastPlaylistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR);
		errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (lastPlaylistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, lastPlaylistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, while an intent that lacks
	 * this extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio323530_PlaylistManager.ACTION_LOAD, null, context, Audio323530_PlaylistManager.class);
		intent.putExtra(Audio323530_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio323530_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * Returns UNKNOWN until setStatus has stored a value. valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences p = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (p != null) {
			if (p.contains("STATUS")) {
				String statusString = p.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusString);
			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns null when the load is cancelled or fails, when the playlist is stale, or when the
	 * file is missing or cannot be read. The cancelled and failed paths return without changing
	 * the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		// Stored in the field so that onStartCommand and onDestroy can mark it cancelled while
		// load runs.
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not add to
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return result;
				}
				// Example: with maxAgeMillis of one day (86,400,000) and a timestamp two days
				// before now, ageMillis is 172,800,000, which exceeds the limit, so the status
				// becomes STALE and null is returned.
				long ageMillis = now - loader.timestamp;
				// a positive max age rejects playlists that are too old or dated in the future
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist before onHandleIntent broadcasts
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(result);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running, but a pending or running load is marked cancelled. A
		// pending or running expander is cancelled in every case.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename;
		long maxAgeMillis;
		Playlist playList;
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the max age defaults to one day.
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					playList = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load and wins over the result, so even a
					// playlist that did load is reported as a CANCELLED_LOADING error.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playList != null) {
						if (playList != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(PLAYLIST_LOADED);
							loadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// lastPlaylist changes only when the load succeeds, and later EXPAND
							// and SAVE requests then use this playlist.
							lastPlaylist = playList;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playList.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// when the loader was cancelled or failed without being caught by the
						// check above.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playList = lastPlaylist;
				if (playList != null) {
					Playlist expandedPlaylist = null;
					String playlistId = playList.id;
					// A missing resource-id extra leaves 0, which is not a valid resource id, so
					// the getStringArray calls below would throw.
					int originalFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int originalTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int originalDescriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int originalTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding =
							!"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// cancelled stays true for the rest of this service instance's life once a
					// CANCEL intent has arrived.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playList.id);
						return;
					} else {
						if (playList != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Kept in the field so that a CANCEL arriving during addTracks can
								// reach it through onStartCommand.
								expander = new Playlist.PlaylistExpander(playList.id, playList.title);
								if (expander != null) {
									String[] filenames = resources.getStringArray(originalFilesResId);
									String[] titles = resources.getStringArray(originalTitlesResId);
									String[] descriptions = resources.getStringArray(originalDescriptionResId);
									String[] trackTypes = resources.getStringArray(originalTrackTypesResId);
									// The playlist metadata is copied so the expanded playlist
									// keeps it.
									expander.description = playList.description;
									expander.author = playList.author;
									expander.imageUrl = playList.imageUrl;
									expander.copyright = playList.copyright;
									expander.owner = playList.owner;
									expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// As with loading, a cancelled expander wins over any playlist it built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(PLAYLIST_EXPANDED);
								expandedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
								// Later SAVE requests write the expanded playlist, not the one
								// that was loaded.
								lastPlaylist = expandedPlaylist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}
							if (saveAfterExpanding) {
								// The save runs on the same worker thread after the broadcast, so
								// the status goes from EXPANDED to SAVING and then to SAVED or
								// ERROR_SAVING.
								savePlaylist(expandedPlaylist, playlistFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// lastPlaylist may be null here, and savePlaylist then reports ERROR_SAVING.
				playList = lastPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playList, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The flags are set here because onHandleIntent cannot see a CANCEL until the running
		// request ends. The intent is still passed to super, so it is queued and later reaches the
		// empty CANCEL branch.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Wraps the playlist in a PlaylistLoader so it can use its save method. Success broadcasts
	 * PLAYLIST_SAVED with the filename, and an IOException broadcasts ERROR with status
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playList, String filename) {
		if (playList != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playList);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(PLAYLIST_SAVED);
					savedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Lets other code set the playlist that later EXPAND and SAVE requests will use.
	 */
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * commit writes synchronously, so once this returns, getStatus in other components sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences p = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor pe = p.edit();
			if (pe != null) {
				pe.putString("STATUS", newStatus.name());
				pe.commit();
			}
		}
	}
}
