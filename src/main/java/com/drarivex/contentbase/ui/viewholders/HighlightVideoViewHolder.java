/*
 * Builds a highlight card for a video item, showing its text, a thumbnail sized to the card width
 * and a muted looping preview of the first rendition labelled "clip". setHighlight must run before
 * getInflatedLayout, because inflation reads mHighlight to bind text, image and video. onResume
 * and onPause set the shared isResumed flag and start or pause the VideoView, and the prepared
 * listener reads that flag to decide whether the preview keeps playing. onClick copies the video
 * detail into a NewsItemDetails, logs a click event and opens the video item screen.
 */
package com.drarivex.contentbase.ui.viewholders;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.types.highlights.Highlight;
import com.drarivex.contentbase.engine.types.highlights.HighlightVideoDetail;
import com.drarivex.contentbase.ui.activities.VideoNewsItemNewActivity;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.types.NewsItemDetails;
import com.drarivex.shared.ui.utils.DateUtils;

import java.util.Iterator;
import java.util.Map;

public class HighlightVideoViewHolder extends HighlightViewHolderBase
{

    /**
     * Width-to-height ratio for the thumbnail request; a 720 px wide view asks for round(720 /
     * 1.778) = 405 px of height.
     */
    public static final float ASPECT_RATIO = 16.0f /9.0f;

	private ImageView mImageView;
	private TextView mTitleView;
	private TextView mSubtitleView;
	private TextView mDescriptionView;
	private VideoView mVideoView;

    /**
     * Holds the thumbnail view width once measured. Zero means it has not been measured yet; once
     * set, later calls do not overwrite it.
     */
    int mMeasuredThumbnailViewWidth = 0;
    /**
     * Set only after Picasso reports a successful load, so it holds the sized URL that was
     * actually shown and stays null otherwise.
     */
    public String cached_image_url;
    /**
     * Tells the prepared listener whether the card is visible, so a preview that finishes
     * preparing while paused does not keep playing.
     */
    private boolean isResumed = false;

    @Override
	public void setHighlight(Highlight h)
	{
		mHighlight = h;
	}

	@Override
	public View getInflatedLayout(final Context context, LayoutInflater layoutInflater, ViewGroup parent)
	{
		// The view is not attached to the parent here, so it usually has no measured width yet;
		// setImage works around this.
		View view = layoutInflater.inflate(R.layout.frag_highlight_card_video,
                parent, false);

		mImageView = (ImageView) view.findViewById(R.id.highlights_card_main_image);
		mTitleView = (TextView) view.findViewById(R.id.highlights_card_title);
		mSubtitleView = (TextView) view.findViewById(R.id.highlights_card_subtitle);
		mDescriptionView = (TextView) view.findViewById(R.id.highlights_card_description);
		mVideoView = (VideoView) view.findViewById(R.id.highlights_video_view);

        // Runs before the text is bound. If the width is still zero, the load is deferred by a
        // post rather than done now.
        setImage(context);

		mTitleView.setText(mHighlight.headline);
		mSubtitleView.setText(Config.getString("latest__content_type_video") + "  " + DateUtils.getSmallDateStringSingleLine(mHighlight.publication_date));
		mDescriptionView.setText(mHighlight.description);

        HighlightVideoDetail video = (HighlightVideoDetail) mHighlight.detail;
        // Takes the first rendition whose label equals "clip", ignoring case. If none matches,
        // setupVideo is never called and the VideoView gets no URI.
        Iterator<HighlightVideoDetail.Rendition> it = video.renditions.iterator();
        while(it.hasNext())
        {
            HighlightVideoDetail.Rendition r = it.next();
            if(r.rendition.equalsIgnoreCase("clip"))
            {
                String videoUrl = r.url;
                setupVideo(videoUrl);
                break;
            }
        }

		return view;
	}

    @Override
    public void onClick(Context context)
    {
        NewsItemDetails newsItemDetails = new NewsItemDetails();

        HighlightVideoDetail videoDetail = (HighlightVideoDetail) mHighlight.detail;

        newsItemDetails.id = videoDetail.id;
        newsItemDetails.target_url = videoDetail.url;
        newsItemDetails.param_image = videoDetail.thumbnail;
        newsItemDetails.tags = videoDetail.tags;
        newsItemDetails.title = videoDetail.headline;
        newsItemDetails.description = videoDetail.description;
        // Goes through a string to narrow the long to an int; a value outside the int range throws
        // NumberFormatException.
        newsItemDetails.type = Integer.parseInt(Long.toString(videoDetail.content_type));
        newsItemDetails.display_type = videoDetail.display_type;
        newsItemDetails.pubdateUtc = videoDetail.publication_date;
        newsItemDetails.share_url = videoDetail.share_url;
        newsItemDetails.link_url = videoDetail.link_url;

        // convert the videoDetail.renditions from List<> to an array
        NewsItemDetails.NewsVideo[] array = new NewsItemDetails.NewsVideo[videoDetail.renditions.size()];
        // Copies each rendition in list order, so index i in the array matches index i in the
        // list, including the non-clip renditions.
        for(int i = 0; i < videoDetail.renditions.size(); i++)
        {
            NewsItemDetails.NewsVideo nv = new NewsItemDetails.NewsVideo();
            nv.rendition = videoDetail.renditions.get(i).rendition;
            nv.url = videoDetail.renditions.get(i).url;
            array[i] = nv;
        }
        newsItemDetails.renditions = array;

        newsItemDetails.block_adverts = videoDetail.block_adverts;

        // The click event carries the highlight id, its display type and the id of the video
        // detail, which can differ from the highlight id.
        Map<String, String> params = AppAnalytics.getInstance().buildParams("id", Long.toString(mHighlight.id));
        params.put("itemType", mHighlight.display_type);
        params.put("itemId", Long.toString(((HighlightVideoDetail) mHighlight.detail).id));

        AppAnalytics.getInstance().onLogEvent("Highlights: HighlightsFragment: Card clicked", params);

        VideoNewsItemNewActivity.launch(context, newsItemDetails);
    }

    private void setImage(final Context context)
    {
        setImage(context, true);
    }

    /**
     * If the width is still zero and retryPostIfFailed is true, it posts one more attempt to the
     * view's message queue so it runs after pending layout work. The retry passes false, so there
     * are at most two attempts.
     */
    private void setImage(final Context context, boolean retryPostIfFailed)
    {
        if (mMeasuredThumbnailViewWidth == 0)
            mMeasuredThumbnailViewWidth = mImageView.getMeasuredWidth();
        if (mMeasuredThumbnailViewWidth != 0)
        {
            // A null or empty thumbnail loads nothing, and the image view keeps whatever the
            // layout gives it.
            if (mHighlight.thumbnail != null && !mHighlight.thumbnail.isEmpty())
            {
                int imageWidth = mMeasuredThumbnailViewWidth;
                int imageHeight = Math.round((float) mMeasuredThumbnailViewWidth / ASPECT_RATIO);
                final String sizedImage = ParamStringUtils.createParamUrl(mHighlight.thumbnail, imageWidth, imageHeight);
                Log.debug(HighlightCategoryViewHolder.class, "sizedImage == " + sizedImage);
                Picasso.with(context)
                        .load(sizedImage)
                        .placeholder(R.drawable.placeholder_16x9)
                        .error(R.drawable.placeholder_16x9)
                        .into(mImageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                cached_image_url = sizedImage;
                            }

                            @Override
                            public void onError() {
                            }
                        });
            }
        }
        else if (retryPostIfFailed)
        {
            mImageView.post(new Runnable() { @Override public void run() {
                Log.debug(HighlightCategoryViewHolder.class, "width 0 so retrying with post");
                setImage(context, false);
            } });
        }
    }

    private void setupVideo(String videoUrl)
    {
        if(videoUrl != null && !videoUrl.isEmpty())
        {
            // The URI is set once at inflation. Playback is then driven by onResume and onPause
            // and by the prepared listener below.
            mVideoView.setVideoURI(Uri.parse(videoUrl));
            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    try
                    {
                        // fit the view width to the video's aspect ratio at the measured height
                        int videoHeight = mediaPlayer.getVideoHeight();
                        int videoWidth = mediaPlayer.getVideoWidth();
                        // Keeps the view's measured height and derives the width from the video's
                        // ratio; a 1280x720 video in a 360 px high view gives round(360 * 1.778) =
                        // 640 px.
                        int viewHeight = mVideoView.getMeasuredHeight();
                        int viewWidth = Math.round(viewHeight * ((float) videoWidth / (float) videoHeight));
                        Log.debug(HighlightVideoViewHolder.class, "height == " + videoHeight + ", width == " + videoWidth + ", viewHeight == " + viewHeight + ", viewWidth == " + viewWidth);
                        mVideoView.getLayoutParams().width = viewWidth;
                        mVideoView.requestLayout();
                        // muted looping preview, left paused unless the card is resumed
                        mediaPlayer.setLooping(true);
                        mediaPlayer.setVolume(0f, 0f);
                        // Starting and then pausing at once puts the first frame on screen when
                        // the card is not resumed, instead of leaving it blank.
                        if (!mediaPlayer.isPlaying()) {
                            mediaPlayer.start();
                            if (!isResumed) {
                                mediaPlayer.pause();
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // Any exception while sizing or starting is logged and dropped, so a
                        // failed preview leaves the card in place with no video.
                        Log.debug(HighlightVideoViewHolder.class, "highlight video error : " + e.getMessage());
                    }
                }
            });
            mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    Log.debug(HighlightVideoViewHolder.class, "highlight video error : " + what + ":" + extra);
                    // Returning true marks the error as handled, so VideoView does not fall back
                    // to its own error handling.
                    return true;
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared before pausing so a prepare that finishes later sees the card as not resumed.
        isResumed = false;
        if(mVideoView != null) {
            mVideoView.pause();
        }
    }

    @Override
    public void onResume()
    {
        // Set before start so that a prepare finishing after this call leaves the preview playing.
        isResumed = true;

        Map<String, String> params = AppAnalytics.getInstance().buildParams("id", Long.toString(mHighlight.id));
        params.put("itemType", mHighlight.display_type);
        params.put("itemId", Long.toString(((HighlightVideoDetail) mHighlight.detail).id));
        // Logged on each resume, so one card can log several visible events over its life.
        AppAnalytics.getInstance().onLogEvent("Highlights: HighlightsFragment: Card visible", params);

        if(mVideoView != null)
        {
            // If the video is still preparing, VideoView keeps the start request and plays once
            // prepared. With no URI set, nothing plays.
            mVideoView.start();
        }
    }

}
