package com.orange.labs.myfileseverywhere;

import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: `mvn -q test -Dtest=AppStart` starts the app in Robolectric from
 * its launcher activity and prints what Main shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		System.out.println("Starting SplashScreen...");
		Main main = AppLauncher.launch();
		StringBuilder tiles = new StringBuilder();
		for (int id : new int[] {R.id.image, R.id.video, R.id.music, R.id.document}) {
			LinearLayout tile = (LinearLayout) main.findViewById(id);
			tiles.append(" [").append(((TextView) tile.getChildAt(0)).getText()).append("]");
		}
		System.out.println(main.getString(R.string.app_name) + " - Main shows its tiles:" + tiles);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			TextView text = (TextView) ((LinearLayout) dialog.findViewById(R.id.noinstructions).getParent()).getChildAt(0);
			System.out.println("Instructions dialog:\n" + text.getText());
		}
		System.out.println("launch_count: " + main.getSharedPreferences("apprater", 0).getLong("launch_count", 0));
	}
}
