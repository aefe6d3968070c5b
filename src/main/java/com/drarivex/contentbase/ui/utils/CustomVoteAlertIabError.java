/*
 * Shows a borderless error popup with a generic title from Config, the message passed to the
 * constructor, and a report button. Tapping report logs an analytics event and opens
 * VoteReportActivity from the stored context; that tap does not dismiss the popup.
 * CustomVoteAlertIab creates this dialog when a purchase reaches FAILED.
 */
package com.drarivex.contentbase.ui.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivex.contentbase.R;
import com.drarivex.inappvoting.ui.activities.VoteReportActivity;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;

public class CustomVoteAlertIabError extends Dialog implements
        android.view.View.OnClickListener {
    private Context mContext;
    private String mError;
    private RelativeLayout mButtonReport;

    public CustomVoteAlertIabError(Context pContext, String error) {
        super(pContext);
        mContext = pContext;
        mError = error;
    }

    /**
     * Called when the dialog is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.frag_vote_iab_error);

        TextView errorTitle = (TextView) findViewById(R.id.error_title);
        TextView errorText = (TextView) findViewById(R.id.error_message);

        // The title view is null-checked (like the report button below), so a layout without it
        // still shows the message.
        if (errorTitle != null) {
            errorTitle.setText(Config.getString("voting_errors__unknown_error_title"));
        }
        errorText.setText(mError);

        TextView reportButtonText = (TextView) findViewById(R.id.button_report_text);
        reportButtonText.setText(Config.getString("report_problem__button"));

        mButtonReport = (RelativeLayout) findViewById(R.id.button_report);
        if (mButtonReport != null) {
            mButtonReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mContext != null) {
                        // The tap is recorded before the report screen is launched from the
                        // constructor's context.
                        AppAnalytics.getInstance().socialViewTappedReportProblem();
                        Intent settingsIntent = new Intent(mContext, VoteReportActivity.class);
                        mContext.startActivity(settingsIntent);
                    }
                }
            });
        }
        // The transparent window background removes the default dialog frame, so only the layout's
        // own background shows.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Any click routed here dismisses the popup, whichever view it came from.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.layout_vote_alert) {
            dismissDialog();
        }
        dismissDialog();
    }

    /**
     * Any exception from dismiss is swallowed, so a click cannot crash the app.
     */
    private void dismissDialog() {
        try {
            dismiss();
        } catch (Exception ignored) {
        }
    }
}
