package com.drarivex.contentbase.ui.material;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.SpotifyUtils;
import com.drarivex.contentbase.engine.types.spotify.SpotifyTracksItem;
import com.drarivex.contentbase.ui.material.ViewHolders.LoadingHolder;
import com.drarivex.contentbase.ui.material.ViewHolders.NoContentHolder;
import com.drarivex.contentbase.ui.material.ViewHolders.SpotifyHolder;
import com.drarivex.contentbase.ui.material.ViewHolders.SpotifyTrackHolder;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;

/**
 * Row 0 is always the SPOTIFY header. Track rows follow, or one LOADING or NO_ITEMS placeholder
 * when there are no tracks.
 */
public class SpotifyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

	// View types
	//
	private final SongViewType[] mSongViewTypes = SongViewType.values();

	/**
	 * Starts true, so the placeholder reads LOADING until data arrives or displayLoading(false) is
	 * called.
	 */
	private boolean mIsLoading = true;
	private boolean mIsVisible = true;

	/**
	 * Enum to represent the different view types
	 */
	public enum SongViewType
	{
		SPOTIFY,
		SONG_ITEM,
		LOADING,
		NO_ITEMS,
		NUM_TYPES // Add all new view types before this item
	}

	// Member data
	//
	private Context mContext = null;
	private LayoutInflater mInflator = null;

	// Spotify song items
	//
	private SpotifyTracksItem mSongItems = new SpotifyTracksItem();
	private String mPlaylistId = "";
	private String mOwnerId = "";

	private final SpotifyTrackHolder.SpotifyItemListener mListener;

	public SpotifyAdapter(SpotifyTrackHolder.SpotifyItemListener listener)
	{
		// Set listener
		//
		mListener = listener;
	}

	/**
	 * state must not be null; unboxing it throws NullPointerException.
	 */
	public void setIsVisible(Boolean state)
	{
		Meldelio.evaluateEvent(this, "setIsVisible", new Object[]{state});
		mIsVisible = state;
	}

	/**
	 * Gets the song view type based on position
	 *
	 * @param position The position
	 *
	 * @return The song view type
	 */
	public SongViewType getNewsViewType(int position)
	{
		Meldelio.evaluateEvent(this, "getNewsViewType", new Object[]{new Integer(position)});

		// Get view type
		//
		int viewType = getItemViewType(position);

		return viewType < mSongViewTypes.length ? mSongViewTypes[viewType] : SongViewType.SONG_ITEM;
	}

	/**
	 * Creates the view holder associated with the corresponding view type
	 *
	 * @param parent The parent view group
	 * @param viewType The view type
	 *
	 * @return The RecyclerView.ViewHolder
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
	{
		Meldelio.evaluateEvent(this, "onCreateViewHolder", new Object[]{parent, new Integer(viewType)});

		// Also supplies mContext for binding the SPOTIFY row. Binding happens after creation, so
		// it is set by then.
		if( mContext == null )
		{
			mContext = AppContextProvider.getContext();
			mInflator = LayoutInflater.from(mContext);
		}

		RecyclerView.ViewHolder holder;

		// Get the view type
		//
		SongViewType view = SongViewType.values()[viewType];

		// Create the view holder for the given view type
		//
		switch(view)
		{
			case SPOTIFY:
				holder = new SpotifyHolder(mInflator.inflate(R.layout.li_spotify_get, parent, false));
				break;

			case SONG_ITEM:
				holder = new SpotifyTrackHolder(mInflator.inflate(R.layout.card_contestant_spotify_item, parent, false));
				break;

			case LOADING:

				holder = new LoadingHolder(mInflator.inflate(R.layout.li_news_item_loading, parent, false));

				break;

			default:

				// NO_ITEMS and NUM_TYPES

				holder = new NoContentHolder(mInflator.inflate(R.layout.li_no_news_items, parent, false));

				break;
		}

		return holder;
	}

	/**
	 * Bind the view to the holder for the given position
	 *
	 * @param holder The view holder to bind to
	 * @param position The position for the holder
	 */
	@Override
	public void onBindViewHolder( RecyclerView.ViewHolder holder, int position )
	{
		Meldelio.evaluateEvent(this, "onBindViewHolder", new Object[]{holder, new Integer(position)});

		// Get the view type
		//
		SongViewType view = mSongViewTypes[getItemViewType(position)];

		// Adjust the index to match the track items index
		//
		int i = position - getHeaderCount();

		// Only logs, and only when tracks exist; binding continues.
		if(mSongItems.tracks != null && i >= mSongItems.tracks.items.size() )
		{
			Log.error(getClass(), "OnBindViewHolder unexpected index: position=" + position + " headers=" + getHeaderCount() + " mNewsItems.size()=" + mSongItems.tracks.items.size());
		}

		//Bind data
		switch(view)
		{
			case SONG_ITEM:
				((SpotifyTrackHolder)holder).bindModel( mSongItems.tracks.items.get(i).track, mListener, mIsVisible );
				break;
			// The header state is recomputed on every bind, so notifyDataSetChanged refreshes it.
			case SPOTIFY:
				SpotifyUtils.HeaderState state = SpotifyUtils.getState(mContext);
				((SpotifyHolder)holder).bindModel( mContext, state, mSongItems.is_public, mOwnerId, mPlaylistId, mSongItems.external_urls);
				break;

			case NUM_TYPES:
				// The number view type has been hit

			default:

				// Don't do anything

				break;
		}
	}

	/**
	 * Gets the type of view
	 *
	 * @param position The position for the type
	 * @return The view type for that position
	 */
	@Override
	public int getItemViewType(int position)
	{
		Meldelio.evaluateEvent(this, "getItemViewType", new Object[]{new Integer(position)});
		// Example: 4 tracks give 5 rows, and position 1 is track 0. With no tracks, position 1 is
		// the placeholder.
		return position == 0 ? SongViewType.SPOTIFY.ordinal() : mSongItems.tracks != null && !mSongItems.tracks.items.isEmpty() ? SongViewType.SONG_ITEM.ordinal() : isLoading() ? SongViewType.LOADING.ordinal() : SongViewType.NO_ITEMS.ordinal();
	}

	/**
	 * Gets the number of header view types
	 *
	 * @return The number of header views
	 */
	int getHeaderCount()
	{
		Meldelio.evaluateEvent(this, "getHeaderCount", null);
		int headers = 0;
		headers ++; //header items
		// When tracks is non-null, tracks.items must be non-null too, since it is dereferenced
		// here without a check.
		if(mSongItems.tracks == null || mSongItems.tracks.items.isEmpty()) { headers++; }
		return headers;
	}

	/**
	 * Gets the number of items
	 *
	 * @return The number of items
	 */
	@Override
	public int getItemCount()
	{
		Meldelio.evaluateEvent(this, "getItemCount", null);
		int count = 0;
		if(mSongItems != null && mSongItems.tracks != null && mSongItems.tracks.items != null)
			count = mSongItems.tracks.items.size();
		return getHeaderCount() + count;
	}

	/**
	 * Replaces the song items and playlist details
	 * @param songItems The new set of songsItems
	 */
	public void updateSongItems( SpotifyTracksItem songItems, String owner_id, String playlist_id )
	{
		Meldelio.evaluateEvent(this, "updateSongItems", new Object[]{songItems, owner_id, playlist_id});

		if( songItems != null )
		{
			displayLoading(false);
			// Keeps the caller's object by reference. Later emptyAllSongItems clears that same
			// object's track list.
			mSongItems = songItems;
			mOwnerId = owner_id;
			mPlaylistId = playlist_id;
			// Header, placeholder and track rows can all change here, so the whole set is
			// refreshed.
			notifyDataSetChanged();
		}
	}

	/**
	 * Empties the song items
	 */
	public void emptyAllSongItems()
	{
		Meldelio.evaluateEvent(this, "emptyAllSongItems", null);
		// Clears the list in place rather than replacing mSongItems, so is_public and
		// external_urls stay for the header row.
		if (mSongItems != null && mSongItems.tracks != null && mSongItems.tracks.items != null)
		{
			mSongItems.tracks.items.clear();
			notifyDataSetChanged();
		}
	}


	/**
	 * Whether there is loading underway
	 *
	 * @return Whether loading
	 */
	private boolean isLoading()
	{
		Meldelio.evaluateEvent(this, "isLoading", null);
		return mIsLoading;
	}

	/**
	 * Set whether to display the given loading state
	 * @param isLoading Whether is loading
	 */
	public void displayLoading( boolean isLoading )
	{
		Meldelio.evaluateEvent(this, "displayLoading", new Object[]{new Boolean(isLoading)});

		// Notifies the whole set, so the header row is rebound as well.
		mIsLoading = isLoading;

		// Update UI
		//
		notifyDataSetChanged();
	}

}
