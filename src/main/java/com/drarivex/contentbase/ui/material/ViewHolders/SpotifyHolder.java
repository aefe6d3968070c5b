/*
 * Shows a Spotify header card whose one visible control depends on a connection state, and turns
 * taps into SpotifyController actions. bindModel stores the state, playlist owner, playlist ID and
 * external URL, hides every control, then shows only the one the state calls for, with labels
 * taken from Config. The click listener set in the constructor reads the same stored fields, so a
 * tap acts on whatever was bound last. bindModel has to run before the first tap, since the click
 * switch reads mState.
 */
package com.drarivex.contentbase.ui.material.ViewHolders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.SpotifyController;
import com.drarivex.contentbase.engine.SpotifyUtils;
import com.drarivex.contentbase.engine.types.spotify.SpotifyTracksItem;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;

public class SpotifyHolder extends RecyclerView.ViewHolder {

  private Context mContext;


  private RelativeLayout mButtonSpotifyAction;
  private RelativeLayout mButtonSpotifyActionDisabled;
  private RelativeLayout mSpotifyCannotFollow;

  private TextView mTextButtonAction;
  private TextView mTextButtonDisabled;
  private TextView mTextCannotFollow;
  private TextView mTextInfo;

  private ProgressBar mBusyProgress;

  /**
   * State from the last bind; it decides both which control bindModel shows and what a tap does.
   */
  private SpotifyUtils.HeaderState mState;
  /**
   * When false, READY shows the cannot-follow notice instead of an action button.
   */
  private boolean mIsPublic;
  private String mOwnerId = "";
  private String mPlaylistId = "";
  private String mExternalUrl = "";


  // ----------------
  // Constructor
  // ----------------

  public SpotifyHolder(View root) {
    super(root);

    mButtonSpotifyAction = (RelativeLayout) root.findViewById(R.id.button_spotify_action);
    mButtonSpotifyActionDisabled = (RelativeLayout) root.findViewById(R.id.button_spotify_busy);
    mSpotifyCannotFollow = (RelativeLayout) root.findViewById(R.id.spotify_cannotfollow);

    mTextButtonAction = (TextView) root.findViewById(R.id.button_spotify_action_label);
    mTextButtonDisabled = (TextView) root.findViewById(R.id.button_spotify_busy_label);
    mTextCannotFollow = (TextView) root.findViewById(R.id.spotify_cannot_follow_label);
    mTextInfo = (TextView) root.findViewById(R.id.label_spotify_info);

    mBusyProgress = (ProgressBar) root.findViewById(R.id.spotify_busy_progress);


    root.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          // CONNECTING ignores taps, and so does any state the switch does not list, which
          // bindModel shows as connecting.
          switch(mState) {
            case CONNECTING:
              // do nothing
              break;
            case READY:
              // Follow status is read again at tap time, so the action matches the current status
              // even if the label set at bind time is stale: a followed playlist opens its URL in
              // the app, otherwise it gets followed.
              if (mIsPublic) {
                if (SpotifyController.getInstance().isFollowingPlaylist(mPlaylistId)) {
                  AppAnalytics.getInstance().onLogEvent("Contestants: User clicked Open Playlist in Spotify");
                  SpotifyController.getInstance().openInSpotifyApp(mExternalUrl);
                }
                else {
                  AppAnalytics.getInstance().onLogEvent("Contestants: User clicked Follow Playlist in Spotify");
                  SpotifyController.getInstance().followArtistPlaylist(mOwnerId, mPlaylistId);
                }
              }
              else {
                AppAnalytics.getInstance().onLogEvent("Contestants: User clicked Add all tracks to Spotify Playlist");
                // TODO: populate spotify playlist with all song items
              }
              break;
            case GET_SPOTIFY:
              AppAnalytics.getInstance().onLogEvent("Contestants: User clicked get Spotify Application");
              SpotifyController.getInstance().getSpotify();
              break;
            case LOGIN:
              AppAnalytics.getInstance().onLogEvent("Contestants: User clicked Log into Spotify");
              SpotifyController.getInstance().authenticate();
              break;
        }
      }
    });
  }




  // -----------
  // Bind data to the ViewHolder's itemView
  // -----------

  public void bindModel(Context context, SpotifyUtils.HeaderState state, boolean isPublic, String owner_id, String playlist_id, SpotifyTracksItem.ExternalUrls external_urls) {

    mContext = context;
    mState = state;
    mIsPublic = isPublic;
    mOwnerId = owner_id;
    mPlaylistId = playlist_id;

    // A null external_urls resets the URL to empty, so a recycled holder never holds the last
    // bound playlist's URL.
    if (external_urls != null) {
      mExternalUrl = external_urls.spotify;
    } else {
      mExternalUrl = "";
    }

    // Every control is hidden first so a recycled holder keeps nothing from its previous state;
    // each case below makes only its own views visible.
    mButtonSpotifyAction.setVisibility(View.GONE);
    mButtonSpotifyActionDisabled.setVisibility(View.GONE);
    mSpotifyCannotFollow.setVisibility(View.GONE);
    mBusyProgress.setVisibility(View.GONE);
    mTextInfo.setVisibility(View.GONE);


    switch(state) {
      case CONNECTING:
        mButtonSpotifyActionDisabled.setVisibility(View.VISIBLE);
        mTextButtonDisabled.setText(Config.getString("spotify__connecting"));
        mBusyProgress.setVisibility(View.VISIBLE);
        break;
      case READY:
        if (mIsPublic) {
          // Both branches show the same action button; only its label differs, chosen by the
          // follow status at bind time.
          if (SpotifyController.getInstance().isFollowingPlaylist(mPlaylistId)) {
            mButtonSpotifyAction.setVisibility(View.VISIBLE);
            mTextButtonAction.setText(Config.getString("spotify__open_playlist"));
          }
          else {
            mButtonSpotifyAction.setVisibility(View.VISIBLE);
            mTextButtonAction.setText(Config.getString("spotify__save_playlist"));
          }
        }
        else {
          mSpotifyCannotFollow.setVisibility(View.VISIBLE);
          mTextCannotFollow.setText(Config.getString("spotify__playlist_private"));
        }

        break;
      case GET_SPOTIFY:
        mButtonSpotifyAction.setVisibility(View.VISIBLE);
        mTextButtonAction.setText(Config.getString("spotify__getapp"));
        mTextInfo.setVisibility(View.VISIBLE);
        // The tooltip's [!!spotify-playlist!!] token is replaced with the spotify-playlist config
        // string; LOGIN does the same with its own tooltip.
        String info_get = Config.getString("spotify__get_tooltip");
        info_get = info_get.replace("[!!spotify-playlist!!]", Config.getString("spotify-playlist"));
        mTextInfo.setText(info_get);

        break;
      case LOGIN:
        mButtonSpotifyAction.setVisibility(View.VISIBLE);
        mTextButtonAction.setText(Config.getString("spotify__login"));
        mTextInfo.setVisibility(View.VISIBLE);
        String info_login = Config.getString("spotify__login_tooltip");
        info_login = info_login.replace("[!!spotify-playlist!!]", Config.getString("spotify-playlist"));
        mTextInfo.setText(info_login);
        break;

      // Any other state falls back to the disabled connecting button, but without the progress
      // spinner that CONNECTING shows.
      default:
        mButtonSpotifyActionDisabled.setVisibility(View.VISIBLE);
        mTextButtonDisabled.setText(Config.getString("spotify__connecting"));
        break;

    }

  }


 }
