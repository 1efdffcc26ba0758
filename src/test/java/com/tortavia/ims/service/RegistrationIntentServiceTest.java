/*
 * Checks that RegistrationIntentService, started with SYNC_INSTANCES, stores the instance id and
 * token that Util holds afterwards. It also checks that the token is uploaded to the server for
 * the registered user.
 */
package com.tortavia.ims.service;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.firebase.provider.FirebaseInitProvider;
import com.tortavia.ims.TestServer;
import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.util.Constant;
import com.tortavia.ims.util.Util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest {

	@Rule
	public TestServer server = new TestServer();

	@Test
	public void changedTokenIsUploadedAndStored() {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		server.connect(db);
		String me = server.register("+919800000021", "Me");
		Util.setIMSNo(me);
		// Both stored values are "old", so whatever id and token the service obtains counts as a
		// change.
		db.setProperty(Constant.INSTANCE_ID, "old");
		db.setProperty(Constant.INSTANCE_TOKEN, "old");

		// the host starts the app's providers with its process, Firebase's among them
		Robolectric.setupContentProvider(FirebaseInitProvider.class);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegistrationIntentService.class);
		intent.putExtra("SYNC_INSTANCES", "SYNC_INSTANCE");
		Robolectric.buildIntentService(RegistrationIntentService.class, intent).create().handleIntent();

		// Util.InstanceToken and Util.InstanceID are read after the service ran, so the checks
		// compare with the values it left there, not with fixed strings.
		assertEquals(Util.InstanceToken, server.server.users.get(me).token);
		assertEquals(Util.InstanceID, db.getPropertyValue(Constant.INSTANCE_ID));
		assertEquals(Util.InstanceToken, db.getPropertyValue(Constant.INSTANCE_TOKEN));
	}
}
