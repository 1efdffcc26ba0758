package com.tortavia.ims.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Talks to the IMS server: form posts to its apps_*.php endpoints over http or https.
 */
public class ConnectionUtil {

	/**
	 * Default server host, stored in property Constant.HOST_NAME on first start; the stored value is
	 * used from then on.
	 */
	public static final String HOST = "ims.example";
	public static String connectionMode = "http://";
	public static String hostUrl = HOST + "/";
	public static String hostURL = connectionMode + hostUrl;

	private static final int TIMEOUT = 30000;

	public static void setConnectionMode(String secure) {
		connectionMode = "true".equals(secure) ? "https://" : "http://";
		hostURL = connectionMode + hostUrl;
	}

	public static boolean isSecureConnectionMode() {
		return "https://".equals(connectionMode);
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Posts the parameters, with the own IMS number added as imsNo, and returns the trimmed reply, or
	 * "Unable to connect" when the server cannot be reached.
	 */
	public static String postData(String endpoint, Map<String, String> params) {
		Map<String, String> form = new HashMap<String, String>(params);
		if (!form.containsKey("imsNo")) {
			form.put("imsNo", Util.getIMSNo());
		}
		HttpURLConnection connection = null;
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> entry : form.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				String value = entry.getValue() == null ? "" : entry.getValue();
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
			}
			connection = (HttpURLConnection) new URL(hostURL + endpoint).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				reply.write(buffer, 0, n);
			}
			in.close();
			return new String(reply.toByteArray(), "UTF-8").trim();
		} catch (Exception e) {
			return "Unable to connect";
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * The device's IPv4 address and its interface, as "address interface"; a loopback address only
	 * when there is no other.
	 */
	public static String getLocalIpAddress() {
		String loopback = "127.0.0.1 lo";
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (address instanceof Inet4Address) {
						String ip = address.getHostAddress() + " " + networkInterface.getName();
						if (!address.isLoopbackAddress()) {
							return ip;
						}
						loopback = ip;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loopback;
	}
}
