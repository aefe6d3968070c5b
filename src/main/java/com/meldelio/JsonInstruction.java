/*
 * Wraps one JSON instruction object and reads its opcode, named string params and value, returning
 * null when the lookup throws, for example on a missing key. It also counts the keys that begin
 * with "arg" and caches that count after the first call.
 */
package com.meldelio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonInstruction {
    private JSONObject json;
    private int argCount = 0;
    private boolean argCountCached = false;

    public JsonInstruction(JSONObject json) {
        this.json = json;
    }

    public final String getOpcode() {
        String opcode = null;
        try {
            opcode = this.json.getString("opcode");
        } catch (JSONException e) {}
        return opcode;
    }

    public final String getParam(String key) {
        String param = null;
        try {
            param = this.json.getString(key);
        } catch (Exception e) {}
        return param;
    }

    public final int getArgCount() {

        // The flag is set even if an exception stops the loop, so a partial count stays cached; on
        // Android names() is null for an empty object, leaving 0.
        if (!this.argCountCached) {
            try {
                JSONArray names = this.json.names();
                int namesLen = names.length();
                for (int i = 0; i < namesLen; i++) {
                    String elem = names.getString(i);
                    // Example: keys opcode, arg0, arg1 give 2; any key with the prefix counts,
                    // such as "argument".
                    if (elem.startsWith("arg")) {
                        this.argCount += 1;
                    }
                }
            } catch (Exception e) {}
            this.argCountCached = true;
        }
        return this.argCount;
    }

    public final String getValue() {
        String value = null;
        try {
            value = this.json.getString("value");
        } catch (Exception e) {}
        return value;
    }
}
