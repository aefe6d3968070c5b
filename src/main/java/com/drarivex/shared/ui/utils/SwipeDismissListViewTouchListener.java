package com.drarivex.shared.ui.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets the rows of a ListView be swiped sideways off the list. A row the callbacks allow follows
 * the finger; let go past half its width, or flung, it slides out and the callbacks remove it.
 * Set as the list's touch listener, with makeScrollListener() as its scroll listener so that
 * scrolling the list does not start a swipe.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final long mAnimationTime;

    private boolean mPaused;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private View mDownView;
    private int mDownPosition = ListView.INVALID_POSITION;
    private VelocityTracker mVelocityTracker;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        mListView = listView;
        mCallbacks = callbacks;
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    public void setEnabled(boolean enabled) {
        mPaused = !enabled;
    }

    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mPaused) {
                    return false;
                }
                findDownView(event);
                return false;

            case MotionEvent.ACTION_MOVE:
                if (mDownView == null || mPaused) {
                    break;
                }
                mVelocityTracker.addMovement(event);
                float deltaX = event.getRawX() - mDownX;
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaX) > Math.abs(event.getRawY() - mDownY)) {
                    mSwiping = true;
                    mListView.requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) {
                    mDownView.setTranslationX(deltaX);
                    mDownView.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / mDownView.getWidth()));
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (mDownView != null && mSwiping) {
                    mVelocityTracker.addMovement(event);
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float dx = event.getRawX() - mDownX;
                    float velocityX = mVelocityTracker.getXVelocity();
                    boolean dismiss = Math.abs(dx) > mDownView.getWidth() / 2
                            || (Math.abs(velocityX) >= mMinFlingVelocity && (velocityX > 0) == (dx > 0));
                    if (dismiss) {
                        dismiss(mDownView, mDownPosition, dx > 0);
                    } else {
                        mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                    }
                }
                reset();
                break;

            case MotionEvent.ACTION_CANCEL:
                if (mDownView != null && mSwiping) {
                    mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                }
                reset();
                break;
        }
        return false;
    }

    private void findDownView(MotionEvent event) {
        int[] listPosition = new int[2];
        mListView.getLocationOnScreen(listPosition);
        int x = (int) event.getRawX() - listPosition[0];
        int y = (int) event.getRawY() - listPosition[1];
        Rect rect = new Rect();
        for (int i = 0; i < mListView.getChildCount(); i++) {
            View child = mListView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                int position = mListView.getPositionForView(child);
                if (mCallbacks.canDismiss(position)) {
                    mDownView = child;
                    mDownPosition = position;
                    mDownX = event.getRawX();
                    mDownY = event.getRawY();
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(event);
                }
                return;
            }
        }
    }

    private void dismiss(final View view, final int position, boolean toRight) {
        view.animate().translationX(toRight ? view.getWidth() : -view.getWidth()).alpha(0)
                .setDuration(mAnimationTime).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.animate().setListener(null);
                        mCallbacks.onDismiss(mListView, new int[]{position});
                        // The row view is recycled for the rows that move up into its place.
                        view.setTranslationX(0);
                        view.setAlpha(1);
                    }
                });
    }

    private void reset() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        mDownView = null;
        mDownPosition = ListView.INVALID_POSITION;
        mSwiping = false;
    }
}
