package com.orange.labs.myfileseverywhere;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test starts from no app state and ends what its launch left running. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	@Before
	public void resetAppState() {
		AppLauncher.resetState();
	}

	@After
	public void stopApp() {
		AppLauncher.stopAll();
	}
}
