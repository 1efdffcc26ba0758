package com.tortavia.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;

import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.util.Constant;
import com.tortavia.ims.util.Util;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The tests' part of the Android host: it opens the activities and runs the services that the app
 * starts.
 */
public class AppHost {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static <T extends Activity> T open(Class<? extends T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Opens the activity that the app started last, which must be of the given class. */
	public static <T extends Activity> T next(Class<? extends T> type) {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertNotNull("no activity was started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return open(type, intent);
	}

	/** Runs each service that was started, and those that they start in turn. */
	public static void runServices() {
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null;) {
			try {
				Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				if (IntentService.class.isAssignableFrom(type)) {
					Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
				} else {
					Robolectric.buildService(type, intent).create().startCommand(0, 1);
				}
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			idle();
		}
	}

	/** The stored state of a registered install, as CreateProfileActivity leaves it. */
	public static DatabaseHelper registered(String imsNo, String mobileNo) {
		DatabaseHelper db = new DatabaseHelper(app());
		db.setPropert(Constant.MOBILE_NO_KEY, mobileNo);
		db.setPropert(Constant.COUNTRY_CODE_KEY, "+91");
		db.setPropert(Constant.IMS_NO_KEY, imsNo);
		db.setPropert(Constant.KEY, "secret");
		Util.setIMSNo(imsNo);
		Util.imsPassword = "secret";
		Util.myPhoneNo = mobileNo;
		Util.myCountryCode = "+91";
		return db;
	}

	public static void clickRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	/** Selects the options-menu item with the given title. */
	public static void selectMenu(Activity activity, String title) {
		android.view.Menu menu = shadowOf(activity).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(String.valueOf(item.getTitle()))) {
				activity.onOptionsItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}
}
