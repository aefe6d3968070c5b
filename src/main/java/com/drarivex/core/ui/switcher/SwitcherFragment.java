/*
 * Shows a two-option adult/child switcher, keeps the choice in private shared preferences and
 * reports user taps to the host activity. onAttach takes the host as the listener. onCreateView
 * inflates the layout. onViewCreated binds the views, fills their text from Config, restores the
 * saved choice and sets up the click handlers. Every selection goes through setSelection, which
 * stores the choice, swaps both images between their selected and deselected drawables, and can
 * call back. The restore at view creation skips the callback, so the host hears only about taps.
 */
package com.drarivex.core.ui.switcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivex.R;
import com.drarivex.shared.engine.config.Config;

public class SwitcherFragment extends Fragment {
    /**
     * These are the preferences file name and key. The stored value is SWITCHER_ADULT or
     * SWITCHER_CHILD, and the listener receives these same strings rather than the enum.
     */
    public static final String SWITCHER_PREFS = "SWITCHER_PREFS";
    public static final String SWITCHER_CHOICE = "CHOICE";
    public static final String SWITCHER_ADULT = "ADULT";
    public static final String SWITCHER_CHILD = "CHILD";

    private TextView mSelectTextView;
    private TextView mAdultTextView;
    private TextView mChildTextView;
    private ImageView mAdultImageView;
    private ImageView mChildImageView;

    private SharedPreferences mPrefs;

    /**
     * Set in onAttach from the host context; only tap-triggered selections call it.
     */
    public OnSelectionListener mCallback;

    public enum Selection {
        ADULT, CHILD
    }

    public interface OnSelectionListener {
        void onSwitcherSelection(String selection);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.frag_switcher, container,
                false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSelectTextView = (TextView) view.findViewById(R.id.switcher_select_text);
        mAdultTextView = (TextView) view.findViewById(R.id.switcher_first_option_text);
        mChildTextView = (TextView) view.findViewById(R.id.switcher_second_option_text);

        mSelectTextView.setText(Config.getString("gp_config_switcher__title"));
        mAdultTextView.setText(Config.getString("gp_config_switcher__adult_button"));
        mChildTextView.setText(Config.getString("gp_config_switcher__junior_button"));

        mAdultImageView = (ImageView) view.findViewById(R.id.switcher_first_option);
        mChildImageView = (ImageView) view.findViewById(R.id.switcher_second_option);

        // Get shared preferences and set default selection.
        mPrefs = getActivity().getSharedPreferences(SWITCHER_PREFS, Context.MODE_PRIVATE);
        // Must run after the image views and mPrefs are assigned, since setSelection writes the
        // preference and changes both images.
        setDefaultSelection();

        // A tap on either option selects it and notifies the callback.
        mAdultImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelection(Selection.ADULT, true);

            }
        });

        mChildImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelection(Selection.CHILD, true);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Make sure activity implements switcher callback.
        try {
            // A host that does not implement OnSelectionListener fails here with a
            // ClassCastException naming the context, before any view is created.
            mCallback = (OnSelectionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnSelectedListener");
        }
    }

    // Update images and store selection string for later retrieval.
    private void setSelection(Selection selected, boolean doCallback) {
        // Both branches rewrite the preference, even during a restore. So when nothing was saved
        // yet, ADULT is written on first display.
        if (selected == Selection.ADULT) {
            mPrefs.edit().putString(SWITCHER_CHOICE, SWITCHER_ADULT).apply();

            mAdultImageView.setImageResource(R.drawable.btn_adult_selected);
            mChildImageView.setImageResource(R.drawable.btn_child_deselected);

            if (doCallback) {
                mCallback.onSwitcherSelection(SWITCHER_ADULT);
            }
        } else if (selected == Selection.CHILD) {
            mPrefs.edit().putString(SWITCHER_CHOICE, SWITCHER_CHILD).apply();

            mAdultImageView.setImageResource(R.drawable.btn_adult_deselected);
            mChildImageView.setImageResource(R.drawable.btn_child_selected);

            if (doCallback) {
                mCallback.onSwitcherSelection(SWITCHER_CHILD);
            }
        }
    }

    private void setDefaultSelection() {
        // With nothing saved, the default ADULT is returned. A stored string that matches neither
        // constant writes nothing and leaves both images as the layout defines them.
        String stringPref = mPrefs.getString(SWITCHER_CHOICE, SWITCHER_ADULT);

        if (stringPref.equals(SWITCHER_ADULT)) {
            setSelection(Selection.ADULT, false);
        } else if (stringPref.equals(SWITCHER_CHILD)) {
            setSelection(Selection.CHILD, false);
        }
    }
}
