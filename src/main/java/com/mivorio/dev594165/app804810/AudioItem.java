package com.mivorio.dev594165.app804810;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a Playlist. The url is an asset path (relative to the list's folder) for a bundled
 * file, and an http(s) address for everything else.
 */
public class AudioItem implements Parcelable {
  /**
   * Read from the *_track_types string arrays by name, case ignored.
   */
  public enum Type {
    ASSET, REMOTE, STREAM, PODCAST;

    public boolean isLiveStream() {
      return this == STREAM;
    }

    static Type parse(String name) {
      return valueOf(name.trim().toUpperCase(Locale.US));
    }
  }

  private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

  public String title;
  public String artist;
  public String album;
  public String year;
  public String url;
  public String description;
  public Type type;

  public AudioItem(String url, String title, String description, Type type) {
    this.url = url;
    this.title = title;
    this.description = description;
    this.type = type != null ? type : Type.ASSET;
  }

  public static AudioItem empty() {
    return EMPTY;
  }

  public boolean isRemote() {
    return url != null && (url.startsWith("http://") || url.startsWith("https://"));
  }

  /**
   * A remote file can be downloaded into the cache; a live stream has no end to download.
   */
  public boolean isCacheable() {
    return isRemote() && !type.isLiveStream();
  }

  public boolean isLocalAsset() {
    return type == Type.ASSET && !isRemote();
  }

  public boolean matches(AudioItem other) {
    return other != null && type == other.type && TextUtils.equals(url, other.url)
        && TextUtils.equals(title, other.title);
  }

  public static boolean isSameTrack(AudioItem a, AudioItem b) {
    return a == b || (a != null && a.matches(b));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(title);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
    out.writeString(url);
    out.writeString(description);
    out.writeString(type.name());
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      String title = in.readString();
      String artist = in.readString();
      String album = in.readString();
      String year = in.readString();
      AudioItem item = new AudioItem(in.readString(), title, in.readString(), Type.valueOf(in.readString()));
      item.artist = artist;
      item.album = album;
      item.year = year;
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
