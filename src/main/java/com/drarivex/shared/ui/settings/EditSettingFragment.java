/*
 * Shows a dialog for editing one setting. newInstance packs the key, value and background color
 * into the fragment arguments, and onViewCreated reads them back into the views. The confirm
 * button writes the key and the edited value into the user configuration through Config, notifies
 * the dismiss listener and closes the dialog. Cancel closes it without writing or notifying.
 * setDialogDismissListener must be called before confirm is tapped, because the confirm handler
 * calls the listener directly.
 */
package com.drarivex.shared.ui.settings;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.config.Config;

public class EditSettingFragment extends DialogFragment {
    RelativeLayout mCancelButton,
            mConfirmButton;
    TextView mSettingKeyText;
    EditText mSettingValueText;

    DialogDismissListener mDialogDismissListener;

    /**
     * Values go into the argument Bundle rather than fields, so they survive the framework
     * recreating the fragment through the empty constructor.
     */
    public static EditSettingFragment newInstance(String settingKey, String settingValue, int colorCode) {
        EditSettingFragment frag = new EditSettingFragment();

        Bundle args = new Bundle();
        args.putString("setting_key", settingKey);
        args.putString("setting_value", settingValue);
        args.putInt("color_code", colorCode);

        frag.setArguments(args);
        return frag;
    }

    public EditSettingFragment() {
    }

    public void setDialogDismissListener(DialogDismissListener dialogDismissListener) {
        mDialogDismissListener = dialogDismissListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_setting, container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSettingKeyText = (TextView) view.findViewById(R.id.edit_setting_key);
        mSettingValueText = (EditText) view.findViewById(R.id.edit_setting_value);

        // These fallbacks appear only when the fragment was built without newInstance, so a
        // missing argument shows on screen instead of failing.
        String settingKey = getArguments().getString("setting_key", "ERROR WITH KEY ARGUMENT!");
        String settingValue = getArguments().getString("setting_value", "ERROR WITH VALUE ARGUMENT!");
        // A missing color falls back to a white background.
        int colorCode = getArguments().getInt("color_code", Color.WHITE);

        view.setBackgroundColor(colorCode);

        mSettingKeyText.setText(settingKey);
        mSettingValueText.setText(settingValue);

        // When confirmation button is triggered, store setting to user configs
        mConfirmButton = (RelativeLayout) view.findViewById(R.id.confirm_button);
        mCancelButton = (RelativeLayout) view.findViewById(R.id.cancel_button);

        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The key is read back from its label, so it is the key that was passed in; the
                // value is whatever the user typed.
                Config.addUserConfigEntry(mSettingKeyText.getText().toString(),
                        mSettingValueText.getText().toString());

                // The listener runs after Config already holds the new entry, so a listener that
                // reloads from Config sees the edit.
                mDialogDismissListener.onEditSettingDialogDismiss();
                dismiss();
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * ServerSettingsAdapter implements this callback to refresh its rows after a confirmed edit.
     */
    interface DialogDismissListener {
        void onEditSettingDialogDismiss();
    }
}
