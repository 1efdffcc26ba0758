/*
 * Lets the user create a new group or edit an existing one. The screen has a name field, a square
 * picture button filled from a cropping image picker, and a hidden contact list. onCreate reads
 * the launching extras and, in update mode, loads the stored picture and remembers oldName and
 * oldImage. Choosing "Ok" checks the name, fills callerDetails, sets syncAction and changeType,
 * shows a spinner and starts CreateGroup. CreateGroup calls Util.createGroup off the UI thread
 * and, on a reply starting with "GHBC", writes the local database, adds a system message, syncs
 * and opens the group. Those shared fields must be set before execute is called, because the task
 * reads them later.
 */
package com.tortavia.ims.contacts;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tortavia.ims.Manifest;
import com.tortavia.ims.R;
import com.tortavia.ims.bean.CallerDetails;
import com.tortavia.ims.bean.GroupDetails;
import com.tortavia.ims.bean.MessageDetails;
import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.tabactivity.HomeTabActivity;
import com.tortavia.ims.util.Constant;
import com.tortavia.ims.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class CreateGroupActivity extends Activity implements
		View.OnClickListener {
	static final int MIN_DISTANCE = 150;
	private float x1, x2;
	/**
	 * Index into the default icon arrays used by MessageAdapter.getView; it advances once per
	 * bound row and wraps to 0.
	 */
	int count = 0;
	private ImageButton cancel;
	private ImageButton createCaller;
	EditText callerName = null;
	/**
	 * Backing list of MessageAdapter; onCreate fills it from databaseHelper.getOnlyContacts after
	 * the adapter is attached.
	 */
	ArrayList<CallerDetails> callerList = new ArrayList<CallerDetails>();
	private ListView mListView;
	MessageAdapter adapter = null;
	DatabaseHelper databaseHelper;
	String callerPhoneNoStr;
	/**
	 * The group being saved: it is set by a list tap, replaced in onOptionsItemSelected, and read
	 * by CreateGroup.onPostExecute once the server replies.
	 */
	CallerDetails callerDetails;
	long callerId = 0;
	boolean isUpdate;
	ImageButton profilePic;
	/**
	 * Cropped bitmap from the picker; it stays null until a pick returns data, so non-null means a
	 * new picture was chosen on this screen.
	 */
	Bitmap thePic = null;
	/**
	 * URL-safe Base64 of the PNG picture; doInBackground sends it to the server and onPostExecute
	 * writes it to disk.
	 */
	String encodedImage = null;
	/**
	 * "A" for a new group and "U" for an update; it picks the onPostExecute branch and the verb in
	 * the failure toast.
	 */
	String syncAction = null;

	List<GroupDetails> groupContacts;
	/**
	 * Filled from the same "callerPhoneNo" extra as callerPhoneNoStr.
	 */
	String groupId;
	String source;
	/**
	 * Name and picture as loaded in update mode, compared on "Ok" to work out changeType.
	 */
	String oldImage = null;
	String oldName = null;
	/**
	 * One of NONE, NAME, IMAGE or BOTH; it decides whether the server is called and which system
	 * message is written.
	 */
	String changeType = null;

	/**
	 * Shown before CreateGroup runs and dismissed in its onPostExecute.
	 */
	private ProgressDialog progressBar;
	private static int RESULT_LOAD_IMAGE = 1;

	/**
	 * Request code passed to startActivityForResult in onClick and matched in onActivityResult.
	 */
	int REQUEST_CROP_ICON = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_group);
		profilePic = (ImageButton) findViewById(R.id.profilePic);
		profilePic.setOnClickListener(this);
		callerName = (EditText) findViewById(R.id.callerName);
		mListView = (ListView) findViewById(R.id.listview);
		// A tap opens the tapped contact through Util.addCaller; a null intent means there is
		// nothing to open.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				callerDetails = (CallerDetails) mListView
						.getItemAtPosition(position);
				Intent intent = Util.addCaller(getApplicationContext(),
						callerDetails, CreateGroupActivity.this);
				if (intent != null) {
					startActivity(intent);
				}
			}
		});
		mListView.setVisibility(View.GONE);
		adapter = new MessageAdapter(this, callerList);
		mListView.setAdapter(adapter);

		databaseHelper = new DatabaseHelper(getApplicationContext());
		// The adapter is attached before the list is filled, so notifyDataSetChanged is needed to
		// show the rows.
		callerList.addAll(databaseHelper.getOnlyContacts());
		adapter.notifyDataSetChanged();

		// Callers must start this screen with extras, since the bundle is used without a null
		// check.
		Bundle bundle = getIntent().getExtras();
		callerPhoneNoStr = bundle.getString("callerPhoneNo");
		String callerNameStr = bundle.getString("callerName");
		callerName.setText(callerNameStr);

		isUpdate = bundle.getBoolean("update");
		callerId = bundle.getLong("callerId");
		groupId = bundle.getString("callerPhoneNo");
		source = bundle.getString("source");
		if (isUpdate) {
			// In update mode the stored row is read by callerId; a picture that fails to decode is
			// ignored and the default button stays.
			CallerDetails callerDetails = databaseHelper.getCaller(callerId);

			oldName = callerNameStr;

			if (callerDetails.getCallerPic() != null) {

				try {

					// oldImage is recorded only after decoding succeeds, so a corrupt stored
					// picture leaves it null for the later comparison.
					byte[] decodedString = Base64.decode(callerDetails
							.getCallerPic().getBytes(), Base64.URL_SAFE);

					if (decodedString != null) {
						Bitmap decodedByte = BitmapFactory.decodeByteArray(
								decodedString, 0, decodedString.length);
						profilePic.setImageBitmap(decodedByte);
						profilePic.setScaleType(ImageView.ScaleType.FIT_XY);

						oldImage = callerDetails.getCallerPic();

					}
				} catch (Exception e) {
				}

			}

		}

		// The button is made square, with the side from Util.getScreenWidthDP set as both layout
		// size and minimum size.
		int pxMargin = Util.getScreenWidthDP(getApplicationContext());
		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
				Math.round(pxMargin), Math.round(pxMargin));
		profilePic.setLayoutParams(parms);

		profilePic.setMinimumHeight(Math.round(pxMargin));
		profilePic.setMinimumWidth(Math.round(pxMargin));

		profilePic.requestLayout();

		// Pick a background colour from the name length, mapped onto 1..10
		int length = 1;
		if (callerName.getText() != null
				&& callerName.getText().toString().length() != 0) {
			length = callerName.getText().toString().length();
		}
		// Example: a 23-character name gives (23-1)%10+1 = 3, then index 2; an empty name keeps 1
		// and gives index 0. Util.getColor therefore needs at least ten entries.
		if (length > 10)
			length = (length - 1) % 10 + 1;
		length -= 1;
		profilePic.setBackgroundColor(Color.parseColor(Util.getColor()[length]));

		setupActionBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Util.IS_ACTIVE is true only while this screen is in the foreground; onPause clears it.
		Util.IS_ACTIVE = true;
	}

	public void onPause() {
		super.onPause();

		Util.IS_ACTIVE = false;
	}

	private void setupActionBar() {
		// The "Update group" title is used only in update mode; new groups get Util's default
		// action bar.
		if (isUpdate) {
			Util.setupActionBar(CreateGroupActivity.this,
					getApplicationContext(), "Update group");
		} else {
			Util.setupActionBar(CreateGroupActivity.this,
					getApplicationContext());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		// Only the crop request is handled; a cancelled pick leaves thePic and encodedImage as
		// they were.
		if (requestCode == REQUEST_CROP_ICON) {

			if (resultCode == RESULT_OK) {
				// A picker that returns no bitmap in "data" leaves the picture as it was.
				if (imageReturnedIntent != null && imageReturnedIntent.getParcelableExtra("data") != null) {
					Bundle extras = imageReturnedIntent.getExtras();
					thePic = extras.getParcelable("data");
					ImageView imageView = (ImageView) findViewById(R.id.profilePic);
					imageView.setImageBitmap(thePic);

					// Encoding here matters for new groups: the create path encodes into a local
					// variable only, so this field is what CreateGroup sends.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					thePic.compress(Bitmap.CompressFormat.PNG, 100, baos);
					encodedImage = Base64.encodeToString(baos.toByteArray(),
							Base64.URL_SAFE);

				}

			}
		}
	}

	@Override
	public void onClick(View v) {

		if (v == profilePic) {

			// Asks the gallery for a 1:1 crop sized to the screen width, with the bitmap returned
			// inline ("return-data") in the "data" extra that onActivityResult reads.
			int width = Util.getOnlyScreenWidthDP(getApplicationContext());
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			photoPickerIntent.putExtra("crop", "true");
			photoPickerIntent.putExtra("aspectX", 1);
			photoPickerIntent.putExtra("aspectY", 1);
			photoPickerIntent.putExtra("outputX", width);
			photoPickerIntent.putExtra("outputY", width);
			photoPickerIntent.putExtra("noFaceDetection", true);
			photoPickerIntent.putExtra("return-data", true);

			startActivityForResult(photoPickerIntent, REQUEST_CROP_ICON);
		}
	}

	private void returnBack() {

		// Tells HomeTabActivity's receiver to refresh contacts, limited to receivers holding the
		// C2D_MESSAGE permission, then closes the screen.
		Intent broadcastIntent = new Intent();

		broadcastIntent
				.setAction(HomeTabActivity.HomeSyncRequestReceiver.PROCESS_RESPONSE);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(HomeTabActivity.HomeSyncRequestReceiver.REFRESH_CONTACTS,
				"REFRESH_CONTACTS");

		sendBroadcast(broadcastIntent, Manifest.permission.C2D_MESSAGE);

		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The items get no ids; onOptionsItemSelected tells them apart by their titles "Cancel"
		// and "Ok".
		SubMenu cancelMenu = menu.addSubMenu("Cancel");

		MenuItem cancelItem = cancelMenu.getItem();
		cancelItem.setIcon(R.drawable.close);
		cancelItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		SubMenu okMenu = menu.addSubMenu("Ok");
		MenuItem okItem = okMenu.getItem();
		okItem.setIcon(R.drawable.right);
		okItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The Up button closes through returnBack; the title checks below still run for it.
		case android.R.id.home: {
			returnBack();
		}
		}
		if (item.getTitle().equals("Ok")) {

			// A name of only spaces is rejected like an empty one.
			if ("".equals(callerName.getText().toString().trim())) {

				Toast.makeText(getApplicationContext(),
						"Please enter group name", Toast.LENGTH_LONG).show();

			} else if (isUpdate) {

				// The row is reloaded from the database. With no new picture, encodedImage takes
				// the stored value, so an untouched picture compares equal to oldImage.
				callerDetails = databaseHelper.getCaller(callerId);

				if (thePic != null) {

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					thePic.compress(Bitmap.CompressFormat.PNG, 100, baos);
					encodedImage = Base64.encodeToString(baos.toByteArray(),
							Base64.URL_SAFE);

					callerDetails.setCallerPic(encodedImage);
				} else {
					encodedImage = callerDetails.getCallerPic();
				}

				// A picture counts as unchanged when it equals oldImage, or when there was none
				// before and none now. The result is NONE when both are unchanged, NAME when only
				// the name changed, IMAGE when only the name is unchanged, and BOTH otherwise.
				changeType = "NONE";
				// Example: stored name "Team" changed to "Team A" with no new picture. The
				// pictures are equal and the names differ, so changeType becomes NAME.
				if (Objects.equals(oldImage, encodedImage)
						|| (oldName != null && oldName
								.equals(callerName.getText().toString().trim()))) {

					if (Objects.equals(oldImage, encodedImage)) {
						if ((oldName == null || !oldName.equals(callerName
								.getText().toString().trim()))) {
							changeType = "NAME";
						}
					} else {
						changeType = "IMAGE";
					}

				} else {
					changeType = "BOTH";
				}

				// NONE skips the server and just closes. Any other result marks the row for sync
				// with action "U" and sends it.
				if (!changeType.equals("NONE")) {
					callerDetails.setCallerName(callerName.getText().toString()
							.trim());
					callerDetails.setIsSync("Y");
					callerDetails.setSyncAction("U");
					callerDetails.setCreatedBy("SELF");
					syncAction = "U";

					try {
						// The dialog is built from the root view's context; if that throws, a
						// toast is shown instead and the save still goes ahead.
						progressBar = new ProgressDialog(findViewById(
								R.id.callerName).getRootView().getContext());
						progressBar.setCancelable(false);
						progressBar.setMessage("Saving ...");
						progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressBar.setProgress(10);
						progressBar.setMax(100);
						progressBar.show();
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), "Saving ....",
								Toast.LENGTH_LONG).show();
					}
					// The server gets the group number and the untrimmed name text, while the
					// stored name is trimmed.
					new CreateGroup().execute(callerDetails.getCallerPhoneNo(),
							callerName.getText().toString());
				} else {
					returnBack();
				}

			} else {

				// A new group gets a provisional number of Util.getIMSNo, "-", and the own-group
				// count plus one. Example: with 5 existing groups it ends "-6". The server reply
				// replaces it on success.
				callerDetails = new CallerDetails();
				if (thePic != null) {

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					thePic.compress(Bitmap.CompressFormat.PNG, 100, baos);
					// This local shadows the field, so the field set in onActivityResult is what
					// the server receives.
					String encodedImage = Base64.encodeToString(
							baos.toByteArray(), Base64.URL_SAFE);

					callerDetails.setCallerPic(encodedImage);
				}

				callerDetails.setCallerName(callerName.getText().toString()
						.trim());
				long count = databaseHelper.getMyGroupCount();
				callerDetails.setCallerPhoneNo(Util.getIMSNo() + "-"
						+ (count + 1));
				callerDetails.setCallerType(Constant.IMS_GROUP);

				callerDetails.setCallerLocation("0");
				callerDetails.setCallerCountry("0");

				syncAction = "A";

				try {

					progressBar = new ProgressDialog(findViewById(
							R.id.callerName).getRootView().getContext());
					progressBar.setCancelable(false);
					progressBar.setMessage("Creating ...");
					progressBar
							.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressBar.setProgress(10);
					progressBar.setMax(100);
					progressBar.show();
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "Creating ....",
							Toast.LENGTH_LONG).show();
				}
				new CreateGroup().execute(callerDetails.getCallerPhoneNo(),
						callerName.getText().toString());

			}
		} else if (item.getTitle().equals("Cancel")) {
			returnBack();
		}
		return true;
	}

	/**
	 * Sends the create or update to the server off the UI thread and applies the result locally on
	 * the UI thread.
	 */
	public class CreateGroup extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPostExecute(final String response) {
			super.onPostExecute(response);
			// onPostExecute already runs on the UI thread, so the spinner is dismissed and the
			// reply handled there.
			runOnUiThread(new Runnable() {
				public void run() {

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {

								if (progressBar != null) {
									progressBar.dismiss();
								}

							} catch (Exception e) {
							}

						}
					});

					// Any reply not starting with "GHBC", including null and empty, counts as
					// failure: only a toast is shown and the screen stays open.
					if (response == null || response.equals("UNABLE_TO_DO")
							|| response.equals("")
							|| response.equals("UNABLE_TO_DO_ERROR")
							|| !response.startsWith("GHBC")) {

						Toast.makeText(
								getApplicationContext(),
								"Group has not been "
										+ (syncAction.equals("A") ? "created"
												: "updated")
										+ " successfully.", Toast.LENGTH_LONG)
								.show();
					} else {
						if (syncAction.equals("A")) {
							// The group number is the text after the first "~". Example:
							// "GHBC~123" gives "123". With no "~", indexOf returns -1 and the
							// whole reply is kept.
							callerDetails.setCallerPhoneNo(response
									.substring(response.indexOf("~") + 1));
							// The local row is inserted only after the server succeeds. A
							// membership row then makes the current user an admin, with IsSync
							// "N".
							long groupId = databaseHelper.createCaller(callerDetails);
							callerDetails.setCallerId(groupId);

							GroupDetails groupDetails = new GroupDetails();
							groupDetails.setGroupCallerId(Util.getIMSNo());
							groupDetails.setGroupId(callerDetails
									.getCallerPhoneNo());
							groupDetails.setStatus("A");
							groupDetails.setIsSync("N");
							groupDetails.setIsAdmin("Y");
							groupDetails.setCreatedBy("SELF");

							databaseHelper.createGroupDetails(groupDetails);

							Toast.makeText(getApplicationContext(),
									"Group has been created successfully.",
									Toast.LENGTH_LONG).show();

							// A "created group" system message is stored as the user's own
							// message, marked uploading, before Util.syncAll runs.
							MessageDetails messageDetails = new MessageDetails();
							messageDetails.setToNo(callerDetails
									.getCallerPhoneNo());
							messageDetails.setNo(callerDetails
									.getCallerPhoneNo());
							messageDetails.setStatus("N");
							messageDetails.setFromNo(Util.getIMSNo());
							messageDetails.setMessage("created group \""
									+ callerDetails.getCallerName() + "\"");
							messageDetails.setMessageCreatedOn(new Date());
							messageDetails.setMessageType("ON");
							messageDetails.setIsMe(true);
							messageDetails.setUploading(true);
							databaseHelper.createMessage(messageDetails);

							Util.syncAll(getApplicationContext());

							Intent intent = Util.addCaller(
									getApplicationContext(), callerDetails,
									CreateGroupActivity.this);
							if (intent != null) {
								startActivity(intent);
							}
							// finish is called before the picture is written; the write below
							// still completes in this callback.
							finish();

							if (encodedImage != null) {
								byte[] decodedString = Base64.decode(
										encodedImage.getBytes(),
										Base64.URL_SAFE);
								if (decodedString != null) {

									// The file name is the group number without its first
									// character plus ".jpg", under Util.PROFILE_PIC_PATH, and it
									// is then registered with MediaStore. Write errors are printed
									// and otherwise ignored.
									String picturePath = Util.PROFILE_PIC_PATH
											+ callerDetails.getCallerPhoneNo()
													.substring(1) + ".jpg";
									File file = null;
									OutputStream fOut = null;
									try {
										file = new File(picturePath);
										fOut = new FileOutputStream(file);
										fOut.write(decodedString);
										fOut.flush();
										fOut.close();
										MediaStore.Images.Media.insertImage(
												getApplicationContext()
														.getContentResolver(),
												file.getAbsolutePath(),
												file.getName(), file.getName());
									} catch (Exception e) {
										e.printStackTrace();
									}

								}
							}

						} else if (syncAction.equals("U")) {

							// Every changeType other than NONE writes one system message; NAME and
							// BOTH give the same "changed the name to" text.
							if (changeType.equals("BOTH")
									|| changeType.equals("IMAGE")
									|| changeType.equals("NAME")) {

								MessageDetails messageDetails = new MessageDetails();
								messageDetails.setToNo(callerDetails
										.getCallerPhoneNo());
								messageDetails.setNo(callerDetails
										.getCallerPhoneNo());
								messageDetails.setStatus("N");
								messageDetails.setFromNo(Util.getIMSNo());

								if (changeType.equals("BOTH")) {
									messageDetails
											.setMessage("changed the name to \""
													+ callerDetails
															.getCallerName()
													+ "\"");
								} else if (changeType.equals("IMAGE")) {
									messageDetails
											.setMessage("changed the group picture");
								} else if (changeType.equals("NAME")) {
									messageDetails
											.setMessage("changed the name to \""
													+ callerDetails
															.getCallerName()
													+ "\"");
								}
								messageDetails.setMessageCreatedOn(new Date());
								messageDetails.setMessageType("ON");
								messageDetails.setIsMe(true);
								messageDetails.setUploading(true);
								databaseHelper.createMessage(messageDetails);

								if (encodedImage != null) {
									// The country is reset to "0" whenever a picture exists, but
									// the picture file is rewritten only for BOTH or IMAGE.
									callerDetails.setCallerCountry("0");
									byte[] decodedString = Base64.decode(
											encodedImage.getBytes(),
											Base64.URL_SAFE);
									if (decodedString != null) {

										if (changeType.equals("BOTH")
												|| changeType.equals("IMAGE")) {

											String picturePath = Util.PROFILE_PIC_PATH
													+ callerDetails
															.getCallerPhoneNo()
															.substring(1)
													+ ".jpg";
											File file = null;
											OutputStream fOut = null;
											try {
												file = new File(picturePath);
												fOut = new FileOutputStream(
														file);
												fOut.write(decodedString);
												fOut.flush();
												fOut.close();
												MediaStore.Images.Media
														.insertImage(
																getApplicationContext()
																		.getContentResolver(),
																file.getAbsolutePath(),
																file.getName(),
																file.getName());
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}

							}

							// Both the picture and the row fields are written; this branch is
							// reached only when changeType was not NONE.
							databaseHelper.updatedCallerPic(callerDetails);
							databaseHelper.updatedCaller(callerDetails);
							Toast.makeText(getApplicationContext(),
									"Group has been updated successfully.",
									Toast.LENGTH_LONG).show();
							Util.syncAll(getApplicationContext());

							Intent intent = Util.addCaller(
									getApplicationContext(), callerDetails,
									CreateGroupActivity.this);
							if (intent != null) {
								startActivity(intent);
							}

							finish();
						}
					}
				}
			});
		}

		@Override
		protected String doInBackground(String... params) {
			// Runs off the UI thread and reads syncAction and encodedImage, which the menu handler
			// set before execute.
			String response = Util.createGroup(params[0], params[1],
					syncAction, encodedImage);
			return response;
		}
	}

	public class MessageAdapter extends ArrayAdapter<CallerDetails> {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy");

		public MessageAdapter(Context context,
				ArrayList<CallerDetails> contactDetailsList) {
			super(context, 0, contactDetailsList);
		}

		/**
		 * Recycles convertView and fills the three text lines, the sync icon, the checkbox and the
		 * photo from the CallerDetails at position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			final CallerDetails callerDetails = getItem(position);

			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.item_contact_details, parent, false);
			}

			TextView lineOne = (TextView) convertView
					.findViewById(R.id.lineOne);
			TextView lineTwo = (TextView) convertView
					.findViewById(R.id.lineTwo);
			TextView lineThree = (TextView) convertView
					.findViewById(R.id.lineThree);

			CheckBox isSelected = (CheckBox) convertView
					.findViewById(R.id.isSelected);

			lineOne.setText(callerDetails.getCallerName());
			// The sub-type is added to the second line only when the caller type is "IMS".
			lineTwo.setText(callerDetails.getCallerType()
					+ ("IMS".equals(callerDetails.getCallerType()) ? ", "
							+ callerDetails.getCallerSubType() : ""));
			lineThree.setText(callerDetails.getCallerPhoneNo());

			ImageView callIcon = (ImageView) convertView
					.findViewById(R.id.callIcon);

			// The sync icon shows for any IsSync value other than "N", including null.
			if ("N".equals(callerDetails.getIsSync())) {

				callIcon.setImageResource(R.drawable.blank);
			} else {
				callIcon.setImageResource(R.drawable.sync);
			}

			// The state is set before the click listener is attached, and setChecked does not fire
			// an OnClickListener, so binding never changes the selection.
			if (callerDetails.isSelected()) {
				isSelected.setChecked(true);
			} else {
				isSelected.setChecked(false);
			}

			isSelected.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Selection is stored on the CallerDetails object itself, so it survives view
					// recycling.
					boolean isChecked = ((CheckBox) v).isChecked();
					if (isChecked) {
						callerDetails.setSelected(true);
					} else {
						callerDetails.setSelected(false);
					}
				}
			});

			ImageView contactPhotoView = (ImageView) convertView
					.findViewById(R.id.calledContactPhoto);

			if (callerDetails.getCallerPic() != null) {

				try {
					// The decoded bitmap is cached on the object; if decoding throws, the
					// previously cached image stays.
					byte[] decodedString = Base64.decode(callerDetails
							.getCallerPic().getBytes(), Base64.URL_SAFE);

					if (decodedString != null) {
						Bitmap decodedByte = BitmapFactory.decodeByteArray(
								decodedString, 0, decodedString.length);
						callerDetails.setCallerImage(decodedByte);

					}
				} catch (Exception e) {
				}

			} else {
				// Without a stored picture, a default icon is taken from the group or the contact
				// array at index count.
				Bitmap icon = BitmapFactory.decodeResource(
						getApplicationContext().getResources(),
						Constant.IMS_GROUP.equals(callerDetails.getCallerType()) ? Util
								.getGroupId()[count] : Util.getId()[count]);

				callerDetails.setCallerImage(icon);

			}
			contactPhotoView.setImageBitmap(Util.getCroppedBitmap(callerDetails
					.getCallerImage()));

			count++;
			// The wrap uses Util.getId's length for both arrays, so Util.getGroupId must have at
			// least as many entries.
			if (count > (Util.getId().length - 1))
				count = 0;
			return convertView;
		}
	}

}
