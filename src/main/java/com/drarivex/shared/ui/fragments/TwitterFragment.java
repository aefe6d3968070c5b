/*
 * Drives Twitter sign-in, sign-out, tweet polling and tweet composing for its host activity
 * through the shared TweetStore singleton and its account, keeping no Twitter state of its own
 * beyond an optional listener. Sign-in runs as a chain. launchLogin checks connectivity and
 * fetches an OAuth request token on a background task. It then opens TwitterLoginActivity with the
 * token's authentication URL, and onActivityResult passes the returned verifier to an access-token
 * task. When that task succeeds, the token is stored, the store is restarted and the listener is
 * notified. Background callbacks hop back to the UI thread and recheck that an activity is
 * attached before touching dialogs.
 */
package com.drarivex.shared.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldelio.Meldelio;
import com.meldelio.model.activity.MeldelioActivityHandler;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.social.twitter.TweetStore;
import com.drarivex.shared.engine.social.twitter.tasks.TwitterAccessTokenTask;
import com.drarivex.shared.engine.social.twitter.tasks.TwitterRequestTokenTask;
import com.drarivex.shared.ui.activities.TwitterLoginActivity;

import twitter4j.Twitter;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterFragment extends Fragment
{
   /**
    * Fragment manager tag for the status-update dialog shown by comment().
    */
   private static final String TWITTER_COMPOSE = "comment";
   public static final String FRAG_TAG = "TwitterFragment";
   /**
    * Tag that isLoggingIn looks up; a visible fragment carrying it blocks launchLogin from
    * starting another login.
    */
   public static final String FRAG_LOGIN_TAG = "twitter_login";
   /**
    * Tag for the error dialogs shown when the request-token step fails.
    */
   public static final String TAG_TWITTER_ERROR = "TWITTER_ERROR";
   private static final String PROGRESS_LOGIN_TAG = "PROGRESS_LOGIN";
   /**
    * Tag for the no-network dialog; launchLogin removes any earlier fragment with this tag before
    * showing a new one.
    */
   private static final String NO_CONNECTION_DIALOG_TAG = "dialog";

   /**
    * Told only after an access token has been stored; while null, sign-in completes silently.
    */
   private TwitterFragmentListener mListener = null;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      MeldelioActivityHandler.onLifecycleMethod(this, "onCreate", new Object[]{savedInstanceState});
      super.onCreate(savedInstanceState);
      // Retaining the instance keeps this fragment, its listener and the anonymous task callbacks
      // that reference it alive across activity recreation; the callbacks therefore call
      // getActivity() afresh rather than holding an old activity.
      setRetainInstance(true);
      Meldelio.processView(this, "onCreate");
   }

   /**
    * Callback for the host, fired once the OAuth flow has produced and stored an access token.
    */
   public interface TwitterFragmentListener
   {
      public void twitterFragmentSignedIn();
   }

   public void setListener(TwitterFragmentListener listener)
   {
      Meldelio.evaluateEvent(this, "setListener", new Object[]{listener});
      mListener = listener;
   }

   /**
    * Starts the shared TweetStore; disablePolling and onDestroy both stop it again.
    */
   public void enablePolling()
   {
      Meldelio.evaluateEvent(this, "enablePolling", null);
      TweetStore.getInstance().start();
   }

   public void disablePolling()
   {
      Meldelio.evaluateEvent(this, "disablePolling", null);
      TweetStore.getInstance().stop();
   }

   @Override
   public void onDestroy()
   {
      MeldelioActivityHandler.onLifecycleMethod(this, "onDestroy", null);
      super.onDestroy();
      // Because the instance is retained, this runs when the host is really finishing, not on a
      // configuration change, so polling survives rotation.
      TweetStore.getInstance().stop();
   }

   /**
    * First OAuth step, skipped entirely while a login fragment is visible. Without network it only
    * shows an error dialog. Otherwise it recreates the Twitter client, shows a progress dialog and
    * requests a token on a parallel task. That task's callbacks either open the login screen or
    * report the error.
    */
   private void launchLogin()
   {
      Meldelio.evaluateEvent(this, "launchLogin", null);
      if (!isLoggingIn())
      {
         // If no internet connection show no connection dialog.
         if ((false == Utils.hasInternet()) && (getActivity() != null) && (getActivity().getSupportFragmentManager() != null))
         {
            // This transaction only clears an earlier no-connection dialog; committing with state
            // loss lets it run even after the activity has saved its state.
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(NO_CONNECTION_DIALOG_TAG);
            if (prev != null)
            {
               ft.remove(prev);
            }
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();

            if ((getActivity() != null) && (getActivity().getSupportFragmentManager() != null))
            {
               ErrorDialogFragment.show(
                     getActivity().getSupportFragmentManager(),
                     Config.getString("reachability_alert__no_network_title"),
                     Config.getString("reachability_alert__no_network"),
                     NO_CONNECTION_DIALOG_TAG);
            }
         }
         else
         {
            // The client is recreated before the token request so that getTwitter() below hands
            // the task this new instance.
            TweetStore.getInstance().getAccount().createTwitterInstance(true);

            // Held in a final local so both task callbacks can dismiss this same dialog.
            final ProgressDialogFragment pdf = ProgressDialogFragment.show(getActivity().getSupportFragmentManager(), null, Config.getString("general__logging_in"), PROGRESS_LOGIN_TAG);

            // The callbacks post their UI work through runOnUiThread, so they do not depend on
            // which thread the task calls them on.
            new TwitterRequestTokenTask(TweetStore.getInstance().getAccount().getTwitter(), new TwitterRequestTokenTask.OnReceivedRequestToken()
            {
               @Override
               public void onReceivedRequestToken(final RequestToken requestToken)
               {
                  Meldelio.evaluateEvent(this, "onReceivedRequestToken", new Object[]{requestToken});
                  // If no activity is attached, the token is dropped and no login screen opens.
                  if(getActivity() != null)
                  {
                     getActivity().runOnUiThread(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           Meldelio.evaluateEvent(this, "run", null);
                           // Check the state to prevent this delayed call from
                           // occurring when the activity is not valid anymore
                           if ((getActivity() != null) && (getActivity().getSupportFragmentManager() != null))
                           {
                              pdf.dismissAllowingStateLoss();

                              // The login screen loads this authentication URL; the verifier it
                              // obtains comes back through onActivityResult.
                              showTwitterLoginActivity(requestToken.getAuthenticationURL());
                           }
                        }
                     });
                  }

               }

               @Override
               public void onFailed(final String error, int code)
               {
                  Meldelio.evaluateEvent(this, "onFailed", new Object[]{error, new Integer(code)});
                  // The failure code reaches analytics before any UI check, so it is recorded even
                  // when no activity is attached.
                  AppAnalytics.getInstance().socialViewTwitterFailedToGetRequestToken(code);

                  if(getActivity() != null)
                  {
                     getActivity().runOnUiThread(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           Meldelio.evaluateEvent(this, "run", null);
                           // Check the state to prevent this delayed call from
                           // occurring when the activity is not valid anymore
                           if ((getActivity() != null) && (getActivity().getSupportFragmentManager() != null))
                           {
                              pdf.dismissAllowingStateLoss();

                              Log.error(TwitterFragment.class, "Get Twitter Request Token failed: " + error);
                              // A message supplied by the task is shown as is; a null message
                              // falls back to the configured generic login-failure text.
                              if (error != null)
                              {
                                 ErrorDialogFragment.show(getActivity().getSupportFragmentManager(), Config.getString("twitter__error_title"), error, TAG_TWITTER_ERROR);
                              }
                              else
                              {
                                 ErrorDialogFragment.show(getActivity().getSupportFragmentManager(), Config.getString("twitter__error_title"), Config.getString("general__social_network_login_failed"), TAG_TWITTER_ERROR);
                              }
                           }
                        }
                     });
                  }

                  // Fire off a refresh account task
                  new Thread(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        Meldelio.evaluateEvent(this, "run", null);
                        // The account refresh runs on its own thread after a failed request-token
                        // call, independent of whether any dialog was shown.
                        TweetStore.getInstance().getAccount().refresh();
                     }
                  }).start();
               }
            }).executeInParallel();
         }
      }
   }

   /**
    * Request code 0 must match the check in onActivityResult. The URL travels under the extra_url
    * key, which TwitterLoginFragment reads from the activity intent.
    */
   private void showTwitterLoginActivity(String url)
   {
      Meldelio.evaluateEvent(this, "showTwitterLoginActivity", new Object[]{url});
      Intent intent = new Intent(TwitterFragment.this.getActivity(), TwitterLoginActivity.class);
      intent.putExtra("extra_url", url);
      TwitterFragment.this.startActivityForResult(intent, 0);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      MeldelioActivityHandler.onLifecycleMethod(this, "onActivityResult",
            new Object[]{new Integer(requestCode), new Integer(resultCode), data});
      // Only request code 0, the login activity, is handled here; any other code is passed to the
      // superclass.
      if (requestCode == 0)
      {
         switch (resultCode)
         {
            // RESULT_OK carries the verifier under OAUTH_VERIFIER and starts the access-token
            // exchange. Any other result only goes to analytics, including the login screen
            // finishing without setting a result.
            case Activity.RESULT_OK:
            {
               AppAnalytics.getInstance().socialViewTwitterDidLogin();
               String oauth_verifier = (String) data.getExtras().get(TwitterLoginFragment.OAUTH_VERIFIER);
               onReceivedOAuthVerifier(oauth_verifier);
               break;
            }
            default:
            {
               AppAnalytics.getInstance().socialViewTwitterDidNotLogin();
            }
         }
      }
      else
      {
         super.onActivityResult(requestCode, resultCode, data);
      }
   }

   /**
    * True only when an activity is attached and a fragment tagged FRAG_LOGIN_TAG exists and is
    * visible; with no activity it returns false.
    */
   boolean isLoggingIn()
   {
      boolean result = false;
      Meldelio.evaluateEvent(this, "isLoggingIn", null);
      if ((getActivity() != null) && (getActivity().getSupportFragmentManager() != null))
      {
         Fragment loginFrag = getActivity().getSupportFragmentManager().findFragmentByTag(FRAG_LOGIN_TAG);
         result = (loginFrag != null) && loginFrag.isVisible();
      }
      return result;
   }

   /**
    * Second OAuth step: trades the verifier for an access token, using the Twitter instance held
    * by the shared account, the one that issued the request token. A failure is only logged and
    * counted in analytics, and no dialog is shown.
    */
   private void onReceivedOAuthVerifier(String oauthVerifier)
   {
      Meldelio.evaluateEvent(this, "onReceivedOAuthVerifier", new Object[]{oauthVerifier});
      TwitterAccessTokenTask accessTokenTask = new TwitterAccessTokenTask(this.getTwitter(),
                                                                          oauthVerifier,
                                                                          new TwitterAccessTokenTask.OnReceivedAccessToken()
                                                                          {
                                                                             @Override
                                                                             public void onReceivedAccessToken(AccessToken accessToken)
                                                                             {
                                                                                Meldelio.evaluateEvent(this, "onReceivedAccessToken", new Object[]{accessToken});
                                                                                TwitterFragment.this
                                                                                      .onReceivedAccessToken(accessToken);
                                                                             }

                                                                             @Override
                                                                             public void onFailed(final int errorCode)
                                                                             {
                                                                                Meldelio.evaluateEvent(this, "onFailed", new Object[]{new Integer(errorCode)});
                                                                                Log
                                                                                   .debug(TwitterFragment.class, "GetTwitterAccessTokenTask Failed");

                                                                                AppAnalytics.getInstance().socialViewTwitterDidNotLogin(errorCode);
                                                                             }
                                                                          });

      accessTokenTask.execute(null, null, null);
   }

   /**
    * Stores the token and restarts the store before notifying the listener, so the listener finds
    * the account already signed in.
    */
   private void onReceivedAccessToken(AccessToken accessToken)
   {
      Meldelio.evaluateEvent(this, "onReceivedAccessToken", new Object[]{accessToken});
      signIn(getActivity(), accessToken);

      if(mListener != null)
      {
         mListener.twitterFragmentSignedIn();
      }
   }

   public boolean isSignedIn()
   {
      Meldelio.evaluateEvent(this, "isSignedIn", null);
      return TweetStore.getInstance().getAccount().isSignedIn();
   }

   /**
    * Signs the shared account out, resets the store, then refreshes the account, all on the
    * calling thread.
    */
   public void signOut()
   {
      Meldelio.evaluateEvent(this, "signOut", null);
      TweetStore.getInstance().getAccount().signOut();
      TweetStore.getInstance().reset();
      TweetStore.getInstance().getAccount().refresh();
   }

   public Twitter getTwitter()
   {
      Meldelio.evaluateEvent(this, "getTwitter", null);
      return TweetStore.getInstance().getAccount().getTwitter();
   }

   /**
    * Public entry to the login flow; it does nothing while a login fragment is visible.
    */
   public void signIn()
   {
      Meldelio.evaluateEvent(this, "signIn", null);
      launchLogin();
   }

   /**
    * Saves the access token on the shared account, then restarts the store so it runs again for
    * the signed-in account.
    */
   private void signIn(Context context, AccessToken accessToken)
   {
      Meldelio.evaluateEvent(this, "signIn", new Object[]{context, accessToken});
      TweetStore.getInstance().getAccount().signIn(accessToken);
      TweetStore.getInstance().restart();
   }

   /**
    * A signed-in user gets a status-update dialog seeded with the configured hashtag, with -1L
    * passed through unchanged. Otherwise the login flow starts instead, and no dialog opens after
    * it completes.
    */
   public void comment()
   {
      Meldelio.evaluateEvent(this, "comment", null);
      if (TweetStore.getInstance().getAccount().isSignedIn())
      {
         AppAnalytics.getInstance().socialViewTweetFromSocialView();
         StatusUpdateDialogFragment frag = StatusUpdateDialogFragment.newInstance(Config.getString("twitter__hashtag"), -1L);
         if((getActivity() != null) && (getActivity().getSupportFragmentManager() != null))
         {
            frag.show(getActivity().getSupportFragmentManager(), TWITTER_COMPOSE);
         }
      }
      else
      {
         launchLogin();
      }
   }

   /**
    * This and the lifecycle overrides below report each callback through MeldelioActivityHandler
    * and then delegate to the superclass.
    */
   @Override
   public void onActivityCreated(Bundle bundle)
   {
      MeldelioActivityHandler.onLifecycleMethod(this, "onActivityCreated", new Object[]{bundle});
      super.onActivityCreated(bundle);
   }

   @Override
   public void onAttach(Activity activity)
   {
      MeldelioActivityHandler.onLifecycleMethod(this, "onAttach", new Object[]{activity});
      super.onAttach(activity);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle)
   {
      MeldelioActivityHandler.onLifecycleMethod(this, "onCreateView", new Object[]{inflater, group, bundle});
      return super.onCreateView(inflater, group, bundle);
   }

   @Override
   public void onDestroyView()
   {
      MeldelioActivityHandler.onLifecycleMethod(this, "onDestroyView", null);
      super.onDestroyView();
   }

   @Override
   public void onDetach()
   {
      MeldelioActivityHandler.onLifecycleMethod(this, "onDetach", null);
      super.onDetach();
   }

   @Override
   public void onPause()
   {
      MeldelioActivityHandler.onLifecycleMethod(this, "onPause", null);
      super.onPause();
      Meldelio.processView(this, "onPause");
   }

   @Override
   public void onResume()
   {
      MeldelioActivityHandler.onLifecycleMethod(this, "onResume", null);
      super.onResume();
      Meldelio.processView(this, "onResume");
   }

   @Override
   public void onStart()
   {
      MeldelioActivityHandler.onLifecycleMethod(this, "onStart", null);
      super.onStart();
      Meldelio.processView(this, "onStart");
   }

   @Override
   public void onStop()
   {
      MeldelioActivityHandler.onLifecycleMethod(this, "onStop", null);
      super.onStop();
   }

   @Override
   public void onViewStateRestored(Bundle bundle)
   {
      MeldelioActivityHandler.onLifecycleMethod(this, "onViewStateRestored", new Object[]{bundle});
      super.onViewStateRestored(bundle);
      Meldelio.processView(this, "onViewStateRestored");
   }
}
