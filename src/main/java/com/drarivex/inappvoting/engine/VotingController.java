/*
 * Acts as one CommonVotingInterface that forwards each of its methods to whichever engine
 * setupVoteEngine selected, returning that engine's result unchanged. voteEngine resolves the
 * choice afresh on each call, so the target changes the moment setupVoteEngine does. getInstance
 * also stores the single instance in the inherited sControllerInitialiser field, and
 * initialiseVotingController reaches the engine through initialise. Callers must therefore get the
 * instance, call setupVoteEngine with DrariVex or Tectonic, then call initialise, before using any
 * other forwarded method.
 */
package com.drarivex.inappvoting.engine;

import android.content.Context;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.VotingControllerBase;
import com.drarivex.shared.engine.VotingControllerInitialiser;
import com.drarivex.shared.engine.types.ContestantJson;

import java.util.List;

import org.json.JSONObject;

public class VotingController extends VotingControllerBase implements CommonVotingInterface, VotingControllerInitialiser {
	
	public static VotingController getInstance(){
		Meldelio.evaluateEvent(null, "com.drarivex.inappvoting.engine.VotingController", "getInstance", null);
		// Assigned on every call, not just the first, so the field refers to this instance
		// whenever getInstance has run at least once.
		sControllerInitialiser = VotingControllerHolder.sInstance;
		return VotingControllerHolder.sInstance;
	}
	
	private static class VotingControllerHolder{
		static VotingController sInstance = new VotingController();
	}
	
	@Override
	public void initialiseVotingController(Context context, String service_id){
		Meldelio.evaluateEvent(this, "initialiseVotingController", new Object[] {context, service_id});
		// Takes the same path as initialise below, so it also needs an engine selected first.
		initialise(context, service_id);
	}
	
	/**
	 * Stored by setupVoteEngine and read back by voteEngineStyle; nothing in this class branches
	 * on it.
	 */
	public enum VoteStyle{
		Paid, 
		Single,
		Multiple,
		None,
	}
	
	/**
	 * Replaces both values together and calls no engine method, so initialising the chosen engine
	 * is left to initialise.
	 */
	public void setupVoteEngine(VoteEngine useVoteEngine, VoteStyle useVoteStyle){
		Meldelio.evaluateEvent(this, "setupVoteEngine", new Object[] {useVoteEngine, useVoteStyle});
		mVoteEngine = useVoteEngine;
		mVoteStyle = useVoteStyle;
	}
	
	public VoteEngine voteEngineType(){
		Meldelio.evaluateEvent(this, "voteEngineType", null);
		return mVoteEngine;
	}
	
	public VoteStyle voteEngineStyle(){
		Meldelio.evaluateEvent(this, "voteEngineStyle", null);
		return mVoteStyle;
	}
	
	/**
	 * Starts at None, for which voteEngine returns null, so forwarded calls throw
	 * NullPointerException until setupVoteEngine picks a real engine.
	 */
	private VoteEngine mVoteEngine = VoteEngine.None;
	private VoteStyle mVoteStyle = VoteStyle.None;

	/**
	 * Not cached. After setupVoteEngine(VoteEngine.Tectonic, VoteStyle.Paid), getVotesLeft returns
	 * VotingControllerTEC.getInstance().getVotesLeft(); after a switch to DrariVex the same call
	 * reads VotingControllerTB instead.
	 */
	private CommonVotingInterface voteEngine(){
		Meldelio.evaluateEvent(this, "voteEngine", null);
		CommonVotingInterface cvi = null;
		switch(mVoteEngine){
		case DrariVex: cvi = VotingControllerTB.getInstance(); break;
		case Tectonic: cvi = VotingControllerTEC.getInstance(); break;
		default: cvi = null; break;
		}
		return cvi;
	}
	
	//---------------------------------------------------------------
	// CommonVotingInterface Overrides
	
	@Override
	public void initialise(Context context, String service_id){
		Meldelio.evaluateEvent(this, "initialise", new Object[] {context, service_id});
		voteEngine().initialise(context, service_id);
	}
	
	@Override
	public boolean isInitialized(){
		Meldelio.evaluateEvent(this, "isInitialized", null);
		return voteEngine().isInitialized();
	}

	@Override
	public void addListener(CommonVotingListener l) {
		Meldelio.evaluateEvent(this, "addListener", new Object[] {l});
		// The listener is registered only with the engine selected at this moment.
		voteEngine().addListener(l);
	}

	@Override
	public boolean removeListener(CommonVotingListener l) {
		Meldelio.evaluateEvent(this, "removeListener", new Object[] {l});
		// Goes to the engine selected now; if the engine was switched since addListener, the
		// request reaches an engine other than the one that received the listener.
		return voteEngine().removeListener(l);
	}

	@Override
	public void onPause() {
		Meldelio.evaluateEvent(this, "onPause", null);
		voteEngine().onPause();
	}

	@Override
	public void onResume() {
		Meldelio.evaluateEvent(this, "onResume", null);
		voteEngine().onResume();
	}

	@Override
	public String getDeviceID() {
		Meldelio.evaluateEvent(this, "getDeviceID", null);
		return voteEngine().getDeviceID();
	}

	@Override
	public void pingVoteServer() {
		Meldelio.evaluateEvent(this, "pingVoteServer", null);
		voteEngine().pingVoteServer();
	}

	@Override
	public void informListenersStartRegistration() {
		Meldelio.evaluateEvent(this, "informListenersStartRegistration", null);
		voteEngine().informListenersStartRegistration();
	}

	@Override
	public void registerLicense(String registration_signature, String base64_licence_key) {
		Meldelio.evaluateEvent(this, "registerLicense", new Object[] {registration_signature, base64_licence_key});
		voteEngine().registerLicense(registration_signature, base64_licence_key);
	}

	@Override
	public void voteForContestant(int contestantId, String contestantName) {
		Meldelio.evaluateEvent(this, "voteForContestant", new Object[] {contestantId, contestantName});
		// Free vote: no order data is passed, unlike the six-argument overload below, which
		// forwards the in-app order id, data, signature and currency code unchanged.
		voteEngine().voteForContestant(contestantId, contestantName);
	}

	@Override
	public void voteForContestant(int contestantId, String contestantName,
			String inAppOrderId, String inAppOrderData,
			String inAppOrderSignature, String inAppCurrencyCode) {
		Meldelio.evaluateEvent(this, "voteForContestant", new Object[] {contestantId, contestantName, inAppOrderId, inAppOrderData, inAppOrderSignature, inAppCurrencyCode});
		voteEngine().voteForContestant(contestantId, contestantName, inAppOrderId, inAppOrderData, inAppOrderSignature, inAppCurrencyCode);
	}

	@Override
	public void sendReport(JSONObject args, String pincode) {
		Meldelio.evaluateEvent(this, "sendReport", new Object[] {args, pincode});
		// The pincode travels with args to the engine untouched; this class does no checking of
		// its own.
		voteEngine().sendReport(args, pincode);
	}

	@Override
	public boolean isContestantVotable(ContestantJson contestantJson) {
		Meldelio.evaluateEvent(this, "isContestantVotable", new Object[] {contestantJson});
		return voteEngine().isContestantVotable(contestantJson);
	}

	@Override
	public boolean hasContestantBeenVotedFor(ContestantJson contestantJson) {
		Meldelio.evaluateEvent(this, "hasContestantBeenVotedFor", new Object[] {contestantJson});
		return voteEngine().hasContestantBeenVotedFor(contestantJson);
	}

	@Override
	public boolean isContestantWinnerPresent() {
		Meldelio.evaluateEvent(this, "isContestantWinnerPresent", null);
		return voteEngine().isContestantWinnerPresent();
	}
	
	@Override
    public List<ContestantJson> generateCompleteContestantList(ContestantJson[] orig_contestants) {
		Meldelio.evaluateEvent(this, "generateCompleteContestantList", new Object[] {orig_contestants});
		// The list is whatever the engine builds from orig_contestants; nothing is added or
		// filtered here.
		return voteEngine().generateCompleteContestantList(orig_contestants);
	}
	
	//----------------------------------------------------------------------------------
	// Properties
	
	@Override
	public boolean isAuthenticated() {
		Meldelio.evaluateEvent(this, "isAuthenticated", null);
		return voteEngine().isAuthenticated();
	}

	@Override
	public int getVotesLeft() {
		Meldelio.evaluateEvent(this, "getVotesLeft", null);
		return voteEngine().getVotesLeft();
	}

	@Override
	public int getMaxVotes() {
		// This and getVotesLeft each ask the engine selected at call time, so the two values come
		// from one engine only if no switch happens between the calls.
		Meldelio.evaluateEvent(this, "getMaxVotes", null);
		return voteEngine().getMaxVotes();
	}

	@Override
	public int getDevicesPerId() {
		Meldelio.evaluateEvent(this, "getDevicesPerId", null);
		return voteEngine().getDevicesPerId();
	}
	
	@Override
	public boolean isVoteVisible() {
		Meldelio.evaluateEvent(this, "isVoteVisible", null);
		return voteEngine().isVoteVisible();
	}
	
	@Override
	public boolean isVoteOpen() {
		Meldelio.evaluateEvent(this, "isVoteOpen", null);
		return voteEngine().isVoteOpen();
	}

	@Override
	public String getLiveMsg() {
		Meldelio.evaluateEvent(this, "getLiveMsg", null);
		return voteEngine().getLiveMsg();
	}

	@Override
	public boolean isNewLiveMsg() {
		Meldelio.evaluateEvent(this, "isNewLiveMsg", null);
		return voteEngine().isNewLiveMsg();
	}

	@Override
	public boolean isAdsEnabled() {
		Meldelio.evaluateEvent(this, "isAdsEnabled", null);
		return voteEngine().isAdsEnabled();
	}

	@Override
	public int getUnlockedVotesLeft() {
		Meldelio.evaluateEvent(this, "getUnlockedVotesLeft", null);
		return voteEngine().getUnlockedVotesLeft();
	}

	@Override
	public void setNumberOfLockedVotes(int num_locked) {
		Meldelio.evaluateEvent(this, "setNumberOfLockedVotes", new Object[] {num_locked});
		// The count is held by the selected engine: after a switch, getVotesLocked reads the other
		// engine's value, not this one.
		voteEngine().setNumberOfLockedVotes(num_locked);
	}

	@Override
	public void setUserClickedUnlockedVotes(boolean clicked) {
		Meldelio.evaluateEvent(this, "setUserClickedUnlockedVotes", new Object[] {clicked});
		voteEngine().setUserClickedUnlockedVotes(clicked);
	}

	@Override
	public boolean getUserClickedUnlockedVotes() {
		Meldelio.evaluateEvent(this, "getUserClickedUnlockedVotes", null);
		return voteEngine().getUserClickedUnlockedVotes();
	}

	@Override
	public int getVotesLocked() {
		Meldelio.evaluateEvent(this, "getVotesLocked", null);
		return voteEngine().getVotesLocked();
	}

	@Override
	public void setLiveMsgRead(String msg) {
		Meldelio.evaluateEvent(this, "setLiveMsgRead", new Object[] {msg});
		voteEngine().setLiveMsgRead(msg);
	}

	@Override
	public VotingStatus getVotingStatus() {
		Meldelio.evaluateEvent(this, "getVotingStatus", null);
		// Reflects the engine's own state; with no engine selected this throws rather than
		// returning StatusNotInitialized.
		return voteEngine().getVotingStatus();
	}
	
	@Override
	public VotingHistoryDB getVotingHistoryDB() {
		Meldelio.evaluateEvent(this, "getVotingHistoryDB", null);
		return voteEngine().getVotingHistoryDB();
	}

	//----------------------------------------------------------------------------------
	// Events

	@Override
	public void handleVoteDidTimeOut() {
		Meldelio.evaluateEvent(this, "handleVoteDidTimeOut", null);
		// Only relays the timeout; this class keeps no status of its own to update.
		voteEngine().handleVoteDidTimeOut();
	}

	@Override
	public void logInAppPurchaseStarted(String inAppProductId) {
		Meldelio.evaluateEvent(this, "logInAppPurchaseStarted", new Object[] {inAppProductId});
		voteEngine().logInAppPurchaseStarted(inAppProductId);
	}

	@Override
	public void logInAppPurchaseCompleted(String inAppProductId) {
		Meldelio.evaluateEvent(this, "logInAppPurchaseCompleted", new Object[] {inAppProductId});
		voteEngine().logInAppPurchaseCompleted(inAppProductId);
	}

	@Override
	public void logInAppPurchaseFailed(String inAppProductId, int purchaseState) {
		Meldelio.evaluateEvent(this, "logInAppPurchaseFailed", new Object[] {inAppProductId, purchaseState});
		voteEngine().logInAppPurchaseFailed(inAppProductId, purchaseState);
	}

	/**
	 * Read by voteEngine: DrariVex maps to VotingControllerTB, Tectonic to VotingControllerTEC,
	 * and None to null.
	 */
	public enum VoteEngine {
		DrariVex,
		Tectonic,
		None
	}

}
