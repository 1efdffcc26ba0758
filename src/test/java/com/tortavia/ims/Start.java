/*
 * Launches the app the way the launcher would, after storing the in-process server's host in the
 * app database, then builds every activity that gets started, one after another. For each activity
 * it prints the title and the text of every visible view. start feeds each queued intent back into
 * Robolectric, and print walks the view tree recursively.
 */
package com.tortavia.ims;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.util.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import imsserver.ImsServer;

/**
 * Starts the app as Android does, from its launcher entry, with the IMS server replacement running,
 * and prints what each screen it opens shows. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		ImsServer server = ImsServer.start(0);
		Application app = RuntimeEnvironment.getApplication();
		// Stored before the first activity is built, so the host is already in place when the
		// launched screens start.
		new DatabaseHelper(app).setProperty(Constant.HOST_NAME, "localhost:" + server.getPort());
		AppHost.install();
		PackageManager packageManager = app.getPackageManager();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Takes the first activity that answers the launcher intent; get(0) throws if none is
		// declared.
		ResolveInfo entry = packageManager.queryIntentActivities(launcher, 0).get(0);
		launcher.setClassName(app, entry.activityInfo.name);
		// getNextStartedActivity pops the next intent that the screens built so far started, and
		// returns null when none is queued, which ends the loop.
		for (Intent next = launcher; next != null; next = shadowOf(app).getNextStartedActivity()) {
			Activity activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class),
					next).setup().get();
			// Waits at most 30 × 100 ms = 3 s, draining the main looper each time, and stops early
			// once the activity is finishing.
			for (int i = 0; i < 30 && !activity.isFinishing(); i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("== " + activity.getTitle());
			print(activity.getWindow().getDecorView());
		}
		server.stop();
	}

	private static void print(View view) {
		// isShown is false if this view or any ancestor is hidden, so a hidden subtree is skipped
		// whole.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
