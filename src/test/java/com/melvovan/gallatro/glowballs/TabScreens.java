package com.melvovan.gallatro.glowballs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.gmt.host.AndroidHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Opens the app's main tab screen and its tabs as a user does.
 */
class TabScreens {
	static final int PLAYLIST = 0, EFFECTS = 1, GRADIENTS = 2, SOLIDS = 3, SETTINGS = 4;

	static AndroidBottomTabActivity launch() {
		AndroidHost.setUp();
		AndroidBottomTabActivity main = Robolectric.setupActivity(AndroidBottomTabActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	static ViewGroup bar(AndroidBottomTabActivity main) {
		ViewGroup tabView = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		return (ViewGroup) tabView.getChildAt(1);
	}

	/**
	 * Adds a firmware image asset to the installed app, as a newer build would carry it.
	 */
	static byte[] installFirmware(String name) throws Exception {
		byte[] image = new byte[1000];
		for (int i = 0; i < image.length; i++) {
			image[i] = (byte) (i * 7 + 1);
		}
		// The last byte is one that goes escaped.
		image[image.length - 1] = '\r';
		File apk = File.createTempFile("firmware", ".zip");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		zip.putNextEntry(new ZipEntry("assets/" + name));
		zip.write(image);
		zip.close();
		ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getApplication().getAssets(), "addAssetPath",
				ClassParameter.from(String.class, apk.getPath()));
		return image;
	}

	/**
	 * Taps the tab and returns the screen it shows.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(AndroidBottomTabActivity main, int tab) {
		bar(main).getChildAt(tab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (T) main.getLocalActivityManager().getCurrentActivity();
	}
}
