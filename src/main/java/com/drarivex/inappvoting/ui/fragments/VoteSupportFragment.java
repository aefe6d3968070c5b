/*
 * Builds the in-app voting support screen. It inflates a layout, sets the heading, the button
 * labels and the button visibility from Config strings, and wires three buttons and a history
 * list. The FAQ and terms buttons open a URL from Config in whatever app handles ACTION_VIEW, and
 * each is hidden when its URL is empty. The report button launches VoteReportActivity, and the
 * list is filled from the voting controller's history store each time the view is created. Each
 * lifecycle override first passes its name and arguments to MeldelioActivityHandler before doing
 * its own work.
 */
package com.drarivex.inappvoting.ui.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelio.Meldelio;
import com.meldelio.model.activity.MeldelioActivityHandler;
import com.drarivex.inappvoting.R;
import com.drarivex.inappvoting.engine.VotingController;
import com.drarivex.inappvoting.ui.activities.VoteReportActivity;
import com.drarivex.inappvoting.ui.adapters.VoteHistoryAdapter;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.ui.utils.AppUtils;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

public class VoteSupportFragment extends Fragment {

    private RelativeLayout mButtonReport;
    private RelativeLayout mButtonTerms;
    private RelativeLayout mButtonFAQ;
    private ListView mList;
    private VoteHistoryAdapter mListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreate", new Object[]{savedInstanceState});
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // Clears the host activity's title; getActivity() is non-null here because onCreate runs
        // only after the fragment has been attached.
        getActivity().setTitle("");
        Meldelio.processView(this, "onCreate");
    }

    @Override
    public void onResume() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onResume", null);
        super.onResume();
        // This runs on every resume, so the sponsor logo event is sent again each time the user
        // comes back from the FAQ, terms or report screens.
        SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
        Meldelio.processView(this, "onResume");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreateView",
                new Object[]{inflater, container, savedInstanceState});
        // attachToRoot is false because the fragment manager adds the returned view itself;
        // container is still passed so the root gets proper layout params.
        View view = inflater.inflate(getLayoutId(), container, false);

        // Tablets have the banner hidden; on other devices AppUtils refreshes it inside this newly
        // inflated view.
        if(Utils.isTablet()){
            AppUtils.hideNextShowBanner(view);
        }
        else{
            AppUtils.updateNextShowBanner(view);
        }

        TextView textView = (TextView) view.findViewById(R.id.text_heading);
        // Labels are read from Config when the view is created, so a changed value only shows up
        // on the next onCreateView.
        textView.setText(Config.getString("voting__history_title"));

        TextView faqButtonText = (TextView) view.findViewById(R.id.button_faq_text);
        faqButtonText.setText(Config.getString("voting__faq_button"));

        TextView termstButtonText = (TextView) view.findViewById(R.id.button_terms_text);
        termstButtonText.setText(Config.getString("voting__terms_button"));

        TextView reportButtonText = (TextView) view.findViewById(R.id.button_report_text);
        reportButtonText.setText(Config.getString("report_problem__button"));

        mButtonFAQ = (RelativeLayout) view.findViewById(R.id.button_faq);
        // The button is hidden when no FAQ URL is configured; a GONE view receives no taps, so the
        // listener set below then never runs.
        if (TextUtils.isEmpty(Config.getString("inapp-voting-questions"))){
            mButtonFAQ.setVisibility(View.GONE);
        }
        mButtonFAQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
                // The URL is read again at tap time rather than captured above, so the tap uses
                // Config's current value.
                String url = Config.getString("inapp-voting-questions");
                Intent termIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(termIntent);
                } catch(ActivityNotFoundException certException) {
                    Log.e(VoteSupportFragment.class.getSimpleName(), "Could not find activity for url : \"" + url + "\"");
                }

                AppAnalytics.getInstance().socialViewTappedVotingFAQ();
            }
        });

        mButtonTerms = (RelativeLayout) view.findViewById(R.id.button_terms);
        // Same rule as the FAQ button: the terms button is hidden when its URL is empty, and the
        // URL is read again on each tap.
        if (TextUtils.isEmpty(Config.getString("inapp-voting-conditions"))){
            mButtonTerms.setVisibility(View.GONE);
        }
        mButtonTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
                String url = Config.getString("inapp-voting-conditions");
                Intent termIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(termIntent);
                } catch(ActivityNotFoundException certException) {
                    Log.e(VoteSupportFragment.class.getSimpleName(), "Could not find activity for url : \"" + url + "\"");
                }

                AppAnalytics.getInstance().socialViewTappedVotingTerms();
            }
        });


        mButtonReport= (RelativeLayout) view.findViewById(R.id.button_report);
        mButtonReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
                AppAnalytics.getInstance().socialViewTappedReportProblem();
                // Opens the report screen as a separate activity; no result is requested, so
                // onActivityResult below receives nothing from it.
                Intent settingsIntent = new Intent(getActivity(), VoteReportActivity.class);
                startActivity(settingsIntent);
            }
        });


        // A new adapter is built on every onCreateView, so the list is refilled from the history
        // store each time the view is recreated.
        mListAdapter = new VoteHistoryAdapter(view.getContext());
        mList = (ListView) view.findViewById(R.id.list_history);
        mList.setAdapter(mListAdapter);
        mList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Meldelio.evaluateEvent(this, "onTouch", new Object[]{v, event});
                // Returning false leaves the event unconsumed, so the ListView still scrolls and
                // handles taps itself.
                return false;
            }
        });

        // fill the list with the stored voting history
        if(VotingController.getInstance().getVotingHistoryDB()!=null){
            // The store getter is called twice, once for the null check and once for the read;
            // when it returns null the list simply stays empty.
            mListAdapter.updateEntries(VotingController.getInstance().getVotingHistoryDB().getAllHistory(999));
        }

        return view;
    }

    /**
     * Package-private, so a subclass in this package can override it to inflate a different layout
     * that has the same view ids.
     */
    int getLayoutId() {
        Meldelio.evaluateEvent(this, "getLayoutId", null);
        return R.layout.frag_vote_support;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onActivityCreated", new Object[]{savedInstanceState});
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onActivityResult",
                new Object[]{Integer.valueOf(requestCode), Integer.valueOf(resultCode), data});
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onAttach", new Object[]{activity});
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onDestroy", null);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onDestroyView", null);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onDetach", null);
        super.onDetach();
    }

    /**
     * Here, as in onStart, onResume and onViewStateRestored, the view pass runs after super, while
     * the lifecycle hook runs before it.
     */
    @Override
    public void onPause() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onPause", null);
        super.onPause();
        Meldelio.processView(this, "onPause");
    }

    @Override
    public void onStart() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onStart", null);
        super.onStart();
        Meldelio.processView(this, "onStart");
    }

    @Override
    public void onStop() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onStop", null);
        super.onStop();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onViewStateRestored", new Object[]{savedInstanceState});
        super.onViewStateRestored(savedInstanceState);
        Meldelio.processView(this, "onViewStateRestored");
    }
}
