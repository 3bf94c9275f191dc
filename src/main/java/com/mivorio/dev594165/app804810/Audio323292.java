/*
 * Shows a list of audio tracks defined in resource arrays, with a control bar that drives a bound
 * AudioService through start-service intents and follows its state through local broadcasts
 * handled by AudioServiceReceiver. The list is either built straight from the resource arrays or,
 * when it needs expanding, obtained from Audio323292_PlaylistManager, whose load, expand and error
 * broadcasts PlaylistManagerReceiver turns into a new playlist that is synced into the audio
 * service. onStart binds the audio and cache services and registers three receivers, and onStop
 * saves, cancels the cache sync task, unbinds and unregisters, so the two must stay paired. A long
 * press on a row offers setting the track as a ringtone, notification or alarm sound after a
 * settings and storage permission flow, sharing it, cache actions, or a track info dialog filled
 * by a background info task whose result is posted back through a Handler.
 */
package com.mivorio.dev594165.app804810;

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
import java.lang.ref.WeakReference;

/**
 * The activity is its own click listener for the control buttons and its own row click and context
 * menu listener, which is why refreshTrackList gives this to the PlaylistAdapter constructor.
 */
public class Audio323292 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown in the rows. It is replaced whenever the manager delivers a list, and in
     * onServiceConnected it is swapped for the service's own instance when the two are isSameAs,
     * so index and state changes made by the service show here too.
     */
    private Playlist playlist;

    /**
     * Together with pendingTrackIndex, parks a sound request (group 1 ringtone, 2 notification, 3
     * alarm) while the write-settings screen or the storage permission dialog is open, because the
     * answer arrives in a different callback; -1 in either field means nothing is parked.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set when the audio service connects and cleared only in onDestroy, so it can still be
     * non-null after onServiceDisconnected; serviceBound tells whether the binding is live.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop unbinds; onStart checks it so a bind still in
     * progress is not started a second time.
     */
    private boolean serviceBinding = false;

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar progressBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each receiver field is non-null exactly while it is registered with localBroadcastManager:
     * onStart creates and registers only when the field is null, and onStop unregisters and nulls
     * it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Phase of the blink; the runnable below flips it on each tick, so the elapsed time view
     * alternates between shown and hidden.
     */
    private boolean titleVisible = false;

    // Toggles the elapsed time view while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTime and may still be null on the
            // first ticks, in which case the tick does nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * True when the resource track list must be expanded by the playlist manager rather than built
     * directly. It is kept in saved instance state and decides whether onStop saves the list and
     * whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 be played once both the service and the playlist are available; set
     * only on a fresh launch that did not come from a notification, and cleared after the first
     * attempt whether or not it started playback.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Remembers that the refresh spinner should be showing while the menu item does not exist yet;
     * onCreateOptionsMenu puts the spinner in once it finds the item, and the flag survives
     * recreation through saved state.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh item stays in the options menu; it follows playlistExpandable, and
     * onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefreshAction;
    /**
     * Null when the refresh item was removed or the menu has not been created yet;
     * updateRefreshItem and stopRefreshing touch the action view only when it is set.
     */
    private MenuItem refreshMenuItem;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheApi cacheListener;
    /**
     * The latest cache sync task, created when the cache service connects; onStop cancels it and
     * clears the field.
     */
    private CacheSyncTask cacheTask;
    /**
     * -1 marks the colour as unset; onCreate fills it from AppIdentity.defaultAccent, and it is
     * passed to AppIdentity.displayName for the generic share text.
     */
    int accentColor = -1;
    /**
     * Background colour from the toolbar swatch, also applied to the music controls bar.
     */
    private int toolbarColor;

    /**
     * These switches decide which context menu entries are added and acted on, and whether the
     * share action stays in the options menu.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;

    private static boolean enabled = true;
    /**
     * Static, so one helper serves every instance; isParentReachable asks it about the "material"
     * theme.
     */
    private static MivorioActivity.AppHelper parentChecker = new MivorioActivity.AppHelper();
    /**
     * The last text passed to showTrackTitle, kept even when the title view is missing. Several
     * paths compare it with the no_track string to decide whether an existing title may be
     * overwritten, and it is restored from saved state.
     */
    private String statusText;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showMessage and then reused for every later message.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, skip and time views and for shuffle or repeat when they are on;
     * inactiveColor tints shuffle and repeat when off. applyThemeColors replaces both initial
     * values with theme colours.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Lower-cases "Audio" and appends "_event", so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase()+"_event";
    }


    /**
     * Created with no looper argument, so it is bound to the thread that builds the activity, the
     * main thread; showTrackInfo posts through it so info results update dialogs on that thread
     * whichever thread delivers them.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected and refreshTrackList first sees both the service and the playlist acts on
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Receives the audio service binding. The UI is refreshed first, then the service is given
     * this playlist or lends its own, and only then is pending auto-play honoured, because
     * playTrack needs both audioService and the adapter's items.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and the service read from serviceRef; the later
            // checks allow audioService to be null here.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            // Matches the Paused case of AudioServiceReceiver, so a screen that reconnects to
            // paused playback of this list shows the blinking time at once.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                // Runs only when both a local list and the service exist; otherwise the service
                // keeps whatever list it holds.
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist without starting. With autoStart off and
                // startTrackIndex 0, it stays idle until play is requested.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // For the same list the activity adopts the service's instance and points the
                    // adapter at it, so rows read the index and state the service changes. A
                    // different, non-empty service list is left untouched.
                    playlist = servicePlaylist;
                    audioService.startTrackIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit AutoPlayTrack index wins over the generic auto-play of track 0.
                // Launched with AutoPlayTrack 3, this plays track 3 and clears both flags, so
                // refreshTrackList will not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the stored preferences, not the service's own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last value, which is why
        // playTrack can still find a service object while serviceBound is false and binds again.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service binding and, once connected, starts a CacheSyncTask that
     * reconciles the playlist's cache entries in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Both cache file calls run before the task is created, so the task sees the cache
            // after these calls.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio323292_cache.dat");
            // The task gets the activity through its field rather than a constructor and reads the
            // activity's playlist and services from its worker thread.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio323292.this;
            cacheTask.execute();
        }

        // Clears cacheListener along with the flag; audioCacheService keeps its value.
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Polls the service once per second while it plays. It re-posts itself only when isPlaying is
     * true, so pausing ends the loop and refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater  = new Runnable() {
        public void run() {
            if (audioService != null && progressBar != null) {
                int position = audioService.getPosition();

                // -1 is the service's no-position value; the text then reads 0:00 while the bar is
                // given the value as is.
                if (position != -1) {
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    progressBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the theme name "material".
        return parentChecker.hasTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio323292_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Turns service broadcasts into control bar changes. Every broadcast is ignored unless the
     * service is playing this activity's list, so playback started from another screen does not
     * touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev594165.app804810.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev594165.app804810.extra.STATE");
                intent.getIntExtra("com.mivorio.dev594165.app804810.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a PlaybackState constant; Enum.valueOf
                // throws on null or on any other string.
                AudioService.PlaybackState pbState = AudioService.PlaybackState.valueOf(stateStr);
                switch (pbState) {
                    // Preparing shows the service's title, shows the pause button and resets
                    // progress and time to zero before the new track has a position.
                    case Preparing:
                        if (audioService != null) {
                            showTrackTitle(audioService.getTitle());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // progressBar may be null here, since onStop clears it, so it is looked up
                        // again before use.
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // The title is blanked only when it is not already the no_track text, so a
                        // no-track message stays visible after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            showTrackTitle("");
                        }
                        break;
                    case Paused:
                        // Shows the play button and starts blinking the elapsed time as the sign
                        // of a pause.
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi sets the bar's range and position and restarts the
                        // one-second updater.
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                }
                // Rows are redrawn after every state change handled above.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev594165.app804810.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The position comes from SEEK_POSITION and is 0 when the extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev594165.app804810.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev594165.app804810.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track string. While the service is
                // stopped, a non-empty text is blanked unless the title already shows no_track;
                // for example with statusText "Song" and a stopped service, incoming "Song" leaves
                // the title as "".
                String text = intent.getStringExtra("com.mivorio.dev594165.app804810.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                showTrackTitle(text);
            } else if ("com.mivorio.dev594165.app804810.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev594165.app804810.broadcast.ERROR".equals(action)) {
                // A null message leaves the title as it is.
                String text = intent.getStringExtra("com.mivorio.dev594165.app804810.extra.ERROR_MESSAGE");
                if (text != null) {
                    showTrackTitle(text);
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
            final String action = intent.getAction();

            if ("com.mivorio.dev594165.app804810.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev594165.app804810.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * True only when both service and playlist exist and the service's list isSameAs this one;
     * most control updates and the prev and next buttons depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Sets up in this order: control bar, button listeners, track list, saved state, launch
     * intent, then the playlist itself, because refreshTrackList and the restored title need the
     * views and flags set earlier.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager  = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio323292_activity_title);

        // The control bar comes from a ViewStub; with View.NO_ID as inflated id the inflated root
        // keeps the id from its own layout.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields so updatePlayButtons need not look them up again; each
        // lookup is null-checked because the layout may lack a view.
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

        // Not null-checked: the layout must contain R.id.recycler, since later code calls
        // trackList.getAdapter() directly.
        trackList = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        trackList.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        // -1 is the unset marker, replaced by the app's default accent.
        if (accentColor == -1) {
            accentColor = AppIdentity.defaultAccent(this);
        }

        // True when the track info dialog was open or an info fetch was pending when state was
        // saved; in the expandable case below it makes the load use a maximum age of 0.
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            // The key "LastBad7Html" must match the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Restoring pendingItem lets onPrepareDialog restart the info fetch when the
            // getting-info dialog is shown again after recreation.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Shown at once so the title survives recreation before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showTrackTitle(statusText);
            }

            // Restored refresh flags decide whether onCreateOptionsMenu keeps the refresh item and
            // shows its spinner.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // -1 means no specific track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // True only for a fresh launch not from a notification. Opening from the launcher gives
        // true, a rotation (saved state present) gives false, and reopening from a notification
        // gives false, so current playback is not restarted.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // When the manager is not already loading, this activity decides how to get the list;
        // otherwise the result arrives later by broadcast.
        if (!Audio323292_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio323292_track_types, R.array.Audio323292_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // At most a day old, or 0 when the info dialog was open or a fetch was pending.
                long maxAgeMillisecs = (!showingTrackInfo && !wasShowingTrackInfo)
                        ? DateUtils.DAY_IN_MILLIS : 0L;
                // Only starts the manager's LOAD; the list arrives later as PLAYLIST_LOADED, or as
                // PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist. On a plain
                // launch the age limit is DateUtils.DAY_IN_MILLIS, 86,400,000 ms.
                refreshPlaylist(maxAgeMillisecs);
            }
            else {
                // A list that needs no expanding is built straight from the resource arrays, with
                // no round trip to the manager. storageKeyPrefix must match the one in expandPlaylist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storageKeyPrefix = "Audio323292/playlist_804810_594165_323292";
                builder = builder.withResources(this,
                        R.array.Audio323292_track_files,
                        R.array.Audio323292_track_titles,
                        R.array.Audio323292_track_descriptions,
                        R.array.Audio323292_track_types);
                // The new list starts with the stored shuffle and repeat modes.
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // owner is this class name: the screen the notification reopens.
                builder.owner = getClass().getName();
                playlist = builder.build();
                // Binds the list to the adapter and may start auto-play if the service is already
                // connected.
                refreshTrackList();
            }
        }
        else {
            // While the manager is busy, only a fresh create recomputes expandability; after
            // recreation the restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio323292_track_types, R.array.Audio323292_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the refresh spinner, or marks it for onCreateOptionsMenu, while an expansion
            // is under way.
            if (Audio323292_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad goes into the contentAdLayout container; onDelayedAdLoad loads into the same one.
        AdHelper.loadAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take its colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means the swatch gave no background, and the controls bar keeps its colour; the
        // foreground value, -1 or not, is passed on to applyThemeColors.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * Computes activeColor and inactiveColor and tints the control bar. color -1 takes the toolbar
     * theme's text colour, or keeps the previous activeColor when there is no toolbar theme.
     * inactiveColor starts equal to activeColor and becomes the theme's secondary text colour when
     * a theme exists. Shuffle and repeat get the inactive tint here; updateShuffleIcon and
     * updateRepeatIcon switch them to the active tint when on.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeId));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeId), activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService so that a second onStart does not bind again
        // while this request is pending. BIND_AUTO_CREATE creates the service if it is not
        // running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.mivorio.dev594165.app804810.audio.action.START", null, this,
                    AudioService.class);
            // The bind intent carries the START action and player type 0.
            intent.putExtra("com.mivorio.dev594165.app804810.extra.PLAYER_TYPE", 0);
            this.bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        // There is no pending flag for the cache binding, so only cacheBound guards against
        // binding it twice.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev594165.app804810.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev594165.app804810.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev594165.app804810.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev594165.app804810.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev594165.app804810.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev594165.app804810.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev594165.app804810.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev594165.app804810.Audio323292.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev594165.app804810.Audio323292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev594165.app804810.Audio323292.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev594165.app804810.Audio323292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev594165.app804810.Audio323292.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The service may not be connected yet; refreshPlaybackUi then shows the idle state, and
        // onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is handed to the manager for saving unless a save is already in
        // progress.
        if (playlistExpandable) {
            if (!Audio323292_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancelled with interruption allowed; a cancelled AsyncTask runs onCancelled instead of
        // onPostExecute, so no redraw happens after stop.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The connection is unbound also while binding is still pending, because bindService has
        // already registered it.
        if (serviceBound || serviceBinding) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so the next start looks these views up again; titleView is refetched by
        // showTrackTitle and progressBar by refreshPlaybackUi.
        titleView = null;
        progressBar = null;

        // Clears any refresh spinner, since the manager's broadcasts no longer reach this screen
        // once its receiver is unregistered.
        stopRefreshing();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list scroll position and the playlist's state on every pause.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs only when the activity comes back from stopped. For expandable lists the manager's
     * status decides: EXPANDED starts another expansion, SAVED reloads the saved file with a
     * one-day age limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio323292_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate, so renaming one side breaks the
        // restore.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is saved only while it is showing and its view exists;
        // otherwise no offset is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch, so its callback does not run for a finished activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The share entry is forced into the action bar with its icon. The refresh entry is removed
     * unless needRefreshAction is set, and a spinner requested before the menu existed is applied
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (!showShareMenu) {
            menu.removeItem(R.id.share);
        }
        else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        if (!needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                updateRefreshItem();
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored modes. For example a stored REPEAT_MODE of
     * ONE_TRACK checks repeat_mode_single, and any shuffle mode other than SEQUENTIAL checks
     * shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem parent = menu.findItem(R.id.shuffle_mode);
        if (parent != null) {
            SubMenu submenu = parent.getSubMenu();
            if (submenu != null) {
                MenuItem active = submenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (active != null) {
                    active.setChecked(true);
                }
            }
        }
        parent = menu.findItem(R.id.repeat_mode);
        if (parent != null) {
            SubMenu submenu = parent.getSubMenu();
            if (submenu != null) {
                int resId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem active = submenu.findItem(resId);
                if (active != null) {
                    active.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * result true means the item was handled here; otherwise the base class decides and its answer
     * is returned. Shuffle entries leave result false, so they also reach
     * super.onOptionsItemSelected after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            // Repeat entries are handled only when a playlist exists; without one they go on to
            // the base class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;
        // Always answers with a no-current-track toast.
        case R.id.goto_current_track:
        {
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            result = true;
            break;
        }
        case R.id.stop:
            // Stop goes to the service as a start-service intent with its own stop action, and
            // counts as handled even without a service.
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            result = true;
            break;
        case R.id.refresh:
        {
            // Saves the scroll position first, then starts a full expansion, which also shows the
            // spinner.
            savePlaybackState();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            result = true;
            break;
        }
        case R.id.share: {
            String description = "";
            // Share text prefers the service's current title and URI, then the list's current
            // item, then a generic line naming the app.
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getTitle();
                // Example: a prepared service playing a remote item titled "T" gives the
                // listening_to text for "T", a space, then the item's url; a title equal to the
                // no_track text is skipped and only the url is used.
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    description = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += currentItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                description = buildTrackLabel(playlist.currentItem());
            }
            if (description.length() == 0) {
                description = getString(R.string.listening_to,
                        AppIdentity.displayName(this, accentColor));
            }

            // ACTION_SEND with text/plain is started directly, without a chooser.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(intent);
            result = true;
            break;
        }
        default:
            break;
        }
        if (!result) {
            boolean baseResult = super.onOptionsItemSelected(item);
            if (!baseResult) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays. The template playlist travels
     * through the static setCurrentPlaylist call, while the intent carries only resource ids, the
     * file name and SAVE_AFTER_EXPANDING; the finished list is read back with getCurrentPlaylist
     * when PLAYLIST_EXPANDED arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev594165.app804810.Audio323292.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio323292_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKeyPrefix = "Audio323292/playlist_804810_594165_323292";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();

        Audio323292_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev594165.app804810.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio323292_track_files);
        intent.putExtra("com.mivorio.dev594165.app804810.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio323292_track_titles);
        intent.putExtra("com.mivorio.dev594165.app804810.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio323292_track_descriptions);
        intent.putExtra("com.mivorio.dev594165.app804810.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio323292_track_types);
        intent.putExtra("com.mivorio.dev594165.app804810.PlaylistManager.extra.FILENAME",
                "Audio323292_playlist.json");
        intent.putExtra("com.mivorio.dev594165.app804810.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop calls
        // stopRefreshing.
        updateRefreshItem();
    }

    /**
     * Binds the current playlist to the list, restores the scroll position and then makes one
     * auto-play attempt. The adapter is created on the first call and later only given the new
     * list, so its listeners are set once.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(
                    this, this,
                    this, playlist,
                    R.layout.audio_list_row_audio323292));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex is written by savePlaybackState into the activity's own preferences; 0 scrolls
        // to the top when nothing was saved.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int index = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Auto-play waits here for the service; when it is not yet connected, onServiceConnected
        // takes over the request. Example: launched with AutoPlayTrack 2 while the service is
        // playing another list, track 2 does not start, yet the request is still cleared.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isPlayingCurrentList = playlist.isSameAs(audioService.getPlaylist());
                    // Auto-play starts only when the service is stopped, or paused on some other
                    // list. Either way the pending flags are cleared, so it is tried only once.
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isPlayingCurrentList)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean isPlayingCurrentList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isPlayingCurrentList)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Selects index in the local list, then plays it only when the adapter has an item there and a
     * service object exists. The service gets this list, start index 0 and auto-start off, and the
     * track itself travels in the TRACK_INDEX extra. Example: index 2 sets the current index to 2
     * and sends the play action with TRACK_INDEX 2.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startTrackIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev594165.app804810.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so showTrackTitle looks the view up again on the next update.
            titleView = null;
            // After a disconnect the service object remains but the binding is gone, so it is
            // bound again with the same play intent; onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    @Override
    public void onTrackClick(int index) {
        // A negative index is ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id picks the action and the item id carries the track index, which
     * onContextItemSelected reads back: 6 track info (only when the item exists), 1 ringtone (only
     * with telephony), 2 notification, 3 alarm and 4 share, each behind its show flag. Example: a
     * long press on row 4 adds items with id 4 in each group. Nothing is added for an invalid
     * index.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.itemAt(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A named preferences file shared by every activity that opens this name, separate from
     * getPreferences(MODE_PRIVATE), which holds this activity's scroll and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev594165.app804810.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored REPEAT_MODE, defaulting to OFF when nothing is stored. Enum.valueOf throws
     * IllegalArgumentException when the stored string names no constant. The playlist, the service
     * and then OFF are consulted only when there is no preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result = null;
        if (prefs != null) {
            String repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same scheme as getRepeatMode under the key PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode result = null;
        if (prefs != null) {
            String shuffleModeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in the inactive tint; SHUFFLE keeps the current
     * drawable and uses the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, stores it and optionally
     * toasts message. Going to SHUFFLE reshuffles the local list, and reshuffles the service's
     * list only when there is no local list or hasSameShuffle reports a mismatch with it. commit
     * writes before returning, so the next getShuffleMode already sees the new value.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameShuffle(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showMessage(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both ending in the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {

            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first, then the local list, then the icon and the REPEAT_MODE
     * preference, which getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showMessage(message);
        }
    }

    // Reuses a single toast so repeated messages replace each other.
    private void showMessage(String message) {
        // A null or empty message shows nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Below API level M the answer is simply true; from M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument; dismissing
     * with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Parks the request, then asks whether to open the system screen where the user allows this
     * app to modify system settings. OK starts that screen with request code
     * RESULT_WRITE_SETTINGS, and onActivityResult resumes the parked request; cancel or dismissal
     * clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // default shares the negative branch, so any button other than
                            // positive discards the parked request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings page for this app's package.
                                intent.setData(Uri.parse("package:com.mivorio.dev594165.app804810"));
                                startActivityForResult(intent, RESULT_WRITE_SETTINGS);
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                });
    }

    /**
     * requestCode is the context-menu group (1 ringtone, 2 notification, 3 alarm). It and
     * trackIndex are parked while storage permission is requested, and
     * onRequestPermissionsResult reads the index back from pendingTrackIndex.
     */
    private void handleSoundRequest(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // With storage access already granted the sound is set at once; otherwise the request
        // stays parked until onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's OK requests the permission with pendingRequestCode as
                // request code, so the result lands in cases 1 to 3 of onRequestPermissionsResult.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button) {
                                switch (button) {
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio323292.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                }
                            }

                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }

                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // The group number maps to a RingtoneManager type: 1 ringtone, 2 notification, 3
            // alarm. Any other code does nothing, and the parked request is cleared either way.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set by onCreateTrackContextMenu, and the group id selects
        // the action; -1 goes to the base class.
        int track = item.getItemId();
        if (track != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 go straight to the storage permission step when settings may be
                // written, and detour through the write-settings screen first otherwise. They
                // report the item as handled even when their option is turned off.
                case 1:
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            handleSoundRequest(1, track);
                        }
                        else {
                            requestWriteSettingsPermission(1, track);
                        }
                    }
                    return true;
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            handleSoundRequest(2, track);
                        }
                        else {
                            requestWriteSettingsPermission(2, track);
                        }
                    }
                    return true;
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            handleSoundRequest(3, track);
                        }
                        else {
                            requestWriteSettingsPermission(3, track);
                        }
                    }
                    return true;
                case 4:
                    // The share text is buildTrackLabel for the item; a missing item or playlist
                    // gives an error toast instead.
                    if (showShareOption) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.itemAt(track);
                            if (audioItem != null) {
                                String description = buildTrackLabel(audioItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                            AppIdentity.displayName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    return true;
                // Records the item to fetch and shows the progress dialog; onPrepareDialog for
                // that dialog starts the background info task.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(track);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                // Downloads a cacheable, non-live track and plays it when done. A PLAY intent for
                // the audio service, carrying track index, playlist id, manager prefix, an
                // optional title and a pending LOAD of the playlist file, is wrapped in a
                // PendingIntent that goes to the cache service.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(track);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // distinct, because PendingIntents with the same request code and an
                            // equal intent, extras aside, are treated as the same one.
                            int code = IdGenerator.next();
                            String title = audioItem.title;
                            Intent intent = new Intent("com.mivorio.dev594165.app804810.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.mivorio.dev594165.app804810.extra.TRACK_INDEX", track);
                            intent.putExtra("com.mivorio.dev594165.app804810.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.mivorio.dev594165.app804810.extra.PLAYLIST_ID", playlist.id);
                            }

                            intent.putExtra("com.mivorio.dev594165.app804810.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio323292_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev594165.app804810.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio323292_PlaylistManager.createLoadIntent(
                                    this, "Audio323292_playlist.json");
                            // The load PendingIntent gets its own fresh request code for the same
                            // reason.
                            PendingIntent loadPendingIntent = PendingIntent.getService(
                                    this, IdGenerator.next(), loadIntent, 0);
                            intent.putExtra("com.mivorio.dev594165.app804810.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this, code, intent, 0);

                            if (pendingIntent != null) {
                                // A bound cache service takes the download directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true and the PendingIntent starts
                                // the cache service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev594165.app804810.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev594165.app804810.extra.FROM_URI",
                                            audioItem.url);
                                    cacheIntent.putExtra("com.mivorio.dev594165.app804810.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev594165.app804810.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                }
                // Queues a download without playback, either directly or through a DOWNLOAD intent
                // with AUTOPLAY false; live streams and non-cacheable items are skipped.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(track);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.url);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev594165.app804810.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev594165.app804810.extra.FROM_URI",
                                        audioItem.url);
                                cacheIntent.putExtra("com.mivorio.dev594165.app804810.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    return true;
                }
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.itemAt(track);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    return true;
                }
                // Both groups simply play the track.
                case 14:
                case 15:
                    playTrack(track);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16: {
                    if (audioService != null && playlist != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        boolean isPlayingCurrentList =
                                playlist.isSameAs(audioServicePlaylist);
                        // Pause, stop and rewind act only when the service is playing this list
                        // and the track is its current one. Otherwise the item is consumed and
                        // nothing happens.
                        boolean isPlayingCurrentTrack = isPlayingCurrentList
                                && playlist.isCurrentIndex(track);
                        if (isPlayingCurrentTrack) {
                            audioService.startTrackIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                }
                // Stop uses the same test as pause and acts only on the current track of the list
                // the service is playing.
                case 17: {
                    if (audioService != null && playlist != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        boolean isPlayingCurrentList =
                                playlist.isSameAs(audioServicePlaylist);
                        boolean isPlayingCurrentTrack = isPlayingCurrentList
                                && playlist.isCurrentIndex(track);
                        if (isPlayingCurrentTrack) {
                            audioService.startTrackIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(
                                    audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                }
                // Rewinds a track. For the current track of the playing list the service seeks to
                // 0 and the stored progress is reset; for another track only the stored progress
                // is reset, which needs the cache service. Rows are redrawn only when something
                // changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean result = false;
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        boolean isPlayingCurrentList = playlist.isSameAs(audioServicePlaylist);
                        boolean isPlayingCurrentTrack = isPlayingCurrentList
                                && playlist.isCurrentIndex(track);
                        if (isPlayingCurrentTrack) {
                            audioService.startTrackIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.keyAt(track), 0);
                            }
                            result = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.keyAt(track), 0);
                                result = true;
                            }
                        }
                        if (result) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when the service is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(track);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev594165.app804810.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev594165.app804810.extra.FROM_URI",
                                        audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds share text: the title, then album, artist and year in brackets, then the url for
     * remote items, all wrapped in the listening_to string. For title "T", album "A" and year "Y"
     * the label is "T (A, Y)"; with only artist "R" it is "T (R)". An item with no title uses its
     * url alone, and a null item gives listening_to with an empty label.
     */
    private String buildTrackLabel(AudioItem item) {
        String labelText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle == null || trackTitle.length() <= 0) {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    labelText = item.url;
                }
            }
            else {
                labelText = trackTitle;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    labelText = labelText + " (";
                    if (hasAlbum) {
                        labelText = labelText + album;
                        if (hasArtist) {
                            labelText = labelText + ", " + artist;
                        }
                        if (hasYear) {
                            labelText = labelText + ", " + year;
                        }
                        labelText = labelText + ")";
                    } else {
                        if (hasArtist) {
                            labelText = labelText + artist;
                            if (hasYear) {
                                labelText = labelText + ", " + year;
                            }
                            labelText = labelText + ")";
                        } else if (hasYear) {
                            labelText = labelText + year + ")";
                        }
                    }
                }
                // Only titled items reach this; the url follows after one space.
                if (item.isRemote()) {
                    if (labelText.length() > 0) {
                        labelText += ' ';
                    }
                    labelText += item.url;
                }
            }
        }
        labelText = getString(R.string.listening_to, labelText);
        return labelText;
    }

    // Carries the current position and state over to a freshly loaded playlist.
    private void syncPlaylist(Playlist newPlaylist) {
        // Needs both a service and a new list; when the service holds no list, the new one is
        // handed over without index recovery.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                // If the service still holds exactly the old local list, nothing needs recovering;
                // otherwise recovery happens only when its list isSameAs the new one, and any
                // other list makes the method return without touching the service.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // is actually on. Otherwise the item is searched for in the new list, first as
                    // an item, then by url, and a result of -1 leaves the new list's index as it
                    // is.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state whenever the service had a
                // list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Unless the method returned early above, the service now holds the new list, starting
            // from index 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startTrackIndex = 0;
        }
    }

    /**
     * Applies the playlist manager's results to this screen and to the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev594165.app804810.Audio323292.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before the playlist is replaced. The service is to take the new
                // list when it holds no list, or one that is the same as the old playlist.
                // Testing after the swap would compare against the new list instead.
                boolean needToSetServicePlaylist = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    needToSetServicePlaylist = false;
                }
                // The stored modes override those read with the list, so the user's shuffle and
                // repeat choice carries over to the new list.
                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio323292_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;
                    syncPlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The merged list is written back through the manager.
                    savePlaylist();
                    if (needToSetServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                    refreshPlaybackUi();
                    // Resumes the blink when the service is paused on this list, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev594165.app804810.Audio323292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved list, the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev594165.app804810.Audio323292.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED without saving or blinking, and the spinner is
                // stopped even when no list came back.
                boolean needToSetServicePlaylist = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    needToSetServicePlaylist = false;
                }
                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio323292_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;
                    syncPlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (needToSetServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                }
                stopRefreshing();
            }
            else if ("com.mivorio.dev594165.app804810.Audio323292.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev594165.app804810.Audio323292.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS names a PlaylistStatus constant and PlaylistStatus.valueOf throws on any
                // other string; only ERROR_EXPANDING needs action here, stopping the spinner.
                String statusStr = intent.getStringExtra("com.mivorio.dev594165.app804810.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * With the menu item present the spinner layout replaces its icon and refreshAnimating becomes
     * false; without it the flag is set so onCreateOptionsMenu applies the spinner later.
     */
    private void updateRefreshItem() {
        refreshAnimating = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }

    /**
     * A null action view restores the plain refresh icon.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * Asks the manager to load the saved playlist file with the given age limit; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void refreshPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev594165.app804810.Audio323292.PlaylistManager.action.LOAD", null,
                this, Audio323292_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev594165.app804810.PlaylistManager.extra.FILENAME",
                "Audio323292_playlist.json");
        intent.putExtra("com.mivorio.dev594165.app804810.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Redraws the control bar from the service. When the service plays this list the bar is
     * enabled, sized to the duration, positioned and given a seek listener; otherwise everything
     * goes back to the idle no-track state.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call, since onStop clears the field.
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                progressBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    progressBar.setMax(audioService.getDuration());

                    // The service's title replaces the shown text only when there is no cached
                    // view, no status text, or the no_track text, so a now-playing or error
                    // message is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        showTrackTitle(audioService.getTitle());
                    }
                    String time = "0:00";
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else {
                        progressBar.setProgress(0);
                    }
                    setCurrentTime(time);

                    time = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    }
                    setTotalTime(time);

                    // Starts the one-second progress loop only while playing.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    progressBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only drags by the user seek, and only while the service still plays this
                        // list; the time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                updatePlayButtons(audioService.isPlaying());
            }
            else {
                // Idle state: disabled bar at zero, play button, 0:00 times, no_track title, no
                // blinking, and redrawn rows.
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                showTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title can be restored after
     * recreation.
     */
    private void showTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Shows pause and hides play only when playing is true and the service plays this list; in
     * every other case play shows. Example: true while another screen's list plays still shows
     * play.
     */
    private void updatePlayButtons(boolean playing) {
        boolean playingThisPlaylist = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, as listIndex, plus the playlist's
     * state name and current index, in this activity's preferences; refreshTrackList scrolls back
     * to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The list itself goes to the manager through the static setCurrentPlaylist call; the intent
     * carries only the SAVE action and the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev594165.app804810.Audio323292.PlaylistManager.action.SAVE", null,
                this, Audio323292_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev594165.app804810.PlaylistManager.extra.FILENAME",
                "Audio323292_playlist.json");
        Audio323292_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Blinking is stopped only when the time view exists, and the view is made visible because a
     * blink may have left it hidden.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty path and an existing file at that path.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Handles the control bar. Play hands this list to the service and plays its current index, or
     * 0 without a list. Prev and next go to the service when it plays this list, otherwise they
     * only move the local selection and redraw; without a list they toast an error.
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
                    audioService.startTrackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev594165.app804810.extra.TRACK_INDEX", playlist != null
                            ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev594165.app804810.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
            {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();
                Playlist.ShuffleMode shuffleMode;
                String message;
                if (prevShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, message);
                break;
            }
            case R.id.indicator_repeat:
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.RepeatMode repeatMode;
                String message;
                switch (prevRepeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
                }
                setRepeatMode(repeatMode, message);
                break;
            }
        }
    }


    /**
     * Resumes a request parked by requestWriteSettingsPermission once the user returns from the
     * write-settings screen. If writing is now allowed and both values are set, the storage
     * permission step runs; otherwise the request is dropped. The base class sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == RESULT_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    handleSoundRequest(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The request code is the sound group 1 to 3 and the track comes from pendingTrackIndex; only
     * the first result is checked because a single permission was requested. The parked values are
     * cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers must pass only the three types handled here.
     */
    private String getSoundTypeName(int type) {
        int result = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                result = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(result);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist and a valid item exist,
     * that the item is not a live stream and that a ringtone target has telephony. It then starts
     * SetRingtoneService with the item, the playlist folder and the type; each failed check shows
     * a toast instead.
     */
    private void setAsSound(int index, int type) {
        String message = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.itemAt(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev594165.app804810.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev594165.app804810.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev594165.app804810.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(type);
            message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A phone type of PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager counts as
     * having it.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }



    /**
     * Reconciles the cache service's entries for every playlist item with the files on disk and
     * with what the audio service is playing, on a background thread. It reads the activity's
     * fields from that thread and returns a Boolean telling whether any entry changed, which
     * onPostExecute uses to redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio323292 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean isChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // A cached flag is kept only on Wi-Fi and when the file still exists; isOnline
                // only decides whether queued downloads are queued again.
                boolean allowStreaming = NetworkUtils.isWifi();
                boolean isOnline = NetworkUtils.isOnline();
                if (activity.audioService != null) {
                    boolean playlistIsActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // so no item counts as current.
                    AudioItem trackItem = playlistIsActive
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int arraySize = activity.playlist.size();
                    // The loop checks isCancelled on each step, so onStop ends it early.
                    for (int i = 0; i < arraySize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String itemId = item.url;
                            boolean currentTrack = item.matches(trackItem);
                            if (activity.audioCacheService.isDownloaded(itemId)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemId);
                                // A cached item whose file cannot be used loses its cached flag. A
                                // DOWNLOADED item not yet marked cached becomes cached when its
                                // file is usable, or goes back to NONE when it is not.
                                if (cacheItem.cached) {
                                    if (!(allowStreaming && activity.isCachedFileAvailable(cacheItem.path))) {
                                        activity.audioCacheService.setItemCached(itemId, false);
                                        isChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (allowStreaming && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.audioCacheService.setItemCached(itemId, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemId, CacheItem.CacheItemState.NONE);
                                    }
                                    isChanged = true;
                                }
                                CacheItem.CacheItemState cacheState = cacheItem.state;
                                // Online, a QUEUED item that is cacheable and not live is queued
                                // again; an item still marked PLAYING or STREAMING that is not the
                                // current track of the active list is set to STOPPED.
                                if (isOnline && cacheState == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheItemState.PLAYING
                                        || cacheState == CacheItem.CacheItemState.STREAMING)
                                        && (!playlistIsActive || !currentTrack)) {
                                    activity.audioCacheService.setItemState(itemId, CacheItem.CacheItemState.STOPPED);
                                    isChanged = true;
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while the service
                            // plays, or PAUSED while it is paused.
                            if (playlistIsActive && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(itemId, CacheItem.CacheItemState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(itemId, CacheItem.CacheItemState.PLAYING);
                                    }
                                    isChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(itemId, CacheItem.CacheItemState.PAUSED);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file reconciliation runs.
                    int arraySize = activity.playlist.size();
                    for (int i = 0; i < arraySize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String itemId = item.url;
                            if (activity.audioCacheService.isDownloaded(itemId)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemId);
                                if (cacheItem.cached) {
                                    if (!(allowStreaming && activity.isCachedFileAvailable(cacheItem.path))) {
                                        activity.audioCacheService.setItemCached(itemId, false);
                                        isChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (allowStreaming && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.audioCacheService.setItemCached(itemId, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemId, CacheItem.CacheItemState.NONE);
                                    }
                                    isChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return isChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread; rows are redrawn only when something changed and the task
            // was not cancelled.
            Boolean isChanged = (Boolean) result;
            if (!isCancelled() && isChanged && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }


    /**
     * Request code passed to startActivityForResult for the write-settings screen and matched in
     * onActivityResult.
     */
    private static final int RESULT_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    InfoTask infoTask;
    /**
     * Item whose info is being fetched; it is saved as a parcelable so the fetch can start again
     * after recreation.
     */
    AudioItem pendingItem;
    /**
     * The view inflated for the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * Url of the last stream whose info could not be fetched. isNewHtml compares against it, so a
     * second info request for that same stream shows empty info at once instead of fetching again.
     */
    volatile String lastBadHtml;
    /**
     * These fields hold what the track info dialog shows and are saved and restored with the
     * instance state.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * True for a non-null url that differs from lastBadHtml.
     */
    private boolean isNewHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    // The steps of showTrackInfo, for Audio323292TrackListener and the other track-info callbacks.
    static void finishTrackInfoRequest(Audio323292 a) {
        // Clears both so a later request starts from nothing.
        a.infoTask = null;
        a.pendingItem = null;
    }

    // A reused dialog view is scrolled back to the top before it is shown again.
    static void prepareTrackInfoDialog(Audio323292 a) {
        View scrollView = a.trackInfoView != null ? a.trackInfoView.findViewById(R.id.scrollview) : null;
        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
    }

    /**
     * Resets the saved offset so the next dialog opens at the top.
     */
    static void applyTrackInfo(Audio323292 a) {
        a.trackInfoScrollY = 0;
    }

    /**
     * Passes stream info on to showTrackInfo.
     */
    static void handleShoutcastInfo(Audio323292 a, AudioItem item, ShoutcastInfo info) {
        a.showTrackInfo(item, info);
    }

    /**
     * Clears the request at once, then fills the dialog fields and shows the dialog from a
     * runnable posted to handler, on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (info == null || info == ShoutcastInfo.empty()) {
                        // null, or the object ShoutcastInfo.empty() returns (compared by
                        // reference), gives the item's title alone and no stream section.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty now-playing name goes under the title after two line
                        // separators; title "T" and name "N" give "T", two separators, then "N".
                        String name = info.getNowPlaying();
                        if (name.length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + name;
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder infoBuilder = new StringBuilder();
                        // A non-zero status reads as online; the lines after it add current and
                        // unique listeners, peak, maximum and bitrate.
                        if (info.status != 0) {
                            infoBuilder.append(getString(R.string.metadata_status_online));
                        }
                        else {
                            infoBuilder.append(getString(R.string.metadata_status_offline));
                        }
                        infoBuilder.append(lineSeparator)
                                .append(getString(R.string.metadata_current_listeners, info.listeners,
                                        info.uniqueListeners)
                                )
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = infoBuilder.toString();
                    }
                    // Stream info has no artist, album or year, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first showDialog runs onCreateDialog, and every call runs
                    // onPrepareDialog, which fills the view.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Builds the two managed dialogs. The track info dialog inflates a fresh view each time it is
     * created; OK and cancel both clear showingTrackInfo so it is not shown again after
     * recreation. The progress dialog's cancel stops a running fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Without a running task the cancel only closes the dialog and leaves
                        // pendingItem as it is.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Fills the track info view from the trackInfo fields, or starts the fetch behind the
     * getting-info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    String trackTitle = null;
                    // Title
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows the track_has_no_title text.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            trackTitle = getString(R.string.track_has_no_title);
                        }
                        else {
                            trackTitle = trackInfoTitle;
                        }
                        titleView.setText(trackTitle);
                    }

                    // Artist
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are hidden together when its field
                    // is empty and shown when it has text; the same pattern repeats for album,
                    // year, stream info and description.
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Album
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Year
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Shoutcast
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the layout has been done.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Live streams fetch stream info unless that url failed before, in which case
                // empty info is shown at once. Local assets read file info from an asset
                // descriptor, and all other items fetch stream info from their url. Each started
                // task records itself in infoTask and returns.
                AudioItem requestedItem = pendingItem;
                if (requestedItem != null) {
                    if (requestedItem.type.isLiveStream()) {
                        if (isNewHtml(requestedItem.url)) {
                            pendingItem = requestedItem;
                            StreamInfoTask task = new StreamInfoTask(new Audio323292TrackListener(this, requestedItem));
                            infoTask = task;
                            task.execute(new String[]{requestedItem.url});
                            return;
                        }
                        showTrackInfo(requestedItem, ShoutcastInfo.empty());
                        return;
                    }
                    pendingItem = requestedItem;
                    if (requestedItem.isLocalAsset()) {
                        FileInfoTask task = new FileInfoTask(new Audio323292TrackInfoCallback(this, requestedItem));
                        infoTask = task;
                        try {
                            String uri = requestedItem.url;
                            // A dialog restored after recreation is prepared before the list is
                            // loaded again.
                            String folder = playlist != null ? playlist.folder : null;
                            // With folder "music" and url "a.mp3" the asset path is "music/a.mp3";
                            // an empty or missing folder uses the url as is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio323292FallbackRunnable(this, requestedItem));
                            }
                            return;
                        }
                    }
                    ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio323292TrackInfoCallback(this, requestedItem));
                    infoTask = task;
                    task.execute(new String[]{requestedItem.url});
                    return;
                }
                // With no pending item an error runnable is posted.
                if (handler != null) {
                    handler.post(new Audio323292ErrorRunnable(this));
                }
                break;
            }
        }
    }

    /**
     * Delivers fetched info to showTrackInfo. The activity is held weakly so a finished fetch does
     * not keep it alive; once it is collected the result is dropped.
     */
    private static class TrackInfoCallback implements InfoCallback<ShoutcastInfo> {
        WeakReference<Audio323292> activityRef;
        AudioItem item;

        public TrackInfoCallback(Audio323292 activity, AudioItem item) {
            activityRef = new WeakReference<Audio323292>(activity);
            this.item = item;
        }

        @Override
        public void execute(ShoutcastInfo info) {
            Audio323292 activity = activityRef != null ? activityRef.get() : null;
            if (activity != null) {
                activity.showTrackInfo(item, info);
            }
        }
    }

    /**
     * Same weak-reference delivery as TrackInfoCallback, under its own type.
     */
    private static class StreamTrackListener implements InfoCallback<ShoutcastInfo> {
        WeakReference<Audio323292> activityRef;
        AudioItem item;

        public StreamTrackListener(Audio323292 activity, AudioItem item) {
            activityRef = new WeakReference<Audio323292>(activity);
            this.item = item;
        }

        @Override
        public void execute(ShoutcastInfo info) {
            Audio323292 activity = activityRef != null ? activityRef.get() : null;
            if (activity != null) {
                activity.showTrackInfo(item, info);
            }
        }
    }

    /**
     * Closes the progress dialog and clears the request, reaching the activity through a weak
     * reference.
     */
    private static class NoTrackInfoRunnable implements Runnable {
        WeakReference<Audio323292> activityRef;

        public NoTrackInfoRunnable(Audio323292 activity) {
            activityRef = new WeakReference<Audio323292>(activity);
        }

        public void run() {
            Audio323292 activity = activityRef != null ? activityRef.get() : null;
            if (activity != null) {
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                activity.showingTrackInfo = false;
                activity.pendingItem = null;
            }
        }
    }

    /**
     * Does what NoTrackInfoRunnable does and also records the item's url as lastBadHtml, so
     * isNewHtml refuses another fetch for it.
     */
    private static class TrackInfoErrorRunnable implements Runnable {
        WeakReference<Audio323292> activityRef;
        AudioItem item;

        public TrackInfoErrorRunnable(Audio323292 activity, AudioItem item) {
            activityRef = new WeakReference<Audio323292>(activity);
            this.item = item;
        }

        public void run() {
            Audio323292 activity = activityRef != null ? activityRef.get() : null;
            if (activity != null) {
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                activity.showingTrackInfo = false;
                activity.pendingItem = null;
                activity.lastBadHtml = item.url;
            }
        }
    }


}
