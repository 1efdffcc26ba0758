package com.tortavia.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;
import com.tortavia.ims.bean.CallerDetails;
import com.tortavia.ims.bean.GroupDetails;
import com.tortavia.ims.bean.MessageDetails;
import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.tabactivity.WelcomeActivity;
import com.tortavia.ims.util.Constant;
import com.tortavia.ims.util.Util;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Date;
import java.util.function.BooleanSupplier;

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
		idle();
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertNotNull("no activity was started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return open(type, intent);
	}

	/** The activity that the app started last, left for the test to open or not. */
	public static Intent peekStarted() {
		return shadowOf(app()).getNextStartedActivity();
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

	/** Grants what the manifest asks for and starts its content providers, as an install does. */
	public static void install() throws Exception {
		PackageManager packageManager = app().getPackageManager();
		PackageInfo info = packageManager.getPackageInfo(app().getPackageName(),
				PackageManager.GET_PERMISSIONS | PackageManager.GET_PROVIDERS);
		shadowOf(app()).grantPermissions(info.requestedPermissions);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		for (ProviderInfo provider : info.providers) {
			Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
		}
	}

	/** Starts the app from its launcher entry and lets WelcomeActivity decide after its splash. */
	public static WelcomeActivity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		intent.setClassName(app(), app().getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name);
		final WelcomeActivity welcome = open(WelcomeActivity.class, intent);
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return welcome.isFinishing() || welcome.findViewById(R.id.getStarted).isShown();
			}
		});
		return welcome;
	}

	/** Lets background tasks, the main thread and started services run until the condition holds. */
	public static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			idle();
			runServices();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Waits for the app to start an activity of the given class, and opens it. */
	public static <T extends Activity> T waitForNext(final Class<T> type) {
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				Intent intent = shadowOf(app()).peekNextStartedActivity();
				return intent != null && type.getName().equals(intent.getComponent().getClassName());
			}
		});
		return next(type);
	}

	/** The stored state of a registered install, as CreateProfileActivity leaves it. */
	public static DatabaseHelper registered(String imsNo, String mobileNo) {
		DatabaseHelper db = new DatabaseHelper(app());
		db.setProperty(Constant.MOBILE_NO_KEY, mobileNo);
		db.setProperty(Constant.COUNTRY_CODE_KEY, "+91");
		db.setProperty(Constant.IMS_NO_KEY, imsNo);
		db.setProperty(Constant.KEY, "secret");
		Util.setIMSNo(imsNo);
		Util.imsPassword = "secret";
		Util.myPhoneNo = mobileNo;
		Util.myCountryCode = "+91";
		return db;
	}

	/** A caller row as the contact form leaves it: sub type Friend, created by the user, not synced. */
	public static long addCaller(DatabaseHelper db, String no, String name, String type, String createdBy) {
		CallerDetails caller = new CallerDetails();
		caller.setCallerPhoneNo(no);
		caller.setCallerName(name);
		caller.setCallerType(type);
		caller.setCallerSubType("Friend");
		caller.setCreatedBy(createdBy);
		return db.createCaller(caller);
	}

	public static void addMember(DatabaseHelper db, String group, String no, String isAdmin, String isSync) {
		GroupDetails member = new GroupDetails();
		member.setGroupId(group);
		member.setGroupCallerId(no);
		member.setStatus("A");
		member.setIsAdmin(isAdmin);
		member.setIsSync(isSync);
		member.setCreatedBy("PUBLIC");
		db.createGroupDetails(member);
	}

	/** A message of the conversation with no, written now. */
	public static MessageDetails message(String from, String to, String no, String text, String status, String type) {
		MessageDetails m = new MessageDetails();
		m.setFromNo(from);
		m.setToNo(to);
		m.setNo(no);
		m.setMessage(text);
		m.setStatus(status);
		m.setMessageType(type);
		m.setMessageCreatedOn(new Date());
		return m;
	}

	public static void clickRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	/** Selects the options-menu item with the given title. */
	public static void selectMenu(Activity activity, String title) {
		android.view.Menu menu = shadowOf(activity).getOptionsMenu();
		if (menu == null) {
			menu = new MenuBuilder(activity);
			activity.onCreateOptionsMenu(menu);
		}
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
