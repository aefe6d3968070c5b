/*
 * Shows one scoreboard row for a GameUser: a circular avatar, a name, a score and a rank. The four
 * child views are looked up in onFinishInflate, so setDetails only fills them after the layout has
 * been inflated and never in the layout editor. Until then, or when the user is null, it just
 * stores the user and leaves the views alone. The avatar is loaded by Picasso and falls back to
 * the default drawable both while loading and on failure, and a missing name shows a configured
 * default.
 */
package com.drarivex.game.ui.items;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.game.R;
import com.drarivex.game.engine.types.GameUser;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.ui.utils.CircleTransform;

public class ScoreboardItem extends FrameLayout {

    private ImageView mAvatarImage;

    private TextView mTextScore;
    private TextView mTextRank;
    private TextView mTextName;

    private GameUser mItemData = null;

    private Context mContext;

    public ScoreboardItem(Context context) {
        this(context, null, 0);
    }

    public ScoreboardItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScoreboardItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();

        // In the layout editor the fields stay null, and setDetails then skips all view updates.
        if (!isInEditMode()) {
            mAvatarImage = (ImageView) findViewById(R.id.avatar);
            mTextScore = (TextView) findViewById(R.id.text_score);
            mTextRank = (TextView) findViewById(R.id.text_rank);
            mTextName = (TextView) findViewById(R.id.text_name);
        }
    }

    /**
     * Stores the user even when nothing is shown, then fills each view from whichever fields of
     * the user are set.
     */
    public void setDetails(final GameUser game_user) {

        Log.d(getClass().getSimpleName(), "#$# setDetails. setting scoreboard item details");

        ScoreboardItem.this.mItemData = game_user;

        // A non-null mTextRank is taken as the sign that the child views were bound in
        // onFinishInflate.
        if (mTextRank != null && game_user != null) {

            if (game_user != null) {

                // Only a non-empty URL is loaded from the network; null or empty falls through to
                // the bundled default avatar.
                if (game_user.avatar_url != null && !game_user.avatar_url.isEmpty()) {

                    Log.d(getClass().getSimpleName(), "#$# setDetails. setting avatar");

                    // getDimension returns pixels as a float, and the cast truncates (for example
                    // 48.6 becomes 48); the same value is passed for width and height, so a square
                    // image is requested.
                    final int avatar_size = (int) getResources().getDimension(R.dimen.social_bar_avatar_width);
                    String resized_url = GameUtils.getSizedAvatarUrl(game_user.avatar_url, true, avatar_size, avatar_size);
                    // CircleTransform crops to a circle, and fit() scales to the ImageView's
                    // measured size.
                    Picasso.with(mContext)
                            .load(resized_url)
                            .placeholder(R.drawable.default_avatar)
                            .error(R.drawable.default_avatar)
                            .transform(new CircleTransform())
                            .fit()
                            .into(mAvatarImage);
                } else {
                    if (game_user.avatar_url != null) {
                        Log.d(getClass().getSimpleName(), "#$# setDetails. setting placeholder. avatar_url == '" + game_user.avatar_url + "'");
                    } else {
                        Log.d(getClass().getSimpleName(), "#$# setDetails. setting placeholder. avatar_url IS NULL");
                    }

                    // The default drawable goes through the same circle transform, so it looks the
                    // same as a loaded avatar.
                    Picasso.with(mContext)
                            .load(R.drawable.default_avatar)
                            .placeholder(R.drawable.default_avatar)
                            .error(R.drawable.default_avatar)
                            .transform(new CircleTransform())
                            .fit()
                            .into(mAvatarImage);
                }

                if (game_user.name != null && !game_user.name.isEmpty()) {
                    mTextName.setText(game_user.name);
                } else {
                    mTextName.setText(Config.getString("scoreboard__default_player_name"));
                }
            }

            if (game_user != null && game_user.score != null && mTextScore != null) {
                mTextScore.setText(GameUtils.createFormattedOrdinalNumber(game_user.score.intValue()));
            }

            // A rank of 0 blanks the rank text instead of showing a number.
            if (game_user != null && game_user.rank != null && mTextRank != null) {
                Log.d(getClass().getSimpleName(), "#$# user rank == " + game_user.rank);
                if (game_user.rank.intValue() == 0) {
                    mTextRank.setText("");
                } else {
                    mTextRank.setText(GameUtils.createFormattedOrdinalNumberWithSuffix(game_user.rank.intValue()));
                }
            } else {
                // A missing rank also clears the text, so a reused row never keeps a previous
                // user's rank.
                mTextRank.setText("");
            }
        } else {
            Log.d(getClass().getSimpleName(), "#$# setDetails. returning");
        }
    }
}
