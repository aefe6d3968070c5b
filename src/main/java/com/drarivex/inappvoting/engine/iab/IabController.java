package com.drarivex.inappvoting.engine.iab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.meldelio.Meldelio;
import com.drarivex.inappvoting.R;
import com.drarivex.inappvoting.engine.VotingController;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.types.ContestantJson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Class to handle all iab flow used by inappvoting module.
 */
public class IabController {

    public static final int RC_REQUEST_ONE = 10001;
    public static final int RC_REQUEST_TWO = 10002;
    public static final int RC_REQUEST_THREE = 10003;
    public static final int RC_REQUEST_FOUR = 10004;

    static IabController mController;

    Activity mActivity;
    IabHelper mHelper;

    boolean mAlertEnabled = false;

    public String SKU_OPTION_ONE = null;
    public String SKU_OPTION_TWO = null;
    public String SKU_OPTION_THREE = null;
    public String SKU_OPTION_FOUR = null;

    boolean optionOneOwned = false;
    boolean optionTwoOwned = false;
    boolean optionThreeOwned = false;
    boolean optionFourOwned = false;

    String optionOneTitle = null;
    String optionTwoTitle = null;
    String optionThreeTitle = null;
    String optionFourTitle = null;

    String optionOnePrice = null;
    String optionTwoPrice = null;
    String optionThreePrice = null;
    String optionFourPrice = null;

    String mCurrencyCode = "";
    boolean mSilentConsume = false;

    private boolean purchaseInProgress = false;

    /**
     * accessor for in progress property
     * 
     * @return whether a purchase is in progress
     */
    public boolean isPurchaseInProgress() {
        Meldelio.evaluateEvent(this, "isPurchaseInProgress", null);
        return purchaseInProgress;
    }

    public static IabController getInstance() {
        Meldelio.evaluateEvent(null, "com.drarivex.inappvoting.engine.iab.IabController", "getInstance", null);
        return mController != null ? mController : (mController = new IabController());
    }

    // __ Service stuff
    public void initiateConnection(Activity activity) {
        Meldelio.evaluateEvent(this, "initiateConnection", new Object[] { activity });
        mActivity = activity;
        // compute your public key and store it. You can get it from Google Play

        String base64EncodedPublicKey = mActivity.getResources().getString(R.string.google_play_iab_signature);
        mHelper = new IabHelper(mActivity, base64EncodedPublicKey);

        // Enable debug logging (for a production application, you should set
        // this to false).
        try {
            mHelper.enableDebugLogging(false);
        }
        catch (IabHelper.MyIllegalStateException e) {
            Log.error(this.getClass(), "Error enableDebugLogging. Illegal disposal prior to method call. msg = "+e.getMessage());
            e.printStackTrace();
            return;
        }

        // setup our IAB options
        String[] votingOptions = Config.getStringArray("voting-options");
        if (votingOptions != null && votingOptions.length > 3) {
            SKU_OPTION_ONE = votingOptions[ 0 ];
            SKU_OPTION_TWO = votingOptions[ 1 ];
            SKU_OPTION_THREE = votingOptions[ 2 ];
            SKU_OPTION_FOUR = votingOptions[ 3 ];
        }
    }

    /**
     * Used to startSetup, must be called after initiateConnection called
     */
    public void startSetup() {
        Meldelio.evaluateEvent(this, "startSetup", null);
        if ( mHelper != null ) {
            try {
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        Meldelio.evaluateEvent(this, "onIabSetupFinished", new Object[] { result });
                        if (!result.isSuccess()) {
                            // Oh noes, there was a problem.
                            complain("Problem setting up in-app billing: "+result);
                            return;
                        }

                        // Have we been disposed of in the meantime? If so,
                        // quit.
                        if ( mHelper != null ) {
                            // Hooray, IAB is fully set up. Now, let's get an
                            // inventory of stuff we own.
                            Log.debug(this.getClass(),"Setup successful. Querying inventory.");
                            List<String> additionalSkuList = new ArrayList<String>();
                            additionalSkuList.add(SKU_OPTION_ONE);
                            additionalSkuList.add(SKU_OPTION_TWO);
                            additionalSkuList.add(SKU_OPTION_THREE);
                            additionalSkuList.add(SKU_OPTION_FOUR);

                            try {
                                mHelper.queryInventoryAsync(true, additionalSkuList, mGotInventoryListener);
                            }
                            catch (IabHelper.MyIllegalStateException e) {
                                Log.error(this.getClass(), "Error in queryInvenctoryAsync(). msg = "+e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
            catch (IabHelper.MyIllegalStateException e) {
                Log.error(this.getClass(), "#$# could not startSetup(), msg = "+e.getMessage());
                e.printStackTrace();
            }
        }
    }

    // Listener that's called when we finish querying the items and
    // subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Meldelio.evaluateEvent(this, "onQueryInventoryFinished", new Object[] { result, inventory });
            Log.debug(this.getClass(),"Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.debug(this.getClass(),"Query inventory was successful.");

            /*
             * Check for items we own. Notice that for each purchase, we check
             * the developer payload to see if it's correct! See
             * verifyDeveloperPayload().
             */

            // Find out if we own option one
            Purchase optionOnePurchase = inventory.getPurchase(SKU_OPTION_ONE);
            optionOneOwned = optionOnePurchase != null && verifyDeveloperPayload(optionOnePurchase);
            Log.debug(this.getClass(),(optionOneOwned ? "User owns " : "User does not own ") + SKU_OPTION_ONE);
            getOptionValues(inventory, Option.ONE);

            // Find out if we own option two
            Purchase optionTwoPurchase = inventory.getPurchase(SKU_OPTION_TWO);
            optionTwoOwned = optionTwoPurchase != null && verifyDeveloperPayload(optionTwoPurchase);
            Log.debug(this.getClass(),(optionTwoOwned ? "User owns " : "User does not own ") + SKU_OPTION_TWO);
            getOptionValues(inventory, Option.TWO);

            // Find out if we own option three
            Purchase optionThreePurchase = inventory.getPurchase(SKU_OPTION_THREE);
            optionThreeOwned = optionThreePurchase != null && verifyDeveloperPayload(optionThreePurchase);
            Log.debug(this.getClass(),(optionThreeOwned ? "User owns " : "User does not own ") + SKU_OPTION_THREE);
            getOptionValues(inventory, Option.THREE);

            // Find out if we own option four
            Purchase optionFourPurchase = inventory.getPurchase(SKU_OPTION_FOUR);
            optionFourOwned = optionFourPurchase != null && verifyDeveloperPayload(optionFourPurchase);
            Log.debug(this.getClass(),(optionFourOwned ? "User owns " : "User does not own ") + SKU_OPTION_FOUR);
            getOptionValues(inventory, Option.FOUR);

            // something not consumed by the app, so it is symbol that
            // something went wrong but we should not enable the purchase
            setVotePurchaseEnabled(false);

            int stored_contestant_id = loadSavedContestantId();
            // if a purchase is owned that the app does not know about
            // consume already and let the app know the vote was not sent
            if ( optionOneOwned ) {
                if ( stored_contestant_id >= 0 ) {
                    sendVotesToDrarivex(Option.ONE, optionOnePurchase.getOrderId(), optionOnePurchase.getOriginalJson(),
                            optionOnePurchase.getSignature());
                } else {
                    handleVotesNotSentToDrarivex(optionOnePurchase.getOrderId());
                }
            } else if ( optionTwoOwned ) {
                if ( stored_contestant_id >= 0 ) {
                    sendVotesToDrarivex(Option.TWO, optionTwoPurchase.getOrderId(), optionTwoPurchase.getOriginalJson(),
                            optionTwoPurchase.getSignature());
                } else {
                    handleVotesNotSentToDrarivex(optionTwoPurchase.getOrderId());
                }
            } else if ( optionThreeOwned ) {
                if ( stored_contestant_id >= 0 ) {
                    sendVotesToDrarivex(Option.THREE, optionThreePurchase.getOrderId(), optionThreePurchase.getOriginalJson(),
                            optionThreePurchase.getSignature());
                } else {
                    handleVotesNotSentToDrarivex(optionThreePurchase.getOrderId());
                }
            } else if ( optionFourOwned ) {
                if ( stored_contestant_id >= 0 ) {
                    sendVotesToDrarivex(Option.FOUR, optionFourPurchase.getOrderId(), optionFourPurchase.getOriginalJson(),
                            optionFourPurchase.getSignature());
                } else {
                    handleVotesNotSentToDrarivex(optionFourPurchase.getOrderId());
                }
            } else {
                // allow purchases
                setVotePurchaseEnabled(true);
            }

            Log.debug(this.getClass(),"Initial inventory query finished");
        }
    };

    /**
     * Determines which received purchase option and sets the appropriate
     * values. (monetary values)
     * 
     * @param inventory
     * @param option
     */
    private void getOptionValues(Inventory inventory, Option option) {
        Meldelio.evaluateEvent(this, "getOptionValues", new Object[] { inventory, option });
        // get the SKU details and call the getters
        // one option will be enough
        int voteNumber;
        switch ( option ) {
            case ONE:
                SkuDetails optionOneDetails = inventory.getSkuDetails(SKU_OPTION_ONE);
                if ( optionOneDetails != null ) {
                    mCurrencyCode = optionOneDetails.getCurrencyCode();
                }
                voteNumber = getAppropriateVoteNumber(Option.ONE);
                if ( voteNumber == -1 ) {
                    optionOneTitle = Config.getString("voting-send-text-plural").replace("%d", "?");
                } else if ( voteNumber == 1 ) {
                    optionOneTitle = String.format(Config.getString("voting-send-text"), voteNumber);
                } else {
                    optionOneTitle = String.format(Config.getString("voting-send-text-plural"), voteNumber);
                }
                if ( optionOneDetails != null ) {
                    optionOnePrice = optionOneDetails.getPrice();
                }
                break;
            case TWO:
                SkuDetails optionTwoDetails = inventory.getSkuDetails(SKU_OPTION_TWO);
                voteNumber = getAppropriateVoteNumber(Option.TWO);
                if ( voteNumber == -1 ) {
                    optionTwoTitle = Config.getString("voting-send-text-plural").replace("%d", "?");
                } else if ( voteNumber == 1 ) {
                    optionTwoTitle = String.format(Config.getString("voting-send-text"), voteNumber);
                } else {
                    optionTwoTitle = String.format(Config.getString("voting-send-text-plural"), voteNumber);
                }
                if ( optionTwoDetails != null ) {
                    optionTwoPrice = optionTwoDetails.getPrice();
                }
                break;
            case THREE:
                SkuDetails optionThreeDetails = inventory.getSkuDetails(SKU_OPTION_THREE);
                voteNumber = getAppropriateVoteNumber(Option.THREE);
                if ( voteNumber == -1 ) {
                    optionThreeTitle = Config.getString("voting-send-text-plural").replace("%d", "?");
                } else if ( voteNumber == 1 ) {
                    optionThreeTitle = String.format(Config.getString("voting-send-text"), voteNumber);
                } else {
                    optionThreeTitle = String.format(Config.getString("voting-send-text-plural"), voteNumber);
                }
                if ( optionThreeDetails != null ) {
                    optionThreePrice = optionThreeDetails.getPrice();
                }
                break;
            case FOUR:
                SkuDetails optionFourDetails = inventory.getSkuDetails(SKU_OPTION_FOUR);
                voteNumber = getAppropriateVoteNumber(Option.FOUR);
                if ( voteNumber == -1 ) {
                    optionFourTitle = Config.getString("voting-send-text-plural").replace("%d", "?");
                } else if ( voteNumber == 1 ) {
                    optionFourTitle = String.format(Config.getString("voting-send-text"), voteNumber);
                } else {
                    optionFourTitle = String.format(Config.getString("voting-send-text-plural"), voteNumber);
                }
                if ( optionFourDetails != null ) {
                    optionFourPrice = optionFourDetails.getPrice();
                }
                break;
        }
    }

    private int getAppropriateVoteNumber(String sku) {
        Meldelio.evaluateEvent(this, "getAppropriateVoteNumber", new Object[] { sku });
        if ( sku.equalsIgnoreCase(SKU_OPTION_ONE) ) {
            return getAppropriateVoteNumber(Option.ONE);
        } else if ( sku.equalsIgnoreCase(SKU_OPTION_TWO) ) {
            return getAppropriateVoteNumber(Option.TWO);
        } else if ( sku.equalsIgnoreCase(SKU_OPTION_THREE) ) {
            return getAppropriateVoteNumber(Option.THREE);
        } else if ( sku.equalsIgnoreCase(SKU_OPTION_FOUR) ) {
            return getAppropriateVoteNumber(Option.FOUR);
        }
        return 0;
    }

    private int getAppropriateVoteNumber(Option option) {
        Meldelio.evaluateEvent(this, "getAppropriateVoteNumber", new Object[] { option });
        int vote_number = -1;
        Config.Country[] option_list = null;
        Config.VotingVotesLookup votes_lookup = Config.getConfigurationObject("voting-votes-lookup",
                Config.VotingVotesLookup.class);
        if ( votes_lookup != null ) {
            switch ( option ) {
                case ONE:
                    option_list = votes_lookup.voting_pack_1;
                    break;
                case TWO:
                    option_list = votes_lookup.voting_pack_2;
                    break;
                case THREE:
                    option_list = votes_lookup.voting_pack_3;
                    break;
                case FOUR:
                    option_list = votes_lookup.voting_pack_4;
                    break;
            }
            if ( option_list != null ) {
                for ( Config.Country country : option_list ) {
                    Log.debug(this.getClass(),"country == "+country+", currency == "+mCurrencyCode);
                    if ( country.name.equalsIgnoreCase(mCurrencyCode) ) {
                        return country.value;
                    }
                }
            }
            // no full match set vote number to default of last one
            if ( option_list != null && option_list.length > 0 ) {
                Config.Country default_country = option_list[ option_list.length - 1 ];
                vote_number = default_country.value;
            }
        }
        return vote_number;
    }

    public void disposeOfHelper() {
        Meldelio.evaluateEvent(this, "disposeOfHelper", null);
        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = null;
    }

    /**
     * Sends vote purchase info to Drarivex servers. Should only do this once
     * the purchase has been made.
     * 
     * @param vote_number the purchased option
     */
    public void sendVotesToDrarivex(Option vote_number, String orderId, String originalJson, String signature) {
        Meldelio.evaluateEvent(this, "sendVotesToDrarivex", new Object[] { vote_number, orderId, originalJson, signature });
        VotingController.getInstance().voteForContestant(loadSavedContestantId(), loadSavedContestantName(), orderId,
                originalJson, signature, mCurrencyCode);
    }

    /**
     * Signifies that the vote was sent successfully.
     * 
     * @param orderId
     */
    public void handleVotesSentToDrarivex(String orderId) {
        Meldelio.evaluateEvent(this, "handleVotesSentToDrarivex", new Object[] { orderId });
        onVoteSuccess(orderId, false);
    }

    /**
     * Consumes the purchase silently and reports that the votes were not sent.
     * 
     * @param orderId
     */
    public void handleVotesNotSentToDrarivex(String orderId) {
        Meldelio.evaluateEvent(this, "handleVotesNotSentToDrarivex", new Object[] { orderId });
        onVoteSuccess(orderId, true);
        // inform client that votes were not sent to server, then they can
        // attempt it again if the problem is resolved
        setVotePurchaseProgressState(VotePurchaseProgress.FAILED, loadSavedContestantName(), 0);
    }

    /**
     * Event to trigger once votes are successfully sent to Drarivex
     */
    private void onVoteSuccess(String orderId, boolean silent) {
        Meldelio.evaluateEvent(this, "onVoteSuccess", new Object[] { orderId, silent });
        mSilentConsume = silent;
        savePurchaseMadeButNotSent(false, orderId);
        try {
            mHelper.queryInventoryAsync(true, null, new IabHelper.QueryInventoryFinishedListener() {
                // on query listener now, for finding the purchase we need to
                // consume
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    Meldelio.evaluateEvent(this, "onQueryInventoryFinished", new Object[] { result, inventory });
                    Log.debug(this.getClass(),"Query inventory finished.");

                    // Have we been disposed of in the meantime? If so, quit.
                    if (mHelper == null) return;

                    // Is it a failure?
                    if (result.isFailure()) {
                        complain("Failed to query inventory: " + result);
                        return;
                    }

                    Log.debug(this.getClass(),"Query inventory was successful.");

                    // Find out if we own any of the options, really only one
                    // should
                    // be bought at one time, so its not an additive thing.
                    // Also, not knowing exactly which option was bought, we
                    // have to check them all
                    Purchase purchase = null;

                    Purchase optionOnePurchase = inventory.getPurchase(SKU_OPTION_ONE);
                    Purchase optionTwoPurchase = inventory.getPurchase(SKU_OPTION_TWO);
                    Purchase optionThreePurchase = inventory.getPurchase(SKU_OPTION_THREE);
                    Purchase optionFourPurchase = inventory.getPurchase(SKU_OPTION_FOUR);

                    // TODO : check if purchase state is completed
                    // currently just assuming it is completed
                    if ( optionOnePurchase != null ) {
                        purchase = optionOnePurchase;
                    } else if ( optionTwoPurchase != null ) {
                        purchase = optionTwoPurchase;
                    } else if ( optionThreePurchase != null ) {
                        purchase = optionThreePurchase;
                    } else if ( optionFourPurchase != null ) {
                        purchase = optionFourPurchase;
                    }

                    if ( purchase != null ) {
                        try {
                            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                        }
                        catch (IabHelper.MyIllegalStateException e) {
                            Log.error(this.getClass(), "Could not consumeAsync(). msg = "+e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        // could not find the purchase we wanted, allow user
                        // to make purchases again.
                        setVotePurchaseEnabled(true);
                    }
                }

            });
        }
        catch (IabHelper.MyIllegalStateException e) {
            Log.error(this.getClass(), "Error in queryInvenctoryAsync(). msg = "+e.getMessage());
            e.printStackTrace();
        }
    }

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Meldelio.evaluateEvent(this, "onIabPurchaseFinished", new Object[] { result, purchase });
            Log.debug(this.getClass(),"Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                // purchase falled, enabled purchasing again
                purchaseInProgress = false;
                setVotePurchaseEnabled(true);

                String skuString = "no_sku";
                if (purchase != null) {
                    skuString = purchase.getSku();
                }
                VotingController.getInstance().logInAppPurchaseFailed(skuString, result.getResponse());
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                purchaseInProgress = false;
                setVotePurchaseEnabled(true);
                VotingController.getInstance().logInAppPurchaseFailed(purchase.getSku(), result.getResponse());
                return;
            }

            if (purchase != null) {
                VotingController.getInstance().logInAppPurchaseStarted(purchase.getSku());
            }
            Log.debug(this.getClass(),"Purchase successful.");

            // Reset flag from local data
            savePurchaseMadeButNotSent(true, purchase.getOrderId());
            savePurchaseConsumed(false, purchase.getOrderId());

            // determine which vote category it is
            Option vote_number = null;

            if ( purchase.getSku().equals(SKU_OPTION_ONE) ) {
                vote_number = Option.ONE;
                Log.debug(this.getClass(),"Purchase is option one. Starting consumption.");
            } else if ( purchase.getSku().equals(SKU_OPTION_TWO) ) {
                vote_number = Option.TWO;
                Log.debug(this.getClass(),"Purchase is option two. Starting consumption.");
            } else if ( purchase.getSku().equals(SKU_OPTION_THREE) ) {
                vote_number = Option.THREE;
                Log.debug(this.getClass(),"Purchase is option three. Starting consumption.");
            } else if ( purchase.getSku().equals(SKU_OPTION_FOUR) ) {
                vote_number = Option.FOUR;
                Log.debug(this.getClass(),"Purchase is option four. Starting consumption.");
            }

            if ( vote_number != null ) {
                // cache sku for reference later
                String sku = purchase.getSku();
                sendVotesToDrarivex(vote_number, purchase.getOrderId(), purchase.getOriginalJson(), purchase.getSignature());
                setVotePurchaseProgressState(VotePurchaseProgress.STARTED, loadSavedContestantName(),
                        getAppropriateVoteNumber(sku));
            }
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Meldelio.evaluateEvent(this, "onConsumeFinished", new Object[] { purchase, result });
            Log.debug(this.getClass(),"Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isSuccess()) {
                // Reset flag from local data
                savePurchaseConsumed(true, purchase.getOrderId());
                if (purchase != null) {
                    VotingController.getInstance().logInAppPurchaseCompleted(purchase.getSku());
                }
            } else {
                if (purchase != null) {
                    VotingController.getInstance().logInAppPurchaseFailed(purchase.getSku(), result.getResponse());
                }
            }
            String sku = purchase.getSku();

            purchaseInProgress = false;
            Log.debug(this.getClass(),"OnConsumeFinishedListener success");
            setVotePurchaseEnabled(true);
            if ( !mSilentConsume ) {
                setVotePurchaseProgressState(VotePurchaseProgress.COMPLETED, loadSavedContestantName(),
                        getAppropriateVoteNumber(sku));
            }
        }
    };

    void complain(String message) {
        Meldelio.evaluateEvent(this, "complain", new Object[] { message });
    	Log.error(this.getClass(),"**** IabController Error: " + message);
        if (mAlertEnabled) {
            alert("Error: " + message);
        }
    }

    void alert(String message) {
        Meldelio.evaluateEvent(this, "alert", new Object[] { message });
        AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.debug(this.getClass(),"Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Verifies the developer payload of a purchase.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        Meldelio.evaluateEvent(this, "verifyDeveloperPayload", new Object[] { p });
        p.getDeveloperPayload();

        /*
         * TODO: verify that the developer payload of the purchase is correct.
         * It will be the same one that you sent when initiating the purchase.
         * 
         * WARNING: Locally generating a random string when starting a purchase
         * and verifying it here might seem like a good approach, but this will
         * fail in the case where the user purchases an item on one device and
         * then uses your app on a different device, because on the other device
         * you will not have access to the random string you originally
         * generated.
         * 
         * So a good developer payload has these characteristics:
         * 
         * 1. If two different users purchase an item, the payload is different
         * between them, so that one user's purchase can't be replayed to
         * another user.
         * 
         * 2. The payload must be such that you can verify it even when the app
         * wasn't the one who initiated the purchase flow (so that items
         * purchased by the user on one device work on other devices owned by
         * the user).
         * 
         * Using your own server to store and verify developer payloads across
         * app installations is recommended.
         */

        return true;
    }

    // let caller do the full call
    public void launchPurchase(String sku, int request_code, ContestantJson info) {
        Meldelio.evaluateEvent(this, "launchPurchase", new Object[] { sku, request_code, info });
        purchaseInProgress = true;
        // set variables, to disable purchase received
        setVotePurchaseEnabled(false);
        // save the contestant before launching purchase
        saveContestant(info);
        if ( mHelper != null && mActivity != null && sku != null && mPurchaseFinishedListener != null) {
            // start purchase
            try {
                mHelper.launchPurchaseFlow(mActivity, sku, request_code, mPurchaseFinishedListener,
                        mActivity.getResources().getConfiguration().locale.getCountry());
            }
            catch (IabHelper.MyIllegalStateException e) {
                Log.error(this.getClass(), "#$# could not startSetup(), msg = "+e.getMessage());
                e.printStackTrace();
            }
        } else {
            setVotePurchaseEnabled(true);
            // did not have all prams, reinitiate connection and setup
            initiateConnection(mActivity);
            startSetup();
            // add all lis and variable to cache
            setVotePurchaseProgressListener(mVotePurchaseProgressListener);

            // log whatever is still missing
            if ( mHelper == null )
                Log.debug(this.getClass(),"#$# mHelper == null");
            if ( mActivity == null )
                Log.debug(this.getClass(),"#$# mActivity == null");
            if ( sku == null )
                Log.debug(this.getClass(),"#$# sku == null");
            if ( mPurchaseFinishedListener == null )
                Log.debug(this.getClass(),"#$# mPurchaseFinishedListener == null");
            if ( mVotePurchaseProgressListener == null )
                Log.debug(this.getClass(),"#$# mVotePurchaseProgressListener == null");
        }
    }

    private void savePurchaseMadeButNotSent(boolean purchaseMade, String orderId) {
        Meldelio.evaluateEvent(this, "savePurchaseMadeButNotSent", new Object[] { purchaseMade, orderId });
        /*
         * Save purchase state to the Shared Preferences
         */
        SharedPreferences.Editor spe = mActivity.getPreferences(Context.MODE_PRIVATE).edit();
        if ( purchaseMade ) {
            spe.putBoolean("purchaseMadeButNotSent", purchaseMade);
            spe.putString("orderId", orderId);
            Log.debug(this.getClass(),"Saved data: purchaseMadeButNotSent : " + purchaseMade);
        } else {
            spe.remove("purchaseMadeButNotSent");
            spe.remove("orderId");
            Log.debug(this.getClass(),"Removed data: purchaseMadeButNotSent : " + purchaseMade);
        }
        spe.commit();
    }

    private void savePurchaseConsumed(boolean purchaseConsumed, String orderId) {
        Meldelio.evaluateEvent(this, "savePurchaseConsumed", new Object[] { purchaseConsumed, orderId });
        /*
         * Save purchase state to the Shared Preferences
         */
        SharedPreferences.Editor spe = mActivity.getPreferences(Context.MODE_PRIVATE).edit();
        spe.putBoolean("purchaseConsumed", purchaseConsumed);
        spe.putString("orderId", orderId);
        Log.debug(this.getClass(),"Saved data: purchaseConsumed : " + purchaseConsumed);
        spe.commit();
    }

    private void saveContestant(ContestantJson info) {
        Meldelio.evaluateEvent(this, "saveContestant", new Object[] { info });
        if ( info != null ) {
            GameUtils.saveIntPref("purchaseForContestantId", info.id);
            GameUtils.saveStringPref("purchaseForContestantName", info.name);
        } else {
            GameUtils.saveIntPref("purchaseForContestantId", -1);
            GameUtils.saveStringPref("purchaseForContestantName", "");
        }

    }

    private int loadSavedContestantId() {
        Meldelio.evaluateEvent(this, "loadSavedContestantId", null);
        return GameUtils.getIntPref("purchaseForContestantId", -1);
    }

    private String loadSavedContestantName() {
        Meldelio.evaluateEvent(this, "loadSavedContestantName", null);
        return GameUtils.getStringPref("purchaseForContestantName", "");
    }

    public boolean handleActivityResult(int request_code, int result_code, Intent data) {
        Meldelio.evaluateEvent(this, "handleActivityResult", new Object[] { request_code, result_code, data });
        if ( mHelper != null ) {
            try {
                if ( !mHelper.handleActivityResult(request_code, result_code, data) ) {
                    return false;
                }
                Log.debug(this.getClass(),"onActivityResult handled by IABHelper.");
            }
            catch (IabHelper.MyIllegalStateException e) {
                Log.error(this.getClass(), "Error handleActivityResult. msg = "+e.getMessage());
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    // get the console set values for their correponding categories and
    // additional fallback supports
    public String getOptionOneTitle() {
        Meldelio.evaluateEvent(this, "getOptionOneTitle", null);
        return optionOneTitle;
    }

    public String getOptionTwoTitle() {
        Meldelio.evaluateEvent(this, "getOptionTwoTitle", null);
        return optionTwoTitle;
    }

    public String getOptionThreeTitle() {
        Meldelio.evaluateEvent(this, "getOptionThreeTitle", null);
        return optionThreeTitle;
    }

    public String getOptionFourTitle() {
        Meldelio.evaluateEvent(this, "getOptionFourTitle", null);
        return optionFourTitle;
    }

    public String getOptionOnePrice() {
        Meldelio.evaluateEvent(this, "getOptionOnePrice", null);
        return optionOnePrice;
    }

    public String getOptionTwoPrice() {
        Meldelio.evaluateEvent(this, "getOptionTwoPrice", null);
        return optionTwoPrice;
    }

    public String getOptionThreePrice() {
        Meldelio.evaluateEvent(this, "getOptionThreePrice", null);
        return optionThreePrice;
    }

    public String getOptionFourPrice() {
        Meldelio.evaluateEvent(this, "getOptionFourPrice", null);
        return optionFourPrice;
    }

    public void launchPurchase(Option option, int request_code, ContestantJson info) {
        Meldelio.evaluateEvent(this, "launchPurchase", new Object[] { option, request_code, info });
        // check if an IAB is already in progress
        if ( !isPurchaseInProgress() ) {
            // correct option to launch
            String purchaseOption = null;
            switch ( option ) {
                case ONE:
                    purchaseOption = SKU_OPTION_ONE;
                    break;
                case TWO:
                    purchaseOption = SKU_OPTION_TWO;
                    break;
                case THREE:
                    purchaseOption = SKU_OPTION_THREE;
                    break;
                case FOUR:
                    purchaseOption = SKU_OPTION_FOUR;
                    break;
            }
            if ( purchaseOption != null ) {
                launchPurchase(purchaseOption, request_code, info);
            }
        }
    }

    // enums
    public enum Option {
        ONE, TWO, THREE, FOUR
    }

    public enum VotePurchaseProgress {
        STARTED, FAILED, COMPLETED
    }

    // IAB purchase could be in progress, or not, to disable purhcase button
    public interface VotePurchaseEnabledListener {
        void handleVotePurchaseEnabled(boolean enabled);
    }

    private boolean votePurchaseEnabled = false;

    private void setVotePurchaseEnabled(boolean enabled) {
        Meldelio.evaluateEvent(this, "setVotePurchaseEnabled", new Object[] { enabled });
        votePurchaseEnabled = enabled;
        if ( enabled ) {
            purchaseInProgress = false;
        }
        notifyListenerVotePurchaseEnabled();
    }

    public boolean isVotePurchaseEnabled() {
        Meldelio.evaluateEvent(this, "isVotePurchaseEnabled", null);
        return votePurchaseEnabled;
    }

    private VotePurchaseEnabledListener mVotePurchaseEnabledListener;

    public void setVotePurchaseEnabledListener(VotePurchaseEnabledListener listener) {
        Meldelio.evaluateEvent(this, "setVotePurchaseEnabledListener", new Object[] { listener });
        mVotePurchaseEnabledListener = listener;
    }

    private void notifyListenerVotePurchaseEnabled() {
        Meldelio.evaluateEvent(this, "notifyListenerVotePurchaseEnabled", null);
        if ( mVotePurchaseEnabledListener != null ) {
            mVotePurchaseEnabledListener.handleVotePurchaseEnabled(votePurchaseEnabled);
        }
    }

    // listener to know current state for voting purchase
    // handle UIs like the dialog
    public interface VotePurchaseProgressListener {
        void handleVotePurchaseProgressChanged(VotePurchaseProgress progress, String contestant_name, int num_votes);
    }

    private VotePurchaseProgressListener mVotePurchaseProgressListener;

    public void setVotePurchaseProgressListener(VotePurchaseProgressListener listener) {
        Meldelio.evaluateEvent(this, "setVotePurchaseProgressListener", new Object[] { listener });
        mVotePurchaseProgressListener = listener;
    }

    private void setVotePurchaseProgressState(VotePurchaseProgress progress, String contestant_name, int num_votes) {
        Meldelio.evaluateEvent(this, "setVotePurchaseProgressState", new Object[] { progress, contestant_name, num_votes });
        if ( mVotePurchaseProgressListener != null ) {
            mVotePurchaseProgressListener.handleVotePurchaseProgressChanged(progress, contestant_name, num_votes);
        }
    }

    private void manuallyDeleteTestPurchase() {
        Meldelio.evaluateEvent(this, "manuallyDeleteTestPurchase", null);
        try {
            Purchase purchase = new Purchase(
                    "inapp",
                    "{\"packageName\":\"com.drarivex.talent.croatia\",\"orderId\":\"transactionId.android.test.purchased\",\"productId\":\"android.test.purchased\",\"developerPayload\":\"GB\",\"purchaseTime\":0,\"purchaseState\":0,\"purchaseToken\":\"inapp:com.drarivex.talent.croatia:android.test.purchased\"}",
                    "");
            try {
                mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                        Meldelio.evaluateEvent(this, "onConsumeFinished", new Object[] { purchase, result });
                    }
                });
            }
            catch (IabHelper.MyIllegalStateException e) {
                e.printStackTrace();
            }
        }
        catch (JSONException e1) {
            e1.printStackTrace();
        }

    }
}
