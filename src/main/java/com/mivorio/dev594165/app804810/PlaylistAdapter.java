/*
 * Binds a Playlist to RecyclerView rows. getItemCount and getItem read the playlist field, and
 * each bind fills one position and marks the playlist's current index. Each holder sends taps and
 * context-menu creation to the two listeners, along with its current adapter position. setPlaylist
 * swaps the data and rebinds every row. A null playlist gives zero rows, so onBindViewHolder,
 * which uses playlist without a check, is never reached.
 */
package com.mivorio.dev594165.app804810;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * Shows a Playlist's tracks, one row each (title, description, the list's image), the current
 * track in bold and activated. A tap plays the row; a long press opens the row's context menu,
 * whose picks reach the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
  /**
   * Gets the adapter position of the tapped row.
   */
  public interface OnTrackClickListener {
    void onTrackClick(int position);
  }

  /**
   * Lets the caller fill a row's context menu; position is the row's adapter position when the
   * menu is built.
   */
  public interface OnTrackContextMenuListener {
    void onCreateTrackContextMenu(ContextMenu menu, int position);
  }

  private final Context context;
  private final OnTrackClickListener clickListener;
  private final OnTrackContextMenuListener menuListener;
  /**
   * Layout resource inflated for every row; it must hold row_title, row_description and row_image,
   * which TrackHolder looks up.
   */
  private final int rowLayout;
  /**
   * Not final, so setPlaylist can replace it; may be null, which getItemCount and getItem treat as
   * an empty list.
   */
  private Playlist playlist;

  public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
      OnTrackContextMenuListener menuListener, Playlist playlist, int rowLayout) {
    this.context = context;
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
  }

  /**
   * No finer change is known, so notifyDataSetChanged rebinds every visible row.
   */
  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  public AudioItem getItem(int position) {
    return playlist != null ? playlist.itemAt(position) : null;
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // attachToRoot is false because RecyclerView adds the row itself; parent is passed so the row
    // layout's params are resolved.
    return new TrackHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
  }

  @Override
  public void onBindViewHolder(TrackHolder holder, int position) {
    AudioItem item = getItem(position);
    // Only reached while getItemCount is above zero, so playlist is non-null here.
    boolean current = playlist.isCurrentIndex(position);
    holder.title.setText(item != null ? item.title : "");
    holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    holder.description.setText(item != null ? item.description : "");
    // A missing or empty description hides the line instead of leaving a blank gap.
    holder.description.setVisibility(item != null && !TextUtils.isEmpty(item.description) ? View.VISIBLE : View.GONE);
    // The activated state lets the row's background selector mark the current track.
    holder.itemView.setActivated(current);
    // Every row shows the same picture, the playlist's image, loaded by Glide; without a URL a
    // platform play icon is used.
    if (!TextUtils.isEmpty(playlist.imageUrl)) {
      Glide.with(context).load(playlist.imageUrl).into(holder.image);
    } else {
      holder.image.setImageResource(android.R.drawable.ic_media_play);
    }
  }

  /**
   * An inner class rather than a static one, so it can reach the adapter's two listeners.
   */
  class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
      View.OnCreateContextMenuListener {
    final TextView title;
    final TextView description;
    final ImageView image;

    TrackHolder(View row) {
      super(row);
      title = (TextView) row.findViewById(R.id.row_title);
      description = (TextView) row.findViewById(R.id.row_description);
      image = (ImageView) row.findViewById(R.id.row_image);
      row.setOnClickListener(this);
      // A view with this listener is long-clickable: a long press calls showContextMenu, and the
      // activity's window routes the picks to onContextItemSelected.
      row.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View v) {
      // NO_POSITION means the row was removed or the data changed before the next layout; such
      // taps are dropped.
      if (getAdapterPosition() != RecyclerView.NO_POSITION && clickListener != null) {
        clickListener.onTrackClick(getAdapterPosition());
      }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      // Same guard as onClick: no menu items are added for a row without a valid position.
      if (getAdapterPosition() != RecyclerView.NO_POSITION && menuListener != null) {
        menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
      }
    }
  }
}
