/*
 * Runs playlist load, expand and save requests one at a time on a background worker, all working
 * on one static current playlist shared across the app. Each step records a status in shared
 * preferences, which the static helpers read back, and announces its result through local
 * broadcasts. Cancel requests are caught in onStartCommand on the main thread, so they can flag a
 * running loader or expander while onHandleIntent is still working. Expanding needs a playlist
 * that was already loaded or set, and it can save the result right after.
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

public class Audio323292_PlaylistManager extends IntentService {
	
	/**
	 * The prefix for all actions requested and received by this service.
	 * 
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev594165.app804810.Audio323292.PlaylistManager.";
	
	/**
	 * The prefix for broadcasts sent out by this service.
	 * 
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	/**
	 * The prefix for extras included in intents for this service.
	 * 
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev594165.app804810.PlaylistManager.extra.";
	
	/**
	 * Action names matched in onHandleIntent. CANCEL is acted on in onStartCommand, and only
	 * passes through onHandleIntent without effect.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * Result broadcasts sent through the local broadcast manager. Most failures use the ERROR
	 * broadcast, with the status name in EXTRA_STATUS.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Resource ids of the string arrays passed to the expander. A missing extra gives 0.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * A value of 0 or less turns off the age check. If the extra is absent, onHandleIntent uses
	 * one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * The status is stored by enum name, so readStatus can rebuild it with valueOf.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev594165.app804810.Audio323292.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Static, so it outlives each service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist. It is replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request and never cleared by the shown code, so later requests in the same
	 * instance see it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio323292_PlaylistManager() {
		super("Audio323292_PlaylistManager");
	}
	
	/**
	 * Passes a max age of 0, so any file age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio323292_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/**
	 * Returns null if the load is cancelled, fails, is stale, is not found or throws; each case
	 * leaves its own status. Only a fresh playlist is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	Playlist playlist = null;
    	
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	try {
	    		long loadStart = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// check age
					long fileAge = loadStart - loader.timestamp;
					// A negative age means the file's timestamp is later than the load start; when
					// a max is set, that also counts as stale.
					if (maxAgeMilliSecs > 0l && (fileAge < 0l || fileAge > maxAgeMilliSecs)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH); 
						// The audio service is told before onHandleIntent sends the LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		
    	return playlist;
    }
	
	/**
	 * Gives UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_STATUS)) {
			String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING, and the error
	 * broadcast carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String savefile) {
		if(playlist == null || savefile == null || "".equals(savefile)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
	 		broadcastError(savefile, null);
		} else {
			updateStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader, so a cancel during the save is aimed at this saving
			// loader.
			loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader != null) {
		    	try {
					loader.save(this, savefile);
					updateStatus(PlaylistStatus.SAVED);
					// send broadcast after save is complete
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, savefile);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
			 		broadcastError(savefile, null); 
				}
	    	}
		}
	}
	
	/**
	 * Uses commit, which writes synchronously, so a readStatus call from elsewhere sees the new
	 * value once this returns.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so each caller sets the status before calling this.
	 */
	private void broadcastError(String savefile, String playlistId) {
		// send status broadcast
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if(savefile != null) intent.putExtra(EXTRA_FILENAME, savefile);
		if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading. isSaving below also counts it, because an expand may end in
		// a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must be set before onHandleIntent runs, since every result goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override 
  	public void onDestroy() { 
		// While SAVING, the loader is not marked cancelled, so a save in progress goes on.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
  		if(expander != null && (expander.isRunning() || expander.isPending())) {
  			expander.cancel();
  		}
  		
  		super.onDestroy();
  	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked.
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if(filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// load playlist
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					
					// This check runs after the load, so it catches a cancel that arrived while
					// loading and drops the result.
					if(cancelled || 
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						// thread was cancelled, ignore the result
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if(loadedPlaylist != null) {
							if(loadedPlaylist != null) {
								// send status broadcast
								Intent statusIntent = new Intent();
								statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced only on success; a failed or stale load keeps the
								// previous playlist.
								currentPlaylist = loadedPlaylist;
								statusIntent.putExtra(EXTRA_FILENAME, filename);
								statusIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(statusIntent);
							}
						} else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded: STALE, NOT_FOUND
							// or ERROR_LOADING.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if(currentPlaylist != null) {
			  		playlistId = currentPlaylist.id;
			  		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			  		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			  		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			  		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			  		String savefile = intent.getStringExtra(EXTRA_FILENAME);
			  		// Saving needs the flag set and a filename that is not empty. A null filename
			  		// still passes here, and savePlaylist then rejects it.
			  		boolean isSave = !"".equals(savefile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			  		
			  		// A cancel that arrived before expanding ends the request here, with no
			  		// expander built.
			  		if(cancelled){
			  			// skip expanding
			  			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				 		broadcastError(null, currentPlaylist.id);
				 		return;
			  		} else if(currentPlaylist != null) {
			  			Resources r = getResources();
		  				if(r != null) {
			  				// create expander
				  			expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
				  			if(expander != null){
					  			// read resources
					  			String[] files = r.getStringArray(filesResId);
					  			String[] titles = r.getStringArray(titlesResId);
					  			String[] descriptions = r.getStringArray(descriptionsResId);
					  			String[] trackTypes = r.getStringArray(trackTypesResId);
					  			
					  			// Carries the current playlist's metadata into the expanded one.
					  			expander.author = currentPlaylist.author;
					  			expander.link = currentPlaylist.link;
					  			expander.description = currentPlaylist.description;
					  			expander.imageUrl = currentPlaylist.imageUrl;
					  			expander.owner = currentPlaylist.owner;
					  			
					  			// expand playlist
					  			expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
				  			}
		  				}
			  		}
			  		
					if(expander != null && expander.isCancelled()) {
						// thread was cancelled, ignore the result
			  			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				 		broadcastError(null, playlistId);
					} else {
						if(expandedPlaylist != null) {
							updateStatus(PlaylistStatus.EXPANDED);
							// The order is: notify the audio service, replace the current playlist
							// and broadcast, then save if asked, so the saved playlist is the
							// expanded one.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							// notify UI
							if(expandedPlaylist != null) {
								// send status broadcast
								Intent statusIntent = new Intent();
								statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								statusIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(statusIntent);
							}
							if(isSave) {
						 		savePlaylist(expandedPlaylist, savefile);
							}
						} else {
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
					 		broadcastError(null, playlistId);
						}
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries no
					// ids.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
			 		broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// save playlist
				updateStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; savePlaylist sets SAVING again and checks
				// the arguments.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
  	public int onStartCommand(Intent intent, int flags, int startId) {
  		// This runs on the main thread while onHandleIntent may be busy, so the cancel flags reach
  		// the running loader or expander at once.
  		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
  			cancelled = true;
  			if(loader != null) {
  				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
  			}
  			if(expander != null) {
  				expander.cancel();
  			}
  			// Stopping leads to onDestroy, which also cancels work that is still running or
  			// pending.
  			stopSelf();
  		}
  		// The cancel intent is still queued, and onHandleIntent then ignores it.
  		return super.onStartCommand(intent, flags, startId);
  	}
}
