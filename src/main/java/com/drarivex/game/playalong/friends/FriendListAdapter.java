/*
 * Feeds a list of friends into FriendListItem rows, loading each avatar, colouring its ring from
 * what the parent fragment picks per friend, and marking one selected friend. setParent must be
 * called before rows are built, since getView asks the parent for border resources on every row.
 * mSelectedId drives row highlighting and also freezes the pool: while a friend is selected, pools
 * passed to updateFriendPool are dropped. setDualRaterStyle switches rows between a single ring
 * and the two-half ring built from DualChoiceDrawable.
 */
package com.drarivex.game.playalong.friends;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.meldelio.Meldelio;
import com.drarivex.game.R;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.interfaces.GameFragmentInterface;
import com.drarivex.shared.engine.GameUtils;

import java.util.List;

public class FriendListAdapter extends BaseAdapter {
    private final Context mContext;
    private List<EventJson.EventFriends> mFriendPool;
    private final int mAvatarHeightAndWidth;
    private Boolean mUseBiggerTwitterAvatar = false;
    private GameFragmentInterface mParent;
    private String mSelectedId = ""; // if it's empty, not selected

    // present friends with a left and right border for dual choice questions
    private boolean mIsDualRater = false;

    public FriendListAdapter(Context context) {
        mContext = context;
        mFriendPool = null;
        mParent = null;

        // Avatar size in pixels, truncated to an int and requested as both the width and the
        // height of the image.
        mAvatarHeightAndWidth =
                (int)context.getResources().getDimension(R.dimen.social_bar_avatar_width);
        // True on screens denser than the baseline density of 1.0, for example 2.0 on an xhdpi
        // device, and passed to GameUtils.getSizedAvatarUrl.
        mUseBiggerTwitterAvatar = context.getResources().getDisplayMetrics().density > 1.0;
    }

    public void setParent(GameFragmentInterface parent) {
        Meldelio.evaluateEvent(this, "setParent", new Object[]{parent});
        mParent = parent;
    }

    public void updateFriendPool(List<EventJson.EventFriends> friendpool) {
        Meldelio.evaluateEvent(this, "updateFriendPool", new Object[]{friendpool});
        // if there's a selection going on we don't want to update
        if(mSelectedId.isEmpty()) {
            // The skipped pool is not kept, so it must be sent again after the selection is
            // cleared with an empty id.
            mFriendPool = friendpool;
            notifyDataSetChanged();
        }
    }

    public void setFriendGraphicSelected(String id) {
        Meldelio.evaluateEvent(this, "setFriendGraphicSelected", new Object[]{id});
        // An empty id clears the selection and lets updateFriendPool take new pools again, and ids
        // are matched against rows case-insensitively.
        mSelectedId = id;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        Meldelio.evaluateEvent(this, "getCount", null);
        return mFriendPool != null ? mFriendPool.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        Meldelio.evaluateEvent(this, "getItem", new Object[]{position});
        return getFriendAt(position);
    }

    public EventJson.EventFriends getFriendAt(int position) {
        return mFriendPool != null ? mFriendPool.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        Meldelio.evaluateEvent(this, "getItemId", new Object[]{position});
        // The id is the position itself, so it does not follow a friend when the pool changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is either null or a recycled row from this adapter, so the cast holds while
        // every row is inflated from frag_friend_item.
        FriendListItem listItem = (FriendListItem) convertView;
        if(listItem == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            listItem = (FriendListItem) inflater.inflate(R.layout.frag_friend_item, parent, false);
        }
        String avatarurl = getFriendAt(position).avatar_url;
        if(avatarurl != null) {
            listItem.updateAvatarImage(GameUtils.getSizedAvatarUrl(avatarurl,
                    mUseBiggerTwitterAvatar, mAvatarHeightAndWidth, mAvatarHeightAndWidth));
        }

        // on dual questions, display a dual circle to indicate the rating
        // for the left and right choice
        if(mIsDualRater) {
            // Index 0 and index 1 ask the parent for the border resource of the left choice and of
            // the right choice, and a negative value hides that half.
            int lefttick = mParent.getBorderResourceForFriend(getFriendAt(position), 0);
            int righttick = mParent.getBorderResourceForFriend(getFriendAt(position), 1);
            listItem.setDualBorderColor(lefttick, DualChoiceDrawable.Orientation.LEFT);
            listItem.setDualBorderColor(righttick, DualChoiceDrawable.Orientation.RIGHT);
        }
        else {
            // Single mode uses only index 0, and setImageBorderColor also hides both halves, so a
            // row recycled from dual mode loses its split ring.
            int border_resource = mParent.getBorderResourceForFriend(getFriendAt(position), 0);
            listItem.setImageBorderColor(border_resource);
        }

        // With a selection, the chosen row shows its arrow at full opacity and every other row
        // fades to 0.5. With no selection (empty id), every row goes back to full opacity.
        if(getFriendAt(position).id.equalsIgnoreCase(mSelectedId)) {
            listItem.setSelectedArrowVisible(true, true);
            listItem.animate().alpha(1.0f);
        }
        else {
            listItem.setSelectedArrowVisible(false, true);
            if(!mSelectedId.isEmpty()) {
                listItem.animate().alpha(0.5f);
            }
            else {
                listItem.animate().alpha(1.0f);
            }
        }

        // Hands the built row and its position to Meldelio, then clears that value with null and
        // -1.
        Meldelio.getViewReturnValue(listItem, position);
        Meldelio.processView(this, "getView");
        Meldelio.getViewReturnValue(null, -1);
        return listItem;
    }

    public void setDualRaterStyle(boolean isdualrater) {
        Meldelio.evaluateEvent(this, "setDualRaterStyle", new Object[]{isdualrater});
        // Rows are rebuilt only when the style actually changes.
        if(mIsDualRater != isdualrater) {
            mIsDualRater = isdualrater;
            notifyDataSetChanged();
        }
    }

}
