package com.drarivex.contentbase.ui.material;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.contentbase.ui.material.ViewHolders.AdvertCardHolder;
import com.drarivex.contentbase.ui.material.ViewHolders.LoadingHolder;
import com.drarivex.contentbase.ui.material.ViewHolders.NewsCardHolder;
import com.drarivex.contentbase.ui.material.ViewHolders.NextShowCardHolder;
import com.drarivex.contentbase.ui.material.ViewHolders.NoContentHolder;
import com.drarivex.contentbase.ui.material.ViewHolders.PaddingHeaderHolder;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.DebugSettings;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.config.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists news cards under up to three fixed header rows: padding, advert and next show. Contestant
 * views show no headers. When the news list is empty, an extra placeholder row is counted as a
 * header.
 */
public class NewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

	// View types
	//
	private final NewsViewType[] mNewsViewTypes = NewsViewType.values();

	/**
	 * Starts true, so an empty adapter shows the LOADING placeholder until appendNewsItems or
	 * displayLoading(false) clears it. It is only consulted while the news list is empty.
	 */
	private boolean mIsLoading = true;
	private boolean mIsVisible = true;

	/**
	 * Enum to represent the different view types
	 */
	public enum NewsViewType
	{
		/**
		 * View type ints are these ordinals and are turned back into constants by indexing
		 * values(), so both directions stay consistent if constants are reordered.
		 */
		PADDING_HEADER,
		NEWS_ITEM,
		ADVERT,
		NEXT_SHOW,
		LOADING,        // Display a loading item if we have no items and we're loading another batch
		NO_ITEMS,       // Display a no items found item, if we have no news items and we aren't loading any more
		NUM_TYPES // Add all new view types before this item
	}

	// Member data
	//
	private Context mContext = null;
	private LayoutInflater mInflator = null;
    private boolean mContestant = false;

	// Stored news items
	// Hold the news items internally, to allow them to be compared before submission
	private final List<NewsItem> mNewsItems = new ArrayList<>();

	private final NewsCardHolder.OnNewsItemClickListener mListener;
	private final CategoryMaterialFragment mFragment;

	/**
	 * Read once in the constructor, so later config changes are not picked up, unlike the next
	 * show flag, which is read on every call.
	 */
	private final boolean mBannerAdvertEnabled;

    /**
     * state must not be null, because unboxing it into the boolean field throws
     * NullPointerException. Rows already bound keep the old value until they are rebound.
     */
    public void setIsVisible(Boolean state)
    {
        Meldelio.evaluateEvent(this, "setIsVisible", new Object[]{state});
        mIsVisible = state;
    }

	// Logging
	//
	private boolean mLog = DebugSettings.getInstance().getDebugging();

	/**
	 * Constructor
	 */
	public NewsAdapter(NewsCardHolder.OnNewsItemClickListener listener, CategoryMaterialFragment fragment, boolean isContestantView)
	{
		// Set listener
		//
		mListener = listener;
		mFragment = fragment;
		mContestant = isContestantView;

		// Calculate if the banner advert card is enabled
		//
		mBannerAdvertEnabled = Utils.isTablet() ? Config.getBoolean("banner-ad-android-tablet-enabled") : Config.getBoolean("banner-ad-android-phone-enabled");
	}

	/**
	 * Gets the news view type based on position
	 *
	 * @param position The position
	 *
	 * @return The news view type
	 */
	public NewsViewType getNewsViewType(int position)
	{
		Meldelio.evaluateEvent(this, "getNewsViewType", new Object[]{new Integer(position)});

		// Get view type
		//
		int viewType = getItemViewType(position);

		// Adjust the index to match the news items arraylist index
		//
		int i = position - getHeaderCount();

		// Only guards an out-of-range int; getItemViewType always returns one of the ordinals.
		return viewType < mNewsViewTypes.length ? mNewsViewTypes[viewType] : NewsViewType.NEWS_ITEM;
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

		// The inflater is built once from AppContextProvider's context, not the parent's, and
		// reused for every later view type.
		if( mContext == null )
		{
			mContext = AppContextProvider.getContext();
			mInflator = LayoutInflater.from(mContext);
		}

		// The viewType int indexes values() directly; a value outside the enum throws
		// ArrayIndexOutOfBoundsException.
		RecyclerView.ViewHolder holder;

		// Get the view type
		//
		NewsViewType view = NewsViewType.values()[viewType];

		// Create the view holder for the given view type
		//
		switch(view)
		{
			case PADDING_HEADER:
				// The config flag is read when each holder is created; holders already created
				// keep their layout.
				holder = Config.getBoolean("actionbar-expandable") ?
					new PaddingHeaderHolder(mInflator.inflate(R.layout.extended_header_expanded, parent, false)) :
					new PaddingHeaderHolder(mInflator.inflate(R.layout.extended_header, parent, false));
				break;

			case NEWS_ITEM:
				// The contestant layout goes through the two-argument constructor with the
				// contestant flag.
				holder = mContestant ? new NewsCardHolder(mInflator.inflate(R.layout.card_contestant_video_item, parent, false),mContestant):
						new NewsCardHolder(mInflator.inflate(R.layout.card_news_item, parent, false) );
				break;

			case NEXT_SHOW:
				holder = new NextShowCardHolder( mInflator.inflate(R.layout.card_next_show, parent, false) );
				break;

			case ADVERT:
				holder = new AdvertCardHolder( mInflator.inflate(R.layout.card_advert, parent, false), mFragment );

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
		NewsViewType view = mNewsViewTypes[getItemViewType(position)];

		// Adjust the index to match the news items arraylist index
		//
		int i = position - getHeaderCount();

		// i is only meaningful for NEWS_ITEM rows; header and placeholder rows give a negative i.
		// This check only logs, and binding continues.
		if( i >= mNewsItems.size() )
		{
			Log.error(getClass(), "OnBindViewHolder unexpected index: position=" + position + " headers=" + getHeaderCount() + " mNewsItems.size()=" + mNewsItems.size());
		}

		//Bind data
		switch(view)
		{
			case NEWS_ITEM:
				((NewsCardHolder)holder).bindModel( mNewsItems.get(i), mListener, mIsVisible );
				break;

			case PADDING_HEADER:
				// No binding needed

				break;

			case ADVERT:
				// No binding needed

				break;

			case NEXT_SHOW:
				((NextShowCardHolder)holder).bindModel();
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

		int i = position - getHeaderCount();

		// Worked example, non-contestant with advert and next show on and 5 items: 3 headers and 8
		// rows; 0 padding, 1 advert, 2 next show, 3-7 news items 0-4. With no items, position 3 is
		// LOADING or NO_ITEMS. If only padding and next show are on, position 1 is NEXT_SHOW.
		if(position == 0)
		{
			return displayPaddingHeader() ? NewsViewType.PADDING_HEADER.ordinal() :
                   displayAdvertHeader() ? NewsViewType.ADVERT.ordinal() :
                   displayNextShowHeader() ? NewsViewType.NEXT_SHOW.ordinal() :
                   (mNewsItems.isEmpty() ? (isLoading() ? NewsViewType.LOADING.ordinal() : NewsViewType.NO_ITEMS.ordinal()) : NewsViewType.NEWS_ITEM.ordinal());
		}

		else
		{
			if(position == 1)
            {
	            return displayPaddingHeader() && displayAdvertHeader() ? NewsViewType.ADVERT.ordinal() :
	                   displayPaddingHeader() && displayNextShowHeader() ? NewsViewType.NEXT_SHOW.ordinal() :
	                   mNewsItems.isEmpty() ? (isLoading() ? NewsViewType.LOADING.ordinal() : NewsViewType.NO_ITEMS.ordinal() ) : NewsViewType.NEWS_ITEM.ordinal();
            }
            else if(position == 2)
            {
				return displayPaddingHeader() && displayAdvertHeader() && displayNextShowHeader() ? NewsViewType.NEXT_SHOW.ordinal() :
						mNewsItems.isEmpty() ? (isLoading() ? NewsViewType.LOADING.ordinal() : NewsViewType.NO_ITEMS.ordinal() ) : NewsViewType.NEWS_ITEM.ordinal();
			}
			else
			{
				return mNewsItems.isEmpty() ? (isLoading() ? NewsViewType.LOADING.ordinal() : NewsViewType.NO_ITEMS.ordinal() ) : NewsViewType.NEWS_ITEM.ordinal();
			}
		}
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

		// Contestant views have no headers and no empty placeholder, so an empty contestant list
		// yields getItemCount() == 0.
		if (mContestant)
			headers = 0;
		else {
			if(displayPaddingHeader()) { headers++; }
			if(displayAdvertHeader()) { headers++; }
			if(displayNextShowHeader()) { headers++; }
			// Counting the placeholder here gives LOADING or NO_ITEMS a row directly after the
			// other headers.
			if(mNewsItems.isEmpty()) { headers++; }
		}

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

		return getHeaderCount() + mNewsItems.size();
	}

	/**
	 * Gets the number of news items
	 *
	 * @return The number of news items
	 */
	public int getNewsItemCount()
	{
		Meldelio.evaluateEvent(this, "getNewsItemCount", null);
		return mNewsItems.size();
	}

	/**
	 * Prepends the given NewsItems that come before the current top item
	 * @param newsItems The new set of NewsItems
	 * @return The number of items added
	 */
	public int prependNewsItems( NewsItem[] newsItems )
	{
		Meldelio.evaluateEvent(this, "prependNewsItems", new Object[]{newsItems});

		if( mLog )
		{
			Log.debug(NewsAdapter.class, "REFRESH prependNewsItems()");
		}

		// Get the top item, if any
		//
		NewsItem currentTopItem = null;

		// Only the first item is used as the anchor; incoming items are taken in array order until
		// one with the same id is met.
		if( !mNewsItems.isEmpty() )
		{
			currentTopItem = mNewsItems.get(0);
		}

		List<NewsItem> additionalItems = new ArrayList<>();

		if( currentTopItem != null )
		{
			for( NewsItem item : newsItems )
			{
				// Items at and after the matching id are dropped. If the id never appears, every
				// incoming item is prepended.
				if( currentTopItem.id == item.id )
				{
					break;
				}

				additionalItems.add(item);

				if( mLog )
				{
					Log.debug(NewsAdapter.class, "REFRESH prependNewsItems() ADDING ITEM ID : " + item.id);
				}
			}
		}
		else
		{
			// With nothing stored, the whole array is taken. newsItems must not be null on either
			// branch.
			additionalItems.addAll( Arrays.asList(newsItems) );
		}

		if( mLog )
		{
			Log.debug(NewsAdapter.class, "REFRESH prependNewsItems() additionalItems size == " + additionalItems.size());
		}

		// The new items keep their incoming order and sit before the old top item.
		boolean wasEmpty = mNewsItems.isEmpty();
		mNewsItems.addAll(0, additionalItems);

		// The header count is read after insertion, so it no longer includes the empty
		// placeholder, whose row goes once items fill an empty list. With 3 headers, the new
		// rows start at position 3.
		if( wasEmpty && !mNewsItems.isEmpty() && !mContestant )
		{
			notifyItemRemoved(getHeaderCount());
		}
		notifyItemRangeInserted(getHeaderCount(), additionalItems.size());

		return additionalItems.size();
	}

	/**
	 * Appends the given NewsItems to the end of the list
	 * @param newsItems The new set of NewsItems
	 */
	public void appendNewsItems( NewsItem[] newsItems )
	{
		Meldelio.evaluateEvent(this, "appendNewsItems", new Object[]{newsItems});

		// The loading flag is cleared even when newsItems is null.
		displayLoading(false);

		// removeAll relies on NewsItem.equals. An item already present is removed from its old
		// place and re-added at the end.
		if( newsItems != null )
		{
			// Remove any duplicates of the items being added
			//
			mNewsItems.removeAll(Arrays.asList(newsItems));

			// Add everything
			//
			mNewsItems.addAll(Arrays.asList(newsItems));

			notifyDataSetChanged();
		}
	}

	/**
	 * Empties the NewsItems
	 */
	public void emptyAllNewsItems()
	{
		Meldelio.evaluateEvent(this, "emptyAllNewsItems", null);
		mNewsItems.clear();
		// The rows removed and the placeholder that takes their place are all rebound.
		notifyDataSetChanged();
	}

	/**
	 * Indicates whether the next show header is displayed
	 *
	 * @return Whether next show header is displayed
	 */
	private boolean displayNextShowHeader()
	{
		Meldelio.evaluateEvent(this, "displayNextShowHeader", null);
		// Read on every call, so a config change alters the header rows and every item position.
		return Config.getBoolean("next-show-in-list") && !mContestant;
	}

	/**
	 * Indicates whether the adverts card is displayed
	 *
	 * @return Whether adverts card is displayed
	 */
	private boolean displayAdvertHeader()
	{
		Meldelio.evaluateEvent(this, "displayAdvertHeader", null);

		return mBannerAdvertEnabled && !mContestant;
	}

	/**
	 * Indicates whether the padding header is displayed
	 *
	 * @return Whether padding header is displayed
	 */
	private boolean displayPaddingHeader()
	{
		Meldelio.evaluateEvent(this, "displayPaddingHeader", null);
		return !mContestant;
	}

	public boolean isAdvertEnabled()
	{
		Meldelio.evaluateEvent(this, "isAdvertEnabled", null);
		return displayAdvertHeader();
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

		// Only affects what is shown while the news list is empty: LOADING if true, NO_ITEMS if
		// false.
		mIsLoading = isLoading;

		// Update UI: while the list is empty, the placeholder is the last header row
		//
		if( mNewsItems.isEmpty() && !mContestant )
		{
			notifyItemChanged(getHeaderCount() - 1);
		}
		else
		{
			notifyItemRangeChanged(getHeaderCount(), mNewsItems.size());
		}
	}

	/**
	 * Retrieves the news items in the adapter
	 *
	 * @return List of NewsItems
	 */
	public List<NewsItem> getNewsItems()
	{
		Meldelio.evaluateEvent(this, "getNewsItems", null);
		// Returns the backing list itself; changes made through it are not reported to the
		// RecyclerView.
		return(mNewsItems);
	}

	// Debugging
	private boolean debug()
	{
		Meldelio.evaluateEvent(this, "debug", null);
		return(true);
	}
}
