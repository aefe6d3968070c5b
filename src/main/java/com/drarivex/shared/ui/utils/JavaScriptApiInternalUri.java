/*
 * Turns a command URI string into its scheme, command and uuid parts. Instances come only from
 * parse, because the constructor is private. parse splits the text on runs of ':', '/', '#' or '='
 * and keeps the whole text too.
 */
package com.drarivex.shared.ui.utils;

import java.net.URISyntaxException;

public class JavaScriptApiInternalUri {
    private JavaScriptApiInternalUri() {}

    String mScheme;
    String mCmd;
    String mUuid;
    String mUrl;

    private static final String REGEX_URI_DELIM = "[:/#=]+";

    public static JavaScriptApiInternalUri parse(String uriText) throws URISyntaxException {

        JavaScriptApiInternalUri rv = new JavaScriptApiInternalUri();

        // Expected form: scheme:cmd/uuid=<uuid>
        String[] s= uriText.split(REGEX_URI_DELIM);
        // For example, "js:send/uuid=42" splits into [js, send, uuid, 42] and passes. Any more or
        // fewer tokens is rejected.
        if (s.length != 4 || !s[2].equalsIgnoreCase("uuid")) {
            throw new URISyntaxException(uriText, "Invalid js api URL.");
        }
        rv.mUrl = uriText;
        rv.mUuid = s[3];
        rv.mCmd = s[1];
        rv.mScheme = s[0];
        return rv;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getCmd() {
        return mCmd;
    }

    public String getUuid() {
        return mUuid;
    }

    public String getScheme() { return mScheme; }

}
