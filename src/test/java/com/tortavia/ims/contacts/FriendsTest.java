/*
 * Tests contact matching and invitations against a test server rule and a fake phone book
 * installed as the contacts provider. setUp signs this device in, registers one joined number, and
 * fills the fake book with two people, of whom only the friend has joined at that point. HeldBook
 * can pause any phone-number query until the test releases it, so a test can check the screen
 * while a sync is still reading. Tests drive the activities through AppHost helpers, then check
 * caller rows, toasts and dialogs.
 */
package com.tortavia.ims.contacts;

import static com.tortavia.ims.AppHost.app;
import static com.tortavia.ims.AppHost.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;

import com.tortavia.ims.AppHost;
import com.tortavia.ims.FakeProvider;
import com.tortavia.ims.R;
import com.tortavia.ims.TestServer;
import com.tortavia.ims.dao.DatabaseHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	@Rule
	public TestServer server = new TestServer();

	/**
	 * Helper for this device's database, from server.device; tests read caller rows from it
	 * directly.
	 */
	private DatabaseHelper db;
	/**
	 * IMS number the server gave the friend's phone number; a sync should write it onto the
	 * friend's caller row.
	 */
	private String friend;

	/** The phone book; a test may hold back its numbers until it lets them go. */
	public static class HeldBook extends FakeProvider {
		/**
		 * Counted down once a held phone query has started, so the test knows the read is under
		 * way.
		 */
		static CountDownLatch asked;
		/**
		 * While null, queries pass straight through; once set, every phone-number query waits on
		 * it.
		 */
		static CountDownLatch answer;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Only phone-number queries are held, and asked must be set whenever answer is, since
			// it is counted down without a null check.
			if (answer != null && uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
				asked.countDown();
				try {
					// The ten-second limit means a latch that is never released slows the query
					// but cannot hang it; the await result is ignored.
					answer.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// query cannot throw a checked exception, so the interrupt is rethrown
					// unchecked.
					throw new IllegalStateException(e);
				}
			}
			return super.query(uri, projection, selection, args, sortOrder);
		}
	}

	@Before
	public void setUp() throws Exception {
		db = server.device("9800000201");
		friend = server.register("+919800000202", "Friend");
		// The latches are static, so a latch left set by an earlier test would otherwise hold this
		// test's queries.
		HeldBook.answer = null;
		FakeProvider contacts = Robolectric.setupContentProvider(HeldBook.class, ContactsContract.AUTHORITY);
		// The friend's number is written with a leading 0 and a space, yet the test later looks it
		// up as +919800000202.
		String[][] book = { { "Friend", "098000 00202" }, { "Stranger", "9800000299" } };
		for (int i = 0; i < book.length; i++) {
			// The contact row and its phone row share id i through contact_id; data2 is the phone
			// type and data1 the number.
			contacts.add(ContactsContract.Contacts.CONTENT_URI, "_id", i, "display_name", book[i][0], "has_phone_number", "1");
			contacts.add(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "contact_id", i, "data2",
					ContactsContract.CommonDataKinds.Phone.TYPE_HOME, "data1", book[i][1]);
		}
	}

	/**
	 * Opens a fresh invite screen, types the number and presses invite, returning the screen for
	 * further checks.
	 */
	private InviteFriendActivity invite(String number) {
		InviteFriendActivity invite = open(InviteFriendActivity.class, new Intent(app(), InviteFriendActivity.class));
		((EditText) invite.findViewById(R.id.phoneNoText)).setText(number);
		invite.findViewById(R.id.inviteButton).performClick();
		return invite;
	}

	@Test
	public void phoneBookIsMatchedAgainstImsNumbers() throws Exception {
		InviteFriendActivity invite = open(InviteFriendActivity.class, new Intent(app(), InviteFriendActivity.class));
		AppHost.selectMenu(invite, "Sync Contact");
		// The first sync finds one of the two book entries on IMS; the friend's row gets the IMS
		// number and the stranger's row gets "0".
		AppHost.waitFor(() -> "1 contacts have IMS.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(friend, db.getCallerByPhoneNo("+919800000202").getCallerLocation());
		assertEquals("0", db.getCallerByPhoneNo("+919800000299").getCallerLocation());

		// the stranger joins; a later sync finds the stored row and writes the IMS number onto it
		String stranger = server.register("+919800000299", "Stranger");
		invite = open(InviteFriendActivity.class, new Intent(app(), InviteFriendActivity.class));
		ListView rows = (ListView) invite.findViewById(R.id.listview);
		assertEquals(2, rows.getAdapter().getCount());
		// Both latches are set before the menu is chosen, so the sync's first phone query is held.
		HeldBook.asked = new CountDownLatch(1);
		HeldBook.answer = new CountDownLatch(1);
		AppHost.selectMenu(invite, "Sync Contact");
		// while the phone book is read, the rows on screen keep their contacts
		assertTrue(HeldBook.asked.await(10, TimeUnit.SECONDS));
		// Mid-read, the list still shows both stored contacts rather than an emptied list.
		assertEquals(2, rows.getAdapter().getCount());
		HeldBook.answer.countDown();
		AppHost.waitFor(() -> stranger.equals(db.getCallerByPhoneNo("+919800000299").getCallerLocation()));
		assertEquals("Phone Contact", db.getCallerByPhoneNo("+919800000299").getCallerType());
	}

	@Test
	public void findFriendAddsTheMatchesAsFriends() {
		FindFriendActivity find = open(FindFriendActivity.class, new Intent(app(), FindFriendActivity.class));
		// The search runs on opening, before any menu item is chosen.
		AppHost.waitFor(() -> "1 friends found.".equals(ShadowToast.getTextOfLatestToast()));
		AppHost.selectMenu(find, "Sync Contact");
		assertEquals("Friend", db.getCallerByPhoneNo(friend).getCallerSubType());
		assertEquals("IMS", db.getCallerByPhoneNo(friend).getCallerType());
	}

	@Test
	public void anAlreadyJoinedNumberIsOfferedAsAContact() {
		invite("9800000202");
		// The first dialog's positive button leads to a second dialog whose positive button opens
		// a caller form filled with the friend's IMS number.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().equals("Add to Contract"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		CreateCallerActivity caller = AppHost.next(CreateCallerActivity.class);
		assertEquals(friend, ((EditText) caller.findViewById(R.id.callerPhoneNo)).getText().toString());
	}

	@Test
	public void anEmptyNumberIsNotInvited() {
		invite("");
		assertEquals("Please phone number", ShadowToast.getTextOfLatestToast());
		// An empty number stops at the toast, with no dialog shown.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
