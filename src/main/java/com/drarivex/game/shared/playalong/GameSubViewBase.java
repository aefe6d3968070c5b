/*
 * Base for a fragment that forms part of a game screen and builds its own view outside the normal
 * fragment flow. start inflates the subclass layout, keeps it, and passes it to attachView.
 * getView returns that kept root rather than a view created by onCreateView. The owning
 * GameController is set with setParent, and getLastEvent reads that controller's stored event,
 * returning null without a parent.
 */
package com.drarivex.game.shared.playalong;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldelio.Meldelio;
import com.meldelio.model.activity.MeldelioActivityHandler;
import com.drarivex.game.shared.engine.types.EventJson;

public abstract class GameSubViewBase extends Fragment {

    /**
     * Set only by start; until then getView returns null.
     */
    private ViewGroup mView;

    /**
     * Owning controller; stays null until setParent is called.
     */
    protected GameController mParent = null;

    protected GameController getParent() {
        Meldelio.evaluateEvent(this, "getParent", null);
        return mParent;
    }

    public void setParent(GameController mParent) {
        Meldelio.evaluateEvent(this, "setParent", new Object[]{mParent});
        this.mParent = mParent;
    }

    protected EventJson getLastEvent() {
        Meldelio.evaluateEvent(this, "getLastEvent", null);
        // Reads the controller's field directly, which works because both classes share a package.
        // The value is whatever event serverUpdate stored last, including null.
        return (mParent != null) ? mParent.mLastEvent : null;
    }

    public void start(final LayoutInflater layoutInflater) {
        Meldelio.evaluateEvent(this, "start", new Object[]{layoutInflater});
        // Inflate the view given
        mView = (ViewGroup) layoutInflater.inflate(getLayoutResID(), null);
        // mView is set before attachView, so getView already returns the new root inside it. It
        // was inflated with no parent, so the caller must add it to a hierarchy.
        attachView(mView);
    }

    @Override
    public View getView() {
        return mView;
    }

    protected abstract void attachView(View view);

    protected abstract int getLayoutResID();

    // Called after the view is added to the hierarchy so it can be animated.
    public abstract void doAnimateViewIn();

    @Override
    public abstract void onDestroyView();
    /**
     * Subclasses must handle each server event themselves; this class provides no default.
     */
    public abstract void safeServerUpdate(EventJson result);

    /**
     * Index 0 unless a subclass overrides it.
     */
    public int getCurrentShowingPollIndex() {
        Meldelio.evaluateEvent(this, "getCurrentShowingPollIndex", null);
        return 0;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        // Each lifecycle override reports to Meldelio before calling super, and some call
        // processView after super.
        MeldelioActivityHandler.onLifecycleMethod(this, "onActivityCreated", new Object[]{bundle});
        super.onActivityCreated(bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onActivityResult",
                new Object[]{requestCode, resultCode, intent});
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onAttach(Activity activity) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onAttach", new Object[]{activity});
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle bundle) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreate", new Object[]{bundle});
        super.onCreate(bundle);
        Meldelio.processView(this, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreateView", new Object[]{inflater, group, bundle});
        return super.onCreateView(inflater, group, bundle);
    }

    @Override
    public void onDestroy() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onDestroy", null);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onDetach", null);
        super.onDetach();
    }

    @Override
    public void onPause() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onPause", null);
        super.onPause();
        Meldelio.processView(this, "onPause");
    }

    @Override
    public void onResume() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onResume", null);
        super.onResume();
        Meldelio.processView(this, "onResume");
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
    public void onViewStateRestored(Bundle bundle) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onViewStateRestored", new Object[]{bundle});
        super.onViewStateRestored(bundle);
        Meldelio.processView(this, "onViewStateRestored");
    }
}
