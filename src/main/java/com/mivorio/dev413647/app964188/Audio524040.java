package com.mivorio.dev413647.app964188;

import android.Manifest;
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons and as both the item click and item
 * context-menu listener of AudioListAdapter. refreshList passes this same instance to the adapter
 * for all three roles.
 */
public class Audio524040 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {
    /**
     * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". For a remote item, a
     * space and its location follow. Without a title, only the location is used. With neither,
     * the result is empty, and the callers share the app name instead.
     */
    private String listeningText(AudioItem audioItem) {
        String trackInfo = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                trackInfo = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    trackInfo += " (";
                    if (haveArtist) {
                        trackInfo += artist;
                        if (haveAlbum) {
                            trackInfo += ", " + album;
                        }
                        if (haveYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackInfo += album;
                        if (haveYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (haveYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                }
                // The remote check sits inside the titled branch. An untitled item takes the else
                // branch below, which uses the location alone whether or not the item is remote.
                if (audioItem.isRemote()) {
                    String station = audioItem.uri;
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += station;
                }
            } else {
                String station = audioItem.uri;
                if (station != null && station.length() > 0) {
                    trackInfo = audioItem.uri;
                }
            }
        }
        // The assembled text goes into the listening_to format string. An empty trackInfo skips
        // the formatting so callers can test for length zero.
        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
    }

    /**
     * Records the ringtone request code and row index, then either sets the sound at once when
     * storage write permission is already held, or starts the permission request. The code doubles
     * as the requestCode, so onRequestPermissionsResult can pick the ringtone type, while
     * permissionRequestArg carries the row across the asynchronous grant. Both fields return to -1
     * on every path except a request left pending, where onRequestPermissionsResult clears them.
     */
    private void requestPermissionAndSet(int type, int index) {
        permissionRequestCode = type;
        permissionRequestArg = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale shown, a confirm dialog explains the need first.
            // OK issues the request, while Cancel, any other button or a dismissal clears the
            // pending code and row.
            boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldExplain) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionRequestArg = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio524040.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
            // The sound is set later from onRequestPermissionsResult, which reads the row back
            // from permissionRequestArg.
            return;
        }

        // Permission is already held, so the request code maps straight to a RingtoneManager type.
        // A code outside the three handled cases does nothing.
        switch (type) {
            case REQUEST_STORAGE_PERMISSION_FOR_RINGTONE:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_STORAGE_PERMISSION_FOR_ALARM:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Cleared so a later permission result or settings return does not replay this request.
        permissionRequestCode = -1;
        permissionRequestArg = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing a maximum age in
     * milliseconds with it. The outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED,
     * which shows the list, or as PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev413647.app964188.Audio524040.PlaylistManager.action.LOAD", null,
                this, Audio524040_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.FILENAME",
                "Audio524040_playlist.json");
        intent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the trackInfo fields that onPrepareDialog reads for the info dialog. With stream info,
     * the title is extended by two line breaks and the song title, and the shoutcast text lists
     * status, listeners, peak, maximum and bitrate, one per line. Without stream info, only the
     * item title and description are kept. Artist, album and year are always set to empty here, so
     * those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem audioItem, AudioInfo info) {
        String shoutcastText;
        // The comparison with AudioInfo.empty() uses reference identity through !=, not equals.
        if (info != null && info != AudioInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                    audioItem.title + separator + separator + info.getSongTitle()
                    : audioItem.title;
            // A non-zero status selects the online label, and zero selects offline.
            String status = getString((info.status != 0) ?
                    R.string.metadata_status_online
                    :
                    R.string.metadata_status_offline);
            // For example, status 1 with 3 current and 2 unique listeners produces five lines
            // joined by the platform line separator: the online label, the current and unique
            // listener line, then the peak, maximum and bitrate lines.
            shoutcastText = status + separator +
                    getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) + separator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    separator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Finishes a track info load. The task and pending item are cleared first, so
     * onSaveInstanceState no longer stores an item to fetch again. The dialog work is posted to
     * the handler created during field setup, so the swap from progress dialog to info dialog runs
     * on that thread, and the progress dialog is removed before the info dialog shows.
     */
    void showTrackInfo(final AudioItem audioItem, final AudioInfo info) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(audioItem, info);
                    // New content opens scrolled to the top. A restored dialog takes its saved
                    // offset from the bundle instead.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: the primary color for SHUFFLE, and the inactive accentTint for
     * SEQUENTIAL or any other mode. SHUFFLE keeps whatever drawable is already set, while the
     * other cases reset it to the shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton image = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            switch (mode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity playlist and the service playlist, refreshes the
     * indicator and the rows, stores the mode name under PREF_PLAYLIST_MODE, and shows an optional
     * toast. Because getShuffleMode reads the preference first, the stored value is what later
     * reads return. Either playlist may be null and is then skipped.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is not shuffled a second time when hasSameOrder reports that
                // it shares its order with playlist, which was just shuffled above.
                if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // recyclerView is assigned in onCreate, so this method relies on onCreate having run.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the mode is on disk before the toast and before
                // any later getShuffleMode call.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF uses the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
     * the primary color, and ALL_TRACKS the plain icon with the primary color. Any other value
     * falls back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Follows the same steps as setShuffleMode, except that the service takes the mode through
     * setRepeatMode and nothing is reordered. The name goes to PREF_REPEAT_MODE, which
     * getRepeatMode reads before the playlist or service value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). A back press or an outside touch goes to
     * cancelListener instead, so callers clear their pending state in both places.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause appears only while the service plays
     * this screen's playlist, so a request for pause is turned down when the service holds another
     * list. Each button view is looked up once and then cached.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        showPause = showPause && isPlayingOurPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from badHtml. onPrepareDialog uses it to decide whether
     * a live stream's info is fetched or the item is shown directly. A null URL counts as not new.
     * badHtml is volatile, so this read sees writes made on other threads.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(badHtml));
    }

    /**
     * canWriteSettings is false only on API 23 and later, where writing system settings requires
     * the user to switch it on in a settings screen. After the explanation, OK opens that screen
     * for this package with REQUEST_WRITE_SETTINGS_PERMISSION. onActivityResult then rechecks
     * access and continues into requestPermissionAndSet with the stored code and row.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        permissionRequestCode = type;
        permissionRequestArg = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI narrows the settings screen to this app's own
                                // entry.
                                intent.setData(Uri.parse("package:" +
                                        "com.mivorio.dev413647.app964188"));
                                startActivityForResult(intent,
                                        REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                    }
                });
    }

    /**
     * A single Toast is created on first use and then reused, with its text replaced, for each
     * message. Null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Derives primaryColor and accentTint and applies them to the transport buttons, the time
     * labels, the title and the two mode indicators. accentTint goes to the indicators only.
     */
    private void applyToolbarColors(int color) {
        // A color of -1 means no swatch color was supplied, so the toolbar theme's icon color is
        // used. If the theme attribute does not resolve, primaryColor keeps its earlier value.
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (themeId != 0) {
                Context context = ThemeUtils.createThemedContext(this, themeId);
                primaryColor = ThemeUtils.getIconColor(context);
            }
        } else {
            primaryColor = color;
        }
        // accentTint starts equal to primaryColor and is replaced by the theme's inactive variant
        // of it when the theme resolves.
        accentTint = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (themeId != 0) {
            Context context = ThemeUtils.createThemedContext(this, themeId);
            accentTint = ThemeUtils.getInactiveColor(context, primaryColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView image2 = (ImageView) findViewById(R.id.indicator_repeat);
        if (image2 != null) {
            image2.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

    /**
     * Hands the row's item to SetRingtoneService with the playlist folder and ringtone type.
     * Before that it checks for mounted external storage, a playlist, a valid row, an item that is
     * not a live stream and, for TYPE_RINGTONE, a phone radio. Each failed check shows a long
     * toast and stops.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                        getString(R.string.unable_to_set_live_stream,
                                                getRingtoneTypeLabel(type)),
                                        Toast.LENGTH_LONG)
                                .show();
                        return;
                    } else if (
                            (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG)
                                .show();
                        return;
                    } else {
                        // The service does the work, and its outcome returns as a RINGTONE_SET or
                        // ERROR broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev413647.app964188.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra("com.mivorio.dev413647.app964188.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev413647.app964188.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                        return;
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                return;
            }
            // Reached when the index is invalid or the row holds no item, since both leave
            // audioItem null.
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                    .show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and caches it. Unlike titleView and seekBar, this cache is not
     * cleared in onStop.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Plays row trackIndex: makes it the playlist's current index, hands the playlist to the
     * service with start position 0 and auto-start off, and sends the play action with
     * TRACK_INDEX. Nothing is sent when the adapter has no item at that row or the service has not
     * connected yet, and no call is queued for later.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev413647.app964188.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                titleView = null;

                // If the binding was released while audioService kept its reference, binding again
                // with the same intent lets onServiceConnected refresh the UI. Otherwise the UI is
                // refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Uses the same lazy lookup as setTotalTime. This cached view is also what titleBlinker hides
     * and shows while playback is paused.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Produces "audio_event" from the lowercased type name.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to the label used in toasts. Any other type throws
     * IllegalArgumentException, so callers pass only the three constants setAsRingtone uses.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int nameRes;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return (getString(nameRes));
    }

    /**
     * The list shown in the rows. It is replaced by the manager's list on load or expand, and in
     * onServiceConnected it is swapped for the service's own instance when both describe the same
     * playlist, so that the two share one object.
     */
    private Playlist playlist;
    /**
     * Set when the resource arrays describe an expandable playlist. The list then comes from the
     * playlist manager service instead of being built in onCreate, and it is saved in onStop and
     * reloaded in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * When set, row 0 starts once the service connects or the list is refreshed. autoPlayTrack is
     * checked first.
     */
    private boolean autoPlayPending;
    /**
     * Row index to start, or -1 for none.
     */
    private int autoPlayTrack = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean pausedForRetain;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Records a request to expand the refresh item that was made before the menu existed.
     * onCreateOptionsMenu applies it once refreshMenuItem is found, and the bundle carries it
     * across recreation.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Decides whether the options menu keeps the refresh item. It is true for expandable
     * playlists.
     */
    private boolean needRefresh;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Set when the info dialog is about to show and cleared by its OK button or by a cancel.
     * onPrepareDialog fills the views only while it is set, and onCreate reads it to choose a load
     * age of 0.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Section texts for the info dialog. A null or empty value hides that section's heading, line
     * and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Showing DIALOG_PROGRESS makes onPrepareDialog start a
     * loader for it. It is cleared when the info arrives or the load is cancelled, and it is saved
     * across recreation so that the load can start again.
     */
    AudioItem pendingItem;

    /**
     * The running info loader, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoLoader currentTask;
    /**
     * URL that isNewBadHtml compares against. It is saved in the bundle under
     * BUNDLE_LAST_BAD_HTML.
     */
    volatile String badHtml;

    private TextView titleView;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is compared with
     * the no_track string to decide whether the title may be overwritten or cleared.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private boolean titleBlinkOn = false;
    /**
     * Started when playback pauses. Each run applies titleBlinkOn to the current time label and
     * then flips the flag, so successive runs alternate between visible and invisible.
     * resetTitleBlink stops it and leaves the label visible.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    private SeekBar seekBar;
    /**
     * Polls the service once per second: it copies the position to the seek bar and the current
     * time label, and posts itself again only while isPlaying is true, so the chain ends on pause
     * or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last primary swatch color, used as the controls background.
     */
    private int toolbarColor;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio524040_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    /**
     * Keys in the AudioActivity preferences file holding the enum names of the repeat and shuffle
     * modes. The loadSaved methods parse them with valueOf.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * True when the service is connected and its playlist counts as the same as this screen's
     * under isSamePlaylist. The receiver ignores every service event unless this holds.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stops the blinking and forces the time label visible, because the blinker may have stopped
     * on its invisible phase.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives the audio service broadcasts registered in onStart. Events are dropped unless the
     * service is playing this screen's playlist, so playback from another list does not change
     * these controls. A state change updates the buttons, blinking, seek bar and title, and then
     * redraws all rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingOurPlaylist()) {
                return;
            }
            if ("com.mivorio.dev413647.app964188.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.STATE");
                intent.getIntExtra("com.mivorio.dev413647.app964188.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws for a null or unknown STATE name.
                switch (AudioService.State.valueOf(state)) {
                    // Preparing already shows pause and sets the seek bar and time to zero, so the
                    // previous track's position does not linger.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Playing reloads the duration, position and title through updatePlaybackUi.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;

                    // Paused switches to the play button and starts blinking the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    // Stopped resets the time and the buttons. The title is blanked unless it
                    // already shows no_track, which then stays visible.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev413647.app964188.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev413647.app964188.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev413647.app964188.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text is blanked while the service is
                // stopped and the title shows something other than no_track, which matches the
                // Stopped case.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev413647.app964188.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev413647.app964188.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. A missing message leaves the title as it
                // was.
                String errorMessage =
                        intent.getStringExtra("com.mivorio.dev413647.app964188.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Created while the fields are set up, so it posts to the thread that builds the activity.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Display rotation read in onCreate, and -1 until then.
     */
    private int rotation = -1;
    /**
     * serviceBinding is set when bindService is called, and serviceBound once the connection
     * arrives. onStart checks both to avoid a second bind, and onStop unbinds if either is set.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private AudioService audioService;
    /**
     * On connect, takes the service from the binder, refreshes the UI, and restarts the blinking
     * if this playlist is paused. An empty service list receives this playlist. A list that
     * isSamePlaylist matches replaces this screen's playlist with the service's instance, so both
     * share position and order. A pending auto-play request then starts.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((AudioServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingOurPlaylist() &&
                    audioService.getState() == AudioService.State.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // The service holds nothing yet, so it receives this playlist without being told
                // to start.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else {
                    // A service list that is not the same playlist is left alone, so another
                    // screen's playback keeps going.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // autoPlayTrack takes precedence over autoPlayPending. Both are cleared, so the
                // request plays once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are refreshed even without a playlist, since getShuffleMode and
            // getRepeatMode fall back to the preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };


    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * On connect, names the current cache file for the cache service, passes this screen's own
     * cache file name to mergeAndDeleteLater, and starts a sync so that the rows reflect the cache
     * state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The sync that follows needs cacheService set, and CacheSyncTask skips its work while
            // it is null.
            cacheService = (AudioCacheService) ((AudioServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteLater("Audio524040_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // loadTask is dropped together with the connection.
            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * The running cache sync, cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheApi loadTask;

    /**
     * Pending sound request: the code is one of the REQUEST_STORAGE_PERMISSION constants and the
     * argument is the row index. A value of -1 in both means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestArg = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Gates for the context menu and options menu entries. Each one is checked again when its
     * entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int accentTint = -536870913;
    /**
     * -1 until onCreate resolves it. It names the app in the fallback share text.
     */
    int appNameResId = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return (parentChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions are ignored, because playTrack has no row for them.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action and its item id is the
     * row position, which onContextItemSelected reads back. An invalid row gets no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // The cache entries appear only for downloadable items that are not live streams.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                menu.add(MENU_GROUP_CACHE_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_GROUP_CACHE_DOWNLOAD_ONLY, position, Menu.NONE, R.string.audio_context_menu_download);
                menu.add(MENU_GROUP_CACHE_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                menu.add(MENU_GROUP_CACHE_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
                menu.add(MENU_GROUP_CACHE_PLAY_POSITION, position, Menu.NONE, R.string.audio_context_menu_play_from_beginning);
                menu.add(MENU_GROUP_CACHE_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(MENU_GROUP_CACHE_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                menu.add(MENU_GROUP_CACHE_CLEAR_PLAY, position, Menu.NONE, R.string.audio_context_menu_reset_progress);
                menu.add(MENU_GROUP_CACHE_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Only the write-settings round trip is handled here. If the user granted access, the stored
     * code and row continue into the storage permission step; otherwise the request is dropped.
     * Every result is also passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestArg != -1) {
                    requestPermissionAndSet(permissionRequestCode, permissionRequestArg);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play sends the playlist and its current index to the
     * service. Previous and next go through the service only while it plays this playlist;
     * otherwise they move the local current index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev413647.app964188.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev413647.app964188.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
                break;

            case R.id.next:
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
                break;

            // Shuffle toggles between SEQUENTIAL and SHUFFLE.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Dispatches on the group id, with the row taken from the item id that onCreateItemContextMenu
     * set. An item id of -1 or an unknown group goes to the superclass. Each entry checks its
     * enable flag again, because the menu was built earlier.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = false;
        // The item id is the row position, not a menu resource id.
        int position = item.getItemId();
        if (position != -1) {
            processed = true;
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Without write-settings access, the settings screen round trip runs first
                        // and ends in requestPermissionAndSet.
                        if (canWriteSettings()) {
                            requestPermissionAndSet(REQUEST_STORAGE_PERMISSION_FOR_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_FOR_RINGTONE, position);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionAndSet(REQUEST_STORAGE_PERMISSION_FOR_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_FOR_ALARM, position);
                        }
                    }
                    break;

                case MENU_GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionAndSet(REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION, position);
                        }
                    }
                    break;

                // Showing the progress dialog triggers onPrepareDialog, which starts a loader for
                // pendingItem.
                case MENU_GROUP_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                // Shares the row's listening text, or the app name when listeningText returns
                // empty.
                case MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = listeningText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameResId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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

                // Download and then play: builds an immutable PendingIntent for the PLAY action
                // carrying the row, the playlist id, the manager prefix, an optional title and a
                // second PendingIntent that reloads the saved playlist, and hands it to the cache
                // service. If the cache service is not bound, the DOWNLOAD action is started as a
                // service with AUTOPLAY true and the same PendingIntent.
                case MENU_GROUP_CACHE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            // Separate request codes from IdGenerator keep the two PendingIntents
                            // apart from each other and from older ones. PendingIntents whose
                            // intents match and whose request codes are equal are reused, and
                            // their extras do not count in that match.
                            int intentId = IdGenerator.next();
                            Playlist itemPlaylist = playlist;
                            String title = audioItem.title;
                            Intent audioIntent = new Intent("com.mivorio.dev413647.app964188.audio.action.PLAY",
                                    null, this,
                                    AudioService.class);
                            audioIntent.putExtra("com.mivorio.dev413647.app964188.extra.TRACK_INDEX", position);
                            audioIntent.putExtra("com.mivorio.dev413647.app964188.extra.PLAYER_TYPE", 0);
                            if (itemPlaylist != null) {
                                audioIntent.putExtra("com.mivorio.dev413647.app964188.extra.PLAYLIST_ID",
                                        itemPlaylist.id);
                            }
                            audioIntent.putExtra("com.mivorio.dev413647.app964188.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio524040_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                audioIntent.putExtra("com.mivorio.dev413647.app964188.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio524040_PlaylistManager.createLoadIntent(this,
                                    "Audio524040_playlist.json");
                            audioIntent.putExtra("com.mivorio.dev413647.app964188.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            // FLAG_IMMUTABLE means whoever fires the intent cannot change its
                            // contents.
                            PendingIntent pendingIntent = PendingIntent.getService(this, intentId,
                                    audioIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (pendingIntent != null) {
                                // The bound service is called directly, and otherwise the service
                                // is started with an intent.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri,
                                            false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev413647.app964188.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev413647.app964188.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.mivorio.dev413647.app964188.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev413647.app964188.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    break;

                // Download without playback. The fallback intent sends AUTOPLAY false.
                case MENU_GROUP_CACHE_DOWNLOAD_ONLY:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev413647.app964188.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev413647.app964188.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.mivorio.dev413647.app964188.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service, and without it nothing happens.
                case MENU_GROUP_CACHE_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Deletes the cached file through the bound service, or through a DELETE start
                // intent when it is not bound.
                case MENU_GROUP_CACHE_DELETE:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev413647.app964188.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev413647.app964188.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Stop and pause act only when the row is the current item of the playlist that
                // the service holds, so another row's menu cannot stop playback.
                case MENU_GROUP_CACHE_STOP:
                    if (audioService != null && playlist != null) {
                        boolean processIt = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (processIt) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case MENU_GROUP_CACHE_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean processIt = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (processIt) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Resets the saved progress for the row. For the row now playing, the service
                // seeks to 0 and the cache progress is zeroed. For any other row only the cache
                // progress is zeroed, and the rows redraw only if the cache service was there to
                // do it.
                case MENU_GROUP_CACHE_CLEAR_PLAY:
                    if (audioService != null && playlist != null) {
                        boolean playingListItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (playingListItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);

                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                        } else {
                            // playingListItem is reused here to mean that a redraw is needed.
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                                playingListItem = true;
                            } else {
                                playingListItem = false;
                            }
                        }

                        if (playingListItem) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Both play entries go through playTrack, which starts from position 0.
                case MENU_GROUP_CACHE_PLAY:
                case MENU_GROUP_CACHE_PLAY_POSITION:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                default:
                    processed = super.onContextItemSelected(item);
                    break;
            }
        } else {
            processed = super.onContextItemSelected(item);
        }
        return (processed);
    }

    /**
     * Sets up the controls, the list and any restored state, then chooses where the playlist comes
     * from. When the manager service is idle, an expandable playlist is loaded from its saved file
     * and arrives by broadcast; otherwise the list is built from the resource arrays and shown at
     * once. When the manager is busy, nothing new is started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio524040_activity_title);

        // The controls come from a ViewStub inflated here, so the button lookups below must come
        // after it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps whatever ID its own layout gives it
            // instead of taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton control = (ImageButton) findViewById(R.id.prev);
        if (control != null) {
            control.setOnClickListener(this);
        }
        control = (ImageButton) findViewById(R.id.next);
        if (control != null) {
            control.setOnClickListener(this);
        }
        control = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (control != null) {
            control.setOnClickListener(this);
        }
        control = (ImageButton) findViewById(R.id.indicator_repeat);
        if (control != null) {
            control.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that content changes do not alter the view's own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // true when a track info dialog was showing or being prepared before recreation
        boolean restoringTrackInfo = false;
        // Restores the info dialog texts and menu flags written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            restoringTrackInfo = showingTrackInfo;
            badHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            // Putting the saved title back keeps it visible before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested. A requested track is played once the service
            // connects or the list is refreshed, and then reset to -1. A recreated screen keeps
            // -1, so the request is not played again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of row 0 starts off whether or not state was restored.
        autoPlayPending = false;

        // Starting a load while the manager is still busy would overlap with its work, so the busy
        // case below only resumes the UI state.
        if (!Audio524040_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio524040_track_types,
                    R.array.Audio524040_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A max age of 0 is sent while a track-info dialog is being restored. Otherwise
                // one day is sent.
                long maxAgeMilliSecs = showingTrackInfo || restoringTrackInfo ?
                        0 :
                        DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(maxAgeMilliSecs);
            } else {
                // Not expandable: the list is built from the resource arrays and the asset folder,
                // with shuffle and repeat taken from the preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio524040/playlist_4";
                builder = builder.withResources(this,
                        R.array.Audio524040_track_files,
                        R.array.Audio524040_track_titles,
                        R.array.Audio524040_track_descriptions,
                        R.array.Audio524040_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The class name is the id, the same one expandPlaylist gives its playlist.
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio524040_track_types,
                        R.array.Audio524040_track_files);
                needRefresh = playlistExpandable;
            }
            // Only an expand shows the refresh progress, and a plain load does not.
            if (Audio524040_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);
        // rotation is read once here.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    /**
     * Creates the managed dialogs. The info dialog keeps its inflated view in trackInfoView for
     * onPrepareDialog, and both OK and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }

            // The progress dialog is indeterminate because the loaders report no progress.
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running loader, drops pendingItem and removes the dialog,
                // so the next request creates a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is either pinned to the toolbar with an icon or removed. The refresh item is
     * kept only when needRefresh is set, and it is remembered in refreshMenuItem.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // shareActionEnabled governs the toolbar share action, while shareMenuEnabled governs the
        // row menu.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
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
        // A progress request made before the menu existed is applied now that the item is found.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);
    }

    /**
     * Cancels a running info loader so that it does not report to this instance, and drops the
     * service reference. The bindings and receivers are already released in onStop.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the toolbar items. share, refresh, goto_current_track, stop and the repeat items
     * with a playlist count as handled; everything else also goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.share:
                String text = "";
                // With a prepared track in the service, the share text uses the now-playing text,
                // followed by the location for remote items. Otherwise the local current item goes
                // through listeningText.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // no_track is a placeholder message rather than a track, so it is not shared.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        String station = audioItem.uri;
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += station;
                    }
                } else {
                    // -1 means the playlist has no current item.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = listeningText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                processed = true;
                break;
            // Saves the scroll position first and then expands again. The result arrives as
            // PLAYLIST_EXPANDED.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            // This screen offers no jump to the current row, and the item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                processed = true;
                break;

            // The shuffle items leave processed false, so the superclass sees them too.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items count as handled only when a playlist exists. Otherwise they pass
            // to the superclass unchanged.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent2);
                }
                processed = true;
                break;

            default:
        }

        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    /**
     * Saves the scroll position and playback position on each pause, so restoreListScroll can
     * return to them.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        pausedForRetain = false;
    }

    /**
     * Runs before each showing of a managed dialog. For track info, each section is shown or
     * hidden together with its heading and divider depending on whether its text is empty. For
     * progress, a loader for pendingItem is started: stream info for live streams unless the URL
     * equals badHtml, an asset descriptor for assets, and HTML metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty title shows the track_has_no_title text instead.
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle
                                :
                                getString(R.string.track_has_no_title));
                    }

                    // Artist, album, year, shoutcast and description follow the same pattern, each
                    // with its own heading, line and text views.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scroll =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The scroll is posted so that it runs after the new description
                                // text has been laid out.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // A local copy keeps the item for the callbacks below even if the field is cleared
            // meanwhile.
            final AudioItem pending = pendingItem;
            if (pending != null) {
                if (pending.type.isLiveStream()) {
                    String streamingMetaDataUrl = pending.uri;
                    if (isNewBadHtml(streamingMetaDataUrl)) {
                        pendingItem = pending;
                        AudioInfoLoader.AudioInfoListener callback = new Audio524040AudioInfoListener(this, pending);
                        StreamInfoLoader loader = new StreamInfoLoader(callback);
                        currentTask = loader;
                        loader.execute(new String[]{streamingMetaDataUrl});
                    } else {
                        // The URL matches badHtml, so no fetch starts, and
                        // Audio524040ShowInfoRunnable is posted with the item.
                        handler.post(new Audio524040ShowInfoRunnable(this, pending));
                    }
                } else {
                    // Non-stream items get both a track callback and an info listener for their
                    // loader.
                    pendingItem = pending;
                    TrackInfoCallback callback = new Audio524040TrackInfoCallback(this, pending);
                    AudioInfoLoader.AudioInfoListener listener = new Audio524040AudioInfoListener(this, pending);
                    if (pending.isAsset()) {
                        AssetInfoLoader loader = new AssetInfoLoader(listener, callback);
                        currentTask = loader;
                        try {
                            String fileName = pending.uri;
                            // Assets live under playlist.folder, so the folder is prefixed when
                            // set. For example, folder Audio524040/playlist_4 with uri a.mp3 opens
                            // Audio524040/playlist_4/a.mp3.
                            String path = playlist.folder;
                            if (path != null && !"".equals(path)) {
                                fileName = path + "/" +
                                        fileName;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            loader.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);

                                        String separator = System.getProperty("line.separator");
                                        trackInfoShoutcast = "";
                                        trackInfoTitle = pending.title +
                                                separator + separator + getString(R.string.could_not_get_track_information);
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items are fetched by URI through HtmlMetadataTask.
                        HtmlMetadataTask loader = new HtmlMetadataTask(listener, callback);
                        currentTask = loader;
                        loader.execute(new String[]{pending.uri});
                    }
                }
            } else {
                // With no pending item, for instance after recreation once the info was gathered,
                // the progress dialog is swapped straight for the info dialog.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the current modes before each display of the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle_mode_on entry.
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off
                        :
                        R.id.shuffle_mode_on;
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes the storage permission step. On a grant, the sound is set for the row held in
     * permissionRequestArg, with the type that matches the request code. A denial or an empty
     * result, as from an interrupted request, does nothing. The pending code and row are cleared
     * in every case.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION_FOR_RINGTONE:
                // Only the first result is read, since a single permission was requested.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_STORAGE_PERMISSION_FOR_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestArg = -1;
    }

    /**
     * On return from the background with an expandable playlist, the playlist is expanded again if
     * the manager reports EXPANDED, or the saved file up to one day old is reloaded if it reports
     * SAVED. Other states change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio524040_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliSecs = DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(maxAgeMilliSecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks this instance as being retained for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        pausedForRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the info dialog state and the list flags for onCreate. The dialog's scroll offset is
     * read from the live view only while the dialog shows; otherwise the key is not written and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(BUNDLE_LAST_BAD_HTML, badHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        // Reading the live scroll view also updates the field, so any later use sees the same
        // offset.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(BUNDLE_NEED_REFRESH, needRefresh);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Binds both services and registers the three local receivers, each step guarded so that a
     * repeated start does not bind or register twice, then refreshes the UI. The player type is
     * read from the preferences on each start.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding also blocks a second bind while the first connection has not arrived yet.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev413647.app964188.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev413647.app964188.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed. Binding does not deliver the START
            // action to onStartCommand.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service has no separate binding-in-progress flag, so only cacheBound guards
        // it.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev413647.app964188.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and clears the field again.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app964188.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev413647.app964188.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev413647.app964188.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev413647.app964188.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev413647.app964188.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app964188.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev413647.app964188.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev413647.app964188.Audio524040.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev413647.app964188.Audio524040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev413647.app964188.Audio524040.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev413647.app964188.Audio524040.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev413647.app964188.Audio524040.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Releases what onStart took: it saves an expandable playlist unless the manager is busy,
     * cancels the cache sync, unbinds both services and unregisters the receivers. The cached seek
     * bar and title views are dropped, and the refresh progress is collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is saving or expanding, so that two writes of the
        // playlist file do not overlap.
        if (playlistExpandable) {
            if (!Audio524040_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are checked so that a bind still in progress is also undone.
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
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views makes the next use look them up again after restart.
        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * A primary of -1 leaves the controls background alone. The accent always goes to
     * applyToolbarColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accent);
    }

    /**
     * Background pass over the playlist that brings each row's cache record in line with the files
     * on disk and with the service's playback state, then redraws the rows if anything changed. It
     * reads the activity's fields on the worker thread, so activity must be set before execute, as
     * startCacheSync does.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Object... params) {
            String url;
            CacheItem cache;
            CacheItem.Status status;
            boolean updated = false;
            // Without a playlist or a bound cache service, nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.cacheService != null) {
                // Files are checked only when isCacheUsable is true. Otherwise exists is false
                // below, and each downloaded flag is cleared.
                boolean networkOk = NetworkChecker.isCacheUsable();
                boolean wifiOk = NetworkChecker.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Whether the service holds this list decides whether any row can count as
                    // current.
                    boolean serviceHasThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = serviceHasThisList ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            url = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            if (activity.cacheService.isAvailable(url)) {
                                cache = activity.cacheService.getCacheItem(url);
                                // A record flagged as downloaded whose file is gone loses the
                                // flag. A record with status DOWNLOADED but no flag gets the flag
                                // if the file exists, and otherwise its status goes back to NONE.
                                // Both changes mark the pass as updated.
                                if (cache.downloaded) {
                                    boolean exists = networkOk &&
                                            activity.cachedFileExists(cache.fileName);
                                    if (!exists) {
                                        activity.cacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cache.status == CacheItem.Status.DOWNLOADED) {
                                    boolean exists = networkOk &&
                                            activity.cachedFileExists(cache.fileName);
                                    if (exists) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                    updated = true;
                                }
                                status = cache.status;
                                // Queued downloads start when isDownloadAllowed is true and the
                                // item is downloadable and not a live stream.
                                if (wifiOk && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    if (!serviceHasThisList || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current row's record then mirrors the service: STREAMING or
                            // PLAYING while playing, and PAUSED while paused.
                            if (serviceHasThisList) {
                                if (isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setItemStatus(url, CacheItem.Status.STREAMING);
                                        } else {
                                            activity.cacheService.setItemStatus(url, CacheItem.Status.PLAYING);
                                        }
                                        updated = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            url = audioItem.uri;
                            if (activity.cacheService.isAvailable(url)) {
                                cache = activity.cacheService.getCacheItem(url);
                                if (cache.downloaded) {
                                    boolean exists = networkOk &&
                                            activity.cachedFileExists(cache.fileName);
                                    if (!exists) {
                                        activity.cacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cache.status == CacheItem.Status.DOWNLOADED) {
                                    boolean exists = networkOk &&
                                            activity.cachedFileExists(cache.fileName);
                                    if (exists) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return (updated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean update) {
            // A cancelled task or a pass with no changes skips the redraw.
            if (!isCancelled() && update && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Set by startCacheSync before execute.
         */
        Audio524040 activity;
    }

    /**
     * Looks for fileName in the cache service's directory. The result is false without a bound
     * service or for a null or empty name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Brings the rows' cache records up to date. It acts once both the list and the cache service
     * are there, so it runs when either arrives.
     */
    private void startCacheSync() {
        // A new task is created on each call because an AsyncTask can be executed only once.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Binds the playlist to the adapter, creating the adapter on first use, restores the scroll
     * position and starts a cache sync. With both a playlist and a service, a requested row, or
     * row 0 when auto-play is pending, starts only if the service is stopped or is paused on
     * another list, so current playback is not interrupted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;

        }
        // The adapter receives this activity as its context, its click listener and its context
        // menu listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio524040));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll is restored after the adapter has the data, so the saved index refers to
        // loaded rows.
        restoreListScroll();
        startCacheSync();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceHasThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                // For example, a service paused on this same list keeps its paused track instead
                // of jumping to the requested row.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !serviceHasThisList)) {
                    playTrack(autoPlayTrack);
                }
                // The requested row is cleared even when it could not play, so it is tried at most
                // once.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean serviceHasThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !serviceHasThisList)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Holds the shuffle and repeat modes. It is separate from getPreferences, which holds the list
     * scroll state.
     */
    private SharedPreferences getPrefs() {
        return (getSharedPreferences("com.mivorio.dev413647.app964188.AudioActivity", MODE_PRIVATE));
    }

    /**
     * The saved preference, with OFF as its default, is returned whenever the preferences object
     * exists. The playlist and service values are reached only when loadSavedRepeatMode returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return (mode);
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return (mode);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return (mode);
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return (mode);
    }

    /**
     * Scrolls to the row index that saveListState wrote to this activity's own preferences,
     * defaulting to row 0.
     */
    private void restoreListScroll() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the player state name and current index when a
     * playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // When no row is fully visible, for example with an empty list, 0 is stored.
            // restoreListScroll reads the same key back with 0 as the default.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // playerState is the service state copied in by syncServicePlaylist.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before API 23 writing settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return (result);
    }

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;
    /**
     * These codes serve as the permission request codes and as the values kept in
     * permissionRequestCode. They must stay distinct from each other, since the switches tell the
     * ringtone types apart by them.
     */
    private static final int REQUEST_STORAGE_PERMISSION_FOR_RINGTONE = 1;
    private static final int REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_PERMISSION_FOR_ALARM = 3;
    /**
     * Request code for the write-settings screen started with startActivityForResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Context menu group ids that onContextItemSelected switches on. They must stay distinct so
     * the groups do not collide.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 11;
    private static final int MENU_GROUP_CACHE_DOWNLOAD_ONLY = 12;
    private static final int MENU_GROUP_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_CACHE_PLAY = 14;
    private static final int MENU_GROUP_CACHE_PLAY_POSITION = 15;
    private static final int MENU_GROUP_CACHE_PAUSE = 16;
    private static final int MENU_GROUP_CACHE_STOP = 17;
    private static final int MENU_GROUP_CACHE_CLEAR_PLAY = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;
    /**
     * Keys in the bundle written by onSaveInstanceState and read in onCreate.
     */
    private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static boolean defaultEnabled = true;
    /**
     * One checker shared by all instances. isParentReachable asks it about the material parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev413647.app964188.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev413647.app964188.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED adopt the manager's current playlist,
     * apply the preference modes to it, sync it to the service, show it and refresh the
     * indicators. NOT_LOADED falls back to expanding, and an ERROR with status ERROR_EXPANDING
     * collapses the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String statusName;
            if ("com.mivorio.dev413647.app964188.Audio524040.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The match is computed before playlist is replaced, since it compares against the
                // old list. A service with no list counts as matching.
                boolean serviceListMatches = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager exchanges playlists through its static current playlist, not through
                // the broadcast extras.
                Playlist keepList = Audio524040_PlaylistManager.getCurrentPlaylist();
                if (keepList != null) {
                    playlist = keepList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is saved back through the manager, which keeps the
                    // file in step with the applied modes.
                    savePlaylist();

                    if (serviceListMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingOurPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev413647.app964188.Audio524040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no saved file to load, the list is built by expanding from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev413647.app964188.Audio524040.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean serviceListMatches = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist keepList = Audio524040_PlaylistManager.getCurrentPlaylist();
                if (keepList != null) {
                    playlist = keepList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceListMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The progress is collapsed even if the manager had no playlist to hand over.
                hideRefreshItem();
            } else if ("com.mivorio.dev413647.app964188.Audio524040.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev413647.app964188.Audio524040.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // valueOf throws for a STATUS string that is not a PlaylistStatus name.
                statusName = intent.getStringExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.STATUS");
                PlaylistStatus playlistStatus = null;
                if (statusName != null) {
                    playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping its current track
    // when the service is already playing an equivalent playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.initialize();
                // When the service already holds the object this screen had, the index search is
                // skipped and only the player state is copied.
                if (!audioServicePlaylist.isSameInstance(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item at that index equals the
                    // service's current item. Otherwise the current item is searched for in the
                    // new list, first by item and then by URI. For example, with the service
                    // playing x.mp3 at index 3 and x.mp3 at index 5 in the new list, the new
                    // list's current index becomes 5.
                    int keepTrackIndex = audioServicePlaylist.getCurrentIndex();
                    if (keepTrackIndex == -1 ||
                            !AudioItem.areSame(audioServicePlaylist.getItem(keepTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem target = audioService.getCurrentItem();
                        if (target != null) {
                            keepTrackIndex = newPlaylist.indexOf(target);
                            if (keepTrackIndex == -1) {
                                keepTrackIndex = newPlaylist.indexOfUri(target.uri);
                            }
                        } else {
                            keepTrackIndex = -1;
                        }
                    }
                    // An index of -1 leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(keepTrackIndex)) {
                        newPlaylist.setCurrentIndex(keepTrackIndex);
                    }
                }
                // The state is copied so that saveListState records the service's state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached unless the service holds a different playlist. A service with no list simply
            // receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Sets the manager's current playlist to one built with the folder, modes and id but no
     * resource arrays, then asks the manager service to expand it from the arrays and save the
     * result to the playlist file. The finished list is read back in the PLAYLIST_EXPANDED handler
     * through getCurrentPlaylist.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev413647.app964188.Audio524040.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio524040_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio524040/playlist_4";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The playlist has to be set before startService, since the manager service reads it from
        // there.
        Audio524040_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio524040_track_files);
        intent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio524040_track_titles);
        intent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio524040_track_descriptions);
        intent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio524040_track_types);
        intent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.FILENAME",
                "Audio524040_playlist.json");
        // Saving after the expand lets a later start load the file instead of expanding again.
        intent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Expands the refresh item's action view. If the menu has not been built yet, the request is
     * stored in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view and drops any deferred request.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. While it plays this
     * playlist, a prepared track sets the maximum, position and total time, starts the
     * once-per-second updater if playing, and wires user seeks to the service. Otherwise
     * everything resets to 0:00 and no_track. Nothing happens when the seek bar view is missing.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up again on each call, since onStop drops it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The title is filled from the service only when nothing is shown yet or it
                    // shows no_track, so that an error message or another status stays.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalMillisecs = audioService.getDuration();
                    String totalTimeText = "0:00";
                    if (totalMillisecs != -1) {
                        totalTimeText = TimeFormat.format(totalMillisecs);
                    }
                    setTotalTime(totalTimeText);
                    // Starts the progressUpdater chain, which stops once the service is no longer
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags seek, which keeps the seek bar's own setProgress calls
                        // from feeding back into seekTo.
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Another list or no service: the seek bar is disabled and the controls show the
                // idle state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Keeps the text in statusText even when no view exists, so it is saved and compared later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Hands the playlist to the manager through its static current playlist and asks the manager
     * service to write it to the same file that loads read.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev413647.app964188.Audio524040.PlaylistManager.action.SAVE",
                null, this,
                Audio524040_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.FILENAME",
                "Audio524040_playlist.json");
        // The playlist must be set before startService, since the service reads it from there.
        Audio524040_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A missing TelephonyManager counts as available. Only PHONE_TYPE_NONE, meaning no voice
     * radio, turns ringtones off.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Read-only media counts as not mounted, since MEDIA_MOUNTED is reported only for readable and
     * writable storage.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Clears the loader and the pending item without cancelling the task or closing the progress
     * dialog.
     */
    void cancelTrackInfoRequest() {
        currentTask = null;
        pendingItem = null;
    }

    /**
     * Resets the scroll offset so the next info dialog opens at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    void updateTrackInfoDialog() {
        // onPrepareDialog fills the dialog's views from the trackInfo fields.
    }
}
