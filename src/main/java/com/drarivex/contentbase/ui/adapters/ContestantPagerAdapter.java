/*
 * Pages contestants in a ViewPager, inflating one ContestantAvatar per page and using that view
 * itself as the page key. Each page shows the image, name, team judge or a configured fallback,
 * dimming, winner state and a favourite flag read from the activity's private preferences under
 * "CONTESTANT_PREF_" plus the contestant id. Clicks go to a ContestantClickListener set through
 * setListener. The favourite button asks that listener which page is selected without a null
 * check, so a listener must be set before any favourite tap.
 */
package com.drarivex.contentbase.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.views.ContestantAvatar;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.types.ContestantJson;

import java.util.ArrayList;
import java.util.List;

public class ContestantPagerAdapter extends PagerAdapter
{
    /**
     * getSelectedContestantIndex lets the favourite button tell a tap on the selected page from a
     * tap on another page.
     */
    public interface ContestantClickListener
    {
        void onClickFavourite(int id, boolean favourite);
        void onClickContestant(int pos);
        void changeContestantOrder(int increment);
        int getSelectedContestantIndex();
    }
    private List<ContestantJson> mContestants = new ArrayList<ContestantJson>();
    private final Activity mActivity;
    /**
     * The layout inflated for every page, fixed in the constructor by mIsVotingTab.
     */
    private int mContestantPageResId;
    private boolean mIsVotingTab = false;
    private ContestantClickListener mListener = null;


    public ContestantPagerAdapter(Activity parent)
    {
        this(parent, false);
    }

    /**
     * isVotingTab denotes whether the pages are shown in the voting tab.
     * @param parent
     */
    public ContestantPagerAdapter(Activity parent, boolean isVotingTab)
    {
        mIsVotingTab = isVotingTab;
        mActivity = parent;
        if (mIsVotingTab)
            mContestantPageResId = R.layout.li_contestant_avatar_vote; //we show an extra button to vote.
        else
            mContestantPageResId = R.layout.li_contestant_avatar;
    }

    public void setListener(ContestantClickListener l)
    {
        Meldelio.evaluateEvent(this, "setListener", new Object[]{l});
        mListener = l;
    }

    public void updateContestants(List<ContestantJson> ns)
    {
        Meldelio.evaluateEvent(this, "updateContestants", new Object[]{ns});
        mContestants = ns;
        notifyDataSetChanged();
    }


    @Override
    public int getCount()
    {
        Meldelio.evaluateEvent(this, "getCount", null);
        return mContestants != null ? mContestants.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object o)
    {
        Meldelio.evaluateEvent(this, "isViewFromObject", new Object[]{view, o});
        // Pages are keyed by their own view, since instantiateItem returns the page it inflated.
        return view == o;
    }

    @Override
    public void destroyItem(ViewGroup container,int position, Object object)
    {
        Meldelio.evaluateEvent(this, "destroyItem", new Object[]{container, position, object});
        container.removeView((View)object);
    }

    public ContestantJson getItem(int pos)
    {
        Meldelio.evaluateEvent(this, "getItem", new Object[]{pos});
        // A null list or a position past the end gives null. instantiateItem uses the result
        // unchecked, so its position must be below getCount.
        return ((mContestants) != null && (pos < mContestants.size()))? mContestants.get(pos) : null;
    }


    @Override
    public int getItemPosition(Object object)
    {
        Meldelio.evaluateEvent(this, "getItemPosition", new Object[]{object});
        // Reporting every page as gone makes ViewPager destroy and re-instantiate its current
        // pages after each notifyDataSetChanged, so new contestant data and favourite flags are
        // read again.
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container,int position)
    {
        Meldelio.evaluateEvent(this, "instantiateItem", new Object[]{container, position});
        // A final copy is made so the click listeners below can capture the position.
        final int pos=position;
        final ContestantAvatar page = (ContestantAvatar) mActivity.getLayoutInflater().inflate(mContestantPageResId, container, false);
        final ContestantJson item = getItem(position);

        //FIXME: Set the sizes of the pages programatically.

        page.setTag(Integer.valueOf(item.id));

        // A non-empty image_url takes priority; otherwise image is used whenever it is non-null,
        // even if empty.
        if ((item.image_url != null) && !item.image_url.isEmpty())
            page.setImageUrl(item.image_url);
        else if (item.image != null)
            page.setImageUrl(item.image);

        if (item.name != null)
            page.setContestantName(item.name);

        // Without a team, the team slot shows the voting_free__vote_for config string instead of a
        // judge.
        if (item.team != null)
            page.setTeamName(item.team.judge);
        else
            page.setTeamName(Config.getString("voting_free__vote_for"));

        // Dimmed contestants are drawn at half opacity; the alpha is set both ways because every
        // page starts from a fresh inflate.
        if (item.shouldDim())
            page.setAlpha(0.5f);
        else
            page.setAlpha(1.0f);

        if (item.data != null)
            page.setWinner(item.data.winner);

        // Ids of zero or below are not passed to the page.
        if (item.id > 0)
            page.setContestantId(item.id);

        final SharedPreferences contestantPrefs = mActivity.getPreferences(Context.MODE_PRIVATE);
        // Favourites are kept per contestant id in the activity's own preferences and default to
        // false.
        boolean favourite = contestantPrefs.getBoolean("CONTESTANT_PREF_" + item.id, false);

        page.setFavourite(favourite);

        // Lets assign behaviour to click events at the tab level?
        page.getFavouriteButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Meldelio.evaluateEvent(this, "onClick", new Object[]{view});
                // On a page that is not selected, the tap only selects that page; the favourite
                // toggles only on the selected page.
                if (pos != mListener.getSelectedContestantIndex())
                {
                    mListener.onClickContestant(pos);
                }
                else
                {
                    final boolean selected = view.isSelected();
                    view.setSelected(!selected);

                    // The new state is saved with apply, which writes in the background, before
                    // the animation starts.
                    contestantPrefs.edit().putBoolean("CONTESTANT_PREF_" + item.id, !selected).apply();

                    // For example, on a 300 px wide page, marking a favourite slides it to -300
                    // (left) and unmarking slides it to +300 (right), while it shrinks and fades
                    // out over 600 ms.
                    int dir = page.getWidth();
                    if (!selected)
                    {
                        dir = -dir;
                    }
                    page.animate().scaleX(0f).scaleY(0f).alpha(0f).translationX(dir).setDuration(600l).withEndAction(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Meldelio.evaluateEvent(this, "run", null);
                            // The listener hears about the toggle only when the animation ends,
                            // with the id stored in page.mId and the new favourite state.
                            if (mListener != null)
                                mListener.onClickFavourite(page.mId,!selected);
                        }
                    }).start();
                }

            }
        });

        page.getClickableArea().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Meldelio.evaluateEvent(this, "onClick", new Object[]{view});
                if (mListener != null)
                    mListener.onClickContestant(pos);
            }
        });

        // The page has to be in the container before it is returned; destroyItem removes this same
        // view.
        container.addView(page);

        return page;
    }

    @Override
    public void notifyDataSetChanged()
    {
        Meldelio.evaluateEvent(this, "notifyDataSetChanged", null);
        super.notifyDataSetChanged();
    }

}
