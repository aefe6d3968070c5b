/*
 * Confirmation dialog with a title, a message, and cancel and confirm buttons that report a
 * caller-chosen request code. newInstance stores the texts and the code in the fragment arguments,
 * and onCreate reads them back, so they survive re-creation through the empty constructor.
 * onCreateDialog makes the window transparent and titleless, and onViewCreated fills in the texts,
 * wires the buttons and makes an optional outside area dismiss the dialog. A one-shot layout
 * listener widens the dialog to the screen width minus padding on both sides. The listener is not
 * kept in the arguments, so setListener must be called again on a re-created fragment before a
 * button is pressed.
 */
package com.drarivex.shared.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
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

public class BasicDialogFragment extends DialogFragment {
    /**
     * Codes a caller can pass as requestCode; the fragment only hands the code back unchanged to
     * the listener.
     */
    public static final int REQ_CODE_FACEBOOK = 1337;
    public static final int REQ_CODE_TWITTER = 7331;

    public static final String TAG = "BASIC_DIALOG_FRAG";

    private String mTitle, mMessage;
    private int mRequestCode;
    /**
     * Optional view covering the area around the dialog; tapping it dismisses without calling
     * either listener method.
     */
    private View mClickableOutside;

    /**
     * The only path shown that sets the arguments onCreate reads; a null title or message is
     * stored as null and keeps the layout's own text.
     */
    public static BasicDialogFragment newInstance(String title, String message, int requestCode) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.ui.fragments.BasicDialogFragment", "newInstance",
                new Object[]{title, message, new Integer(requestCode)});
        BasicDialogFragment frag = new BasicDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("requestCode", requestCode);
        frag.setArguments(args);
        return frag;
    }


    /**
     * Sets the listener that is notified when one of the dialog buttons is pressed.
     *
     * @param listener the set listener.
     */
    public void setListener(BasicDialogListener listener) {
        Meldelio.evaluateEvent(this, "setListener", new Object[]{listener});
        mListener = listener;
    }

    /**
     * Holds the looked-up views; valid from onViewCreated until onDestroyView clears it.
     */
    private static class ViewReferences {
        Button mButtonCancel;
        Button mButtonYes;
        TextView mTitleView;
        TextView mMessageView;
    }

    /**
     * Called by both buttons after dismissal is requested; it has to be set before either button
     * is pressed.
     */
    BasicDialogListener mListener;

    private ViewReferences mViewRefs;

    /**
     * The framework re-creates fragments through this no-argument constructor, and all state then
     * comes from the arguments bundle.
     */
    public BasicDialogFragment() {/* Empty constructor required for fragment re-creation */}

    public interface BasicDialogListener {
        public void onNegativePressed(int requestCode);

        public void onAffirmativePressed(int requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreate", new Object[]{savedInstanceState});
        super.onCreate(savedInstanceState);
        // getArguments is only filled when the fragment was made through newInstance or given
        // arguments some other way.
        mTitle = getArguments().getString("title");
        mMessage = getArguments().getString("message");
        mRequestCode = getArguments().getInt("requestCode");
        Meldelio.processView(this, "onCreate");
    }

    /**
     * attachToRoot is false because DialogFragment places the returned view into the dialog
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreateView",
                new Object[]{inflater, container, savedInstanceState});
        // Defines the xml file for the fragment
        return inflater.inflate(R.layout.frag_dialog_basic, container, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Meldelio.evaluateEvent(this, "onCreateDialog", new Object[]{savedInstanceState});
        // Set background to be totally transparent and remove the title
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A transparent window lets the layout draw the dialog's shape and its outside area.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The title feature has to be requested before the dialog's content is set, and
        // DialogFragment sets that content after this method returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Meldelio.evaluateEvent(this, "onViewCreated", new Object[]{view, savedInstanceState});
        mViewRefs = new ViewReferences();

        mViewRefs.mButtonCancel = (Button) view.findViewById(R.id.button_cancel);
        // Button labels come from Config rather than string resources.
        mViewRefs.mButtonCancel.setText(Config.getString("general__cancel"));
        mViewRefs.mButtonYes = (Button) view.findViewById(R.id.button_ok);
        mViewRefs.mButtonYes.setText(Config.getString("general__confirm"));

        mViewRefs.mTitleView = (TextView) view.findViewById(R.id.title_view);
        mViewRefs.mMessageView = (TextView) view.findViewById(R.id.message_view);

        mClickableOutside = view.findViewById(R.id.clickable_outside);

        // A null title or message leaves the text defined in the layout.
        if (mTitle != null)
            mViewRefs.mTitleView.setText(mTitle);

        if (mMessage != null)
            mViewRefs.mMessageView.setText(mMessage);

        mViewRefs.mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Meldelio.evaluateEvent(this, "onClick", new Object[]{view});
                // Cancel the request
                dismissDialog();
                // Dismissal is requested first, so the callback runs as the dialog is going away.
                mListener.onNegativePressed(mRequestCode);
            }
        });

        mViewRefs.mButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Meldelio.evaluateEvent(this, "onClick", new Object[]{view});
                // Confirm the request
                dismissDialog();
                mListener.onAffirmativePressed(mRequestCode);
            }
        });

        // Waits for the first layout pass so the dialog window exists. If widthPixels is 1080 and
        // padding_medium resolves to 48 px, the width becomes 1080 - 96 = 984.
        mViewRefs.mTitleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(16)
            @Override
            public void onGlobalLayout() {
                Meldelio.evaluateEvent(this, "onGlobalLayout", null);
                final Window window = getDialog().getWindow();
                WindowManager.LayoutParams layoutParams = window.getAttributes();

                // Adjust the Dialog width to the screen width minus padding on both sides
                float margin = getResources().getDimension(R.dimen.padding_medium);
                int newWidth = (int) (getResources().getDisplayMetrics().widthPixels - (2 * margin));

                layoutParams.width = newWidth;
                window.setAttributes(layoutParams);

                // Removing the listener makes the width adjustment run only once; releases before
                // Jelly Bean only have the older removal method.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    //noinspection deprecation
                    mViewRefs.mTitleView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    mViewRefs.mTitleView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // Dismisses without calling the listener, so neither callback fires for an outside tap.
        if (mClickableOutside != null) {
            mClickableOutside.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Meldelio.evaluateEvent(this, "onClick", new Object[]{view});
                    dismissDialog();
                }
            });
        }
    }

    private void dismissDialog() {
        Meldelio.evaluateEvent(this, "dismissDialog", null);
        this.dismiss();
    }

    @Override
    public void onDestroyView() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onDestroyView", null);
        // Drops the view references once the view is gone, so they are not held past its lifetime.
        mViewRefs = null;
        super.onDestroyView();
    }

    /**
     * Each lifecycle override reports to MeldelioActivityHandler before calling the superclass;
     * onCreate, onStart, onResume, onPause and onViewStateRestored also call Meldelio.processView
     * afterwards.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onActivityCreated", new Object[]{bundle});
        super.onActivityCreated(bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onActivityResult",
                new Object[]{new Integer(requestCode), new Integer(resultCode), intent});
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
