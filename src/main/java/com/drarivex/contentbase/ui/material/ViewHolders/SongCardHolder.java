/*
 * Binds one song to a RecyclerView card with a thumbnail, relative date, title, play/pause icon
 * and an optional iTunes button, and routes taps to a SongItemListener supplied at bind time.
 * bindModel stores the listener and, for a non-null song, populate fills the views. It also hooks
 * completion and error callbacks onto the listener's shared MediaPlayer and shows the pause icon
 * if the listener is playing this song's preview URL. Card and thumbnail taps both reach one
 * handler that asks the listener to toggle playback. The thumbnail is loaded only once the view
 * has a measured width.
 */
package com.drarivex.contentbase.ui.material.ViewHolders;

import android.annotation.TargetApi;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.drarivex.contentbase.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.types.ContestantJson;
import com.drarivex.shared.ui.utils.DateUtils;

public class SongCardHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

  /**
   * The song bound last; populate replaces it on every bind, and the click handlers read it at tap
   * time, so a recycled holder always acts on its newest item.
   */
  private ContestantJson.ContestantSong mSongItem;
  private SongItemListener mListener;
  private ImageView mImagePlay = null;
  private ImageView mCardThumbnail = null;
  private TextView mCardDate = null;
  private TextView mCardCaption = null;
  private ImageView mCardITunes;
  /**
   * Cached thumbnail width in pixels; 0 means layout has not produced a width yet, which makes
   * setThumbnail defer loading to a layout listener. Once non-zero it is kept across rebinds.
   */
  private int mMeasuredThumbnailViewWidth;

  /**
   * The host owns the MediaPlayer and the playing URL, so holders read playback state only through
   * these calls.
   */
  public interface SongItemListener {
    /**
     * Returns true when the tap left playback paused, which the thumbnail handler uses to pick the
     * icon.
     */
    public boolean onItemPlayPauseClick(ContestantJson.ContestantSong song);
    public void onItemITunesClick(ContestantJson.ContestantSong song);
    public String getPlayingUrl();
    public MediaPlayer getPlayer();
    public void onPlayerError(MediaPlayer mp, int what, int extra);
    public void onPlayerCompletion();
  }

  // -----------
  // Constructor
  // -----------
  public SongCardHolder(View root) {
    super(root);

    // bind views

    mImagePlay = (ImageView) root.findViewById(R.id.image_play);
    mCardThumbnail = (ImageView) root.findViewById(R.id.card_thumbnail);
    mCardDate = (TextView) root.findViewById(R.id.card_date);
    mCardCaption = (TextView) root.findViewById(R.id.card_caption);
    mCardITunes = (ImageView) root.findViewById(R.id.card_itunes_button);

    // set on-click listeners

    root.setOnClickListener(this);
    // A paused result shows the play icon; otherwise pause is shown only if the listener now plays
    // this song's preview URL, so a tap that ends up playing another URL leaves the icon
    // unchanged.
    mCardThumbnail.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mListener != null && mImagePlay != null) {
          boolean paused = mListener.onItemPlayPauseClick(mSongItem);
          Log.debug(getClass(), "#$# player paused == " + paused);
          if (paused) {
            mImagePlay.setImageResource(R.drawable.ic_play_circle_fill_white_24dp);
          }
          else {
            if (mListener.getPlayingUrl() != null) {
              if (mListener.getPlayingUrl().equals(mSongItem.preview_url)) {
                mImagePlay.setImageResource(R.drawable.ic_pause_circle_fill_white_24dp);
              }
            }
          }
        }

      }
    });

   // On Lollipop and later each touch moves the ripple hotspot of the material_highlight
   // background to the touch point; returning false lets the event go on so the click listeners
   // still fire.
   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      root.setOnTouchListener(new View.OnTouchListener() {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public boolean onTouch(View view, android.view.MotionEvent event) {
          view.findViewById(R.id.material_highlight).getBackground().setHotspot(event.getX(), event.getY()); return false; }});
    }
  }



  // -----------
  // Bind data to the ViewHolder's itemView
  // -----------
  public void bindModel(ContestantJson.ContestantSong song, SongItemListener listener, boolean isVisible) {
    // The listener is stored even when song is null, so a null song keeps the old card contents
    // but switches callbacks to the new listener.
    mListener = listener;
    if (song != null) {
      populate(song, isVisible);
    }
  }



  // -----------
  // Populate card data
  // -----------
  private void populate(ContestantJson.ContestantSong newSongItem, boolean isVisible) {
    mSongItem = newSongItem;
    setThumbnail(isVisible);
    setDateText(DateUtils.formatRelativeDate(newSongItem.pubdate));
    setSummaryText(newSongItem.title);
    // The handler reads mSongItem when tapped, not when registered, so it always reports the song
    // bound last.
    mCardITunes.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mListener.onItemITunesClick(mSongItem);
      }
    });
    // With no iTunes URL the button is INVISIBLE rather than GONE, so it keeps its space in the
    // layout.
    if ((mSongItem.song_itunes_url != null) && (mSongItem.song_itunes_url.isEmpty() != true)) {
      mCardITunes.setVisibility(View.VISIBLE);
    }
    else {
      mCardITunes.setVisibility(View.INVISIBLE);
    }
    // Start from the play icon because a recycled holder may still show pause from its previous
    // song; the check below restores pause if this song is the one playing.
    if (mImagePlay != null) {
      mImagePlay.setImageResource(R.drawable.ic_play_circle_fill_white_24dp);
    }
    MediaPlayer player = mListener.getPlayer();
    if (player != null) {
      Log.debug(getClass(), "#$# player not null");
      // The player is shared, so each bind replaces its completion and error listeners; only the
      // holder bound most recently gets its icon reset by these callbacks.
      player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          if (mImagePlay != null) {
            // reset button
            mImagePlay.setImageResource(R.drawable.ic_play_circle_fill_white_24dp);
          }
          mListener.onPlayerCompletion();
        }
      });
      player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
          if (mImagePlay != null) {
            // reset button
            mImagePlay.setImageResource(R.drawable.ic_play_circle_fill_white_24dp);
          }
          mListener.onPlayerError(mp, what, extra);
          // Returning true marks the error as handled, so MediaPlayer does not also call the
          // completion listener.
          return true;
        }
      });
      // since view holders are recycled, if we're still playing this track let's set the appropriate button image
      try {
        // If reading the playing URL throws IllegalStateException, the catch resets the icon to
        // play, reports a player error to the listener with fixed what and extra codes, and sends
        // the exception to analytics.
        if ((mListener != null) && (mListener.getPlayingUrl() != null)) {
          if (mListener.getPlayingUrl().equals(mSongItem.preview_url)) {
            if (mImagePlay != null) {
              mImagePlay.setImageResource(R.drawable.ic_pause_circle_fill_white_24dp);
            }
          }
        }
      }
      catch(IllegalStateException e) {
          if (mImagePlay != null) {
            mImagePlay.setImageResource(R.drawable.ic_play_circle_fill_white_24dp);
          }
          mListener.onPlayerError(player, 1337, 1337);
        AppAnalytics.getInstance().onHandledException(e);
      }


    }
    else {
      Log.debug(getClass(), "#$# player was null!");
    }
  }


  // -----------
  // Set summary text
  // -----------
  private void setSummaryText(String summaryText) {
    if (mCardCaption != null) {
      mCardCaption.setText(summaryText);
    }
  }


  // -----------
  // Set date text
  // -----------
  private void setDateText(String dateText) {
    if (mCardDate != null)
      mCardDate.setText(dateText);
  }



  // -----------
  // Set thumbnail
  // -----------
  private void setThumbnail(final Boolean isVisible) {


    // examine if layout is (or has been) already performed
    if (mMeasuredThumbnailViewWidth == 0)
      mMeasuredThumbnailViewWidth = mCardThumbnail.getMeasuredWidth();

    // layout is already performed! 'mMeasuredThumbnailViewWidth' is populated
    if (mMeasuredThumbnailViewWidth != 0) {

      // image is preferred over artwork, and an empty string counts as missing, so a song with an
      // empty image falls back to artwork; with neither, the placeholder is shown.
      if (mSongItem != null) {
        String url = null;
        if ((mSongItem.image) != null && (mSongItem.image.isEmpty() != true)) {
          url = mSongItem.image;
        }
        else if ((mSongItem.artwork) != null && (mSongItem.artwork.isEmpty() != true)) {
          url = mSongItem.artwork;
        }

        // create image param string, setup Picasso
        if (url != null) {
          // The measured width and a 1:1 ratio are passed to createParamUrl to build the URL that
          // Picasso loads.
          String paramParams = ParamStringUtils.createParamUrl(url, mMeasuredThumbnailViewWidth, ParamStringUtils.ImageRatio.RATIO_1TO1);

          Picasso picasso = Picasso.with(AppContextProvider.getContext());
          RequestCreator rc = picasso.load(paramParams);

          // Cards visible at bind time load at HIGH priority and off-screen ones at LOW, so
          // Picasso serves on-screen thumbnails first.
          if (isVisible)
            rc = rc.priority(Picasso.Priority.HIGH);

          else
            rc = rc.priority(Picasso.Priority.LOW);

          // load image view
          rc.into(mCardThumbnail);
        }
        else {
          // placeholder..?
          Picasso.with(AppContextProvider.getContext()).cancelRequest(mCardThumbnail);
          // The pending Picasso request is cancelled first so a late result for the previous song
          // cannot overwrite the placeholder.
          mCardThumbnail.setImageResource(R.drawable.image16by9_placeholder_bg);
        }
      }

    }

    // need to wait for layout to be performed and then do more analysis
    else {
      // Waits for a layout pass that gives a non-zero width, then removes itself so it runs once,
      // and calls setThumbnail again with the same flag, which now reads and caches the measured
      // width.
      mCardThumbnail.getViewTreeObserver().addOnGlobalLayoutListener(
        new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            if ((mCardThumbnail != null) && (mCardThumbnail.getViewTreeObserver() != null)) {
              if (mCardThumbnail.getMeasuredWidth() != 0) {
                mCardThumbnail.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // call this method again after layout has been performed
                setThumbnail(isVisible);
              }
            }
          }
        });
    }
  }


  // --------
  // On Click (forwards to the thumbnail's play/pause handling)
  // --------
  @Override
  public void onClick(View view) {
    // Card taps are ignored until bindModel has set a listener.
    if (mListener != null) {
      mCardThumbnail.performClick();
    }
  }

  /**
   * Lets the host put this card back to the play icon without rebinding it.
   */
  public void resetPlayPauseButton() {
    if (mImagePlay != null) {
      // reset button
      mImagePlay.setImageResource(R.drawable.ic_play_circle_fill_white_24dp);
    }
  }

}
