/*
 * Loads, expands and saves the shared playlist, running queued intents on the IntentService worker
 * thread and reporting each outcome through local broadcasts. Each step records a PlaylistStatus
 * in a volatile field and in private SharedPreferences, so other components can poll it through
 * the static helpers even after the service stops. A load fills the static currentPlaylist, an
 * expand rebuilds that playlist from four string-array resources and can save it, and a save
 * writes it to a file. CANCEL intents are caught in onStartCommand on the main thread, where they
 * can stop a running loader or builder.
 */
package com.mivorio.dev413647.app964188;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio524039_PlaylistManager extends IntentService {
	/**
	 * getActionPrefix exposes this prefix, while the broadcast action strings further down are
	 * written out in full.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev413647.app964188.Audio524039.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_PREFIX = "com.mivorio.dev413647.app964188.PlaylistManager.extra.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Read as the staleness limit in milliseconds; when absent, onHandleIntent uses one day
	 * (86,400,000 ms), and zero or less turns the age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * SharedPreferences file that holds the last status under STATUS_KEY, stored as the enum
	 * constant's name.
	 */
	public static final String PLAYLIST_PREFS_NAME = "com.mivorio.dev413647.app964188.Audio524039.PlaylistManager";
	public static final String STATUS_KEY = "STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * setStatus keeps it equal to the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives one service instance; ACTION_EXPAND and ACTION_SAVE work on it, and
	 * successful loads and expands replace it.
	 */
	private static Playlist currentPlaylist;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, so a load started from this
	 * intent accepts a saved file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio524039_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the file opened, was neither cancelled nor failed, and passed
	 * the age check. Every other path returns null, after setting a status or, on cancel, leaving
	 * LOADING; onHandleIntent then reports it.
	 */
	private Playlist loadPlaylist(String filename, long stalePeriod) {
		Playlist playlist = null;
		
		//--- Try to load a serialized playlist
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			// The clock is read before the load, so time spent reading the file does not count
			// toward the age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled open returns null without changing status, so it keeps the LOADING set
			// by onHandleIntent; a failed one gives ERROR_LOADING.
			if (loader.isCancelled()
			 || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// Example: now 10,000 and timestamp 4,000 give an age of 6,000; with stalePeriod 5,000
			// the file is STALE, and with 0 it is accepted. A negative age, meaning a timestamp
			// after now, is also treated as stale.
			long age = now - loader.timestamp;
			if ((stalePeriod > 0)
			 && ((age < 0)
			  || (age > stalePeriod))) {
				//--- The file was too old to use
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			//--- Playlist loaded OK
			//---- De-serialize the playlist
			playlist =  loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears about the playlist here, before onHandleIntent stores it in
			// currentPlaylist and broadcasts it.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException notFound) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return playlist;
		} catch (IOException ioException) {
			ioException.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return playlist;
		}
	}

	/**
	 * Reads the persisted copy rather than the field, so any component holding a context can query
	 * it; with no stored value it returns UNKNOWN. A stored string that names no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null)
		 && (prefs.contains(STATUS_KEY))) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio524039_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Both copies are updated; commit writes synchronously, so a poller sees the new status once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, status);
	}

	/**
	 * The status extra carries the current field, so callers must set the failure status before
	 * calling this. Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev413647.app964188.Audio524039.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent only after a successful write, with SAVED already stored.
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev413647.app964188.Audio524039.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * These checks read the persisted status, so they give answers from outside the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) 
			 || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING)
			 || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	public Audio524039_PlaylistManager() {
        super("Audio524039_PlaylistManager");
	}

	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, cancel these while the
	 * worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent and not cleared again within this instance, so any load or expand
	 * still queued in the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// broadcastManager is created here, so it exists before the first onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Otherwise an active loader is marked CANCELLED,
		// and a pending or running builder is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {	
			if (loader != null) {					  
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and goes straight to
	 * ERROR_SAVING. An IOException from the write ends the same way, after its stack trace is
	 * printed.
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename) {
		if ((currentPlaylist != null)
		 && (filename != null)
		 && (!"".equals(filename))) {	
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(currentPlaylist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored first, so pollers see it while the file is read; loadPlaylist
            	// replaces it on every path except a cancelled open.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	final long stalePeriod = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
            	if ((filename != null)
            	 && (!"".equals(filename))) {
            		Playlist playlist = loadPlaylist(filename, stalePeriod);
                	// Cancellation is honoured from three sources: the CANCEL flag, the loader's
                	// own state, and a builder cancelled during an earlier expand in this
                	// instance. Any of them turns the result into CANCELLED_LOADING, even if a
                	// playlist was read.
                	if ((!cancelled)
                	 && ((loader == null) || !loader.isCancelled())
                	 && ((expander == null) || !expander.isCancelled())) {
                		//--- The load was not cancelled, so broadcast the result
                		if (playlist != null) {
                        	Intent broadcast = new Intent();
                        	broadcast.setAction("com.mivorio.dev413647.app964188.Audio524039.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        	// currentPlaylist is set before the broadcast goes out, so receivers
                        	// calling getCurrentPlaylist get the new playlist.
                        	currentPlaylist = playlist;
                        	broadcast.putExtra(EXTRA_FILENAME, filename);
                        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        	broadcastManager.sendBroadcast(broadcast);
                		} else {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev413647.app964188.Audio524039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Status is STALE, NOT_FOUND or ERROR_LOADING here.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
                		//--- The load was cancelled
                   		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	}
            	} else {
            		// A missing or empty filename fails at once without touching the file system.
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	//--- Try to expand the Playlist
            	Playlist playlist = null;
            	// Expansion needs a playlist already loaded; with none, the final else reports
            	// ERROR_EXPANDING with no id.
            	Playlist oldPlaylist = currentPlaylist;
            	if (oldPlaylist != null) {
            		String oldPlaylistId = oldPlaylist.id;
            		// Each resource id falls back to 0 when its extra is absent.
            		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		final String filename = intent.getStringExtra(EXTRA_FILENAME);
            		// A null filename passes the empty-string test, so with the flag set
            		// savePlaylist still runs and then reports ERROR_SAVING.
            		final boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            		if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, oldPlaylist.id);
            		} else {
            			Resources res = getResources();
            			if (res != null) {
                			// The builder keeps the old id and name, so the expanded playlist
                			// reports the same id as the one it replaces.
                			expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                			if (expander != null) {
                				// The four arrays go to addTracks together, and the builder
                				// inherits the old playlist's folder, artist, artwork URL, album
                				// and description.
                				String[] files = res.getStringArray(filesResId);
                				String[] titles = res.getStringArray(titlesResId);
                				String[] descriptions = res.getStringArray(descriptionsResId);
                				String[] trackTypes = res.getStringArray(trackTypesResId);
                				expander.folder = oldPlaylist.folder;
                				expander.artist = oldPlaylist.artist;
                				expander.artworkUrl = oldPlaylist.artworkUrl;
                				expander.album = oldPlaylist.album;
                				expander.description = oldPlaylist.description;
                				playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
            			}
            		}
            		// Checked after the build, so a builder cancelled from the main thread
            		// mid-build wins over a returned playlist.
            		if ((expander != null)
            		 && (expander.isCancelled())) {
            			//--- Expansion cancelled before completion
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, oldPlaylistId);
            		} else if (playlist != null) {
            			setStatus(PlaylistStatus.EXPANDED);
            			// AudioService is told with the expanded playlist, before currentPlaylist
            			// is replaced.
            			AudioService.onPlaylistExpanded(playlist);
                		if (playlist != null) {
                			//--- Create the playlist expanded message
                    		Intent broadcast = new Intent();
                    		broadcast.setAction("com.mivorio.dev413647.app964188.Audio524039.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    		// Replaced only after AudioService has been told, and before the
                    		// broadcast.
                    		currentPlaylist = playlist;
                    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    		broadcastManager.sendBroadcast(broadcast);
                		}
                		// Saving comes after the PLAYLIST_EXPANDED broadcast, so receivers learn
                		// of the expansion before the saved or error broadcast that follows.
                		if (saveAfterExpanding) {
                			savePlaylist(playlist, filename);
						}
            		} else if (!cancelled) {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, oldPlaylistId);
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// SAVING is set here and again in savePlaylist; the playlist saved is whatever
            	// currentPlaylist holds at this moment.
            	setStatus(PlaylistStatus.SAVING);
            	//--- Try to save the Playlist
            	Playlist playlist = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }
	
    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while earlier work is still running. The intent is still passed to super, which
     * queues it, and onHandleIntent does nothing with it when its turn comes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
                if (loader != null) {
                	loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf asks the system to stop the service, which leads to onDestroy.
				stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
