/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and keeps the result in a static current playlist that later jobs and other classes
 * read. Each step records a PlaylistStatus in a volatile field and in a private SharedPreferences
 * file, so the static checks can report progress from any context. Results go out as local
 * broadcasts whose actions start with the shared prefix: loaded, not loaded, expanded, saved, or
 * an error that carries the status name. A CANCEL intent is handled on the main thread in
 * onStartCommand, and it sets flags that the worker checks after each step. EXPAND and SAVE act on
 * the current playlist, so a load or setCurrentPlaylist must come first.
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

public class Audio524040_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives this service instance; a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, which is why it is
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent on the main thread; nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Points at the most recent load or save job, so onStartCommand and onDestroy can mark it
	 * cancelled while it runs.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Every action and broadcast name is this prefix plus a suffix, such as prefix +
	 * "action.LOAD".
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev413647.app964188.Audio524040.PlaylistManager.";
	}

	/**
	 * Creates an IntentService.
	 */
	public Audio524040_PlaylistManager() {
		super("Audio524040_PlaylistManager");
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise it maps the stored enum name
	 * back with valueOf.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = contextWrapper.getSharedPreferences(
				"com.mivorio.dev413647.app964188.Audio524040.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPref != null) {
			if (sharedPref.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setCurrentPlaylist(final Playlist newlist) {
		currentPlaylist = newlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist tests it only when it is
	 * above zero.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(
				getActionPrefix() + "action.LOAD",
				null,
				context,
				Audio524040_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on a stale, cancelled, failed or missing file; the status then tells the caller
	 * which case occurred.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel the status is left unchanged, on failure it is ERROR_LOADING, and null is
				// returned.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// Worked example: the load starts at 10000 and the timestamp is 4000, so the
					// age is 6000; with a max age of 5000 the result is STALE. A negative age,
					// where the timestamp is later than the start, also counts as stale.
					long ageMillis = startTime - loader.timestamp;
					if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
						updateStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.getPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					com.mivorio.dev413647.app964188.AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay ahead of the IOException one, because FileNotFoundException
				// is a subclass of it.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}



	/**
	 * An empty or null filename, or no playlist, fails at once with ERROR_SAVING and an error
	 * broadcast, and no loader is created.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Setting SAVING here also keeps onDestroy from cancelling the loader while the write is
		// under way.
		updateStatus(PlaylistStatus.SAVING);
		// Replaces any earlier load job, so from now on a cancel reaches this save loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void updateStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		// save the status to a preference so it can be read through the static status checks
		persistStatus("STATUS", newStatus);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers rely on this manager; onCreate runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(
				this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread while onHandleIntent may still be busy, so a cancel can
		// reach work in progress. The CANCEL intent is still passed to super and queued, and
		// onHandleIntent then does nothing with it.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only loading and pending or running expansion are
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.FILENAME");
				// Default: one day.
				final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);

				// A missing or empty filename skips loading and ends with ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// A cancel during the load overrides any status that loadPlaylist set and
					// reports CANCELLED_LOADING instead.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.
										CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.FILENAME",
										filename);
								broadcastIntent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.
									CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.FILENAME",
									filename);
							broadcastManager.sendBroadcast(broadcastIntent);

						}
					} else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist newPlaylist = null;
					// These four array resources are read in the same order they are passed to
					// addTracks.
					int filesResourceId = intent.getIntExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResourceId = intent
							.getIntExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent
							.getIntExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filenameArg = intent.getStringExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.FILENAME");
					// True only when the save flag is set and the filename is not the empty
					// string. A null filename still passes this test, and savePlaylist then
					// reports ERROR_SAVING.
					boolean saveAfterExpandingArg = true
							&& !"".equals(filenameArg)
							&& intent.getBooleanExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A cancel that arrived before building starts skips the builder entirely.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources r = getResources();
						if (r != null) {
							// The builder takes the id and name from the current playlist, and the
							// metadata fields are copied before the tracks are added.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = r.getStringArray(filesResourceId);
								String[] titles = r.getStringArray(titlesResourceId);
								String[] descriptions = r.getStringArray(descsResourceId);
								String[] trackTypes = r.getStringArray(trackTypesResourceId);
								expander.folder = playlist.folder;
								expander.description = playlist.description;
								expander.link = playlist.link;
								expander.imageUrl = playlist.imageUrl;
								expander.category = playlist.category;
								newPlaylist = expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// The expander can be cancelled from onStartCommand while it builds; this
					// check wins over any result it produced.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (newPlaylist != null) {
							updateStatus(PlaylistStatus.EXPANDED);
							com.mivorio.dev413647.app964188.AudioService.onPlaylistExpanded(newPlaylist);
							if (newPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(
										getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist becomes the current one, so a later SAVE
								// writes the expanded version.
								setCurrentPlaylist(newPlaylist);
								broadcastIntent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.PLAYLIST_ID",
										newPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// The save runs after the EXPANDED broadcast, so the status goes on to
							// SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpandingArg) {
								savePlaylist(newPlaylist, filenameArg);
							}
						} else if (!cancelled) {
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}

					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// savePlaylist sets SAVING again itself; a null current playlist ends in
				// ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent
				.addCategory(Intent.
						CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.FILENAME",
				filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status sent is the one already set by the caller's updateStatus. The filename and id are
	 * added only when they are not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.
				CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes the value before it returns, so readStatus sees the new status straight after
	 * updateStatus.
	 */
	private void persistStatus(final String preferenceKey, final PlaylistStatus status) {
		SharedPreferences sharedPref = getSharedPreferences(
				"com.mivorio.dev413647.app964188.Audio524040.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(preferenceKey, status.name());
				editor.commit();
			}
		}

	}
}
