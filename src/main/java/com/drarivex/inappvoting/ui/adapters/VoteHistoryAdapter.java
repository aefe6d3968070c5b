/*
 * Feeds a list view with voting history entries: updateEntries takes a list, sorts it in place by
 * descending mID and refreshes the view, and getView inflates or reuses a VoteHistoryItem row
 * showing each entry's readable text. Until the first non-null list arrives, getCount reports zero
 * rows.
 */
package com.drarivex.inappvoting.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.drarivex.inappvoting.R;
import com.drarivex.inappvoting.engine.types.VotingHistoryItem;
import com.drarivex.inappvoting.ui.views.VoteHistoryItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VoteHistoryAdapter extends BaseAdapter {

	private final Context mContext;
	private List<VotingHistoryItem>   mEntries = null;

	public VoteHistoryAdapter(Context context) {
		super();
		this.mContext = context;
	}

	/**
	 * A null list is ignored and the current entries stay; a non-null list is stored by reference
	 * and sorted in place, so the caller's own list is reordered as well.
	 */
	public void updateEntries(List<VotingHistoryItem> entries) {
		if (entries == null ) {
			return;
		}

		mEntries = entries;

		// Newest (highest id) first
		Collections.sort(mEntries, new Comparator<VotingHistoryItem>() {
			@Override
			public int compare(VotingHistoryItem obj1, VotingHistoryItem obj2) {
				// For ids 3 and 7 the call returns 1, placing 7 before 3; equal ids return 0.
				return obj1.mID > obj2.mID ? -1 : (obj1.mID.equals(obj2.mID) ? 0 : 1);
			}
		});

		notifyDataSetChanged();
	}

	@Override
	public int getCount () {
		return (mEntries != null) ? mEntries.size() : 0;
	}

	@Override
	public Object getItem (int position) {
		return getHistoryItem(position);
	}

	public VotingHistoryItem getHistoryItem (int position) {
		// Reads mEntries directly, so it must not be called before a list has been set.
		return mEntries.get(position);
	}

	@Override
	public long getItemId (int position) {
		// Row ids are positions, so they change whenever a new list is sorted in.
		return position;
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent) {
		// A recycled row is cast straight to VoteHistoryItem, so the root of li_vote_history must
		// be that view type.
		VoteHistoryItem listItem = (VoteHistoryItem) convertView;
		if (listItem == null) {
			LayoutInflater inflater = LayoutInflater.from(this.mContext);
			listItem = (VoteHistoryItem) inflater.inflate(R.layout.li_vote_history, parent, false);
		}

		VotingHistoryItem item = getHistoryItem(position);

		listItem.setMessage(item.getReadableText());

		return listItem;
	}

}
