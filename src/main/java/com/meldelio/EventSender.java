/*
 * Contract for running script text, calling a function named by two strings, and registering a
 * ScriptAction as the completion action.
 */
package com.meldelio;

public abstract interface EventSender {
   public abstract void setCompletionAction(ScriptAction action);

   public abstract void evaluateScript(String script);

   public abstract void callFunction(String first, String second);
}
