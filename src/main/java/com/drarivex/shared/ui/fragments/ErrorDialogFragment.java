/*
 * Builds a plain alert dialog with a warning icon, an optional title and message, and one OK
 * button that only closes it. newInstance writes title and message into the arguments bundle, and
 * onCreateDialog reads them back from there, so the text is available whenever the dialog is
 * built. show wraps newInstance, replaces any fragment already held under the same tag and adds
 * the transaction to the back stack. Lifecycle overrides report each call to
 * MeldelioActivityHandler before super. onCreate, onStart, onResume, onPause and
 * onViewStateRestored also call Meldelio.processView afterwards.
 */
package com.drarivex.shared.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import com.drarivex.shared.engine.config.Config;

public class ErrorDialogFragment extends DialogFragment {
  /**
   * Argument keys shared by newInstance, which writes them, and onCreateDialog, which reads them;
   * changing only one side loses the text.
   */
  private final static String ARG_TITLE = "TITLE";
  private final static String ARG_MESSAGE = "MESSAGE";

  /**
   * Either string may be null or empty, and onCreateDialog then leaves that part out of the
   * dialog.
   */
  public static ErrorDialogFragment newInstance(String title, String msg) {
    Meldelio.evaluateEvent(null, "com.drarivex.shared.ui.fragments.ErrorDialogFragment", "newInstance",
        new Object[]{title, msg});
    ErrorDialogFragment edf = new ErrorDialogFragment();

    Bundle args = new Bundle();

    args.putString(ErrorDialogFragment.ARG_TITLE, title);
    args.putString(ErrorDialogFragment.ARG_MESSAGE, msg);

    edf.setArguments(args);

    return edf;
  }

  /**
   * Shows a new dialog under fragmentTag, first removing in the same transaction any fragment
   * already held under that tag, so repeated calls leave one dialog, not a pile of them. Returns
   * the new instance so callers can keep a handle on it.
   */
  public static ErrorDialogFragment show(FragmentManager fragMan, String title, String msg, String fragmentTag) {
    Meldelio.evaluateEvent(null, "com.drarivex.shared.ui.fragments.ErrorDialogFragment", "show",
        new Object[]{fragMan, title, msg, fragmentTag});
    ErrorDialogFragment dlg = ErrorDialogFragment.newInstance(title, msg);

    // This transaction is committed by dlg.show below, not here.
    FragmentTransaction ft = fragMan.beginTransaction();

    // Remove any previous invocations of the same fragment
    Fragment prev = fragMan.findFragmentByTag(fragmentTag);

    if (prev != null) {
      ft.remove(prev);
    }

    // Putting the transaction on the back stack lets Back undo it, which dismisses the dialog.
    ft.addToBackStack(null);
    dlg.show(ft, fragmentTag);

    return dlg;
  }

  @Override
  @NonNull
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Meldelio.evaluateEvent(this, "onCreateDialog", new Object[]{savedInstanceState});
    // Requires an instance made through newInstance; without arguments getArguments() returns null
    // and this line throws.
    String title   = getArguments().getString(ErrorDialogFragment.ARG_TITLE);
    String message = getArguments().getString(ErrorDialogFragment.ARG_MESSAGE);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    builder.setIcon(android.R.drawable.ic_dialog_alert);

    // TextUtils.isEmpty treats null and "" alike, so for example newInstance(null, "Failed") gives
    // a dialog with only the icon, the message and OK.
    if (!TextUtils.isEmpty(title)) {
      builder.setTitle(title);
    }

    if (!TextUtils.isEmpty(message)) {
      builder.setMessage(message);
    }

    // A null click listener leaves the button to its default of dismissing the dialog; the label
    // comes from config key general__ok.
    builder.setPositiveButton(Config.getString("general__ok"), null);

    return builder.create();
  }

  @Override
  public void onActivityCreated(Bundle bundle) {
    MeldelioActivityHandler.onLifecycleMethod(this, "onActivityCreated", new Object[]{bundle});
    super.onActivityCreated(bundle);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    MeldelioActivityHandler.onLifecycleMethod(this, "onActivityResult",
        new Object[]{Integer.valueOf(requestCode), Integer.valueOf(resultCode), intent});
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
    // Fragment's default returns no view, so the dialog's content comes entirely from
    // onCreateDialog.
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
