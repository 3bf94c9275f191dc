/*
 * Background service that loads a playlist from a file, expands the current playlist from
 * string-array resources, and saves it back, one queued intent at a time on IntentService's worker
 * thread. Each step records a PlaylistStatus in a field and in shared preferences, so other
 * components can read progress through the static helpers without binding. The loaded or expanded
 * playlist is kept in the static currentPlaylist, which EXPAND and SAVE read, so a LOAD must
 * succeed first. Outcomes go out as local broadcasts carrying filename, playlist id or status
 * extras.
 */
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

public class Audio323289_PlaylistManager extends IntentService {
	/**
	 * Volatile because CANCEL is handled on the main thread in onStartCommand while work runs on
	 * the worker thread; the same holds for loader, expander and cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared across service instances; setCurrentPlaylist lets other code replace
	 * it.
	 */
	private static Playlist currentPlaylist = null;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	public Audio323289_PlaylistManager() {
		super("Audio323289_PlaylistManager");
	}

	/**
	 * Returns null when the load is cancelled or fails, when the file is missing or unreadable, or
	 * when the file is older than maxAge; a cancelled or failed load sets no status of its own.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the load's own duration does not count
				// toward the file's age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}

				long fileAge = currentTime - loader.timestamp;
				// A maxAge of 0 or less disables the check, and a timestamp in the future
				// (negative age) counts as stale. Example: with the default 86,400,000 ms, a file
				// saved 25 hours ago is rejected.
				if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast; only a successful save returns early with SAVED and a PLAYLIST_SAVED
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev594165.app804810.Audio323289.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev594165.app804810.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(intent);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	public static String getPrefix() {
		return "com.mivorio.dev594165.app804810.Audio323289.PlaylistManager.";
	}

	/**
	 * Reads the status name stored by setStatus and maps it back with valueOf; returns UNKNOWN
	 * when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		String keyStatus = "STATUS";
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences("com.mivorio.dev594165.app804810.Audio323289.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains(keyStatus)) {
			status = PlaylistStatus.valueOf(sp.getString(keyStatus, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Sends the current status field, so callers must set the failing status before calling this.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev594165.app804810.Audio323289.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev594165.app804810.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev594165.app804810.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			intent.putExtra("com.mivorio.dev594165.app804810.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * commit stores the value before returning, so getStatus reads made afterwards see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		String keyStatus = "STATUS";
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev594165.app804810.Audio323289.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(keyStatus, status.name());
				e.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 turns off the staleness check, so this load is accepted whatever the file's
	 * age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent("com.mivorio.dev594165.app804810.Audio323289.PlaylistManager.action.LOAD", null, context, Audio323289_PlaylistManager.class);
		i.putExtra("com.mivorio.dev594165.app804810.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.mivorio.dev594165.app804810.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// broadcaster must exist before any work runs; IntentService calls onCreate before it
		// delivers intents to onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev594165.app804810.Audio323289.PlaylistManager.action.CANCEL".equals(action)) {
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

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The loader is cancelled only when the status is not SAVING, since savePlaylist also
		// works through loader; a pending or running expander is cancelled either way.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent != null) {
			final String action = workIntent.getAction();
			if ("com.mivorio.dev594165.app804810.Audio323289.PlaylistManager.action.LOAD".equals(action)) {
				String fileName;

				// LOADING is stored first so the static query helpers report the load while it
				// runs.
				setStatus(PlaylistStatus.LOADING);
				fileName = workIntent.getStringExtra("com.mivorio.dev594165.app804810.PlaylistManager.extra.FILENAME");
				long maxAge = workIntent.getLongExtra("com.mivorio.dev594165.app804810.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				Playlist playlist = loadPlaylist(fileName, maxAge);
				// Any cancel signal overrides the load result, even if a playlist was produced.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent intent = new Intent();
						intent.setAction("com.mivorio.dev594165.app804810.Audio323289.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// The loaded playlist becomes currentPlaylist, which later EXPAND and SAVE
						// intents use.
						currentPlaylist = playlist;
						intent.putExtra("com.mivorio.dev594165.app804810.PlaylistManager.extra.FILENAME", fileName);
						intent.putExtra("com.mivorio.dev594165.app804810.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(intent);
					}
				} else {
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev594165.app804810.Audio323289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
					// ERROR_LOADING, or LOADING when the loader reported failure.
					intent.putExtra("com.mivorio.dev594165.app804810.PlaylistManager.extra.STATUS", status.name());
					intent.putExtra("com.mivorio.dev594165.app804810.PlaylistManager.extra.FILENAME", fileName);
					broadcaster.sendBroadcast(intent);
				}
			} else if ("com.mivorio.dev594165.app804810.Audio323289.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist already held in currentPlaylist; without one it
				// reports ERROR_EXPANDING.
				final Playlist simplePl = currentPlaylist;
				Playlist expanded = null;
				String fileToSave;

				if (simplePl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String id = simplePl.id;
				// The intent must carry valid string-array resource ids for all four extras; each
				// defaults to 0 when absent.
				final int filesId = workIntent.getIntExtra("com.mivorio.dev594165.app804810.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesId = workIntent.getIntExtra("com.mivorio.dev594165.app804810.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descsId = workIntent.getIntExtra("com.mivorio.dev594165.app804810.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int typesId = workIntent.getIntExtra("com.mivorio.dev594165.app804810.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				fileToSave = workIntent.getStringExtra("com.mivorio.dev594165.app804810.PlaylistManager.extra.FILENAME");
				// Saving needs the flag set and a filename that is not empty; a missing filename
				// passes this test, but savePlaylist then reports ERROR_SAVING.
				boolean save = !"".equals(fileToSave) && workIntent.getBooleanExtra("com.mivorio.dev594165.app804810.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, simplePl.id);
					expanded = null;
					return;
				} else {
					Resources res = getResources();
					if (res != null && simplePl != null) {
						// Keeps the loaded playlist's id and name, and copies its artist, album,
						// image URL, genre and owner before adding tracks from the four parallel
						// arrays.
						expander = new Playlist.PlaylistExpander(simplePl.id, simplePl.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesId);
							String[] titles = res.getStringArray(titlesId);
							String[] descs = res.getStringArray(descsId);
							String[] types = res.getStringArray(typesId);
							expander.artist = simplePl.artist;
							expander.album = simplePl.album;
							expander.imageUrl = simplePl.imageUrl;
							expander.genre = simplePl.genre;
							expander.owner = simplePl.owner;
							expanded = expander.addTracks(files, titles, descs, types).build();
						}
					}
				}

				// If the expander reports cancelled, the result is dropped and CANCELLED_EXPANDING
				// is broadcast.
				if (expander == null || !expander.isCancelled()) {
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent intent = new Intent();
							intent.setAction("com.mivorio.dev594165.app804810.Audio323289.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							intent.putExtra("com.mivorio.dev594165.app804810.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							broadcaster.sendBroadcast(intent);
						}
						// Saving happens after the EXPANDED broadcast and moves the status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expanded, fileToSave);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
			} else if ("com.mivorio.dev594165.app804810.Audio323289.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = workIntent.getStringExtra("com.mivorio.dev594165.app804810.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev594165.app804810.Audio323289.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing here--onStartCommand will set the cancelled flag and call stopSelf.
			}
		}
	}
}
