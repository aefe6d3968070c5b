/*
 * Feeds a list with every configuration entry, grouped under three separator rows for the user,
 * remote and default configs. Each group is sorted by key and tinted with its own color.
 * mConfigurations holds the full list and mFilteredConfigurations holds the rows actually shown.
 * filter rebuilds the shown rows from the full list, while loadConfigurations rebuilds both lists
 * from Config and so also drops any active filter. Tapping a row's edit icon opens an
 * EditSettingFragment, and user entries can be swiped right to remove them; both paths end by
 * reloading from Config.
 */
package com.drarivex.shared.ui.settings;

import android.graphics.Color;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.config.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerSettingsAdapter extends BaseAdapter implements EditSettingFragment.DialogDismissListener {
    /**
     * Full ordered list, including separator rows; mSectionHeader indexes into it.
     */
    private ArrayList<SettingModel> mConfigurations = new ArrayList<SettingModel>();
    /**
     * Rows read by getCount, getItem and getView; this equals mConfigurations after a load and is
     * a subset after filter.
     */
    private ArrayList<SettingModel> mFilteredConfigurations = new ArrayList<SettingModel>();
    /**
     * Positions of separator rows within mConfigurations, e.g. 0 for the user header.
     */
    private TreeSet<Integer> mSectionHeader = new TreeSet<Integer>();
    private LayoutInflater mInflater;
    private FragmentManager mFragmentManager;
    /**
     * Lets the anonymous click and touch handlers pass this adapter as the dismiss listener.
     */
    private ServerSettingsAdapter mInstance;

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
    /**
     * Minimum rightward travel between touch down and up that counts as a swipe: down at 100 and
     * up at 160 gives 60 > 50 and removes the entry, while up at 150 does not.
     */
    private static final int DELTA = 50;

    /**
     * Starts as NaN, so an ACTION_UP with no prior ACTION_DOWN computes NaN, the comparison is
     * false and nothing is removed.
     */
    private float mHistoricX = Float.NaN;

    public ServerSettingsAdapter(LayoutInflater inflater, FragmentManager fragmentManager) {
        mInflater = inflater;
        this.mFragmentManager = fragmentManager;
        mInstance = this;

        // Loading here means the list is populated before the first getCount call.
        loadConfigurations();
    }

    /**
     * All three structures are cleared first, so repeated reloads after edits or removals don't
     * duplicate rows. The call order fixes the display order as user, then remote, then default.
     * Separator rows use the key SEPARATOR, which getItemViewType and filter rely on, and they
     * carry the header title in the value slot.
     */
    private void loadConfigurations() {
        mConfigurations.clear();
        mFilteredConfigurations.clear();
        mSectionHeader.clear();

        addSectionHeaderItem(new SettingModel("SEPARATOR", "USER CONFIGURATIONS", Color.BLACK));
        analyzeJson(Config.ConfigType.USER,
                ContextCompat.getColor(AppContextProvider.getContext(), R.color.decision_time_yes));

        addSectionHeaderItem(new SettingModel("SEPARATOR", "REMOTE CONFIGURATIONS", Color.BLACK));
        analyzeJson(Config.ConfigType.REMOTE,
                ContextCompat.getColor(AppContextProvider.getContext(), R.color.predictor_option_a));

        addSectionHeaderItem(new SettingModel("SEPARATOR", "DEFAULT CONFIGURATIONS", Color.BLACK));
        analyzeJson(Config.ConfigType.DEFAULT,
                ContextCompat.getColor(AppContextProvider.getContext(), R.color.gray));
    }

    /**
     * Reads the config of the given type, expects a "config" object whose keys are setting names,
     * and fetches each key's display text through Config.getPlainJsonObject. A null config, or one
     * without "config", adds no rows, leaving the group's separator on its own. Rows are added
     * only after the loop finishes, so a JSONException raised before that adds none of the group's
     * rows.
     */
    private void analyzeJson(Config.ConfigType configType, int colorCode) {
        JSONObject config = new JSONObject();
        if(configType == Config.ConfigType.USER) {
            config = Config.getUserConfig();
        } else if(configType == Config.ConfigType.REMOTE) {
            config = Config.getRemoteConfig();
        } else if(configType == Config.ConfigType.DEFAULT) {
            config = Config.getDefaultConfig();
        }

        try {
            if(config != null && config.has("config")) {
                Iterator<?> jsonKeys = config.getJSONObject("config").keys();
                ArrayList<SettingModel> tempList = new ArrayList<>();
                while(jsonKeys.hasNext()) {
                    String key = (String) jsonKeys.next();
                    String configEntry = Config.getPlainJsonObject(configType, key);
                    tempList.add(new SettingModel(key, configEntry, colorCode));
                }

                // String.compareTo is case-sensitive, so a key "Zeta" sorts before "alpha".
                if(tempList.size() > 0) {
                    Collections.sort(tempList, new Comparator<SettingModel>() {
                        @Override
                        public int compare(SettingModel lhs, SettingModel rhs) {
                            return lhs.getSettingKey().compareTo(rhs.getSettingKey());
                        }
                    });
                }

                // The same instances go into both lists, so the full and shown lists share row
                // objects.
                mConfigurations.addAll(tempList);
                mFilteredConfigurations.addAll(tempList);
            }
        } catch (JSONException je) {
            // do nothing
        }
    }

    /**
     * The header's index is taken after the add, e.g. the first header lands at index 0.
     */
    private void addSectionHeaderItem(final SettingModel item) {
        mConfigurations.add(item);
        mFilteredConfigurations.add(item);
        mSectionHeader.add(mConfigurations.size() - 1);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Any row whose key is exactly SEPARATOR, including a setting stored under that key,
        // renders as a header.
        return "SEPARATOR".equals(mFilteredConfigurations.get(position).getSettingKey()) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover TYPE_ITEM and TYPE_SEPARATOR, so the list hands getView only convertViews
        // inflated for the same row type.
        return 2;
    }

    @Override
    public int getCount() {
        return mFilteredConfigurations.size();
    }

    @Override
    public SettingModel getItem(int i) {
        return mFilteredConfigurations.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position in the shown list, so it changes whenever filter or a reload
        // changes the rows.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        Object viewHolder;
        SettingHolder setHolder;
        SeparatorHolder sepHolder;

        int rowType = getItemViewType(position);

        // A recycled convertView already holds a holder of the matching type, so only new views
        // need inflating and tagging.
        if (convertView == null) {
            switch(rowType) {
                case TYPE_ITEM:
                    convertView = mInflater.inflate(R.layout.setting_item, null);
                    viewHolder = new SettingHolder();
                    ((SettingHolder) viewHolder).settingKey = (TextView) convertView.findViewById(R.id.setting_key);
                    ((SettingHolder) viewHolder).settingValue = (TextView) convertView.findViewById(R.id.setting_value);
                    ((SettingHolder) viewHolder).editSetting = (ImageView) convertView.findViewById(R.id.edit_setting);

                    convertView.setTag(viewHolder);
                    break;
                case TYPE_SEPARATOR:
                    convertView = mInflater.inflate(R.layout.setting_section_header, null);
                    viewHolder = new SeparatorHolder();
                    ((SeparatorHolder) viewHolder).separatorText = (TextView) convertView.findViewById(R.id.textSeparator);

                    convertView.setTag(viewHolder);
                    break;
            }
        }

        switch(rowType) {
            case TYPE_ITEM:
                setHolder = (SettingHolder) convertView.getTag();

                setHolder.settingKey.setText(mFilteredConfigurations.get(position).getSettingKey());
                setHolder.settingValue.setText(mFilteredConfigurations.get(position).getSettingValue());
                // Each bind replaces the previous listener, so a recycled row opens the dialog for
                // its current position rather than for the row it showed before.
                setHolder.editSetting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EditSettingFragment editSettingFragment = EditSettingFragment.newInstance(mFilteredConfigurations.get(position).getSettingKey(),
                                mFilteredConfigurations.get(position).getSettingValue(),
                                mFilteredConfigurations.get(position).getColorCode());

                        editSettingFragment.setDialogDismissListener(mInstance);

                        editSettingFragment.show(mFragmentManager, "edit_setting_fragment");
                    }
                });

                // Only user entries can be removed by swiping right
                if(Config.isUserConfigEntry(mFilteredConfigurations.get(position).getSettingKey())) {
                    // Returning true consumes every touch on the row; the view must claim
                    // ACTION_DOWN to receive the later ACTION_UP.
                    convertView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(final View view, MotionEvent event) {
                            switch(event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    mHistoricX = event.getX();
                                    break;
                                case MotionEvent.ACTION_UP:
                                    // Only rightward movement counts; any leftward or short move
                                    // is ignored.
                                    if(event.getX() - mHistoricX > DELTA) {
                                        Animation anim = AnimationUtils.loadAnimation(AppContextProvider.getContext(), android.R.anim.slide_out_right);
                                        anim.setDuration(500);
                                        view.startAnimation(anim);

                                        // Let animation flow before redrawing the list
                                        new Handler().postDelayed(new Runnable() {
                                            public void run() {
                                                // The key is looked up by the captured position when
                                                // the delay ends, so the shown list must not change
                                                // during those 500 ms.
                                                String key = mFilteredConfigurations.get(position).getSettingKey();
                                                Config.removeUserConfigEntry(key);
                                                // The reload rebuilds both lists from Config, which
                                                // also clears any active filter.
                                                loadConfigurations();
                                                // loadConfigurations last notifies when the default
                                                // header is added, before the default rows, so this
                                                // call covers those rows.
                                                mInstance.notifyDataSetChanged();
                                            }
                                        }, anim.getDuration());
                                    }
                                    break;
                                default:
                                    break;
                            }
                            return true;
                        }
                    });
                } else {
                    // A recycled row may still carry the swipe listener of a user entry
                    convertView.setOnTouchListener(null);
                }
                break;
            case TYPE_SEPARATOR:
                sepHolder = (SeparatorHolder) convertView.getTag();
                sepHolder.separatorText.setText(mFilteredConfigurations.get(position).getSettingValue());
                break;
        }

        // Separators get black and items get their group's color, which also resets any color left
        // on a recycled row.
        convertView.setBackgroundColor(mFilteredConfigurations.get(position).getColorCode());

        return convertView;
    }

    /**
     * An empty or null query restores a copy of the full list. Otherwise the query is lowercased
     * and a row is kept if its lowercased key contains it, e.g. query "RETRIES" keeps a key
     * "max_retries". Every filter starts again from mConfigurations, so narrowing and widening
     * both work.
     */
    public void filter(String textToSearch) {
        ArrayList<SettingModel> results;
        if (TextUtils.isEmpty(textToSearch)) {
            synchronized (this) {
                results = new ArrayList<SettingModel>(mConfigurations);
            }
        } else {
            textToSearch = textToSearch.toLowerCase();
            final int count = mConfigurations.size();
            final ArrayList<SettingModel> newValues = new ArrayList<SettingModel>();
            for (int i = 0; i < count; i++) {
                final SettingModel value = mConfigurations.get(i);
                final String valueText = value.getSettingKey().toLowerCase();

                // Match against the whole key; section separators are always kept
                if (valueText.contains(textToSearch) || valueText.equalsIgnoreCase("SEPARATOR")) {
                    newValues.add(value);
                }
            }
            results = newValues;
        }
        mFilteredConfigurations = results;
        notifyDataSetChanged();
    }

    public void persistChanges() {
        // Edits and removals are written to Config as they happen; this only asks Config to cache
        // the user configuration.
        Config.cacheUserConfiguration();
    }

    @Override
    public void onEditSettingDialogDismiss() {
        loadConfigurations();
        notifyDataSetChanged();
    }

    /**
     * Cached child view of a separator row, stored through setTag.
     */
    private static class SeparatorHolder  {
        public TextView separatorText;
    }

    /**
     * Cached child views of a setting row, stored through setTag.
     */
    private static class SettingHolder {
        public TextView settingKey;
        public TextView settingValue;
        public View root;
        public ImageView editSetting;
    }
}
