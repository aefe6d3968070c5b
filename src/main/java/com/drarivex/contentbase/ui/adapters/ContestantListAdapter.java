/*
 * Lists contestants as ContestantAvatar views and binds each ContestantJson's image, dim state,
 * winner flag and name onto its view. setContestants replaces the whole list and tells attached
 * views to refresh.
 */
package com.drarivex.contentbase.ui.adapters;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.views.ContestantAvatar;
import com.drarivex.shared.engine.types.ContestantJson;

import java.util.ArrayList;
import java.util.List;

public class ContestantListAdapter extends BaseAdapter
{
    private List<ContestantJson> mContestants = new ArrayList<ContestantJson>();
    private FragmentActivity mActivity = null;


    public ContestantListAdapter(FragmentActivity activity)
    {
        super();
        mActivity = activity;
    }


    @Override
    public int getCount()
    {
        Meldelio.evaluateEvent(this, "getCount", null);
        // A null list, which setContestants can store, counts as empty.
        return mContestants == null ? 0 : mContestants.size();
    }

    @Override
    public ContestantJson getItem(int position)
    {
        // A position at or beyond the list size gives null instead of throwing.
        return (position < mContestants.size())? mContestants.get(position) : null;
    }

    @Override
    public long getItemId(int id)
    {
        Meldelio.evaluateEvent(this, "getItemId", new Object[]{id});
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ContestantAvatar contestantView = null;
        ContestantJson contestant = getItem(position);

        // Only a recycled ContestantAvatar is reused. Any other convertView is ignored and a new
        // avatar is inflated with parent's layout params, without attaching it to parent.
        if (convertView instanceof ContestantAvatar)
        {
            // Reuse the recycled avatar view
            contestantView = (ContestantAvatar) convertView;
        }
        else
        {
            // This a new view we inflate the new layout
            contestantView = (ContestantAvatar) mActivity
                    .getLayoutInflater()
                    .inflate(R.layout.li_contestant_scrollview_avatar,parent, false);
        }

        // Bind the data to the view.
        if ((contestant != null) && (contestantView != null))
        {
            // A missing or empty image or name leaves that field as it already is on the view,
            // while the dim state is set on every bind.
            if ((contestant.image != null) && !contestant.image.isEmpty())
                contestantView.setImageUrl(contestant.image);

            contestantView.setDimmed(contestant.shouldDim());

            if (contestant.data != null)
                contestantView.setWinner(contestant.data.winner);

            if ((contestant.name != null) && (!contestant.name.isEmpty()))
                contestantView.setContestantName(contestant.name);
        }

        Meldelio.getViewReturnValue(contestantView, position);
        Meldelio.processView(this, "getView");
        Meldelio.getViewReturnValue(null, -1);
        return contestantView;
    }

    public void setContestants(List<ContestantJson> contestants)
    {
        Meldelio.evaluateEvent(this, "setContestants", new Object[]{contestants});
        mContestants = contestants;
        notifyDataSetChanged();
    }

}
