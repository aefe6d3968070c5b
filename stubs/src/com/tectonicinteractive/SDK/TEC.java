// Stand-in for the TEC vote engine SDK (com.tectonicinteractive.SDK.TEC), which is not served: a
// local engine for one service at a time. init opens the service for the device with no vote
// running (vote closed, no votes, no contestants), "login" is always refused (the store licence it
// carries cannot be verified here), so "vote" is refused as unregistered; "hb" and "question"
// (kept when it has a question) succeed. Replies arrive on the main thread, as the SDK's do.
package com.tectonicinteractive.SDK;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TEC {
    public interface ApiResponseHandler {
        void callback(int error, Object data);
    }

    private static final int ALREADY_INITIALISED = -1;
    private static final int ERROR_INVALID_ARGUMENTS = 100;
    private static final int ERROR_NOT_INITIALISED = 101;
    private static final int ERROR_UNKNOWN_METHOD = 102;

    private static final TEC sInstance = new TEC();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mServiceId;
    private String mDeviceId;
    private JSONObject mVars = new JSONObject();
    /** Change handlers per var; no operator pushes a change to this local engine. */
    private final Map<String, ApiResponseHandler> mVarHandlers = new HashMap<String, ApiResponseHandler>();
    private final List<JSONObject> mQuestions = new ArrayList<JSONObject>();

    public static TEC getInstance() {
        return sInstance;
    }

    public synchronized void init(String serviceId, String deviceId, ApiResponseHandler handler) {
        int error = 0;
        if (serviceId == null || serviceId.isEmpty() || deviceId == null || deviceId.isEmpty()) {
            error = ERROR_INVALID_ARGUMENTS;
        } else if (serviceId.equals(mServiceId) && deviceId.equals(mDeviceId)) {
            error = ALREADY_INITIALISED;
        } else {
            mServiceId = serviceId;
            mDeviceId = deviceId;
            mVars = new JSONObject();
            try {
                mVars.put("votesLeft", 0).put("resetVotesLimit", 0).put("devicesPerId", 1)
                        .put("authenticated", false).put("voteVisible", false).put("voteOpen", false)
                        .put("liveMsg", "").put("contestants", new JSONArray()).put("voteId", 0)
                        .put("adsEnabled", false);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        reply(handler, error, null);
    }

    public synchronized JSONObject getVars() {
        try {
            return new JSONObject(mVars.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void onUpdateVar(String name, ApiResponseHandler handler) {
        mVarHandlers.put(name, handler);
    }

    public synchronized void api(String method, JSONObject data, ApiResponseHandler handler) {
        if (mServiceId == null) {
            reply(handler, ERROR_NOT_INITIALISED, "not initialised");
            return;
        }
        try {
            JSONObject answer = new JSONObject();
            if ("hb".equals(method)) {
                answer.put("success", true);
            } else if ("login".equals(method)) {
                answer.put("success", false).put("message", "licence refused");
            } else if ("vote".equals(method)) {
                // Only a login makes a device authenticated, and every login is refused.
                answer.put("success", false).put("error", 401).put("message", "device not registered")
                        .put("votesLeft", mVars.getInt("votesLeft"));
            } else if ("question".equals(method)) {
                boolean asked = data != null && !data.optString("question").isEmpty();
                if (asked) mQuestions.add(data);
                answer.put("success", asked);
            } else {
                reply(handler, ERROR_UNKNOWN_METHOD, "unknown method " + method);
                return;
            }
            reply(handler, 0, answer);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void reply(final ApiResponseHandler handler, final int error, final Object data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.callback(error, data);
            }
        });
    }
}
