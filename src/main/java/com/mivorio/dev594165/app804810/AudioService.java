package com.mivorio.dev594165.app804810;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one Playlist with a MediaPlayer. Screens bind to it (ServiceBinder) and send
 * it PLAY, PAUSE, STOP, PREVIOUS and NEXT intents; it reports through local broadcasts. At a
 * track's end it moves on by the list's repeat and shuffle modes. While playing it is a foreground
 * service whose notification reopens the list's owner screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  public enum PlaybackState {Preparing, Playing, Paused, Stopped}

  private static final String ACTION = "com.mivorio.dev594165.app804810.audio.action.";
  private static final String EXTRA = "com.mivorio.dev594165.app804810.extra.";
  private static final String BROADCAST = "com.mivorio.dev594165.app804810.broadcast.";
  private static final String CHANNEL = "audio_playback";
  private static final int NOTIFICATION_ID = 0x504c;

  /**
   * The running service, for the playlist managers' static calls from their worker threads.
   */
  private static volatile AudioService instance;

  /**
   * The track played once the list awaited through PLAYLIST_LOAD_INTENT arrives (with autoStart).
   */
  public int startTrackIndex;
  private boolean autoStart;
  private String pendingPlaylistId;
  private String pendingTitle;
  private Playlist playlist;
  private AudioItem currentItem;
  private MediaPlayer player;
  private boolean prepared;
  private PlaybackState state = PlaybackState.Stopped;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private LocalBroadcastManager broadcastManager;

  public static void onPlaylistLoaded(Playlist list) {
    deliver(list);
  }

  public static void onPlaylistExpanded(Playlist list) {
    deliver(list);
  }

  private static void deliver(final Playlist list) {
    final AudioService service = instance;
    if (service != null && list != null) {
      service.handler.post(() -> service.playlistArrived(list));
    }
  }

  /**
   * Plays the awaited list once it is delivered; any other list is left to the screens.
   */
  private void playlistArrived(Playlist list) {
    if (autoStart && list.id != null && list.id.equals(pendingPlaylistId)) {
      autoStart = false;
      playlist = list;
      playTrack(findTrack(startTrackIndex, pendingTitle));
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    NetworkUtils.init(this);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
          new NotificationChannel(CHANNEL, getString(R.string.audio_playback_notification_channel),
              NotificationManager.IMPORTANCE_LOW));
    }
  }

  @Override
  public void onDestroy() {
    releasePlayer();
    stopForeground(true);
    if (instance == this) {
      instance = null;
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent != null ? intent.getAction() : null;
    if (getPlayAction().equals(action)) {
      play(intent);
    } else if (getPauseAction().equals(action)) {
      if (state == PlaybackState.Playing) {
        player.pause();
        setState(PlaybackState.Paused);
      }
    } else if (getStopAction().equals(action)) {
      stop();
    } else if (getPreviousAction().equals(action) && playlist != null) {
      playTrack(playlist.previous());
    } else if (getNextAction().equals(action) && playlist != null) {
      playTrack(playlist.advance(Playlist.AdvanceReason.MANUAL));
    }
    return START_NOT_STICKY;
  }

  /**
   * A PLAY for a list the service does not hold sends PLAYLIST_LOAD_INTENT and waits for the list.
   * The same track, when paused, resumes; when playing or preparing, it goes on.
   */
  private void play(Intent intent) {
    int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
    String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
    String title = intent.getStringExtra(EXTRA + "TITLE");
    if (id != null && (playlist == null || !id.equals(playlist.id))) {
      PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
      if (load != null) {
        pendingPlaylistId = id;
        pendingTitle = title;
        startTrackIndex = index;
        autoStart = true;
        try {
          load.send();
        } catch (PendingIntent.CanceledException e) {
          autoStart = false;
        }
      }
      return;
    }
    if (playlist == null) {
      return;
    }
    index = findTrack(index < 0 ? Math.max(playlist.getCurrentIndex(), 0) : index, title);
    if (state != PlaybackState.Stopped && playlist.isValidIndex(index)
        && AudioItem.isSameTrack(playlist.itemAt(index), currentItem)) {
      if (state == PlaybackState.Paused) {
        player.start();
        setState(PlaybackState.Playing);
      }
      return;
    }
    playTrack(index);
  }

  /**
   * The index, unless a title is given and the track there has another: then the first track of
   * that title, as the list may have changed since the intent was made.
   */
  private int findTrack(int index, String title) {
    if (title != null && playlist != null
        && !(playlist.isValidIndex(index) && title.equals(playlist.itemAt(index).title))) {
      for (int i = 0; i < playlist.size(); i++) {
        if (title.equals(playlist.itemAt(i).title)) {
          return i;
        }
      }
    }
    return index;
  }

  private void playTrack(int index) {
    releasePlayer();
    if (playlist == null || !playlist.isValidIndex(index)) {
      stop();
      return;
    }
    playlist.setCurrentIndex(index);
    currentItem = playlist.itemAt(index);
    setState(PlaybackState.Preparing);
    send(broadcast("TRACK_CHANGED"));
    send(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getTitle()));
    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      if (currentItem.isLocalAsset()) {
        String folder = playlist.folder;
        try (AssetFileDescriptor fd = getAssets().openFd(
            folder != null && !"".equals(folder) ? folder + "/" + currentItem.url : currentItem.url)) {
          player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
      } else {
        player.setDataSource(currentItem.url);
      }
      player.prepareAsync();
    } catch (IOException | RuntimeException e) {
      fail();
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    prepared = true;
    mp.start();
    setState(PlaybackState.Playing);
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    // advance follows the repeat and shuffle modes; -1 (end of the list) stops.
    playTrack(playlist != null ? playlist.advance(Playlist.AdvanceReason.TRACK_ENDED) : -1);
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    fail();
    return true;
  }

  /**
   * A track that cannot be played ends Stopped, followed by an ERROR broadcast naming it.
   */
  private void fail() {
    String message = getString(R.string.error_unable_to_play, getTitle());
    stop();
    send(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
  }

  private void stop() {
    releasePlayer();
    currentItem = null;
    setState(PlaybackState.Stopped);
    stopSelf();
  }

  private void releasePlayer() {
    prepared = false;
    if (player != null) {
      player.release();
      player = null;
    }
  }

  /**
   * Records the state in the list, reports it, and is in the foreground only while playing.
   */
  private void setState(PlaybackState newState) {
    state = newState;
    if (playlist != null) {
      playlist.playbackState = newState;
    }
    send(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
        .putExtra(EXTRA + "PLAYER_TYPE", 0));
    if (newState == PlaybackState.Playing) {
      Intent open = new Intent();
      if (playlist != null && playlist.owner != null) {
        open.setClassName(this, playlist.owner);
      }
      open.putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL)
          .setSmallIcon(android.R.drawable.ic_media_play)
          .setContentTitle(getTitle())
          .setContentText(playlist != null ? playlist.title : null)
          .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
          .setOngoing(true)
          .build());
    } else if (newState != PlaybackState.Preparing) {
      stopForeground(newState == PlaybackState.Stopped);
    }
  }

  private Intent broadcast(String name) {
    return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
  }

  private void send(Intent intent) {
    broadcastManager.sendBroadcast(intent);
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public void setPlaylist(Playlist list) {
    playlist = list;
  }

  public void setAutoStart(boolean start) {
    autoStart = start;
  }

  public PlaybackState getPlaybackState() {
    return state;
  }

  public boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  public boolean isStopped() {
    return state == PlaybackState.Stopped;
  }

  public boolean isPrepared() {
    return prepared;
  }

  /**
   * True while a remote track (not a bundled asset) is loaded.
   */
  public boolean isStreaming() {
    return state != PlaybackState.Stopped && currentItem != null && currentItem.isRemote();
  }

  public int getPosition() {
    return prepared ? player.getCurrentPosition() : -1;
  }

  public int getDuration() {
    return prepared ? player.getDuration() : -1;
  }

  /**
   * The current track's title, its url when untitled, or the no-track text.
   */
  public String getTitle() {
    if (currentItem == null) {
      return getString(R.string.no_track);
    }
    return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public void seekTo(int position) {
    if (prepared) {
      player.seekTo(position);
      send(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
    }
  }

  public Playlist.RepeatMode getRepeatMode() {
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public void setRepeatMode(Playlist.RepeatMode mode) {
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  public String getPlayAction() {
    return ACTION + "PLAY";
  }

  public String getPauseAction() {
    return ACTION + "PAUSE";
  }

  public String getStopAction() {
    return ACTION + "STOP";
  }

  public String getPreviousAction() {
    return ACTION + "PREVIOUS";
  }

  public String getNextAction() {
    return ACTION + "NEXT";
  }
}
