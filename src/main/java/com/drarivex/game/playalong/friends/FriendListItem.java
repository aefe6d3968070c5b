/*
 * A round avatar row that loads its image through Picasso, draws either a single ring or two half
 * rings, and can show a selection arrow with a highlight. Child views are looked up in
 * onFinishInflate, so methods that use them need inflation to have finished, and in the layout
 * editor they stay null. The single ring (the GradientDrawable stroke of mAvatarBorder) and the
 * split ring (the mLeftBorder and mRightBorder backgrounds) exclude each other, since turning one
 * on turns the other off. Selection then fades or hides the split ring on top of that.
 */
package com.drarivex.game.playalong.friends;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.meldelio.Meldelio;
import com.squareup.picasso.Picasso;
import com.drarivex.game.R;
import com.drarivex.shared.ui.utils.CircleTransform;

public class FriendListItem extends FrameLayout {
    private final Context mContext;
    /**
     * Avatar edge in pixels, used as both the width and the height of the resize.
     */
    private int mAvatarSize;
    private ImageView mAvatar;
    private FrameLayout mAvatarBorder;
    private FrameLayout mAvatarHighlight;
    private ImageView mSelectedArrow;
    /**
     * These hold the DualChoiceDrawable backgrounds of the two halves. GONE means a half is
     * switched off, while INVISIBLE only hides it during selection.
     */
    private View mLeftBorder;
    private View mRightBorder;


    public FriendListItem(Context context) { this(context, null, 0); }
    public FriendListItem(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    public FriendListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }



    @Override
    protected void onFinishInflate() {
        Meldelio.evaluateEvent(this, "onFinishInflate", null);
        super.onFinishInflate();
        if (!isInEditMode()) {
            mAvatar = (ImageView) findViewById(R.id.avatar);
            mAvatarBorder = (FrameLayout) findViewById(R.id.avatar_border);
            mAvatarHighlight = (FrameLayout) findViewById(R.id.avatar_highlight);
            mSelectedArrow = (ImageView) findViewById(R.id.selected_arrow);
            mLeftBorder = findViewById(R.id.dual_border_left);
            mRightBorder = findViewById(R.id.dual_border_right);
            mAvatarSize = mContext.getResources().getDimensionPixelSize(R.dimen.social_bar_avatar_width);
            // Starts unselected without animation and with the default image, so a fresh row shows
            // no arrow until the adapter says otherwise.
            setSelectedArrowVisible(false, false);
            setDefaultAvatar();
        }
    }

    public void setDefaultAvatar() {
        Meldelio.evaluateEvent(this, "setDefaultAvatar", null);
        // mAvatar is null before inflation and in edit mode.
        if(mAvatar != null) {
            mAvatar.setImageResource(R.drawable.default_avatar);
        }
    }


    public void updateAvatarImage(String url) {
        Meldelio.evaluateEvent(this, "updateAvatarImage", new Object[]{url});
        if(url != null && !url.isEmpty() && mAvatar != null) {
            // Picasso shows the default avatar while loading and when the load fails. It resizes
            // the image to a mAvatarSize square, center-crops it and applies CircleTransform
            // before setting it.
            Picasso.with(mContext)
                    .load(url)
                    .resize(mAvatarSize, mAvatarSize)
                    .centerCrop()
                    .placeholder(R.drawable.default_avatar)
                    .error(R.drawable.default_avatar)
                    .transform(new CircleTransform())
                    .into(mAvatar);
        }
        else {
            // A null or empty URL falls back to the default image.
            setDefaultAvatar();
        }
    }


    // pass in < 0 to disable border
    public void setImageBorderColor(int resource) {
        Meldelio.evaluateEvent(this, "setImageBorderColor", new Object[]{resource});
        // There are three cases. A negative resource makes the ring stroke transparent, 0 sets it
        // to -1 (opaque white as an ARGB int), and a positive value is looked up as a colour
        // resource.
        if(mAvatarBorder != null) {
            if(resource >= 0) {
                mAvatarBorder.setVisibility(VISIBLE);
                GradientDrawable shapedrawable = (GradientDrawable) mAvatarBorder.getBackground();

                int newcolor = -1;
                if(resource > 0) {
                    newcolor = this.getResources().getColor(resource);
                }
                shapedrawable.setStroke(getResources().getDimensionPixelSize(R.dimen.social_bar_border), newcolor);

                // HACK: need to reset the dual border colour
                setDualBorderColor(-1, DualChoiceDrawable.Orientation.LEFT);
                setDualBorderColor(-1, DualChoiceDrawable.Orientation.RIGHT);
            }
            else {
                // The border view keeps its current visibility, and only its stroke colour becomes
                // transparent.
                GradientDrawable shapedrawable = (GradientDrawable) mAvatarBorder.getBackground();
                int newcolor = this.getResources().getColor(android.R.color.transparent);
                shapedrawable.setStroke(getResources().getDimensionPixelSize(R.dimen.social_bar_border), newcolor);
            }
        }
    }

    public void setDualBorderColor(int colorResource, DualChoiceDrawable.Orientation orientation) {
        Meldelio.evaluateEvent(this, "setDualBorderColor", new Object[]{colorResource, orientation});
        View view;
        if(orientation == DualChoiceDrawable.Orientation.LEFT) {
            view = mLeftBorder;
        }
        else {
            view = mRightBorder;
        }

        if(view != null) {
            // A new drawable is built on each call, with the looked-up colour and the
            // social_bar_dual_border stroke width.
            if(colorResource >= 0) {
                float stroke = getResources().getDimension(R.dimen.social_bar_dual_border);
                int color = getResources().getColor(colorResource);
                DualChoiceDrawable leftDrawable = new DualChoiceDrawable(color, orientation, stroke);
                view.setBackground(leftDrawable);

                // HACK: disable the other border
                setImageBorderColor(-1);

                // setImageBorderColor(-1) only clears the single ring's stroke and does not call
                // back here.
                view.setVisibility(VISIBLE);
            }
            else {
                // GONE marks this half as off, and setSelectedArrowVisible leaves GONE halves as
                // they are.
                view.setVisibility(GONE);
            }
        }
    }

    /**
     * selected shows or hides the arrow and the highlight, and animate picks alpha fades over
     * plain visibility changes. The child views are used without null checks, so this must run
     * after onFinishInflate has found them.
     */
    public void setSelectedArrowVisible(boolean selected, boolean animate) {
        Meldelio.evaluateEvent(this, "setSelectedArrowVisible", new Object[]{selected, animate});
        if(selected) {
            mSelectedArrow.setVisibility(VISIBLE);
            mAvatarHighlight.setVisibility(VISIBLE);
            if(animate) {
                // Alpha is set to 0 first so the fade-in always starts from transparent, even if
                // the views were already visible.
                mSelectedArrow.setAlpha(0.0f);
                mSelectedArrow.animate().alpha(1.0f);
                mAvatarHighlight.setAlpha(0.0f);
                mAvatarHighlight.animate().alpha(1.0f);

                // The split ring fades out by alpha only, and its visibility stays as it was.
                mLeftBorder.animate().alpha(0.0f);
                mRightBorder.animate().alpha(0.0f);
            }
            else {
                // Without animation the halves are hidden instead, skipping any half set to GONE
                // so that switched-off halves stay off.
                if(mLeftBorder.getVisibility() != GONE) mLeftBorder.setVisibility(INVISIBLE);
                if(mRightBorder.getVisibility() != GONE) mRightBorder.setVisibility(INVISIBLE);
            }
        }
        else {
            // Deselecting sets both split-border views to VISIBLE, except halves hidden with GONE.
            if(animate) {
                // These fades reverse an earlier animated selection, bringing the split ring back
                // to alpha 1.
                mSelectedArrow.animate().alpha(0.0f);
                mAvatarHighlight.animate().alpha(0.0f);

                mLeftBorder.animate().alpha(1.0f);
                mRightBorder.animate().alpha(1.0f);
            }
            else {
                // Without animation only visibility changes, so any alpha left by an earlier fade
                // stays as it was.
                mSelectedArrow.setVisibility(INVISIBLE);
                mAvatarHighlight.setVisibility(INVISIBLE);
            }
            if(mLeftBorder.getVisibility() != GONE) mLeftBorder.setVisibility(VISIBLE);
            if(mRightBorder.getVisibility() != GONE) mRightBorder.setVisibility(VISIBLE);
        }
    }

}
