/*
 * Stand-in for the view-optimisation SDK's remote designer service: the page on the designer host
 * that runs the SDK's scripts, the device script that Bootstrapper.insertScript loads into it and
 * the socket that script opens to the designer. Nothing is fetched and nothing leaves the device:
 * inserting the device script opens the session here, and each socket.sendMessage(type, payload)
 * is kept as a message that the designer received.
 */
package com.meldelio.designer;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public final class DesignerService {
    private String deviceScript;
    private final List<String[]> messages = new ArrayList<String[]>();

    /**
     * Runs one call script, name(args...) with string arguments. Returns false where the page
     * would fail it: a script it doesn't know, or a message before the socket is open.
     */
    public synchronized boolean evaluate(String script) {
        String call = script.trim();
        if (call.endsWith(";")) {
            call = call.substring(0, call.length() - 1).trim();
        }
        int open = call.indexOf('(');
        if (open < 0 || !call.endsWith(")")) {
            return false;
        }
        String name = call.substring(0, open).trim();
        JSONArray args;
        try {
            args = new JSONArray("[" + call.substring(open + 1, call.length() - 1) + "]");
        } catch (JSONException e) {
            return false;
        }
        if (name.equals("Bootstrapper.insertScript") && args.length() == 1) {
            this.deviceScript = args.optString(0);
            return true;
        }
        if (name.equals("socket.sendMessage") && this.deviceScript != null && args.length() == 2) {
            this.messages.add(new String[] { args.optString(0), args.optString(1) });
            return true;
        }
        return false;
    }

    /** The device script loaded into the page, null before the session. */
    public synchronized String getDeviceScript() {
        return this.deviceScript;
    }

    /** The messages received so far, each {type, payload}. */
    public synchronized List<String[]> getMessages() {
        return new ArrayList<String[]>(this.messages);
    }
}
