/*
 * Sends debug log lines under a prefixed tag only while DEBUGMODE is set, skipping null or empty
 * text.
 */
package com.orange.labs.myfileseverywhere;

import android.util.Log;

public class Debugger {
	public static boolean DEBUGMODE = false;
	
	public static void log (String _tag, String _text) {
		if (DEBUGMODE) {
			if (_text==null||_text.equals("")) return;

			String tag = "My Files Everywhere!/ "+_tag;

			Log.d(tag, _text);
		}
	}
}
