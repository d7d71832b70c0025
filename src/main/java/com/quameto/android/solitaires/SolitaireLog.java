/*
 * Sends error messages to Android's log under one shared app tag, and silently drops debug
 * messages.
 */
package com.quameto.android.solitaires;

import android.util.Log;

public class SolitaireLog
{
	static String appTag = "DeckGamesApp";
	
	public static void d(String tag, String message)
	{
		// Debug output is disabled.
	}
	
	public static void e(String tag, String message)
	{
		// The caller's tag becomes a message prefix, so every entry is filed under appTag.
		Log.e(appTag, tag + ": " + message);
	}
}
