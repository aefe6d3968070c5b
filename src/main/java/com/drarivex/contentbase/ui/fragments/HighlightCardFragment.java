/*
 * Hosts one highlight card inside a pager-style fragment, delegating the card's layout, clicks and
 * pause/resume to the view holder that the highlight supplies. setHighlight stores the holder;
 * onCreateView inflates an empty container; onStart adds the holder's inflated layout to it once
 * per created view. Visibility hints and onStart pause or resume the holder, while onResume and
 * onPause bracket the analytics latest-view timing.
 */
package com.drarivex.contentbase.ui.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.types.highlights.Highlight;
import com.drarivex.contentbase.ui.viewholders.HighlightViewHolderBase;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

public class HighlightCardFragment extends Fragment
{
	/**
	 * Null until setHighlight runs, and also null if the highlight returns no holder; every use
	 * below checks for null.
	 */
	private HighlightViewHolderBase mHighlightHolder;
	private FrameLayout mContainer;
	private Highlight mHighlight;
	/**
	 * Last value passed to setUserVisibleHint, read by onStart to decide whether to resume the
	 * holder.
	 */
	private boolean mIsVisibleToUser;
	/**
	 * Reset in onCreateView so that each newly created view gets the holder's layout added exactly
	 * once in onStart.
	 */
	private boolean mLayoutAdded;

	public static HighlightCardFragment newInstance()
	{
		return new HighlightCardFragment();
	}

	@Override
	public void onResume()
	{
		AppAnalytics.getInstance().startLatestView();
		SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
		super.onResume();
	}

	@Override
	public void onPause()
	{
		AppAnalytics.getInstance().endLatestView();
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// If setHighlight has not been called by this point, no card layout is added for this
		// view.
		if (mHighlightHolder != null)
		{
			if (!mLayoutAdded)
			{
				mContainer.addView(mHighlightHolder.getInflatedLayout(getActivity(),
				getActivity().getLayoutInflater(), mContainer));
				mLayoutAdded = true;
			}
			// Only the visible card is resumed here; hidden cards wait for
			// setUserVisibleHint(true).
			if (mIsVisibleToUser)
			{
				mHighlightHolder.onResume();
			}
		}
	}

	@Override
	public void onDestroy() { super.onDestroy(); }


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.highlight_card_container, container, false);
		mContainer = (FrameLayout)rootView.findViewById(R.id.card_container);
		mLayoutAdded = false;

		// The spinner is tinted with the highlight text colour when the layout has one.
		ProgressBar progressBar = (ProgressBar)rootView.findViewById(R.id.loading_spinner);
		if (progressBar != null)
		{
			progressBar.getIndeterminateDrawable().setColorFilter(
					AppContextProvider.getContext().getResources().getColor(R.color.highlight_text),
					PorterDuff.Mode.SRC_IN);
		}

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// A tap anywhere on the card is forwarded to the holder, and ignored while there is none.
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mHighlightHolder != null)
				{
					mHighlightHolder.onClick(getContext());
				}
			}
		});
	}

	/**
	 * Also hands the highlight to its holder; the layout itself is added later, in onStart.
	 */
	public void setHighlight(Highlight highlight)
	{
		mHighlight = highlight;
		mHighlightHolder = highlight.getViewHolder();
		if (mHighlightHolder != null)
		{
			mHighlightHolder.setHighlight(highlight);
		}
	}

	/**
	 * Pauses the holder when the card is hidden and resumes it when shown; the flag is stored even
	 * with no holder so onStart can act on it later.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		mIsVisibleToUser = isVisibleToUser;
		if (mHighlightHolder != null)
		{
			if (!isVisibleToUser)
			{
				mHighlightHolder.onPause();
			}
			else
			{
				mHighlightHolder.onResume();
			}
		}
	}
}
