/*
 * Loads a bitmap from a URL into a masked image view. setImageUrl ignores a URL equal to the
 * current one. Otherwise requestBitmap shows the default drawable (taken from the src attribute in
 * init) or clears the image, cancels any running task, and starts a BitmapRequest on a parallel
 * ServerRequestTask, with this view as listener for both. onResult applies a bitmap only while its
 * request URL still equals mCurrentUrl, so late results for older URLs are dropped. Losing window
 * focus cancels a running request and sets a flag, regaining focus reissues it without resetting
 * the image, and destroy cancels and then delegates to MaskedImageView.
 */
package com.drarivex.shared.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.BitmapRequest;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.requests.ServerRequestTask;

import java.io.InputStream;

/**
 * An image view that loads images from remote URLs.
 */
@Deprecated
public class RemoteImageView extends MaskedImageView implements ServerRequest.ServerRequestListener<Bitmap>,
        ServerRequestTask.ServerRequestTaskListener<Bitmap> {

    /**
     * The default drawable to use
     */
    private int mDefaultDrawableResId = -1;

    /**
     * The default scale type to use for this image view. This is the scale type before a remote
     * image has loaded. Keep track of this, because we may want to load an image overriding the
     * scale type normally set.
     */
    private ScaleType mDefaultScaleType = ScaleType.FIT_CENTER;

    /**
     * The url it is currently pointing to
     */
    private String mCurrentUrl;

    /**
     * The current request
     */
    private BitmapRequest mCurrentRequest;

    /**
     * The current request task
     */
    private ServerRequestTask<Bitmap> mCurrentRequestTask;

    /**
     * A flag to indicate that the request was paused due to the view being not in focus
     * and requires the image to be reloaded.
     */
    private boolean mRequestPausedWhileNotVisible = false;

    /**
     * Receives onLoaded and onError; while it is null, results and errors are handled without
     * notifying anyone.
     */
    private RemoteImageViewListener mRemoteImageViewListener = null;

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setListener(RemoteImageViewListener listener) {
        Meldelio.evaluateEvent(this, "setListener", new Object[]{listener});
        mRemoteImageViewListener = listener;
    }

    public RemoteImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // In edit mode, init is skipped, so mDefaultDrawableResId stays -1 and mDefaultScaleType
        // keeps FIT_CENTER.
        if (isInEditMode()) {
            return;
        }

        // All the initiation
        init(attrs);

        // Read after the super constructor has applied any XML scaleType, so setImageResource can
        // later restore it and undo the FIT_XY that onResult may set.
        mDefaultScaleType = getScaleType();
    }

    public RemoteImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RemoteImageView(Context context) {
        this(context, null, 0);
    }

    private void init(AttributeSet attrs) {
        Meldelio.evaluateEvent(this, "init", new Object[]{attrs});
        // -1 means no default drawable, and it is set before the early return so a view without
        // attributes clears the image while loading.
        mDefaultDrawableResId = -1;

        if (isInEditMode() || attrs == null) {
            return;
        }

        // Matches any attribute whose name is src, whatever its namespace;
        // getAttributeResourceValue gives -1 when the value is not a resource reference, and the
        // last match wins.
        final int attrCount = attrs.getAttributeCount();
        String attributeName = null;
        for (int i = 0; i < attrCount; i++) {
            attributeName = attrs.getAttributeName(i);
            if (attributeName.equals("src")) {
                mDefaultDrawableResId = attrs.getAttributeResourceValue(i, -1);
            }
        }
    }

    /**
     * Loads the remote image into the view, and wraps it in a mask drawable.
     */
    public void setImageUrlWithMask(final String url, final int maskid) {
        Meldelio.evaluateEvent(this, "setImageUrlWithMask", new Object[]{url, maskid});
        // The mask goes first so it is already in place when the bitmap arrives;
        // setImageMaskResource returns early if the id is unchanged.
        setImageMaskResource(maskid);
        setImageUrl(url);
        invalidate();
    }

    @Override
    public void setImageResource(int resId) {
        Meldelio.evaluateEvent(this, "setImageResource", new Object[]{resId});
        // Restores the pre-URL scale type and forgets the URL, so a result still in flight for the
        // old URL fails isCurrentUrl in onResult and is dropped. Setting the same URL again also
        // reloads it.
        setScaleType(mDefaultScaleType);
        mCurrentUrl = null;
        super.setImageResource(resId);
    }

    public void setImageUrl(String url) {
        Meldelio.evaluateEvent(this, "setImageUrl", new Object[]{url});
        // By default the placeholder or an empty image is shown while loading.
        setImageUrl(url, true);
    }

    public void setImageUrl(String url, boolean resetToDefaultWhileLoading) {
        Meldelio.evaluateEvent(this, "setImageUrl", new Object[]{url, resetToDefaultWhileLoading});
        // TextUtils.equals treats two nulls as equal. Calling this twice with the same URL
        // therefore returns on the second call without cancelling or restarting the first request.
        if (isCurrentUrl(url)) {
            Log.debug(RemoteImageView.class, "Same URL detected, not loading: " + url);
            return;
        }
        requestBitmap(url, resetToDefaultWhileLoading);
    }

    /**
     * An opportunity to hijack the response if the result is actually cached.
     *
     * @param cachedImage
     *            The hit if it is cached.
     */
    protected void onCacheResult(Bitmap cachedImage) {
        Meldelio.evaluateEvent(this, "onCacheResult", new Object[]{cachedImage});
        // Shows the cached bitmap directly, without the URL check or the scale-type and background
        // changes in onResult.
        setImageBitmap(cachedImage);
    }

    /**
     * Make the request. It will allow the child classes to override this method if we want to use
     * a different request.
     */
    void requestBitmap(String url, boolean resetToDefaultWhileLoading) {
        // The steps run in order: reset the image (which may clear mCurrentUrl through
        // setImageResource), cancel the old task, then start the new one. The URL is recorded
        // last, and onResult compares against it.
        Meldelio.evaluateEvent(this, "requestBitmap", new Object[]{url, resetToDefaultWhileLoading});
        Log.debug(RemoteImageView.class, "Requesting image: " + url);

        // set the default drawable, clearing any image that may be in use
        resetToDefault(resetToDefaultWhileLoading);

        // Cancel any previous request
        cancelBitmapRequest();

        // Start the new request
        mCurrentUrl = null;
        String useUrl = url;
        mCurrentRequest = createBitmapRequest(useUrl);
        // A new task is made for every request, with this view as its task listener so
        // onRequestFinished can clear the fields.
        mCurrentRequestTask = new ServerRequestTask<Bitmap>(this);
        mCurrentRequestTask.executeInParallel(mCurrentRequest);

        // Remember the URL so that a paused request can be resumed
        mCurrentUrl = url;

    }

    private void resetToDefault(boolean resetToDefaultWhileLoading) {
        Meldelio.evaluateEvent(this, "resetToDefault", new Object[]{resetToDefaultWhileLoading});
        // When false, as on focus resume, the image currently shown stays visible until the new
        // bitmap replaces it.
        if (resetToDefaultWhileLoading) {
            if (mDefaultDrawableResId != -1) {
                // This goes through the overridden setImageResource, so it also restores the
                // default scale type.
                setImageResource(mDefaultDrawableResId);
            } else {
                setImageDrawable(null);
            }
        }
    }

    Parser<Bitmap> getParser() {
        Meldelio.evaluateEvent(this, "getParser", null);
        // The character set and gzip flag are passed along but not used; the stream is decoded as
        // it is.
        return new Parser<Bitmap>() {
            @Override
            public Bitmap parse(InputStream stream, String characterSet, boolean isGZip) throws Parser.ParseException {
                Meldelio.evaluateEvent(this, "parse", new Object[]{stream, characterSet, isGZip});
                return parseBitmap(stream, characterSet, isGZip);
            }

            public Bitmap parseBitmap(InputStream inputStream, String characterSet, boolean isGZip) throws Parser.ParseException {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A sample size of 1 decodes at full resolution, and inMutable asks for a
                    // bitmap that can be changed after decoding.
                    options.inSampleSize = 1;
                    options.inPurgeable = true;
                    options.inDither = false;
                    options.inInputShareable = true;
                    options.inMutable = true;
                    // BitmapFactory.decodeStream returns null for data it cannot decode, and that
                    // null is passed on as the result without an exception.
                    return BitmapFactory.decodeStream(inputStream, null, options);
                } catch (Exception ex) {
                    // Any decoding exception is wrapped in ParseException.
                    throw new Parser.ParseException(ex);
                }
            }
        };
    }

    BitmapRequest createBitmapRequest(String url) {
        Meldelio.evaluateEvent(this, "createBitmapRequest", new Object[]{url});
        // Uses the default HTTP cache mode and registers this view as the request listener.
        return new BitmapRequest(url, Http.CacheMode.DEFAULT, getParser(), this);
    }

    boolean cancelBitmapRequest() {
        Meldelio.evaluateEvent(this, "cancelBitmapRequest", null);
        Log.debug(RemoteImageView.class, "Attempting cancel of " + mCurrentUrl);
        // Returns true only if a task was still held. onRequestFinished nulls the task once a load
        // completes, so after a finished load this returns false. Both fields are cleared either
        // way, but mCurrentUrl is kept so a paused request can be resumed.
        final boolean canceled = (mCurrentRequestTask != null);
        if (canceled) {
            Log.debug(RemoteImageView.class, "Canceled of " + mCurrentUrl);
            mCurrentRequestTask.cancel();
            mCurrentRequest = null;
            mCurrentRequestTask = null;
        } else {
            mCurrentRequest = null;
            mCurrentRequestTask = null;
        }
        return canceled;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        Meldelio.evaluateEvent(this, "onWindowFocusChanged", new Object[]{hasWindowFocus});
        Log.debug(RemoteImageView.class, "onWindowFocusChanged(" + hasWindowFocus + "), mCurrentRequest: " + mCurrentRequest);
        // Example: if focus is lost mid-load, the cancel succeeds and the flag is set; when focus
        // returns, requestBitmap(mCurrentUrl, false) reloads. If the load had already finished,
        // nothing is paused and nothing reloads.
        if (hasWindowFocus) {
            if (mRequestPausedWhileNotVisible) {
                Log.debug(RemoteImageView.class, this + " resuming request for " + mCurrentUrl);
                mRequestPausedWhileNotVisible = false;
                requestBitmap(mCurrentUrl, false);
            }
        } else {
            if (cancelBitmapRequest()) {
                Log.debug(RemoteImageView.class, this + " pausing request for " + mCurrentUrl);
                mRequestPausedWhileNotVisible = true;
            }
        }
        // The superclass is called after the pause or resume has been handled.
        super.onWindowFocusChanged(hasWindowFocus);
    }

    boolean isCurrentUrl(String url) {
        Meldelio.evaluateEvent(this, "isCurrentUrl", new Object[]{url});
        // Null-safe: a null URL matches only a null mCurrentUrl.
        return TextUtils.equals(url, mCurrentUrl);
    }

    @Override
    public void onRequestStarted(ServerRequest request) {
        Meldelio.evaluateEvent(this, "onRequestStarted", new Object[]{request});
    }

    @Override
    public void onError(ServerRequest request, ServerRequest.ServerRequestListener.ErrorType errorType, Exception exception) {
        Meldelio.evaluateEvent(this, "onError", new Object[]{request, errorType, exception});
        // The listener is told about every error, even one from a request that is no longer
        // current; errorType is not used.
        if (mRemoteImageViewListener != null) {
            mRemoteImageViewListener.onError(exception);
        }
    }

    @Override
    public void onCancelled(ServerRequest request) {
        Meldelio.evaluateEvent(this, "onCancelled", new Object[]{request});
    }

    @Override
    public void onRequestFinished(final ServerRequest<Bitmap> request, Bitmap result, boolean successful) {
        Meldelio.evaluateEvent(this, "onRequestFinished", new Object[]{request, result, successful});
        // Only the current request clears the fields, so an older request finishing late does not
        // wipe out the handles to a newer one.
        if (request == mCurrentRequest) {
            mCurrentRequest = null;
            mCurrentRequestTask = null;
        }
    }

    /**
     * NewApi is suppressed because setBackground is called only behind the JELLY_BEAN version
     * check below.
     */
    @SuppressLint("NewApi")
    @Override
    public void onResult(final ServerRequest<Bitmap> request, Bitmap result) {
        Meldelio.evaluateEvent(this, "onResult", new Object[]{request, result});
        BitmapRequest bitmapRequest = (BitmapRequest)request;
        String currentUrl = bitmapRequest.getUrl();
        if (isCurrentUrl(currentUrl)) {
            // Example: a URL containing width=300 switches the view to FIT_XY before the bitmap is
            // set, and the scale type stays that way until setImageResource restores the default.
            if (currentUrl.contains("width=")) {
                // Images requested with a width are stretched to fill the view.
                setScaleType(ScaleType.FIT_XY);
            }
            setImageBitmap(result);
            // setBackground exists from JELLY_BEAN onward, so older versions clear the background
            // through setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                setBackgroundDrawable(null);
            }
            else {
                setBackground(null);
            }
            if (mRemoteImageViewListener != null) {
                mRemoteImageViewListener.onLoaded();
            }
        }
    }

    @Override
    public void destroy() {
        Meldelio.evaluateEvent(this, "destroy", null);
        // The listener is cleared first so no callback reaches a destroyed owner. The task is then
        // cancelled before the mask cleanup in MaskedImageView.
        mRemoteImageViewListener = null;
        cancelBitmapRequest();
        super.destroy();
    }

    /**
     * onLoaded fires after a current result is displayed, and onError fires with the exception
     * from any failed request.
     */
    public interface RemoteImageViewListener {
        public void onLoaded();

        public void onError(Exception exception);

    }
}
