/*
 * Tests contacts and groups through their screens against an in-process server. setUp registers
 * this device and two more users on the server. Tests add callers and members straight into the
 * database with AppHost, open screens by intent or menu, and check both the local tables and what
 * the other users pull from the server. Helpers click a labelled row in a contact's button list,
 * open a contact screen by number and caller id, and press the positive button of the latest
 * dialog. Sync state is checked through each caller's isSync and syncAction values.
 */
package com.tortavia.ims.contacts;

import static com.tortavia.ims.AppHost.app;
import static com.tortavia.ims.AppHost.clickRow;
import static com.tortavia.ims.AppHost.next;
import static com.tortavia.ims.AppHost.open;
import static com.tortavia.ims.AppHost.selectMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.tortavia.ims.AppHost;
import com.tortavia.ims.ButtonDetails;
import com.tortavia.ims.R;
import com.tortavia.ims.TestServer;
import com.tortavia.ims.activity.CallHistoryActivity;
import com.tortavia.ims.bean.CallerDetails;
import com.tortavia.ims.bean.MessageDetails;
import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.messaging.MessageActivity;
import com.tortavia.ims.tabactivity.AllContactsActivity;
import com.tortavia.ims.tabactivity.HomeTabActivity;
import com.tortavia.ims.util.Constant;
import com.tortavia.ims.util.Util;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	@Rule
	public TestServer server = new TestServer();

	/**
	 * Set by setUp: this device's database, its own IMS number, and the IMS numbers of the two
	 * other registered users.
	 */
	private DatabaseHelper db;
	private String me;
	private String friend;
	private String other;

	@Before
	public void setUp() throws Exception {
		db = server.device("9800000301");
		me = Util.getIMSNo();
		friend = server.register("+919800000302", "Friend");
		other = server.register("+919800000303", "Other");
	}

	private long addCaller(String no, String name, String type) {
		return AppHost.addCaller(db, no, name, type, "SELF");
	}

	private void addMember(String group, String no, String isAdmin) {
		AppHost.addMember(db, group, no, isAdmin, "Y");
	}

	private ContactsActivity contact(String no, long callerId) {
		return open(ContactsActivity.class, new Intent(app(), ContactsActivity.class).putExtra("callerPhoneNo", no)
				.putExtra("callerId", callerId).putExtra("source", "test"));
	}

	private static void clickLabel(ContactsActivity contact, String label) {
		// Clicks the first row whose ButtonDetails label matches exactly; if none matches, an
		// AssertionError names the label.
		ListView buttons = (ListView) contact.findViewById(R.id.listview);
		for (int i = 0; i < buttons.getAdapter().getCount(); i++) {
			if (label.equals(((ButtonDetails) buttons.getItemAtPosition(i)).getLabel())) {
				clickRow(buttons, i);
				return;
			}
		}
		throw new AssertionError("no button " + label);
	}

	private static void confirm() {
		// idle runs the main looper so the confirmed action takes effect before the test checks
		// it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
	}

	@Test
	public void contactListFiltersByNameAndSearchFindsAContact() {
		addCaller(friend, "Friend", "IMS");
		addCaller(other, "Other", "IMS");
		addCaller("#1000000999", "Fred", "IMS");
		AllContactsActivity list = open(AllContactsActivity.class, new Intent(app(), AllContactsActivity.class));
		ListView rows = (ListView) list.findViewById(R.id.listview);
		// All three saved callers are listed; "fr" then leaves two, Friend and Fred, so the filter
		// ignores case.
		assertEquals(3, rows.getAdapter().getCount());
		((EditText) list.findViewById(R.id.searchText)).setText("fr");
		assertEquals(2, rows.getAdapter().getCount());
		clickRow(rows, 0);
		next(ContactsActivity.class);

		ContactSearchActivity search = open(ContactSearchActivity.class, new Intent(app(), ContactSearchActivity.class));
		ListView results = (ListView) search.findViewById(R.id.list);
		((SearchView) search.findViewById(R.id.search)).setQuery("O", false);
		// The cursor for the typed query is kept, so the test can check that submitting the next
		// query closes it.
		android.database.Cursor typed = ((android.widget.CursorAdapter) results.getAdapter()).getCursor();
		((SearchView) search.findViewById(R.id.search)).setQuery("Oth", true);
		assertTrue(typed.isClosed());
		assertEquals(1, results.getAdapter().getCount());
		clickRow(results, 0);
		// The only match for "Oth" opens the contact screen for Other's number.
		assertEquals(other, next(ContactsActivity.class).callerPhoneNoStr);

		// a saved caller with no name opens too
		assertEquals("#1000000998", contact("#1000000998", addCaller("#1000000998", "", "IMS")).callerPhoneNoStr);
	}

	@Test
	public void contactIsSavedUpdatedCopiedAndRemoved() {
		AppHost.launch();
		// Home opens after the app's start-up work, so the test waits for it.
		HomeTabActivity home = AppHost.waitForNext(HomeTabActivity.class);
		selectMenu(home, "New contact");
		CreateCallerActivity form = next(CreateCallerActivity.class);
		((EditText) form.findViewById(R.id.callerName)).setText("A name of twenty chr");
		((EditText) form.findViewById(R.id.callerPhoneNo)).setText(friend);
		// The name entered is exactly twenty characters long; a newly saved caller has isSync N.
		selectMenu(form, "Ok");
		CallerDetails saved = db.getCallerByPhoneNo(friend);
		assertEquals("N", saved.getIsSync());
		ContactsActivity contact = next(ContactsActivity.class);

		// An 8×8 PNG is stored on the server as the friend's picture, encoded URL-safe Base64, so
		// a tap on the picture can fetch it.
		android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		server.post("apps_update_profile.php", "imsNo", friend, "name", "Friend", "status", "",
				"pic", android.util.Base64.encodeToString(png.toByteArray(), android.util.Base64.URL_SAFE));
		contact.findViewById(R.id.profilePic).performClick();
		AppHost.waitFor(() -> db.getCallerByPhoneNo(friend).getCallerPic() != null);
		// The picture file is named after the IMS number without its first character, plus ".jpg".
		assertTrue(new java.io.File(Util.PROFILE_PIC_PATH + friend.substring(1) + ".jpg").exists());
		clickLabel(contact, "Update contact");
		CreateCallerActivity update = next(CreateCallerActivity.class);
		((EditText) update.findViewById(R.id.callerName)).setText("Friend");
		selectMenu(update, "Ok");
		assertEquals("Friend", db.getCallerByPhoneNo(friend).getCallerName());
		// Editing a saved caller marks its syncAction U.
		assertEquals("U", db.getCallerByPhoneNo(friend).getSyncAction());

		contact = next(ContactsActivity.class);
		// Three messages a minute old are stored, then a newer CALLBACK; the history lists two of
		// these four, newest first.
		java.util.Date called = new java.util.Date(System.currentTimeMillis() - 60000);
		for (String signal : new String[] { "CALL 127.0.0.1", "ENDCALL", "Hello" }) {
			MessageDetails call = AppHost.message(me, friend, friend, signal, "S", "S");
			call.setMessageCreatedOn(called);
			db.createMessage(call);
		}
		db.createMessage(AppHost.message(me, friend, friend, "CALLBACK 127.0.0.1", "S", "S"));
		clickLabel(contact, "View call history");
		CallHistoryActivity history = next(CallHistoryActivity.class);
		ListView calls = (ListView) history.findViewById(R.id.listview);
		assertEquals(2, calls.getAdapter().getCount());
		assertEquals("CALLBACK 127.0.0.1", ((MessageDetails) calls.getItemAtPosition(0)).getMessage());
		View row = calls.getAdapter().getView(1, null, calls);
		// The older row shows that time as dd-MM-yyyy and HH:mm:ss, in the default time zone.
		assertEquals(new java.text.SimpleDateFormat("dd-MM-yyyy").format(called), ((TextView) row.findViewById(R.id.lineTwo)).getText().toString());
		assertEquals(new java.text.SimpleDateFormat("HH:mm:ss").format(called), ((TextView) row.findViewById(R.id.lineThree)).getText().toString());
		// Selecting a row and then Delete removes only that call, leaving one; Clear history then
		// leaves none.
		clickRow(calls, 0);
		selectMenu(history, "Delete");
		clickLabel(contact, "View call history");
		history = next(CallHistoryActivity.class);
		assertEquals(1, ((ListView) history.findViewById(R.id.listview)).getAdapter().getCount());
		selectMenu(history, "Clear history");
		clickLabel(contact, "View call history");
		assertEquals(0, ((ListView) next(CallHistoryActivity.class).findViewById(R.id.listview)).getAdapter().getCount());
		// Thirty new calls make the list long enough to scroll: from 0, 30 rows, and deleting row
		// 25 leaves 29.
		for (int i = 0; i < 30; i++) {
			db.createMessage(AppHost.message(me, friend, friend, "CALL 127.0.0.1", "S", "S"));
		}
		clickLabel(contact, "View call history");
		history = next(CallHistoryActivity.class);
		ListView scrolled = (ListView) history.findViewById(R.id.listview);
		scrolled.setSelection(25);
		AppHost.idle();
		// The first visible position moves past zero only after the looper has laid out the list.
		assertTrue(scrolled.getFirstVisiblePosition() > 0);
		clickRow(scrolled, 25);
		selectMenu(history, "Delete");
		assertEquals(29, scrolled.getAdapter().getCount());
		AppHost.selectMenu(contact, "Copy number");
		ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(friend, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		AppHost.selectMenu(contact, "Remove contact");
		// Removal keeps the row, marked D for sync, while a lookup by number returns null.
		assertEquals("D", db.getCaller(saved.getCallerId()).getSyncAction());
		assertNull(db.getCallerByPhoneNo(friend));
		next(HomeTabActivity.class);
	}

	@Test
	public void contactFormChecksTheNumberAndName() {
		// The form's intent comes from Util.addNewCaller with a throwaway activity; the number is
		// first entered without its leading character.
		CreateCallerActivity form = open(CreateCallerActivity.class, Util.addNewCaller(app(), Robolectric.buildActivity(android.app.Activity.class).setup().get(), ""));
		((EditText) form.findViewById(R.id.callerPhoneNo)).setText(friend.substring(1));
		((EditText) form.findViewById(R.id.callerName)).setText("Friend");
		selectMenu(form, "Ok");
		assertEquals("IMS No should start with #", ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.callerPhoneNo)).setText(friend);
		((EditText) form.findViewById(R.id.callerName)).setText("   ");
		selectMenu(form, "Ok");
		assertEquals("Please enter Name", ShadowToast.getTextOfLatestToast());
		// Neither refused attempt saved the friend.
		assertNull(db.getCallerByPhoneNo(friend));

		// a group's number is refused, and the next number is saved as a contact of its own
		addCaller("#1000000997", "Team", Constant.IMS_GROUP);
		((EditText) form.findViewById(R.id.callerPhoneNo)).setText("#1000000997");
		((EditText) form.findViewById(R.id.callerName)).setText("Friend");
		selectMenu(form, "Ok");
		// A number already saved as a group is refused as an existing contact, and the group keeps
		// its name.
		assertEquals("Contact already exists.", ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.callerPhoneNo)).setText(friend);
		selectMenu(form, "Ok");
		assertEquals("Team", db.getCallerByPhoneNo("#1000000997").getCallerName());
		assertEquals("Friend", db.getCallerByPhoneNo(friend).getCallerName());
	}

	private String createGroup(String name) {
		// Returns the new group's IMS number, read from the contact screen that opens after
		// saving.
		CreateGroupActivity form = open(CreateGroupActivity.class, Util.addGroup(app(), null, Robolectric.buildActivity(android.app.Activity.class).setup().get()));
		((EditText) form.findViewById(R.id.callerName)).setText(name);
		selectMenu(form, "Ok");
		ContactsActivity group = AppHost.waitForNext(ContactsActivity.class);
		return group.callerPhoneNoStr;
	}

	@Test
	public void groupIsCreatedAndItsMembersGetItOnTheirNextSync() {
		addCaller(friend, "Friend", "IMS");
		addCaller(other, "Other", "IMS");
		String group = createGroup("Team");
		assertEquals(Constant.IMS_GROUP, db.getCallerByPhoneNo(group).getCallerType());
		// Each member is added from a fresh contact screen: Add member opens the picker, and the
		// row with the matching number is clicked.
		for (String member : new String[] { friend, other }) {
			ContactsActivity screen = contact(group, db.getCallerByPhoneNo(group).getCallerId());
			clickLabel(screen, "Add member");
			SelectContactActivity picker = next(SelectContactActivity.class);
			ListView rows = (ListView) picker.findViewById(R.id.listview);
			for (int i = 0; i < rows.getAdapter().getCount(); i++) {
				if (member.equals(((CallerDetails) rows.getItemAtPosition(i)).getCallerPhoneNo())) {
					clickRow(rows, i);
				}
			}
			next(ContactsActivity.class);
		}
		// The two members added plus one more make three.
		assertEquals(3, db.getGroupMembers(group).size());
		AppHost.runServices();
		for (String member : new String[] { friend, other }) {
			// Each member's pull must include the group name, that member's own row with its
			// flags, and a Base64 "added" notice for Other.
			String pulled = server.post("apps_info.php", "imsNo", member, "i", "~x~");
			assertTrue(pulled, pulled.contains(group + "~Team~") && pulled.contains(group + "~" + member + "~A~N"));
			assertTrue(pulled, pulled.contains(java.util.Base64.getEncoder().encodeToString(("added " + other).getBytes())));
		}

		ContactsActivity screen = contact(group, db.getCallerByPhoneNo(group).getCallerId());
		clickLabel(screen, "Update group");
		CreateGroupActivity update = next(CreateGroupActivity.class);
		((EditText) update.findViewById(R.id.callerName)).setText("Team two");
		selectMenu(update, "Ok");
		AppHost.waitForNext(ContactsActivity.class);
		assertEquals("Team two", db.getCallerByPhoneNo(group).getCallerName());
		assertTrue(server.post("apps_info.php", "imsNo", friend, "i", "~x~").contains(group + "~Team two~"));
		// saved again unchanged, with no picture: nothing is sent or recorded
		int notices = db.getMessageDetailsByNo(group).size();
		clickLabel(contact(group, db.getCallerByPhoneNo(group).getCallerId()), "Update group");
		CreateGroupActivity unchanged = next(CreateGroupActivity.class);
		selectMenu(unchanged, "Ok");
		AppHost.waitFor(unchanged::isFinishing);
		assertEquals(notices, db.getMessageDetailsByNo(group).size());

		screen = contact(group, db.getCallerByPhoneNo(group).getCallerId());
		clickLabel(screen, "Exit group");
		// Exiting must reach Other as a D row for this device and a Base64 "exit" notice.
		confirm();
		AppHost.runServices();
		String pulled = server.post("apps_info.php", "imsNo", other, "i", "~x~");
		assertTrue(pulled, pulled.contains(group + "~" + me + "~D~") && pulled.contains(java.util.Base64.getEncoder().encodeToString("exit".getBytes())));
	}

	@Test
	public void aGroupWithoutANameIsNotCreated() {
		CreateGroupActivity form = open(CreateGroupActivity.class, Util.addGroup(app(), null, Robolectric.buildActivity(android.app.Activity.class).setup().get()));
		// a picker that answers with a URI alone
		form.findViewById(R.id.profilePic).performClick();
		// receiveResult hands the picker's reply, a data URI with no extras, straight back to the
		// form.
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), android.app.Activity.RESULT_OK,
				new Intent().setData(android.net.Uri.parse("content://media/external/images/media/1")));
		((EditText) form.findViewById(R.id.callerName)).setText("   ");
		selectMenu(form, "Ok");
		assertEquals("Please enter group name", ShadowToast.getTextOfLatestToast());
		// A blank name is refused even after a picture was chosen, so no group exists.
		assertTrue(db.getGroupCallers().isEmpty());
	}

	@Test
	public void memberActionsActOnTheMemberAndTheScreenStaysOnTheGroup() {
		String group = "#1000000777";
		long groupId = AppHost.addCaller(db, group, "Team", Constant.IMS_GROUP, "PUBLIC");
		addCaller(friend, "Friend", "IMS");
		addCaller(me, me, "IMS");
		addMember(group, me, "Y");
		addMember(group, friend, "N");
		ContactsActivity screen = contact(group, groupId);
		ListView members = (ListView) screen.findViewById(R.id.groupMembersList);
		// Member order is not fixed, so the friend's row index is looked up first.
		int row = friend.equals(((CallerDetails) members.getItemAtPosition(0)).getCallerPhoneNo()) ? 0 : 1;
		// Each pass reopens the friend's action dialog and clicks the named action; the checks
		// before Remove see the copied number and the admin change.
		for (String action : new String[] { "Copy number", "Make group admin", "Remove from group" }) {
			if (action.startsWith("Remove")) {
				ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
				assertEquals(friend, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
				// A sum of 2 after Make group admin: the friend was added as a non-admin and this
				// device as an admin.
				assertEquals(2, db.getIsAdmin(group, friend) + db.getIsAdmin(group, me));
			}
			clickRow(members, row);
			ListView actions = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView_Actions);
			for (int i = 0; i < actions.getAdapter().getCount(); i++) {
				if (action.equals(actions.getItemAtPosition(i))) {
					clickRow(actions, i);
				}
			}
		}
		// Only this device is left, shown against the member limit.
		assertEquals(1, members.getAdapter().getCount());
		assertEquals("1 of " + Constant.MAX_MEMBER_COUNT, ((TextView) screen.findViewById(R.id.membersCount)).getText().toString());

		ListView buttons = (ListView) screen.findViewById(R.id.listview);
		// The text button of the first row opens messaging for the group.
		buttons.getAdapter().getView(0, null, buttons).findViewById(R.id.textButton).performClick();
		assertEquals(group, next(MessageActivity.class).callerPhoneNoStr);
		clickLabel(screen, "Exit group");
		confirm();
		// Exit queues an unsynced group row for this device, records an "exit" notice, and returns
		// to Home.
		boolean exitRow = false;
		for (com.tortavia.ims.bean.GroupDetails member : db.getNonSyncGroupContacts()) {
			exitRow |= me.equals(member.getGroupCallerId());
		}
		assertTrue(exitRow);
		boolean exitNotice = false;
		for (MessageDetails m : db.getMessageDetailsByNo(group)) {
			exitNotice |= "exit".equals(m.getMessage());
		}
		assertTrue(exitNotice);
		next(HomeTabActivity.class);
	}

	@Test
	public void aGroupThatIsLeftIsDeletedLocally() {
		String group = "#1000000778";
		long groupId = addCaller(group, "Old team", Constant.IMS_GROUP);
		addMember(group, friend, "Y");
		ContactsActivity screen = contact(group, groupId);
		// Deleting the group removes it locally and closes its screen.
		clickLabel(screen, "Delete group");
		confirm();
		assertNull(db.getCallerByPhoneNo(group));
		assertTrue(screen.isFinishing());
	}
}
