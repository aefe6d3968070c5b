/*
 * Thin wrappers over android.util.Log that tag each message with the simple name of the given
 * class. The error overload taking a Throwable also prints its stack trace to standard error,
 * while debugg depends on an app resource flag.
 */
package com.drarivex.shared.engine;

import com.drarivex.shared.R;

public class Log {
	
	 public static <T> void debug(Class<T> cls, String message)
	 {
	  {
		  android.util.Log.d(getTag(cls), message);
	  }
	 }

	 public static <T> void debug(Class<T> cls, String message, Exception e)
	 {
	  {
		  android.util.Log.d(getTag(cls), message, e);
	  }
	 }

	 public static <T> void error(Class<T> cls, String message)
	 {
		 android.util.Log.e(getTag(cls), message);
	 }

	 public static <T> void error(Class<T> cls, String message, Throwable tr)
	 {
		 android.util.Log.e(getTag(cls), message, tr);
		 tr.printStackTrace();
	 }

	 private static <T> String getTag(Class<T> cls)
	 {
	  return cls.getSimpleName();
	 }
	 
	 /**
	  * Logs only if the app is in debug mode
	  */
	 public static <T> void debugg(Class<T> cls, String message)
	 {
		// Reads the debugMode boolean resource on every call, so AppContextProvider must already
		// hold a context before this runs.
		if (AppContextProvider.getContext().getResources().getBoolean(R.bool.debugMode))
		{
		  android.util.Log.d(getTag(cls), message);
		}
	 }
}
