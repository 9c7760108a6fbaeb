/*
 * Runs an audio list screen: it shows a fixed set of tracks and drives a bound playback service
 * and a bound cache service, and it listens for local broadcasts from both services and from a
 * playlist manager service. On creation the playlist is either built straight from resource arrays
 * or requested from the manager service. The manager then loads a saved JSON file or expands the
 * arrays, and PlaylistManagerReceiver swaps the result in and hands it to the player. onStart
 * binds both services and registers three receivers, and onStop saves, cancels the cache sync
 * task, unbinds and unregisters, so the two methods must stay paired. Shuffle and repeat modes
 * live in shared preferences and are reapplied to both the activity's playlist and the service's
 * playlist. Context menu groups route to ringtone setting (through write-settings and storage
 * permission steps), sharing, track info dialogs and cache actions.
 */
package net.mivorio.dev710560.app826327;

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
import android.content.SharedPreferences.Editor;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff.Mode;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build.VERSION;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.Adapter;
import android.telephony.TelephonyManager;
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
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import net.mivorio.dev710560.app826327.AudioService.PlaybackState;
import net.mivorio.dev710560.app826327.Playlist.AdvanceReason;
import net.mivorio.dev710560.app826327.Playlist.PlaylistSource;
import net.mivorio.dev710560.app826327.Playlist.RepeatMode;
import net.mivorio.dev710560.app826327.Playlist.ShuffleMode;

/**
 * The screen controller: it is its own click, row-click and row-context-menu listener, so the
 * buttons, the adapter rows and the menus all report back into this one object.
 */
public class Audio357517 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last toolbar swatch colour passed to onToolbarSwatchReady; it is kept only when it is not -1
     * and is painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Text last handed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText" and compared with the no_track string to decide whether broadcasts may
     * overwrite or blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private Audio357517.AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private Audio357517.SetRingtoneReceiver setRingtoneReceiver;
    private Audio357517.PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private Audio357517.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it and
     * onPrepareDialog restores it, but only when a description row is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the rows of dialog 2. populateTrackInfo fills them,
     * onPrepareDialog shows or hides each row by emptiness, and they survive recreation through
     * the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched while dialog 3 is up. A non-null value is saved as
     * "GettingTrackInfo", and onCreate then loads the playlist with a zero max age.
     */
    AudioItem pendingItem;
    /**
     * Background lookup started by onPrepareDialog for dialog 3. It is cancelled when that dialog
     * is cancelled or the activity is destroyed, and cleared when showTrackInfo runs.
     */
    MetadataTask metadataTask;
    /**
     * A URI that differsFromLastBad compares against; a live stream whose URI equals it skips the
     * shoutcast lookup and shows empty stream info. It is volatile so a write from another thread
     * is seen here, and it is kept across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the manager
     * service. It decides between loading through the manager and building in place, and whether
     * onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are ready. Each place that
     * consumes it resets it to false, so playback starts at most once.
     */
    private boolean pendingPlayFirst;
    /**
     * Set when the framework retains state for a configuration change and cleared again in
     * onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu shows the spinner later and clears the flag.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item. It is true only for expandable playlists
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. Both the OK button and cancel clear
     * it, and a restored true value makes onCreate reload the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheHelper cacheUpdater;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index passed to ResourceUtils.getAppName when share text falls back to the app name; -1 is
     * passed as it stands.
     */
    int shareTextIndex = -1;
    /**
     * This field and permissionTrackIndex carry a pending ringtone request (codes 1, 2 or 3) and
     * its row across the rationale dialog, the system settings screen and the permission callback.
     * -1 in either means nothing is pending, and every exit path resets both.
     */
    private int permissionRequest = -1;
    private int permissionTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;
    private Toast toast;
    /**
     * Both colours start at the same value and are replaced by applyToolbarTheme. accentColor
     * paints the main controls and tintColor paints the inactive shuffle and repeat indicators.
     */
    private int accentColor;
    private int tintColor;
    /**
     * serviceBound is set when the player connection completes. serviceStartRequested is set as
     * soon as a bind is issued, so onStart and playTrack do not bind a second time while a bind is
     * still pending; onStop clears both.
     */
    private boolean serviceBound;
    private boolean serviceStartRequested;
    /**
     * These flags gate the ringtone, notification and alarm context entries and their handlers.
     * The shown code assigns them only in the constructor.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuVisible;
    /**
     * Visibility that the blink runnable applies next; it flips on every tick.
     */
    private boolean blinkVisible;
    private final Handler handler;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It is consumed once by
     * onServiceConnected or refreshPlaylistView, whichever first finds both a playlist and a
     * service.
     */
    private int autoPlayTrack;
    /**
     * Callbacks for binding the playback service. Connecting reconciles playlists and starts any
     * pending autoplay; disconnecting only clears serviceBound.
     */
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Drives the paused-state blinking of the elapsed time label through the runnable passed in.
     */
    private BlinkController blinker;
    /**
     * Self-rescheduling one-second poll that moves the seek bar while the service is playing.
     */
    private Runnable progressUpdater;

    /**
     * Sets defaults and builds the service connections and runnables, which capture this instance.
     */
    public Audio357517() {
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Placeholder colours; onCreate calls applyToolbarTheme(-1), which replaces both before
        // the controls are coloured.
        this.accentColor = -536870913;
        this.tintColor = -536870913;
        this.serviceBound = false;
        this.serviceStartRequested = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareMenuVisible = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        this.playerConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder exposes the service through serviceRef, and get() may return null, so
                // every later use checks audioService first.
                Audio357517.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
                Audio357517.this.serviceBound = true;
                Audio357517.this.refreshPlaybackUi();
                // A service that was paused on this same playlist before the bind gets the
                // blinking time label back.
                if(Audio357517.this.audioService != null && Audio357517.this.isCurrentPlaylistPlaying() && Audio357517.this.audioService.getPlaybackState() == PlaybackState.Paused && Audio357517.this.blinker != null) {
                    Audio357517.this.blinker.start();
                }

                // Reconciles the playlists. If the service holds a non-empty playlist that matches
                // ours, the activity adopts the service's instance, so both share one current
                // index and state. If the service has none or an empty one, it is given ours. A
                // non-empty, non-matching service playlist is left playing untouched.
                if(Audio357517.this.playlist != null && Audio357517.this.audioService != null) {
                    Playlist servicePlaylist = Audio357517.this.audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() != 0) {
                        if(Audio357517.this.playlist.matches(servicePlaylist)) {
                            Audio357517.this.playlist = servicePlaylist;
                            Audio357517.this.audioService.startIndex = 0;
                            Audio357517.this.audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)Audio357517.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // startIndex is reset and autoplay is turned off each time a playlist is
                        // handed over, so the handover itself does not start playback.
                        Audio357517.this.audioService.setPlaylist(Audio357517.this.playlist);
                        Audio357517.this.audioService.startIndex = 0;
                        Audio357517.this.audioService.setAutoPlay(false);
                    }

                    // A pending launch autoplay wins over pendingPlayFirst, and both are cleared
                    // so a later rebind (after onStop and onStart) does not restart a track.
                    if(Audio357517.this.autoPlayTrack >= 0) {
                        Audio357517.this.playTrack(Audio357517.this.autoPlayTrack);
                        Audio357517.this.autoPlayTrack = -1;
                        Audio357517.this.pendingPlayFirst = false;
                    } else if(Audio357517.this.pendingPlayFirst) {
                        Audio357517.this.playTrack(0);
                        Audio357517.this.pendingPlayFirst = false;
                    }
                }

                // Icons follow the saved preferences, not the service, so what was stored last is
                // what the user sees.
                Audio357517.this.updateShuffleIcon(Audio357517.this.getSavedShuffleMode());
                Audio357517.this.updateRepeatIcon(Audio357517.this.getSavedRepeatMode());
            }

            public final void onServiceDisconnected(ComponentName arg0) {
                Audio357517.this.serviceBound = false;
            }
        };
        // Callbacks for the cache service. On connect it selects the cache files and starts a
        // fresh CacheSyncTask bound to this activity; onStop cancels that task.
        this.cacheConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName className, IBinder service) {
                Audio357517.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                Audio357517.this.cacheBound = true;
                Audio357517.this.cacheService.setCurrentFile("audio_cache.dat");
                Audio357517.this.cacheService.preloadFile("Audio357517_cache.dat");
                // A new task object is needed on every connect, because an AsyncTask can be
                // executed only once.
                Audio357517.this.cacheSyncTask = new Audio357517.CacheSyncTask();
                Audio357517.this.cacheSyncTask.activity = Audio357517.this;
                Audio357517.this.cacheSyncTask.execute();
            }

            public final void onServiceDisconnected(ComponentName arg0) {
                Audio357517.this.cacheBound = false;
                // Only the bound flag and the helper are dropped here; a running CacheSyncTask
                // keeps its own reference to the activity.
                Audio357517.this.cacheUpdater = null;
            }
        };
        // Each tick applies blinkVisible and then inverts it: starting from false, the label goes
        // INVISIBLE, then VISIBLE on the next tick, and so on. The timing belongs to
        // BlinkController.
        this.blinker = new BlinkController(new Runnable() {
            public final void run() {
                if(Audio357517.this.currentTimeView != null) {
                    if(Audio357517.this.blinkVisible) {
                        Audio357517.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio357517.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    Audio357517.this.blinkVisible = !Audio357517.this.blinkVisible;
                }

            }
        });
        // Reads the position once per run and reposts itself after 1000 ms only while the service
        // reports isPlaying, so a pause or stop ends the loop. refreshPlaybackUi starts it again.
        this.progressUpdater = new Runnable() {
            public final void run() {
                if(Audio357517.this.audioService != null) {
                    if(Audio357517.this.seekBar != null) {
                        int position = Audio357517.this.audioService.getCurrentPosition();
                        // -1 means the service has no position; the label then shows 0:00 instead
                        // of a formatted -1.
                        if(position != -1) {
                            Audio357517.this.seekBar.setProgress(position);
                            Audio357517.this.setCurrentTime(TimeFormatter.format(position));
                        } else {
                            Audio357517.this.seekBar.setProgress(position);
                            Audio357517.this.setCurrentTime("0:00");
                        }

                        if(Audio357517.this.audioService.isPlaying()) {
                            Audio357517.this.seekBar.postDelayed(Audio357517.this.progressUpdater, 1000L);
                        }

                    }
                }
            }
        };
    }

    /**
     * Builds the share text for one item. A title followed by whichever of album, artist and year
     * are non-empty, comma-separated in parentheses: title "Song", album "A", no artist, year
     * "1999" gives "Song (A, 1999)". A remote item gets its URI appended after a space. With no
     * title only the URI is used. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem anItem) {
        String nowPlayingText = "";
        if (anItem != null) {
            String thisTitle = anItem.title;
            if (thisTitle != null && thisTitle.length() > 0) {
                String anAlbum = anItem.album;
                String anArtist = anItem.artist;
                String aNote = anItem.year;
                boolean thereIsAlbum = anAlbum != null && anAlbum.length() > 0;
                boolean thereIsArtist = anArtist != null && anArtist.length() > 0;
                boolean thereIsNote = aNote != null && aNote.length() > 0;
                // With none of the three extras, the title stands alone with no empty parentheses.
                if (thereIsAlbum || thereIsArtist || thereIsNote) {
                    nowPlayingText = thisTitle + " (";
                    if (thereIsAlbum) {
                        nowPlayingText += anAlbum;
                        if (thereIsArtist) {
                            nowPlayingText += ", " + anArtist;
                        }

                        if (thereIsNote) {
                            nowPlayingText += ", " + aNote;
                        }
                    } else {
                        if (thereIsArtist) {
                            nowPlayingText += anArtist;
                            if (thereIsNote) {
                                nowPlayingText += ", " + aNote;
                            }
                        } else if (thereIsNote) {
                            nowPlayingText += aNote;
                        }
                    }

                    nowPlayingText += ")";
                } else {
                    nowPlayingText = thisTitle;
                }

                if (anItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }

                    nowPlayingText = nowPlayingText + anItem.uri;
                }
            } else {
                // An item with an empty title falls back to its URI; if that is empty too, the
                // text stays "" and only the listening_to wrapper remains.
                thisTitle = anItem.uri;
                if (thisTitle != null && thisTitle.length() > 0) {
                    nowPlayingText = anItem.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, new Object[]{nowPlayingText});
    }

    /**
     * Second step of setting a ringtone. It stores the request and row first, because the dialog
     * listener and onRequestPermissionsResult read them later. It then checks external storage
     * write permission (0 is PERMISSION_GRANTED) and either asks for it or goes straight to
     * setRingtone.
     */
    private void handleSetPermission(int permissionRequest, int trackIndex) {
        this.permissionRequest = permissionRequest;
        this.permissionTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the platform asks for a rationale, the explanation dialog comes first; OK then
            // requests the permission with the stored request code, so onRequestPermissionsResult
            // receives 1, 2 or 3.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both buttons: -2 is BUTTON_NEGATIVE and -1 is
                        // BUTTON_POSITIVE. Any other value also drops the pending request.
                        switch(which) {
                            case -2:
                                Audio357517.this.permissionRequest = -1;
                                Audio357517.this.permissionTrackIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio357517.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio357517.this.permissionRequest);
                                return;
                            default:
                                Audio357517.this.permissionRequest = -1;
                                Audio357517.this.permissionTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio357517.this.permissionRequest = -1;
                        Audio357517.this.permissionTrackIndex = -1;
                    }
                });
            } else {
                // Uses the request code itself as the permission request code, and the callback
                // maps it back to a ringtone type.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequest);
            }
        } else {
            // Request codes map to ringtone types: 1 to 1, 2 to 2, and 3 to 4. getRingtoneTypeName
            // accepts exactly these types and throws on any other.
            switch(permissionRequest) {
                case 1:
                    this.setRingtone(trackIndex, 1);
                    break;
                case 2:
                    this.setRingtone(trackIndex, 2);
                    break;
                case 3:
                    this.setRingtone(trackIndex, 4);
            }

            // Cleared only on the granted path; the request branches above keep them until the
            // dialog or the permission callback finishes.
            this.permissionRequest = -1;
            this.permissionTrackIndex = -1;
        }

    }

    /**
     * Asks the manager service to load the saved JSON playlist. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357517.PlaylistManager.action.LOAD", null,
                this, Audio357517_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357517_playlist.json");
        // onCreate and onRestart pass one day (86,400,000 ms = 24 × 60 × 60 × 1000); onCreate
        // passes 0 while a track info dialog is being restored.
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Both buttons share positiveClickListener, so that listener must switch on the button id it
     * receives. Back or outside taps go to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, positiveClickListener).setNegativeButton(android.R.string.cancel, positiveClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Fills the track info fields from an item and optional stream statistics. Artist, album and
     * year are always reset to "", so onPrepareDialog hides those rows.
     */
    private void populateTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String shoutcast = "";
        // Compares by identity with the shared empty instance; a separate ShoutcastInfo holding
        // empty values would take the statistics branch.
        if(shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
            this.trackInfoTitle = item.title;
        } else {
            String endl = System.getProperty("line.separator");
            if(shoutcastInfo.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + endl + endl + shoutcastInfo.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            // Builds five lines joined with the platform line separator: online or offline (status
            // 0 means offline), current and unique listeners, peak, maximum and bitrate.
            shoutcast = this.getString(shoutcastInfo.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + endl + this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)}) + endl + this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(shoutcastInfo.peakListeners)}) + endl + this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(shoutcastInfo.maxListeners)}) + endl + this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(shoutcastInfo.bitrate)});
        }

        this.trackInfoShoutcast = shoutcast;
        // The empty strings are what hide these rows in onPrepareDialog.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    // Reached from classes outside this file.
    static void access$3300(Audio357517 audio, AudioItem item, ShoutcastInfo shoutcastInfo) {
        audio.showTrackInfo(item, shoutcastInfo);
    }

    /**
     * Resets the dialog scroll offset and returns the stored value, 0.
     */
    static int access$5100(Audio357517 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the pending track info item and returns the stored value, null.
     */
    static AudioItem access$5400(Audio357517 audio) {
        audio.pendingItem = null;
        return null;
    }

    /**
     * Drops the metadata task reference without cancelling it and returns null.
     */
    static MetadataTask access$5600(Audio357517 audio) {
        audio.metadataTask = null;
        return null;
    }

    /**
     * Final step of a track info lookup; it may be called from a task callback. The fields are
     * cleared at once, so onSaveInstanceState no longer treats the lookup as pending, and the
     * dialog work is posted to the handler created with the activity.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        this.metadataTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    // Removes the progress dialog before showing the result dialog; the scroll
                    // offset is reset because this is fresh content.
                    Audio357517.this.removeDialog(3);
                    Audio357517.this.populateTrackInfo(item, shoutcastInfo);
                    Audio357517.this.trackInfoScrollY = 0;
                    Audio357517.this.showingTrackInfo = true;
                    Audio357517.this.showDialog(2);
                    Audio357517.this.differsFromLastBad(item.uri);
                }
            });
        }

    }

    /**
     * Recolours the shuffle indicator. SHUFFLE changes only the tint and keeps the current
     * drawable; every other mode restores the shuffle drawable with the secondary tint.
     */
    private void updateShuffleIcon(ShuffleMode currentMode) {
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            switch(currentMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.accentColor, Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.tintColor, Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.tintColor, Mode.SRC_IN);
            }
        }

    }

    /**
     * Applies a shuffle mode to the activity's playlist, then to the service's playlist, updates
     * the icon and persists the mode under PLAYLIST_MODE. A non-empty message is shown as a toast.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            // Reshuffles on each switch to SHUFFLE, even when shuffle was already on.
            if(mode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == ShuffleMode.SHUFFLE) {
                if(this.playlist != null) {
                    // When the service shares this very playlist instance, it already has the new
                    // order, hasSameOrder is true, and it is not shuffled a second time. A
                    // different instance with a different order gets its own shuffle.
                    if(!servicePlaylist.hasSameOrder(this.playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIcon(mode);
        // commit writes synchronously, so getSavedShuffleMode, which callers use right after, sees
        // the new value.
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Recolours the repeat indicator: accent colour for ONE_TRACK (repeat-one drawable) and
     * ALL_TRACKS, secondary tint for OFF or any other value.
     */
    private void updateRepeatIcon(RepeatMode currentMode) {
        ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            switch(currentMode) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // The two-argument call replaces the filter set on the line above, so
                    // ALL_TRACKS ends up in the accent colour.
                    repeatButton.setColorFilter(this.accentColor, Mode.SRC_IN);
                    break;
                case OFF:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.tintColor, Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.accentColor, Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.tintColor, Mode.SRC_IN);
            }
        }

    }

    /**
     * Sets the repeat mode on the service and the activity's playlist, refreshes the icon, stores
     * the mode under REPEAT_MODE and shows any message. Unlike shuffle, it goes through the
     * service's setter rather than the service's playlist object.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Shows exactly one of play or pause. Pause appears only when the caller says playing and the
     * service holds a playlist matching this one, so a different playlist playing elsewhere still
     * shows play here. Both views are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean currentPlaylistPlaying = playing && this.isCurrentPlaylistPlaying();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(currentPlaylistPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(currentPlaylistPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * False for a null URI, so a missing URI never triggers a shoutcast lookup.
     */
    private boolean differsFromLastBad(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * First step when the app may not change system settings. It stores the request and row,
     * explains, and on OK opens the system write-settings screen for this package with request
     * code 50, which onActivityResult picks up.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int trackIndex) {
        this.permissionRequest = permissionRequest;
        this.permissionTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Audio357517.this.permissionRequest = -1;
                        Audio357517.this.permissionTrackIndex = -1;
                        return;
                    case -1:
                        // -1 is BUTTON_POSITIVE; the pending fields stay set so the request can
                        // continue after the settings screen returns.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev710560.app826327"));
                        Audio357517.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio357517.this.permissionRequest = -1;
                        Audio357517.this.permissionTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Audio357517.this.permissionRequest = -1;
                Audio357517.this.permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Reuses one Toast (duration 0, LENGTH_SHORT) so a new message replaces the one on screen
     * instead of queueing. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }

        }
    }

    // Hands the loaded playlist to the player, keeping its current track where it is the same list.
    private void syncServicePlaylist(Playlist thePlaylist) {
        // Both an absent service and an absent playlist skip the handover entirely.
        if(this.audioService != null && thePlaylist != null) {
            Playlist serviceLoadedPlaylist = this.audioService.getPlaylist();
            if(serviceLoadedPlaylist != null) {
                Playlist.ensureLoaded();
                // A different instance that matches carries its current position over. First the
                // service playlist's own index is used, if it points at the item the service is
                // playing. Otherwise the playing item is searched in the new list by equality and
                // then by URI. A non-matching service playlist returns early and keeps playing.
                if(serviceLoadedPlaylist != thePlaylist) {
                    if(!serviceLoadedPlaylist.matches(thePlaylist)) {
                        return;
                    }

                    int playlistIndex = serviceLoadedPlaylist.getCurrentIndex();
                    // Example: the service list's index 3 holds a different item than the one
                    // playing, so the lookup falls to thePlaylist.indexOf and then indexOfUri, and
                    // -1 results if both fail.
                    if(playlistIndex == -1 || !AudioItem.areSame(serviceLoadedPlaylist.getItem(playlistIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        playlistIndex = -1;
                        if(currentItem != null) {
                            playlistIndex = thePlaylist.indexOf(currentItem);
                            if(playlistIndex == -1) {
                                playlistIndex = thePlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                    }

                    // An index that is not found or out of range leaves the new playlist's own
                    // current index unchanged.
                    if(thePlaylist.isValidIndex(playlistIndex)) {
                        thePlaylist.setCurrentIndex(playlistIndex);
                    }
                }

                // The new playlist takes over the service's playback state, which
                // savePlaybackState later stores.
                thePlaylist.playerState = this.audioService.getPlaybackState();
            }

            // Reached also when the service had no playlist, in which case the new one is handed
            // over without any index matching.
            this.audioService.setPlaylist(thePlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Looks up the total-time label lazily and keeps it; a missing view just drops the text.
     */
    private void setTotalTime(String time) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }

    }

    /**
     * Recomputes accent and tint colours and applies them to the controls. -1 means derive the
     * accent from the toolbar theme's background; if no theme attribute resolves, the previous
     * accent stays. The tint is the theme's secondary text colour, and equals the accent when
     * there is no theme.
     */
    private void applyToolbarTheme(int accentColor) {
        if(accentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        // The tint starts equal to the accent and is only changed when a toolbar theme is found.
        this.tintColor = this.accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            this.tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeBackgroundColor(this, themeId), this.accentColor);
        }

        // Accent goes to play, pause, prev, next and the three text labels; tint goes to the
        // shuffle and repeat indicators.
        ImageView indicator = (ImageView)this.findViewById(R.id.play);
        if(indicator != null) {
            indicator.setColorFilter(this.accentColor, Mode.SRC_IN);
        }

        indicator = (ImageView)this.findViewById(R.id.pause);
        if(indicator != null) {
            indicator.setColorFilter(this.accentColor, Mode.SRC_IN);
        }

        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(this.accentColor);
        }

        titleView = (TextView)this.findViewById(R.id.time_current);
        if(titleView != null) {
            titleView.setTextColor(this.accentColor);
        }

        indicator = (ImageView)this.findViewById(R.id.prev);
        if(indicator != null) {
            indicator.setColorFilter(this.accentColor, Mode.SRC_IN);
        }

        indicator = (ImageView)this.findViewById(R.id.next);
        if(indicator != null) {
            indicator.setColorFilter(this.accentColor, Mode.SRC_IN);
        }

        indicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(indicator != null) {
            indicator.setColorFilter(this.tintColor, Mode.SRC_IN);
        }

        indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(indicator != null) {
            indicator.setColorFilter(this.tintColor, Mode.SRC_IN);
        }

        titleView = (TextView)this.findViewById(R.id.time_total);
        if(titleView != null) {
            titleView.setTextColor(this.accentColor);
        }

    }

    /**
     * Final step of setting a ringtone: validates and then starts SetRingtoneService with the
     * item, the playlist folder and the type (1, 2 or 4). Each failure shows a long toast
     * (duration 1). The checks run in this order: external storage mounted, playlist present,
     * index valid and item present, not a live stream, and for type 1 only, a cell radio.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // "mounted" is Environment.MEDIA_MOUNTED; anything else reports that there is no external
        // storage, naming the sound type.
        if("mounted".equals(Environment.getExternalStorageState())) {
            String ringtoneError = null;
            AudioItem item = null;
            if(this.playlist != null) {
                if(this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if(item != null) {
                    // A live stream has no file that could become a sound, so it is refused with
                    // the type named in the message.
                    if(item.type.isLiveStream()) {
                        ringtoneError = this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)});
                        Toast.makeText(this, ringtoneError, 1).show();
                    } else {
                        // Only the phone ringtone (type 1) needs a cell radio; notification and
                        // alarm sounds skip this check.
                        if(!this.hasCellRadio() && ringtoneType == 1) {
                            ringtoneError = this.getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, ringtoneError, 1).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                        }
                    }
                } else {
                    ringtoneError = this.getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, ringtoneError, 1).show();
                }
            } else {
                ringtoneError = this.getString(R.string.error_no_playlist);
                Toast.makeText(this, ringtoneError, 1).show();
            }
        } else {
            String ringtoneError = this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)});
            Toast.makeText(this, ringtoneError, 1).show();
        }

    }

    /**
     * Plays one row. It moves the playlist's current index first, so the playlist handed to the
     * service carries the chosen track. It then sends the play action with TRACK_INDEX. Without a
     * connected service only the index moves; if the item cannot be read from the adapter, nothing
     * is sent.
     */
    private void playTrack(int trackIndex) {
        AudioItem item = null;
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        // Requires recyclerView, which onCreate sets; the item comes from the adapter rather than
        // from the playlist.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
        }

        if(item != null) {
            if(this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                this.audioService.setAutoPlay(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", trackIndex);
                this.startService(intent);
                // Forgetting the cached title view makes refreshPlaybackUi look it up again and
                // rewrite the title from the service.
                this.trackTitleView = null;
                // audioService survives onStop while serviceBound is cleared, so a play after
                // coming back can arrive before the rebind; binding here lets onServiceConnected
                // refresh the UI.
                if(!this.serviceBound) {
                    this.serviceStartRequested = true;
                    this.bindService(intent, this.playerConnection, 1);
                } else {
                    this.refreshPlaybackUi();
                }
            }

        }
    }

    private void setCurrentTime(String time) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    /**
     * Returns "audio_event"; the shown callers discard the result.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a ringtone type into its display name. Only 1, 2 and 4 are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName = null;
        switch(ringtoneType) {
            case 1:
                typeName = this.getString(R.string.ringtone);
                break;
            case 2:
                typeName = this.getString(R.string.notification_sound);
                break;
            case 4:
                typeName = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * Records the title in statusText even when the view is missing, so it can still be saved and
     * compared later; the view is looked up lazily.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. A named shell
     * carrying the saved modes and the class name as id is handed over first through the static
     * setLoadedPlaylist. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357517.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio357517_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio357517/playlist_826327_710560_357517";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getSavedShuffleMode();
        builder.repeatMode = this.getSavedRepeatMode();
        builder.id = this.getClass().getName();
        // Must come before startService, because the manager reads this static slot when it
        // handles EXPAND.
        Audio357517_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID", R.array.Audio357517_track_files);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio357517_track_titles);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio357517_track_descriptions);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio357517_track_types);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357517_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED branch of the receiver does
        // not call savePlaylist.
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshSpinner();
    }

    /**
     * Binds the current playlist to the list, restores the scroll position and may consume a
     * pending autoplay. The adapter is created once and afterwards only given the new playlist, so
     * row views and listeners are kept.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView != null) {
            // The adapter gets this activity as click listener, context menu listener and context,
            // plus the row layout.
            if(this.recyclerView.getAdapter() == null) {
                PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio357517);
                this.recyclerView.setAdapter(newAdapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // getPreferences(0) is the activity's private store where savePlaybackState keeps
            // "listIndex"; it is a different store from getPrefs, which holds the modes.
            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                int anIndex = prefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(anIndex);
                }
            }

            // Pending autoplay starts only if the service is stopped, or paused on a playlist that
            // does not match this one. Example: autoPlayTrack 2 while the service plays another
            // list means neither stopped nor paused, so nothing starts, yet the request is still
            // cleared.
            boolean dirty = false;
            if(this.playlist != null && this.audioService != null) {
                boolean playing;
                // autoPlayTrack takes priority; pendingPlayFirst is cleared along with it.
                if(this.autoPlayTrack >= 0) {
                    playing = this.playlist.matches(this.audioService.getPlaylist());
                    dirty = this.audioService.isStopped() || this.audioService.isPaused() && !playing;
                    if(dirty) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                    this.pendingPlayFirst = false;
                } else if(this.pendingPlayFirst) {
                    playing = this.playlist.matches(this.audioService.getPlaylist());
                    dirty = this.audioService.isStopped() || this.audioService.isPaused() && !playing;
                    if(dirty) {
                        this.playTrack(0);
                    }

                    this.pendingPlayFirst = false;
                }
            }

        }
    }

    /**
     * Named preference file that holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("net.mivorio.dev710560.app826327.AudioActivity", 0);
    }

    /**
     * Returns the stored repeat mode, defaulting to OFF. A stored name that is not an enum
     * constant makes valueOf throw. The fallbacks to the playlist, then the service, then OFF run
     * only when no preferences object is returned.
     */
    private RepeatMode getSavedRepeatMode() {
        RepeatMode currentMode = null;
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            // The enum name is stored, so renaming a RepeatMode constant breaks existing stored
            // values.
            String modeText = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            currentMode = RepeatMode.valueOf(modeText);
        }

        if(currentMode == null) {
            if(this.playlist != null) {
                currentMode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                currentMode = this.audioService.getRepeatMode();
            } else {
                currentMode = RepeatMode.OFF;
            }
        }

        return currentMode;
    }

    /**
     * Same scheme as getSavedRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode currentMode = null;
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            String modeText = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            currentMode = ShuffleMode.valueOf(modeText);
        }

        if(currentMode == null) {
            if(this.playlist != null) {
                currentMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                currentMode = this.audioService.getShuffleMode();
            } else {
                currentMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return currentMode;
    }

    /**
     * Stores the first fully visible row as "listIndex", plus the playlist's player state and
     * current index, in the activity's private preferences.
     */
    private void savePlaybackState() {
        if(this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible (for example an empty list), and 0 is stored
            // instead.
            if(position == -1) {
                position = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                Editor edit = prefs.edit();
                if(edit != null) {
                    edit.putInt("listIndex", position);
                    if(this.playlist != null) {
                        // playerState must be non-null here, since its name is taken.
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }

        }
    }

    /**
     * True whenever the service holds a playlist matching this one, whether it is playing, paused
     * or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * From API 23 (Android 6.0) changing system sounds needs the WRITE_SETTINGS grant checked by
     * Settings.System.canWrite; earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        boolean canWrite = false;
        if(VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Reports whether the device has telephony; ringtone setting and its menu entry depend on it.
     */
    private boolean hasCellRadio() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // Phone type 0 is PHONE_TYPE_NONE; a missing TelephonyManager counts as having a radio.
        boolean hasCellRadio = telephonyManager == null || telephonyManager.getPhoneType() != 0;
        return hasCellRadio;
    }

    /**
     * Expands the refresh item's action view as the spinner. Before the menu exists, it only sets
     * progressPending so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshSpinner() {
        if(this.refreshMenuItem != null) {
            this.refreshMenuItem.expandActionView();
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }

    }

    /**
     * Clears the pending request even when there is no menu item yet, so a later menu build shows
     * no spinner.
     */
    private void hideRefreshSpinner() {
        if(this.refreshMenuItem != null) {
            this.refreshMenuItem.collapseActionView();
        }

        this.progressPending = false;
    }

    /**
     * Rebuilds the playback controls from the service state. It is called on start, on connect, on
     * a Playing broadcast, after a playlist load, and after playTrack when already bound.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call, since onStop clears the reference.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            // Controls are live only while the service holds this playlist; otherwise the else
            // branch resets everything to a "no track" state.
            if(this.audioService != null && this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is overwritten only when the view is not cached, there is no
                    // status yet, or the status is the no_track text, so a title set by a
                    // broadcast is kept.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    String time = "0:00";
                    int position = this.audioService.getCurrentPosition();
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                    }

                    this.setCurrentTime(time);
                    int total = this.audioService.getDuration();
                    this.setTotalTime(total != -1 ? TimeFormatter.format(total) : "0:00");
                    // Starts the one-second progress loop; it stops on its own once playback
                    // stops.
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this playlist is in the service;
                // programmatic setProgress calls arrive with fromUser false.
                this.seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && Audio357517.this.audioService != null) {
                            if(Audio357517.this.isCurrentPlaylistPlaying()) {
                                Audio357517.this.audioService.seekTo(progress);
                            }

                            Audio357517.this.setCurrentTime(TimeFormatter.format(progress));
                        }

                    }

                    public final void onStartTrackingTouch(SeekBar arg0) {
                    }

                    public final void onStopTrackingTouch(SeekBar arg0) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Asks the manager service to write the current playlist to the JSON file; the playlist goes
     * through the static slot before the intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357517.PlaylistManager.action.SAVE", null, this, Audio357517_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357517_playlist.json");
        Audio357517_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Leaves the time label visible so it is not stuck hidden mid-blink. Without a label, the
     * blinker is not stopped either.
     */
    private void stopBlinking() {
        if(this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Row tap: plays that row. Negative positions, such as RecyclerView's NO_POSITION of -1, are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if(position < 0) {
            return;
        }

        this.playTrack(position);
        getAnalyticsEvent();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. The group id encodes the action (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and the item id encodes the row, and onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if(item != null) {
                // Info is offered only for a readable item; otherwise a generic header is used.
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a cell radio, matching the check in setRingtone.
            if(this.ringtoneAllowed && this.hasCellRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio357517_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared checker whether the parent screen is reachable, passing "material".
     */
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes back from the write-settings screen. If the grant is now present and a
     * request is pending, it continues with the storage step; otherwise the request is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                if(this.canWriteSettings()) {
                    if(this.permissionRequest != -1 && this.permissionTrackIndex != -1) {
                        this.handleSetPermission(this.permissionRequest, this.permissionTrackIndex);
                    }
                } else {
                    this.permissionRequest = -1;
                    this.permissionTrackIndex = -1;
                }
            // There is no break above, so request 50 also reaches the superclass, as every other
            // code does.
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport and mode buttons by view id; a null view is ignored.
     */
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                // Play hands this playlist to the service and plays its current index, or index 0
                // when there is no playlist.
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent aPlayer = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int index = 0;
                    if(this.playlist != null) {
                        index = this.playlist.getCurrentIndex();
                    }

                    aPlayer.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", index);
                    aPlayer.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                    this.startService(aPlayer);
                    getAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if(id == R.id.prev) {
                // When the service holds this playlist, prev and next go to the service. Otherwise
                // only the local current index moves and the rows are redrawn.
                if(this.isCurrentPlaylistPlaying()) {
                    Intent previousIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(previousIntent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if(id == R.id.next) {
                if(this.isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else if(this.playlist != null) {
                    this.playlist.advance(AdvanceReason.MANUAL);
                    Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle returns to
                // SEQUENTIAL.
                ShuffleMode currentMode = this.getSavedShuffleMode();
                if(currentMode == ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF with a toast for each step.
                RepeatMode currentRepeatMode = this.getSavedRepeatMode();
                switch(currentRepeatMode) {
                    case OFF:
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Handles a row menu choice. The item id is the row index and the group id picks the action.
     * Each recognised group returns true, even when its guard skipped the work.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // -1 is not a row index, so such items go to the superclass.
        if(index == -1) {
            return super.onContextItemSelected(item);
        } else {
            AudioItem theItem = null;
            boolean playing = false;
            // Groups 1 to 3 start the ringtone flow: without the write-settings grant the settings
            // screen comes first, otherwise the storage permission step follows directly.
            switch(item.getGroupId()) {
                case 1:
                    if(this.ringtoneAllowed) {
                        if(this.canWriteSettings()) {
                            this.handleSetPermission(1, index);
                        } else {
                            this.requestWriteSettingsPermission(1, index);
                        }
                    }

                    return true;
                case 2:
                    if(this.notificationAllowed) {
                        if(this.canWriteSettings()) {
                            this.handleSetPermission(2, index);
                        } else {
                            this.requestWriteSettingsPermission(2, index);
                        }
                    }

                    return true;
                case 3:
                    if(this.alarmAllowed) {
                        if(this.canWriteSettings()) {
                            this.handleSetPermission(3, index);
                        } else {
                            this.requestWriteSettingsPermission(3, index);
                        }
                    }

                    return true;
                // Share builds the text from the item; an empty result falls back to the app name.
                case 4:
                    if(this.shareAllowed) {
                        Intent shared = null;
                        if(this.playlist != null) {
                            AudioItem thisTitle = this.playlist.getItem(index);
                            if(thisTitle != null) {
                                String nowPlayingText = this.buildNowPlayingText(thisTitle);
                                if(nowPlayingText.length() == 0) {
                                    String thisTitle1 = ResourceUtils.getAppName(this, this.shareTextIndex);
                                    nowPlayingText = this.getString(R.string.listening_to, new Object[]{thisTitle1});
                                }

                                shared = new Intent("android.intent.action.SEND");
                                shared.setType("text/plain");
                                shared.putExtra("android.intent.extra.TEXT", nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        }

                        if(shared != null) {
                            this.startActivity(shared);
                        }
                    }

                    return true;
                // Info only records the item and shows dialog 3; onPrepareDialog then starts the
                // lookup.
                case 6:
                    if(this.playlist != null) {
                        theItem = this.playlist.getItem(index);
                        if(theItem != null) {
                            theItem.type.isLiveStream();
                            this.pendingItem = theItem;
                            this.showDialog(3);
                        }
                    }

                    return true;
                // Downloads a non-live item and plays it when the download completes. The play
                // intent, including the playlist id, the manager prefix, the title and a deferred
                // load intent, is wrapped in a PendingIntent given to the cache service.
                case 11:
                    if(this.playlist != null) {
                        theItem = this.playlist.getItem(index);
                        if(theItem != null && theItem.isDownloadable() && !theItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator, so
                            // intents for different downloads do not replace each other.
                            int streamRequestCode = IdGenerator.next();
                            Playlist thePlaylist = this.playlist;
                            String title = theItem.title;
                            Intent playIntent = new Intent("net.mivorio.dev710560.app826327.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", index);
                            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                            if(thePlaylist != null) {
                                playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_ID", thePlaylist.id);
                            }

                            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_MANAGER_PREFIX", Audio357517_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio357517_PlaylistManager.createLoadIntent(this, "Audio357517_playlist.json");
                            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // Flags 0 keep an existing matching PendingIntent unchanged; a null
                            // result is reported and nothing is downloaded.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, streamRequestCode, playIntent, 0);
                            if(autoplayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                                return true;
                            }

                            // With the cache service bound, the call is made directly; otherwise
                            // an equivalent DOWNLOAD intent with AUTOPLAY true is sent.
                            if(this.cacheService != null) {
                                this.cacheService.downloadWithOptions(theItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", theItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(cacheIntent);
                            }

                            getAnalyticsEvent();
                            this.getActivityTitleForAnalytics();
                        }
                    }

                    return true;
                // Download only, for downloadable non-live items, without autoplay.
                case 12:
                    if(this.playlist != null) {
                        theItem = this.playlist.getItem(index);
                        if(theItem != null && theItem.isDownloadable() && !theItem.type.isLiveStream()) {
                            if(this.cacheService != null) {
                                this.cacheService.downloadFile(theItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", theItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }

                    return true;
                // Cancelling needs the bound cache service; without it this choice does nothing.
                case 13:
                    if(this.playlist != null && this.cacheService != null) {
                        theItem = this.playlist.getItem(index);
                        if(theItem != null) {
                            this.cacheService.cancelDownload(theItem.uri);
                        }
                    }

                    return true;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    this.playTrack(index);
                    getAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                    return true;
                // Pause and stop act only when this row is the current track of the playlist the
                // service holds.
                case 16:
                    if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }

                    return true;
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }

                    return true;
                // Restarts a track from zero. If it is the current track, the service seeks to 0
                // and the stored progress is reset; otherwise only the stored progress is reset.
                // "playing" here records that something changed and the rows need a redraw.
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        playing = false;
                        if(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if(this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getItemKey(index), 0);
                            }
                            // The redraw happens only when something changed; without a cache
                            // service that is the current-track case alone.
                            playing = true;
                        } else if(this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getItemKey(index), 0);
                            playing = true;
                        }

                        if(playing) {
                            Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    return true;
                // Deletes the cached copy, directly when the cache service is bound and by a
                // DELETE intent otherwise.
                case 19:
                    if(this.playlist != null) {
                        theItem = this.playlist.getItem(index);
                        if(theItem != null) {
                            if(this.cacheService != null) {
                                this.cacheService.deleteCachedFile(theItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", theItem.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }

                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
    }

    /**
     * Sets up the controls and list, restores saved dialog and spinner state, reads the autoplay
     * request, and then gets a playlist. With the manager idle, an expandable playlist is
     * requested from it and a fixed one is built straight from the resource arrays. With the
     * manager busy, the screen waits for its broadcast.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio357517_activity_title);
        // The controls are inflated into the stub; -1 is View.NO_ID, so the inflated view keeps
        // its own id.
        ViewStub audioControlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(audioControlsStub != null) {
            audioControlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the music_controls id, which onToolbarSwatchReady looks up
            // as a LinearLayout.
            audioControlsStub.setInflatedId(-1);
            View inflated = audioControlsStub.inflate();
            if(inflated == null) {
                audioControlsStub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton navigationButton = (ImageButton)this.findViewById(R.id.prev);
        if(navigationButton != null) {
            navigationButton.setOnClickListener(this);
        }

        navigationButton = (ImageButton)this.findViewById(R.id.next);
        if(navigationButton != null) {
            navigationButton.setOnClickListener(this);
        }

        ImageButton indicatorButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }

        indicatorButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }

        // recyclerView is assumed present; several methods dereference it without a null check.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote; each key here must match the one written there.
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Reads the row to start playing from the launch intent, -1 for none.
        Intent launchIntent = this.getIntent();
        if(launchIntent != null) {
            this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        // Only a launch autoplay is honoured; pendingPlayFirst is never restored.
        this.pendingPlayFirst = false;
        // When the manager is already loading, for example after a rotation, a second load is not
        // started.
        if(!Audio357517_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio357517_track_types, R.array.Audio357517_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // One day in milliseconds; an open or pending track info dialog asks for 0
                // instead.
                long maxAgeMillis = 86400000L;
                if(gettingTrackInfo || this.showingTrackInfo) {
                    maxAgeMillis = 0L;
                }

                this.loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the saved modes and the class name as id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio357517/playlist_826327_710560_357517";
                Playlist.PlaylistExpander tracksBuilder = builder.withResources(this, R.array.Audio357517_track_files, R.array.Audio357517_track_titles, R.array.Audio357517_track_descriptions, R.array.Audio357517_track_types);
                tracksBuilder.source = PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getSavedShuffleMode();
                tracksBuilder.repeatMode = this.getSavedRepeatMode();
                tracksBuilder.id = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            // After a recreation the flags come from the bundle; they are recomputed only on a
            // fresh start.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio357517_track_types, R.array.Audio357517_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // An expansion already running shows the spinner, either now or once the menu exists.
            if(Audio357517_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdLoader.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            this.rotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme derive the colours from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        this.applyToolbarTheme(-1);
    }

    /**
     * Builds the managed dialogs: 2 shows track info and 3 is the indeterminate progress dialog
     * while it loads.
     */
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            // The inflated view is kept, so onPrepareDialog and onSaveInstanceState can fill it
            // and read its scroll position.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio357517.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio357517.this.showingTrackInfo = false;
                    }
                }).create();
            // Cancelling the progress dialog stops the lookup and drops it; removeDialog makes the
            // next showDialog(3) build a fresh dialog.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if(Audio357517.this.metadataTask != null) {
                            Audio357517.this.metadataTask.cancel(true);
                            Audio357517.this.metadataTask = null;
                            Audio357517.this.pendingItem = null;
                            Audio357517.this.removeDialog(3);
                        }

                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu, shows share as a toolbar action or removes it, and keeps or
     * removes the refresh item.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareMenuVisible) {
            MenuItem findItem = menu.findItem(R.id.share);
            if(findItem != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS.
                findItem.setShowAsAction(2);
                if(findItem != null) {
                    findItem.setShowAsAction(2);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a spinner requested earlier is
        // shown now that the item exists.
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressPending) {
                this.showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops references so no callback acts on this instance.
     */
    protected void onDestroy() {
        if(this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options items. Shuffle choices leave handled false, so the superclass also sees
     * them. Repeat choices count as handled only when a playlist exists.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, (String)null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, (String)null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, (String)null);
                    handled = true;
                }
                break;
            // Shuffle choices pass no message, so no toast is shown.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(ShuffleMode.SEQUENTIAL, (String)null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(ShuffleMode.SHUFFLE, (String)null);
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Intent service = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(service);
                }

                handled = true;
                break;
            // Share text comes from the service's now playing text with the URI for remote items,
            // or else from the playlist's current item, or else from the app name.
            case R.id.share:
                String shareText = "";
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String potentialText = this.audioService.getNowPlayingText();
                    if(potentialText != null && potentialText.length() > 0 && !potentialText.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[]{potentialText});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Used when the service has no track but the playlist has a current index.
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                // Example: a service track whose text equals no_track, and that is not remote,
                // leaves "" here, so the app name is shared.
                if(shareText.length() == 0) {
                    String appText = ResourceUtils.getAppName(this, this.shareTextIndex);
                    shareText = this.getString(R.string.listening_to, new Object[]{appText});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
        }

        if(!handled) {
            boolean superHandled = super.onOptionsItemSelected(item);
            if(superHandled) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Stores the scroll row and playback state whenever the screen leaves the foreground.
     */
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainedInstance = false;
    }

    /**
     * Fills dialogs before they show. For 2 the text rows are filled. For 3 the lookup is started
     * that ends in showTrackInfo or in a fallback or error runnable.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            // Fills the rows only when the dialog is meant to be open and its view exists.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                boolean itemActualSize = false;
                TextView view = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(view != null) {
                    String artistText = this.trackInfoTitle;
                    if(this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        artistText = this.getString(R.string.track_has_no_title);
                    }

                    view.setText(artistText);
                }

                // Artist, album, year, stream and description rows follow one pattern: heading,
                // separator and text are all visible when the text is non-empty and all GONE
                // otherwise.
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View shoutcastView = this.trackInfoView.findViewById(R.id.artist_line);
                view = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastView != null) {
                        shoutcastView.setVisibility(View.VISIBLE);
                    }

                    if(view != null) {
                        view.setText(this.trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }

                    if(view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                shoutcastHeading = this.trackInfoView.findViewById(R.id.album_heading);
                shoutcastView = this.trackInfoView.findViewById(R.id.album_line);
                view = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastView != null) {
                        shoutcastView.setVisibility(View.VISIBLE);
                    }

                    if(view != null) {
                        view.setText(this.trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }

                    if(view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                shoutcastHeading = this.trackInfoView.findViewById(R.id.year_heading);
                shoutcastView = this.trackInfoView.findViewById(R.id.year_line);
                view = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastView != null) {
                        shoutcastView.setVisibility(View.VISIBLE);
                    }

                    if(view != null) {
                        view.setText(this.trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }

                    if(view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastView != null) {
                        shoutcastView.setVisibility(View.VISIBLE);
                    }

                    if(view != null) {
                        view.setText(this.trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }

                    if(view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                shoutcastHeading = this.trackInfoView.findViewById(R.id.description_heading);
                shoutcastView = this.trackInfoView.findViewById(R.id.description_line);
                view = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastView != null) {
                        shoutcastView.setVisibility(View.VISIBLE);
                    }

                    if(view != null) {
                        view.setText(this.trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        itemActualSize = true;
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }

                    if(view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                // Only a visible description sets itemActualSize, so the saved scroll offset is
                // restored only then; the scroll is posted so it runs after layout.
                if(itemActualSize) {
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        scrollView.post(new Runnable() {
                            public final void run() {
                                scrollView.scrollTo(0, Audio357517.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if(id == 3) {
            // A null pending item means there is nothing to look up, and the error runnable is
            // posted instead.
            AudioItem item = this.pendingItem;
            if(item != null) {
                // For live streams the shoutcast statistics are fetched by URI, unless the URI
                // equals lastBadHtml, in which case empty stream info is shown at once.
                if(item.type.isLiveStream()) {
                    if(this.differsFromLastBad(item.uri)) {
                        this.pendingItem = item;
                        Audio357517ShoutcastListener listener = new Audio357517ShoutcastListener(this, item);
                        MetadataTask shoutcastTask = new MetadataTask(listener);
                        this.metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                this.pendingItem = item;
                Audio357517TrackInfoListener listener = new Audio357517TrackInfoListener(this, item);
                // Assets are opened as a file descriptor under the playlist folder, for example
                // "tracks/a.mp3" for folder "tracks"; a null or empty folder uses the bare name.
                if(item.isAsset()) {
                    MetadataTask assetInfoTask = new MetadataTask(listener);
                    this.metadataTask = assetInfoTask;

                    try {
                        String fileName = item.uri;
                        String assetPath = this.playlist != null ? this.playlist.folder : null;
                        String fullName = fileName;
                        if(assetPath != null && !"".equals(assetPath)) {
                            fullName = assetPath + "/" + fileName;
                        }

                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fullName)});
                        return;
                    } catch (IOException e) {
                        // A failed asset open clears the lookup and posts the fallback runnable
                        // for the item.
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio357517TrackInfoFallbackRunnable(this, item));
                        }

                        return;
                    }
                }

                MetadataTask task = new MetadataTask(listener);
                this.metadataTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // Posted rather than run directly, so dialog changes happen after onPrepareDialog
            // returns.
            if (this.handler != null) {
                this.handler.post(new Audio357517TrackInfoErrorRunnable(this));
            }
        }

    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes before the menu
     * shows.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if(shuffleSubMenu != null) {
                int checkedId = R.id.shuffle_mode_off;
                ShuffleMode mode = this.getSavedShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                if(mode != ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_on;
                }

                shuffleMenuItem = shuffleSubMenu.findItem(checkedId);
                if(shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        shuffleMenuItem = menu.findItem(R.id.repeat_mode);
        if(shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if(subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                RepeatMode mode = this.getSavedRepeatMode();
                switch(mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = subMenu.findItem(itemId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage permission step. Codes 1, 2 and 3 set a ringtone, notification or alarm
     * sound (types 1, 2, 4) when the first result is granted (0). Other codes go to the
     * superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.permissionTrackIndex, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.permissionTrackIndex, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.permissionTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Clears the pending request on every outcome, including denial and an empty results array
        // from a cancelled request.
        this.permissionRequest = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Coming back to a stopped screen with an expandable playlist re-reads the manager's status.
     * EXPANDED expands again and SAVED reloads from the file with a one-day max age.
     */
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdLoader.refresh();
            // Other statuses start nothing.
            PlaylistStatus status = Audio357517_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that state is being retained for a configuration change.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, spinner, playlist and title state that onCreate reads back; the keys must
     * stay identical in both places.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        // Stored even when null.
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // previous value is kept.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player and cache services, registers the three broadcast receivers and redraws the
     * controls. The redraw shows the inactive state until onServiceConnected arrives with a
     * service.
     */
    protected void onStart() {
        super.onStart();
        // The player type is re-read from preferences on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        Intent player;
        // Skips binding when a bind is already done or pending, so repeated starts do not stack
        // bindings; 1 is BIND_AUTO_CREATE.
        if(!this.serviceBound && !this.serviceStartRequested) {
            this.serviceStartRequested = true;
            player = new Intent("net.mivorio.dev710560.app826327.audio.action.START", null, this, AudioService.class);
            player.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
            this.bindService(player, this.playerConnection, 1);
        }

        // The cache service is bound on every start where it is not bound yet; its connect
        // callback starts the cache sync.
        if(!this.cacheBound) {
            player = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.START", null, this, AudioCacheService.class);
            this.bindService(player, this.cacheConnection, 1);
        }

        IntentFilter filter;
        // Each receiver is created and registered only when null; onStop unregisters it and sets
        // it back to null.
        if(this.audioServiceReceiver == null) {
            filter = new IntentFilter("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev710560.app826327.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio357517.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            filter = new IntentFilter("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Audio357517.SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            filter = new IntentFilter("net.mivorio.dev710560.app826327.Audio357517.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357517.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357517.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357517.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio357517.PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Runs before any service connection this start may bring, so it can briefly show "no
        // track".
        this.refreshPlaybackUi();
    }

    /**
     * Undoes onStart in reverse: saves an expandable playlist unless the manager is already
     * saving, cancels the cache sync, unbinds both services and unregisters the receivers.
     */
    protected void onStop() {
        super.onStop();
        // Skipping the save while one is running avoids queueing a second write of the same file.
        if(this.playlistExpandable && !Audio357517_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        // Cancel is requested with interruption; the task's loop checks isCancelled between items.
        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if(this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStartRequested = false;
        }

        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Views are dropped so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshSpinner();
    }

    /**
     * Applies the toolbar swatch. A real colour (not -1) becomes the controls' background, and the
     * body text colour becomes the new accent.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int swatchBodyTextColor) {
        if(toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTheme(swatchBodyTextColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev710560.app826327.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Handles playlist manager broadcasts. LOADED and EXPANDED install the manager's playlist,
     * NOT_LOADED falls back to expanding, and ERROR hides the spinner for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The loaded playlist replaces the current one, takes the saved modes, is synced to
            // the service, redrawn and saved again so the file carries those modes.
            if("net.mivorio.dev710560.app826327.Audio357517.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap, so it compares the service with the old playlist: true
                // when the service has none or holds a match.
                boolean playingSamePlaylist = Audio357517.this.audioService != null && (Audio357517.this.audioService.getPlaylist() == null || Audio357517.this.audioService.getPlaylist().matches(Audio357517.this.playlist));
                RepeatMode repeatMode = Audio357517.this.getSavedRepeatMode();
                ShuffleMode shuffleMode = Audio357517.this.getSavedShuffleMode();
                Playlist thePlaylist = Audio357517_PlaylistManager.getLoadedPlaylist();
                if(thePlaylist != null) {
                    Audio357517.this.playlist = thePlaylist;
                    // Preferences override whatever modes the file held.
                    Audio357517.this.playlist.repeatMode = repeatMode;
                    Audio357517.this.playlist.shuffleMode = shuffleMode;
                    Audio357517.this.syncServicePlaylist(Audio357517.this.playlist);
                    Audio357517.this.refreshPlaylistView();
                    Audio357517.this.updateShuffleIcon(Audio357517.this.getSavedShuffleMode());
                    Audio357517.this.updateRepeatIcon(Audio357517.this.getSavedRepeatMode());
                    Audio357517.this.savePlaylist();
                    // Re-sent after syncServicePlaylist to make sure a service that was on the old
                    // matching list, or had no list, now holds the new instance.
                    if(playingSamePlaylist) {
                        Audio357517.this.audioService.setPlaylist(Audio357517.this.playlist);
                        Audio357517.this.audioService.startIndex = 0;
                    }

                    Audio357517.this.refreshPlaybackUi();
                    if(Audio357517.this.audioService != null && Audio357517.this.isCurrentPlaylistPlaying() && Audio357517.this.audioService.getPlaybackState() == PlaybackState.Paused && Audio357517.this.blinker != null) {
                        Audio357517.this.blinker.start();
                    }
                }
            } else if("net.mivorio.dev710560.app826327.Audio357517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is rebuilt from the resource arrays.
                Audio357517.this.expandPlaylist();
            } else if("net.mivorio.dev710560.app826327.Audio357517.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as LOADED but without a save, since the manager was asked to save after
                // expanding. The spinner is hidden even when no playlist arrived.
                boolean playingSamePlaylist = Audio357517.this.audioService != null && (Audio357517.this.audioService.getPlaylist() == null || Audio357517.this.audioService.getPlaylist().matches(Audio357517.this.playlist));
                RepeatMode repeatMode = Audio357517.this.getSavedRepeatMode();
                ShuffleMode shuffleMode = Audio357517.this.getSavedShuffleMode();
                Playlist thePlaylist = Audio357517_PlaylistManager.getLoadedPlaylist();
                if(thePlaylist != null) {
                    Audio357517.this.playlist = thePlaylist;
                    Audio357517.this.playlist.repeatMode = repeatMode;
                    Audio357517.this.playlist.shuffleMode = shuffleMode;
                    Audio357517.this.syncServicePlaylist(Audio357517.this.playlist);
                    Audio357517.this.refreshPlaylistView();
                    Audio357517.this.updateShuffleIcon(Audio357517.this.getSavedShuffleMode());
                    Audio357517.this.updateRepeatIcon(Audio357517.this.getSavedRepeatMode());
                    if(playingSamePlaylist) {
                        Audio357517.this.audioService.setPlaylist(Audio357517.this.playlist);
                        Audio357517.this.audioService.startIndex = 0;
                    }
                }

                // Ends the spinner started by expandPlaylist.
                Audio357517.this.hideRefreshSpinner();
            } else if("net.mivorio.dev710560.app826327.Audio357517.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if("net.mivorio.dev710560.app826327.Audio357517.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra carries a PlaylistStatus name; a name that is not a constant
                // makes valueOf throw.
                String statusMessage = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS");
                if(statusMessage != null) {
                    // Only an expansion error changes the UI, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio357517.this.hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback service broadcasts into the controls. Every broadcast is ignored unless the
     * service's playlist matches this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Filters out events from another screen's playlist, so its state never shows here.
            if (Audio357517.this.isCurrentPlaylistPlaying()) {
                if ("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                    // The state travels as an enum name in the STATE extra; the PLAYER_TYPE extra
                    // is read but not used.
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing takes the title from the service, shows pause, stops blinking
                        // and zeroes the bar and time.
                        case Preparing:
                            if (Audio357517.this.audioService != null) {
                                Audio357517.this.setTrackTitle(Audio357517.this.audioService.getNowPlayingText());
                            }

                            Audio357517.this.updatePlayPauseButtons(true);
                            Audio357517.this.stopBlinking();
                            if (Audio357517.this.seekBar != null) {
                                Audio357517.this.seekBar.setProgress(0);
                            }

                            Audio357517.this.setCurrentTime("0:00");
                            break;
                        // Stopped resets the controls and blanks the title, unless it already
                        // shows no_track.
                        case Stopped:
                            if (Audio357517.this.seekBar == null) {
                                Audio357517.this.seekBar = (SeekBar) Audio357517.this.findViewById(R.id.seekbar);
                            }

                            if (Audio357517.this.seekBar != null) {
                                Audio357517.this.seekBar.setProgress(0);
                            }

                            Audio357517.this.setCurrentTime("0:00");
                            Audio357517.this.updatePlayPauseButtons(false);
                            Audio357517.this.stopBlinking();
                            if (Audio357517.this.statusText != null && !Audio357517.this.statusText.equals(Audio357517.this.getString(R.string.no_track))) {
                                Audio357517.this.setTrackTitle("");
                            }
                            break;
                        // Playing does a full refresh, which also restarts the one-second progress
                        // loop.
                        case Playing:
                            Audio357517.this.refreshPlaybackUi();
                            Audio357517.this.updatePlayPauseButtons(true);
                            Audio357517.this.stopBlinking();
                            break;
                        // Paused shows play and starts the blinking time label.
                        case Paused:
                            Audio357517.this.updatePlayPauseButtons(false);
                            if (Audio357517.this.blinker != null) {
                                Audio357517.this.blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so the current row's indicator
                    // follows.
                    RecyclerView.Adapter adapter = Audio357517.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED".equals(action)) {
                    int seekPosition;
                    if (Audio357517.this.seekBar != null) {
                        seekPosition = intent.getIntExtra("net.mivorio.dev710560.app826327.extra.SEEK_POSITION", 0);
                        Audio357517.this.seekBar.setProgress(seekPosition);
                        Audio357517.this.setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes no_track. A non-empty text while the service is
                    // stopped becomes "", unless the title already shows no_track.
                    String nowPlayingText = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Audio357517.this.audioService != null && Audio357517.this.audioService.getPlaybackState() == PlaybackState.Stopped && Audio357517.this.statusText != null && !Audio357517.this.statusText.equals(Audio357517.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audio357517.this.getString(R.string.no_track);
                    }

                    Audio357517.this.setTrackTitle(nowPlayingText);
                } else if (!"net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED".equals(action) && "net.mivorio.dev710560.app826327.broadcast.ERROR".equals(action)) {
                    String statusMessage = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.ERROR_MESSAGE");
                    if (statusMessage != null) {
                        Audio357517.this.setTrackTitle(statusMessage);
                    }
                }

            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with playback. It walks
     * this playlist in the background and returns whether any record changed, so onPostExecute can
     * redraw the rows. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio357517 activity;

        /**
         * Reads the activity's playlist and services from the background thread. Without a cache
         * service, or without a playlist, it reports no change.
         */
        protected final Object doInBackground(Object[] arg0) {
            boolean dirty = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // With caching disabled, every file-exists check below is false, so the cached
                // flag is cleared on every item that has it.
                boolean autoCacheAudioFiles = CacheSettings.isCacheEnabled();
                boolean retryFailedDownloads = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // Playback state is synced only when the service holds this playlist;
                    // otherwise the empty item stands in and no item counts as current.
                    boolean currentPlaylistPlaying = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentPlayerItem;
                    if (currentPlaylistPlaying) {
                        currentPlayerItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentPlayerItem = AudioItem.empty();
                    }

                    int size = this.activity.playlist.size();

                    // Stops between items once cancelled; the changes made so far are kept.
                    for (int index = 0; index < size && !this.isCancelled(); ++index) {
                        AudioItem thisItem = this.activity.playlist.getItem(index);
                        if (thisItem != null) {
                            String itemId = thisItem.uri;
                            // Tells whether this row is the item the service is playing now.
                            boolean isCurrentTrack = thisItem.isSameAs(currentPlayerItem);
                            // Items without a cache record are skipped for the file checks, though
                            // the current-item step below still runs for them.
                            if (this.activity.cacheService.hasCacheItem(itemId)) {
                                CacheItem item = this.activity.cacheService.getCacheItem(itemId);
                                boolean fileExists;
                                // A cached item whose file is gone loses its cached flag. Example:
                                // fileName "a.mp3" with the file deleted gives exists() false, the
                                // flag is cleared and dirty is set.
                                if (item.cached) {
                                    fileExists = autoCacheAudioFiles && this.activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(this.activity.cacheService.getCachedFilePath(item.fileName))).exists();
                                    if (!fileExists) {
                                        this.activity.cacheService.setItemFlag(itemId, false);
                                        dirty = true;
                                    }
                                } else if (item.state == net.mivorio.dev710560.app826327.CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED item that was not flagged is flagged when its
                                    // file exists, and otherwise goes back to NONE; either way the
                                    // rows change.
                                    fileExists = autoCacheAudioFiles && this.activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(this.activity.cacheService.getCachedFilePath(item.fileName))).exists();
                                    if (fileExists) {
                                        this.activity.cacheService.setItemFlag(itemId, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(itemId, net.mivorio.dev710560.app826327.CacheItem.CacheState.NONE);
                                    }

                                    dirty = true;
                                }

                                net.mivorio.dev710560.app826327.CacheItem.CacheState itemState = item.state;
                                // With auto download on, QUEUED downloadable non-live items are
                                // started again.
                                if (retryFailedDownloads && itemState == net.mivorio.dev710560.app826327.CacheItem.CacheState.QUEUED) {
                                    if (thisItem.isDownloadable() && !thisItem.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(thisItem.uri);
                                    }
                                } else if ((itemState == net.mivorio.dev710560.app826327.CacheItem.CacheState.PLAYING || itemState == net.mivorio.dev710560.app826327.CacheItem.CacheState.STREAMING) && (!currentPlaylistPlaying || !isCurrentTrack)) {
                                    // A record still marked PLAYING or STREAMING for a track that
                                    // is not playing here is set to STOPPED.
                                    this.activity.cacheService.setItemStatus(itemId, net.mivorio.dev710560.app826327.CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while playing, or PAUSED
                            // while paused. Any other state (for example stopped) moves on to the
                            // next item without a write.
                            if (currentPlaylistPlaying && isCurrentTrack) {
                                net.mivorio.dev710560.app826327.CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = net.mivorio.dev710560.app826327.CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = net.mivorio.dev710560.app826327.CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // continue skips the write and the dirty flag for this item
                                    // only.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = net.mivorio.dev710560.app826327.CacheItem.CacheState.PAUSED;
                                }

                                this.activity.cacheService.setItemStatus(itemId, newState);
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run; no playback state is
                    // written.
                    int size = this.activity.playlist.size();

                    for (int index = 0; index < size && !this.isCancelled(); ++index) {
                        AudioItem thisItem = this.activity.playlist.getItem(index);
                        if (thisItem != null) {
                            String itemId = thisItem.uri;
                            if (this.activity.cacheService.hasCacheItem(itemId)) {
                                CacheItem item = this.activity.cacheService.getCacheItem(itemId);
                                boolean fileExists;
                                if (item.cached) {
                                    fileExists = autoCacheAudioFiles && this.activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(this.activity.cacheService.getCachedFilePath(item.fileName))).exists();
                                    if (!fileExists) {
                                        this.activity.cacheService.setItemFlag(itemId, false);
                                        dirty = true;
                                    }
                                } else if (item.state == net.mivorio.dev710560.app826327.CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = autoCacheAudioFiles && this.activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(this.activity.cacheService.getCachedFilePath(item.fileName))).exists();
                                    if (fileExists) {
                                        this.activity.cacheService.setItemFlag(itemId, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(itemId, net.mivorio.dev710560.app826327.CacheItem.CacheState.NONE);
                                    }

                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            return new Boolean(dirty);
        }

        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread: the rows are redrawn only if the task was not cancelled and
         * something changed.
         */
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            if (!this.isCancelled() && dirty) {
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
