package com.mivorio.dev594165.app804810;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager is an IntentService to load, expand and save Playlists in the background.<br/>
 * The following actions can be performed:<br/>
 * <ul>
 * <li>Load a Playlist from a file</li>
 * <li>Save the current Playlist to a file</li>
 * <li>Expand the current Playlist from string array resources</li>
 * <li>Cancel any background load or expand task that is currently underway</li>
 * </ul>
 */
public class Audio323290_PlaylistManager extends IntentService {

	/**
	 * Broadcast message sent after a Playlist is loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev594165.app804810.Audio323290.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast message sent after a Playlist could not be loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev594165.app804810.Audio323290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast message sent after a Playlist is expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev594165.app804810.Audio323290.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast message sent after a Playlist is saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev594165.app804810.Audio323290.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast message sent when an error occurs while loading, expanding or saving a Playlist.
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev594165.app804810.Audio323290.PlaylistManager.broadcast.ERROR";

	/**
	 * Intent action to load a Playlist.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev594165.app804810.Audio323290.PlaylistManager.action.LOAD";

	/**
	 * Intent action to save a Playlist.
	 */
	public static final String ACTION_SAVE = "com.mivorio.dev594165.app804810.Audio323290.PlaylistManager.action.SAVE";

	/**
	 * Intent action to expand a Playlist.
	 */
	public static final String ACTION_EXPAND = "com.mivorio.dev594165.app804810.Audio323290.PlaylistManager.action.EXPAND";

	/**
	 * Intent action sent to cancel an asynchronous Playlist operation.<br/>
	 * It also stops the PlaylistManager service.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev594165.app804810.Audio323290.PlaylistManager.action.CANCEL";

	/**
	 * Extra specifying the name of the Playlist file associated with the action or broadcast.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev594165.app804810.PlaylistManager.extra.FILENAME";

	/**
	 * Extra specifying the FilesResId used to expand a Playlist
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev594165.app804810.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Extra specifying the TitlesResId used to expand a Playlist
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev594165.app804810.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Extra specifying the DescriptionsResId used to expand a Playlist
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev594165.app804810.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Extra specifying the TrackTypesResId used to expand a Playlist
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev594165.app804810.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Extra specifying if a Playlist should be saved after expanding
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev594165.app804810.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Extra specifying the Status in error and not-loaded Broadcast messages.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev594165.app804810.PlaylistManager.extra.STATUS";

	/**
	 * Extra specifying the maximum age (in milliseconds) of a playlist file.<br/>
	 * If the file is older than this time in an ACTION_LOAD Intent, it is not loaded
	 * and the status is set to STALE. A value of 0 or less disables the check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev594165.app804810.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Extra specifying the Id of the Playlist in a Broadcast message.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev594165.app804810.PlaylistManager.extra.PLAYLIST_ID";

	// Maximum age put into load intents created by createLoadIntent; 0 disables the age check.
	private static final long DEFAULT_MAX_AGE = 0L;

	// Maximum age used when a load intent carries no maximum age (24 hours).
	private static final long FALLBACK_MAX_AGE = 24L * 60 * 60 * 1000;

	// The most recently loaded or expanded Playlist.
	private static Playlist currentPlaylist;

	// Set to true when a cancel action is received to indicate that the current load/expand operation should be stopped.
	private volatile boolean cancelled;

	// Status of the PlaylistManager.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// LocalBroadcastManager used to send broadcasts to listeners in the same application.
	private LocalBroadcastManager broadcastManager;

	// Current loader for a Playlist.
	private volatile Playlist.PlaylistLoader loader;

	// Current expander for a Playlist.
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * IntentService runs onHandleIntent on one worker thread, so load, expand and save requests
	 * are handled one at a time, in arrival order.
	 */
	public Audio323290_PlaylistManager() {
		super("Audio323290_PlaylistManager");
	}

	/**
	 * Builds a load request with a maximum age of 0, so the file is loaded however old it is;
	 * without this extra, onHandleIntent would apply the 24-hour fallback.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio323290_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
		return intent;
	}

	/**
	 * Returns the prefix used for actions and broadcasts.
	 *
	 * @return The prefix used for actions and broadcasts.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev594165.app804810.Audio323290.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the status that setStatus persists, so other components can query it without binding
	 * to the service. Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev594165.app804810.Audio323290.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Expanding also counts as loading, so callers treat either state as the playlist not being
	 * ready.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {

		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader holds the playlist being written, so it is left alone; a
		// running or pending load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Status is set before the file name is checked, so a null or empty name moves
				// LOADING to ERROR_LOADING and the error broadcast carries that status.
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the limit is 24 hours; createLoadIntent always puts 0, which
				// disables the check.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, FALLBACK_MAX_AGE);

				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				final Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);

				// A cancel handled in onStartCommand can arrive while loadPlaylist runs on the
				// worker thread. Checking after the load drops the result instead of publishing
				// it.
				if ((cancelled) || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(loadedPlaylist);
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING if the loader failed without throwing.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;

				if (playlist != null) {
					final String playlistId = playlist.id;
					// Each missing id defaults to 0, and all four are passed to getStringArray
					// below, so every one must name a string-array resource.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expanding needs the extra set and a non-empty file name; a null
					// name passes this test, but savePlaylist then reports ERROR_SAVING.
					final boolean save = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									Playlist.PlaylistExpander playlistExpander = expander;
									playlistExpander.title = playlist.title;
									playlistExpander.author = playlist.author;
									playlistExpander.description = playlist.description;
									playlistExpander.imageUrl = playlist.imageUrl;
									playlistExpander.owner = playlist.owner;
									expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
										.build();
								}
							}
						}
					}

					// A cancel received during expand() is detected here, and CANCELLED_EXPANDING
					// is reported instead of the result.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(expandedPlaylist);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Saving runs after the expanded broadcast, so listeners receive
							// EXPANDED before SAVED, and status moves on to SAVING and then SAVED
							// or ERROR_SAVING.
							if (save) {
								savePlaylist(expandedPlaylist, fileName);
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

				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// The ACTION_CANCEL notification is processed in the foreground in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread while onHandleIntent may be busy on the worker thread, so a cancel
	 * takes effect at once rather than waiting behind the current job. The intent is still queued
	 * afterwards, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startid);
	}

	/**
	 * Needs a playlist and a non-empty file name; otherwise it reports ERROR_SAVING without
	 * writing. Replacing the loader field lets onDestroy see that this loader is saving.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		Playlist loadedPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is the time taken here minus the loader's timestamp. With maxAge 86,400,000
				// and a timestamp 25 hours old, age is 90,000,000, so the result is STALE. A
				// timestamp in the future gives a negative age, which is also STALE unless maxAge
				// is 0 or less.
				long now = System.currentTimeMillis();

				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						loadedPlaylist = loader.toPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, separately from other read errors, so
				// listeners of the not-loaded broadcast can tell the two apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * Status is kept in memory for this service's broadcasts and committed synchronously, so
	 * readStatus in other components sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev594165.app804810.Audio323290.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		}
	}

	/**
	 * Carries the current status so receivers can tell which operation failed; the file name and
	 * playlist id are added only when they are not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
