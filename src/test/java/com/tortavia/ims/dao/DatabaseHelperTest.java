/*
 * Checks DatabaseHelper directly on a Robolectric application: caller upsert and soft delete,
 * which callers count as unsynced, the property store's insert and update rules, and the status
 * path of an outgoing message. setUp sets the device's own IMS number through Util before each
 * test, and the message tests use it as sender or receiver. Each test builds rows as plain beans
 * and reads them back through the helper's queries.
 */
package com.tortavia.ims.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tortavia.ims.bean.CallerDetails;
import com.tortavia.ims.bean.MessageDetails;
import com.tortavia.ims.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	private DatabaseHelper db;

	@Before
	public void setUp() {
		db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		Util.setIMSNo("#1000000001");
	}

	/**
	 * Sets only number, name, type and creator; every other field keeps the bean's default.
	 */
	static CallerDetails caller(String no, String name, String type, String createdBy) {
		CallerDetails c = new CallerDetails();
		c.setCallerPhoneNo(no);
		c.setCallerName(name);
		c.setCallerType(type);
		c.setCreatedBy(createdBy);
		return c;
	}

	@Test
	public void callerIsUpsertedByNumberSuffixAndSoftDeleted() {
		long id = db.createCaller(caller("+919876543210", "Ravi", "IMS", "SELF"));
		CallerDetails again = caller("9876543210", "Ravi Kumar", "IMS", "SELF");
		// The number without the +91 prefix finds the existing row, so createCaller updates it and
		// returns 1, and the row keeps its first id.
		assertEquals(1, db.createCaller(again));
		assertEquals("Ravi Kumar", db.getCallerByPhoneNo("9876543210").getCallerName());
		assertEquals(id, db.getCallerByPhoneNo("9876543210").getCallerId());

		db.deleteCallers(id);
		// Deleting hides the caller from lookups, but the row stays listed as unsynced with sync
		// action "D".
		assertNull(db.getCallerByPhoneNo("9876543210"));
		CallerDetails deleted = db.getNonSyncContacts().get(0);
		assertEquals("D", deleted.getSyncAction());
	}

	@Test
	public void nonSyncContactsLeaveOutPersonalSyncedAndPublicCallers() {
		// Of four callers only the first qualifies: a Personal type, a PUBLIC creator or isSync
		// "Y" each keeps a caller out of the list.
		db.createCaller(caller("#1000000002", "Friend", "IMS", "SELF"));
		db.createCaller(caller("#1000000003", "Own", "Personal", "SELF"));
		db.createCaller(caller("#1000000004", "Public", "IMS", "PUBLIC"));
		CallerDetails synced = caller("#1000000005", "Synced", "IMS", "SELF");
		synced.setIsSync("Y");
		db.createCaller(synced);
		List<CallerDetails> pending = db.getNonSyncContacts();
		assertEquals(1, pending.size());
		assertEquals("#1000000002", pending.get(0).getCallerPhoneNo());
	}

	@Test
	public void propertiesAreInsertedOnceAndUpdatedOnlyWhenPresent() {
		// Updating a missing key changes nothing, returns 0 and does not create the key.
		assertEquals(0, db.updatedPropertyValue("KEY", "one"));
		assertNull(db.getPropertyValue("KEY"));
		db.setProperty("KEY", "one");
		// A second setProperty on an existing key returns -1 and leaves "one" in place; only
		// updatedPropertyValue replaces it.
		assertEquals(-1, db.setProperty("KEY", "two"));
		assertEquals(1, db.updatedPropertyValue("KEY", "three"));
		assertEquals("three", db.getPropertyValue("KEY"));
	}

	@Test
	public void pendingMessageIsSentThenDelivered() {
		MessageDetails m = new MessageDetails();
		m.setFromNo(Util.getIMSNo());
		m.setToNo("#1000000002");
		m.setNo("#1000000002");
		m.setMessage("Hello");
		m.setStatus("N");
		m.setMessageType("O");
		m.setMessageCreatedOn(new Date());
		long id = db.createMessage(m);
		// Status "N" makes the new message pending.
		assertEquals(1, db.getPendingMessageDetails().size());
		// read back by id on a device east of UTC
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		// Kolkata is UTC+5:30, so a time stored or read as local time would come back shifted by
		// 19800 seconds.
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			// Only whole seconds are compared.
			assertEquals(m.getMessageCreatedOn().getTime() / 1000, db.getMessageDetails(id).getMessageCreatedOn().getTime() / 1000);
		} finally {
			// The default zone is restored even if the assertion fails, so later tests see the
			// original zone.
			java.util.TimeZone.setDefault(zone);
		}

		m.setMessageId(id);
		m.setStatus("S");
		m.setServerMessageId("77");
		db.updateMessageDetails(m);
		// Status "S" with a server id takes the message out of the pending list; the delivery
		// report then finds it by server id "77" and sets "D".
		assertEquals(0, db.getPendingMessageDetails().size());
		assertEquals(1, db.updateMessageDeliveryReport("77"));
		assertEquals("D", db.getMessageDetails(id).getStatus());
	}

	@Test
	public void conversationsShowTheNewestMessageOfEachNumber() {
		for (String text : new String[] { "Older", "Newer" }) {
			MessageDetails m = new MessageDetails();
			m.setFromNo("#1000000002");
			m.setToNo(Util.getIMSNo());
			m.setNo("#1000000002");
			m.setMessage(text);
			m.setStatus("D");
			m.setMessageType("I");
			// "Older" is stamped 3600000 ms, one hour, earlier and is inserted first, so the
			// grouped row must pick by time.
			m.setMessageCreatedOn(new Date(System.currentTimeMillis() - ("Newer".equals(text) ? 0 : 3600000)));
			db.createMessage(m);
		}
		assertEquals("Newer", db.getAllGroupedCallDetails().get(0).getMessage());
	}
}
