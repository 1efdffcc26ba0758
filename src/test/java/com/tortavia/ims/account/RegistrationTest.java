/*
 * Drives registration through the app's own screens against an in-process server. setUp installs
 * the app, backs the contacts and SMS providers with FakeProvider, and stores the server's host.
 * Helpers fill the phone book, walk from the launcher through the registration form, and finish
 * the profile up to Home. One test registers two numbers in turn on the same emulated device,
 * wiping the app database between them, and checks that the second finds the first in its phone
 * book. The other checks that a missing or wrong invitation code stops the flow.
 */
package com.tortavia.ims.account;

import static com.tortavia.ims.AppHost.app;
import static com.tortavia.ims.AppHost.next;
import static com.tortavia.ims.AppHost.waitForNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.tortavia.ims.AppHost;
import com.tortavia.ims.FakeProvider;
import com.tortavia.ims.R;
import com.tortavia.ims.TestServer;
import com.tortavia.ims.contacts.FindFriendActivity;
import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.tabactivity.HomeTabActivity;
import com.tortavia.ims.util.Constant;
import com.tortavia.ims.util.Util;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	/**
	 * As an ExternalResource rule, the server starts before each test and stops after it.
	 */
	@Rule
	public TestServer server = new TestServer();

	private FakeProvider contacts;
	private FakeProvider sms;

	@Before
	public void setUp() throws Exception {
		AppHost.install();
		contacts = Robolectric.setupContentProvider(FakeProvider.class, ContactsContract.AUTHORITY);
		sms = Robolectric.setupContentProvider(FakeProvider.class, "sms");
		// Written before any screen starts, so registration requests go to this test's server.
		new DatabaseHelper(app()).setProperty(Constant.HOST_NAME, "localhost:" + server.server.getPort());
	}

	private void addPhoneContact(long id, String name, String number) {
		// Two rows per contact, as the contacts provider keeps them: a Contacts row with
		// has_phone_number set, and a Phone row linked by contact_id, with data2 the mobile type
		// and data1 the number.
		contacts.add(ContactsContract.Contacts.CONTENT_URI, "_id", id, "display_name", name, "has_phone_number", "1");
		contacts.add(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "contact_id", id, "data2",
				ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, "data1", number);
	}

	/** Registers this device's number through the app's own screens, from the launcher to Home. */
	private RegistrationActivity getStarted(String mobileNo, String code) {
		AppHost.launch().findViewById(R.id.getStarted).performClick();
		RegistrationActivity registration = next(RegistrationActivity.class);
		((EditText) registration.findViewById(R.id.activationCode)).setText(code);
		EditText mobile = (EditText) registration.findViewById(R.id.regMobileNo);
		mobile.setText(mobileNo);
		// The IME done action submits the form without pressing a button.
		mobile.onEditorAction(EditorInfo.IME_ACTION_DONE);
		return registration;
	}

	private void createProfile(String name) {
		// Each screen is awaited in the order the app opens them: profile, friend finder, then
		// Home.
		CreateProfileActivity profile = waitForNext(CreateProfileActivity.class);
		((EditText) profile.findViewById(R.id.firstName)).setText(name);
		profile.findViewById(R.id.register).performClick();
		waitForNext(FindFriendActivity.class);
		waitForNext(HomeTabActivity.class);
	}

	@Test
	public void twoNumbersRegisterOneInvitedByTheOtherAndFindEachOther() {
		// The server holds this invitation code first, and getStarted enters the same code.
		server.post("apps_invite.php", "from", "+910000000000", "to", "+919800000101", "code", "424242");
		// Bina's number is in local form with a space, and the other number is in a foreign
		// format, so the phone book holds mixed formats.
		addPhoneContact(1, "Bina", "98000 00102");
		addPhoneContact(2, "Nobody", "+44 20 7946 0000");
		getStarted("9800000101", "424242");
		createProfile("Asha");
		DatabaseHelper db = new DatabaseHelper(app());
		String asha = db.getPropertyValue(Constant.IMS_NO_KEY);
		assertTrue(asha.startsWith("#"));
		assertEquals("9800000101", db.getPropertyValue(Constant.MOBILE_NO_KEY));
		assertEquals("+91", db.getPropertyValue(Constant.COUNTRY_CODE_KEY));
		// Registration creates exactly one account of the IMS type.
		assertEquals(1, AccountManager.get(app()).getAccountsByType(Util.IMS_ACCOUNT_TYPE).length);
		// with no stored password, the next start takes the account's
		String password = db.getPropertyValue(Constant.KEY);
		// The key constant is parsed as a number to delete that property row, so the next launch
		// finds no stored password.
		db.deletePropertyConfig(Long.parseLong(Constant.KEY));
		AppHost.launch();
		assertEquals(HomeTabActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertEquals(password, db.getPropertyValue(Constant.KEY));

		// Asha invites Bina; the invitation goes out as an SMS
		com.tortavia.ims.contacts.InviteFriendActivity invite = AppHost.open(com.tortavia.ims.contacts.InviteFriendActivity.class,
				new android.content.Intent(app(), com.tortavia.ims.contacts.InviteFriendActivity.class));
		((EditText) invite.findViewById(R.id.phoneNoText)).setText("9800000102");
		invite.findViewById(R.id.inviteButton).performClick();
		// The positive button of the confirmation dialog sends the invitation; the SMS goes out
		// later, so the test waits for it.
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
		String text = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
		assertEquals("+919800000102", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		// The text must begin with the invite constant and end with Asha's IMS number, which the
		// second device later reads back.
		assertTrue(text, text.startsWith(Constant.INVITE_MESSAGE) && text.endsWith("My IMS no is " + asha + "."));

		// Bina's device: the invitation SMS is read, and Asha is in Bina's phone book
		app().deleteDatabase("imsManager");
		new DatabaseHelper(app()).setProperty(Constant.HOST_NAME, "localhost:" + server.server.getPort());
		// An inbox SMS (type 1) from Asha's number carrying the invitation text; getStarted is
		// then given no code.
		sms.add(Uri.parse("content://sms"), "_id", 1, "address", "+919800000101", "date", 1L, "body", text, "type", "1", "read", 1);
		addPhoneContact(3, "Asha", "+91 98000 00101");
		getStarted("9800000102", "");
		createProfile("Bina");
		DatabaseHelper bina = new DatabaseHelper(app());
		// Asha is found by her IMS number under her phone book name, with the Friend subtype.
		assertEquals("Asha", bina.getCallerByPhoneNo(asha).getCallerName());
		assertEquals("Friend", bina.getCallerByPhoneNo(asha).getCallerSubType());
	}

	@Test
	public void wrongOrMissingInvitationCodeStaysOnRegistration() {
		server.post("apps_invite.php", "from", "+910000000000", "to", "+919800000103", "code", "111111");
		RegistrationActivity registration = getStarted("9800000103", "");
		// Submitting with an empty code only shows this prompt.
		assertEquals("Please enter your 6 digit invitation code sent in invitation and click next.", ShadowToast.getTextOfLatestToast());
		((EditText) registration.findViewById(R.id.activationCode)).setText("222222");
		registration.findViewById(R.id.register).performClick();
		// The server check finishes later, so the test waits for the error toast; after it, no
		// activity has started and no mobile number is stored.
		AppHost.waitFor(() -> "Invalid invitation code.Please enter valid invitation code.".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertNull(new DatabaseHelper(app()).getPropertyValue(Constant.MOBILE_NO_KEY));
	}
}
