/*
 * Shows an error as a custom, nearly full-width dialog: a title, a message and an OK button from
 * frag_dialog_error, on a transparent window without a title bar. newInstance puts the text into
 * the arguments bundle and the dismiss listener into a field. onCreate reads the text back, and
 * onViewCreated binds the views and click handlers. A one-shot layout listener then sizes the
 * window to the screen width less two medium paddings. The OK button and the optional outside area
 * both end in dismiss(), and onDismiss then tells the listener, if one was given.
 */
package com.drarivex.shared.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.meldelio.Meldelio;
import com.meldelio.model.activity.MeldelioActivityHandler;
import com.drarivex.shared.R;
import com.drarivex.shared.engine.config.Config;

public class ErrorMessageDialogFragment extends DialogFragment {
    /**
     * Tag string offered to callers of show.
     */
    public static final String NO_CONNECTION_DIALOG_TAG = "dialog";
    /**
     * The listener stored by newInstance for this instance, told about its dismissal.
     */
    private ErrorMessageDialogFragmentListener mListener;
    /**
     * Filled in onCreate from the arguments and copied into the text views in onViewCreated.
     */
    private String mTitle;
    private String mMessage;
    /**
     * Holds the bound views from onViewCreated until onDestroyView, which clears it.
     */
    private ViewReferences mViewRefs;
    /**
     * Optional; when the layout has no clickable_outside view this stays null and no outside-tap
     * handler is set.
     */
    private View mClickableOutside;

    private static class ViewReferences {
        TextView mTextTitle;
        TextView mTextMessage;
        Button mButtonOk;
    }

    /**
     * Listener interface for when the dialog is dismissed
     */
    public interface ErrorMessageDialogFragmentListener{
        public void onDismissed();
    }

    /**
     * New instance keeping track of the passed in listener for when the dialog is dismissed
     */
    public static ErrorMessageDialogFragment newInstance(String title, String message, ErrorMessageDialogFragmentListener listener) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.ui.fragments.ErrorMessageDialogFragment", "newInstance",
                new Object[]{title, message, listener});
        ErrorMessageDialogFragment frag = new ErrorMessageDialogFragment();
        // Passing null turns off the dismiss callback for this instance.
        frag.mListener = listener;
        Bundle args = new Bundle();

        // These keys must match the ones read back in onCreate.
        args.putString("title", title);
        args.putString("message", message);
        frag.setArguments(args);

        return frag;
    }

    /**
     * Required default constructor for this dialog fragment
     */
    public ErrorMessageDialogFragment(){
        // The framework recreates fragments through this no-argument constructor, so the title and
        // message must travel in the arguments, not constructor parameters.
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreate", new Object[]{savedInstanceState});
        super.onCreate(savedInstanceState);
        // Needs the arguments set by newInstance; with none, getArguments() is null and this
        // throws.
        mTitle = getArguments().getString("title");
        mMessage = getArguments().getString("message");
        Meldelio.processView(this, "onCreate");
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreateView",
                new Object[]{inflater, container, savedInstanceState});
        // Returning a view here makes DialogFragment place it inside the dialog built by
        // onCreateDialog.
        return inflater.inflate(R.layout.frag_dialog_error, container, false);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Meldelio.evaluateEvent(this, "onCreateDialog", new Object[]{savedInstanceState});
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        //Removing title bar and putting background transparent
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // requestWindowFeature has to run before the dialog's content is set, which DialogFragment
        // does later with the view from onCreateView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Meldelio.evaluateEvent(this, "onViewCreated", new Object[]{view, savedInstanceState});
        // Runs after onCreate, so mTitle and mMessage already hold the argument text.
        mViewRefs = new ViewReferences();
        mViewRefs.mButtonOk = (Button)view.findViewById(R.id.button_ok);
        // Same config key general__ok as the OK label in ErrorDialogFragment.
        mViewRefs.mButtonOk.setText(Config.getString("general__ok"));
        mViewRefs.mTextTitle = (TextView)view.findViewById(R.id.text_title);
        mViewRefs.mTextMessage = (TextView)view.findViewById(R.id.text_message);
        mClickableOutside = view.findViewById(R.id.clickable_outside);

        //Setting title and message
        mViewRefs.mTextTitle.setText(this.mTitle);
        mViewRefs.mTextMessage.setText(this.mMessage);

        mViewRefs.mButtonOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Meldelio.evaluateEvent(this, "onClick", new Object[]{view});
                // Goes through cancel(), which reports the event and then dismisses, so onDismiss
                // runs and the listener fires.
                ErrorMessageDialogFragment.this.cancel();
            }

        });

        // Waits for the first layout pass, when the dialog window exists, before resizing it. The
        // listener removes itself at the end, so the resize happens once per view.
        mViewRefs.mTextTitle.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(16)
            @Override
            public void onGlobalLayout() {
                Meldelio.evaluateEvent(this, "onGlobalLayout", null);

                //Fixing how wide the popup window is
                Window window = ErrorMessageDialogFragment.this.getDialog().getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                float padding = ErrorMessageDialogFragment.this.getResources().getDimension(R.dimen.padding_medium);
                // For a 1080-pixel-wide display and a padding_medium of 16 px, width is 1080 - 32
                // = 1048; any fraction is dropped by the int cast.
                int width = (int) (ErrorMessageDialogFragment.this.getResources().getDisplayMetrics().widthPixels - 2*padding);

                params.width = width;
                window.setAttributes(params);

                //Cleaning up global layout listener
                if (Build.VERSION.SDK_INT < 16) {
                    ErrorMessageDialogFragment.this.mViewRefs.mTextTitle.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    ErrorMessageDialogFragment.this.mViewRefs.mTextTitle.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // A tap here dismisses directly without cancel(), but still reaches onDismiss and the
        // listener.
        if (null != mClickableOutside) {
            mClickableOutside.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
                    ErrorMessageDialogFragment.this.dismiss();
                }
            });
        }
    }

    /**
     * Reports the event, then dismisses; called only from the OK button's handler.
     */
    private void cancel() {
        Meldelio.evaluateEvent(this, "cancel", null);
        this.dismiss();
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onDestroyView", null);
        // Cleared before super so this fragment holds no reference to the destroyed views;
        // onViewCreated builds a new set for the next view.
        mViewRefs = null;

        super.onDestroyView();
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reached from both the OK button and the outside tap, since both end in dismiss(). The
        // listener is told before super finishes the dismissal.
        Meldelio.evaluateEvent(this, "onDismiss", new Object[]{dialog});
        if(mListener != null)
            mListener.onDismissed();
        super.onDismiss(dialog);
    }


    @Override
    public void show(FragmentManager manager, String tag) {
        Meldelio.evaluateEvent(this, "show", new Object[]{manager, tag});
        // Returns without showing when this fragment's activity is known and finishing.
        if (null != getActivity() && getActivity().isFinishing()) {
            return;
        }

        // Only reached when the activity is unknown or not finishing.
        super.show(manager, tag);
    }

    /**
     * The remaining overrides report each call to MeldelioActivityHandler before super. onPause,
     * onResume, onStart and onViewStateRestored also call Meldelio.processView afterwards, as
     * onCreate does above.
     */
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
