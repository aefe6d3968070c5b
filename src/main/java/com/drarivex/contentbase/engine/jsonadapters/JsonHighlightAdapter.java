/*
 * Reads one highlight JSON object by hand into a Highlight, pulling known fields one by one and
 * handing the nested data and detail objects to Moshi. fromJson calls readHighlight, which walks
 * the object's keys. The detail value goes to getDetail, which picks a subclass from the
 * content_type_str and display_type already read; the data value goes to getData. Writing is not
 * supported: both toJson overloads end in UnsupportedOperationException.
 */
package com.drarivex.contentbase.engine.jsonadapters;

import com.meldelio.Meldelio;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.drarivex.contentbase.engine.types.highlights.Highlight;
import com.drarivex.contentbase.engine.types.highlights.HighlightAdvertDetail;
import com.drarivex.contentbase.engine.types.highlights.HighlightArticleDetail;
import com.drarivex.contentbase.engine.types.highlights.HighlightCategoryDetail;
import com.drarivex.contentbase.engine.types.highlights.HighlightDetailBase;
import com.drarivex.contentbase.engine.types.highlights.HighlightGalleryDetail;
import com.drarivex.contentbase.engine.types.highlights.HighlightVideoDetail;
import com.drarivex.contentbase.engine.types.highlights.HighlightWebViewDetail;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.ui.utils.DateUtils;

import java.io.IOException;
import java.util.Date;

/**
 * Raw JsonAdapter, so results are typed as Object and callers cast them to Highlight.
 */
public class JsonHighlightAdapter extends JsonAdapter {

    @Override
    public Object fromJson(JsonReader reader) throws IOException {
        Meldelio.evaluateEvent(this, "fromJson", new Object[]{reader});
        return readHighlight(reader);
    }

    @Override
    public void toJson(JsonWriter out, Object value) throws IOException {
        Meldelio.evaluateEvent(this, "toJson", new Object[]{out, value});
        toJson(out, (Highlight) value);
    }

    public Highlight readHighlight(JsonReader in) throws IOException {
        Log.debug(JsonHighlightAdapter.class, "fromJson");
        // A JSON null is consumed before returning null, so the reader stays positioned on the
        // next value.
        if (in.peek() == JsonReader.Token.NULL) {
            in.nextNull();
            Log.debug(JsonHighlightAdapter.class, "null, so returning");
            return null;
        } else {
            Log.debug(JsonHighlightAdapter.class, "fromJson not null :)");
            // Fields absent from the JSON stay null in the constructed Highlight; the boxed Long
            // types allow this for id and content_type.
            Long Id = null;
            String url = null;
            String thumbnail = null;
            String tags = null;
            String headline = null;
            String description = null;
            Long content_type = null;
            String content_type_str = null;
            String display_type = null;
            Date publication_date = null;
            String show_slug = null;
            String share_url = null;
            Highlight.Data data = null;
            String link_url = null;
            HighlightDetailBase detail = null;
            in.beginObject();

            // A JSON null in any field read with nextString or nextLong makes the reader throw,
            // which aborts the whole highlight.
            while (in.hasNext()) {
                String name = in.nextName();
                if (name.equals("id")) {
                    Id = in.nextLong();
                } else if (name.equals("url")) {
                    url = in.nextString();
                } else if (name.equals("thumbnail")) {
                    thumbnail = in.nextString();
                } else if (name.equals("tags")) {
                    tags = in.nextString();
                } else if (name.equals("headline")) {
                    headline = in.nextString();
                } else if (name.equals("description")) {
                    description = in.nextString();
                } else if (name.equals("content_type")) {
                    content_type = in.nextLong();
                } else if (name.equals("content_type_str")) {
                    content_type_str = in.nextString();
                } else if (name.equals("display_type")) {
                    display_type = in.nextString();
                } else if (name.equals("publication_date")) {
                    // Date text goes through the same parser that DateAdapter uses.
                    publication_date = DateUtils.parseJsonDate(in.nextString());

                } else if (name.equals("show_slug")) {
                    show_slug = in.nextString();
                } else if (name.equals("share_url")) {
                    share_url = in.nextString();
                } else if (name.equals("data")) {
                    data = getData(in);
                } else if (name.equals("link_url")) {
                    link_url = in.nextString();
                } else if (name.equals("detail")) {
                    // getDetail only sees the type fields read so far. If detail precedes
                    // content_type_str and display_type, both are still null, so the detail is
                    // skipped and stays null. Example: {"display_type":"video","detail":{...}}
                    // decodes a HighlightVideoDetail, but with the keys reversed it does not.
                    detail = getDetail(in, content_type_str, display_type);

                } else {
                    // Unknown keys are skipped whole, including nested objects, so extra server
                    // fields do not break parsing.
                    in.skipValue();
                }
            }

            // Matches beginObject; each branch above consumes exactly one value, so the reader
            // sits at the closing brace here.
            in.endObject();
            return new Highlight(
                    Id,
                    url,
                    thumbnail,
                    tags,
                    headline,
                    description,
                    content_type,
                    content_type_str,
                    display_type,
                    publication_date,
                    show_slug,
                    share_url,
                    data,
                    link_url,
                    detail);
        }
    }

    /**
     * Returns the detail subclass matching the types, or null; every branch consumes exactly one
     * JSON value so the caller's key loop stays aligned.
     */
    private HighlightDetailBase getDetail(JsonReader in, String content_type_str, String display_type) throws IOException {
        Meldelio.evaluateEvent(this, "getDetail", new Object[]{in, content_type_str, display_type});
        HighlightDetailBase highlightDetail = null;

        // DateAdapter is registered so Date fields in the detail classes parse from strings; the
        // Moshi built in getData lacks it.
        Moshi highlightMoshi = new Moshi.Builder().add(new DateAdapter()).build();

        // Webview content is chosen by content_type_str, everything else by display_type
        if (content_type_str != null && content_type_str.equals("webview")) {
            JsonAdapter<HighlightWebViewDetail> jsonAdapter = highlightMoshi.adapter(HighlightWebViewDetail.class);
            highlightDetail = jsonAdapter.fromJson(in);
        } else {
            // display_type matching is exact and case-sensitive; here the gallery type is
            // 'gallery', while Categories matches 'photogallery'.
            if ("category".equals(display_type)) {

                JsonAdapter<HighlightCategoryDetail> jsonAdapter = highlightMoshi.adapter(HighlightCategoryDetail.class);
                highlightDetail = jsonAdapter.fromJson(in);

            } else if ("article".equals(display_type)) {
                JsonAdapter<HighlightArticleDetail> jsonAdapter = highlightMoshi.adapter(HighlightArticleDetail.class);
                highlightDetail = jsonAdapter.fromJson(in);
            } else if ("gallery".equals(display_type)) {
                JsonAdapter<HighlightGalleryDetail> jsonAdapter = highlightMoshi.adapter(HighlightGalleryDetail.class);
                highlightDetail = jsonAdapter.fromJson(in);
            } else if ("video".equals(display_type)) {
                JsonAdapter<HighlightVideoDetail> jsonAdapter = highlightMoshi.adapter(HighlightVideoDetail.class);
                highlightDetail = jsonAdapter.fromJson(in);
            } else if ("adpanel".equals(display_type)) {
                JsonAdapter<HighlightAdvertDetail> jsonAdapter = highlightMoshi.adapter(HighlightAdvertDetail.class);
                highlightDetail = jsonAdapter.fromJson(in);
            } else {
                // Unmatched display types log an error and skip the value, and the method returns null.
                Log.error(JsonHighlightAdapter.class, "Could not find suitable Detail for Highlight display_type of: '" + display_type + "'");
                in.skipValue();
            }
        }

        return highlightDetail;
    }

    /**
     * Reads the data object from the json
     *
     * @param in - the json reader
     * @return the data object, or null
     * @throws IOException - thrown if error occurs creating the Data object
     */
    private Highlight.Data getData(JsonReader in) throws IOException {
        Meldelio.evaluateEvent(this, "getData", new Object[]{in});
        Highlight.Data data = null;
        // A null data value is consumed and gives null; otherwise Moshi maps the object onto
        // Highlight.Data.
        if (in.peek() == JsonReader.Token.NULL) {
            in.nextNull();
        } else {
            Moshi moshi = new Moshi.Builder().build();
            JsonAdapter<Highlight.Data> jsonAdapter = moshi.adapter(Highlight.Data.class);
            data = jsonAdapter.fromJson(in);
        }

        return data;
    }

    /**
     * Typed overload that the Object toJson delegates to; it always throws, so the adapter is
     * read-only.
     */
    public void toJson(JsonWriter out, Highlight value) throws IOException {
        Meldelio.evaluateEvent(this, "toJson", new Object[]{out, value});
        throw new UnsupportedOperationException("Not implemented.");
    }
}
