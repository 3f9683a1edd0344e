package com.orange.labs.myfileseverywhere;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts the launches of the application in the "apprater" preferences and asks the user to rate
 * it. Main decides when to ask: once "launch_count" is over 4 and "dontshowagain" is not true.
 */
public class AppRater {

	public static void app_launched(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
		prefs.edit().putLong("launch_count", prefs.getLong("launch_count", 0) + 1).commit();
	}

	/**
	 * Rate opens the market page of this package, remind me later only closes, and no thanks
	 * saves "dontshowagain" through the given editor so the dialog is not offered again.
	 */
	public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.rate_string)
				.setMessage(R.string.enjoy_string)
				.setPositiveButton(R.string.rate_string, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mContext.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + mContext.getPackageName())));
						dialog.dismiss();
					}
				})
				.setNeutralButton(R.string.reminde_later, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.no_thanks_string, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						editor.putBoolean("dontshowagain", true);
						editor.commit();
						dialog.dismiss();
					}
				})
				.show();
	}
}
