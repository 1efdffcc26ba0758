/*
 * Stand-in for the IMS server, which cannot be had: a small working replacement that keeps its data
 * in memory and computes every reply from what the clients sent. It serves the app's apps_*.php
 * endpoints over http and https on one port (the first byte of a connection tells TLS apart), for
 * the host that the app stores in its property "500". https uses the key store named by the
 * standard javax.net.ssl.keyStore and javax.net.ssl.keyStorePassword system properties.
 *
 * Start: java -Djavax.net.ssl.keyStore=... -Djavax.net.ssl.keyStorePassword=... stubs/server/imsserver/ImsServer.java [port]
 */
package imsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;

public class ImsServer {

	static final String FRESH_DEVICE = "2082-03-10 4:30:00";

	public static class User {
		public String imsNo, mobileNo, countryCode, password, name = "", status = "", pic, instanceId, token;
		public Map<String, String> privacy = new HashMap<>();
		public boolean active = true;
		List<Delivery> messages = new ArrayList<>();
		Set<String> reports = new LinkedHashSet<>(), callers = new LinkedHashSet<>(), members = new LinkedHashSet<>(),
				pics = new LinkedHashSet<>();
		List<Contact> book = new ArrayList<>();
	}

	static class Contact {
		String phone, name, location, typeKey, subTypeKey, callerId;
		long serverId;
	}

	static class Group {
		// "2" is the app's key of its "IMS Group" type, answered from the group's creation on
		String no, name = "", pic, typeKey = "2", subTypeKey = "null";
		long serverId;
		Map<String, String> members = new LinkedHashMap<>();
		// members who left in their current sync; their next exchange may still bring the exit notice
		Set<String> left = new HashSet<>();
	}

	static class Message {
		long id;
		String from, text, type, createdOn;
		boolean reported;
		String imageKey;
	}

	static class Delivery {
		Message message;
		String sentTo;

		Delivery(Message message, String sentTo) {
			this.message = message;
			this.sentTo = sentTo;
		}
	}

	static class Image {
		String img, thumb, ext;
	}

	public final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Group> groups = new LinkedHashMap<>();
	final Map<Long, Message> messages = new HashMap<>();
	final Map<String, Image> images = new HashMap<>();
	final List<String[]> invitations = new ArrayList<>();
	final Set<String> validated = new LinkedHashSet<>();
	long lastNumber = 1000000000L;
	long lastMessage;
	long lastServerId;

	private ServerSocket front;
	private HttpServer http;
	private HttpsServer https;

	public static void main(String[] args) throws Exception {
		ImsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("IMS server replacement on port " + server.getPort());
	}

	/** Starts the server on a loopback port; 0 picks a free one. */
	public static ImsServer start(int port) throws Exception {
		ImsServer server = new ImsServer();
		InetSocketAddress inside = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
		server.http = HttpServer.create(inside, 0);
		server.https = HttpsServer.create(inside, 0);
		server.https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		for (HttpServer s : new HttpServer[] { server.http, server.https }) {
			s.createContext("/", server::handle);
			s.start();
		}
		server.front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(server::accept, "ims-server");
		acceptor.setDaemon(true);
		acceptor.start();
		return server;
	}

	public int getPort() {
		return front.getLocalPort();
	}

	public void stop() throws IOException {
		front.close();
		http.stop(0);
		https.stop(0);
	}

	private void accept() {
		while (!front.isClosed()) {
			try {
				Socket client = front.accept();
				new Thread(() -> forward(client)).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Hands a connection to the https server when it opens with a TLS handshake, else to http. */
	private void forward(Socket client) {
		try (Socket c = client) {
			PushbackInputStream in = new PushbackInputStream(c.getInputStream());
			int first = in.read();
			if (first < 0) {
				return;
			}
			in.unread(first);
			HttpServer target = first == 0x16 ? https : http;
			try (Socket inner = new Socket(InetAddress.getLoopbackAddress(), target.getAddress().getPort())) {
				Thread up = new Thread(() -> pump(in, inner));
				up.start();
				pump(inner.getInputStream(), c);
				up.join();
			}
		} catch (Exception e) {
			// the connection is over
		}
	}

	private static void pump(InputStream in, Socket to) {
		try {
			OutputStream out = to.getOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
				out.flush();
			}
			to.shutdownOutput();
		} catch (IOException e) {
			// the other side closed
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> p = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String path = exchange.getRequestURI().getPath();
		String reply;
		synchronized (this) {
			reply = answer(path.substring(path.lastIndexOf('/') + 1), p);
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	public String answer(String endpoint, Map<String, String> p) {
		User u = users.get(p.getOrDefault("imsNo", ""));
		if (u != null && !u.active) {
			u = null;
		}
		switch (endpoint) {
		case "apps_invite.php":
			return invite(p);
		case "apps_validate_invite.php":
			return validate(p);
		case "apps_register.php":
			return register(p);
		case "apps_info.php":
			return u == null ? "MHNBS" : info(u, p);
		case "apps_sync_contacts.php":
			return u == null ? "CHNBP" : syncContacts(u, p.getOrDefault("info", ""));
		case "apps_restore_my_contact.php":
			return u == null ? "CHNBP" : restore(u);
		case "apps_update_instance.php":
			if (u == null) {
				return "IHNUS";
			}
			u.instanceId = p.get("instanceId");
			u.token = p.get("token");
			return "IHUS";
		case "apps_update_profile.php":
			return u == null ? "UHNS" : updateProfile(u, p);
		case "apps_update_privacy.php":
			if (u == null) {
				return "PUHNS";
			}
			for (String key : new String[] { "family", "relative", "friend", "office", "neighbour" }) {
				u.privacy.put(key, p.get(key));
			}
			return "PUHS";
		case "apps_deactivate.php":
			return u == null ? "Not deleted" : deactivate(u);
		case "apps_create_group.php":
			return u == null ? "UNABLE_TO_DO" : createGroup(u, p);
		case "apps_find_friends.php":
			return u == null ? "NCF" : findFriends(u, p.getOrDefault("numbers", ""));
		case "apps_get_profile_pic.php":
			return profilePic(p.getOrDefault("no", ""));
		case "apps_send_pic.php":
			return u == null ? "Unable to send" : sendPic(u, p);
		case "apps_get_pic.php":
			return getPic(p.getOrDefault("id", ""));
		default:
			return "UNKNOWN";
		}
	}

	// ---- invitations and registration

	static String digits(String no) {
		return no == null ? "" : no.replaceAll("[^0-9]", "");
	}

	/** Numbers match when the digits of one end with those of the other, at least six of them. */
	static boolean sameNumber(String a, String b) {
		String x = digits(a), y = digits(b);
		return Math.min(x.length(), y.length()) >= 6 && (x.endsWith(y) || y.endsWith(x));
	}

	User activeUserByMobile(String mobileNo) {
		for (User user : users.values()) {
			if (user.active && sameNumber(user.mobileNo, mobileNo)) {
				return user;
			}
		}
		return null;
	}

	String invite(Map<String, String> p) {
		String to = p.getOrDefault("to", "");
		User joined = activeUserByMobile(to);
		if (joined != null) {
			return to + " no is already joined in IMS.IMS No is " + joined.imsNo + ".";
		}
		invitations.add(new String[] { to, p.getOrDefault("code", ""), p.getOrDefault("from", "") });
		return "IHBS";
	}

	String validate(Map<String, String> p) {
		String mobileNo = p.getOrDefault("mobileNo", "");
		for (String[] invitation : invitations) {
			if (sameNumber(invitation[0], mobileNo) && invitation[1].equals(p.get("code"))) {
				validated.add(mobileNo);
				return "VALID";
			}
		}
		return "INVALID";
	}

	String register(Map<String, String> p) {
		String mobileNo = p.getOrDefault("mobileNo", "");
		if (!validated.contains(mobileNo)) {
			return "RHNBS";
		}
		User user = null;
		for (User known : users.values()) {
			if (sameNumber(known.mobileNo, mobileNo)) {
				user = known;
			}
		}
		if (user == null) {
			user = new User();
			user.imsNo = nextNumber();
			user.password = Long.toString(Math.abs(new java.security.SecureRandom().nextLong()), 36);
			users.put(user.imsNo, user);
		}
		user.active = true;
		user.mobileNo = mobileNo;
		user.countryCode = p.get("countryCode");
		user.name = clean(p.get("name"));
		user.instanceId = p.get("instanceId");
		user.token = p.get("token");
		queueGroupsOf(user);
		return "RHBS~" + user.imsNo + "~" + user.password;
	}

	String nextNumber() {
		return "#" + (++lastNumber);
	}

	/** Text that travels inside the reply's fields, without the characters that separate them. */
	static String clean(String text) {
		return text == null ? "" : text.replaceAll("[~^@!$\\t\\r\\n]", "").trim();
	}

	static String cursor() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	// ---- messages

	String info(User u, Map<String, String> p) {
		String i = p.getOrDefault("i", "");
		List<String> sent = new ArrayList<>();
		int records = i.indexOf("@!!");
		if (records >= 0) {
			for (String record : i.substring(records + 3).split("\\$!\\$")) {
				String[] f = record.split("~", -1);
				if (f.length >= 3) {
					sent.add(String.valueOf(send(u, f[0], decodeText(f[1]), f[2], null)));
				}
			}
		}
		for (Group g : groups.values()) {
			g.left.remove(u.imsNo);
		}
		if (FRESH_DEVICE.equals(p.get("u"))) {
			queueGroupsOf(u);
		}
		StringBuilder msgs = new StringBuilder();
		for (Delivery d : u.messages) {
			Message m = d.message;
			msgs.append('\t').append(m.from).append('~')
					.append(Base64.getEncoder().encodeToString(m.text.getBytes(StandardCharsets.UTF_8))).append('~')
					.append(m.createdOn).append('~').append(m.id).append('~').append(d.sentTo).append('~').append(m.type)
					.append("~0");
			if (!m.reported) {
				m.reported = true;
				User sender = users.get(m.from);
				if (sender != null) {
					sender.reports.add(String.valueOf(m.id));
				}
			}
		}
		u.messages.clear();
		String reply = (sent.isEmpty() ? "0" : String.join("~", sent)) + "^"
				+ (msgs.length() == 0 ? "M" : cursor() + msgs) + "^"
				+ (u.reports.isEmpty() ? "D" : String.join("@!!", u.reports)) + "^" + section(u.callers, "C") + "^"
				+ section(u.members, "G") + "^" + section(u.pics, "P");
		u.reports.clear();
		u.callers.clear();
		u.members.clear();
		u.pics.clear();
		return reply;
	}

	static String section(Set<String> records, String none) {
		return records.isEmpty() ? none : cursor() + "@!!" + String.join("@!!", records);
	}

	static String decodeText(String text) {
		try {
			return new String(Base64.getMimeDecoder().decode(text.replace(' ', '+')), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return text;
		}
	}

	/** Stores a message and queues it for the addressee, or for every other member of a group. */
	long send(User from, String to, String text, String type, String imageKey) {
		Message m = new Message();
		m.id = ++lastMessage;
		m.from = from.imsNo;
		m.text = text.isEmpty() ? " " : text;
		m.type = type.isEmpty() ? "I" : type;
		m.createdOn = cursor();
		m.imageKey = imageKey;
		messages.put(m.id, m);
		Group g = groups.get(to);
		if (g != null && (g.members.containsKey(from.imsNo) || g.left.contains(from.imsNo))) {
			for (String member : g.members.keySet()) {
				User user = users.get(member);
				if (user != null && user != from) {
					user.messages.add(new Delivery(m, g.no));
				}
			}
		} else if (users.containsKey(to)) {
			users.get(to).messages.add(new Delivery(m, to));
		}
		return m.id;
	}

	/**
	 * A service message (from #IMS_SYSTEM, #NEWS, #ALERT, #BIRTHDAY, #INFO or #IMS) to every active
	 * user, as the server's operators send them; "UPDATE" from #IMS_SYSTEM announces a new version.
	 */
	public synchronized void notice(String from, String text) {
		User service = new User();
		service.imsNo = from;
		for (User user : users.values()) {
			if (user.active) {
				send(service, user.imsNo, text, "I", null);
			}
		}
	}

	// ---- contacts and groups

	String groupRow(Group g, String action) {
		return g.no + "~" + (g.name.isEmpty() ? g.no : g.name) + "~0~0~" + g.typeKey + "~" + g.subTypeKey + "~"
				+ g.serverId + "~0~0~" + action;
	}

	String memberRow(Group g, String member, String status) {
		User user = users.get(member);
		String name = user == null || user.name.isEmpty() ? member : user.name;
		return g.no + "~" + member + "~" + status + "~" + ("Y".equals(g.members.get(member)) ? "Y" : "N") + "~" + name;
	}

	void toMembers(Group g, String record, boolean members) {
		for (String member : g.members.keySet()) {
			User user = users.get(member);
			if (user != null) {
				(members ? user.members : user.callers).add(record);
			}
		}
	}

	/** Queues a group's caller row, its whole member list and its picture for one member. */
	void queueGroup(Group g, User user) {
		user.callers.add(groupRow(g, "A"));
		for (String member : g.members.keySet()) {
			user.members.add(memberRow(g, member, "A"));
		}
		if (g.pic != null) {
			user.pics.add(g.no);
		}
	}

	void queueGroupsOf(User user) {
		for (Group g : groups.values()) {
			if (g.members.containsKey(user.imsNo)) {
				queueGroup(g, user);
			}
		}
	}

	String syncContacts(User u, String info) {
		int split = info.indexOf("^*^");
		String callers = split < 0 ? info : info.substring(0, split);
		String members = split < 0 ? "" : info.substring(split + 3);
		for (String record : callers.split("@!!")) {
			String[] f = record.split("~", -1);
			if (f.length < 8) {
				continue;
			}
			Contact contact = null;
			for (Contact c : u.book) {
				if (c.callerId.equals(f[6]) || c.phone.equals(f[0])) {
					contact = c;
				}
			}
			if ("D".equals(f[7])) {
				u.book.remove(contact);
				continue;
			}
			if (contact == null) {
				contact = new Contact();
				contact.serverId = ++lastServerId;
				u.book.add(contact);
			}
			contact.phone = f[0];
			contact.name = clean(f[1]);
			contact.location = clean(f[2]);
			contact.typeKey = f[4];
			contact.subTypeKey = f[5];
			contact.callerId = f[6];
			Group g = groups.get(f[0]);
			if (g != null && g.members.containsKey(u.imsNo)) {
				g.typeKey = f[4];
				g.subTypeKey = f[5];
			}
		}
		for (String record : members.split("@!!")) {
			String[] f = record.split("~", -1);
			Group g = f.length < 3 ? null : groups.get(f[0]);
			if (g == null) {
				continue;
			}
			String member = f[1];
			boolean self = member.equals(u.imsNo);
			if (!self && !"Y".equals(g.members.get(u.imsNo))) {
				continue;
			}
			String isAdmin = f.length > 4 && "Y".equals(f[4]) ? "Y" : "N";
			if ("A".equals(f[2])) {
				boolean added = !g.members.containsKey(member);
				g.members.put(member, isAdmin);
				toMembers(g, memberRow(g, member, "A"), true);
				if (added && users.containsKey(member)) {
					queueGroup(g, users.get(member));
				}
			} else if ("U".equals(f[2]) && g.members.containsKey(member)) {
				g.members.put(member, isAdmin);
				toMembers(g, memberRow(g, member, "U"), true);
			} else if ("D".equals(f[2]) && g.members.containsKey(member)) {
				removeMember(g, member);
				if (self) {
					g.left.add(member);
				}
			}
		}
		return "CHBP";
	}

	void removeMember(Group g, String member) {
		String row = memberRow(g, member, "D");
		toMembers(g, row, true);
		g.members.remove(member);
	}

	String restore(User u) {
		List<String> callers = new ArrayList<>();
		for (Contact c : u.book) {
			callers.add(c.phone + "~" + (c.name.isEmpty() ? c.phone : c.name) + "~" + (c.location.isEmpty() ? "0" : c.location)
					+ "~0~" + c.typeKey + "~" + c.subTypeKey + "~" + c.serverId + "~" + c.callerId + "~0~A");
		}
		Set<String> members = new LinkedHashSet<>();
		for (Group g : groups.values()) {
			if (g.members.containsKey(u.imsNo)) {
				for (String member : g.members.keySet()) {
					members.add(memberRow(g, member, "A"));
				}
			}
		}
		if (callers.isEmpty() && members.isEmpty()) {
			return "C";
		}
		return section(new LinkedHashSet<>(callers), "C") + "^" + section(members, "G");
	}

	String createGroup(User u, Map<String, String> p) {
		String pic = p.getOrDefault("pic", "").replaceAll("\\s", "");
		String name = clean(p.get("name"));
		if ("A".equals(p.get("action"))) {
			Group g = new Group();
			g.no = nextNumber();
			g.serverId = ++lastServerId;
			g.name = name;
			g.pic = pic.isEmpty() ? null : pic;
			g.members.put(u.imsNo, "Y");
			groups.put(g.no, g);
			return "GHBC~" + g.no;
		}
		Group g = groups.get(p.getOrDefault("groupNo", ""));
		if (g == null || !g.members.containsKey(u.imsNo)) {
			return "UNABLE_TO_DO";
		}
		if (!name.isEmpty() && !name.equals(g.name)) {
			g.name = name;
			toMembers(g, groupRow(g, "U"), false);
		}
		if (!pic.isEmpty()) {
			g.pic = pic;
			for (String member : g.members.keySet()) {
				if (users.containsKey(member)) {
					users.get(member).pics.add(g.no);
				}
			}
		}
		return "GHBC";
	}

	// ---- profile

	String updateProfile(User u, Map<String, String> p) {
		u.name = clean(p.get("name"));
		u.status = clean(p.get("status"));
		String pic = p.getOrDefault("pic", "NOCHANGE");
		if (!"NOCHANGE".equals(pic) && !pic.isEmpty()) {
			u.pic = pic.replaceAll("\\s", "");
			for (User other : users.values()) {
				boolean knows = false;
				for (Contact c : other.book) {
					knows |= u.imsNo.equals(c.phone) || u.imsNo.equals(c.location);
				}
				for (Group g : groups.values()) {
					knows |= g.members.containsKey(u.imsNo) && g.members.containsKey(other.imsNo);
				}
				if (knows && other != u) {
					other.pics.add(u.imsNo);
				}
			}
		}
		return "UHS";
	}

	String deactivate(User u) {
		u.active = false;
		for (Group g : groups.values()) {
			if (g.members.containsKey(u.imsNo)) {
				removeMember(g, u.imsNo);
			}
		}
		return "Deleted";
	}

	String findFriends(User u, String numbers) {
		List<String> found = new ArrayList<>();
		for (String number : numbers.split("\\^")) {
			String phone = number.replaceAll("\\s", "");
			User friend = activeUserByMobile(phone);
			if (friend != null && friend != u) {
				found.add(phone + "~" + friend.imsNo);
			}
		}
		return found.isEmpty() ? "NCF" : String.join("^", found);
	}

	String profilePic(String no) {
		String pic = users.containsKey(no) ? users.get(no).pic : groups.containsKey(no) ? groups.get(no).pic : null;
		return pic == null ? "Unable to get" : pic;
	}

	// ---- picture messages

	String sendPic(User u, Map<String, String> p) {
		String img = p.getOrDefault("img", "").replaceAll("\\s", "");
		String key = p.getOrDefault("key", "");
		Image image;
		if (img.isEmpty()) {
			key = key.split("','")[0];
			image = images.get(key);
			if (image == null) {
				return "MKNF";
			}
		} else {
			image = new Image();
			image.img = img;
			image.ext = p.getOrDefault("ext", "jpg");
			String thumb = p.getOrDefault("thumb", "").replaceAll("\\s", "");
			image.thumb = thumb.matches("[A-Za-z0-9_=-]+") ? thumb : "THUMB_NOT_FOUND";
			images.put(key, image);
		}
		int size = Base64.getUrlDecoder().decode(image.img.replace("=", "")).length / 1024;
		String kind = "mp4".equals(image.ext) || "3gp".equals(image.ext) ? "VIDEO#" : "IMAGE#";
		String text = kind + key.replaceAll("[^0-9a-zA-Z]", "") + "#EXT=" + image.ext + "#SIZE=" + size + " KB#" + image.thumb
				+ "#DOWNLOAD";
		return "MHBS~" + send(u, p.getOrDefault("to", ""), text, "I", key);
	}

	String getPic(String id) {
		Message m;
		try {
			m = messages.get(Long.valueOf(id));
		} catch (NumberFormatException e) {
			m = null;
		}
		Image image = m == null || m.imageKey == null ? null : images.get(m.imageKey);
		return image == null ? "Unable to send" : image.img;
	}
}
