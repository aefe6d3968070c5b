/*
 * A FrameLayout row for the vote history list that shows one message in its text_item child. The
 * child is looked up once in onFinishInflate, so setMessage works only on instances inflated from
 * XML that contain that child, after inflation has finished.
 */
package com.drarivex.inappvoting.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meldelio.Meldelio;
import com.drarivex.inappvoting.R;

public class VoteHistoryItem extends FrameLayout {

    private TextView mTextMessage;

    public VoteHistoryItem(Context context) {
        this(context, null, 0);
    }

    public VoteHistoryItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoteHistoryItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        Meldelio.evaluateEvent(this, "onFinishInflate", null);
        super.onFinishInflate();
        // The layout editor skips the lookup, so mTextMessage stays null in edit mode.
        if (!isInEditMode()) {
            mTextMessage = (TextView) findViewById(R.id.text_item);
        }
    }

    public void setMessage(String content) {
        Meldelio.evaluateEvent(this, "setMessage", new Object[]{content});
        mTextMessage.setText(content);
    }
}
