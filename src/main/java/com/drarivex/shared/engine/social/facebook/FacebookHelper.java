/*
 * A Fragment that ties the Facebook SDK session to its host activity. It logs the user in for read
 * permissions, stores the user's profile in preferences, and publishes a link share. Every
 * lifecycle callback is forwarded to a UiLifecycleHelper, and every session state change goes
 * through onSessionStateChange. That method refreshes the profile and runs a queued publish once
 * an updated token arrives. The queue is mPendingAction plus mPendingParam, which survive
 * recreation through the instance-state bundle. validateFacebookTokens opens a session on the UI
 * handler and reports the outcome to an AuthTaskListener.
 */
package com.drarivex.shared.engine.social.facebook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;

public class FacebookHelper extends Fragment {
	/**
	 * Set on the login OpenRequest so the login activity's result comes back through
	 * onActivityResult and can be told apart.
	 */
	public static final int FACEBOOK_REQUEST_CODE = 8602;
	/**
	 * Written in onSaveInstanceState and read back in onCreate, so a queued action survives
	 * recreation of the fragment.
	 */
	private final String PENDING_ACTION_BUNDLE_KEY = "com.drarivex.xfactor:mPendingAction";
	private final String PENDING_PARAM_BUNDLE_KEY = "com.drarivex.xfactor:mPendingParam";

	/**
	 * Computed in onCreate. When true, postStatusUpdate uses the native share dialog; otherwise it
	 * falls back to the web feed dialog, but only if publish permission is held.
	 */
	private boolean mCanPresentShareDialog;
	/**
	 * Preference key for a token saved elsewhere. onCreate clears the key before using the token,
	 * so a stored token opens at most one session.
	 */
	private static final String ACCESS_TOKEN = "facebook_access_token";

	/**
	 * Bound to the thread that constructs the fragment; validateFacebookTokens posts its login
	 * work here.
	 */
	private final Handler mRunOnUi = new Handler();
	/**
	 * Taken at construction so it exists before the fragment is attached; used to build sessions
	 * and show toasts.
	 */
	private final Context mContext;

	public enum PendingAction {
		NONE, POST_STATUS_UPDATE, GET_USER_DETAILS
	}

	/**
	 * NONE means no action is queued. Any other value is run or dropped by onSessionStateChange
	 * and handlePendingAction.
	 */
	private PendingAction mPendingAction = PendingAction.NONE;
	private UiLifecycleHelper mFacebookUiHelper;

	private static final String PUBLISH_PERMISSION = "publish_actions";
	/**
	 * Stops a second performPublish from issuing another permission request while one is in
	 * flight; every session state change clears it.
	 */
	private boolean mPublishPermissionPending = false;
	private RequestTaskListener mListener;

	public interface AuthTaskListener {
		void facebookAuthSuccess(String accessToken);

		void facebookAuthFailed(String failureString);

		void facebookCancelled(String message);
	}

	public interface RequestTaskListener {
		void requestSuccess(JSONObject result);

		void requestFailAuthorisedInvalid(String reason);
	}

	/**
	 * Sends every SDK session update, whether from UiLifecycleHelper or from session.open, into
	 * onSessionStateChange.
	 */
	private final Session.StatusCallback statusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	/**
	 * Receives native share dialog results through onActivityResult; it only logs the outcome.
	 */
	private final FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
		@Override
		public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
			Log.debug(getClass(), String.format("Error: %s", error.toString()));
		}

		@Override
		public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
			Log.debug(getClass(), "Success!");
		}
	};

	/**
	 * The framework recreates fragments through this public no-argument constructor, so any setup
	 * must not depend on arguments.
	 */
	public FacebookHelper() {
		mContext = AppContextProvider.getContext();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created in onCreate because it needs the activity; onPause, onResume,
		// onSaveInstanceState, onDestroy and onActivityResult all forward to it.
		mFacebookUiHelper = new UiLifecycleHelper(getActivity(), statusCallback);
		mFacebookUiHelper.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			final String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
			// valueOf throws on an unknown name. onSaveInstanceState writes mPendingAction.name(),
			// so a bundle this fragment saved restores cleanly.
			mPendingAction = PendingAction.valueOf(name);
			mPendingParam = savedInstanceState.getBundle(PENDING_PARAM_BUNDLE_KEY);
		}

		mCanPresentShareDialog = FacebookDialog.canPresentShareDialog(mContext, FacebookDialog.ShareDialogFeature.SHARE_DIALOG);

		String access_token = GameUtils.getStringPref(ACCESS_TOKEN, null);
		// Runs only when the SDK has no active session. A saved token is wrapped with the
		// configured permissions and opened directly; otherwise the SDK tries to reopen from its
		// own token cache.
		Session session = Session.getActiveSession();
		if (session == null) {
			session = new Session(mContext);
			if (access_token != null) {
				GameUtils.saveStringPref(ACCESS_TOKEN, null);
				final String[] perms = Config.getStringArray("facebook-permissions");
				AccessToken at = AccessToken.createFromExistingAccessToken(access_token, null, null, null, Arrays.asList(perms));
				session.open(at, statusCallback);
				Session.setActiveSession(session);
			}
			else {				
				Session.openActiveSessionFromCache(mContext);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		mFacebookUiHelper.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		final Session session = Session.getActiveSession();
		// Replays the current state of an opened or closed session so changes made while paused,
		// such as a finished login, are handled. A session that is still opening is left to its
		// callback.
		if (session != null && (session.isOpened() || session.isClosed())) {
			onSessionStateChange(session, session.getState(), null);
		}

		mFacebookUiHelper.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		mFacebookUiHelper.onSaveInstanceState(outState);

		outState.putString(PENDING_ACTION_BUNDLE_KEY, mPendingAction.name());
		outState.putBundle(PENDING_PARAM_BUNDLE_KEY, mPendingParam);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mFacebookUiHelper.onDestroy();
	}

	/**
	 * Closes the session, erases the cached token, and blanks the stored email, name and picture
	 * URL.
	 */
	public void logOut() {
		Session session = Session.getActiveSession();

		if (session != null) {
			session.closeAndClearTokenInformation();
		}

		resetFacebookUser();
	}

	public String getAccessToken() {
		Session session = Session.getActiveSession();

		if (session != null)
			return session.getAccessToken();

		return null;
	}

	/**
	 * Calls back at once with the token if the session is already open; otherwise it starts a
	 * login that reports later.
	 */
	public void getOrRetrieveAccessToken(final AuthTaskListener listener) {
		final Session session = Session.getActiveSession();
		if (session != null && session.isOpened())
			listener.facebookAuthSuccess(getAccessToken());
		else
			validateFacebookTokens(listener);
	}

	/**
	 * If the session is not open, this logs in first and calls itself again on success. With no
	 * active session nothing runs and the listener is never called.
	 */
	public void getUserInfo(final RequestTaskListener listener) {
		Session session = Session.getActiveSession();
		// The listener is also kept in a field, but each request reports to the listener it was
		// started with.
		mListener = listener;
		if (session != null) {
			if (!session.isOpened()) {
				validateFacebookTokens(new AuthTaskListener() {
					@Override
					public void facebookAuthSuccess(String accessToken) {
						getUserInfo(listener);
					}

					@Override
					public void facebookAuthFailed(String failureString) {
						if (listener != null)
							listener.requestFailAuthorisedInvalid(failureString);
					}

					@Override
					public void facebookCancelled(String message) {
						if (listener != null)
							listener.requestFailAuthorisedInvalid(message);
					}
				});
				return;
			}
			Request meRequest = Request.newMeRequest(session, new Request.GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser user, Response response) {
					FacebookRequestError error = response.getError();
					if (error != null) {
						Log.error(getClass(), error.toString());
						handleError(error, true);
						if (listener != null)
							listener.requestFailAuthorisedInvalid(error.getErrorType());
					} else {
						setCurrentFacebookUser(user);

						if (listener != null)
							listener.requestSuccess(null);
					}
				}
			});

			Bundle parameters = new Bundle();
			// Limits the response to these fields; setCurrentFacebookUser reads email from the raw
			// map.
			parameters.putString("fields", "id,email,first_name,last_name");
			meRequest.setParameters(parameters);
			meRequest.executeAsync();
		}
	}

	void handleError(FacebookRequestError error, boolean canRetry) {

	}

	/**
	 * Stores the email (null if the field was not returned), the name, and a picture URL built
	 * from the user id into GameUtils preferences.
	 */
	void setCurrentFacebookUser(GraphUser user) {
		Map<String, Object> userMap = user.asMap();
		final String email = (String) userMap.get("email");
		GameUtils.setFacebookEmail(email);
		GameUtils.setFacebookName(user.getName());
		GameUtils.setFacebookPictureUrl(String.format("https://graph.facebook.com/%s/picture", user.getId()));
	}

	void resetFacebookUser() {
		GameUtils.setFacebookEmail("");
		GameUtils.setFacebookName("");
		GameUtils.setFacebookPictureUrl("");
	}

	/**
	 * A missing or closed session is replaced by a fresh active one, because a closed session
	 * cannot be reopened. If the session is already open, nothing happens and the listener is
	 * never called.
	 */
	void validateFacebookTokens(final AuthTaskListener listener) {
		Session session = Session.getActiveSession();
		if (session == null || session.isClosed()) {
			session = new Session(mContext);
			Session.setActiveSession(session);
		}

		if (!session.isOpened()) {
			// Runs later on the handler. If the fragment has been detached by then, it returns
			// quietly and the listener never hears back.
			mRunOnUi.post(new Runnable() {
				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					if (getActivity() == null)
						return;

					final Session.OpenRequest openRequest = new Session.OpenRequest(getActivity());
					openRequest.setRequestCode(FACEBOOK_REQUEST_CODE);

					// Reads the active session again because it may have changed between posting
					// and running.
					final Session session = Session.getActiveSession();
					if (session != null && !session.isClosed()) {
						final String[] perms = Config.getStringArray("facebook-permissions");
						openRequest.setPermissions(Arrays.asList(perms));
						session.openForRead(openRequest);
						// Registered after openForRead. On success (OPENED or
						// OPENED_TOKEN_UPDATED) it removes itself so the listener is told only
						// once.
						session.addCallback(new Session.StatusCallback() {
							@Override
							public void call(Session session, SessionState state, Exception exception) {

								if (listener != null) {
									// On failure the callback removes itself, so the listener
									// hears once. Exceptions other than cancel are reported as
									// auth failures, and analytics is logged.
									if (exception != null || state == SessionState.CLOSED_LOGIN_FAILED) {
										if (exception != null) {
											if (exception instanceof FacebookOperationCanceledException)
												listener.facebookCancelled(exception.getLocalizedMessage());
											else
												listener.facebookAuthFailed(exception.getLocalizedMessage());
										} else {
											listener.facebookAuthFailed("Login failed");
										}

										AppAnalytics.getInstance().facebookRequestFailed();

										session.removeCallback(this);
										return;
									}

									if (state == SessionState.OPENED_TOKEN_UPDATED || state == SessionState.OPENED) {
										listener.facebookAuthSuccess(session.getAccessToken());
										session.removeCallback(this);
									}
								}
							}
						});
					}
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Passes the login result and the native share dialog result to the SDK, which updates the
		// session and calls dialogCallback.
		mFacebookUiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
	}

	/**
	 * Reached from every status callback and from onResume. A cancel or authorization exception
	 * discards a queued action. OPENED_TOKEN_UPDATED, which follows a granted permission request,
	 * runs the queued action.
	 */
	void onSessionStateChange(Session session, SessionState state, Exception exception) {
		mPublishPermissionPending = false;
		if (session != null && session.isOpened())
			getUserInfo(null);

		if (mPendingAction != PendingAction.NONE &&
				(exception instanceof FacebookOperationCanceledException ||
				exception instanceof FacebookAuthorizationException)) {
			mPendingAction = PendingAction.NONE;
		} else if (state == SessionState.OPENED_TOKEN_UPDATED) {
			if (mPendingAction != PendingAction.NONE) {
				handlePendingAction();
			}
		}
	}

	/**
	 * True only when the active session's granted permissions include publish_actions.
	 */
	private boolean hasPublishPermission() {
		final Session session = Session.getActiveSession();
		return session != null && session.getPermissions().contains(PUBLISH_PERMISSION);
	}

	private Bundle mPendingParam;

	/**
	 * Queues a POST_STATUS_UPDATE. For example, "Great show L", where L is the configured default
	 * link, becomes name "Great show" with link L. Without an active session the param is stored
	 * but nothing is queued.
	 */
	public void performPublish(String what) {
		final PendingAction action = PendingAction.POST_STATUS_UPDATE;
		final String whatClean = what.replace(" " + Config.getString("share-default-link"), "");

		mPendingParam = new Bundle();
		mPendingParam.putString("name", whatClean);
		mPendingParam.putString("link", Config.getString("share-default-link"));

		final Session session = Session.getActiveSession();
		if (session != null) {

			// Set before branching so the immediate path, the permission callback and the
			// post-login path all find the action.
			mPendingAction = action;
			if (hasPublishPermission()) {
				// We can do the action right away.
				handlePendingAction();
				return;

			} else if (session.isOpened()) {
				if (!mPublishPermissionPending) {
					// We need to get new permissions, then complete the action when we get called back.
					session.requestNewPublishPermissions(new Session.NewPermissionsRequest(getActivity(), PUBLISH_PERMISSION));
					mPublishPermissionPending = true;
				}
			} else {
				// The pending action stays set; once login completes, publish permission is
				// requested and the action runs when OPENED_TOKEN_UPDATED arrives.
				validateFacebookTokens(new AuthTaskListener() {
					@Override
					public void facebookAuthSuccess(String accessToken) {
						if (hasPublishPermission()) {
							handlePendingAction();
						} else {
							Session.getActiveSession().requestNewPublishPermissions(new Session.NewPermissionsRequest(getActivity(), PUBLISH_PERMISSION));
							mPublishPermissionPending = true;
						}
					}

					@Override
					public void facebookAuthFailed(String failureString) {
					}

					@Override
					public void facebookCancelled(String message) {
					}
				});
			}
		}
	}

	/**
	 * For an opened or closed session it shows the web feed dialog with mPendingParam. For a
	 * session in any other state it opens the session for basic_info, with statusCallback handling
	 * the result.
	 */
	@SuppressWarnings("deprecation")
	private void publishFeedDialog() {
		Session session = Session.getActiveSession();

		if (session.isOpened() || session.isClosed()) {
			final WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(getActivity(),
					session, mPendingParam)).setOnCompleteListener(new WebDialog.OnCompleteListener() {
				@Override
				public void onComplete(Bundle values, FacebookException error) {
					// A post_id means the post was made; an error other than a user cancel shows
					// the failure toast.
					if (error == null) {
						final String postId = values.getString("post_id");
						if (postId != null && mContext != null)
							Toast.makeText(mContext, Config.getString("facebook__shared"), Toast.LENGTH_SHORT).show();
					} else if (!(error instanceof FacebookOperationCanceledException) &&
							mContext.getApplicationContext() != null) {
						Toast.makeText(mContext.getApplicationContext(), Config.getString("facebook__couldnt_share"), Toast.LENGTH_SHORT).show();
					}
				}
			}).build();
			feedDialog.show();
		} else {
			final Session.OpenRequest openRequest = new Session.OpenRequest(getActivity()).
					setPermissions(Arrays.asList(new String[] { "basic_info" })).setCallback(statusCallback);
			session.openForRead(openRequest);
		}
	}

	/**
	 * Reads name and link from mPendingParam, so performPublish must have filled it.
	 */
	private FacebookDialog.ShareDialogBuilder createShareDialogBuilder() {
		return new FacebookDialog.ShareDialogBuilder(getActivity()).
				setName(mPendingParam.getString("name")).
				setLink(mPendingParam.getString("link"));
	}

	/**
	 * If neither the native dialog nor publish permission is available, nothing is shown.
	 */
	private void postStatusUpdate() {
		if (mCanPresentShareDialog) {
			final FacebookDialog shareDialog = createShareDialogBuilder().build();
			mFacebookUiHelper.trackPendingDialogCall(shareDialog.present());
		} else if (hasPublishPermission()) {
			publishFeedDialog();
		}
	}

	private void handlePendingAction() {
		// The action is cleared before dispatch so a state change fired during posting cannot run
		// it twice. An action with no handler just drops its param.
		final PendingAction previouslyPendingAction = mPendingAction;
		mPendingAction = PendingAction.NONE;

		switch (previouslyPendingAction) {
		case POST_STATUS_UPDATE:
			postStatusUpdate();
			break;
		default:
			mPendingParam = null;
			break;
		}
	}
}
