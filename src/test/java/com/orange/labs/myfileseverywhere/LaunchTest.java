/*
 * Tests the app's start from a reset state: SplashScreen leading to Main with its four tiles and
 * the first-start instructions, the launch counter in the "apprater" preferences, a database
 * upgrade that empties its tables, and the rate dialog's threshold and its no-thanks choice. The
 * prefs() helper reads the same preferences file the app writes, so each assertion checks the
 * app's saved state.
 */
package com.orange.labs.myfileseverywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.LinearLayout;

import com.orange.labs.myfileseverywhere.database.DatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class LaunchTest extends AppTestCase {

	@Test
	public void splashLeadsToMainWithTilesAndFirstStartInstructions() {
		Main main = AppLauncher.launch();
		// The reset clears the counter, so one launch must leave exactly 1.
		assertEquals(1, prefs().getLong("launch_count", 0));
		for (int id : new int[] {R.id.image, R.id.video, R.id.music, R.id.document}) {
			assertTrue(main.findViewById(id) instanceof LinearLayout);
		}
		// No_Instructions is unset after the reset; the latest dialog is recognised as the
		// instructions dialog by its noinstructions checkbox.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNotNull(dialog.findViewById(R.id.noinstructions));
	}

	@Test
	public void settingsArePrivateSoTheAppStillStartsWhenItTargetsNougat() {
		// From Android 7, an app that targets it may not open world-readable or -writable settings.
		RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 24;
		AppLauncher.launch();
		assertEquals(1, prefs().getLong("launch_count", 0));
	}

	@Test
	public void databaseUpgradeStartsEveryTableAfresh() {
		DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = helper.getWritableDatabase();
		// A row is inserted first so the upgrade has something it must drop.
		db.execSQL("INSERT INTO localfiles (Name) VALUES ('old.png')");
		helper.onUpgrade(db, 1, 2);
		Cursor rows = db.rawQuery("SELECT * FROM localfiles", null);
		assertEquals(0, rows.getCount());
		rows.close();
		db.close();
	}

	@Test
	public void rateDialogFromTheFifthLaunchUntilNoThanks() {
		// No_Instructions keeps the instructions dialog away, so any alert dialog can only be the
		// rate dialog; 4 is not over the threshold of 4.
		prefs().edit().putLong("launch_count", 4).putBoolean("No_Instructions", true).commit();
		Robolectric.buildActivity(Main.class).setup();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		prefs().edit().putLong("launch_count", 5).commit();
		Robolectric.buildActivity(Main.class).setup();
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(rate.isShowing());
		rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The dialog's button closes it through a message on the main looper, so the looper must
		// run before isShowing turns false.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(rate.isShowing());
		assertTrue(prefs().getBoolean("dontshowagain", false));

		Robolectric.buildActivity(Main.class).setup();
		// The latest alert dialog is still the dismissed one, so the third Main showed no new rate
		// dialog once dontshowagain was saved.
		assertEquals(rate, ShadowAlertDialog.getLatestAlertDialog());
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
	}
}
