package com.tortavia.ims.messaging;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.tortavia.ims.Manifest;
import com.tortavia.ims.R;
import com.tortavia.ims.bean.CallerDetails;
import com.tortavia.ims.bean.MessageDetails;
import com.tortavia.ims.contacts.SelectContactActivity;
import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.tabactivity.HomeTabActivity;
import com.tortavia.ims.util.Constant;
import com.tortavia.ims.util.ImageUtil;
import com.tortavia.ims.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * One conversation, with a person or a group: its messages, newest last, and the box to send a text
 * or a picture. NotificationActivity shows a service conversation the same way, without the box.
 */
public class MessageActivity extends Activity {

	public static final String PROCESS_RESPONSE = "com.tortavia.assistant.MessageActivity.PROCESS_RESPONSE";
	private static final int PICK_IMAGE = 1;
	private static final int FORWARD = 1;

	public String callerPhoneNoStr;
	public boolean isSelectedMode;

	DatabaseHelper databaseHelper;
	String callerName;
	String callerType;
	ListView listview;
	EditText messageText;
	MessageAdapter adapter;
	BaseAdapter listAdapter;
	final List<MessageDetails> rows = new ArrayList<MessageDetails>();
	int shown = 20;
	MessageDetails selected;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshMessage();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		databaseHelper = new DatabaseHelper(getApplicationContext());
		Bundle extras = getIntent().getExtras();
		callerPhoneNoStr = extras == null ? null : extras.getString("callerPhoneNo");
		if (callerPhoneNoStr == null) {
			finish();
			return;
		}
		setContentView(isNotification() ? R.layout.activity_notification : R.layout.activity_message);
		callerName = isNotification() ? null : extras.getString("callerName");
		callerType = extras.getString("callerType");
		CallerDetails caller = databaseHelper.getCallerByPhoneNo(callerPhoneNoStr);
		CallerDetails phoneContact = caller == null ? databaseHelper.getCallerByLocation(callerPhoneNoStr) : null;
		if (caller != null) {
			callerName = caller.getCallerName();
			callerType = caller.getCallerType();
		} else if (phoneContact != null) {
			callerName = phoneContact.getCallerName();
		}
		if (callerName == null || "".equals(callerName)) {
			callerName = Util.transformName(callerPhoneNoStr);
		}
		Util.setupActionBar(this, getApplicationContext());
		getActionBar().setTitle(callerName);

		listview = (ListView) findViewById(R.id.listview);
		if (isNotification()) {
			listAdapter = new NotificationAdapter(this, rows, databaseHelper, new Date(), callerName);
			listview.setAdapter(listAdapter);
			return;
		}
		messageText = (EditText) findViewById(R.id.messageText);
		adapter = new MessageAdapter(this, rows, databaseHelper, new Date(), callerName);
		listAdapter = adapter;
		listview.setAdapter(adapter);
		findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendText(messageText.getText().toString());
				messageText.setText("");
			}
		});
		findViewById(R.id.attachButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_IMAGE);
			}
		});
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				MessageDetails m = rows.get(position);
				if (m.getDisplayType() != 1 || m.getMessage().endsWith("DOWNLOAD") || m.getMessage().startsWith("VIDEO#")) {
					return false;
				}
				isSelectedMode = true;
				selected = m;
				listview.setAdapter(adapter);
				getActionBar().setSubtitle("1 selected");
				invalidateOptionsMenu();
				return true;
			}
		});

		String type = extras.getString("type");
		String message = extras.getString("message");
		if (savedInstanceState == null && ("forward".equals(type) || "share".equals(type)) && message != null) {
			if (message.startsWith("SHARED_IMAGE#")) {
				sendImage(Uri.parse(message.substring("SHARED_IMAGE#".length())));
			} else if (message.startsWith("IMAGE#") && !message.endsWith("DOWNLOAD")) {
				String path = message.substring(message.indexOf("#") + 1, message.indexOf("#EXT"));
				sendImageFile(path, path.substring(path.lastIndexOf(".") + 1));
			} else if (message.startsWith("IMAGE#") || message.startsWith("VIDEO#")) {
				Toast.makeText(getApplicationContext(), "Format not supported", Toast.LENGTH_LONG).show();
			} else {
				sendText(message);
			}
		}
	}

	/**
	 * True for the service conversations, which are read-only.
	 */
	protected boolean isNotification() {
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(PROCESS_RESPONSE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter, Manifest.permission.C2D_MESSAGE, null);
		}
		Util.IS_USER_ACTIVE = true;
		refreshMessage();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
		Util.IS_USER_ACTIVE = false;
		Intent intent = new Intent(HomeTabActivity.HomeSyncRequestReceiver.PROCESS_RESPONSE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(HomeTabActivity.HomeSyncRequestReceiver.REFRESH_MESSAGE, "REFRESH_MESSAGE");
		sendBroadcast(intent, Manifest.permission.C2D_MESSAGE);
	}

	private MessageDetails newMessage(String text, String status) {
		MessageDetails m = new MessageDetails();
		m.setFromNo(Util.getIMSNo());
		m.setToNo(callerPhoneNoStr);
		m.setNo(callerPhoneNoStr);
		m.setMessage(text);
		m.setStatus(status);
		m.setMessageType("O");
		m.setMessageCreatedOn(new Date());
		boolean group = Constant.IMS_GROUP.equals(callerType);
		m.setIsGroupMessage(group ? "Y" : "N");
		m.setSentToGroupBy(group ? Util.getIMSNo() : null);
		m.setIsMe(true);
		return m;
	}

	/**
	 * Queues a text for the next sync and asks for that sync now.
	 */
	void sendText(String text) {
		text = text.trim();
		if (text.isEmpty()) {
			return;
		}
		databaseHelper.createMessage(newMessage(text, "N"));
		Util.syncAll(getApplicationContext());
		refreshMessage();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			sendImage(data.getData());
		}
	}

	/**
	 * Copies a picked or shared picture into the sent pictures, then sends it.
	 */
	void sendImage(Uri uri) {
		String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
		if (ext == null) {
			ext = "jpg";
		}
		String path = Util.IMAGE_PATH + "Sent/IMG-" + System.currentTimeMillis() + "." + ext;
		try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(path)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Unable to read the picture", Toast.LENGTH_LONG).show();
			return;
		}
		sendImageFile(path, ext);
	}

	void sendImageFile(String path, String ext) {
		Bitmap src = BitmapFactory.decodeFile(path);
		if (src == null) {
			Toast.makeText(getApplicationContext(), "Unable to read the picture", Toast.LENGTH_LONG).show();
			return;
		}
		MessageDetails m = newMessage("IMAGE#" + path + "#EXT=" + ext + "#SIZE=" + (new File(path).length() / 1024) + " KB#"
				+ ImageUtil.getEncodedThumbnail(this, src, path, 300, 300, ""), "U");
		m.setMessageId(databaseHelper.createMessage(m));
		adapter.uploadImage(m);
		refreshMessage();
	}

	/**
	 * Shows the last messages, with a row per day and a row to load older ones, and marks them
	 * read.
	 */
	public void refreshMessage() {
		List<MessageDetails> all = databaseHelper.getMessageDetailsByNo(callerPhoneNoStr);
		Collections.sort(all, new Comparator<MessageDetails>() {
			@Override
			public int compare(MessageDetails a, MessageDetails b) {
				return Long.compare(a.getMessageId(), b.getMessageId());
			}
		});
		databaseHelper.updateMessageReadStatus(callerPhoneNoStr);
		rows.clear();
		int start = Math.max(0, all.size() - shown);
		if (start > 0) {
			MessageDetails load = new MessageDetails();
			load.setDisplayType(3);
			rows.add(load);
		}
		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
		String lastDay = null;
		MessageDetails previous = null;
		for (MessageDetails m : all.subList(start, all.size())) {
			m.setIsMe(Util.getIMSNo().equals(m.getFromNo()));
			String day = m.getMessageCreatedOn() == null ? "" : dayFormat.format(m.getMessageCreatedOn());
			if (!day.equals(lastDay)) {
				MessageDetails date = new MessageDetails();
				date.setDisplayType(2);
				date.setMessageCreatedOn(m.getMessageCreatedOn());
				rows.add(date);
				lastDay = day;
				previous = null;
			}
			boolean notice = "N".equals(m.getMessageType()) || "ON".equals(m.getMessageType());
			m.setDisplayType(notice ? 4 : 1);
			if (!notice && previous != null && previous.isMe() == m.isMe()
					&& String.valueOf(previous.getSentToGroupBy()).equals(String.valueOf(m.getSentToGroupBy()))) {
				m.setCont(true);
			}
			previous = notice ? null : m;
			rows.add(m);
		}
		listAdapter.notifyDataSetChanged();
	}

	public void loadOldMessage() {
		int before = rows.size();
		shown += 20;
		refreshMessage();
		listview.setSelection(rows.size() - before);
	}

	public void openMediaPreview(MessageDetails m) {
		String message = m.getMessage();
		if (message.endsWith("DOWNLOAD")) {
			return;
		}
		if (message.startsWith("IMAGE#")) {
			Intent intent = new Intent(this, PreviewMediaMessages.class);
			intent.putExtra("message", message);
			intent.putExtra("mediaInfo", m.getStrCreatedOn());
			startActivity(intent);
		} else if (message.startsWith("VIDEO#")) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(message.substring(message.indexOf("#") + 1, message.indexOf("#EXT")))),
					"video/*");
			startActivity(intent);
		}
	}

	private void leaveSelection() {
		isSelectedMode = false;
		selected = null;
		listview.setAdapter(adapter);
		getActionBar().setSubtitle(null);
		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (isSelectedMode) {
			menu.add(Menu.NONE, FORWARD, Menu.NONE, "Forward");
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == FORWARD && selected != null) {
			Intent intent = new Intent(this, SelectContactActivity.class);
			intent.putExtra("type", "forward");
			intent.putExtra("message", selected.getMessage());
			startActivity(intent);
			leaveSelection();
		} else if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		if (isSelectedMode) {
			leaveSelection();
		} else {
			finish();
		}
	}
}
