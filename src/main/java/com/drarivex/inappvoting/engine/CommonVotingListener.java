package com.drarivex.inappvoting.engine;

/**
 * Callbacks of the voting engines (VotingControllerTB, VotingControllerTEC), registered through
 * CommonVotingInterface.addListener.
 */
public interface CommonVotingListener {

	void handleInitCompleted();
	void handleInitNotRegisterd();
	void handleInitLimitReached();
	void handleInitFailed(int error);

	void handleVotesLeftChanged(int votes_left);
	void handleLockedVotesChanged(int locked_votes);

	void handleBroadcastLiveMsgChanged(String msg);
	void handleBroadcastVotingOpenStateChanged(boolean voting_open);
	void handleBroadcastVotingVisibleStateChanged(boolean voting_visible);
	void handleBroadcastVotesAvailableChanged();
	void handleBroadcastContestantsUpdated();
	void handleBroadcastDevicesPerIdUpdated();
	void handleBroadcastAdsEnabledChanged(boolean ads_enabled);

	void handleVoteCompleted(String contestant_name, String iab_order_id);
	void handleVoteFailedWithMessage(String message, int error_code, int contestant_id, String contestant_name, String iab_order_id);
	void handleVoteTimedOut(int seconds_since_started);

	void handleRegisteringInProgress();
	void handleRegistrationLoginOK();
	void handleRegistrationLoginFailed(String message);

	void handleReportCompleted();
	void handleReportFailed(String message, int error_code);
}
