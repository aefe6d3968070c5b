/*
 * Abstract base fragment that inflates whatever layout a subclass returns from getLayoutId and
 * forwards each lifecycle callback to MeldelioActivityHandler.onLifecycleMethod, passing the
 * method name and its arguments. onCreate, onStart, onResume, onPause and onViewStateRestored then
 * call Meldelio.processView after super. onStop, onDestroyView, onDestroy and onDetach only report
 * the event.
 */
package com.drarivex.shared.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldelio.Meldelio;
import com.meldelio.model.activity.MeldelioActivityHandler;

/**
 * A convenience {@link Fragment} subclass that handles inflating the view of the
 * {@link Fragment}.
 */
public abstract class TabFragment extends Fragment
{
    /**
     * Inflation passes false for attachToRoot because the fragment manager adds the returned view
     * to the container itself; attaching it here as well would give the view a parent twice and
     * fail.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreateView",
                new Object[]{inflater, container, savedInstanceState});
        // Inflate the layout for this fragment
        return inflater.inflate(getLayoutId(), container, false);
    }

    /**
     * Returns the layout ID associated with this Fragment.
     * @return The layout ID of this Fragment
     */
    @LayoutRes
    protected abstract int getLayoutId();

    /**
     * Every lifecycle override here reports the event to MeldelioActivityHandler before calling
     * super, so subclasses that override these should keep calling super to keep that reporting.
     */
    @Override
    public void onActivityCreated(Bundle bundle)
    {
        // The event is reported before super, so it is recorded even if the superclass call
        // throws.
        MeldelioActivityHandler.onLifecycleMethod(this, "onActivityCreated", new Object[]{bundle});
        super.onActivityCreated(bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        MeldelioActivityHandler.onLifecycleMethod(this, "onActivityResult",
                new Object[]{requestCode, resultCode, intent});
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onAttach(Activity activity)
    {
        MeldelioActivityHandler.onLifecycleMethod(this, "onAttach", new Object[]{activity});
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreate", new Object[]{bundle});
        super.onCreate(bundle);
        // processView runs only after super, so it sees the fragment with its base state already
        // set up.
        Meldelio.processView(this, "onCreate");
    }

    @Override
    public void onDestroy()
    {
        MeldelioActivityHandler.onLifecycleMethod(this, "onDestroy", null);
        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        MeldelioActivityHandler.onLifecycleMethod(this, "onDestroyView", null);
        // Only reports the event; no view state is released here, so subclasses that hold view
        // references clear them in their own override.
        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
        MeldelioActivityHandler.onLifecycleMethod(this, "onDetach", null);
        super.onDetach();
    }

    @Override
    public void onPause()
    {
        MeldelioActivityHandler.onLifecycleMethod(this, "onPause", null);
        super.onPause();
        Meldelio.processView(this, "onPause");
    }

    @Override
    public void onResume()
    {
        MeldelioActivityHandler.onLifecycleMethod(this, "onResume", null);
        super.onResume();
        Meldelio.processView(this, "onResume");
    }

    @Override
    public void onStart()
    {
        MeldelioActivityHandler.onLifecycleMethod(this, "onStart", null);
        super.onStart();
        Meldelio.processView(this, "onStart");
    }

    @Override
    public void onStop()
    {
        MeldelioActivityHandler.onLifecycleMethod(this, "onStop", null);
        super.onStop();
    }

    @Override
    public void onViewStateRestored(Bundle bundle)
    {
        MeldelioActivityHandler.onLifecycleMethod(this, "onViewStateRestored", new Object[]{bundle});
        super.onViewStateRestored(bundle);
        Meldelio.processView(this, "onViewStateRestored");
    }
}
