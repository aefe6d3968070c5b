/*
 * A small popup that shows a message with a success or error icon above it, centred over an anchor
 * view and dismissed automatically after a time taken from resources. newInstance inflates it from
 * cv_social_update_popup, and onFinishInflate finds the text view and measures the whole view
 * against the screen size. setText and setIcon rely on that inflation having happened. Each call
 * to popup creates a new PopupWindow sized from that measurement and schedules mPopupDismisser;
 * detaching the view cancels any pending dismissal.
 */
package com.drarivex.contentbase.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.R;

public class SocialUpdatePopUp extends FrameLayout
{
	private PopupWindow mPopupWindow = null;

	private TextView mText;

	public SocialUpdatePopUp(Context context)
	{
		this(context, null, 0);
	}

	public SocialUpdatePopUp(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public SocialUpdatePopUp(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public static SocialUpdatePopUp newInstance(Context context)
	{
		Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.views.SocialUpdatePopUp", "newInstance", new Object[] { context });

		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with no parent, so the cast only works if the layout's root element is this
		// class.
		SocialUpdatePopUp popup = (SocialUpdatePopUp) inflater.inflate(R.layout.cv_social_update_popup, null);
		return popup;
	}

	@Override
	protected void onDetachedFromWindow()
	{
		Meldelio.evaluateEvent(this, "onDetachedFromWindow", null);

		super.onDetachedFromWindow();

		// Cancels a pending dismissal so it cannot run after the view has left its window.
		removeCallbacks(mPopupDismisser);
	}

	public void setText(String text)
	{
		Meldelio.evaluateEvent(this, "setText", new Object[] { text });

		mText.setText(text);
	}

	@Override
	protected void onFinishInflate()
	{
		Meldelio.evaluateEvent(this, "onFinishInflate", null);

		super.onFinishInflate();

		mText = (TextView) findViewById(R.id.social_popup_text);

		DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
		// Measured only here, with the screen as the upper bound, and popup sizes the window from
		// this result.
		measure(MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, MeasureSpec.AT_MOST));
	}

	/**
	 * How long the popup is displayed for.
	 */
	private final long mPopupDisplayTime = getResources().getInteger(R.integer.social_popup_display_time);

	/**
	 * mPopupWindow is reassigned on every popup call, so this closes whichever window was created
	 * most recently.
	 */
	private final Runnable mPopupDismisser = new Runnable()
	{
		@Override
		public void run()
		{
			Meldelio.evaluateEvent(this, "run", null);

			mPopupWindow.dismiss();
		}
	};

	/**
	 * Pops up a popup window centred over the given view
	 * 
	 * @param anchor
	 *            the view the popup is shown over
	 */
	public void popup(View anchor)
	{
		Meldelio.evaluateEvent(this, "popup", new Object[] { anchor });

		mPopupWindow = new PopupWindow(getContext());

		mPopupWindow.setAnimationStyle(R.style.SocialPopupAnimationStyle);
		mPopupWindow.setBackgroundDrawable(null);
		mPopupWindow.setContentView(this);

		int popupWidth = getMeasuredWidth();
		int popupHeight = getMeasuredHeight();

		mPopupWindow.setWidth(popupWidth);
		mPopupWindow.setHeight(popupHeight);

		// The anchor supplies only the window token, so the offsets count from the window's
		// top-left corner; an anchor of 400x200 with a popup of 300x100 gives x=50 and y=50.
		mPopupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, (anchor.getMeasuredWidth() - popupWidth) / 2, (anchor.getMeasuredHeight() - popupHeight) / 2);

		// The delay is the social_popup_display_time resource integer, treated as milliseconds by
		// postDelayed.
		postDelayed(mPopupDismisser, mPopupDisplayTime);
	}

	public void setIcon(boolean sendTweetSuccess)
	{
		Meldelio.evaluateEvent(this, "setIcon", new Object[] { new Boolean(sendTweetSuccess) });

		final Drawable icon;
		if (sendTweetSuccess)
		{
			icon = getResources().getDrawable(R.drawable.ic_action_accept);
		}
		else
		{
			icon = getResources().getDrawable(R.drawable.ic_action_error);
		}
		// Places the icon above the text at its intrinsic size and clears the other three sides.
		mText.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
	}
}
