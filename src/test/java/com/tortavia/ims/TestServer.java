package com.tortavia.ims;

import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.util.Constant;
import com.tortavia.ims.util.ConnectionUtil;

import org.junit.rules.ExternalResource;

import java.util.HashMap;
import java.util.Map;

import imsserver.ImsServer;

/**
 * Runs the IMS server replacement in-process for one test, and lets the test act as other users.
 */
public class TestServer extends ExternalResource {

	public ImsServer server;

	@Override
	protected void before() throws Throwable {
		server = ImsServer.start(0);
	}

	@Override
	protected void after() {
		try {
			server.stop();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Points the app at the server through property "500", as a run does before the app starts. */
	public void connect(DatabaseHelper db) {
		db.setProperty(Constant.HOST_NAME, "localhost:" + server.getPort());
		ConnectionUtil.hostUrl = db.getPropertyValue(Constant.HOST_NAME) + "/";
		ConnectionUtil.setConnectionMode("true");
	}

	/** A reply of the server to another user's request, given as name/value pairs. */
	public String post(String endpoint, String... keyValues) {
		Map<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put(keyValues[i], keyValues[i + 1]);
		}
		synchronized (server) {
			return server.answer(endpoint, params);
		}
	}

	/** A device registered with this mobile number (+91), installed and pointed at the server. */
	public DatabaseHelper device(String mobileNo) throws Exception {
		AppHost.install();
		DatabaseHelper db = AppHost.registered(register("+91" + mobileNo, "Me"), mobileNo);
		connect(db);
		return db;
	}

	/** Registers a mobile number through an invitation; returns its IMS number. */
	public String register(String mobileNo, String name) {
		post("apps_invite.php", "from", "+910000000000", "to", mobileNo, "code", "123456");
		post("apps_validate_invite.php", "mobileNo", mobileNo, "code", "123456");
		return post("apps_register.php", "mobileNo", mobileNo, "countryCode", "+91", "name", name).split("~")[1];
	}
}
