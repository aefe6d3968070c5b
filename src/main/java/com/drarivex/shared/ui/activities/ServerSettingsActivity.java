/*
 * Settings screen that edits a stored device id and a list of configuration entries. The id field
 * starts from the "device_id" preference and can be replaced by a random UUID or the platform
 * ANDROID_ID, but nothing is stored until save runs. The search box filters the
 * ServerSettingsAdapter as the user types. save writes the id, asks the adapter to persist its
 * edits, then closes the activity.
 */
package com.drarivex.shared.ui.activities;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.ui.settings.ServerSettingsAdapter;

import java.util.UUID;

public class ServerSettingsActivity extends SponsoredAnalyticsActivity
{
    private EditText mDeviceIdView;
    private ListView mSettingsList;
    private SearchView mSearchConfig;
    private ServerSettingsAdapter mSettingsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(Utils.isTablet())
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        setContentView(R.layout.activity_debug_settings);
        // An absent preference shows as an empty field.
        final String deviceId = GameUtils.getStringPref("device_id", "");
        mDeviceIdView = (EditText) findViewById(R.id.settings_device_id);
        mDeviceIdView.setText(deviceId);

        Button newIdButton = (Button) findViewById(R.id.settings_new_id);
        newIdButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                generateNewId();
            }
        });

        Button hwIdButton = (Button) findViewById(R.id.settings_hw_id);
        hwIdButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                useHardwareId();
            }
        });

        Button saveButton = (Button) findViewById(R.id.settings_save);
        saveButton.setText("Save and exit");
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                save();
            }
        });

        mSearchConfig = (SearchView) findViewById(R.id.config_search);
        // This plain hint is replaced a few lines below by the styled HTML hint.
        mSearchConfig.setQueryHint("Search for config key");
        // Expands the search view instead of showing it as an icon.
        mSearchConfig.setIconified(false);

        // Change the color of the search text.
        EditText searchText = (EditText) mSearchConfig.findViewById(android.support.v7.appcompat.R.id.search_src_text);

        // The inner text view is looked up by the support library's id and may be missing, so the
        // color change is skipped when it is null.
        if(searchText != null)
        {
            searchText.setTextColor(Color.BLACK);
        }

        // Change the color of the search hint text
        mSearchConfig.setQueryHint(Html.fromHtml("<font color = #adadad>Search for configuration</font>"));

        // The listener reads mSettingsAdapter when text changes, and the adapter is only assigned
        // further down in onCreate.
        mSearchConfig.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String s)
            {
                // We don't care about this
                return false;
            }

            // Every change, including clearing the text, re-filters the adapter; returning true
            // marks the change as handled.
            @Override
            public boolean onQueryTextChange(String newText)
            {
                mSettingsAdapter.filter(newText);
                return true;
            }
        });

        mSettingsAdapter = new ServerSettingsAdapter((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                getSupportFragmentManager());

        mSettingsList = (ListView) findViewById(R.id.settings_list);
        mSettingsList.setAdapter(mSettingsAdapter);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Clears the focus the expanded search view takes, each time the screen resumes.
        mSearchConfig.clearFocus();
    }

    private void generateNewId()
    {
        // Only updates the text field; the new id is stored when save runs.
        String newid = UUID.randomUUID().toString();
        mDeviceIdView.setText(newid);
    }

    private void useHardwareId()
    {
        // ANDROID_ID comes from the system settings provider; like the UUID button, this only
        // fills the field.
        String newid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        mDeviceIdView.setText(newid);
    }

    /**
     * The device id and the adapter persist first; finish() comes after so the changes are written
     * before the screen closes.
     */
    private void save()
    {
        GameUtils.saveStringPref("device_id", mDeviceIdView.getText().toString());
        mSettingsAdapter.persistChanges();
        finish();
    }
}
