/*
 * Binds a playlist's episodes to RecyclerView rows, each showing a title, an optional formatted
 * date and an optional status label. The playlist and the audio cache are held by reference and
 * read again on every bind, so the setters only swap the reference and redraw every row. Each
 * row's holder passes taps and context-menu creation to the two listeners along with the row's
 * adapter position. The listeners look up the episode themselves, for example through getItem.
 */
package com.mivorio.dev476632.app493617;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * One row per episode of a playlist: its title, its date and its download state from the audio
 * cache, or for the playlist's current track whether it plays or pauses. A tap opens the episode; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.EpisodeHolder> {

	/**
	 * Called with the row's adapter position when it is tapped. The listener resolves the episode
	 * itself.
	 */
	public interface EpisodeClickListener {
		void onEpisodeClick(int position);
	}

	public interface EpisodeMenuListener {
		void onCreateEpisodeContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final EpisodeClickListener clickListener;
	private final EpisodeMenuListener menuListener;
	/**
	 * Layout resource inflated for every row. It must contain views with the ids episode_title,
	 * episode_date and episode_status, because EpisodeHolder looks them up by those ids.
	 */
	private final int rowLayout;
	private Playlist playlist;
	private AudioCacheApi cache;

	/**
	 * Both playlist and cache may be null. Without a playlist the list is empty. Without a cache
	 * every episode except the current track gets state NONE and shows no status label.
	 */
	public PlaylistAdapter(Context context, EpisodeClickListener clickListener, EpisodeMenuListener menuListener,
	                       Playlist playlist, AudioCacheApi cache, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.cache = cache;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	// null stops the rows from reading the cache.
	public void setCacheObserver(AudioCacheApi cache) {
		this.cache = cache;
		notifyDataSetChanged();
	}

	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// Returning 0 when there is no playlist means RecyclerView binds no rows, so
		// onBindViewHolder runs only while a playlist is set.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public EpisodeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new EpisodeHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(EpisodeHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		Date date = DateParser.parse(item.dateText);
		holder.date.setText(date != null ? DateUtils.formatDateTime(context, date.getTime(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : "");
		// A date that does not parse hides the date view completely instead of leaving an empty
		// line.
		holder.date.setVisibility(date != null ? View.VISIBLE : View.GONE);
		CacheItem.CacheState state = cache != null ? cache.getState(item.uri) : CacheItem.CacheState.NONE;
		// The playlist's current track shows whether the player plays or pauses it.
		if (playlist.isCurrentItem(position) && playlist.playbackState == AudioService.PlaybackState.Playing) {
			state = CacheItem.CacheState.PLAYING;
		} else if (playlist.isCurrentItem(position) && playlist.playbackState == AudioService.PlaybackState.Paused) {
			state = CacheItem.CacheState.PAUSED;
		}
		// NONE, READY and STOPPED hide the label. Example: if the cache reports READY for the
		// current track while the player is paused, the row still shows the PAUSED text, because
		// the override above has already replaced the state.
		boolean shown = state != CacheItem.CacheState.NONE && state != CacheItem.CacheState.READY
				&& state != CacheItem.CacheState.STOPPED;
		holder.status.setText(shown ? state.getDisplayText(context) : "");
		holder.status.setVisibility(shown ? View.VISIBLE : View.GONE);
	}

	final class EpisodeHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView date;
		final TextView status;

		EpisodeHolder(View row) {
			super(row);
			title = row.findViewById(R.id.episode_title);
			date = row.findViewById(R.id.episode_date);
			status = row.findViewById(R.id.episode_status);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition is read when the row is tapped, so the listener gets the row's
			// current position rather than the one it was bound at.
			clickListener.onEpisodeClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateEpisodeContextMenu(menu, getAdapterPosition());
		}
	}
}
