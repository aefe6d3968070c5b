/*
 * One-method callback registered as a completion action.
 */
package com.meldelio;

public abstract interface ScriptAction {
   public abstract void run();
}
