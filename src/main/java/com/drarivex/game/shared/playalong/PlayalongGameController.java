/*
 * Singleton that maps playalong states to GameController objects, built by reflection from class
 * names in the configuration. setupBaseControllers reads the "base-states" list once and keeps one
 * controller per BaseState slot, which findBaseController later returns. findPlayalongForState
 * instead reads "playalong-states" or "midweek-states" on every call and builds a fresh controller
 * for the first matching entry. getOverrideForMidweekState searches the same midweek list for a
 * replacement state name. Adsync URL checks and POST data are passed on to a pluggable
 * AdsyncInterface handler and do nothing until setAdsyncInterface supplies one.
 */
package com.drarivex.game.shared.playalong;

import com.meldelio.Meldelio;
import com.drarivex.game.shared.playalong.listeners.CommonGameListener;
import com.drarivex.shared.engine.config.Config;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class PlayalongGameController {

	/**
	 * Keys for the four fixed controller slots filled by setupBaseControllers; the config names
	 * that feed them are "loading", "not_here", "no_connection" and "appnotavailable".
	 */
	public enum BaseState {
		LOADING,
		NOT_HERE,
		CONNECTION_PROBLEM,
		APP_NOT_AVAILABLE
	};
	
	/**
	 * Lazy holder: the JVM creates the instance when getInstance first touches this class, which
	 * also makes creation thread-safe without locking.
	 */
	private static class PlayalongGameControllerHolder {
		static PlayalongGameController sInstance = new PlayalongGameController();
	}
	
	private static PlayalongGameController sInstance = null;
	
	public static PlayalongGameController getInstance()
	{
		Meldelio.evaluateEvent(null, "com.drarivex.game.shared.playalong.PlayalongGameController", "getInstance", null);
		return PlayalongGameControllerHolder.sInstance;
	}
	

	/**
	 * Filled only by setupBaseControllers; each slot stays null if its state is missing from
	 * config or its class could not be built.
	 */
	private GameController mBaseControllerLoading = null;
	private GameController mBaseControllerNotHere = null;
	private GameController mBaseControllerConnectionProblem = null;
	private GameController mBaseControllerAppNotAvailable = null;
	
	private AdsyncInterface mAdsyncInterface = null;

	/**
	 * Reply channel handed to the adsync handler together with a response_uuid, so the handler can
	 * load a URL or report an error for that request.
	 */
	public interface AdsyncCallbackInterface {
		public void setWebViewUrl(String url);
		public void doErrorResponse(String response_uuid, String msg);
	};
	
	/**
	 * Pluggable handler set by setAdsyncInterface; the controller only forwards to it and supplies
	 * defaults when none is set.
	 */
	public interface AdsyncInterface {
		public boolean canHandleAdsyncUrlScheme(String url);
		public void handleAdsyncPostApiData(AdsyncCallbackInterface adsync,String response_uuid, String post_data);
	};

	// Instantiates the named controller class through its (CommonGameListener) constructor; null on failure.
	private GameController controllerForPackage(String package_name, CommonGameListener listener) {
		Meldelio.evaluateEvent(this, "controllerForPackage", new Object[]{package_name, listener});
		GameController controller = null;
		
		try {
			// The named class must be a GameController with a public constructor taking exactly
			// one CommonGameListener, because getConstructor finds only public constructors.
			Class<?> clazz = Class.forName(package_name);
			
			Constructor<?> constructor = clazz.getConstructor(CommonGameListener.class);
			controller = (GameController) constructor.newInstance(listener);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		return controller;
	}
	
	public void setAdsyncInterface(AdsyncInterface i) {
		Meldelio.evaluateEvent(this, "setAdsyncInterface", new Object[]{i});
		mAdsyncInterface = i;
	}
	
	public void setupBaseControllers(CommonGameListener listener)
	{
		Meldelio.evaluateEvent(this, "setupBaseControllers", new Object[]{listener});
		// Entries are read in config order, so a later entry naming the same state replaces the
		// controller built for an earlier one.
		Config.ConfigPlaylongState[] state = (Config.ConfigPlaylongState[]) Config.getConfigurationObjectArray("base-states", Config.ConfigPlaylongState.class);
		
		if (state == null) {
			return;
		}
		
		if (state.length == 0) {
			return;
		}
		
		for (Config.ConfigPlaylongState one_state: state) {
			
			if (one_state.states == null || one_state.states.length == 0) {
				continue;
			}
			
			// Only the first name in each entry picks the slot, ignoring case: states ["Loading",
			// "waiting"] fills the loading slot and the rest is ignored, while unknown names leave
			// every slot unchanged.
			if (one_state.states[0].equalsIgnoreCase("loading")) {
				mBaseControllerLoading = controllerForPackage(one_state.default_package, listener);
			}
			else if (one_state.states[0].equalsIgnoreCase("not_here")) {
				mBaseControllerNotHere = controllerForPackage(one_state.default_package, listener);
			}
			else if (one_state.states[0].equalsIgnoreCase("no_connection")) {
				mBaseControllerConnectionProblem = controllerForPackage(one_state.default_package, listener);
			}
			else if (one_state.states[0].equalsIgnoreCase("appnotavailable")) {
				mBaseControllerAppNotAvailable = controllerForPackage(one_state.default_package, listener);
			}
			
		} 

	};
	
	/**
	 * Returns the controller built during setupBaseControllers, so it returns null before that
	 * call or when the config entry was absent. A null base_state throws NullPointerException at
	 * the switch.
	 */
	public GameController findBaseController(BaseState base_state) {
		Meldelio.evaluateEvent(this, "findBaseController", new Object[]{base_state});
		
		GameController controller = null;
		
		switch(base_state) {
			case LOADING:
				controller = mBaseControllerLoading;
				break;
			case NOT_HERE:
				controller = mBaseControllerNotHere;
				break;
			case CONNECTION_PROBLEM:
				controller = mBaseControllerConnectionProblem;
				break;
			case APP_NOT_AVAILABLE:
				controller = mBaseControllerAppNotAvailable;
				break;
			default:
				controller = null;
				break;
		};
		
		return controller;
	};
	
	public GameController findPlayalongForState(String state, CommonGameListener listener) {
		Meldelio.evaluateEvent(this, "findPlayalongForState", new Object[]{state, listener});
		// Same as the three-argument form, using the regular (non-midweek) state list.
		return findPlayalongForState(state, listener, false);
	};

	/**
	 * Each call rereads config and builds a new controller, so callers never share an instance.
	 * Null means no entry matched or the class could not be built.
	 */
	public GameController findPlayalongForState(String state, CommonGameListener listener, boolean is_midweek) {
		Meldelio.evaluateEvent(this, "findPlayalongForState", new Object[]{state, listener, Boolean.valueOf(is_midweek)});
		
		if (is_midweek) {
			
			Config.ConfigMidweekPlaylongState[] midweek_state = (Config.ConfigMidweekPlaylongState[]) Config.getConfigurationObjectArray("midweek-states", Config.ConfigMidweekPlaylongState.class);
			
			if (midweek_state != null) {
				
				for (Config.ConfigMidweekPlaylongState one_state: midweek_state) {
	
					// The first entry whose poll_type equals state, ignoring case, wins; entries
					// with a null or empty poll_type never match.
					if (one_state.poll_type != null && !one_state.poll_type.isEmpty() && one_state.poll_type.equalsIgnoreCase(state)) {
						return controllerForPackage(one_state.default_package, listener);
					}
				}
				
			}
			
		}
		else {
			
			Config.ConfigPlaylongState[] states = (Config.ConfigPlaylongState[]) Config.getConfigurationObjectArray("playalong-states", Config.ConfigPlaylongState.class);
			
			if (states != null) {
				
				for (Config.ConfigPlaylongState one_state: states) {
					
					if (one_state.states == null || one_state.states.length == 0) {
						continue;
					}
					
					// Any name in an entry's states array can match, not only the first as in
					// setupBaseControllers; for example, state "VOTE" matches an entry listing
					// ["results", "vote"].
					for (String state_value: one_state.states) {
						
						if (state_value.equalsIgnoreCase(state)) {
							return controllerForPackage(one_state.default_package, listener);
						}
						
					}
					
				} 

			}
			
		}
		
		return null;
	};
	
	/**
	 * Returns override_state of the first midweek entry whose poll_type matches, ignoring case, or
	 * an empty string when the list is absent or nothing matches.
	 */
	public String getOverrideForMidweekState(String poll_type) {
		Meldelio.evaluateEvent(this, "getOverrideForMidweekState", new Object[]{poll_type});
		
		Config.ConfigMidweekPlaylongState[] midweek_state = (Config.ConfigMidweekPlaylongState[]) Config.getConfigurationObjectArray("midweek-states", Config.ConfigMidweekPlaylongState.class);
		
		if (midweek_state != null) {
			
			for (Config.ConfigMidweekPlaylongState one_state: midweek_state) {

				if (one_state.poll_type != null && !one_state.poll_type.isEmpty() && one_state.poll_type.equalsIgnoreCase(poll_type)) {
					return one_state.override_state;
				}
			}
			
		}
		
		return "";
	};
	
	/**
	 * Without a handler, every URL is refused.
	 */
	public boolean canHandleAdsyncUrlScheme(String url) {
		Meldelio.evaluateEvent(this, "canHandleAdsyncUrlScheme", new Object[]{url});
		if (mAdsyncInterface != null) {
			return mAdsyncInterface.canHandleAdsyncUrlScheme(url);
		}
		else {
			return false;
		}
	};
	
	/**
	 * Always returns null, because any reply goes through the adsync callback instead; without a
	 * handler the data is dropped and no reply is sent.
	 */
	public String handleAdsyncPostApiData(AdsyncCallbackInterface adsync, String response_uuid, String post_data) {
		Meldelio.evaluateEvent(this, "handleAdsyncPostApiData", new Object[]{adsync, response_uuid, post_data});
		if (mAdsyncInterface != null) {
			mAdsyncInterface.handleAdsyncPostApiData(adsync, response_uuid, post_data);
		}
		return null;
	};
	
};
