/*
 * Shows a remote image in an ImageView while keeping a local PNG copy in app-private storage, and
 * downloads only when the URL differs from the one last recorded for the filename. initialise
 * stores its arguments, then either downloads through Picasso into a Target or displays the saved
 * file. The Target's background task writes the PNG, records the URL in the shared preferences
 * under the filename key, and then calls useExistingImage. The preferences thus pair each filename
 * with the URL of its saved file, and clearing that entry after a failure forces a new download on
 * the next initialise. The optional listener fires once, on the first successful display.
 */
package com.drarivex.shared.ui.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.drarivex.shared.engine.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class RemoteImageLoader {
    /**
     * Name of the shared preferences file in which each filename key holds the URL whose image was
     * last saved under that name.
     */
    public static final String PREFS = "PREFS";

    private SharedPreferences mPrefs;
    private Context mContext;
    private String mRemoteImageUrl;
    private String mFilename;
    private ImageView mRemoteImageView;
    private boolean mLog = false;
    private RemoteImageLoaderListener mListener;
    private Callback mCallback;

    /**
     * Counts consecutive display failures; it is reset to zero after a successful display and
     * capped by the check in onError.
     */
    private int errorRetries = 0;

    public interface RemoteImageLoaderListener {
        public void onSuccess();
    }

    /**
     * These overloads set the listener and the logging flag, then delegate to the four-argument
     * form, which does all the work. The listener is stored first so it is in place before any
     * display can complete.
     */
    public void initialise(Context context, ImageView imageView, String remoteImageUrl,
                           String filename, boolean logEnabled, RemoteImageLoaderListener listener) {
        mListener = listener;
        initialise(context, imageView, remoteImageUrl, filename, logEnabled);
    }

    public void initialise(Context context, ImageView imageView, String remoteImageUrl, String filename, boolean logEnabled) {
        mLog = logEnabled;
        initialise(context, imageView, remoteImageUrl, filename);
    }


    /**
     * Must be called before anything else, since every other method reads the fields set here.
     * Example: if the prefs map the filename to the same URL passed in, the saved file is shown
     * without network access. A null URL always takes the download path, which then does nothing.
     */
    public void initialise(Context context, ImageView imageView, String remoteImageUrl, String filename) {
        mContext = context;
        mPrefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE );
        mRemoteImageView = imageView;
        mRemoteImageUrl = remoteImageUrl;
        mFilename = filename;

        boolean alreadyLoaded = false;
        if ((mRemoteImageUrl != null) && (mRemoteImageUrl.equals(mPrefs.getString(mFilename, ""))))
            alreadyLoaded = true;

        if (alreadyLoaded == false)
            downloadImage();
        else
            useExistingImage();
    }

    /**
     * Builds the Picasso target for one download; url is captured so that the prefs record the URL
     * this bitmap came from.
     */
    private Target getTarget(final String url) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                class SaveImageTask extends AsyncTask<Bitmap, Void, Void> {
                    private boolean error = false;

                    @Override
                    protected Void doInBackground(Bitmap... params) {
                        // Writes to the same filesDir path, named after the filename with a .png
                        // suffix, that useExistingImage reads.
                        File file = new File(mContext.getFilesDir(), mFilename + ".png");

                        log("splash. saving file to dir. absolute == " + file.getAbsolutePath());
                        log("splash. saving file to dir. relative == " + file.getPath());

                        try {
                            file.createNewFile();
                            FileOutputStream ostream = new FileOutputStream(file);
                            try {
                                params[0].compress(Bitmap.CompressFormat.PNG, 80, ostream);
                                ostream.flush();
                            } finally {
                                ostream.close();
                            }
                        } catch (IOException e) {
                            Log.error(RemoteImageLoader.class, e.getLocalizedMessage());
                            error = true;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void nothing) {
                        if (error) {
                            log("splash. onPostExectute() ERROR");

                            // If there was an error, clear the URL.
                            mPrefs.edit().putString(mFilename, null).apply();
                        } else {
                            // Write the remote URL into the prefs file.
                            mPrefs.edit().putString(mFilename, url).apply();
                            log("splash. onPostExectute() OK");

                            // Now that the image has been saved, try to display it.
                            useExistingImage();
                        }
                    }
                }
                new SaveImageTask().execute(bitmap);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                Log.error(RemoteImageLoader.class, "splash. bitmapFailed");

                // Clear the stored URL so the image is downloaded again next time.
                mPrefs.edit().putString(mFilename, null).apply();
                log("splash. onBitmapFailed ERROR");
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                log("splash. prepareLoad");
            }
        };
        return target;
    }

    /**
     * Nothing happens without a context and a URL; the target is made here so its callbacks know
     * which URL to record.
     */
    private void downloadImage() {
        log("splash. downloadImage() == " + mRemoteImageUrl);
        if ((mContext != null) && (mRemoteImageUrl != null))
            Picasso.with(mContext).load(mRemoteImageUrl).into(getTarget(mRemoteImageUrl));
    }

    /**
     * Displays the saved PNG when both the view and the file exist; otherwise it returns without
     * doing anything.
     */
    private void useExistingImage() {
        log("splash. useExistingImage().");

        if (mContext != null)
        {
            File file = new File(mContext.getFilesDir(), mFilename + ".png");
            log("splash. useExistingImage(), file path == " + file.getAbsolutePath());
            log("splash. useExistingImage(), file exists ? : " + file.exists());

            if ((mRemoteImageView != null) && (file.exists())) {
                log("splash. useExistingImage() == " + mContext.getFilesDir() + (mFilename + ".png"));
                Picasso.with(mContext).load(file).into(mRemoteImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        if (mRemoteImageView != null) {
                            mRemoteImageView.requestLayout(); // Re-measure the view for the new image.
                        }
                        // A success clears the retry count, so later failures get three fresh
                        // attempts.
                        errorRetries = 0;

                        // The listener is dropped after its call, so it fires at most once until
                        // set again, even when retries or a later download display the image
                        // again.
                        if (mListener != null) {
                            mListener.onSuccess();
                            mListener = null;
                        }
                    }

                    @Override
                    public void onError() {
                        log("splash. ERROR ERROR");

                        // Retry up to three times before giving up.
                        if (errorRetries < 3) {
                            ++errorRetries;

                            // Posting to the view's queue runs the retry after the main thread's
                            // current work instead of inside this callback. Example: failures one
                            // to three raise errorRetries to 3, and each schedules another
                            // attempt; the fourth failure schedules nothing.
                            mRemoteImageView.post(new Runnable() {
                                @Override
                                public void run() {
                                    useExistingImage();
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Debug output appears only when logging was enabled through initialise.
     */
    private void log(String log) {
        if (mLog)
            Log.debug(RemoteImageLoader.class, log);
    }
}
