/*
 * Keeps a fixed list of audio tracks with a current index and, once shuffled, a permutation that
 * advance() and previous() walk through position(). PlaylistExpander collects tracks from
 * string-array resources, turning each podcast entry into remote tracks by parsing an RSS feed
 * fetched over HTTP or read from the assets, and build() turns the result into a Playlist.
 * PlaylistLoader writes a Playlist as JSON to an app-private file and reads it back. The static
 * assets field, set by keep() from a passed Context, must be set before a non-http feed path is
 * read.
 */
package com.mivorio.dev594165.app804810;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with its metadata, a current index and a play order (the identity,
 * or a permutation once shuffled). Lists are built by PlaylistExpander and stored by
 * PlaylistLoader.
 */
public class Playlist {
  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  /** MANUAL is a user's next; TRACK_ENDED is the end of a track, where ONE_TRACK repeats. */
  public enum AdvanceReason { MANUAL, TRACK_ENDED }

  public enum PlaylistSource { AUTOMATIC, USER }

  private static Random random;
  // Bundled feeds are read from the assets of the last Context handed to this class.
  private static AssetManager assets;

  public String id;
  public String name;
  public String title;
  public String artist;
  public String album;
  public String genre;
  public String author;
  public String description;
  public String link;
  public String copyright;
  public String imageUrl;
  public String folder;
  public String owner;
  public PlaylistSource source = PlaylistSource.AUTOMATIC;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

  /**
   * An unmodifiable copy of the tracks given to the constructor, so later changes to the caller's
   * list, such as the expander's tracks, do not reach the playlist.
   */
  private final List<AudioItem> items;
  // order[n] is the position of the n-th track to play when shuffled.
  private int[] order;
  private int currentIndex = -1;

  /**
   * The play order starts as the identity, so until shuffle() runs a SHUFFLE list plays in list
   * order.
   */
  Playlist(String id, String name, List<AudioItem> tracks) {
    this.id = id;
    this.name = name;
    items = Collections.unmodifiableList(new ArrayList<AudioItem>(tracks));
    order = new int[items.size()];
    for (int i = 0; i < order.length; i++) {
      order[i] = i;
    }
  }

  /**
   * Stores the application context's AssetManager, or the given context's when it has none; a null
   * context keeps the earlier value. The methods that take a Context call this, save() excepted,
   * so readFeed can open assets later.
   */
  static void keep(Context context) {
    if (context != null) {
      assets = context.getApplicationContext() != null ? context.getApplicationContext().getAssets() : context.getAssets();
    }
  }

  /** Prepares the shared random source used by shuffle. */
  public static synchronized void init() {
    if (random == null) {
      random = new Random();
    }
  }

  /** True when one entry of the arrays is a podcast feed, which must be expanded into tracks. */
  public static boolean isExpandable(Context context, int typesResId, int filesResId) {
    keep(context);
    String[] types = context.getResources().getStringArray(typesResId);
    String[] files = context.getResources().getStringArray(filesResId);
    // Walks only as far as the shorter array, and a podcast entry with an empty file name does not
    // count.
    for (int i = 0; i < types.length && i < files.length; i++) {
      if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PODCAST && !TextUtils.isEmpty(files[i])) {
        return true;
      }
    }
    return false;
  }

  public int size() {
    return items.size();
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  public AudioItem itemAt(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  /** The cache key of a track: its url. */
  public String keyAt(int index) {
    return isValidIndex(index) ? items.get(index).url : null;
  }

  public int indexOf(AudioItem item) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).matches(item)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * TextUtils.equals treats two nulls as equal, so a null url finds the first track without a url.
   */
  public int indexOf(String url) {
    for (int i = 0; i < items.size(); i++) {
      if (TextUtils.equals(items.get(i).url, url)) {
        return i;
      }
    }
    return -1;
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  /** An index off the list clears the current track (-1). */
  public void setCurrentIndex(int index) {
    currentIndex = isValidIndex(index) ? index : -1;
  }

  public boolean isCurrentIndex(int index) {
    return index != -1 && index == currentIndex;
  }

  public AudioItem currentItem() {
    return itemAt(currentIndex);
  }

  /**
   * Finds the step n of the play order that lands on the current track, by a linear scan. Example:
   * SHUFFLE with order {2, 0, 1} and currentIndex 0 gives 1; with no current track the result is
   * -1.
   */
  private int playPosition() {
    for (int n = 0; n < order.length; n++) {
      if (position(n) == currentIndex) {
        return n;
      }
    }
    return -1;
  }

  /**
   * SEQUENTIAL ignores order entirely, so switching modes back and forth keeps the last shuffle.
   */
  private int position(int n) {
    return shuffleMode == ShuffleMode.SHUFFLE ? order[n] : n;
  }

  /**
   * Moves to the next track in play order and returns its index. At the end of the list it wraps
   * around with ALL_TRACKS, and otherwise returns -1 and keeps the current track. At a track's end
   * ONE_TRACK plays the same track again.
   */
  public int advance(AdvanceReason reason) {
    if (items.isEmpty()) {
      return -1;
    }
    // Only a track's end repeats it under ONE_TRACK, and only when a track is current; a manual
    // next moves on as usual.
    if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
      return currentIndex;
    }
    // With no current track playPosition is -1, so playback starts at step 0. Example: 3 tracks,
    // SEQUENTIAL, current 2: n is 3, so OFF and ONE_TRACK return -1 with currentIndex still 2,
    // while ALL_TRACKS moves to 0.
    int n = playPosition() + 1;
    if (n >= items.size()) {
      if (repeatMode != RepeatMode.ALL_TRACKS) {
        return -1;
      }
      n = 0;
    }
    currentIndex = position(n);
    return currentIndex;
  }

  /** Moves to the previous track in play order (wrapping with ALL_TRACKS) and returns its index. */
  public int previous() {
    if (items.isEmpty()) {
      return -1;
    }
    // Before the first step, ALL_TRACKS or having no current track goes to the last step of the
    // play order; otherwise step 0 is kept, so previous on the first track returns that same
    // track.
    int n = playPosition() - 1;
    if (n < 0) {
      n = repeatMode == RepeatMode.ALL_TRACKS || currentIndex == -1 ? items.size() - 1 : 0;
    }
    currentIndex = position(n);
    return currentIndex;
  }

  /** Draws a new play order that starts with the current track. */
  public void shuffle() {
    init();
    int[] next = new int[order.length];
    for (int i = 0; i < next.length; i++) {
      next[i] = i;
    }
    // A Fisher-Yates pass over the identity: drawing j from 0 to i makes every permutation equally
    // likely.
    for (int i = next.length - 1; i > 0; i--) {
      int j = random.nextInt(i + 1);
      int t = next[i];
      next[i] = next[j];
      next[j] = t;
    }
    // Swaps the current track into step 0. Example: next {1, 2, 0} and currentIndex 0: at i = 2
    // the 0 and the 1 trade places, giving {0, 2, 1}. With no current track the loop is skipped.
    for (int i = 0; i < next.length && currentIndex != -1; i++) {
      if (next[i] == currentIndex) {
        next[i] = next[0];
        next[0] = currentIndex;
      }
    }
    // The order is replaced even under SEQUENTIAL, where position() ignores it until SHUFFLE is
    // set.
    order = next;
  }

  /** The same tracks in the same order, shuffled into the same play order. */
  public boolean hasSameShuffle(Playlist other) {
    return other == this || (isIdenticalTo(other) && Arrays.equals(order, other.order));
  }

  /** The same list (same id), whatever its tracks. */
  public boolean isSameAs(Playlist other) {
    return other != null && TextUtils.equals(id, other.id);
  }

  /** The same tracks in the same order. */
  public boolean isIdenticalTo(Object other) {
    if (!(other instanceof Playlist) || ((Playlist) other).size() != size()) {
      return false;
    }
    for (int i = 0; i < items.size(); i++) {
      if (!items.get(i).matches(((Playlist) other).items.get(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Builds a Playlist. With a Context it builds the bundled list straight from the resources (or
   * the empty shell that a manager expands); with an id and a name the managers add tracks from
   * the arrays, expanding podcast feeds, fetched over HTTP or read from the assets, into remote
   * tracks. cancel() may be called from any thread; a cancelled or failed expander builds null.
   */
  public static class PlaylistExpander {
    /**
     * Used as both id and name by build() when the constructor gave none, as the Context
     * constructor does.
     */
    public String storageKeyPrefix;
    public String owner;
    public String title;
    public String artist;
    public String album;
    public String genre;
    public String author;
    public String description;
    public String link;
    public String copyright;
    public String imageUrl;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;

    private final String id;
    private final String name;
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * Changed only through moveTo(), under this object's lock, so cancel() on another thread and
     * the loading thread agree on one outcome.
     */
    private PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
    /**
     * The feed connection last opened, written under the lock so cancel() on another thread can
     * disconnect it.
     */
    private HttpURLConnection connection;

    public PlaylistExpander(Context context) {
      this(null, null);
      keep(context);
      // The title defaults to the app's label; parseFeed fills title only while it is null, so
      // this label wins over a feed's channel title.
      title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public PlaylistExpander(String id, String name) {
      this.id = id;
      this.name = name;
    }

    public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
        int descriptionsResId, int typesResId) {
      keep(context);
      return addTracks(context.getResources().getStringArray(filesResId), context.getResources().getStringArray(titlesResId),
          context.getResources().getStringArray(descriptionsResId), context.getResources().getStringArray(typesResId));
    }

    /**
     * Runs only from PENDING: a second call, or one after cancel(), returns without adding
     * anything. titles and descriptions may be shorter than files and fall back to "", while a
     * shorter types array throws inside the try and ends in FAILED.
     */
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
      if (!moveTo(PlaylistLoader.LoadState.RUNNING)) {
        return this;
      }
      try {
        // Cancellation is checked before each entry, so a cancel() between entries stops the loop.
        for (int i = 0; i < files.length && !isCancelled(); i++) {
          AudioItem.Type type = AudioItem.Type.parse(types[i]);
          if (type == AudioItem.Type.PODCAST) {
            readFeed(files[i]);
          } else {
            tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                i < descriptions.length ? descriptions[i] : "", type));
          }
        }
        // Has no effect after a cancel(): CANCELLED is final, so build() still returns null.
        moveTo(PlaylistLoader.LoadState.DONE);
        // cancel() disconnects from another thread, on which the JDK's connection may fail with a
        // RuntimeException (a NullPointerException) instead of an IOException.
      } catch (IOException | XmlPullParserException | RuntimeException e) {
        e.printStackTrace();
        moveTo(PlaylistLoader.LoadState.FAILED);
      }
      return this;
    }

    private void readFeed(String file) throws IOException, XmlPullParserException {
      InputStream in;
      HttpURLConnection c = null;
      // Only http and https paths are fetched; any other path is an asset name, opened through the
      // AssetManager that keep() stored.
      if (file.startsWith("http://") || file.startsWith("https://")) {
        c = (HttpURLConnection) new URL(file).openConnection();
        // Published before the response is awaited, so a cancel() during the blocking
        // getResponseCode() can disconnect it.
        synchronized (this) {
          connection = c;
        }
        if (c.getResponseCode() / 100 != 2) {
          throw new IOException("HTTP " + c.getResponseCode() + " " + file);
        }
        in = c.getInputStream();
      } else {
        in = assets.open(file);
      }
      try {
        parseFeed(in);
      } finally {
        in.close();
        if (c != null) {
          c.disconnect();
        }
      }
    }

    // Channel fields fill the list's metadata where it has none; each <item> with an enclosure
    // becomes a remote track, its album the channel title and its year from pubDate.
    private void parseFeed(InputStream in) throws IOException, XmlPullParserException {
      XmlPullParser p = Xml.newPullParser();
      p.setInput(in, null);
      String channel = null;
      String channelAuthor = null;
      AudioItem item = null;
      // Stops on cancellation too; the tracks added so far stay in the list, but build() returns
      // null for a cancelled expander.
      for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT && !isCancelled(); e = p.next()) {
        String tag = p.getName();
        if (e == XmlPullParser.END_TAG && "item".equals(tag)) {
          // An item becomes a track only if an enclosure gave it a non-empty url.
          if (item != null && !TextUtils.isEmpty(item.url)) {
            tracks.add(item);
          }
          item = null;
        } else if (e != XmlPullParser.START_TAG) {
          continue;
        } else if ("item".equals(tag)) {
          item = new AudioItem(null, "", "", AudioItem.Type.REMOTE);
          item.album = channel;
          item.artist = channelAuthor;
        } else if ("enclosure".equals(tag) && item != null) {
          item.url = p.getAttributeValue(null, "url");
        } else if ("itunes:image".equals(tag) && item == null && imageUrl == null) {
          imageUrl = p.getAttributeValue(null, "href");
        } else if (item != null) {
          if ("title".equals(tag)) {
            item.title = p.nextText().trim();
          } else if ("description".equals(tag) || "itunes:summary".equals(tag) && TextUtils.isEmpty(item.description)) {
            item.description = p.nextText().trim();
          } else if ("author".equals(tag) || "itunes:author".equals(tag)) {
            item.artist = p.nextText().trim();
          } else if ("pubDate".equals(tag)) {
            // The year is the first run of exactly four digits between word boundaries in the
            // pubDate text, or null when there is none.
            Matcher m = Pattern.compile("\\b(\\d{4})\\b").matcher(p.nextText());
            item.year = m.find() ? m.group(1) : null;
          }
        } else if ("title".equals(tag) && channel == null) {
          channel = p.nextText().trim();
          title = title == null ? channel : title;
        } else if ("author".equals(tag) || "itunes:author".equals(tag)) {
          channelAuthor = p.nextText().trim();
          author = author == null ? channelAuthor : author;
        } else if ("link".equals(tag) && link == null) {
          link = p.nextText().trim();
        } else if ("description".equals(tag) && description == null) {
          description = p.nextText().trim();
        } else if ("copyright".equals(tag) && copyright == null) {
          copyright = p.nextText().trim();
        } else if ("url".equals(tag) && imageUrl == null) {
          imageUrl = p.nextText().trim();
        }
      }
    }

    // PENDING may start, RUNNING may end; CANCELLED, DONE and FAILED are final.
    private synchronized boolean moveTo(PlaylistLoader.LoadState next) {
      // RUNNING is allowed only from PENDING, every other target from PENDING or RUNNING; so a
      // cancel() before addTracks() also blocks the start.
      boolean allowed = next == PlaylistLoader.LoadState.RUNNING ? state == PlaylistLoader.LoadState.PENDING
          : state == PlaylistLoader.LoadState.PENDING || state == PlaylistLoader.LoadState.RUNNING;
      if (allowed) {
        state = next;
      }
      return allowed;
    }

    public void cancel() {
      HttpURLConnection c;
      synchronized (this) {
        // Returns early once the state is final, so a second cancel() or one after DONE does
        // nothing; the disconnect itself runs after the lock is released.
        if (!moveTo(PlaylistLoader.LoadState.CANCELLED)) {
          return;
        }
        c = connection;
      }
      if (c != null) {
        c.disconnect();
      }
    }

    public synchronized boolean isCancelled() {
      return state == PlaylistLoader.LoadState.CANCELLED;
    }

    public synchronized boolean isPending() {
      return state == PlaylistLoader.LoadState.PENDING;
    }

    public synchronized boolean isRunning() {
      return state == PlaylistLoader.LoadState.RUNNING;
    }

    public synchronized Playlist build() {
      // A PENDING or RUNNING expander still builds, with the tracks collected so far.
      if (state == PlaylistLoader.LoadState.CANCELLED || state == PlaylistLoader.LoadState.FAILED) {
        return null;
      }
      Playlist playlist = new Playlist(id != null ? id : storageKeyPrefix, name != null ? name : storageKeyPrefix, tracks);
      playlist.title = title;
      playlist.artist = artist;
      playlist.album = album;
      playlist.genre = genre;
      playlist.author = author;
      playlist.description = description;
      playlist.link = link;
      playlist.copyright = copyright;
      playlist.imageUrl = imageUrl;
      playlist.owner = owner;
      playlist.source = source;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      // Shuffled with no current track, so the play order is a plain random permutation.
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
      return playlist;
    }
  }

  /**
   * Reads or writes a Playlist as JSON in an app-private file: its metadata, modes, tracks, play
   * order, current index and the save time.
   */
  public static class PlaylistLoader {
    public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    /**
     * Volatile and public so another thread can change it, e.g. to CANCELLED, and the read loop in
     * load() sees the change at its next buffer.
     */
    public volatile LoadState state = LoadState.PENDING;
    public long timestamp;
    private Playlist playlist;

    public PlaylistLoader() {
    }

    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    public boolean isCancelled() {
      return state == LoadState.CANCELLED;
    }

    public boolean hasFailed() {
      return state == LoadState.FAILED;
    }

    public boolean isPending() {
      return state == LoadState.PENDING;
    }

    public boolean isRunning() {
      return state == LoadState.RUNNING;
    }

    /**
     * Only leaves RUNNING, so a state set from outside during load() or save(), such as CANCELLED,
     * is not overwritten.
     */
    private void end(LoadState next) {
      if (state == LoadState.RUNNING) {
        state = next;
      }
    }

    /** Reads the file; FileNotFoundException when there is none. A cancelled loader reads nothing. */
    public void load(Context context, String fileName) throws IOException {
      keep(context);
      if (state == LoadState.CANCELLED) {
        return;
      }
      // Any state other than CANCELLED, DONE and FAILED included, may start a new load.
      state = LoadState.RUNNING;
      try {
        InputStream in = context.openFileInput(fileName);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
          byte[] buffer = new byte[8192];
          // Stops early when the state leaves RUNNING; the bytes read so far are then dropped and
          // playlist is left as it was.
          for (int n; (n = in.read(buffer)) != -1 && state == LoadState.RUNNING; ) {
            bytes.write(buffer, 0, n);
          }
        } finally {
          in.close();
        }
        if (state != LoadState.RUNNING) {
          return;
        }
        // A missing timestamp or malformed JSON throws JSONException, reported as an IOException
        // naming the file, with the state FAILED.
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        timestamp = json.getLong("timestamp");
        playlist = fromJson(json);
        end(LoadState.DONE);
      } catch (JSONException e) {
        end(LoadState.FAILED);
        throw new IOException(fileName + ": " + e.getMessage(), e);
      } catch (IOException e) {
        end(LoadState.FAILED);
        throw e;
      }
    }

    public Playlist toPlaylist(Context context) {
      keep(context);
      return playlist;
    }

    /** Writes the playlist; timestamp becomes the save time. */
    public void save(Context context, String fileName) throws IOException {
      // Unlike load(), save() starts even from CANCELLED.
      state = LoadState.RUNNING;
      try {
        timestamp = System.currentTimeMillis();
        // The JSON is fully built before the file is opened, so a JSONException leaves an existing
        // file untouched.
        JSONObject json = toJson(playlist).put("timestamp", timestamp);
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
          out.write(json.toString().getBytes("UTF-8"));
        } finally {
          out.close();
        }
        end(LoadState.DONE);
      } catch (JSONException e) {
        end(LoadState.FAILED);
        throw new IOException(fileName + ": " + e.getMessage(), e);
      } catch (IOException e) {
        end(LoadState.FAILED);
        throw e;
      }
    }

    private static JSONObject toJson(Playlist p) throws JSONException {
      JSONArray tracks = new JSONArray();
      for (AudioItem item : p.items) {
        // org.json drops a key whose value is null, so unset fields are simply absent and read
        // back as null through optString(key, null).
        tracks.put(new JSONObject().put("title", item.title).put("artist", item.artist).put("album", item.album)
            .put("year", item.year).put("url", item.url).put("description", item.description)
            .put("type", item.type.name()));
      }
      JSONArray order = new JSONArray();
      // The order is saved in every mode, so an earlier shuffle comes back with the list.
      for (int position : p.order) {
        order.put(position);
      }
      return new JSONObject().put("id", p.id).put("name", p.name).put("title", p.title).put("artist", p.artist)
          .put("album", p.album).put("genre", p.genre).put("author", p.author).put("description", p.description)
          .put("link", p.link).put("copyright", p.copyright).put("imageUrl", p.imageUrl).put("folder", p.folder)
          .put("owner", p.owner).put("source", p.source.name()).put("shuffleMode", p.shuffleMode.name())
          .put("repeatMode", p.repeatMode.name()).put("currentIndex", p.currentIndex).put("order", order)
          .put("tracks", tracks);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
      JSONArray tracks = json.getJSONArray("tracks");
      List<AudioItem> items = new ArrayList<AudioItem>();
      for (int i = 0; i < tracks.length(); i++) {
        JSONObject t = tracks.getJSONObject(i);
        AudioItem item = new AudioItem(t.optString("url", null), t.optString("title", null),
            t.optString("description", null), AudioItem.Type.parse(t.getString("type")));
        item.artist = t.optString("artist", null);
        item.album = t.optString("album", null);
        item.year = t.optString("year", null);
        items.add(item);
      }
      Playlist p = new Playlist(json.optString("id", null), json.optString("name", null), items);
      p.title = json.optString("title", null);
      p.artist = json.optString("artist", null);
      p.album = json.optString("album", null);
      p.genre = json.optString("genre", null);
      p.author = json.optString("author", null);
      p.description = json.optString("description", null);
      p.link = json.optString("link", null);
      p.copyright = json.optString("copyright", null);
      p.imageUrl = json.optString("imageUrl", null);
      p.folder = json.optString("folder", null);
      p.owner = json.optString("owner", null);
      // Enums are stored by name(), so renaming a constant makes older files fail in valueOf when
      // read.
      p.source = PlaylistSource.valueOf(json.getString("source"));
      p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
      p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
      JSONArray order = json.getJSONArray("order");
      // The saved order needs one entry per track; e.g. 4 tracks with 3 entries is rejected as a
      // JSONException.
      if (order.length() != p.order.length) {
        throw new JSONException("order does not match the tracks");
      }
      for (int n = 0; n < order.length(); n++) {
        p.order[n] = order.getInt(n);
      }
      // Goes through setCurrentIndex, so a saved index off the list, e.g. 5 with 3 tracks, becomes
      // -1.
      p.setCurrentIndex(json.getInt("currentIndex"));
      return p;
    }
  }
}
