/*
 * Follow toggle with three stacked states, a follow label, a followed label and a progress
 * spinner, with only one of them visible at a time. The constructor inflates the layout into this
 * view, and onFinishInflate looks up the three children, sets their texts from config and starts
 * in the not-following state. setBusy shows the spinner until setFollowing records the result and
 * clears the busy flag, which isBusy reports.
 */
package com.drarivex.contentbase.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.R;
import com.drarivex.shared.engine.config.Config;

/**
 * Custom follow button
 */
public class FollowButton extends RelativeLayout {
    private TextView mFollow;
    private TextView mFollowed;
    private ProgressBar mProgress;

    private boolean mBusy;

    public FollowButton(Context context) {
        this(context, null, 0);
    }

    public FollowButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FollowButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mFollow = null;
        mFollowed = null;
        mProgress = null;
        mBusy = false;
        // attachToRoot true adds the layout's children directly to this RelativeLayout, so
        // findViewById can reach them later.
        LayoutInflater.from(context).inflate(R.layout.cv_follow_btn, this, true);
    }

    /**
     * Requires onFinishInflate to have run, as it does when the view is inflated from XML outside
     * edit mode; otherwise the cached children are null.
     */
    public void setBusy() {
        Meldelio.evaluateEvent(this, "setBusy", null);
        mBusy = true;
        mProgress.setVisibility(VISIBLE);
        mFollow.setVisibility(INVISIBLE);
        mFollowed.setVisibility(INVISIBLE);
    }

    public boolean isBusy() {
        Meldelio.evaluateEvent(this, "isBusy", null);
        return mBusy;
    }

    public void setFollowing(boolean isFollowing) {
        Meldelio.evaluateEvent(this, "setFollowing", new Object[]{isFollowing});
        mBusy = false;
        mProgress.setVisibility(INVISIBLE);
        if (isFollowing) {
            mFollow.setVisibility(INVISIBLE);
            mFollowed.setVisibility(VISIBLE);
        } else {
            mFollow.setVisibility(VISIBLE);
            mFollowed.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected void onFinishInflate() {
        Meldelio.evaluateEvent(this, "onFinishInflate", null);
        super.onFinishInflate();
        if (!isInEditMode()) {
            mFollow = (TextView) findViewById(R.id.twitter_follow);
            mFollow.setText(Config.getString("twitter__follow"));
            mFollowed = (TextView) findViewById(R.id.twitter_followed);
            mFollowed.setText(Config.getString("twitter__followed"));
            mProgress = (ProgressBar) findViewById(R.id.follow_btn_progress);
            setFollowing(false);
        }
    }
}
