/*
 * Shows and removes a modal progress dialog that is found by a fragment tag. show looks up any
 * fragment already registered under the tag and removes it in the same transaction that adds the
 * new dialog, so one tag holds one dialog at a time. dismiss removes that fragment by the same
 * tag. The title and message travel in the fragment's argument Bundle, which onCreateDialog reads
 * to build a ProgressDialog, so they survive when the framework recreates the fragment. Each
 * lifecycle override passes its callback name and arguments to MeldelioActivityHandler around the
 * superclass call.
 */
package com.drarivex.shared.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldelio.Meldelio;
import com.meldelio.model.activity.MeldelioActivityHandler;

/**
 * Progress bar that is shown using a dialog fragment
 */
public class ProgressDialogFragment extends DialogFragment {


    /**
     * Bundle keys written by newInstance and read by onCreateDialog; if the two sides disagree,
     * the dialog shows without a title or message.
     */
    private static final String ARG_TITLE = "TITLE";
    private static final String ARG_MESSAGE = "MESSAGE";


    /**
     * Private, so callers go through show. A null title or message is stored as null and later
     * skipped by the isEmpty checks in onCreateDialog.
     */
    private static ProgressDialogFragment newInstance(String title, String message) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.ui.fragments.ProgressDialogFragment", "newInstance", new Object[]{title, message});
        ProgressDialogFragment edf = new ProgressDialogFragment();
        Bundle args = new Bundle();

        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        edf.setArguments(args);
        return edf;
    }


    /**
     * The caller needs the same manager and tag later to call dismiss. The returned fragment is
     * already added, so the caller should not show it again.
     */
    public static ProgressDialogFragment show(FragmentManager fragmentManager, String title, String message, String fragTag) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.ui.fragments.ProgressDialogFragment", "show", new Object[]{fragmentManager, title, message, fragTag});
        Fragment previous = fragmentManager.findFragmentByTag(fragTag);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (previous != null) {
            ft.remove(previous);
        }

        ProgressDialogFragment pd = newInstance(title, message);
        // DialogFragment.show(ft, tag) adds the fragment under the tag and commits the
        // transaction, so the removal of the old dialog and the add happen in one commit. This
        // commit is not state-loss tolerant and can throw IllegalStateException after the activity
        // has saved its state.
        pd.show(ft, fragTag);
        return pd;
    }


    /**
     * When no fragment carries the tag, an empty transaction is still committed, which changes
     * nothing.
     */
    public static void dismiss(FragmentManager fragmentManager, String fragTag) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.ui.fragments.ProgressDialogFragment", "dismiss", new Object[]{fragmentManager, fragTag});
        Fragment previous = fragmentManager.findFragmentByTag(fragTag);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (previous != null) {
            ft.remove(previous);
        }
        // Allows dismissal after the activity has saved its state. The removal may then be missing
        // from the saved state, and a restored activity can show the dialog again.
        ft.commitAllowingStateLoss();
    }


    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Meldelio.evaluateEvent(this, "onCreateDialog", new Object[]{savedInstanceState});
        // getArguments() is set only for instances built by newInstance. A fragment created with
        // the plain constructor would throw NullPointerException here.
        String title = getArguments().getString(ARG_TITLE);
        String message = getArguments().getString(ARG_MESSAGE);


        ProgressDialog pd = new ProgressDialog(getActivity());
        // TextUtils.isEmpty treats null and "" alike, so a missing or empty title leaves the
        // dialog's default title in place. The message check below works the same way.
        if (!TextUtils.isEmpty(title)) {
            pd.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            pd.setMessage(message);
        }

        return pd;


    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onActivityCreated", new Object[]{bundle});
        super.onActivityCreated(bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onActivityResult", new Object[]{new Integer(requestCode), new Integer(resultCode), data});
        super.onActivityResult(requestCode, resultCode, data);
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
    public void onDestroyView() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onDestroyView", null);
        super.onDestroyView();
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
