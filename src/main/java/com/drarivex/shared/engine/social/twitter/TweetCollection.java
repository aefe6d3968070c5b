/*
 * Holds a named, ordered list of twitter4j statuses together with a fixed set of user ids and a
 * filter flag. Statuses are added or swapped by status id, so a status that is already present
 * keeps its position, and getTweets sorts the list in place before returning it.
 * tweetMatchesUserList checks a status's author against the stored ids.
 */
package com.drarivex.shared.engine.social.twitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import twitter4j.Status;

class TweetCollection {
    /**
     * Insertion order is kept until getTweets sorts the list; filled only through addTweet, it
     * holds at most one entry per status id.
     */
    private final ArrayList<Status> mTweets = new ArrayList<Status>();
    private final String mName;
    private long[] mUserIds = null;
    private boolean mShouldFilterTweets = false;

    /**
     * The id array is stored as given, not copied, so later changes by the caller show through
     * getUserIds and tweetMatchesUserList.
     */
    public TweetCollection(String name, long[] createUserIds, boolean shouldFilterTweets) {
        if (createUserIds == null) {
            throw new NullPointerException("User Ids cannot be null");
        }
        mName = name;
        mUserIds = createUserIds;
        mShouldFilterTweets = shouldFilterTweets;
    }

    public boolean tweetMatchesUserList(Status status) {
        boolean result = true;

        long statusUserId = status.getUser().getId();
        boolean found = false;
        // Linear scan over the ids; an empty id array matches no status.
        for (long userId : mUserIds) {
            if (statusUserId == userId) {
                found = true;
                break;
            }
        }

        if (!found) {
            result = false;
        }

        return result;
    }

    /**
     * Upsert by status id: a status with id 7 already at index 2 is replaced at index 2, and a
     * status with a new id is appended at the end.
     */
    public void addTweet(Status status) {
        for (Status tweet : mTweets) {
            if (tweet.getId() == status.getId()) {
                // replace the existing tweet in place with the new one
                int index = mTweets.indexOf(tweet);
                mTweets.remove(index);
                mTweets.add(index, status);

                // Returning right after the swap is required, because continuing the for-each
                // after remove and add would make the iterator throw
                // ConcurrentModificationException.
                return;
            }
        }

        mTweets.add(status);
    }

    public void replaceTweet(Status status) {
        for (Status tweet : mTweets) {
            if (tweet.getId() == status.getId()) {
                // replace the existing tweet in place with the new one
                int index = mTweets.indexOf(tweet);
                mTweets.remove(index);
                mTweets.add(index, status);

                return;
            }
        }
    }

    /**
     * Matches on the given id, so the new status may carry a different id; if nothing matches, the
     * list is left unchanged.
     */
    public void replaceTweet(long id, Status newStatus) {
        for (Status tweet : mTweets) {
            if (tweet.getId() == id) {
                // replace the existing tweet in place with the new one
                int index = mTweets.indexOf(tweet);
                mTweets.remove(index);
                mTweets.add(index, newStatus);

                return;
            }
        }
    }

    public String getName() {
        return mName;
    }

    public boolean getShouldFilterTweets() {
        return mShouldFilterTweets;
    }

    public long[] getUserIds() {
        return mUserIds;
    }

    public List<Status> getTweets() {
        // Sorts the internal list in place and returns that same list, not a copy, so callers see
        // and can change the stored order.
        Collections.sort(mTweets, TweetStore.sTweetComparator);
        return mTweets;
    }
}
