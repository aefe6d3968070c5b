package com.meldelio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a test's image from a URL, once the view is laid out: the image is fetched once into the
 * app's files, scaled to the view (src) or its background, and the test's attribute then names
 * the file instead of the URL.
 */
final class UrlImageLoader implements Runnable {
    private final ViewOptimizer optimizer;
    private final boolean noBg;
    private final View view;
    private final ImageView imageView;
    private final String url;
    private final String dirPath;
    private final File file;
    private final String fileName;
    private final Context context;
    private final JSONObject attributeData;

    UrlImageLoader(ViewOptimizer optimizer, boolean noBg, View view, ImageView imageView, String url, String dirPath,
            File file, String fileName, Context context, JSONObject attributeData) {
        this.optimizer = optimizer;
        this.noBg = noBg;
        this.view = view;
        this.imageView = imageView;
        this.url = url;
        this.dirPath = dirPath;
        this.file = file;
        this.fileName = fileName;
        this.context = context;
        this.attributeData = attributeData;
    }

    @Override
    public void run() {
        Drawable bg = this.noBg ? null : this.view.getBackground();
        final int width = this.noBg ? this.imageView.getWidth() : bg != null ? bg.getMinimumWidth() : 0;
        final int height = this.noBg ? this.imageView.getHeight() : bg != null ? bg.getMinimumHeight() : 0;
        if (width == 0 || height == 0) {
            return;
        }
        new AsyncTask<Void, Void, Bitmap>() {
            private boolean fetched;

            @Override
            protected Bitmap doInBackground(Void... params) {
                if (!file.exists()) {
                    fetched = fetch();
                    if (!fetched) {
                        return null;
                    }
                }
                return ViewOptimizer.decodeScaledBitmap(file, fileName, context, width, height);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (fetched) {
                    try {
                        attributeData.put("type", "file");
                        attributeData.put("value", fileName);
                        optimizer.saveOptimizationConfig("UrlImageLoader fetched " + url);
                    } catch (JSONException e) {
                    }
                }
                if (bitmap == null) {
                    return;
                }
                if (noBg) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    view.setBackgroundDrawable(new BitmapDrawable(context.getResources(), bitmap));
                }
            }
        }.execute();
    }

    private boolean fetch() {
        File partial = new File(this.dirPath + this.fileName + "_new");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(this.url).openConnection();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
            } finally {
                out.close();
                in.close();
            }
            return partial.renameTo(this.file);
        } catch (IOException e) {
            partial.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
