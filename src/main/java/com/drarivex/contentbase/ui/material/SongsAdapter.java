package com.drarivex.contentbase.ui.material;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.material.ViewHolders.LoadingHolder;
import com.drarivex.contentbase.ui.material.ViewHolders.NoContentHolder;
import com.drarivex.contentbase.ui.material.ViewHolders.SongCardHolder;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.types.ContestantJson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows contestant songs with no fixed headers. The only header is the single placeholder row
 * while the list is empty.
 */
public class SongsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

	// View types
	//
	private final SongViewType[] mSongViewTypes = SongViewType.values();

	/**
	 * Starts true, so an empty adapter shows LOADING until updateSongItems with a non-null array
	 * or displayLoading(false).
	 */
	private boolean mIsLoading = true;
	private boolean mIsVisible = true;

	/**
	 * Enum to represent the different view types
	 */
	public enum SongViewType
	{
		SONG_ITEM,
		LOADING,
		NO_ITEMS,
		NUM_TYPES // Add all new view types before this item
	}

	// Member data
	//
	private Context mContext = null;
	private LayoutInflater mInflator = null;

	// Contestant song items
	//
	private final List<ContestantJson.ContestantSong> mSongItems = new ArrayList<>();
	private final SongCardHolder.SongItemListener mListener;

	public SongsAdapter(SongCardHolder.SongItemListener listener)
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

		// Only guards an out-of-range int; getItemViewType always returns an ordinal.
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

		// The inflater is created once from AppContextProvider's context and reused.
		if( mContext == null )
		{
			mContext = AppContextProvider.getContext();
			mInflator = LayoutInflater.from(mContext);
		}

		// The viewType int indexes values() directly; an out-of-range value throws.
		RecyclerView.ViewHolder holder;

		// Get the view type
		//
		SongViewType view = SongViewType.values()[viewType];

		// Create the view holder for the given view type
		//
		switch(view)
		{
			case SONG_ITEM:
				holder = new SongCardHolder(mInflator.inflate(R.layout.card_contestant_songs_item, parent, false));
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

		// Adjust the index to match the song items arraylist index
		//
		int i = position - getHeaderCount();

		// Only logs. With an empty list the placeholder is at position 0 and i is -1, which
		// SONG_ITEM never reaches.
		if( i >= mSongItems.size() )
		{
			Log.error(getClass(), "OnBindViewHolder unexpected index: position=" + position + " headers=" + getHeaderCount() + " mNewsItems.size()=" + mSongItems.size());
		}

		//Bind data
		switch(view)
		{
			case SONG_ITEM:
				((SongCardHolder)holder).bindModel( mSongItems.get(i), mListener, mIsVisible );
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
		// Position is ignored; every row has the same type. An empty list gives one placeholder
		// row, otherwise every row is a song.
		return mSongItems.isEmpty() ? (isLoading() ? SongViewType.LOADING.ordinal() : SongViewType.NO_ITEMS.ordinal() ) : SongViewType.SONG_ITEM.ordinal();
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
		// The placeholder is the only header, so with songs present, position equals list index.
		if(mSongItems.isEmpty()) { headers++; }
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
		return getHeaderCount() + mSongItems.size();
	}

	/**
	 * Adds the given song items to the list
	 * @param songsItems The new set of songsItems
	 */
	public void updateSongItems( ContestantJson.ContestantSong[] songsItems )
	{
		Meldelio.evaluateEvent(this, "updateSongItems", new Object[]{songsItems});

		if( songsItems != null )
		{
			// Inside the null check, so a null array leaves the loading flag unchanged.
			displayLoading(false);
			// Appends to the existing songs without removing duplicates; call emptyAllSongItems
			// first to replace them.
			mSongItems.addAll(Arrays.asList(songsItems));
			notifyDataSetChanged();
		}
	}

	/**
	 * Empties the song items
	 */
	public void emptyAllSongItems()
	{
		Meldelio.evaluateEvent(this, "emptyAllSongItems", null);
		mSongItems.clear();
		notifyDataSetChanged();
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

		mIsLoading = isLoading;

		// Update UI
		//
		notifyDataSetChanged();
	}

}
