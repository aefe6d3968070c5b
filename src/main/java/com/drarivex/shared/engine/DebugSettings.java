/*
 * Keeps several string and boolean values in a private SharedPreferences file named
 * DEBUG_SETTINGS, behind one lazily created shared instance. setContext must run before any getter
 * or setter, because every accessor dereferences mPrefs and throws NullPointerException while it
 * is unset. Each setter writes a single key with apply, so later reads see the change at once
 * while the disk write happens in the background.
 */
package com.drarivex.shared.engine;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelio.Meldelio;

public class DebugSettings {
	private static final String DEBUG_SETTINGS = "DEBUG_SETTINGS";
	private static final String DEBUG_PARAM_TEC_SERVICE_ID = "DEBUG_PARAM_TEC_SERVICE_ID";
	private static final String DEBUG_PARAM_HOSTNAME = "DEBUG_PARAM_HOSTNAME";
	private static final String DEBUG_PARAM_SLUG = "DEBUG_PARAM_SLUG";
	private static final String DEBUG_PARAM_DEBUGGING = "DEBUG_PARAM_DEBUGGING";
	private static final String DEBUG_PARAM_CONFIG_URL = "DEBUG_PARAM_CONFIG_URL";
	private static final String DEBUG_PARAM_OVERRIDE_VOTEVISIBLE = "DEBUG_PARAM_OVERRIDE_VOTEVISIBLE";
	private static final String DEBUG_PARAM_TB_SERVICE_ID = "DEBUG_PARAM_TB_SERVICE_ID";
	/**
	 * Stays null until setContext receives a non-null Context. A null argument keeps any
	 * preferences already set.
	 */
	private SharedPreferences mPrefs;

	private DebugSettings()
	{
	}
	
	/**
	 * Holder idiom: the instance is created when getInstance first touches this class, and JVM
	 * class initialization makes that creation happen once even across threads.
	 */
	private static class DebugSettingsHolder {
		static final DebugSettings sInstance = new DebugSettings();
	}
	
	public static DebugSettings getInstance()
	{
		Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.DebugSettings", "getInstance", null);
		return DebugSettingsHolder.sInstance;
	}
	
	public void setContext(Context context)
	{
		Meldelio.evaluateEvent(this, "setContext", new Object[]{context});
		if (context != null) {
			mPrefs = context.getSharedPreferences(DEBUG_SETTINGS, Context.MODE_PRIVATE);
		}
	}
	
	public String getHostname()
	{
		Meldelio.evaluateEvent(this, "getHostname", null);
		// Returns an empty string both when no hostname was saved and when an empty one was, so
		// callers cannot tell the two apart.
		return mPrefs.getString(DEBUG_PARAM_HOSTNAME, "");
	}
	
	public void setHostname(String hostname)
	{
		Meldelio.evaluateEvent(this, "setHostname", new Object[]{hostname});
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString(DEBUG_PARAM_HOSTNAME, hostname);
		// A null hostname removes the key, because putString treats null like remove, and the next
		// getHostname returns the empty default; the other string setters behave the same way.
		ed.apply();	
	}
	
	public String getSlug()
	{
		Meldelio.evaluateEvent(this, "getSlug", null);
		return mPrefs.getString(DEBUG_PARAM_SLUG, "");
	}
	
	public void setSlug(String slug)
	{
		Meldelio.evaluateEvent(this, "setSlug", new Object[]{slug});
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString(DEBUG_PARAM_SLUG, slug);
		ed.apply();	
	}
	
	public boolean getDebugging()
	{
		Meldelio.evaluateEvent(this, "getDebugging", null);
		return mPrefs.getBoolean(DEBUG_PARAM_DEBUGGING, false);
	}
	
	public void setDebugging(boolean on)
	{
		Meldelio.evaluateEvent(this, "setDebugging", new Object[]{new Boolean(on)});
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putBoolean(DEBUG_PARAM_DEBUGGING, on);
		ed.apply();
	}
	
	public void setConfigUrl(String url)
	{
		Meldelio.evaluateEvent(this, "setConfigUrl", new Object[]{url});
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString(DEBUG_PARAM_CONFIG_URL, url);
		ed.apply();
	}
	
	/**
	 * Unlike the other string getters, the fallback comes from the caller: default_url is returned
	 * until setConfigUrl stores a value.
	 */
	public String getConfigUrl(String default_url)
	{
		Meldelio.evaluateEvent(this, "getConfigUrl", new Object[]{default_url});
		return mPrefs.getString(DEBUG_PARAM_CONFIG_URL, default_url);
	}
	
	public String getTECId()
	{
		Meldelio.evaluateEvent(this, "getTECId", null);
		return mPrefs.getString(DEBUG_PARAM_TEC_SERVICE_ID, "");
	}
	
	public void setTECId(String id)
	{
		Meldelio.evaluateEvent(this, "setTECId", new Object[]{id});
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString(DEBUG_PARAM_TEC_SERVICE_ID, id);
		ed.apply();		
	}
	
	public String getTBId()
	{
		Meldelio.evaluateEvent(this, "getTBId", null);
		return mPrefs.getString(DEBUG_PARAM_TB_SERVICE_ID, "");
	}
	
	public void setTBId(String id)
	{
		Meldelio.evaluateEvent(this, "setTBId", new Object[]{id});
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString(DEBUG_PARAM_TB_SERVICE_ID, id);
		ed.apply();		
	}
	
	public boolean getOverrideVoteVisible()
	{
		Meldelio.evaluateEvent(this, "getOverrideVoteVisible", null);
		return mPrefs.getBoolean(DEBUG_PARAM_OVERRIDE_VOTEVISIBLE, false);
	}
	
	public void setOverrideVoteVisible(boolean on)
	{
		Meldelio.evaluateEvent(this, "setOverrideVoteVisible", new Object[]{new Boolean(on)});
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putBoolean(DEBUG_PARAM_OVERRIDE_VOTEVISIBLE, on);
		ed.apply();		
	}
}
