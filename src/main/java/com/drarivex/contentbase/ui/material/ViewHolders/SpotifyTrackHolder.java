/*
 * Binds one Spotify track to a recycler card: it shows the title, the first artist and an
 * album-art thumbnail, switches a play/pause icon for the track's preview, and lets the user add
 * or remove the track from a playlist or open it in the Spotify app. Playback belongs to the
 * SpotifyItemListener given to bindModel. The holder asks it for the MediaPlayer and the playing
 * URL, and sets the player's completion and error callbacks on each bind. Playlist work goes
 * through the SpotifyController singleton. When no playlist is ready, a create-playlist alert is
 * shown with this holder as its listener, and onPlaylistCreated then finishes the pending add or
 * remove. Click handlers read the fields that populate stores, so they act on the last bound
 * track.
 */
package com.drarivex.contentbase.ui.material.ViewHolders;

import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldelio.Meldelio;
import com.squareup.picasso.Picasso;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.SpotifyController;
import com.drarivex.contentbase.engine.SpotifyUtils;
import com.drarivex.contentbase.engine.types.spotify.SpotifyTracksItem;
import com.drarivex.contentbase.ui.fragments.SpotifyCreatePlaylistDialogFragment;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;

import java.util.Collections;
import java.util.Comparator;

public class SpotifyTrackHolder extends RecyclerView.ViewHolder implements SpotifyCreatePlaylistDialogFragment.SpotifyCreatePlaylistAlertListener {

    /**
     * Implemented by whoever owns playback. A true result from onItemPlayPauseClick means the
     * click paused the player. getPlayingUrl is compared with a track's preview_url to decide
     * which card shows the pause icon.
     */
    public interface SpotifyItemListener {
        MediaPlayer getPlayer();

        String getPlayingUrl();

        boolean onItemPlayPauseClick(SpotifyTracksItem.Track model);

        void onPlayerCompletion();

        void onPlayerError(MediaPlayer player, int what, int extra);
    }

    /**
     * Which icon mImagePlay shows: PAUSE draws the pause drawable for the playing track, PLAY
     * draws the play drawable.
     */
    public enum PlayButtonState {
        PAUSE,
        PLAY
    }

    private ImageView mImagePlay = null;
    private ImageView mCardThumbnail = null;
    private TextView mCardArtist = null;
    private TextView mCardCaption = null;
    private TextView mCardAction = null;
    private ImageView mImageSpotifyTrackLink;

    private SpotifyTracksItem.Track mSongItem;
    private SpotifyItemListener mListener;
    /**
     * Thumbnail view width in pixels, cached across binds of this recycled holder. Zero means it
     * has not been measured yet.
     */
    private int mMeasuredThumbnailViewWidth;

    private String mTitle;
    /**
     * Holds the bound track's id, which is the key passed to SpotifyController for lookup, add,
     * remove and playlist creation.
     */
    private String mUris;

    public SpotifyTrackHolder(View card) {
        super(card);

        mImagePlay = (ImageView) card.findViewById(R.id.image_play);
        mCardThumbnail = (ImageView) card.findViewById(R.id.card_thumbnail);
        mCardCaption = (TextView) card.findViewById(R.id.card_caption);
        mCardArtist = (TextView) card.findViewById(R.id.card_artist);
        mCardAction = (TextView) card.findViewById(R.id.card_action_button);

        mCardThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the first bind mListener is null, so the click does nothing. If the click
                // did not pause, the pause icon is shown only when the listener now reports this
                // track's preview as playing, so a start that didn't take leaves the icon
                // unchanged.
                if (mListener != null && mImagePlay != null) {
                    boolean paused = mListener.onItemPlayPauseClick(mSongItem);
                    Log.debug(getClass(), "#$# player paused == " + paused);
                    if (paused) {
                        mImagePlay.setImageResource(R.drawable.ic_play_circle_fill_white_24dp);
                    } else {
                        if (mListener.getPlayingUrl() != null  && mListener.getPlayingUrl().equals(mSongItem.preview_url)) {
                            mImagePlay.setImageResource(R.drawable.ic_pause_circle_fill_white_24dp);
                        }
                    }
                }
            }
        });

        mCardAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no playlist ready the toggle is deferred: confirming the alert creates the
                // playlist, and onPlaylistCreated then runs addRemoveTrack.
                if (!SpotifyController.getInstance().isPlaylistReady()) {
                    SpotifyController.getInstance().showSpotifyCreatePlaylistAlert(mTitle, SpotifyTrackHolder.this);
                } else {
                    addRemoveTrack();
                }
            }
        });

        mImageSpotifyTrackLink = (ImageView) card.findViewById(R.id.image_spotify_track_link);
        mImageSpotifyTrackLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A track without external URLs has no Spotify link to open, so the click is
                // ignored.
                if (mSongItem == null || mSongItem.external_urls == null)
                    return;

                AppAnalytics.getInstance().onLogEvent("Contestants: User clicked Open track in Spotify");
                SpotifyController.getInstance().openInSpotifyApp(mSongItem.external_urls.spotify);
            }
        });
    }

    @Override
    public void onButtonConfirmPressed(SpotifyCreatePlaylistDialogFragment.SpotifyCreatePlaylistAlertListener listener) {
        // The playlist name comes from the "spotify-playlist" config key. The dialog's listener is
        // forwarded, together with the bound track's id.
        SpotifyController.getInstance().createPlaylist(Config.getString("spotify-playlist"), false, listener, mUris);
    }

    @Override
    public void onButtonCancelPressed() {

    }

    @Override
    public void onPlaylistCreated() {
        addRemoveTrack();
    }

    /**
     * Toggles membership. The label is set to the opposite action before the controller call, so
     * it names what the next click will do. For example, a track that is already added gets the
     * "spotify__add_song" label and is then removed.
     */
    private void addRemoveTrack() {
        if (SpotifyController.getInstance().isTrackAdded(mUris)) {
            mCardAction.setText(Config.getString("spotify__add_song"));
            SpotifyController.getInstance().removeTracks(mUris);
        }
        else {
            mCardAction.setText(Config.getString("spotify__remove_song"));
            SpotifyController.getInstance().addTrack(mUris);
        }

    }

    /**
     * The listener is stored even when model is null, and in that case the card keeps the previous
     * track's fields and views.
     */
    public void bindModel(SpotifyTracksItem.Track model, SpotifyItemListener listener, boolean isVisible) {
        mListener = listener;

        if (model != null)
            populate(model, isVisible);
    }

    private void populate(final SpotifyTracksItem.Track model, boolean isVisible) {
        mSongItem = model;

        // Uses only mSongItem, which is set just above, so it can run before mTitle and mUris are
        // updated.
        setThumbnail();
        mTitle = model.name;
        mUris = model.id;

        setTitleText(mTitle);
        if (model.artists != null && model.artists.size() > 0)
            setArtistText(model.artists.get(0).name);
        else
            setArtistText(null);

        setButtonsPlayState(PlayButtonState.PLAY);

        // mListener is dereferenced here and in the callbacks below, so bindModel needs a non-null
        // listener.
        MediaPlayer player = mListener.getPlayer();
        if (player != null) {
            // Setting these callbacks replaces those set by any earlier bind. Only the most
            // recently bound holder resets its icon when playback ends or fails, and it then
            // forwards the event to the listener.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    setButtonsPlayState(PlayButtonState.PLAY);
                    mListener.onPlayerCompletion();
                }
            });

            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    setButtonsPlayState(PlayButtonState.PLAY);
                    mListener.onPlayerError(mp, what, extra);
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });

            // getPlayingUrl may throw IllegalStateException. In that case the card falls back to
            // the play icon, reports the error to the listener with the fixed codes 1337, and logs
            // it as a handled exception.
            try {
                if (mListener != null && mListener.getPlayingUrl() != null  && mListener.getPlayingUrl().equals(mSongItem.preview_url)) {
                    setButtonsPlayState(PlayButtonState.PAUSE);
                }
            }catch (IllegalStateException e){
                setButtonsPlayState(PlayButtonState.PLAY);
                mListener.onPlayerError(player, 1337, 1337);
                AppAnalytics.getInstance().onHandledException(e);
            }
        }

        // Hiding the button first keeps a recycled card from carrying over an earlier visibility.
        // It is shown only when the Spotify app is installed and the user is logged in.
        mCardAction.setVisibility(View.GONE);
        if (SpotifyUtils.isSpotifyInstalled(AppContextProvider.getContext()) && SpotifyController.getInstance().isLoggedIn()) {
            mCardAction.setVisibility(View.VISIBLE);
        }

        // The label names the action the button performs: remove for a track that is already
        // added, add otherwise.
        if (SpotifyController.getInstance().isTrackAdded(mUris)) {
            mCardAction.setText(Config.getString("spotify__remove_song"));
        }
        else {
            mCardAction.setText(Config.getString("spotify__add_song"));
        }
    }

    /**
     * Null-safe because the layout may lack the play image. The two branches cover both enum
     * values.
     */
    private void setButtonsPlayState(PlayButtonState state) {
        if (mImagePlay != null) {
            if (state.equals(PlayButtonState.PAUSE)) {
                mImagePlay.setImageResource(R.drawable.ic_pause_circle_fill_white_24dp);
            } else if (state.equals(PlayButtonState.PLAY)) {
                mImagePlay.setImageResource(R.drawable.ic_play_circle_fill_white_24dp);
            }
        }
    }

    private void setTitleText(String title) {
        if (mCardCaption != null) {
            mCardCaption.setText(title);
        }
    }

    private void setArtistText(String artist) {
        if (mCardArtist != null) {
            mCardArtist.setText(artist);
        }
    }

    private void setThumbnail() {
        setThumbnail(true);
    }

    /**
     * post controls whether an unmeasured view triggers one deferred retry. The retry passes
     * false, so it cannot loop.
     */
    private void setThumbnail(boolean post) {
        // getMeasuredWidth is 0 before the first layout. Once it is non-zero, the width is cached
        // and not measured again.
        if (mMeasuredThumbnailViewWidth == 0)
            mMeasuredThumbnailViewWidth = mCardThumbnail.getMeasuredWidth();

        if (mMeasuredThumbnailViewWidth != 0) {

            if (mSongItem != null) {
                String image_url = null;

                if (mSongItem.hasAlbumArt()) {

                    // Sorts the album's image list in place by ascending width, so the loop below
                    // can stop at the first image that fits.
                    Collections.sort(mSongItem.album.images, new Comparator<SpotifyTracksItem.Image>() {
                        public int compare(SpotifyTracksItem.Image img1, SpotifyTracksItem.Image img2) {
                            return img1.width.compareTo(img2.width);
                        }
                    });

                    // Smallest image at least as wide as the view, else the widest one
                    SpotifyTracksItem.Image found_img = null;
                    for (SpotifyTracksItem.Image img : mSongItem.album.images) {
                        found_img = img;
                        // Worked example: with widths 64, 300 and 640 and a 200px view, the loop
                        // stops at 300. With a 700px view it runs to the end and keeps 640.
                        if (img.width >= mMeasuredThumbnailViewWidth)
                            break;
                    }

                    image_url = found_img.url;
                }

                // Picasso shows the placeholder while loading and on error, and fit with
                // centerCrop scales the image to fill the view.
                if (image_url != null) {
                    Picasso.with(AppContextProvider.getContext())
                            .load(image_url)
                            .placeholder(R.drawable.placeholder_square)
                            .error(R.drawable.placeholder_square)
                            .fit()
                            .centerCrop()
                            .into(mCardThumbnail);
                } else {
                    // Tracks without album art get a fixed background drawable instead.
                    mCardThumbnail.setImageResource(R.drawable.img_bg_instagram_base);
                }
            }

        } else if (post) {
            if (mCardThumbnail != null) {
                // Queues the retry on the view's UI thread so that measurement can happen first.
                // If the width is still 0 on the retry, the thumbnail is left unchanged.
                mCardThumbnail.post(new Runnable() {
                    @Override
                    public void run() {
                        // Retry once after layout, without posting again
                        setThumbnail(false);
                    }
                });
            }
        }
    }

    /**
     * Restores the play icon without touching the player, the track fields or the callbacks,
     * unlike a full bind.
     */
    public void resetPlayPauseButton() {
        if (mImagePlay != null) {
            mImagePlay.setImageResource(R.drawable.ic_play_circle_fill_white_24dp);
        }
    }
}
