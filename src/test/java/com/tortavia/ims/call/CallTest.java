/*
 * Tests the call screen against an in-process server, with the test playing the other device over
 * loopback sockets. setUp registers this device and a friend on the server and saves the friend as
 * a contact. Each test opens CallActivity by intent or drives it by broadcast, then checks the
 * signals on the server and the audio on the sockets. For an outgoing call the screen listens on
 * port 5000 and the test connects twice. For a call back or an incoming call the test listens on
 * 5000 and accepts two connections, the first of which carries the app's outgoing audio.
 */
package com.tortavia.ims.call;

import static com.tortavia.ims.AppHost.app;
import static com.tortavia.ims.AppHost.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.tortavia.ims.AppHost;
import com.tortavia.ims.IncomingCallActivity;
import com.tortavia.ims.R;
import com.tortavia.ims.TestServer;
import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.util.Util;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The other device's side of a call is played by the test over loopback sockets on port 5000.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

	@Rule
	public TestServer server = new TestServer();

	private String me;
	private String friend;

	@Before
	public void setUp() throws Exception {
		DatabaseHelper db = server.device("9800000701");
		me = Util.getIMSNo();
		friend = server.register("+919800000702", "Friend");
		AppHost.addCaller(db, friend, "Friend", "IMS", "SELF");
	}

	/**
	 * Uses the platform default charset; the server's replies are searched for messages in this
	 * encoded form.
	 */
	private static String encoded(String text) {
		return java.util.Base64.getEncoder().encodeToString(text.getBytes());
	}

	/**
	 * Blocks up to 10 s for the first bytes, then returns how many were read (at most 64), or -1
	 * if the peer closed; a timeout throws.
	 */
	private static int readSome(Socket socket) throws Exception {
		socket.setSoTimeout(10000);
		InputStream in = socket.getInputStream();
		return in.read(new byte[64]);
	}

	/** Whether the thread runs the loop that startReceiving starts. */
	private static boolean playsAudio(Thread thread) {
		// A thread counts if any frame runs in a nested class of CallActivity whose enclosing
		// method is startReceiving. The class is loaded without initializing it, and
		// getEnclosingMethod is null for member classes, so those are skipped.
		for (StackTraceElement frame : thread.getStackTrace()) {
			if (!frame.getClassName().startsWith(CallActivity.class.getName() + "$")) {
				continue;
			}
			try {
				java.lang.reflect.Method started = Class.forName(frame.getClassName(), false, CallActivity.class.getClassLoader()).getEnclosingMethod();
				if (started != null && "startReceiving".equals(started.getName())) {
					return true;
				}
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return false;
	}

	@Test
	public void outgoingCallSignalsTheFriendAndCarriesAudio() throws Exception {
		CallActivity call = open(CallActivity.class, new Intent(app(), CallActivity.class).putExtra("type", "newCall")
				.putExtra("callerPhoneNo", friend));
		assertEquals("Friend", ((TextView) call.findViewById(R.id.callerName)).getText().toString());
		AppHost.runServices();
		String signal = server.post("apps_info.php", "imsNo", friend, "i", "~x~");
		// Six Base64 characters carry 36 bits, which is 4.5 bytes, so they depend only on the five
		// bytes of "CALL ". That lets them match the start of the encoded message whatever
		// follows.
		assertTrue(signal, signal.contains(encoded("CALL ").substring(0, 6)) && signal.contains("~S~"));

		// serverSocket is set once the screen listens; connecting before that would be refused.
		AppHost.waitFor(() -> call.serverSocket != null);
		Socket first = new Socket(InetAddress.getLoopbackAddress(), 5000);
		Socket second = new Socket(InetAddress.getLoopbackAddress(), 5000);
		// The test writes on its first connection and expects bytes on its second, so the app
		// receives on the first connection it accepts and sends on the second.
		AppHost.waitFor(() -> "Receiving".equals(((TextView) call.findViewById(R.id.callDuration)).getText().toString()));
		first.getOutputStream().write(new byte[256]);
		assertTrue(readSome(second) > 0);

		call.findViewById(R.id.speker).performClick();
		assertEquals("Off", ((Button) call.findViewById(R.id.speker)).getText().toString());
		call.findViewById(R.id.endCall).performClick();
		assertTrue(call.isFinishing());
		AppHost.runServices();
		// After ending the call, an ENDCALL message must reach the friend through the server.
		assertTrue(server.post("apps_info.php", "imsNo", friend, "i", "~x~").contains(encoded("ENDCALL")));
		first.close();
		second.close();
	}

	@Test
	public void aCallBackConnectsWithoutEndingTheCall() throws Exception {
		CallActivity call = open(CallActivity.class, new Intent(app(), CallActivity.class).putExtra("type", "newCall")
				.putExtra("callerPhoneNo", friend));
		AppHost.waitFor(() -> call.serverSocket != null);
		// the app's tasks run one after another: this one opens the other side's socket once the
		// waiting task has ended, before the reconnecting task runs
		final ServerSocket[] callee = new ServerSocket[1];
		// With a backlog of 2, both connections the app opens are queued until accept is called.
		new android.os.AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... none) {
				try {
					callee[0] = new ServerSocket(5000, 2, InetAddress.getLoopbackAddress());
				} catch (java.io.IOException e) {
					throw new IllegalStateException(e);
				}
				return null;
			}
		}.execute();
		Intent callBack = new Intent(CallActivity.CallActivityRequestReceiver.PROCESS_RESPONSE).addCategory(Intent.CATEGORY_DEFAULT);
		app().sendBroadcast(callBack.putExtra("type", "callBack").putExtra("callerPhoneNo", friend).putExtra("message", "CALLBACK 127.0.0.1 lo"));
		AppHost.waitFor(() -> "Sending".equals(((TextView) call.findViewById(R.id.callDuration)).getText().toString()));
		// accept blocks until the app connects; try-with-resources closes both sockets and the
		// listener even when an assertion fails.
		try (ServerSocket other = callee[0]; Socket sending = other.accept(); Socket receiving = other.accept()) {
			assertFalse(call.isFinishing());
			assertTrue(readSome(sending) > 0);
			AppHost.runServices();
			// A call back must not send ENDCALL to the friend.
			assertFalse(server.post("apps_info.php", "imsNo", friend, "i", "~x~").contains(encoded("ENDCALL")));
			call.findViewById(R.id.endCall).performClick();
		}
	}

	@Test
	public void incomingCallFromANumberOutsideTheContactsIsReceivedAndEndedByTheCaller() throws Exception {
		// The stranger is registered on the server but not saved as a contact, so the screen shows
		// the raw IMS number as the name.
		String stranger = server.register("+919800000703", "Stranger");
		// The test listens before the screen opens, because receiving the call connects out to the
		// address in the CALL message.
		try (ServerSocket caller = new ServerSocket(5000, 2, InetAddress.getLoopbackAddress())) {
			CallActivity call = open(CallActivity.class, new Intent(app(), CallActivity.class).putExtra("type", "incCall")
					.putExtra("callerPhoneNo", stranger).putExtra("message", "CALL 127.0.0.1 lo"));
			assertEquals(stranger, ((TextView) call.findViewById(R.id.callerName)).getText().toString());
			Button receive = (Button) call.findViewById(R.id.endCall);
			assertEquals("Receive", receive.getText().toString());
			receive.performClick();
			Socket sending = caller.accept();
			Socket receiving = caller.accept();
			AppHost.waitFor(() -> "Sending".equals(((TextView) call.findViewById(R.id.callDuration)).getText().toString()));
			assertTrue(readSome(sending) > 0);
			// the caller closes its side: the thread that plays its audio ends
			receiving.close();
			// Closing the test's receiving socket must end the audio loop, so the test polls all
			// live threads until none is inside startReceiving.
			AppHost.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(CallTest::playsAudio));

			Intent end = new Intent(CallActivity.CallActivityRequestReceiver.PROCESS_RESPONSE).addCategory(Intent.CATEGORY_DEFAULT);
			app().sendBroadcast(end.putExtra("type", "endCall").putExtra("callerPhoneNo", stranger));
			// The endCall broadcast finishes the screen once the main looper has run.
			AppHost.idle();
			assertTrue(call.isFinishing());
			sending.close();
			receiving.close();
		}
	}

	@Test
	public void incomingCallOverlayShowsTheCaller() {
		IncomingCallActivity overlay = open(IncomingCallActivity.class, new Intent(app(), IncomingCallActivity.class));
		// The overlay, opened with no extras, still shows a caller type.
		assertTrue(((TextView) overlay.findViewById(R.id.incomingCallerType)).getText().length() > 0);
		assertEquals(me, Util.getIMSNo());
	}
}
