/*
 * Displays one contestant as an avatar image with name, team, winner badge and favourite icon,
 * bound to child views of the inflated layout. onFinishInflate caches those children once the XML
 * children exist. The name, team, dimmed, winner and favourite setters do nothing while their view
 * is still null, which is the case before inflation or in edit mode. Each method except the
 * constructors first passes its name and arguments to Meldelio.evaluateEvent. The contestant id is
 * kept in mId for callers, and getClickableArea and getFavouriteButton hand out the image and
 * favourite views so click handling can be attached from outside.
 */
package com.drarivex.contentbase.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldelio.Meldelio;
import com.squareup.picasso.Picasso;
import com.drarivex.contentbase.R;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.config.Config;

public class ContestantAvatar extends FrameLayout {
    /**
     * Stays -1 until setContestantId receives a positive id; a later zero or negative id leaves
     * the earlier value in place.
     */
    public int mId = -1;

    private FrameLayout mContainer;
    private ImageView mImage;
    private TextView mContestantName;
    private TextView mTeamName;
    private ImageView mWinner;
    private ImageView mFavourite;

    public ContestantAvatar(Context context) {
        this(context, null, 0);
    }

    public ContestantAvatar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContestantAvatar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        Meldelio.evaluateEvent(this, "onFinishInflate", null);
        super.onFinishInflate();
        if (!isInEditMode()) {
            mContainer = (FrameLayout) findViewById(R.id.contestant_avatar_container);
            mTeamName = (TextView) findViewById(R.id.team_name);
            mWinner = (ImageView) findViewById(R.id.winner);
            mContestantName = (TextView) findViewById(R.id.contestant_name);
            mImage = (ImageView) findViewById(R.id.contestant_avatar);
            mFavourite = (ImageView) findViewById(R.id.contestant_favourite);
            // The vote-for label is optional in the layout; when it is present, its text comes
            // from the config string rather than from the XML.
            TextView voteFor = (TextView) findViewById(R.id.vote_for);
            if (voteFor != null) {
                voteFor.setText(Config.getString("voting_free__vote_for"));
            }
        }
    }

    public void setImageUrl(String imageUrl) {
        Meldelio.evaluateEvent(this, "setImageUrl", new Object[]{imageUrl});
        // The avatar's pixel size from dimens is passed with the URL so ParamStringUtils can build
        // a size-specific request; a null result skips loading, and the image keeps its current
        // content.
        final int avatarW = getContext().getResources().getDimensionPixelSize(R.dimen.contestant_avatar_width);
        final int avatarH = getContext().getResources().getDimensionPixelSize(R.dimen.contestant_avatar_height);
        String param_url = ParamStringUtils.createParamUrl(imageUrl, avatarW, avatarH);
        if (param_url != null) {
            // Picasso shows the placeholder until the download finishes, then sets the loaded
            // bitmap on mImage.
            Picasso.with(getContext()).load(param_url).placeholder(R.drawable.placeholder_img).into(mImage);
        }
    }

    public void setContestantName(String contestant) {
        Meldelio.evaluateEvent(this, "setContestantName", new Object[]{contestant});
        if (mContestantName != null) {
            mContestantName.setText(contestant);
        }
    }

    public void setTeamName(String team) {
        Meldelio.evaluateEvent(this, "setTeamName", new Object[]{team});
        if (mTeamName != null) {
            mTeamName.setText(team);
        }
    }

    public void setDimmed(boolean dimmed) {
        Meldelio.evaluateEvent(this, "setDimmed", new Object[]{dimmed});
        if (mContainer != null) {
            // Dimming fades the whole container, image and labels together, to 40% opacity; false
            // restores full opacity.
            mContainer.setAlpha(dimmed ? 0.4f : 1);
        }
    }

    public void setWinner(boolean winner) {
        Meldelio.evaluateEvent(this, "setWinner", new Object[]{winner});
        if (mWinner != null) {
            // The winner badge is always hidden
            mWinner.setVisibility(View.GONE);
        }
    }

    public void setFavourite(boolean favourite) {
        Meldelio.evaluateEvent(this, "setFavourite", new Object[]{favourite});
        if (mFavourite != null) {
            // Only the view's selected state is set, so how the favourite icon looks in each state
            // comes from its drawable state.
            mFavourite.setSelected(favourite);
        }
    }

    /**
     * Sets the contestant id; ignored unless positive.
     *
     * @param id contestant id
     */
    public void setContestantId(int id) {
        Meldelio.evaluateEvent(this, "setContestantId", new Object[]{id});
        if (id > 0) {
            mId = id;
        }
    }

    public int getContestantId() {
        Meldelio.evaluateEvent(this, "getContestantId", null);
        return mId;
    }

    public ImageView getClickableArea() {
        Meldelio.evaluateEvent(this, "getClickableArea", null);
        return mImage;
    }

    public ImageView getFavouriteButton() {
        Meldelio.evaluateEvent(this, "getFavouriteButton", null);
        return mFavourite;
    }
}
