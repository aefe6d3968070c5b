/*
 * Shows the contestants as a scrolling list with a "voting open" badge, and opens the contestant
 * screen when an entry is tapped. onViewCreated builds the adapter and labels, registers with the
 * ContestantsController singleton and fills the list once. Later refreshes come from the
 * controller callback or from the two public broadcast entry points. Each of these posts the work
 * to the UI thread through the host activity. Registration lasts from onViewCreated to
 * onDestroyView, so updates stop once the view is torn down.
 */
package com.drarivex.contentbase.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.activities.ContestantsActivity;
import com.drarivex.contentbase.ui.adapters.ContestantListAdapter;
import com.drarivex.inappvoting.engine.ContestantsController;
import com.drarivex.inappvoting.engine.VotingController;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.types.ContestantJson;
import com.drarivex.shared.ui.fragments.TabFragment;

import java.util.ArrayList;
import java.util.List;

import org.lucasr.twowayview.TwoWayView;

public class ContestantsScrollviewFragment extends TabFragment
        implements ContestantsController.ContestantsListener {
    private TwoWayView mScrollView;
    private ContestantListAdapter mAdapter;
    private FrameLayout mVotingOpen;

    private List<ContestantJson> mContestants = new ArrayList<>();

    private View mView;

    @Override
    protected int getLayoutId() {
        Meldelio.evaluateEvent(this, "getLayoutId", null);
        return R.layout.contestants_scrollview;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Meldelio.evaluateEvent(this, "onViewCreated", new Object[]{view, savedInstanceState});
        super.onViewCreated(view, savedInstanceState);
        // Kept so later lookups use the same inflated view that onViewCreated received.
        mView = view;

        /**
         * Set Adapter
         */
        mAdapter = new ContestantListAdapter(getActivity());
        mScrollView = (TwoWayView)mView.findViewById(R.id.contestant_scrollview);
        mScrollView.setAdapter(mAdapter);
        // The tapped position is passed as the contestant index, so list order must match the
        // order the contestant screen expects.
        mScrollView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Meldelio.evaluateEvent(this, "onItemClick",
                        new Object[]{parent, view, Integer.valueOf(position), Long.valueOf(id)});
                selectContestant(position);
            }
        });

        /**
         * Set Voting Open Badge
         */
        mVotingOpen = (FrameLayout)mView.findViewById(R.id.voting_open_badge);
        TextView contestantsLabel = (TextView)view.findViewById(R.id.contestants_label);
        contestantsLabel.setText(Config.getString("contestants__contestants"));
        TextView votingOpenText = (TextView)view.findViewById(R.id.voting_open_text);
        votingOpenText.setText(Config.getString("voting__open_badge"));

        /**
         * Update UI with Contestant List and Vote Status
         */
        ContestantsController.getInstance().addListener(this);
        doUpdateContestants();
        doUpdateVoteOpenStatus();
    }

    @Override
    public void onDestroyView() {
        ContestantsController.getInstance().removeListener(this);
        super.onDestroyView();
    }

    /**
     * Opens ContestantsActivity with the tapped index under EXTRA_CONTESTANT_INDEX. Nothing
     * happens until onViewCreated has created the adapter.
     */
    private void selectContestant(int index) {
        Meldelio.evaluateEvent(this, "selectContestant", new Object[]{Integer.valueOf(index)});
        if ((mAdapter!=null)) {
            Intent intent = new Intent(getActivity(), ContestantsActivity.class);
            intent.putExtra("EXTRA_CONTESTANT_INDEX", index);
            startActivity(intent);
        }
    }

    /**
     * ContestantsListener callback
     */
    @Override
    public void handleContestantsUpdated(ContestantJson[] contestants) {
        Meldelio.evaluateEvent(this, "handleContestantsUpdated", new Object[]{contestants});
        Activity activity = getActivity();
        if(activity != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Meldelio.evaluateEvent(this, "run", null);
                    doUpdateContestants();
                }
            });
        }
    }

    /**
     * ContestantsListener callback
     */
    @Override
    public void handleContestantsUpdateFailed() {
        Meldelio.evaluateEvent(this, "handleContestantsUpdateFailed", null);
    }

    /**
     * Update the UI with a list of contestants
     */
    private void doUpdateContestants() {
        Meldelio.evaluateEvent(this, "doUpdateContestants", null);
        if ((mAdapter!=null)) {
            ContestantJson[] contestants = ContestantsController.getInstance().getContestants();

            mContestants = VotingController.getInstance().generateCompleteContestantList(contestants);
            if (mContestants != null) {
                mAdapter.setContestants(mContestants);
            }

        }
    }

    /**
     * Update the UI to display 'Vote is open'
     */
    void doUpdateVoteOpenStatus() {
        Meldelio.evaluateEvent(this, "doUpdateVoteOpenStatus", null);
        if(mVotingOpen != null) {
            if(VotingController.getInstance().isVoteOpen() && VotingController.getInstance().isVoteVisible()){
                mVotingOpen.setVisibility(View.VISIBLE);
            } else {
                mVotingOpen.setVisibility(View.GONE);
            }
            mVotingOpen.requestLayout();
        }
    }


    /**
     * Refreshes the contestant list on the UI thread.
     */
    public void fromTECBroadcastUpdateContestants(){
        Meldelio.evaluateEvent(this, "fromTECBroadcastUpdateContestants", null);
        Activity activity = getActivity();

        if(activity != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Meldelio.evaluateEvent(this, "run", null);
                    doUpdateContestants();
                }
            });
        }
    }

    /**
     * Refreshes the contestant list and the vote open badge on the UI thread.
     */
    public void fromTECBroadcastUpdateVoteOpen(){
        Meldelio.evaluateEvent(this, "fromTECBroadcastUpdateVoteOpen", null);
        Activity activity = getActivity();

        if(activity != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Meldelio.evaluateEvent(this, "run", null);
                    doUpdateContestants();
                    doUpdateVoteOpenStatus();
                }
            });
        }
    }
}
