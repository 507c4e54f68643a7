/*
 * Binds each row of a Playlist to a RowHolder. Taps and long presses go from the holder to the
 * screen's listeners with the holder's adapter position as the track index. The menu entries
 * depend on the playerState field that AudioService.setState keeps up to date in the playlist. The
 * adapter keeps only a reference to the playlist, so a change to it shows up once setPlaylist or
 * another notify call redraws the rows.
 */
package com.zallerel.republik;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description, the current track in bold and activated. A tap
 * reports the track index to the OnTrackSelectedListener. A long press opens the row's context
 * menu: the screen's own entries from the OnTrackContextListener, then the playback and download
 * entries (groups 11 to 19, item id = track index) that fit the track, which the screen's
 * onContextItemSelected handles; a screen that handles none overrides addTrackActions.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

	public interface OnTrackSelectedListener {
		void onTrackSelected(int trackIndex);
	}

	public interface OnTrackContextListener {
		void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
	}

	private final LayoutInflater inflater;
	private final OnTrackSelectedListener selectedListener;
	private final OnTrackContextListener contextListener;
	private final int rowLayout;
	/**
	 * May be null; the list is then empty.
	 */
	private Playlist playlist;

	public AudioListAdapter(Context context, OnTrackSelectedListener selectedListener,
			OnTrackContextListener contextListener, Playlist playlist, @LayoutRes int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.selectedListener = selectedListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws every row, since the old and new playlists are not compared.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		// Null when there is no playlist.
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// playlist is not null here, because getItemCount gives 0 without one and no row is bound.
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		// Row layouts can style the activated state to mark the current track.
		holder.itemView.setActivated(current);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
	}

	/**
	 * Adds the groups 11 to 19 that apply to the track: downloads (11 download and play,
	 * 12 download, 13 cancel download, 19 delete download) for downloadable files that are not
	 * live streams; for the current track, by the player state the playlist holds, 15 play when
	 * paused, 16 pause when playing, 17 stop and, except for a live stream, 18 restart when
	 * playing or paused; 14 play for any other track.
	 */
	protected void addTrackActions(ContextMenu menu, int position) {
		// A null item adds none of the entries.
		AudioItem item = getItem(position);
		if (item == null) {
			return;
		}
		AudioService.PlayerState state = playlist.playerState;
		// Preparing counts as playing, so a track that is still loading is offered pause, not
		// play.
		boolean playing = state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing;
		boolean paused = state == AudioService.PlayerState.Paused;
		// Example: the current track, a paused remote file, gets 15, 17, 18, then 11, 12, 13 and
		// 19; any other row of it gets 14 and the four download entries.
		if (playlist.isCurrentIndex(position) && (playing || paused)) {
			if (paused) {
				menu.add(15, position, 0, R.string.audio_context_menu_play);
			} else {
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
			}
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
			if (!item.type.isLiveStream()) {
				menu.add(18, position, 0, R.string.audio_context_menu_restart);
			}
		} else {
			// A stopped current track is offered play (14) like any other row.
			menu.add(14, position, 0, R.string.audio_context_menu_play);
		}
		if (item.isDownloadable() && !item.type.isLiveStream()) {
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
		}
	}

	class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View view) {
			super(view);
			// Every rowLayout must contain views with the ids title and description.
			title = (TextView) view.findViewById(R.id.title);
			description = (TextView) view.findViewById(R.id.description);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is read at tap time, so it follows rows that have moved since they were
			// bound.
			selectedListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			// The screen's entries are added first, so they come before the track actions.
			contextListener.onCreateTrackContextMenu(menu, position);
			addTrackActions(menu, position);
		}
	}
}
