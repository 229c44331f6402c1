/*
 * Shows a fixed audio playlist as a scrolling list, plays it through a bound AudioService and
 * keeps each row's download and playback status in step with a bound AudioCacheService. onCreate
 * either builds the playlist from resource arrays or asks Audio524039_PlaylistManager to load or
 * expand it, and the manager's broadcasts later hand it to PlaylistManagerReceiver. In both cases
 * refreshList puts it in the adapter. onStart binds both services and registers three local
 * receivers, and onStop undoes both, so service fields may be null at any time. Playback state
 * comes back as broadcasts that AudioServiceReceiver turns into seek bar, time, title and button
 * updates.
 */
package com.mivorio.dev413647.app964188;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev413647.app964188.AudioService.State;
import com.mivorio.dev413647.app964188.Playlist.AdvanceMode;
import com.mivorio.dev413647.app964188.Playlist.RepeatMode;
import com.mivorio.dev413647.app964188.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport and mode buttons wired in onCreate, and as the
 * item click and context menu listener of the list adapter. refreshList passes this activity three
 * times to the AudioListAdapter constructor.
 */
public class Audio524039 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {
   private static boolean firstLaunch = true;
   /**
    * Shared by all instances and queried by isParentReachable with the fixed key "material" to
    * decide whether a parent screen can be reached.
    */
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
   /**
    * Name of the SharedPreferences file read and written through getPrefs, holding the shuffle and
    * repeat modes. This is a separate store from the activity-private preferences used for the
    * list position.
    */
   static final String PREF_NAME = "com.mivorio.dev413647.app964188.AudioActivity"; //$NON-NLS-1$
   /**
    * Key for the first fully visible row. It is written by saveListPosition and read back by
    * restoreListPosition, both in the activity-private preferences.
    */
   private static final String LIST_INDEX_KEY = "listIndex"; //$NON-NLS-1$
   private static final String CLASS_NAME = "Audio524039"; //$NON-NLS-1$
   /**
    * Playlist file name given to the playlist manager for load, save and expand requests, and for
    * the reload intent attached to a download-and-play request.
    */
   private static final String PLAYLIST_FILENAME = "Audio524039_playlist.json"; //$NON-NLS-1$
   /**
    * Request code for the system settings write screen, checked in onActivityResult.
    */
   private static final int FILE_WRITE_SETTINGS = 50;
   /**
    * Keys for the instance-state Bundle written in onSaveInstanceState and read back in onCreate.
    * The track info item stored under this first key doubles as the signal that an info request
    * was in progress.
    */
   private static final String BUNDLE_IS_TRACK_INFO = "GettingTrackInfo"; //$NON-NLS-1$
   private static final String BUNDLE_TI_TITLE = "TrackInfoTitle"; //$NON-NLS-1$
   private static final String BUNDLE_TI_ALBUM = "TrackInfoAlbum"; //$NON-NLS-1$
   private static final String BUNDLE_TI_ARTIST = "TrackInfoArtist"; //$NON-NLS-1$
   private static final String BUNDLE_TI_YEAR = "TrackInfoYear"; //$NON-NLS-1$
   private static final String BUNDLE_TI_SHOUTCAST = "TrackInfoShoutcast"; //$NON-NLS-1$
   private static final String BUNDLE_TI_DESCRIPTION = "TrackInfoDescription"; //$NON-NLS-1$
   private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html"; //$NON-NLS-1$
   private static final String BUNDLE_PROGRESS_ACTION = "StartProgressWhenActionReady"; //$NON-NLS-1$
   private static final String BUNDLE_NEED_REFRESH = "NeedRefreshAction"; //$NON-NLS-1$
   private static final String BUNDLE_STATUS_TEXT = "StatusText"; //$NON-NLS-1$
   private static final String BUNDLE_EXPANDABLE = "PlaylistIsExpandable"; //$NON-NLS-1$
   private static final String BUNDLE_TI_SCROLL_Y = "TrackInfoScrollY"; //$NON-NLS-1$

   /**
    * Keys for the mode preferences; the stored values are enum names that are later parsed with
    * valueOf.
    */
   private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE"; //$NON-NLS-1$
   private static final String PREF_REPEAT_MODE = "REPEAT_MODE"; //$NON-NLS-1$
   /**
    * Written by saveListPosition together with the player state in the activity-private
    * preferences.
    */
   private static final String PREF_CURRENT_TRACK = "currentTrack"; //$NON-NLS-1$
   private static final String PREF_PLAYER_STATE = "playerState"; //$NON-NLS-1$

   /**
    * Request codes for the storage permission. They also serve as the kind of sound to set, since
    * pendingPermissionType holds one of them until the chain ends.
    */
   private static final int PERMISSIONS_FOR_RINGTONE = 1;
   private static final int PERMISSIONS_FOR_NOTIFICATION = 2;
   private static final int PERMISSIONS_FOR_ALARM = 3;
   /**
    * Extra in the launching intent naming a track index to play automatically; onCreate reads it
    * only on a fresh start.
    */
   private static final String BUNDLE_AUTOPLAY_TRACK = "AutoPlayTrack"; //$NON-NLS-1$

   /**
    * Context menu group ids. onContextItemSelected switches on the group id, while the item id of
    * every entry carries the track position.
    */
   private static final int CONTEXT_AUDIO_RINGTONE = 1;
   private static final int CONTEXT_AUDIO_NOTIFICATION = 2;
   private static final int CONTEXT_AUDIO_ALARM = 3;
   private static final int CONTEXT_AUDIO_SHARE = 4;
   private static final int CONTEXT_AUDIO_TRACK_INFO = 6;
   private static final int CONTEXT_AUDIO_DOWNLOAD = 11;
   private static final int CONTEXT_AUDIO_AUTOCACHE = 12;
   private static final int CONTEXT_AUDIO_CANCEL_DOWNLOAD = 13;
   private static final int CONTEXT_AUDIO_PLAY = 14;
   private static final int CONTEXT_AUDIO_PLAY_FROM_BEGINNING = 15;
   private static final int CONTEXT_AUDIO_PAUSE = 16;
   private static final int CONTEXT_AUDIO_STOP = 17;
   private static final int CONTEXT_AUDIO_RESET_PROGRESS = 18;
   private static final int CONTEXT_AUDIO_DELETE = 19;

   /**
    * Decides in onCreateOptionsMenu whether the share action is shown or removed from the inflated
    * menu.
    */
   private boolean shareMenuAllowed = true;
   /**
    * Holds the last text given to setTrackTitle, even when no title view exists. Several methods
    * compare it with the no_track string to decide whether a title may be replaced or cleared, and
    * it survives recreation through the Bundle.
    */
   private String statusText;
   /**
    * The track info dialog's content view, inflated in onCreateDialog and read by onPrepareDialog
    * and onSaveInstanceState.
    */
   private View trackInfoView;
   /**
    * Compared by isNewHtml. A live stream whose uri equals this value shows empty info instead of
    * starting a StreamInfoLoader.
    */
   volatile String lastBadHtml;
   protected RecyclerView recyclerView;

   /**
    * Holds -1 until onCreate resolves the app name resource, which the share actions use as
    * fallback text.
    */
   int appNameResId = -1;
   /**
    * The activity's playlist. It can be replaced by the service's instance when both describe the
    * same playlist, or by the manager's instance when a load or expand finishes.
    */
   private Playlist playlist;
   private AudioService audioService;
   private AudioCacheService cacheService;
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager localBroadcastManager;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;

   private TextView titleView;

   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * Dialog ids for showDialog. The progress dialog's onPrepareDialog starts the info loader, and
    * showTrackInfo then swaps it for the info dialog.
    */
   static final int SHOW_DIALOG_TRACK_INFO = 2;
   static final int SHOW_PROGRESS_GET_INFO = 3;
   /**
    * Track info texts, filled by showTrackInfo on the UI thread, read by onPrepareDialog and kept
    * across recreation in the Bundle.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose info is being fetched. It is non-null while the progress dialog's loader runs
    * and is cleared when the loader finishes or is cancelled.
    */
   AudioItem trackInfoItem;
   TrackInfoLoader trackInfoTask;
   boolean showingTrackInfo;

   /**
    * Carries a sound-setting request across the permission dialog, the system settings screen and
    * the permission result. A value of -1 means no request is pending, and each exit path resets
    * both fields.
    */
   private int pendingPermissionType = -1;
   private int pendingPermissionTrack = -1;

   /**
    * serviceBinding marks a bindService call that has not connected yet. Without it onStart could
    * bind twice, and onStop could not tell that it must still unbind.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   /**
    * Receives the AudioService binder. On connect it shares the playlist with the service and runs
    * any pending autoplay.
    */
   private ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // The reference taken from the binder is checked for null before use below.
         audioService = (AudioService) ((AudioServiceBinder) service).serviceRef.get();
         serviceBound = true;
         // Brings the seek bar, times, title and buttons in line with the service before any
         // playlist decision is made.
         refreshPlaybackUi();
         // Paused playback of this playlist shows a blinking current time, as the Paused broadcast
         // does.
         if (audioService != null && isPlayingCurrentPlaylist()) {
            State state = audioService.getState();
            if (state == State.Paused) {
               if (blinker != null) {
                  blinker.start();
               }
            }
         }

         // The service is given this playlist only when it has none or an empty one. When it
         // already holds the same playlist, its instance is taken over, so index and shuffle order
         // are shared. Any other playlist in the service is left alone.
         if (playlist != null && audioService != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList == null || serviceList.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setAutoStart(false);
            } else if (playlist.isSamePlaylist(serviceList)) {
               playlist = serviceList;
               audioService.startPosition = 0;
               audioService.setAutoStart(false);
               AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(serviceList);
               }
            }

            // Runs the launch request once and resets it to -1 so a later reconnect does not
            // replay it. refreshPending is cleared as well, so only one start happens.
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               refreshPending = false;
            } else {
               if (refreshPending) {
                  playTrack(0);
                  refreshPending = false;
               }
            }
         }

         // The icons follow the stored modes, since getShuffleMode and getRepeatMode read
         // preferences before asking the playlist or the service.
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         // Only the flag is cleared; audioService keeps its last value until onDestroy.
         serviceBound = false;
      }
   };

   private boolean cacheBound;
   /**
    * Receives the AudioCacheService binder and starts a cache sync once the service is available.
    * startCacheSync needs both the list and the cache service, so it also runs from refreshList.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         cacheService = (AudioCacheService) ((AudioServiceBinder) service).serviceRef.get();
         cacheBound = true;
         cacheService.setCurrentFile("audio_cache.dat"); //$NON-NLS-1$
         cacheService.mergeAndDeleteLater("Audio524039_cache.dat"); //$NON-NLS-1$
         startCacheSync();
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         cacheBound = false;
         refreshTask = null;
      }
   };

   /**
    * The most recent sync task. It is cancelled and cleared in onStop.
    */
   private CacheSyncTask cacheTask;

   /**
    * playlistExpandable means the rows come from the playlist manager rather than straight from
    * the resource arrays. needRefresh keeps the refresh menu item, and refreshProgressing records
    * a spinner request that came before the menu existed.
    */
   private boolean playlistExpandable;
   private boolean refreshPending;
   private boolean lastRotation;
   private MenuItem refreshMenuItem;
   private boolean needRefresh;
   private boolean refreshProgressing;

   private boolean ringtoneAllowed = true;
   private boolean notificationAllowed = true;
   private boolean alarmAllowed = true;
   private boolean shareAllowed = true;
   /**
    * Toggles the current time view on each run to make it blink. Paused states start it and
    * resetStatusBlink stops it and leaves the view visible.
    */
   private BlinkController blinker = new BlinkController(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
            blinkOn = !blinkOn;
         }
      }
   });
   private boolean blinkOn = false;
   /**
    * Created with the activity, so runnables posted from loader callbacks run on the thread that
    * owns the views.
    */
   private final Handler handler = new Handler();
   protected LinearLayoutManager layoutManager;
   /**
    * Track index to play once the service and playlist are ready, or -1 for none.
    */
   private int autoPlayTrack = -1;
   private int lastRotationValue = -1;
   private AudioCacheApi refreshTask;
   /**
    * A single reused toast, so quick mode toggles replace the text instead of queueing several
    * toasts.
    */
   private Toast toast = null;
   private PlayerType playerType = PlayerType.STREAM;

   private int toolbarColor;
   /**
    * Starting colour only; applyColorTheme overwrites both colours from onCreate onward.
    */
   private int normalColor = -536870913;
   private int accentColor = -536870913;

   /**
    * Builds the lowercase event name "audio_event".
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event"; //$NON-NLS-1$ //$NON-NLS-2$
   }

   /**
    * Saves the scroll row and the playback index on every pause, so they are stored before the
    * screen can be destroyed.
    */
   @Override
   public void onPause() {
      super.onPause();
      saveListPosition();
      lastRotation = false;
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   /**
    * Stores the first completely visible row, or 0 when none is fully visible and the layout
    * manager returns NO_POSITION. commit writes synchronously before returning.
    */
   private void saveListPosition() {
      if (layoutManager == null) {
         return;
      }
      int index = 0;
      int first = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (first != RecyclerView.NO_POSITION) {
         index = first;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor edit = prefs.edit();
         if (edit != null) {
            edit.putInt(LIST_INDEX_KEY, index);
            if (playlist != null) {
               edit.putString(PREF_PLAYER_STATE, playlist.playerState.name());
               edit.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
            }
            edit.commit();
         }
      }
   }

   /**
    * Scrolls back to the stored row, defaulting to row 0. It does nothing when the layout manager
    * is missing.
    */
   private void restoreListPosition() {
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int index = prefs.getInt(LIST_INDEX_KEY, 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }
   }

   /**
    * Creates the adapter on first use and afterwards only swaps its playlist. A pending autoplay
    * or refresh starts playback only while the service is stopped, or is paused on a different
    * playlist. Otherwise current playback is left untouched.
    */
   private void refreshList() {
      if (recyclerView == null) {
         return;
      }

      // The adapter is built once; later calls only swap its playlist so the RecyclerView keeps
      // its scroll state.
      if (recyclerView.getAdapter() == null) {
         AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio524039);
         recyclerView.setAdapter(adapter);
      } else {
         AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      // The scroll position is restored after the adapter has the data, and a cache sync follows
      // for the new rows.
      restoreListPosition();
      startCacheSync();

      if (playlist == null || audioService == null) {
         return;
      }

      boolean match = false;
      // For example, a service paused on another playlist starts the requested track, while one
      // paused on this playlist keeps its position. In both cases the request is used up.
      if (autoPlayTrack >= 0) {
         match = playlist.isSamePlaylist(audioService.getPlaylist());
         if (audioService.isStopped() || (audioService.isPaused() && !match)) {
            playTrack(autoPlayTrack);
         }
         autoPlayTrack = -1;
      } else {
         if (!refreshPending) {
            return;
         }
         match = playlist.isSamePlaylist(audioService.getPlaylist());
         if (audioService.isStopped() || (audioService.isPaused() && !match)) {
            playTrack(0);
         }

      }
      refreshPending = false;
   }

   /**
    * Sets the current index first, so the service receives the playlist already pointing at the
    * chosen track. Nothing is started unless the adapter has an item at that position and the
    * service is bound.
    */
   private void playTrack(int position) {
      if (playlist != null) {
         playlist.setCurrentIndex(position);
      }
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
         audioService.setAutoStart(false);
         // The index also goes in the intent. Clearing titleView makes the next setTrackTitle look
         // the view up again.
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.mivorio.dev413647.app964188.extra.TRACK_INDEX", position); //$NON-NLS-1$
         startService(intent);
         titleView = null;
         // Without a binding the same intent is used to bind, and onServiceConnected refreshes the
         // UI once connected.
         if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         refreshPlaybackUi();
      }
   }

   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int position) {
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            // Every entry uses the track position as its item id, which onContextItemSelected
            // reads back as position.
            menu.add(CONTEXT_AUDIO_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            // Download, cache, cancel, progress reset and delete are offered only for downloadable
            // items that are not live streams.
            if (item.isDownloadable() && !item.type.isLiveStream()) {
               menu.add(CONTEXT_AUDIO_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
               menu.add(CONTEXT_AUDIO_AUTOCACHE, position, Menu.NONE, R.string.audio_context_menu_download);
               menu.add(CONTEXT_AUDIO_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
               menu.add(CONTEXT_AUDIO_RESET_PROGRESS, position, Menu.NONE, R.string.audio_context_menu_reset_progress);
               menu.add(CONTEXT_AUDIO_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
            }
            menu.add(CONTEXT_AUDIO_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
            menu.add(CONTEXT_AUDIO_PLAY_FROM_BEGINNING, position, Menu.NONE, R.string.audio_context_menu_play_from_beginning);
            menu.add(CONTEXT_AUDIO_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
            menu.add(CONTEXT_AUDIO_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry needs a phone radio, as reported by isCellularAvailable.
         if (ringtoneAllowed && isCellularAvailable()) {
            menu.add(CONTEXT_AUDIO_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
         }
         if (notificationAllowed) {
            menu.add(CONTEXT_AUDIO_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
         }
         if (alarmAllowed) {
            menu.add(CONTEXT_AUDIO_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
         }
         if (shareAllowed) {
            menu.add(CONTEXT_AUDIO_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public void onItemClick(int position) {
      if (position < 0) {
         return;
      }
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The item id is the row position set in onCreateItemContextMenu; -1 marks an item this
      // screen did not add.
      int position = item.getItemId();
      if (position == -1) {
         return super.onContextItemSelected(item);
      }

      switch (item.getGroupId()) {
         case CONTEXT_AUDIO_RINGTONE:
            if (ringtoneAllowed) {
               // On Android 6.0 and later, changing system sounds needs write-settings access.
               // Without it the user is sent to the settings screen, and onActivityResult resumes
               // the chain.
               if (canWriteSettings()) {
                  checkStoragePermissionThenSet(PERMISSIONS_FOR_RINGTONE, position);
               } else {
                  requestWriteSettingsThenSet(PERMISSIONS_FOR_RINGTONE, position);
               }
            }
            break;

         case CONTEXT_AUDIO_NOTIFICATION:
            if (notificationAllowed) {
               if (canWriteSettings()) {
                  checkStoragePermissionThenSet(PERMISSIONS_FOR_NOTIFICATION, position);
               } else {
                  requestWriteSettingsThenSet(PERMISSIONS_FOR_NOTIFICATION, position);
               }
            }
            break;

         case CONTEXT_AUDIO_ALARM:
            if (alarmAllowed) {
               if (canWriteSettings()) {
                  checkStoragePermissionThenSet(PERMISSIONS_FOR_ALARM, position);
               } else {
                  requestWriteSettingsThenSet(PERMISSIONS_FOR_ALARM, position);
               }
            }
            break;

         case CONTEXT_AUDIO_SHARE:
            if (shareAllowed) {
               Intent intent = null;
               AudioItem clickedItem = null;
               if (playlist != null) {
                  clickedItem = playlist.getItem(position);
                  if (clickedItem != null) {
                     String text = getNowPlayingText(clickedItem);
                     // An item with neither title nor uri gives empty text, so the app name is
                     // shared instead.
                     if (text.length() == 0) {
                        String name = AppInfo.getAppName(this, appNameResId);
                        text = getString(R.string.listening_to, name);
                     }

                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain"); //$NON-NLS-1$
                     intent.putExtra(Intent.EXTRA_TEXT, text);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (intent != null) {
                  startActivity(intent);
               }
            }
            break;

         case CONTEXT_AUDIO_TRACK_INFO:
            if (playlist != null) {
               AudioItem clickedItem = playlist.getItem(position);
               if (clickedItem != null) {
                  // The item is stored before showDialog, because onPrepareDialog for the progress
                  // dialog reads it to choose and start a loader.
                  trackInfoItem = clickedItem;
                  showDialog(SHOW_PROGRESS_GET_INFO);
               }
            }
            break;

         case CONTEXT_AUDIO_DOWNLOAD: {
            if (playlist != null) {
               AudioItem clickedItem = playlist.getItem(position);
               if (clickedItem != null) {
                  if (clickedItem.isDownloadable()) {
                     if (!clickedItem.type.isLiveStream()) {
                        // PendingIntents are matched by request code and intent, without extras. A
                        // fresh code keeps this download's extras from being replaced by an
                        // earlier PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = clickedItem.title;
                        // The PLAY intent names the track, playlist id and manager prefix. It also
                        // carries a PendingIntent that loads the playlist file, so playback can be
                        // set up from this intent alone.
                        Intent intent = new Intent("com.mivorio.dev413647.app964188.audio.action.PLAY", null, this, AudioService.class); //$NON-NLS-1$
                        intent.putExtra("com.mivorio.dev413647.app964188.extra.TRACK_INDEX", position); //$NON-NLS-1$
                        intent.putExtra("com.mivorio.dev413647.app964188.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
                        if (list != null) {
                           intent.putExtra("com.mivorio.dev413647.app964188.extra.PLAYLIST_ID", list.id); //$NON-NLS-1$
                        }
                        intent.putExtra("com.mivorio.dev413647.app964188.extra.PLAYLIST_MANAGER_PREFIX", Audio524039_PlaylistManager.getActionPrefix()); //$NON-NLS-1$
                        if (title != null && !title.isEmpty()) {
                           intent.putExtra("com.mivorio.dev413647.app964188.extra.TITLE", title); //$NON-NLS-1$
                        }
                        Intent loadIntent = Audio524039_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra("com.mivorio.dev413647.app964188.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE)); //$NON-NLS-1$
                        PendingIntent pendingResult = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingResult != null) {
                           // With the cache service bound the download is queued directly.
                           // Otherwise a DOWNLOAD intent with autoplay and the same pending PLAY
                           // intent starts the service.
                           if (cacheService != null) {
                              cacheService.enqueueDownload(clickedItem.uri, false, true, pendingResult);
                           } else {
                              intent = new Intent("com.mivorio.dev413647.app964188.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class); //$NON-NLS-1$
                              intent.putExtra("com.mivorio.dev413647.app964188.extra.FROM_URI", clickedItem.uri); //$NON-NLS-1$
                              intent.putExtra("com.mivorio.dev413647.app964188.extra.AUTOPLAY", true); //$NON-NLS-1$
                              intent.putExtra("com.mivorio.dev413647.app964188.extra.AUTOPLAY_INTENT", pendingResult); //$NON-NLS-1$
                              startService(intent);
                           }
                           getEventName();
                           getActivityTitleForAnalytics();
                        } else {
                           Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                     }
                  }
               }
            }
            break;
         }

         // Downloads the file without autoplay, either through the bound service or through a
         // DOWNLOAD intent.
         case CONTEXT_AUDIO_AUTOCACHE: {
            if (playlist != null) {
               AudioItem clickedItem = playlist.getItem(position);
               if (clickedItem != null) {
                  if (clickedItem.isDownloadable()) {
                     if (!clickedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                           cacheService.download(clickedItem.uri);
                        } else {
                           Intent intent = new Intent("com.mivorio.dev413647.app964188.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class); //$NON-NLS-1$
                           intent.putExtra("com.mivorio.dev413647.app964188.extra.FROM_URI", clickedItem.uri); //$NON-NLS-1$
                           intent.putExtra("com.mivorio.dev413647.app964188.extra.AUTOPLAY", false); //$NON-NLS-1$
                           startService(intent);
                        }
                     }
                  }
               }
            }
            break;
         }

         case CONTEXT_AUDIO_CANCEL_DOWNLOAD: {
            // Cancelling needs the bound cache service; there is no intent fallback.
            if (playlist != null && cacheService != null) {
               AudioItem clickedItem = playlist.getItem(position);
               if (clickedItem != null) {
                  cacheService.cancelDownload(clickedItem.uri);
               }
            }
            break;
         }

         case CONTEXT_AUDIO_PLAY:
         // Both entries call playTrack the same way, and playTrack always sets startPosition to 0.
         case CONTEXT_AUDIO_PLAY_FROM_BEGINNING:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;

         case CONTEXT_AUDIO_PAUSE: {
            Intent intent = null;
            // Pause, like stop and reset below, only affects the track the service is playing when
            // it matches this row. Other rows produce no intent.
            if (audioService != null && playlist != null) {
               boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
               // Pause, stop and reset act only when the service is on this playlist and
               // playlist.isCurrentIndex holds for the chosen position.
               match = match && playlist.isCurrentIndex(position);
               if (match) {
                  audioService.startPosition = 0;
                  audioService.setAutoStart(false);
                  intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               }
            }
            if (intent != null) {
               startService(intent);
            }
            break;
         }

         case CONTEXT_AUDIO_STOP: {
            Intent stopIntent = null;
            if (audioService != null && playlist != null) {
               boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
               match = match && playlist.isCurrentIndex(position);
               if (match) {
                  audioService.startPosition = 0;
                  audioService.setAutoStart(false);
                  stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               }
            }
            if (stopIntent != null) {
               startService(stopIntent);
            }
            break;
         }

         case CONTEXT_AUDIO_RESET_PROGRESS: {
            boolean didReset = false;
            if (audioService != null && playlist != null) {
               boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
               match = match && playlist.isCurrentIndex(position);
               // For the playing row, the service seeks to 0 and the stored progress is cleared.
               // For any other row only the stored progress is cleared, which needs the cache
               // service. Rows are redrawn after either reset.
               if (match) {
                  audioService.startPosition = 0;
                  audioService.setAutoStart(false);
                  audioService.seekTo(0);
                  if (cacheService != null) {
                     cacheService.setItemProgress(playlist.getUri(position), 0);
                  }
                  didReset = true;
               } else if (cacheService != null) {
                  cacheService.setItemProgress(playlist.getUri(position), 0);
                  didReset = true;
               }

               if (didReset) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         }

         case CONTEXT_AUDIO_DELETE: {
            if (playlist != null) {
               AudioItem clickedItem = playlist.getItem(position);
               if (clickedItem != null) {
                  // Deleting goes through a DELETE intent when the cache service is not bound, and
                  // through a direct call otherwise.
                  if (cacheService == null) {
                     Intent intent = new Intent("com.mivorio.dev413647.app964188.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class); //$NON-NLS-1$
                     intent.putExtra("com.mivorio.dev413647.app964188.extra.FROM_URI", clickedItem.uri); //$NON-NLS-1$
                     startService(intent);
                  } else {
                     cacheService.deleteFile(clickedItem.uri);
                  }
               }
            }
            break;
         }

         default:
            return super.onContextItemSelected(item);
      }

      // Every handled group reports true, even when a guard inside it skipped the action.
      return true;
   }

   /**
    * Records the request first, so the rationale dialog and onRequestPermissionsResult can find
    * it. A granted permission sets the sound at once and clears the request. Otherwise the user
    * either sees a rationale first or is asked directly.
    */
   private void checkStoragePermissionThenSet(int requestCode, int position) {
      pendingPermissionType = requestCode;
      pendingPermissionTrack = position;

      int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  // The same listener serves both buttons; anything but OK drops the pending
                  // request.
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio524039.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                           pendingPermissionType);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingPermissionType = -1;
                  pendingPermissionTrack = -1;
               }
            });
         } else {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
         }
      } else {
         switch (requestCode) {
            case PERMISSIONS_FOR_RINGTONE:
               setAsSound(position, RingtoneManager.TYPE_RINGTONE);
               break;

            case PERMISSIONS_FOR_NOTIFICATION:
               setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case PERMISSIONS_FOR_ALARM:
               setAsSound(position, RingtoneManager.TYPE_ALARM);
               break;
         }

         pendingPermissionType = -1;
         pendingPermissionTrack = -1;

      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case PERMISSIONS_FOR_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case PERMISSIONS_FOR_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case PERMISSIONS_FOR_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
   }

   /**
    * Stores the request and asks for confirmation before opening the system write-settings screen
    * for this package. The request code lets onActivityResult pick up the result.
    */
   private void requestWriteSettingsThenSet(int requestCode, final int position) {
      pendingPermissionType = requestCode;
      pendingPermissionTrack = position;

      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE: {
                  Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  settingsIntent.setData(Uri.parse("package:com.mivorio.dev413647.app964188")); //$NON-NLS-1$
                  startActivityForResult(settingsIntent, FILE_WRITE_SETTINGS);
                  break;
               }
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingPermissionType = -1;
                  pendingPermissionTrack = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
         }
      });
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         // The settings screen opened by requestWriteSettingsThenSet.
         case FILE_WRITE_SETTINGS:
            if (canWriteSettings()) {
               if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                  checkStoragePermissionThenSet(pendingPermissionType, pendingPermissionTrack);
               }
            } else {
               pendingPermissionType = -1;
               pendingPermissionTrack = -1;
            }
            break;
         default:
            break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Checks storage, the playlist, the item, live-stream status and the phone radio in that order,
    * each failure ending with a toast. For example, a live stream set as an alarm gets the
    * unable_to_set_live_stream text with the alarm sound name. A valid request starts
    * SetRingtoneService with the item, folder and sound type.
    */
   private void setAsSound(int position, int type) {
      if (!isExternalStorageMounted()) {
         String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
         Toast.makeText(this, message, Toast.LENGTH_LONG).show();
         return;
      }

      if (playlist == null) {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }
      Intent intent = null;
      AudioItem item = null;
      if (playlist.isValidIndex(position)) {
         item = playlist.getItem(position);
      }
      if (item == null) {
         Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         return;
      }
      if (item.type.isLiveStream()) {
         String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
         Toast.makeText(this, message, Toast.LENGTH_LONG).show();
         return;
      }

      if (!isCellularAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
         Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
         return;
      }

      intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.mivorio.dev413647.app964188.SetRingtoneService.AUDIO_ITEM", item); //$NON-NLS-1$
      intent.putExtra("com.mivorio.dev413647.app964188.SetRingtoneService.AUDIO_FOLDER", playlist.folder); //$NON-NLS-1$
      intent.putExtra("com.mivorio.dev413647.app964188.SetRingtoneService.RINGTONE_TYPE", type); //$NON-NLS-1$

      startService(intent);
   }

   private static boolean isExternalStorageMounted() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * Returns true when no TelephonyManager is available. It returns false only for
    * PHONE_TYPE_NONE, as on devices without a phone radio.
    */
   private boolean isCellularAvailable() {
      boolean result = true;
      TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if (tm != null) {
         int phoneType = tm.getPhoneType();
         result = !(phoneType == TelephonyManager.PHONE_TYPE_NONE);
      }
      return result;
   }

   /**
    * Android versions before 6.0 have no separate write-settings access, so they always report
    * true.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   /**
    * Maps the three RingtoneManager types to display names and throws IllegalArgumentException for
    * any other value.
    */
   private String getSoundTypeName(int type) {
      int resId;
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type); //$NON-NLS-1$
      }

      return getString(resId);
   }

   /**
    * If the menu item does not exist yet, only refreshProgressing is set, and onCreateOptionsMenu
    * starts the spinner later.
    */
   private void startRefreshIndicator() {
      if (refreshMenuItem != null) {
         MenuItemCompat.expandActionView(refreshMenuItem);
         refreshProgressing = false;
      } else {
         refreshProgressing = true;
      }
   }

   /**
    * Always clears the pending flag, even when no menu item exists.
    */
   private void stopRefreshIndicator() {
      if (refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      refreshProgressing = false;
   }

   /**
    * Brings the rows' cache records up to date. It acts once both the list and the cache service
    * are there, so it runs when either arrives.
    */
   private void startCacheSync() {
      // A new task is made on each call, because an AsyncTask instance can be executed only once.
      cacheTask = new CacheSyncTask();
      cacheTask.activity = this;
      cacheTask.execute();
   }

   /**
    * Returns false whenever the service or the playlist is missing, so UI paths treat that as
    * another playlist playing.
    */
   private boolean isPlayingCurrentPlaylist() {
      if (audioService != null && playlist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         return playlist.isSamePlaylist(servicePlaylist);
      }
      return false;
   }

   /**
    * Returns true only with a bound cache service, a non-empty path, and a file at the path the
    * cache service gives for it.
    */
   private boolean cachedFileExists(String path) {
      return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
   }

   /**
    * Hands a newly loaded list to the service. The list is held back only when the service holds a
    * different playlist. When the service holds another instance of the same playlist, the index
    * of the service's current item carries over. For example, a service index of 3 with that item
    * current gives 3. A stale index of -1 with the current item found at position 5 in the list
    * gives 5.
    */
   private void syncServicePlaylist(Playlist list) {
      if (audioService != null && list != null) {
         Playlist serviceList = audioService.getPlaylist();
         if (serviceList != null) {
            Playlist.initialize();
            if (!serviceList.isSameInstance(playlist)) {
               if (!serviceList.isSamePlaylist(list)) {
                  return;
               }
               int currentIndex = serviceList.getCurrentIndex();
               if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     currentIndex = list.indexOf(currentItem);
                     if (currentIndex == -1) {
                        currentIndex = list.indexOfUri(currentItem.uri);
                     }
                  } else {
                     currentIndex = -1;
                  }
               }
               if (list.isValidIndex(currentIndex)) {
                  list.setCurrentIndex(currentIndex);
               }
            }
            // The player state is copied whenever the service has a playlist, so rows can show the
            // state without asking the service.
            list.playerState = audioService.getState();
         }
         audioService.setPlaylist(list);
         audioService.startPosition = 0;
      }
   }

   /**
    * Receives the service's local broadcasts registered in onStart. It ignores them while the
    * service plays another playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!isPlayingCurrentPlaylist()) {
            // playback status is not for this playlist.
            return;
         }
         if ("com.mivorio.dev413647.app964188.broadcast.STATE_CHANGED".equals(action)) { //$NON-NLS-1$
            String stateName = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.STATE"); //$NON-NLS-1$
            intent.getIntExtra("com.mivorio.dev413647.app964188.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
            // The state extra has to be the name of a State constant, because valueOf
            // throws on a null or unknown name.
            State state = State.valueOf(stateName);
            switch (state) {
               // Preparing shows the new title and pause button and resets the bar and time to
               // zero. Playing refreshes everything, including the progress loop.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  resetStatusBlink();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00"); //$NON-NLS-1$
                  break;

               case Playing:
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  resetStatusBlink();
                  break;

               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinker != null) {
                     blinker.start();
                  }
                  break;

               case Stopped:
                  // onStop clears seekBar, so the view is looked up again before resetting it.
                  if (seekBar == null) {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00"); //$NON-NLS-1$
                  updatePlayPauseButtons(false);
                  resetStatusBlink();
                  // When stopped, the title is cleared unless it already shows no_track.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle(""); //$NON-NLS-1$
                  }
                  break;
               default:
                  break;
            }
            // Rows are redrawn after each state change so their per-track indicators follow the
            // service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }

         } else if ("com.mivorio.dev413647.app964188.broadcast.POSITION_CHANGED".equals(action)) { //$NON-NLS-1$
            // Position updates move the bar and time text only while the seek bar is known.
            if (seekBar != null) {
               int position = intent.getIntExtra("com.mivorio.dev413647.app964188.extra.SEEK_POSITION", 0); //$NON-NLS-1$
               seekBar.setProgress(position);
               String timeText = TimeFormat.format(position);
               setCurrentTimeText(timeText);
            }
         } else if ("com.mivorio.dev413647.app964188.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) { //$NON-NLS-1$
            String text = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.NOW_PLAYING_TEXT"); //$NON-NLS-1$
            // Empty text becomes no_track. While the service is stopped, other text is blanked
            // unless the title already shows no_track, which matches the Stopped case above.
            if (text == null || text.length() == 0) {
               text = getString(R.string.no_track);
            } else {
               if (audioService != null) {
                  if (audioService.getState() == State.Stopped) {
                     if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = ""; //$NON-NLS-1$
                     }
                  }
               }
            }
            setTrackTitle(text);
         } else if ("com.mivorio.dev413647.app964188.broadcast.TRACK_CHANGED".equals(action)) { //$NON-NLS-1$
         } else if ("com.mivorio.dev413647.app964188.broadcast.ERROR".equals(action)) { //$NON-NLS-1$
            // Error messages replace the track title; a missing message leaves it as it is.
            String message = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.ERROR_MESSAGE"); //$NON-NLS-1$
            if (message != null) {
               setTrackTitle(message);
            }
         }
      }

   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev413647.app964188.SetRingtoneService.RINGTONE_SET".equals(action)) { //$NON-NLS-1$
         } else if ("com.mivorio.dev413647.app964188.SetRingtoneService.ERROR".equals(action)) { //$NON-NLS-1$
         }
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // match is worked out before the field is replaced. It is true when the service exists
         // and either holds no playlist or holds the same one as the old list.
         if ("com.mivorio.dev413647.app964188.Audio524039.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) { //$NON-NLS-1$
            boolean match = true;
            if (audioService == null
               || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
               match = false;
            }

            RepeatMode repeatMode = getRepeatMode();
            ShuffleMode shuffleMode = getShuffleMode();
            // The loaded list is read from the manager's current playlist, not from the broadcast.
            // The stored shuffle and repeat modes then override the ones in the file.
            Playlist list = Audio524039_PlaylistManager.getCurrentPlaylist();
            if (list != null) {
               playlist = list;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);
               refreshList();

               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               // The loaded list is saved back through the manager right after it is shown.
               savePlaylist();

               if (match) {
                  if (audioService != null) {
                     audioService.setPlaylist(playlist);
                     audioService.startPosition = 0;
                  }
               }

               // Refreshes the controls for the new list and restarts the blink if the service is
               // paused on it.
               refreshPlaybackUi();
               if (audioService != null && isPlayingCurrentPlaylist()) {
                  State state = audioService.getState();
                  if (state == State.Paused) {
                     if (blinker != null) {
                        blinker.start();
                     }
                  }
               }

            }
         } else if ("com.mivorio.dev413647.app964188.Audio524039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) { //$NON-NLS-1$
            // If no saved playlist could be loaded, the list is rebuilt from the resource arrays
            // through an expand request.
            expandPlaylist();
         } else if ("com.mivorio.dev413647.app964188.Audio524039.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) { //$NON-NLS-1$
            // Handled like a load, except that the list is not saved here, since expandPlaylist
            // asks the manager to save after expanding.
            boolean match = true;
            if (audioService == null
               || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
               match = false;
            }

            RepeatMode repeatMode = getRepeatMode();
            ShuffleMode shuffleMode = getShuffleMode();
            Playlist list = Audio524039_PlaylistManager.getCurrentPlaylist();
            if (list != null) {
               playlist = list;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);
               refreshList();

               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               if (match) {
                  if (audioService != null) {
                     audioService.setPlaylist(playlist);
                     audioService.startPosition = 0;
                  }
               }
            }
            // The spinner stops even when the manager returned no playlist.
            stopRefreshIndicator();
         } else if ("com.mivorio.dev413647.app964188.Audio524039.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) { //$NON-NLS-1$
         } else if ("com.mivorio.dev413647.app964188.Audio524039.PlaylistManager.broadcast.ERROR".equals(action)) { //$NON-NLS-1$
            String statusName = intent.getStringExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.STATUS"); //$NON-NLS-1$
            if (statusName != null) {
               // valueOf throws on an unknown status name. Only ERROR_EXPANDING changes the UI, by
               // ending the spinner.
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch (status) {
                  case ERROR_EXPANDING:
                     stopRefreshIndicator();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * The pause button is shown only while playing this screen's playlist; otherwise play is shown.
    * Exactly one of the two is visible whenever both views exist.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause = playing && isPlayingCurrentPlaylist();

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (showPause) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (showPause) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   private void refreshPlaybackUi() {
      // Looked up on every call, because onStop clears the field.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         String currentTimeString = "0:00";
         String totalTimeString = "0:00";
         // Live values and a working seek bar appear only when the service is on this playlist.
         // Before preparation only the bar is reset.
         if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
               seekBar.setMax(audioService.getDuration());
               // The title is taken from the service only when none is shown yet, or when it reads
               // no_track, so an error or stream text is kept.
               if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               int position = audioService.getPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  currentTimeString = TimeFormat.format(position);
               } else {
                  seekBar.setProgress(0);
               }
               setCurrentTimeText(currentTimeString);
               int duration = audioService.getDuration();
               if (duration != -1) {
                  totalTimeString = TimeFormat.format(duration);
               }
               setTotalTimeText(totalTimeString);
               if (audioService.isPlaying()) {
                  // The once-per-second progress loop starts only while the service is playing.
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            } else {
               seekBar.setProgress(0);
            }
            // A user drag seeks only while this playlist is playing, but the time text follows the
            // thumb in any case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onStartTrackingTouch(SeekBar bar) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar bar) {
               }

               @Override
               public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  if (fromUser) {
                     if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                           audioService.seekTo(progress);
                        }
                        String currentTimeString = TimeFormat.format(progress);
                        setCurrentTimeText(currentTimeString);
                     }
                  }
               }
            });
            updatePlayPauseButtons(audioService.isPlaying());
         } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText(currentTimeString);
            setTotalTimeText(totalTimeString);
            setTrackTitle(getString(R.string.no_track));
            resetStatusBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }

   /**
    * Stops blinking and leaves the time visible. It does nothing when the blinker or the view is
    * missing.
    */
   private void resetStatusBlink() {
      if (blinker != null && currentTimeView != null) {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Builds the share text. An empty title falls back to the path. For example title "Song",
    * artist "A", no album and year "1999" gives "Song (A, 1999)". The path is appended when
    * isRemote() is true, and the result is wrapped in listening_to; with neither title nor path
    * it is empty, and the callers share the app name.
    */
   private String getNowPlayingText(AudioItem item) {
      String text = ""; //$NON-NLS-1$
      if (item != null) {
         text = item.title;
         if (text == null || text.length() == 0) {
            text = item.uri;
            if (text == null || text.length() == 0) {
               text = ""; //$NON-NLS-1$
            } else {
               // empty title, path; do not change text
               text = item.uri;
            }
         } else {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Artist, album and year that are present go inside one parenthesis, separated by ",
            // ". For example, artist "A" and album "B" give "Song (A, B)".
            if (hasArtist || hasAlbum || hasYear) {
               String space = " "; //$NON-NLS-1$
               String prefix = "("; //$NON-NLS-1$
               String suffix = ")"; //$NON-NLS-1$
               String divider = ", "; //$NON-NLS-1$
               text += space + prefix;
               if (hasArtist) {
                  text += artist;
                  if (hasAlbum) {
                     text += divider + album;
                  }
                  if (hasYear) {
                     text += divider + year;
                  }
               } else if (hasAlbum) {
                  text += album;
                  if (hasYear) {
                     text += divider + year;
                  }
               } else if (hasYear) {
                  text += year;
               }
               text += suffix;
            }
            // Remote items also get their uri after a space.
            if (item.isRemote()) {
               String space = " "; //$NON-NLS-1$
               if (text.length() > 0) {
                  text += space;
               }
               text += item.uri;
            }
         }

      }

      return text.length() > 0 ? getString(R.string.listening_to, text) : ""; //$NON-NLS-1$
   }

   @Override
   public void onStart() {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         Intent serviceIntent = new Intent("com.mivorio.dev413647.app964188.audio.action.START", null, this, AudioService.class); //$NON-NLS-1$
         serviceIntent.putExtra("com.mivorio.dev413647.app964188.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
         bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheBound) {
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      IntentFilter filter;
      if (audioReceiver == null) {
         filter = new IntentFilter("com.mivorio.dev413647.app964188.broadcast.STATE_CHANGED"); //$NON-NLS-1$
         filter.addAction("com.mivorio.dev413647.app964188.broadcast.NOW_PLAYING_TEXT_CHANGED"); //$NON-NLS-1$
         filter.addAction("com.mivorio.dev413647.app964188.broadcast.POSITION_CHANGED"); //$NON-NLS-1$
         filter.addAction("com.mivorio.dev413647.app964188.broadcast.TRACK_CHANGED"); //$NON-NLS-1$
         filter.addAction("com.mivorio.dev413647.app964188.broadcast.ERROR"); //$NON-NLS-1$
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) {
            localBroadcastManager.registerReceiver(audioReceiver, filter);
         }
      }

      if (ringtoneReceiver == null) {
         filter = new IntentFilter("com.mivorio.dev413647.app964188.SetRingtoneService.RINGTONE_SET"); //$NON-NLS-1$
         filter.addAction("com.mivorio.dev413647.app964188.SetRingtoneService.ERROR"); //$NON-NLS-1$
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }

      if (playlistReceiver == null) {
         filter = new IntentFilter("com.mivorio.dev413647.app964188.Audio524039.PlaylistManager.broadcast.PLAYLIST_LOADED"); //$NON-NLS-1$
         filter.addAction("com.mivorio.dev413647.app964188.Audio524039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); //$NON-NLS-1$
         filter.addAction("com.mivorio.dev413647.app964188.Audio524039.PlaylistManager.broadcast.PLAYLIST_SAVED"); //$NON-NLS-1$
         filter.addAction("com.mivorio.dev413647.app964188.Audio524039.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); //$NON-NLS-1$
         filter.addAction("com.mivorio.dev413647.app964188.Audio524039.PlaylistManager.broadcast.ERROR"); //$NON-NLS-1$
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      refreshPlaybackUi();
   }

   @Override
   public void onStop() {
      super.onStop();

      // An expandable playlist is saved when leaving, unless the manager is already saving or
      // expanding it.
      if (playlistExpandable) {
         if (!Audio524039_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
         }
      }

      // The sync task reads activity fields in the background, so it is cancelled before the
      // services are released.
      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // Unbinds even while still connecting; the flags then let onStart bind again.
      if (serviceBound || serviceBinding) {
         unbindService(serviceConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      if (audioReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      if (ringtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // The cached views are cleared, so later lookups find them again through findViewById.
      titleView = null;
      seekBar = null;
      stopRefreshIndicator();
   }

   /**
    * The playlist reaches the manager through setCurrentPlaylist; the intent carries only the file
    * name.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev413647.app964188.Audio524039.PlaylistManager.action.SAVE", null, this, Audio524039_PlaylistManager.class); //$NON-NLS-1$
      intent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME); //$NON-NLS-1$
      Audio524039_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * statusText is recorded before the view lookup, so comparisons against no_track work even
    * without a title view.
    */
   private void setTrackTitle(String text) {
      statusText = text;
      if (titleView == null) {
         titleView = (TextView) findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(text);
      }
   }

   private void setTotalTimeText(String text) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(text);
      }
   }

   private void setCurrentTimeText(String text) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   /**
    * Reposts itself every 1000 ms while the service is playing and stops once it is not.
    * refreshPlaybackUi starts it again. A position of -1 shows "0:00".
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getPosition();
               String timeString;
               if (position != -1) {
                  seekBar.setProgress(position);
                  timeString = TimeFormat.format(position);
               } else {
                  seekBar.setProgress(position);
                  timeString = "0:00"; //$NON-NLS-1$
               }
               setCurrentTimeText(timeString);

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   @Override
   public void onDestroy() {
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      trackInfoItem = null;
      audioService = null;

      super.onDestroy();
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onClick(View view) {
      if (view == null) {
         return;
      }

      int viewId = view.getId();
      Intent intent = null;
      if (viewId == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int startTrack = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.mivorio.dev413647.app964188.extra.TRACK_INDEX", startTrack); //$NON-NLS-1$
            intent.putExtra("com.mivorio.dev413647.app964188.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
         }
      } else if (viewId == R.id.pause) {
         if (audioService != null) {
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
         }
      } else if (viewId == R.id.stop) {
         if (audioService != null) {
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
      } else if (viewId == R.id.prev) {
         if (isPlayingCurrentPlaylist()) {
            intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
         } else {
            if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      } else if (viewId == R.id.next) {
         if (isPlayingCurrentPlaylist()) {
            intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
         } else {
            if (playlist != null) {
               playlist.next(AdvanceMode.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      } else if (viewId == R.id.indicator_shuffle) {
         if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
            setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         } else {
            setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      } else if (viewId == R.id.indicator_repeat) {
         RepeatMode repeatMode = getRepeatMode();

         switch (repeatMode) {
            case OFF:
               setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
            default:
               break;
         }
      }
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material"); //$NON-NLS-1$
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * Builds an empty playlist with only folder, modes and id, and stores it in the manager. The
    * intent names the resource arrays to fill it from. The local variable hides the field, so the
    * screen keeps its current list until the EXPANDED broadcast arrives.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.mivorio.dev413647.app964188.Audio524039.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio524039_PlaylistManager.class); //$NON-NLS-1$
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.folder = CLASS_NAME + "/playlist_3"; //$NON-NLS-1$
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.id = getClass().getName();
      Playlist playlist = builder.build();
      Audio524039_PlaylistManager.setCurrentPlaylist(playlist);
      intent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.FILES_RES_ID", R.array.Audio524039_track_files); //$NON-NLS-1$
      intent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio524039_track_titles); //$NON-NLS-1$
      intent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio524039_track_descriptions); //$NON-NLS-1$
      intent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio524039_track_types); //$NON-NLS-1$
      intent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME); //$NON-NLS-1$
      intent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true); //$NON-NLS-1$

      startService(intent);
      startRefreshIndicator();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      MenuItem item = null;
      if (shareMenuAllowed) {
         item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }
      if (needRefresh) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshProgressing) {
            startRefreshIndicator();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * The same listener handles OK and Cancel; it tells them apart by the which argument.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this) //
         .setMessage(message) //
         .setPositiveButton(android.R.string.ok, positiveListener) //
         .setNegativeButton(android.R.string.cancel, positiveListener) //
         .setOnCancelListener(cancelListener) //
         .create() //
         .show();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch (item.getItemId()) {
         case R.id.share: {
            String text = ""; //$NON-NLS-1$
            if (audioService != null && audioService.isPrepared()) {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                  text = getString(R.string.listening_to, title);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && (currentItem.isRemote())) {
                  String space = " "; //$NON-NLS-1$
                  if (text.length() > 0) {
                     text = text + space;
                  }
                  text = text + currentItem.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               AudioItem currentItem = playlist.getCurrentItem();
               text = getNowPlayingText(currentItem);
            }
            if (text.length() == 0) {
               String name = AppInfo.getAppName(this, appNameResId);
               text = getString(R.string.listening_to, name);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain"); //$NON-NLS-1$
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
            break;
         }

         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

         case R.id.stop:
            if (audioService != null) {
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }
            handled = true;
            break;
         case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(RepeatMode.OFF, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         default:
            break;
      }
      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * Updates the service, the playlist and the icon, and stores the mode, which getRepeatMode
    * later reads first. A toast is shown only for a non-empty message.
    */
   private void setRepeatMode(RepeatMode mode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      updateRepeatIcon(mode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor edit = prefs.edit();
         if (edit != null) {
            edit.putString(PREF_REPEAT_MODE, mode.name());
            edit.commit();
         }
      }

      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * OFF uses the inactive accent colour; ONE_TRACK and ALL_TRACKS use the normal icon colour.
    */
   private void updateRepeatIcon(RepeatMode mode) {
      ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         switch (mode) {
            case OFF:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
               repeatButton.setColorFilter(color);
               repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * The local list is shuffled first. The service's list is shuffled only if its order now
    * differs from the local one, so a shared instance is not shuffled twice. The mode is then
    * stored for getShuffleMode.
    */
   private void setShuffleMode(ShuffleMode mode, String message) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
      if (serviceList != null) {
         serviceList.shuffleMode = mode;
         if (mode == ShuffleMode.SHUFFLE) {
            boolean shuffleServiceList = playlist != null ? !serviceList.hasSameOrder(playlist) : true;
            if (shuffleServiceList) {
               serviceList.shuffle();
            }
         }
      }
      updateShuffleIcon(mode);
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
         adapter.notifyDataSetChanged();
      }

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor edit = prefs.edit();
         if (edit != null) {
            edit.putString(PREF_PLAYLIST_MODE, mode.name());
            edit.commit();
         }
      }

      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   private void showToast(String text) {
      if (text == null || text.length() == 0) {
         return;
      }
      if (toast == null) {
         toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); //$NON-NLS-1$
      }
      if (toast != null) {
         toast.setText(text);
         toast.show();
      }
   }

   /**
    * SEQUENTIAL shows the shuffle icon in the inactive colour; SHUFFLE only tints it with the
    * normal colour.
    */
   private void updateShuffleIcon(ShuffleMode mode) {
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         switch (mode) {
            case SEQUENTIAL:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {

      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         SubMenu sub = item.getSubMenu();
         if (sub != null) {
            ShuffleMode shuffle = getShuffleMode();
            int id = R.id.shuffle_mode_on;
            if (shuffle == ShuffleMode.SEQUENTIAL) {
               id = R.id.shuffle_mode_off;
            }
            item = sub.findItem(id);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
         SubMenu sub = item.getSubMenu();
         if (sub != null) {
            RepeatMode repeat = getRepeatMode();
            int id = R.id.repeat_mode_off;
            switch (repeat) {
               case OFF:
                  id = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  id = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  id = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            item = sub.findItem(id);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   protected void onToolbarSwatchReady(int bgColor, int normal) {
      if (bgColor != -1) {
         toolbarColor = bgColor;
         LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
         if (controls != null) {
            controls.setBackgroundColor(toolbarColor);
         }
      }

      applyColorTheme(normal);
   }

   /**
    * Stored preferences come first. loadShuffleMode falls back to SEQUENTIAL when nothing is
    * stored, so the playlist and service fallbacks are used only when no preferences object is
    * returned.
    */
   private ShuffleMode getShuffleMode() {
      ShuffleMode mode = null;

      mode = loadShuffleMode();

      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         } else if (audioService != null) {
            mode = audioService.getShuffleMode();
         } else {
            mode = ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   private RepeatMode getRepeatMode() {
      RepeatMode mode = null;

      mode = loadRepeatMode();

      if (mode == null) {
         if (playlist != null) {
            mode = playlist.repeatMode;
         } else if (audioService != null) {
            mode = audioService.getRepeatMode();
         } else {
            mode = RepeatMode.OFF;
         }
      }
      return mode;
   }

   private SharedPreferences getPrefs() {
      return getSharedPreferences(PREF_NAME, MODE_PRIVATE);
   }

   /**
    * Parses the stored name with valueOf, which throws if the stored text is not a ShuffleMode
    * constant.
    */
   private ShuffleMode loadShuffleMode() {
      ShuffleMode mode = null;
      SharedPreferences prefs = null;

      prefs = getPrefs();
      if (prefs != null) {
         String defaultValue = ShuffleMode.SEQUENTIAL.name();
         String name = prefs.getString(PREF_PLAYLIST_MODE, defaultValue);
         mode = ShuffleMode.valueOf(name);
      }

      return mode;
   }

   /**
    * Same scheme as loadShuffleMode, with OFF as the default.
    */
   private RepeatMode loadRepeatMode() {
      RepeatMode mode = null;
      SharedPreferences prefs = null;

      prefs = getPrefs();
      if (prefs != null) {
         String defaultValue = RepeatMode.OFF.name();
         String name = prefs.getString(PREF_REPEAT_MODE, defaultValue);
         mode = RepeatMode.valueOf(name);
      }

      return mode;
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio"; //$NON-NLS-1$
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio524039_activity_title);
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      String key = null;
      if (trackInfoItem != null) {
         key = BUNDLE_IS_TRACK_INFO;
         outState.putParcelable(key, trackInfoItem);
      }
      key = BUNDLE_LAST_BAD_HTML;
      outState.putString(key, lastBadHtml);
      key = "ShowingTrackInfo"; //$NON-NLS-1$
      outState.putBoolean(key, showingTrackInfo);
      if (showingTrackInfo) {
         if (trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
               trackInfoScrollY = scroll.getScrollY();
               key = BUNDLE_TI_SCROLL_Y;
               outState.putInt(key, trackInfoScrollY);
            }
         }
      }
      outState.putString(BUNDLE_TI_TITLE, trackInfoTitle);
      outState.putString(BUNDLE_TI_ALBUM, trackInfoAlbum);
      outState.putString(BUNDLE_TI_ARTIST, trackInfoArtist);
      outState.putString(BUNDLE_TI_YEAR, trackInfoYear);
      outState.putString(BUNDLE_TI_SHOUTCAST, trackInfoShoutcast);
      outState.putString(BUNDLE_TI_DESCRIPTION, trackInfoDescription);
      outState.putBoolean(BUNDLE_PROGRESS_ACTION, refreshProgressing);
      outState.putBoolean(BUNDLE_NEED_REFRESH, needRefresh);
      outState.putBoolean(BUNDLE_EXPANDABLE, playlistExpandable);
      key = BUNDLE_STATUS_TEXT;
      outState.putString(key, statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);

   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio524039_activity_title);
      ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
      if (controls != null) {
         controls.setLayoutResource(R.layout.music_controls);
         // NO_ID lets the inflated layout keep the id it declares instead of taking a new one from
         // the stub.
         controls.setInflatedId(View.NO_ID);
         View inflated = controls.inflate();
         if (inflated == null) {
            controls.setVisibility(View.GONE);
         }
      }

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }
      ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (appNameResId == -1) {
         appNameResId = AppInfo.getAppNameResId(this);
      }

      boolean showingProgress = false;
      String key = null;
      if (savedInstanceState != null) {
         key = "ShowingTrackInfo"; //$NON-NLS-1$
         showingTrackInfo = savedInstanceState.getBoolean(key);
         key = BUNDLE_LAST_BAD_HTML;
         lastBadHtml = savedInstanceState.getString(key);

         key = BUNDLE_IS_TRACK_INFO;
         trackInfoItem = savedInstanceState.getParcelable(key);
         // A saved pending item means the progress dialog was up, which onCreate uses below to
         // choose the load age.
         showingProgress = trackInfoItem != null;

         key = BUNDLE_TI_TITLE;
         trackInfoTitle = savedInstanceState.getString(key);
         key = BUNDLE_TI_ALBUM;
         trackInfoAlbum = savedInstanceState.getString(key);
         key = BUNDLE_TI_ARTIST;
         trackInfoArtist = savedInstanceState.getString(key);
         key = BUNDLE_TI_YEAR;
         trackInfoYear = savedInstanceState.getString(key);
         key = BUNDLE_TI_SHOUTCAST;
         trackInfoShoutcast = savedInstanceState.getString(key);
         key = BUNDLE_TI_DESCRIPTION;
         trackInfoDescription = savedInstanceState.getString(key);
         key = BUNDLE_TI_SCROLL_Y;
         trackInfoScrollY = savedInstanceState.getInt(key, 0);

         key = BUNDLE_STATUS_TEXT;
         statusText = savedInstanceState.getString(key);
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         key = BUNDLE_PROGRESS_ACTION;
         refreshProgressing = savedInstanceState.getBoolean(key);
         needRefresh = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH);
         playlistExpandable = savedInstanceState.getBoolean(BUNDLE_EXPANDABLE);
      }

      Intent intent = getIntent();
      // The autoplay request is read only on a fresh start, so a recreated screen does not play
      // the track again.
      if (intent != null && savedInstanceState == null) {
         key = BUNDLE_AUTOPLAY_TRACK;
         // -1 means no track was requested. A value of 0 or more autoplays once the service
         // connects; a recreated screen does not read it again.
         autoPlayTrack = intent.getIntExtra(key, -1);
         intent.getBooleanExtra("fromNotification", false); //$NON-NLS-1$
      }
      refreshPending = false;

      // When the manager is idle, an expandable playlist is loaded from its file, with a one-day
      // maximum age unless a track info dialog is being restored, which passes 0. A fixed playlist
      // is built directly from the four resource arrays.
      if (!Audio524039_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, //
            R.array.Audio524039_track_types, //
            R.array.Audio524039_track_files //
         );

         if (playlistExpandable) {
            needRefresh = true;
            long maxAge = 0;
            if (!showingTrackInfo && !showingProgress) {
               maxAge = DateUtils.DAY_IN_MILLIS;// refresh if older than a day
            }
            loadPlaylist(maxAge);
         } else {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.folder = CLASS_NAME + "/playlist_3"; //$NON-NLS-1$
            builder = builder.withResources(this, //
               R.array.Audio524039_track_files, //
               R.array.Audio524039_track_titles, //
               R.array.Audio524039_track_descriptions, //
               R.array.Audio524039_track_types //
            );
            builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.id = getClass().getName();
            playlist = builder.build();
            refreshList();
         }
      } else {
         // While the manager is busy its broadcast will deliver the list. A fresh start still
         // works out expandability, and a spinner shows if expansion is running.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, //
               R.array.Audio524039_track_types, //
               R.array.Audio524039_track_files //
            );
            needRefresh = playlistExpandable;
         }
         if (Audio524039_PlaylistManager.isExpanding(this)) {
            startRefreshIndicator();
         }
      }

      // Volume keys on this screen adjust the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdHelper.loadBanner(this, adLayout);

      Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         lastRotationValue = display.getRotation();
      }

      // Color.TRANSPARENT is 0, so this passes -1, the value applyColorTheme treats as "take the
      // icon colour from the toolbar theme".
      applyColorTheme(Color.TRANSPARENT - 1);
   }

   /**
    * -1 takes the normal colour from the toolbar theme; any other value is used as given. The
    * accent colour is then the theme's inactive shade of it, or the normal colour when no theme is
    * found.
    */
   private void applyColorTheme(int themeColor) {
      if (themeColor == Color.TRANSPARENT - 1) {
         int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (resId != 0) {
            Context themedContext = ThemeUtils.createThemedContext(this, resId);
            normalColor = ThemeUtils.getIconColor(themedContext);
         }
      } else {
         normalColor = themeColor;
      }
      accentColor = normalColor;
      int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (resId != 0) {
         Context themedContext = ThemeUtils.createThemedContext(this, resId);
         accentColor = ThemeUtils.getInactiveColor(themedContext, normalColor);
      }

      ImageView playButton = (ImageView) findViewById(R.id.play);
      if (playButton != null) {
         playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseButton = (ImageView) findViewById(R.id.pause);
      if (pauseButton != null) {
         pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
      }
      TextView title = (TextView) findViewById(R.id.track_title);
      if (title != null) {
         title.setTextColor(normalColor);
      }
      TextView timeCurrent = (TextView) findViewById(R.id.time_current);
      if (timeCurrent != null) {
         timeCurrent.setTextColor(normalColor);
      }
      ImageView prev = (ImageView) findViewById(R.id.prev);
      if (prev != null) {
         prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView next = (ImageView) findViewById(R.id.next);
      if (next != null) {
         next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffle != null) {
         shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeat != null) {
         repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      TextView timeTotal = (TextView) findViewById(R.id.time_total);
      if (timeTotal != null) {
         timeTotal.setTextColor(normalColor);
      }
   }

   /**
    * Asks the manager to load the saved playlist, passing the maximum age in milliseconds. The
    * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxAgeMilliseconds) {
      Intent intent = new Intent("com.mivorio.dev413647.app964188.Audio524039.PlaylistManager.action.LOAD", null, this, Audio524039_PlaylistManager.class); //$NON-NLS-1$
      intent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME); //$NON-NLS-1$
      intent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds); //$NON-NLS-1$

      startService(intent);
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
         AdHelper.refresh();
         PlaylistStatus status = Audio524039_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            long maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
            loadPlaylist(maxAgeMilliseconds);
         }
      }
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      lastRotation = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @SuppressLint({ "InflateParams", "NewApi" })
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         case SHOW_DIALOG_TRACK_INFO: {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this) //
               .setTitle(R.string.audio_context_menu_track_info) //
               .setView(trackInfoView) //
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     showingTrackInfo = false;
                  }
               }) //
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     showingTrackInfo = false;
                  }
               }) //
               .create();
            break;
         }
         case SHOW_PROGRESS_GET_INFO: {
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            String message = getString(R.string.getting_track_info);
            progress.setMessage(message);
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     trackInfoItem = null;
                     removeDialog(SHOW_PROGRESS_GET_INFO);
                  }
               }
            });
            break;
         }
         default: {
            dialog = super.onCreateDialog(id);
         }
      }
      return dialog;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
         case SHOW_DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
               int viewId;
               viewId = R.id.title_text;
               TextView view = (TextView) trackInfoView.findViewById(viewId);
               if (view != null) {
                  String text = trackInfoTitle;
                  if (text == null || text.length() == 0) {
                     view.setText(getString(R.string.track_has_no_title));
                  } else {
                     view.setText(trackInfoTitle);
                  }
               }

               int headerId = R.id.artist_heading;
               View headingView = trackInfoView.findViewById(headerId);
               int lineId = R.id.artist_line;
               View lineView = trackInfoView.findViewById(lineId);
               int textId = R.id.artist_text;
               TextView textView = (TextView) trackInfoView.findViewById(textId);
               // Artist, album, year, stream status and description each show heading, line and
               // text only when the text is non-empty, and hide all three otherwise.
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoArtist);
                     textView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               headerId = R.id.album_heading;
               headingView = trackInfoView.findViewById(headerId);
               lineId = R.id.album_line;
               lineView = trackInfoView.findViewById(lineId);
               textId = R.id.album_text;
               textView = (TextView) trackInfoView.findViewById(textId);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoAlbum);
                     textView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               headerId = R.id.year_heading;
               headingView = trackInfoView.findViewById(headerId);
               lineId = R.id.year_line;
               lineView = trackInfoView.findViewById(lineId);
               textId = R.id.year_text;
               textView = (TextView) trackInfoView.findViewById(textId);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoYear);
                     textView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               headerId = R.id.shoutcast_heading;
               headingView = trackInfoView.findViewById(headerId);
               lineId = R.id.shoutcast_line;
               lineView = trackInfoView.findViewById(lineId);
               textId = R.id.shoutcast_text;
               textView = (TextView) trackInfoView.findViewById(textId);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoShoutcast);
                     textView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               headerId = R.id.description_heading;
               headingView = trackInfoView.findViewById(headerId);
               lineId = R.id.description_line;
               lineView = trackInfoView.findViewById(lineId);
               textId = R.id.description_text;
               textView = (TextView) trackInfoView.findViewById(textId);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoDescription);
                     textView.setVisibility(View.VISIBLE);
                     // The saved scroll offset is applied in a posted runnable, after the
                     // description has been laid out.
                     viewId = R.id.scrollview;
                     final ScrollView scroll = (ScrollView) trackInfoView.findViewById(viewId);
                     if (scroll != null) {
                        scroll.post(new Runnable() {
                           @Override
                           public void run() {
                              scroll.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               } else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }
            }
            break;
         case SHOW_PROGRESS_GET_INFO:
            if (trackInfoItem != null) {
               final AudioItem item = trackInfoItem;
               // Live streams are fetched with StreamInfoLoader unless their uri equals
               // lastBadHtml, in which case empty info is shown at once.
               if (item.type.isLiveStream()) {
                  if (isNewHtml(item.uri)) {
                     trackInfoItem = item;
                     AudioInfoLoader.AudioInfoListener listener = new Audio524039AudioInfoListener(this, item);
                     StreamInfoLoader streamInfoLoader = new StreamInfoLoader(listener);
                     trackInfoTask = streamInfoLoader;
                     streamInfoLoader.execute(new String[] { item.uri });
                  } else {
                     showTrackInfo(item, AudioInfo.empty());
                  }
               } else {
                  trackInfoItem = item;
                  AudioInfoLoader.AudioInfoListener listener = new Audio524039AudioInfoListener(this, item);
                  TrackInfoCallback callback = new Audio524039TrackInfoCallback(this, item);
                  // Assets are opened relative to the playlist folder. For example, folder
                  // "Audio524039/playlist_3" and uri "a.mp3" give "Audio524039/playlist_3/a.mp3".
                  if (item.isAsset()) {
                     AssetInfoLoader task = new AssetInfoLoader(listener, callback);
                     trackInfoTask = task;
                     try {
                        String path = item.uri;
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                           path = folder + "/" + path;
                        }
                        AssetFileDescriptor fd = getAssets().openFd(path);

                        task.execute(new AssetFileDescriptor[] { fd });
                     } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                           handler.post(new Audio524039ShowInfoRunnable(this, item));
                        }
                     }
                  } else {
                     // Other items go to HtmlMetadataTask with the same listener and callback.
                     HtmlMetadataTask task = new HtmlMetadataTask(listener, callback);
                     trackInfoTask = task;
                     task.execute(new String[] { item.uri });
                  }
               }
            } else {
               // With no pending item, the progress dialog is removed in a posted runnable rather
               // than during preparation.
               if (handler != null) {
                  Runnable run = new Runnable() {
                     @Override
                     public void run() {
                        removeDialog(SHOW_PROGRESS_GET_INFO);
                     }
                  };
                  handler.post(run);
               }
            }
            break;
      }
   }

   /**
    * Clears the request at once; the dialog work is posted to the handler's thread. Missing or
    * empty info shows the item title alone. Otherwise the stream's song title and status lines are
    * added. Artist, album and year are blanked, so their sections stay hidden.
    */
   void showTrackInfo(AudioItem item, AudioInfo info) {
      trackInfoTask = null;
      trackInfoItem = null;
      if (handler != null) {
         Runnable run = new Runnable() {
            @Override
            public void run() {
               removeDialog(SHOW_PROGRESS_GET_INFO);

               if (info == null || info == AudioInfo.empty()) {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               } else {
                  String newLine = System.getProperty("line.separator");
                  if (info.getSongTitle().length() > 0) {
                     trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                  } else {
                     trackInfoTitle = item.title;
                  }
                  // A nonzero status is shown as online. The listener counts and bitrate
                  // follow on separate lines.
                  trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                     + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine //
                     + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine //
                     + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine //
                     + getString(R.string.metadata_bitrate, info.bitrate);
               }
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(SHOW_DIALOG_TRACK_INFO);
               isNewHtml(item.uri);
            }
         };
         handler.post(run);
      }
   }

   /**
    * Drops the pending request without touching the dialogs.
    */
   void cancelTrackInfoRequest() {
      trackInfoTask = null;
      trackInfoItem = null;
   }

   /**
    * A fresh track info dialog starts scrolled to the top.
    */
   void prepareTrackInfoDialog() {
      trackInfoScrollY = 0;
   }

   /**
    * The dialog's views are filled from the trackInfo fields by onPrepareDialog when showDialog
    * runs, so there is nothing to update before that.
    */
   void updateTrackInfoDialog() {
   }

   /**
    * Returns false for a null path or one equal to lastBadHtml.
    */
   private boolean isNewHtml(String path) {
      return path != null && !path.equals(lastBadHtml);
   }

   /**
    * Reconciles the cache records with the files on disk and the service state for every playlist
    * row. It reads the activity's fields directly from the background thread, stops early once
    * cancelled, and returns whether anything changed.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio524039 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist list = activity.playlist;
         boolean changed = false;
         if (list != null && activity.cacheService != null) {
            // Both checks are read once per run, so the whole pass uses the same storage and
            // network answers.
            boolean storageAvailable = NetworkChecker.isCacheUsable();
            boolean networkAvailable = NetworkChecker.isDownloadAllowed();
            if (activity.audioService != null) {
               boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // When the service is on another playlist, rows are compared against
               // AudioItem.empty().
               AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();
               changed = false;
               for (int index = 0; index < count && !isCancelled(); index++) {
                  AudioItem track = activity.playlist.getItem(index);
                  if (track != null) {
                     String path = track.uri;
                     boolean isCurrent = track.matches(current);
                     if (activity.cacheService.isAvailable(path)) {
                        CacheItem cached = activity.cacheService.getCacheItem(path);
                        // A downloaded flag without a usable file is cleared. A DOWNLOADED status
                        // without the flag sets the flag when the file exists, or resets the
                        // status to NONE when it does not.
                        if (cached.downloaded) {
                           if (!(storageAvailable && activity.cachedFileExists(path))) {
                              activity.cacheService.setItemFlag(path, false);
                              changed = true;
                           }
                        } else if (cached.status == CacheItem.Status.DOWNLOADED) {
                           if (storageAvailable && activity.cachedFileExists(path)) {
                              activity.cacheService.setItemFlag(path, true);
                           } else {
                              activity.cacheService.setItemStatus(path, CacheItem.Status.NONE);
                           }
                           changed = true;
                        }
                        CacheItem.Status status = cached.status;
                        // Queued items start downloading when downloads are allowed. Rows left
                        // PLAYING or STREAMING that are no longer current become STOPPED.
                        if (networkAvailable && status == CacheItem.Status.QUEUED) {
                           if (track.isDownloadable() && !track.type.isLiveStream()) {
                              activity.cacheService.download(track.uri);
                           }
                        } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!samePlaylist || !isCurrent)) {
                           activity.cacheService.setItemStatus(path, CacheItem.Status.STOPPED);
                           changed = true;
                        }
                     }
                     // The current track gets STREAMING or PLAYING while playing and PAUSED while
                     // paused. Any other state leaves its status as it is.
                     if (samePlaylist && isCurrent) {
                        AudioCacheService service;
                        CacheItem.Status newStatus;
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              service = activity.cacheService;
                              newStatus = CacheItem.Status.STREAMING;
                           } else {
                              service = activity.cacheService;
                              newStatus = CacheItem.Status.PLAYING;
                           }
                        } else {
                           if (!activity.audioService.isPaused()) {
                              continue;
                           }
                           service = activity.cacheService;
                           newStatus = CacheItem.Status.PAUSED;
                        }
                        service.setItemStatus(path, newStatus);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without the audio service only the flag and file reconciliation above runs; a row
               // with a usable file and matching flag is skipped.
               int count = activity.playlist.size();
               changed = false;
               for (int index = 0; index < count && !isCancelled(); index++) {
                  AudioItem track = activity.playlist.getItem(index);
                  if (track != null) {
                     String path = track.uri;
                     if (activity.cacheService.isAvailable(path)) {
                        CacheItem cached = activity.cacheService.getCacheItem(path);
                        if (cached.downloaded) {
                           if (storageAvailable && activity.cachedFileExists(path)) {
                              continue;
                           }
                           activity.cacheService.setItemFlag(path, false);
                        } else {
                           if (cached.status != CacheItem.Status.DOWNLOADED) {
                              continue;
                           }
                           if (storageAvailable && activity.cachedFileExists(path)) {
                              activity.cacheService.setItemFlag(path, true);
                           } else {
                              activity.cacheService.setItemStatus(path, CacheItem.Status.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         } else if (activity.playlist != null) {
            AudioCacheService service = activity.cacheService;
         }
         return changed;
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean) result;
         if (!isCancelled() && changed && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
