/*
 * Declares what a voting back end must provide so callers need not know which one is active: setup
 * and lifecycle, device registration, vote counts and vote locking, live messages, purchase
 * logging, votes and reports, status, history and per-contestant queries.
 */
package com.drarivex.inappvoting.engine;

import android.content.Context;

import com.drarivex.shared.engine.types.ContestantJson;

import java.util.List;

import org.json.JSONObject;

/* A common interface built of existing voting interface and ContestantJson lookup */
public interface CommonVotingInterface {

	void initialise(Context context, String service_id);
	
	boolean isInitialized();
	
	void addListener(CommonVotingListener l);
	boolean removeListener(CommonVotingListener l);
	
	void onPause();
	void onResume();
	
	String getDeviceID();
	int getDevicesPerId();
	
	void pingVoteServer();
	
	void informListenersStartRegistration();
	void registerLicense(String registration_signature, String base64_licence_key);

	boolean isVoteVisible();
	boolean isVoteOpen();
	
	// Unlock functionality
	boolean isAdsEnabled();
	int getVotesLeft();
	int getMaxVotes();
	int getUnlockedVotesLeft();
	/**
	 * Paired with getVotesLocked, which reads the count back; how locked votes change getVotesLeft
	 * or getUnlockedVotesLeft is up to each implementation.
	 */
	void setNumberOfLockedVotes(int votes_locked);
	void setUserClickedUnlockedVotes(boolean clicked);
	boolean getUserClickedUnlockedVotes();
	int getVotesLocked();

	// Live msg related
	String getLiveMsg();
	boolean isNewLiveMsg();
	void setLiveMsgRead(String msg);
	
	// Authentication
	boolean isAuthenticated();
	
	// In App Purchase related
	void logInAppPurchaseStarted(String productId);
	void logInAppPurchaseCompleted(String productId);
	void logInAppPurchaseFailed(String productId, int purchaseState);
	
	void handleVoteDidTimeOut();
	
	// Voting and reports
	void voteForContestant(int contestantId, String contestantName);
	/**
	 * Overload for paid votes that also carries the in-app order id, data, signature and currency
	 * code.
	 */
	void voteForContestant(int contestantId, String contestantName, String inAppOrderId, String inAppOrderData, String inAppOrderSignature, String inAppCurrencyCode);
	void sendReport(JSONObject args, String pincode);
	
	/**
	 * States reported by getVotingStatus; the set has separate states for a registration refused
	 * at its limit and for a vote or report in flight.
	 */
	public static enum VotingStatus {
		StatusNotInitialized,
		StatusInitializing,
		StatusNotRegistered,
		StatusNotRegisteredLimitReached,
		StatusRegistering,
		StatusReady,
		StatusSendingVote,
		StatusSendingReport,
		StatusUnknown,
		
	};
	
	VotingHistoryDB getVotingHistoryDB();
	VotingStatus getVotingStatus();
	
	// in-house voting helper functions
	boolean isContestantVotable(ContestantJson contestantJson);
	boolean hasContestantBeenVotedFor(ContestantJson contestantJson);
	boolean isContestantWinnerPresent();

	/**
	 * Takes the raw contestant array and returns a List that the implementation builds from it.
	 */
	List<ContestantJson> generateCompleteContestantList(ContestantJson[] orig_contestants);


}
