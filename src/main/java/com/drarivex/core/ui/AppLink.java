/*
 * Parses an app link string into a command, a type and an optional id, and flags whether it points
 * at one detail item. There are two forms. External-scheme links are read as slash-separated
 * segments after the scheme prefix. Http-scheme links are read by fixed positions in the
 * slash-split URL. The fields are set only in the constructor and exposed through getters. Any
 * part the input does not supply stays null.
 */
package com.drarivex.core.ui;

import android.net.Uri;
import android.util.Log;

import com.meldelio.Meldelio;

public class AppLink {

    private String mCommand;
    private String mType;
    private String mId;

    private boolean mIsDetail = false;

    public AppLink(Uri uri) {
        this(uri.toString());
    }

    /**
     * A null or empty url, or one matching neither scheme, leaves every field null and mIsDetail
     * false.
     */
    public AppLink(String url) {
        Log.d(this.getClass().getSimpleName(), "#$# new AppLink");

        if (url == null || url.isEmpty()) {
            Log.d(this.getClass().getSimpleName(), "#$# AppLink. returning");
            return;
        }

        if (url.startsWith(AppLinkHandler.SCHEME_EXTERNAL)) {
            Log.d(this.getClass().getSimpleName(), "#$# uri was: " + url);
            String args = url.substring(AppLinkHandler.SCHEME_EXTERNAL.length());
            Log.d(this.getClass().getSimpleName(), "#$# uri is : " + args);

            String[] commands = args.split("/");
            // commands[0] command, ex. latest
            // commands[1] type, ex. article
            // commands[2] id separator, ex. id
            // commands[3] id

            com.drarivex.shared.engine.Log.debug(this.getClass(), "#$# split url incoming ... ");
            for (int i = 0; i < commands.length; i++) {
                com.drarivex.shared.engine.Log.debug(this.getClass(), "#$# split[" + i + "] == " + commands[i]);
            }

            if (commands.length >= 1) {
                mCommand = commands[0];
            }
            if (commands.length >= 2) {
                mType = commands[1];
            }

            // An id is taken only when there are exactly four segments, the third equals
            // ID_SEPARATOR ignoring case, and the command is CMD_LATEST. With the words from the
            // comment above as configured values, "latest/article/id/42" gives id 42 and a detail
            // link. "latest/article" gives command and type only. mCommand cannot be null here,
            // because four segments were found.
            if (commands.length == 4 && commands[2].equalsIgnoreCase(AppLinkHandler.ID_SEPARATOR)) {
                if (mCommand.equals(AppLinkHandler.CMD_LATEST)) {
                    mId = commands[3];
                    mIsDetail = true;
                }
            }
        } else if (url.startsWith(AppLinkHandler.SCHEME_HTTP)) {
            String[] args = url.split("/");
            // Every http link gets the latest command, whatever its path holds.
            mCommand = AppLinkHandler.CMD_LATEST;
            
            if (args.length >= 7) {
                // before the Id we should have the content keyword and a type
                if (args[3].equalsIgnoreCase(AppLinkHandler.LATEST_URL)) {
                    mType = args[6];
                }
            }
            // The id is taken whenever there are at least eight parts, even when index 3 did not
            // match LATEST_URL and the type stayed null.
            if (args.length >= 8) {
                mId = args[7];
                mIsDetail = true;
            }
        }
        
        com.drarivex.shared.engine.Log.debug(this.getClass(), "#$# mCommand == " + mCommand);
        com.drarivex.shared.engine.Log.debug(this.getClass(), "#$# mType == " + mType);
        com.drarivex.shared.engine.Log.debug(this.getClass(), "#$# mId == " + mId);
    }
    
    public String getCommand() {
        Meldelio.evaluateEvent(this, "getCommand", null);
        return mCommand;
    }

    public String getType() {
        Meldelio.evaluateEvent(this, "getType", null);
        return mType;
    }
    
    public String getId() {
        Meldelio.evaluateEvent(this, "getId", null);
        return mId;
    }

    public boolean getIsDetail() {
        Meldelio.evaluateEvent(this, "getIsDetail", null);
        return mIsDetail;
    }
}
