/*
 * Fills a session page with text: once inflation finishes it finds four text views and a button
 * container, and setDetails then writes title, speaker, location and description from session
 * data. A field that is null or empty hides its text view instead of showing blank text.
 * setDetails relies on onFinishInflate having run first, because the text view fields are assigned
 * only there.
 */
package com.drarivex.game.playalong.midweek;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meldelio.Meldelio;
import com.drarivex.game.R;
import com.drarivex.game.shared.engine.types.EventJson;

public class MidweekSessionListItem extends FrameLayout {
    /**
     * These fields are assigned in onFinishInflate and stay null in the layout editor.
     */
    private TextView                    mTextTitle;
    private TextView                    mTextSubTitle;
    private TextView                    mTextCaption;    
    private TextView                    mTextDescription;    
    private Context                     mContext;
    private FrameLayout                 mLayoutButton;

    /**
     * Calls the three-argument constructor, which already sets mContext.
     */
    public MidweekSessionListItem(Context context) {
        this(context, null, 0);
        mContext = context;
    }

    public MidweekSessionListItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        mContext = context;
    }

    public MidweekSessionListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        Meldelio.evaluateEvent(this, "onFinishInflate", null);
        super.onFinishInflate();

        // In the layout editor the lookups are skipped, so setDetails must not be called there.
        if (!isInEditMode()) {
            mTextTitle = (TextView) findViewById(R.id.text_session_title);
            mTextSubTitle = (TextView) findViewById(R.id.text_session_subtitle);
            mTextCaption = (TextView) findViewById(R.id.text_session_caption);
            mTextDescription = (TextView) findViewById(R.id.text_session_description);
            mLayoutButton = (FrameLayout) findViewById(R.id.layout_session_button);
        }
    }
    
    /**
     * A null session_info leaves every view unchanged.
     */
    public void setDetails(EventJson.ItemSessionJson session_info) {
        Meldelio.evaluateEvent(this, "setDetails", new Object[]{session_info});
        if (session_info != null) {
            // The same rule holds for each field. Example: speaker null and location "Hall B" hide
            // the subtitle and show "Hall B" in the caption.
            if (session_info.title != null && !session_info.title.isEmpty()) {
                mTextTitle.setText(session_info.title);
            }
            else {
                // GONE rather than INVISIBLE, so the remaining texts close up and leave no empty
                // gap.
                mTextTitle.setVisibility(View.GONE);
            }
            if (session_info.speaker != null && !session_info.speaker.isEmpty()) {
                mTextSubTitle.setText(session_info.speaker);
            }
            else {
                mTextSubTitle.setVisibility(View.GONE);
            }
            if (session_info.location != null && !session_info.location.isEmpty()) {
                mTextCaption.setText(session_info.location);
            }
            else {
                mTextCaption.setVisibility(View.GONE);
            }
            if (session_info.description != null && !session_info.description.isEmpty()) {
                mTextDescription.setText(session_info.description);
            }
            else {
                mTextDescription.setVisibility(View.GONE);
            }
        }
    }
}
