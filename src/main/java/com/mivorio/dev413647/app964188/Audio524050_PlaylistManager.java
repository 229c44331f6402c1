/*
 * Runs playlist work on a background queue: loading a playlist file, adding tracks from
 * string-array resources to the current playlist ("expanding" it), and saving it to a file. Each
 * request arrives as an Intent, and onHandleIntent handles them one at a time. Progress is
 * recorded as a PlaylistStatus both in a field and in shared preferences, so the static helpers
 * can query it without the service instance. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which later expand and save requests read. Results go out as local broadcasts
 * carrying the file name, playlist id or status, and a cancel intent caught in onStartCommand
 * flags the loader and builder in flight.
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

public class Audio524050_PlaylistManager extends IntentService {
	/**
	 * Returns the same string as ACTION_PREFIX, so code outside the class can recognise action
	 * names such as ACTION_CANCEL.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev413647.app964188.Audio524050.PlaylistManager.";
	}

    private static final String ACTION_PREFIX = "com.mivorio.dev413647.app964188.Audio524050.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev413647.app964188.PlaylistManager.";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * A value of zero or below turns off the age check in loadPlaylist; if the extra is absent,
     * onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * These four hold string-array resource ids read by the expand branch, which passes the arrays
     * to the builder together, one entry per track.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the expand intent also carries a file name that is not empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    private static final String BROADCAST_PREFIX = "com.mivorio.dev413647.app964188.Audio524050.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    
	public static final String PREFS_FILENAME = "com.mivorio.dev413647.app964188.Audio524050.PlaylistManager";
	public static final String PREFS_PLAYLIST_STATUS = "STATUS";
    
    /**
     * Static, so it outlives a single service instance; load and expand replace it, and expand and
     * save read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark these
     * cancelled while onHandleIntent uses them on the worker thread.
     */
    volatile private Playlist.PlaylistLoader store;
    volatile private Playlist.PlaylistBuilder builder;
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set, stays true for this instance, so loads queued after a cancel end as
     * CANCELLED_LOADING.
     */
    volatile private boolean cancelled = false;
	private LocalBroadcastManager broadcastManager;
    
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio524050_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 means a load started this way accepts data of any age.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    /**
     * Returns null on failure, cancellation or stale data. If the loader reports cancel without
     * throwing, the status is left as it was; a failure without throwing gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    	Playlist result = null;
		store = new Playlist.PlaylistLoader();

    	if (store != null){
    		try {	
				// The time is taken before loading, so the age is measured from the start of this
				// call.
				long now = System.currentTimeMillis();
		    	store.load(this, fileName);
		    	
		    	boolean failedToLoad = store.isCancelled() || store.hasFailed();
		    	
		    	if (!failedToLoad){
			    	long dataAgeMillis = now - store.timestamp;
			    	// Example: now 10000 and store.timestamp 4000 give an age of 6000; with a max
			    	// age of 5000 the status becomes STALE and null is returned, while a max age
			    	// of 0 returns the playlist.
			    	if (maxAgeMillis <= 0L || dataAgeMillis >= 0L && dataAgeMillis <= maxAgeMillis) {
			    		result = store.getPlaylist(this);
			    		setStatus(PlaylistStatus.FRESH);
			    		// AudioService is told of the new playlist before onHandleIntent
			    		// broadcasts it.
			    		AudioService.onPlaylistLoaded(result);
			    	}
			    	else {
			    		setStatus(PlaylistStatus.STALE);
			    	}
		    	}
		    	else if (store.hasFailed()) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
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

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILENAME, ContextWrapper.MODE_PRIVATE);
		// Without a stored value the result stays UNKNOWN; a stored name is turned back into the
		// enum by valueOf.
		if (prefs != null && prefs.contains(PREFS_PLAYLIST_STATUS)){
			String statusName = prefs.getString(PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}
    
    /**
     * These helpers read the persisted status, so any component holding a ContextWrapper can use
     * them without access to the running service.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING; 
    }

	public Audio524050_PlaylistManager() {
		super("Audio524050_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left to finish; otherwise a loader still
		// loading or saving is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isLoading() || store.isSaving()))
				store.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning()))
			builder.cancel(); 
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Handled here because onStartCommand runs at once on the main thread, while intents
			// queued for onHandleIntent wait for the work in progress.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (store != null) 
					store.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (builder != null) 
					builder.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes the change before returning, so readStatus calls made afterwards
				// see the new status.
				editor.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_PLAYLIST_STATUS, status); 
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the status that led to the error, such as NOT_FOUND or ERROR_SAVING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME , fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Set first so isLoadingOrExpanding reports true while the file is read.
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// Defaults to one day when the intent carries no max age.
            	final long maxDataAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            	Playlist playlist = null;
            	
            	if (fileName == null || "".equals(fileName)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(fileName, null);
            	}
            	else {
            		playlist = loadPlaylist(fileName, maxDataAgeMillisecs);
            		
            		// A cancel seen through the flag, the loader or a builder left from an earlier
            		// expand gives CANCELLED_LOADING, even if a playlist was loaded.
            		if (!cancelled && (store == null || !store.isCancelled()) && (builder == null || !builder.isCancelled())) {
		            	if (playlist != null) {
		            		//Broadcast that the playlist was loaded
		            		if (playlist != null) {
		            			Intent broadcastIntent = new Intent();
		            			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            			// Kept as the base for later expand and save requests.
		            			currentPlaylist = playlist;
		            			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		            			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		            			broadcastManager.sendBroadcast(broadcastIntent);
		            		}
		            	}
		            	else {
		            		//Broadcast that the playlist was not loaded
		            		Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left, for example NOT_FOUND or
							// STALE.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		            		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(broadcastIntent);
		            	}
            		}
            		else {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(fileName, null);
            		}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist playlist = null;

            	// Expanding needs a playlist that an earlier load or expand left here; without one
            	// the request ends as ERROR_EXPANDING.
            	Playlist baseList = currentPlaylist;
            	
            	if (baseList != null) {
            		final String playlistId = baseList.id;
            		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		String fileName = intent.getStringExtra(EXTRA_FILENAME);
            		// A missing file name also passes the empty check here; savePlaylist then
            		// rejects it and reports ERROR_SAVING.
            		boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		
            		if (cancelled) {
            			playlist = null;
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, baseList.id);
            		}
            		else if (baseList != null) {
            			Resources res = this.getResources();
            			if (res != null) {
                			// The new list keeps the base list's id and name and, just below, its
                			// folder, mode, flags, options and extras, with tracks added from four
                			// parallel resource arrays.
                			builder = new Playlist.PlaylistBuilder(baseList.id, baseList.name);
                			if (builder != null) {
                				String[] fileNames = res.getStringArray(filesResId);
                				String[] titles = res.getStringArray(titlesResId);
                				String[] descriptions = res.getStringArray(descriptionsResId);
                				String[] trackTypes = res.getStringArray(trackTypesResId);
                				builder.folder = baseList.folder;
                				builder.mode = baseList.mode;
                    			builder.flags = baseList.flags;
                    			builder.options =  baseList.options;
                    			builder.extras = baseList.extras;
                				playlist = builder.addTracks(fileNames, titles, descriptions, trackTypes).build();
                			}
            			}
            		}

            		// A builder.cancel from onStartCommand or onDestroy during the build discards
            		// the result.
            		if (builder != null && builder.isCancelled()) {
            			playlist = null;
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
            		}
            		else {
                		if (playlist != null) {
                			setStatus(PlaylistStatus.EXPANDED);
                			// AudioService receives the expanded playlist here, before
                			// currentPlaylist is replaced by it.
                			AudioService.onPlaylistExpanded(playlist);
                			//Broadcast that the playlist was expanded
                    		if (playlist != null) {
                    			Intent broadcastIntent = new Intent();
                    			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    			// The expanded list becomes the base for later expand and save
                    			// requests.
                    			currentPlaylist = playlist;
                    			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    			broadcastManager.sendBroadcast(broadcastIntent);
                    		}
                    		if (saveAfterExpanding) {
                    			// The save runs on the same worker thread, so the status moves
                    			// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    			savePlaylist(playlist, fileName);
                    		}
                		}
                		else if (!cancelled) {
                			setStatus(PlaylistStatus.ERROR_EXPANDING);
                			broadcastError(null, playlistId);
                		}
            		}
            	}
            	else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);

            	// Saves whichever playlist the last load or expand left in currentPlaylist.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	//Already handled in onStartCommand
            }
        }
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean success = false;
		// A null playlist or a null or empty file name skips the save and falls through to
		// ERROR_SAVING.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// The new loader is kept in store so onDestroy can see it, and with the status SAVING,
			// onDestroy leaves it running.
			store = new Playlist.PlaylistLoader(playlist);
			if (store != null) {
				try {
					store.save(this, fileName);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
