/*
 * Robolectric tests that walk the app's screens the way a user would: each step clicks a view, a
 * menu item or a list row, then AppHost.next asserts that the activity of the expected class was
 * the one started and opens it. The first test launches on an empty database and reaches
 * registration. The second stores an account, a friend, a group and two messages, then reaches
 * every screen from the home menu, both tabs, the contact screen, a conversation and settings.
 */
package com.tortavia.ims;

import static com.tortavia.ims.AppHost.app;
import static com.tortavia.ims.AppHost.clickRow;
import static com.tortavia.ims.AppHost.next;
import static com.tortavia.ims.AppHost.open;
import static com.tortavia.ims.AppHost.selectMenu;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.tortavia.ims.account.AccountActivity;
import com.tortavia.ims.account.ManageProfileActivity;
import com.tortavia.ims.account.RegistrationActivity;
import com.tortavia.ims.bean.CallerDetails;
import com.tortavia.ims.bean.MessageDetails;
import com.tortavia.ims.call.CallActivity;
import com.tortavia.ims.contacts.ContactSearchActivity;
import com.tortavia.ims.contacts.ContactsActivity;
import com.tortavia.ims.contacts.CreateCallerActivity;
import com.tortavia.ims.contacts.CreateGroupActivity;
import com.tortavia.ims.contacts.FindFriendActivity;
import com.tortavia.ims.contacts.InviteFriendActivity;
import com.tortavia.ims.contacts.SelectContactActivity;
import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.messaging.MessageActivity;
import com.tortavia.ims.messaging.NotificationActivity;
import com.tortavia.ims.messaging.PreviewMediaMessages;
import com.tortavia.ims.setting.AboutActivity;
import com.tortavia.ims.setting.SettingsActivity;
import com.tortavia.ims.sharing.ReceivingDataActivity;
import com.tortavia.ims.tabactivity.AllContactsActivity;
import com.tortavia.ims.tabactivity.AllMessagesActivity;
import com.tortavia.ims.tabactivity.HomeTabActivity;
import com.tortavia.ims.tabactivity.WelcomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * ME becomes the account's own number through AppHost.registered; FRIEND and GROUP become
	 * caller rows.
	 */
	static final String ME = "#1000000001";
	static final String FRIEND = "#1000000002";
	static final String GROUP = "#1000000003";

	/**
	 * As a JUnit rule, it is set up before and torn down after each test; every test connects it
	 * to that test's database.
	 */
	@Rule
	public TestServer server = new TestServer();

	@Test
	public void newInstallStartsOnGetStarted() throws Exception {
		// No properties are stored before launch, and the test expects WelcomeActivity to show
		// getStarted rather than finish.
		server.connect(new DatabaseHelper(app()));
		WelcomeActivity welcome = AppHost.launch();
		View getStarted = welcome.findViewById(R.id.getStarted);
		assertEquals(View.VISIBLE, getStarted.getVisibility());
		getStarted.performClick();
		next(RegistrationActivity.class);
	}

	/** Ends a call once it waits for the other side, which frees the app's background tasks. */
	static void endCall(final CallActivity call) throws Exception {
		// serverSocket is private, so it is read by reflection; waitFor polls up to 200 times at
		// 50 ms, about ten seconds, and fails with "timed out" if the call never opens its socket.
		final java.lang.reflect.Field server = CallActivity.class.getDeclaredField("serverSocket");
		server.setAccessible(true);
		AppHost.waitFor(() -> {
			try {
				return server.get(call) != null;
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		});
		// The end button is clicked only after the socket exists, so the call ends after it has
		// reached its waiting state.
		call.findViewById(R.id.endCall).performClick();
	}

	/**
	 * Finds the contact screen's button by its label text and clicks that row; no match throws
	 * AssertionError naming the label.
	 */
	static void clickLabel(ContactsActivity contact, String label) {
		ListView buttons = (ListView) contact.findViewById(R.id.listview);
		for (int i = 0; i < buttons.getAdapter().getCount(); i++) {
			if (label.equals(((ButtonDetails) buttons.getItemAtPosition(i)).getLabel())) {
				clickRow(buttons, i);
				return;
			}
		}
		throw new AssertionError("no button " + label);
	}

	@Test
	public void everyScreenOpensFromWhereTheAppOpensIt() throws Exception {
		// A friend of type "IMS", a group of type "IMS Group" with ME as admin and FRIEND as a
		// member, both marked synced, and one message each from FRIEND and from the "#NEWS"
		// service number.
		DatabaseHelper db = AppHost.registered(ME, "9800000001");
		server.connect(db);
		AppHost.addCaller(db, FRIEND, "Friend", "IMS", "SELF");
		AppHost.addCaller(db, GROUP, "Team", "IMS Group", "SELF");
		AppHost.addMember(db, GROUP, ME, "Y", "Y");
		AppHost.addMember(db, GROUP, FRIEND, "N", "Y");
		db.createMessage(AppHost.message(FRIEND, ME, FRIEND, "Hello", "D", "I"));
		db.createMessage(AppHost.message("#NEWS", ME, "#NEWS", "Today's news", "D", "I"));

		AppHost.launch();
		HomeTabActivity home = next(HomeTabActivity.class);
		// menu and targets are parallel: item i must open targets[i]. "New message" and "Call"
		// both lead to SelectContactActivity.
		String[] menu = { "Invite friend", "Find friend", "My profile", "Settings", "Search", "New message", "New contact",
				"New group", "Call" };
		Class<?>[] targets = { InviteFriendActivity.class, FindFriendActivity.class, ManageProfileActivity.class,
				SettingsActivity.class, ContactSearchActivity.class, SelectContactActivity.class, CreateCallerActivity.class,
				CreateGroupActivity.class, SelectContactActivity.class };
		for (int i = 0; i < menu.length; i++) {
			selectMenu(home, menu[i]);
			android.app.Activity screen = next(targets[i].asSubclass(android.app.Activity.class));
			// For "Call", picking the first contact opens CallActivity, which is ended before the
			// next menu item is tried.
			if ("Call".equals(menu[i])) {
				clickRow((ListView) screen.findViewById(R.id.listview), 0);
				endCall(next(CallActivity.class));
			}
		}

		// The tabs are embedded activities, fetched by their tab ids "Messages" and "Contacts".
		AllMessagesActivity messages = (AllMessagesActivity) home.getLocalActivityManager().getActivity("Messages");
		ListView messageList = (ListView) messages.findViewById(R.id.listview);
		for (int i = 0; i < messageList.getAdapter().getCount(); i++) {
			clickRow(messageList, i);
			MessageDetails row = (MessageDetails) messageList.getItemAtPosition(i);
			// "#NEWS" is a service number, so Util.viewMessages sends it to NotificationActivity;
			// the friend's row opens MessageActivity.
			next("#NEWS".equals(row.getNo()) ? NotificationActivity.class : MessageActivity.class);
			if (FRIEND.equals(row.getNo())) {
				// Only the friend's row is expected to open the contact screen when its photo is
				// clicked.
				messageList.getAdapter().getView(i, null, messageList).findViewById(R.id.calledContactPhoto).performClick();
				next(ContactsActivity.class);
			}
		}

		AllContactsActivity contacts = (AllContactsActivity) home.getLocalActivityManager().getActivity("Contacts");
		ListView contactList = (ListView) contacts.findViewById(R.id.listview);
		for (int i = 0; i < contactList.getAdapter().getCount(); i++) {
			clickRow(contactList, i);
			ContactsActivity contact = next(ContactsActivity.class);
			ListView buttons = (ListView) contact.findViewById(R.id.listview);
			// The first button of every contact is expected to open a conversation.
			buttons.getAdapter().getView(0, null, buttons).findViewById(R.id.textButton).performClick();
			next(MessageActivity.class);
			// Groups show "Add member", then "Update group"; other contacts show "Update contact",
			// which opens CreateCallerActivity.
			boolean group = GROUP.equals(((CallerDetails) contactList.getItemAtPosition(i)).getCallerPhoneNo());
			clickLabel(contact, group ? "Add member" : "Update contact");
			next(group ? SelectContactActivity.class : CreateCallerActivity.class);
			if (group) {
				clickLabel(contact, "Update group");
				next(CreateGroupActivity.class);
			}
		}

		// Opened directly, with only the friend's number as an extra.
		MessageActivity conversation = open(MessageActivity.class, new Intent(app(), MessageActivity.class).putExtra("callerPhoneNo", FRIEND));
		MessageDetails picture = new MessageDetails();
		// The picture message is built by hand, with its fields between "#" marks; the test
		// expects openMediaPreview to start PreviewMediaMessages from it.
		picture.setMessage("IMAGE#/sdcard/a.jpg#EXT=jpg#SIZE=1 KB#");
		picture.setMessageCreatedOn(new Date());
		conversation.openMediaPreview(picture);
		next(PreviewMediaMessages.class);

		SettingsActivity settings = open(SettingsActivity.class, new Intent(app(), SettingsActivity.class));
		settings.findViewById(R.id.about).performClick();
		next(AboutActivity.class);

		// A text share aimed at ReceivingDataActivity by class name, so no chooser is involved;
		// the test only checks that the screen opens.
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Shared");
		share.setClassName(app(), ReceivingDataActivity.class.getName());
		open(ReceivingDataActivity.class, share);

		Intent account = new Intent(app(), AccountActivity.class);
		// The same string as Util.IMS_ACCOUNT_TYPE.
		account.putExtra("ARG_ACCOUNT_TYPE", "com.tortavia.ims.IMS_ACCOUNT");
		open(AccountActivity.class, account);
		// Drops whatever the last screens started, so it is neither opened nor checked.
		shadowOf(app()).clearNextStartedActivities();
	}
}
