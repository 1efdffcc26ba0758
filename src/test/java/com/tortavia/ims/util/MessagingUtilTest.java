/*
 * Tests MessagingUtil.sendReceiveInfo, the exchange that uploads pending messages and takes in
 * what the server holds for this user: messages, delivery reports, group and member rows and
 * picture notices. The main test prepares all of these on the server as the friend and runs one
 * exchange. After checking the local rows, it lets the friend collect the messages and runs a
 * second exchange that brings back delivery reports. The failure test covers both a refused number
 * and an unreachable host.
 */
package com.tortavia.ims.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tortavia.ims.AppHost;
import com.tortavia.ims.TestServer;
import com.tortavia.ims.bean.CallerDetails;
import com.tortavia.ims.bean.MessageDetails;
import com.tortavia.ims.dao.DatabaseHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class MessagingUtilTest {

	@Rule
	public TestServer server = new TestServer();

	private Application app;
	private DatabaseHelper db;
	private String me;
	private String friend;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		db = server.device("9800000001");
		me = Util.getIMSNo();
		friend = server.register("+919800000002", "Friend");
		Util.imsPassword = "DQIKBKAKKAR";
	}

	/**
	 * Creates a local outgoing message in status N, the status the exchange picks up for upload.
	 */
	private long pending(String to, String text) {
		return db.createMessage(AppHost.message(me, to, to, text, "N", "O"));
	}

	@Test
	public void sendReceiveInfoSendsPendingMessagesAndPullsWhatIsAddressedHere() {
		server.post("apps_info.php", "imsNo", friend, "i", "0~x~@!!" + me + "~" + SecurityUtil.encrypt("Hi there", null) + "~I");
		String group = server.post("apps_create_group.php", "imsNo", friend, "name", "Team", "action", "A", "pic", "").split("~")[1];
		// the member is added before the creator's app has pushed the group's own row
		server.post("apps_sync_contacts.php", "imsNo", friend, "info", "^*^" + group + "~" + me + "~A~A~N");
		// The friend already shares the group with me, so the new picture is queued for me.
		server.post("apps_update_profile.php", "imsNo", friend, "pic", "cGlj", "status", "Hi", "name", "Friend");
		long one = pending(friend, "One");
		long two = pending(friend, "Two");

		String result = MessagingUtil.sendReceiveInfo(app, db);

		assertTrue(result, result.contains(Constant.MESSAGE_SENT) && result.contains(Constant.MESSAGE_RECEIVED));
		assertEquals("S", db.getMessageDetails(one).getStatus());
		assertNotNull(db.getMessageDetails(two).getServerMessageId());
		boolean received = false;
		for (MessageDetails m : db.getMessageDetailsByNo(friend)) {
			received |= "Hi there".equals(m.getMessage()) && friend.equals(m.getFromNo());
		}
		assertTrue(received);
		CallerDetails groupCaller = db.getCallerByPhoneNo(group);
		assertEquals("Team", groupCaller.getCallerName());
		assertEquals(Constant.IMS_GROUP, groupCaller.getCallerType());
		assertEquals(2, db.getGroupContacts(group).size());
		assertEquals("1", db.getCallerByPhoneNo(friend).getCallerCountry());

		// When the friend collects both messages, the server queues delivery reports for me, and
		// the second exchange turns these into status D.
		String pulled = server.post("apps_info.php", "imsNo", friend, "i", "~x~");
		assertTrue(pulled.contains(SecurityUtil.encrypt("One", null).trim()) && pulled.contains(SecurityUtil.encrypt("Two", null).trim()));
		MessagingUtil.sendReceiveInfo(app, db);
		assertEquals("D", db.getMessageDetails(one).getStatus());
		assertEquals("D", db.getMessageDetails(two).getStatus());
	}

	@Test
	public void failedExchangesLeaveMessagesPending() {
		long one = pending(friend, "One");
		Util.setIMSNo("#1999999999");
		pending(friend, "Not mine");
		// With an unregistered number the server refuses the exchange, and sendReceiveInfo returns
		// an empty string.
		assertEquals("", MessagingUtil.sendReceiveInfo(app, db));
		Util.setIMSNo(me);
		ConnectionUtil.hostUrl = "localhost:1/";
		ConnectionUtil.setConnectionMode("true");
		assertEquals("", MessagingUtil.sendReceiveInfo(app, db));
		// Neither failed exchange may change the first message, which stays N.
		assertEquals("N", db.getMessageDetails(one).getStatus());
	}
}
