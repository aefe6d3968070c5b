/*
 * Feeds a list-style scoreboard: updatePool flattens an array of GameFilterJson entries into one
 * GameUser row per player and clears the loading flag. While the pool is null or empty the adapter
 * reports a single row, shown as a loading placeholder before the first updatePool and as a "no
 * scores" placeholder after it. Otherwise each user fills a ScoreboardItem. getItemViewType
 * returns ViewType ordinals that getView uses to index the enum array, so the enum order links the
 * two.
 */
package com.drarivex.game.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meldelio.Meldelio;
import com.drarivex.game.R;
import com.drarivex.game.engine.types.GameFilterJson;
import com.drarivex.game.engine.types.GameUser;
import com.drarivex.game.ui.items.ScoreboardItem;
import com.drarivex.shared.engine.config.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * ScoreboardAdapter
 * Array backed adapter for our scoreboard
 * Shows a loading entry until items are fed in.
 *
 */
public class ScoreboardAdapter extends BaseAdapter {
  /**
   * Equals the number of ViewType constants, three, as ListView needs for view recycling.
   */
  private final int mViewCount = ViewType.values().length;
  private final ViewType[] mStatusViews = ViewType.values();

  private final Context mContext;

  protected List<GameUser> mPool;
  /**
   * Stays true until the first updatePool, which clears it even when given null or an empty array.
   */
  private boolean mShowLoading = true;

  public enum ViewType {
    TYPE_LOADING,
    TYPE_RANKED_ENTRY,
    TYPE_NO_ITEMS
  }

  @Override
  public Object getItem(int position) {
    Meldelio.evaluateEvent(this, "getItem", new Object[]{position});
    return getUser(position);
  }

  public ScoreboardAdapter(Context context) {
    mContext = context;
    mPool = null;
  }

  /** Update view when presented with new pool as json objects */
  public void updatePool(GameFilterJson[] pool) {
    Meldelio.evaluateEvent(this, "updatePool", new Object[]{pool});
    // Each call builds a new list, replacing any earlier pool instead of appending to it.
    mPool = new ArrayList<>();
    if (pool != null) {
      for (GameFilterJson gfj : pool) {
        //grab all players in this extended object if present
        if (gfj.players != null) {
          for (GameFilterJson.GamePlayerJson gpj : gfj.players) {
            GameUser user = new GameUser();
            user.avatar_url = gpj.avatar_url;
            user.id = gpj.id;
            user.name = gpj.name;
            user.score = gfj.score;
            user.rank = gfj.rank;
            mPool.add(user);
          }
        }
        else {
          GameUser user = new GameUser();
          user.avatar_url = gfj.avatar_url;
          user.id = gfj.id;
          user.name = gfj.name;
          user.score = gfj.score;
          user.rank = gfj.rank;
          mPool.add(user);
        }
      }
    }
    mShowLoading = false;
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    Meldelio.evaluateEvent(this, "getCount", null);
    // 1 view for scoreboard, loading or not loading
    return (mPool == null || mPool.size() <= 0 ? 1 : mPool.size());
  }

  /**
   * Get user from pool
   */
  public GameUser getUser(int position) {
    // Returns null while there are no users, which is what the single placeholder row yields.
    return (mPool == null || mPool.size() <= 0 ? null : mPool.get(position));
  }

  @Override
  public long getItemId(int position) {
    Meldelio.evaluateEvent(this, "getItemId", new Object[]{position});
    return position;
  }

  @Override
  public int getItemViewType(int position) {
    Meldelio.evaluateEvent(this, "getItemViewType", new Object[]{position});
    // The type depends only on the pool state and the loading flag, never on position.
    return ( mPool == null || mPool.size() <= 0 ? ( mShowLoading ? ViewType.TYPE_LOADING.ordinal() : ViewType.TYPE_NO_ITEMS.ordinal() ) : ViewType.TYPE_RANKED_ENTRY.ordinal() );
  }

  @Override
  public int getViewTypeCount() {
    Meldelio.evaluateEvent(this, "getViewTypeCount", null);
    return mViewCount;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewType viewType = mStatusViews[getItemViewType(position)];

    switch (viewType) {
      case TYPE_RANKED_ENTRY: {
        // Recycled views are reused only for ranked rows; both placeholder layouts are inflated
        // anew on every call.
        if (convertView == null) {
          LayoutInflater inflater = LayoutInflater.from(mContext);
          convertView = (ScoreboardItem)inflater.inflate(R.layout.li_scoreboard_item, parent, false);
        }
        GameUser item = getUser(position);
        ((ScoreboardItem) convertView).setDetails(item);
        break;
      }
      case TYPE_LOADING: {
        //nothing else to show
        convertView = View.inflate(mContext, R.layout.li_scoreboard_loading, null);
        TextView modifiableText = (TextView)convertView.findViewById(R.id.text_scoreboard_loading);
        modifiableText.setText(Config.getString("general__loading"));
        break;
      }
      default: {
        //nothing to show
        convertView = View.inflate(mContext, R.layout.li_scoreboard_empty, null);
        TextView modifiableText = (TextView)convertView.findViewById(R.id.text_scoreboard_empty);
        modifiableText.setText(Config.getString("scoreboard__no_scores"));
        break;
      }
    }
    Meldelio.getViewReturnValue(convertView, position);
    Meldelio.processView(this, "getView");
    Meldelio.getViewReturnValue(null, -1);
    return convertView;
  }
}
