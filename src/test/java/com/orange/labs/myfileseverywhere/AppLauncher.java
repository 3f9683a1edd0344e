package com.orange.labs.myfileseverywhere;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.orange.labs.myfileseverywhere.cloud.Cloud_Constants;
import com.orange.labs.myfileseverywhere.cloud.UserPass;
import com.orange.labs.myfileseverywhere.database.DatabaseHandler;
import com.orange.labs.myfileseverywhere.photo.Photo_Constants;
import com.orange.labs.myfileseverywhere.remote.service.ReaderThread;
import com.orange.labs.myfileseverywhere.remote.service.ReceiverThread;
import com.orange.labs.myfileseverywhere.remote.service.UnifiedViewService;
import com.orange.labs.myfileseverywhere.wifi.server.FileServer;
import com.orange.labs.myfileseverywhere.wifi.server.ServerConstants;
import com.orange.labs.myfileseverywhere.wifi.server.handlers.Files;

import java.lang.reflect.Field;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app from its launcher activity, playing Android's part and no more: Robolectric
 * creates My_Files_Everywhere, this builds SplashScreen, then the service and the activity that
 * SplashScreen asks for.
 */
public final class AppLauncher {

	private static ServiceController<UnifiedViewService> running;

	private AppLauncher() {
	}

	/** Ends what a launch left running: the service with its timers and threads, and the server. */
	public static void stopAll() {
		destroyService();
		FileServer server = FileServer.getInstance();
		if (server.isRunning()) {
			server.stopServer();
		}
	}

	/** Destroys the running service, as Android does when the app asks to stop it. */
	public static void destroyService() {
		if (running != null) {
			idleUntil(() -> !ReaderThread.isReaderThreadRunning, 20000);
			running.destroy();
			running = null;
		}
	}

	/** Builds the service that the app asked to start last, as Android does. */
	public static void startRequestedService() {
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (service != null) {
			running = Robolectric.buildService(UnifiedViewService.class, service).create().startCommand(0, 1);
		}
	}

	/** Static state outlives a test in Robolectric's sandbox; each test starts from none. */
	public static void resetState() {
		try {
			for (String name : new String[] {"globalDatabase", "database"}) {
				Field field = DatabaseHandler.class.getDeclaredField(name);
				field.setAccessible(true);
				field.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		Main.clearConstants();
		// Photo_Constants' folders are fixed when the class loads, so they outlive a test too.
		Main.deleteFolder(Photo_Constants.PHOTOSAVING_DIRECTORY);
		Main.deleteFolder(Photo_Constants.MEDIA);
		Main.launchedFromIcon = false;
		Photo_Constants.sharedFiles = new Files();
		Photo_Constants.THUMBNAILSNAME_FILE.clear();
		Photo_Constants.DUPLICATE_EXISTANCE.clear();
		ServerConstants.selectedFolderPaths.clear();
		ReaderThread.isReaderThreadRunning = false;
		ReceiverThread.numberOfReceiverThreads = 0;
		UserPass.somethinIsDownloading = false;
		UnifiedViewService.DEVICENAME = android.os.Build.MODEL;
		Cloud_Constants.globalFacebook.setAccessToken(null);
		Cloud_Constants.photos.clear();
	}

	public static Main launch() {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(SplashScreen.class).setup();
		idleUntil(() -> {
			Intent next = shadowOf(app).peekNextStartedActivity();
			return next != null && Main.class.getName().equals(next.getComponent().getClassName());
		}, 20000);
		startRequestedService();
		return Robolectric.buildActivity(Main.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	/** Runs the main looper, as Android's main thread would, until the condition holds. */
	public static void idleUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
