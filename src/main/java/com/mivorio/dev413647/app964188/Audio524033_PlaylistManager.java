/*
 * Loads, expands and saves a playlist on the IntentService's single worker thread and reports each
 * outcome as a local broadcast. The static currentPlaylist is shared with callers: a successful
 * load or expand replaces it, and EXPAND and SAVE both read it, so they need a prior load or a
 * setCurrentPlaylist call. Each step writes its PlaylistStatus to a volatile field and to private
 * shared preferences, so other components can poll progress through readStatus and the is...
 * helpers. A CANCEL start command is handled on the main thread by marking the loader and builder
 * in use, which the worker checks after each step.
 */
package com.mivorio.dev413647.app964188;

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

public class Audio524033_PlaylistManager extends IntentService
{
	/**
	 * Static so it outlives each service instance, which IntentService stops once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Start actions; only LOAD has an intent factory here.
	 */
	private static final String LOAD = "com.mivorio.dev413647.app964188.Audio524033.PlaylistManager.action.LOAD";
	private static final String SAVE = "com.mivorio.dev413647.app964188.Audio524033.PlaylistManager.action.SAVE";
	private static final String EXPAND = "com.mivorio.dev413647.app964188.Audio524033.PlaylistManager.action.EXPAND";
	private static final String CANCEL = "com.mivorio.dev413647.app964188.Audio524033.PlaylistManager.action.CANCEL";
	/**
	 * Broadcast actions; receivers tell the outcomes apart by these, and PLAYLIST_ERROR carries
	 * the status name in EXTRA_STATUS.
	 */
	private static final String PLAYLIST_SAVED = "com.mivorio.dev413647.app964188.Audio524033.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_LOADED = "com.mivorio.dev413647.app964188.Audio524033.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev413647.app964188.Audio524033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.mivorio.dev413647.app964188.Audio524033.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_ERROR = "com.mivorio.dev413647.app964188.Audio524033.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev413647.app964188.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev413647.app964188.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev413647.app964188.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev413647.app964188.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev413647.app964188.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev413647.app964188.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev413647.app964188.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev413647.app964188.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev413647.app964188.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Preference file holding the last status under STATUS_PREFS_KEY as the enum constant's name.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev413647.app964188.Audio524033.PlaylistManager";
	private static final String STATUS_PREFS_KEY = "STATUS";

	/**
	 * Prefix shared by the action and broadcast names above; the extra keys use a different one.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev413647.app964188.Audio524033.PlaylistManager.";
	}

	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a CANCEL command on the main thread and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader and builder in use, kept in fields so onStartCommand and onDestroy can cancel
	 * them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Last value written by setStatus; sendError and the not-loaded broadcast read it for
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a load started by this
	 * intent is never reported STALE; without the extra, onHandleIntent would use one day.
	 */
	static Intent loadIntent(Context context, String fileName) {
		Intent intent = new Intent(LOAD, null, context, Audio524033_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
	 * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains(STATUS_PREFS_KEY)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts in both checks because an expand replaces currentPlaylist and, with
	 * EXTRA_SAVE_AFTER_EXPANDING, also saves it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	public Audio524033_PlaylistManager() {
		super("Audio524033_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running load is cancelled by setting its state directly, but not while status is
		// SAVING, so a save under way is not marked cancelled when the service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if ((builder != null) && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// CANCEL is acted on here because a queued intent would wait until the request being
    	// cancelled had finished; super still queues it, and onHandleIntent ignores it.
    	if ((intent != null) && Audio524033_PlaylistManager.CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if (loader != null) {
    			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    		}
    		if (builder != null) {
    			builder.cancel();
    		}
    		// stopSelf() leads to onDestroy, which cancels the loader or builder again unless a
    		// save is running.
    		stopSelf();
    	}
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Field and preference are written together so in-process readers and readStatus callers see
     * the same value; commit() writes synchronously, so the preference is stored before the next
     * step or broadcast.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	putStatusPref(STATUS_PREFS_KEY, newStatus);
    }

    private void putStatusPref(String key, PlaylistStatus value) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if (sharedPreferences != null) {
	    	SharedPreferences.Editor editor = sharedPreferences.edit();
	    	if (editor != null) {
	    		editor.putString(key, value.name());
	    		editor.commit();
	    	}
	    }
    }

    /**
     * Lets callers supply the playlist that the next EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the intent has no max-age extra.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(fileName, null);						
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Checked after loadPlaylist returns; a cancel from any of the three sources
					// reports CANCELLED_LOADING even if a playlist was produced.
					if (cancelled || ((loader != null) ? loader.isCancelled() : false) || ((builder != null) ? builder.isCancelled() : false)) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(fileName, null);						
					} else if (playlist == null) {
						Intent i = new Intent();
						i.setAction(PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(i);												
					} else {
						Intent i = new Intent();
						i.setAction(PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only here, so a failed, stale or cancelled
						// load keeps the previous playlist.
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, fileName);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);												
					}
				}
			} else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND builds on whatever playlist is current at the moment this intent is
				// handled.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				} else {
					boolean saveAfterExpanding = false;
					String basePlaylistId = basePlaylist.id;
					// All four array ids must be supplied; a missing one defaults to 0, which
					// getStringArray rejects with Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, so saveAfterExpanding can be true, but
					// savePlaylist then rejects the name and reports ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, basePlaylistId);						
					} else {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before build() runs so a CANCEL can reach it;
							// the new playlist keeps the base id, name and metadata, and its
							// tracks are added from the four resource arrays.
							builder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
							if (builder != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								builder.folder = basePlaylist.folder;
								builder.description = basePlaylist.description;
								builder.copyright = basePlaylist.copyright;
								builder.author = basePlaylist.author;
								builder.imageUrl = basePlaylist.imageUrl;
								expandedPlaylist = builder
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					// When the cancel came before building, the error was already sent above and
					// the !cancelled test keeps the last branch from sending a second one.
					if ((builder != null) ? builder.isCancelled() : false) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, basePlaylistId);						
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction(PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(i);												
						}
						// The save runs after the expanded broadcast, so receivers see
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or PLAYLIST_ERROR, with
						// the status moving EXPANDED, SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);						
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, basePlaylistId);						
					}
				}
			} else if (SAVE.equals(action)) {
				// savePlaylist sets SAVING again and reports ERROR_SAVING when no playlist is
				// current or the file name is null or empty.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));						
			} else if (CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file is fresh
	 * enough; every other path returns null, with a status set here unless the loader was
	 * cancelled without failing, which the caller reports.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading so the time the load itself takes does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// A maximum age of zero or less disables the check; a saved
					// modification time in the future also counts as stale.
					long ageMillis = now - loader.timestamp;
					// With the one-day default, a file saved 25 hours ago gives ageMillis
					// 90,000,000, above 86,400,000, so it is STALE; one saved 23 hours ago is
					// loaded.
					if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the caller publishes the playlist as current and
					// broadcasts it.
					AudioService.onPlaylistLoaded(result);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (IOException e) {
				// A missing file gets NOT_FOUND, kept apart from other I/O failures, which become
				// ERROR_LOADING.
				if (e instanceof FileNotFoundException) {
					setStatus(PlaylistStatus.NOT_FOUND);
				} else {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		return result;
	}

	/**
	 * Wraps the playlist in a new loader kept in the field, where onDestroy sees it but leaves it
	 * alone while status is SAVING. Every path that does not finish save() without an exception,
	 * including a null playlist or a null or empty name, ends in ERROR_SAVING and a PLAYLIST_ERROR
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlistToBeSaved, String fileName) {
		boolean saved = false;
		if ((playlistToBeSaved != null) && (fileName != null) && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToBeSaved);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
			        sendPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(fileName, null);
		}
	}

	private void sendPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);        
	}

	/**
	 * The current status is attached so the single error action covers load, expand, save and
	 * cancel outcomes; the file name and playlist id are added only when known.
	 */
	private void sendError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR);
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
