/*
 * Tests ContactUtil's upload of pending contacts and group members, and its restore of the user's
 * own contacts from the server. It also checks what both calls return when the server refuses or
 * cannot be reached. The success case builds a two-member group, syncs it, and checks the rows the
 * server hands the friend. It then deletes the friend locally and pulls it back.
 */
package com.tortavia.ims.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tortavia.ims.AppHost;
import com.tortavia.ims.TestServer;
import com.tortavia.ims.dao.DatabaseHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactUtilTest {

	@Rule
	public TestServer server = new TestServer();

	private Application app;
	private DatabaseHelper db;
	private String me;
	private String friend;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		db = server.device("9800000011");
		me = Util.getIMSNo();
		friend = server.register("+919800000012", "Friend");
	}

	private void addCaller(String no, String name, String type) {
		AppHost.addCaller(db, no, name, type, "SELF");
	}

	private void addMember(String group, String no, String isAdmin) {
		AppHost.addMember(db, group, no, isAdmin, "N");
	}

	@Test
	public void contactsAndGroupsAreSyncedAndRestored() {
		// The reply is split on "~" and its second field taken as the new group's number.
		String group = Util.createGroup(me + "-1", "Team", "A", null).split("~")[1];
		addCaller(friend, "Friend", "IMS");
		addCaller(group, "Team", Constant.IMS_GROUP);
		addMember(group, me, "Y");
		addMember(group, friend, "N");

		assertEquals("4PUSHED", ContactUtil.syncContacts(app, db));
		assertTrue(db.getNonSyncContacts().isEmpty() && db.getNonSyncGroupContacts().isEmpty());
		String pulled = server.post("apps_info.php", "imsNo", friend, "i", "~x~");
		// The friend receives the group's row and its own member row, marked A for added and N for
		// not admin.
		assertTrue(pulled, pulled.contains(group + "~Team~") && pulled.contains(group + "~" + friend + "~A~N"));

		db.removeCallers(db.getCallerByPhoneNo(friend).getCallerId());
		ContactUtil.pullMyContacts(db);
		assertEquals("Friend", db.getCallerByPhoneNo(friend).getCallerName());
		assertEquals(2, db.getGroupContacts(group).size());
	}

	@Test
	public void refusedOrFailedSyncLeavesRowsPending() {
		addCaller(friend, "Friend", "IMS");
		// An unregistered number makes the server refuse. Sync then returns "" and the pull
		// returns "0", and the local caller stays in place.
		Util.setIMSNo("#1999999999");
		assertEquals("", ContactUtil.syncContacts(app, db));
		assertEquals("0", ContactUtil.pullMyContacts(db));
		assertEquals("Friend", db.getCallerByPhoneNo(friend).getCallerName());
		// Port 1 on localhost makes the connection fail. Sync then returns CHNBP, and the row is
		// still counted as not synced.
		ConnectionUtil.hostUrl = "localhost:1/";
		ConnectionUtil.setConnectionMode("true");
		assertEquals("CHNBP", ContactUtil.syncContacts(app, db));
		assertEquals(1, db.getNonSyncContacts().size());
	}
}
