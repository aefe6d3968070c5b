/*
 * Shows a list of links in a dialog and opens the one the user taps. newInstance stores the list
 * in the fragment's arguments under "links", and onCreateDialog reads it back, so the list is
 * still there when the system recreates the fragment. Tapping a row sends an ACTION_VIEW intent
 * for that link's URL and closes the dialog, while Cancel only closes it. Each lifecycle override
 * passes its name and arguments to MeldelioActivityHandler before calling the superclass, and some
 * also call Meldelio.processView afterwards.
 */
package com.drarivex.contentbase.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldelio.Meldelio;
import com.meldelio.model.activity.MeldelioActivityHandler;
import com.drarivex.contentbase.ui.adapters.Link;
import com.drarivex.contentbase.ui.adapters.LinkAdapter;

import java.util.ArrayList;

public class SocialLinkDialogFragment extends DialogFragment {
    /**
     * Use this factory instead of the constructor: a recreated fragment gets back only its
     * arguments bundle, not fields set on it, so the list has to travel in the arguments as a
     * Parcelable list.
     */
    public static SocialLinkDialogFragment newInstance(ArrayList<Link> links) {
Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.fragments.SocialLinkDialogFragment", "newInstance", new Object[] { links });
        SocialLinkDialogFragment frag = new SocialLinkDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("links", links);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		Meldelio.evaluateEvent(this, "onCreateDialog", new Object[] { savedInstanceState });
        // Reading from arguments works for both fresh and recreated instances. The list is final
        // so the click listener below indexes into the same list the adapter shows. If the
        // fragment was built without newInstance, getArguments() returns null and this line
        // throws.
        final ArrayList<Link> links = getArguments().getParcelableArrayList("links");
        return new AlertDialog.Builder(getActivity())
                .setTitle("Links")
                .setAdapter(new LinkAdapter(getActivity(), links),
                        new DialogInterface.OnClickListener() {
                            // which is the tapped row's position in the adapter, so
                            // links.get(which) picks the Link shown at that row; for example,
                            // tapping the third row gives which == 2 and the third Link.
                            public void onClick(DialogInterface dialog, int which) {
							Meldelio.evaluateEvent(this, "onClick", new Object[] { dialog, new Integer(which) });
                                Link link = links.get(which);
                                try {
                                    // Uri.parse does no validation, so a string that no installed
                                    // app can handle ends up in the catch below instead of
                                    // crashing.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.getLink())));
                                } catch (ActivityNotFoundException e) {
                                    // Nothing can open this link; just close the dialog.
                                }
                                // Dismissing after the try closes the dialog whether or not an
                                // activity was found for the link.
                                dialog.dismiss();
                            }
                        }
                )
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
Meldelio.evaluateEvent(this, "onClick", new Object[] { dialog, new Integer(whichButton) });
					// The fragment's own dismiss() is used here, while the list handler above
					// dismisses through the DialogInterface it was given.
					dismiss();
				}
			})
                .create();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        // Each lifecycle override reports its name and arguments to MeldelioActivityHandler first
        // and only then delegates to the superclass, so the report always comes before the
        // framework's own handling.
        MeldelioActivityHandler.onLifecycleMethod(this, "onActivityCreated", new Object[] { bundle });
        super.onActivityCreated(bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onActivityResult",
                new Object[] { new Integer(requestCode), new Integer(resultCode), intent });
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onAttach(Activity activity) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onAttach", new Object[] { activity });
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle bundle) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreate", new Object[] { bundle });
        super.onCreate(bundle);
        // processView runs after super.onCreate, so it sees the fragment after the framework has
        // set it up. The same after-super order is used in onStart, onResume, onPause and
        // onViewStateRestored.
        Meldelio.processView(this, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreateView", new Object[] { inflater, group, bundle });
        // The dialog's content comes from onCreateDialog, so this only returns what the superclass
        // builds.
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
        MeldelioActivityHandler.onLifecycleMethod(this, "onViewStateRestored", new Object[] { bundle });
        super.onViewStateRestored(bundle);
        Meldelio.processView(this, "onViewStateRestored");
    }
}
