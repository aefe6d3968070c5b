/*
 * Binds a SettingModel to a RecyclerView row whose value field is editable, and writes each text
 * change back into the bound model. setSettingModel must run before any text change reaches the
 * watcher, because afterTextChanged reads mSettingModel directly.
 */
package com.drarivex.shared.ui.settings;

import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drarivex.shared.R;

public class SettingViewHolder extends RecyclerView.ViewHolder {
    private TextView mSettingKeyText;
    private EditText mSettingValueText;
    private SettingModel mSettingModel;

    public SettingViewHolder(View itemView) {
        super(itemView);
        this.mSettingKeyText = (TextView) itemView.findViewById(R.id.setting_key);
        this.mSettingValueText = (EditText) itemView.findViewById(R.id.setting_value);
        this.mSettingValueText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // do nothing
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // setText in setSettingModel also fires this watcher; because the text then equals
                // the model's value, loading a row does not mark it changed, and only real edits
                // do.
                if(!mSettingModel.getSettingValue().equals(editable.toString())) {
                    mSettingModel.setSettingValue(editable.toString());
                    mSettingModel.setChanged(true);
                }
            }
        });
    }

    public void setSettingModel(SettingModel model) {
        // The model is assigned before setText, so the watcher compares against the new model's
        // value.
        this.mSettingModel = model;
        mSettingKeyText.setText(this.mSettingModel.getSettingKey());
        mSettingValueText.setText(this.mSettingModel.getSettingValue());
    }
}
