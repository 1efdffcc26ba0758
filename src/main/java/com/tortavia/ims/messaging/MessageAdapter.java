/*
 * Renders a chat thread as a ListView adapter over a list of message records, and runs the
 * background upload and download of picture and video messages. getView inflates or reuses a row,
 * then picks one layout by display type: a date separator, a button that asks the hosting
 * MessageActivity for older messages, a status notice, or a message bubble whose text or media is
 * parsed from a '#'-separated message string. Own media goes through uploadImage into
 * SendImageMessage, received media through ReadImageMessage. Each task writes a file, rewrites the
 * message string to point at it, stores it through the shared DatabaseHelper and asks the activity
 * to refresh. The context must be a MessageActivity, because several paths cast it.
 */
package com.tortavia.ims.messaging;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.tortavia.ims.R;
import com.tortavia.ims.bean.CallerDetails;
import com.tortavia.ims.bean.ImageDetails;
import com.tortavia.ims.bean.MessageDetails;
import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.util.Constant;
import com.tortavia.ims.util.FileUtil;
import com.tortavia.ims.util.ImageUtil;
import com.tortavia.ims.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

public class MessageAdapter extends BaseAdapter {

	/**
	 * Used for inflation, resources and toasts, and cast to MessageActivity for loading, previews,
	 * refreshes and the recipient number.
	 */
	private Activity context;
	/**
	 * The rows shown by the list; both add methods append to it directly.
	 */
	private final List<MessageDetails> chatMessages;
	DatabaseHelper databaseHelper;
	/**
	 * Reference date handed to getStrDate when a date separator row is rendered.
	 */
	Date dt=null;
	 /**
	  * Prefixed to status notices in one-to-one chats, where no sender name is stored on the
	  * message.
	  */
	 String callerName=null;
	public MessageAdapter(Activity context, List<MessageDetails> chatMessages, DatabaseHelper databaseHelper, Date dt, String callerName) {
		this.context = context;
		this.chatMessages = chatMessages;
		this.databaseHelper = databaseHelper;
		this.dt=dt;
		this.callerName=callerName;
	}

	@Override
	public int getCount() {
		// A null list yields zero rows, so the list shows nothing instead of failing.
		return chatMessages != null ? chatMessages.size() : 0;
	}

	@Override
	public MessageDetails getItem(int position) {
		// A position past the end still throws from List.get; only a null list is guarded.
		return chatMessages != null ? chatMessages.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids shift whenever messages are inserted before a row.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Every branch runs inside this try, so an exception is printed and the row is returned as
		// far as it was filled, possibly still showing parts of a recycled row.
		try{
		final MessageDetails messageDetails = getItem(position);

		LayoutInflater vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder;

		// A holder is built once per inflated row and kept as its tag, so recycled rows skip the
		// findViewById lookups.
		if (convertView == null) {
			convertView = vi.inflate(R.layout.item_messages, null);
			holder = createViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The three areas exclude each other, and a recycled row may still show the previous row's
		// area, so all three are hidden before one is chosen.
		holder.contentWithBG.setVisibility(View.GONE);
		holder.loadButton.setVisibility(View.GONE);
		holder.dateText.setVisibility(View.GONE);

		if (messageDetails.getDisplayType() == 2) {
			holder.dateText.setVisibility(View.VISIBLE);
			holder.dateText.setText(messageDetails.getStrDate(dt));
		} else if (messageDetails.getDisplayType() == 3) {
			// Display type 3 is a load-more row; the click hands control to the activity's
			// loadOldMessage.
			holder.loadButton.setVisibility(View.VISIBLE);
			holder.loadButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((MessageActivity) context).loadOldMessage();
					
				}
			});
			
		}else if (messageDetails.getDisplayType() == 4) {
			holder.dateText.setVisibility(View.VISIBLE);
			// getView runs many times for the same row and the message object is edited in place,
			// so the transposed flag keeps the prefix from being added twice. Without it, "joined"
			// would become "You joined" and then "You You joined". The exact notice "You removed
			// from the group" is shown unchanged.
			if (!messageDetails.isTransposed() && !"You removed from the group".equals(messageDetails.getMessage().trim())) {
				// Prefix choice: own number gives "You", a one-to-one chat gives callerName, and a
				// group message gives the sender's name, or the sender's number when no name is
				// stored.
				if(messageDetails.getFromNo().equals(Util.getIMSNo())){
					messageDetails.setMessage("You "+messageDetails.getMessage());
				}else if(!"Y".equals(messageDetails.getIsGroupMessage())){
					messageDetails.setMessage(callerName+" "+messageDetails.getMessage());
				}else if("Y".equals(messageDetails.getIsGroupMessage())){
					if(messageDetails.getSentToGroupByName()!=null){
						messageDetails.setMessage(messageDetails.getSentToGroupByName()+" "+messageDetails.getMessage());
					}else{
						messageDetails.setMessage(messageDetails.getSentToGroupBy()+" "+messageDetails.getMessage());
					}
				}
				
				// Replace the member number mentioned after "#" with a readable name
				if("Y".equals(messageDetails.getIsGroupMessage()) && messageDetails.getMessage().indexOf("#",3)!=-1){
					
					// The token starts at the first '#' found from index 3 on and ends before the
					// next space, or at the end of the text. For "Ann added #555 today" it is
					// "#555", including the '#'. Every occurrence is replaced by "you" when it
					// equals the own number, by the stored caller name when one is found, and is
					// otherwise kept.
					String imsNo = null;
					if(messageDetails.getMessage().indexOf(" ",messageDetails.getMessage().indexOf("#",3))!=-1){
						imsNo = messageDetails.getMessage().substring(messageDetails.getMessage().indexOf("#",3),messageDetails.getMessage().indexOf(" ",messageDetails.getMessage().indexOf("#",3)));
					}else{
						imsNo =messageDetails.getMessage() .substring(messageDetails.getMessage().indexOf("#",3),messageDetails.getMessage().length());
					}
					if(imsNo!=null){
						if(imsNo.equals(Util.getIMSNo())){
							messageDetails.setMessage(messageDetails.getMessage().replace(imsNo, "you"));
						}else{
							CallerDetails callerDetails = databaseHelper.getCallerByPhoneNo(imsNo);
							if(callerDetails!=null){
								messageDetails.setMessage(messageDetails.getMessage().replace(imsNo, callerDetails.getCallerName()));
							}
						}
					}
				}
				messageDetails.setTransposed(true);
			}
			holder.dateText.setText(messageDetails.getMessage());
		} else {
			// Plain and media messages share one bubble, aligned and coloured by sender before its
			// content is filled in.
			holder.contentWithBG.setVisibility(View.VISIBLE);
			boolean myMsg = messageDetails.isMe();
			setAlignment(holder, myMsg);
			int sdkVersion = Build.VERSION.SDK_INT;
			// Retry is hidden by default and reopened below only for pending downloads or failed
			// sends.
			holder.retryLayout.setVisibility(View.GONE);
			// Only group messages from others carry a sender label; own and one-to-one bubbles
			// hide it together with its spacer.
			if("Y".equals(messageDetails.getIsGroupMessage()) && !myMsg){
				if(messageDetails.getSentToGroupByName()!=null){
					holder.senderInfo.setText(messageDetails.getSentToGroupByName());
				}else{
					holder.senderInfo.setText(messageDetails.getSentToGroupBy());
				}
				holder.senderInfo.setVisibility(View.VISIBLE);
				holder.senderInfoSpace.setVisibility(View.VISIBLE);
			}else{
				holder.senderInfoSpace.setVisibility(View.GONE);
				holder.senderInfo.setVisibility(View.GONE);
			}
			
			// Media strings take the form "IMAGE#<path>#EXT=<ext>#SIZE=<n> KB#<thumbnail>", as the
			// tasks below build them; "VIDEO#" strings follow the same form.
			if(messageDetails.getMessage().startsWith("IMAGE#") || messageDetails.getMessage().startsWith("VIDEO#")){
			
				// The retry icon shows upload for own messages and download for received ones.
				if (messageDetails.isMe()) {
					
					holder.retryImage.setImageResource(R.drawable.upload);
				} else {
					holder.retryImage.setImageResource(R.drawable.download);
				}
				// A bare prefix, or a string ending in "DOWNLOAD", marks media whose file is not
				// yet local. Only the Base64 thumbnail between the first "KB#" and the last '#' is
				// shown.
				if (messageDetails.getMessage().equals("IMAGE#") || messageDetails.getMessage().equals("VIDEO#")|| messageDetails.getMessage().endsWith("DOWNLOAD")) {
					
					String image = messageDetails.getMessage().substring(messageDetails.getMessage().indexOf("KB#") + 3, messageDetails.getMessage().lastIndexOf("#"));
					// The "THUMB_NOT_FOUND" marker shows the blank drawable instead of decoding
					// anything.
					if (!"THUMB_NOT_FOUND".equals(image)) {
			
						try {
							
							// Thumbnails use URL-safe Base64. A decode failure is only printed, so
							// a recycled row may keep its previous image.
							byte[] decodedString = Base64.decode(image.trim().getBytes(), Base64.URL_SAFE);
							if (decodedString != null) {
								Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
								holder.imageMessage.setImageBitmap(decodedByte);
								context.getResources();
							}
			
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					} else {
						holder.imageMessage.setImageResource(R.drawable.blank);
					}
			
					// When the stored property is "true", the download starts as soon as the row
					// is drawn. The extension is read between "EXT=" and the next '#', so
					// "…#EXT=jpg#SIZE=…" gives "jpg".
					String autoDownloadImagesValue = databaseHelper.getPropertyValue(Constant.AUTO_DOWNLOAD_IMAGES);
					if ("true".equals(autoDownloadImagesValue)) {
						new ReadImageMessage().execute(new String[] { messageDetails.getServerMessageId(),"" + messageDetails.getMessageId(),	messageDetails.getMessage().substring(messageDetails.getMessage().indexOf("EXT=") + 4, 
												messageDetails.getMessage().indexOf("#", messageDetails.getMessage().indexOf("EXT="))),
												messageDetails.getMessage() });
			
						// Status "U" is set only in memory, so the status block below keeps the
						// progress bar up and the tick hidden.
						messageDetails.setStatus("U");
						holder.progressBar.setVisibility(View.VISIBLE);
						holder.retryLayout.setVisibility(View.GONE);
					} else {
						// Without auto download the user gets a retry button with the size text:
						// "SIZE=120 KB#" gives "120 KB".
						holder.retryLayout.setVisibility(View.VISIBLE);
						holder.progressBar.setVisibility(View.GONE);
						if (messageDetails.getMessage().indexOf("SIZE=") != -1) {
							holder.imageSize.setText(messageDetails.getMessage().substring(messageDetails.getMessage().indexOf("SIZE=") + 5,messageDetails.getMessage().indexOf("#", messageDetails.getMessage().indexOf("SIZE=") + 1)));
						} else {
							holder.imageSize.setText("");
						}
			
					}
				} else {
			
					try {
						// The decoded bitmap is cached on the message, so later redraws of the
						// same row skip Base64 decoding.
						if (messageDetails.getMessageImage() == null) {
			
							String extension = messageDetails.getMessage().substring(messageDetails.getMessage().indexOf("EXT=") + 4, messageDetails.getMessage().indexOf("#", messageDetails.getMessage().indexOf("EXT=")));
							if (!extension.equals("mp4") && !extension.equals("3gp")) {
								byte[] decodedString = Base64.decode(messageDetails.getMessage().substring(messageDetails.getMessage().lastIndexOf("#") + 1).getBytes(), Base64.URL_SAFE);
								if (decodedString != null) {
			
									Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0,decodedString.length);
									if(decodedByte!=null){
										// Bitmaps larger than 300 on both sides are cropped to
										// their top-left 300x300 region, not scaled. An 800x600
										// image keeps its top-left corner, while 800x200 is kept
										// whole.
										if (decodedByte.getHeight() > 300 && decodedByte.getWidth() > 300) {
											decodedByte = Bitmap.createBitmap(decodedByte, 0, 0, 300, 300);
										}
									}
									messageDetails.setMessageImage(decodedByte);
									holder.imageMessage.setImageBitmap(messageDetails.getMessageImage());
								}
			
								// The full file at the path between the first '#' and "#EXT" is
								// decoded only to warn with a toast when it can no longer be read.
								Bitmap sourceImage1 = BitmapFactory.decodeFile(messageDetails.getMessage().substring(messageDetails.getMessage().indexOf("#") + 1, messageDetails.getMessage().indexOf("#EXT")));
			
								if (sourceImage1 == null) {
									Toast.makeText(context, "Unable to find the picture", Toast.LENGTH_LONG).show();
								}
							} else {
								// Videos take the same thumbnail path, but the bitmap is set
								// outside the decode, so a failed decode still clears the view to
								// null.
								if (messageDetails.getMessageImage() == null) {
									byte[] decodedString = Base64.decode(messageDetails.getMessage().substring(messageDetails.getMessage().lastIndexOf("#") + 1).getBytes(), Base64.URL_SAFE);
									if (decodedString != null) {
			
										Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0,decodedString.length);
										if(decodedByte!=null){
											if (decodedByte.getHeight() > 300 && decodedByte.getWidth() > 300) {
												decodedByte = Bitmap.createBitmap(decodedByte, 0, 0, 300, 300);
											}
										}
										messageDetails.setMessageImage(decodedByte);
									}
								}
								holder.imageMessage.setImageBitmap(messageDetails.getMessageImage());
							}
			
						} else {
							holder.imageMessage.setImageBitmap(messageDetails.getMessageImage());
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
			
					// Local media needs no progress bar or retry.
					holder.progressBar.setVisibility(View.GONE);
					holder.retryLayout.setVisibility(View.GONE);
				}
			
				holder.imageMessage.setVisibility(View.VISIBLE);
				holder.txtMessage.setVisibility(View.GONE);
			
			} else {
				// Html.fromHtml renders markup and links in plain messages; the bubble background
				// is reset to wrap its content.
				holder.txtMessage.setText(Html.fromHtml(messageDetails.getMessage()));
				holder.txtMessage.setVisibility(View.VISIBLE);
				holder.imageMessage.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.GONE);
				LinearLayout.LayoutParams lp = new TableRow.LayoutParams(	ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			
				holder.contentBackground.setLayoutParams(lp);
			}

			holder.txtInfo.setText(messageDetails.getStrCreatedOn());

			// The status icon is looked up on every call instead of being kept in the holder.
			ImageView lineTwoStatus = (ImageView) convertView.findViewById(R.id.lineTwoStatus);

			lineTwoStatus.setVisibility(View.VISIBLE);
			// Ticks apply only to message types "O" and "ON"; other types hide the icon.
			if ("O".equals(messageDetails.getMessageType()) || "ON".equals(messageDetails.getMessageType())) {

				lineTwoStatus.setImageResource(R.drawable.blank);
				lineTwoStatus.setVisibility(View.VISIBLE);

				// Status "T" marks a failed send. It shows retry with the size and hides the tick,
				// whatever the status chain below sets.
				if ("T".equals(messageDetails.getStatus())) {
					holder.retryLayout.setVisibility(View.VISIBLE);
					
					if (messageDetails.getMessage().indexOf("SIZE=") != -1) {
						holder.imageSize.setText(messageDetails.getMessage().substring(messageDetails.getMessage().indexOf("SIZE=") + 5,	messageDetails.getMessage().indexOf("#", messageDetails.getMessage().indexOf("SIZE=") + 1)));
					} else {
						holder.imageSize.setText("");
					}
					lineTwoStatus.setVisibility(View.GONE);
				}
				// Statuses "N", "S", "D" and "R" map to the four tick drawables; any other status
				// leaves the blank image.
				if ("U".equals(messageDetails.getStatus())) {
					if (messageDetails.getMessage().startsWith("IMAGE#") || messageDetails.getMessage().startsWith("VIDEO#")) {
						holder.progressBar.setVisibility(View.VISIBLE);
					}
					lineTwoStatus.setVisibility(View.GONE);
					holder.retryLayout.setVisibility(View.GONE);
				} else if ("N".equals(messageDetails.getStatus())) {
					lineTwoStatus.setImageResource(R.drawable.initiate);
				} else if ("S".equals(messageDetails.getStatus())) {
					lineTwoStatus.setImageResource(R.drawable.sent);
				} else if ("D".equals(messageDetails.getStatus())) {
					lineTwoStatus.setImageResource(R.drawable.delivered);
				} else if ("R".equals(messageDetails.getStatus())) {
					lineTwoStatus.setImageResource(R.drawable.read);
				}

			} else {
				lineTwoStatus.setVisibility(View.GONE);
			}

			// A continuation bubble drops the sender label and replaces the background that
			// setAlignment set with the joined style.
			if (messageDetails.isCont()) {
				holder.senderInfo.setVisibility(View.GONE);
				holder.senderInfoSpace.setVisibility(View.GONE);
				if (myMsg) {
					holder.contentWithBG.setBackgroundResource(R.drawable.in_message_bg_cont);
				} else {
					holder.contentWithBG
							.setBackgroundResource(R.drawable.out_message_bg_cont);
				}
			} else if (myMsg) {
				holder.contentWithBG.setBackgroundResource(R.drawable.in_message_bg);
			} else {
				holder.contentWithBG.setBackgroundResource(R.drawable.out_message_bg);
			}

			// The listener needs a final reference to the holder of this row.
			final ViewHolder finalHolder = holder;
			// On retry, own messages run uploadImage again, and received ones start a
			// ReadImageMessage with the same arguments as the auto download.
			holder.retryLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (messageDetails.isMe()) {
						finalHolder.retryLayout.setVisibility(View.GONE);
						finalHolder.progressBar.setVisibility(View.VISIBLE);
						if (Util.DEBUG)
							Log.i("send messages ", "#"+ messageDetails.getServerMessageId() + "#"	+ messageDetails.getMessageId());
			
						uploadImage(messageDetails);
			
					} else {
						finalHolder.retryLayout.setVisibility(View.GONE);
						finalHolder.progressBar.setVisibility(View.VISIBLE);
						if (Util.DEBUG) {
							Log.i("Read messages ", "#"+ messageDetails.getServerMessageId()+ "#" + messageDetails.getMessageId() + "#"+ messageDetails.getMessage().substring(messageDetails.getMessage().indexOf("EXT=") + 4,messageDetails.getMessage().indexOf("#", messageDetails.getMessage().indexOf("EXT="))) 
							+ " "+ messageDetails.getMessage());
						}
			
						new ReadImageMessage().execute(new String[] { messageDetails.getServerMessageId(),	"" + messageDetails.getMessageId(),	messageDetails.getMessage().substring(messageDetails.getMessage().indexOf("EXT=") + 4, 
										messageDetails.getMessage().indexOf("#",messageDetails.getMessage().indexOf("EXT="))),messageDetails.getMessage() });
			
					}
			
				}
			});
			
			// Tapping the image hands the message to the activity for preview.
			holder.imageMessage.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					((MessageActivity) context).openMediaPreview(messageDetails);
				}
				
			});
		
		}
		
	} catch (Exception e2) {

		e2.printStackTrace();
	}
		return convertView;
	}

	/**
	 * Sends an own picture message: the picture, at most about 1600 pixels on its longer side, its
	 * thumbnail and the key of the original. A retry of a failed upload runs the same steps.
	 */
	public void uploadImage(MessageDetails messageDetails) {
		// The local path lies between the first '#' and "#EXT". If that file can no longer be
		// decoded, nothing is sent.
		String picturePath = messageDetails.getMessage().substring(messageDetails.getMessage().indexOf("#") + 1, messageDetails.getMessage().indexOf("#EXT"));
		Bitmap sourceImage = BitmapFactory.decodeFile(picturePath);

		if (sourceImage != null) {
			// Halve large images, capping the longer side at 1600
			float x = sourceImage.getWidth();
			float y = sourceImage.getHeight();
			float x1 = x;
			float y1 = y;
			// Worked cases: 4000x3000 gives x/2 = 2000 > 1600, so 1600x1200; 2400x1800 gives
			// 1200x900; 800x600 stays as it is. Square images take the height branch.
			if (x > y) {
				if (x > 1000) {
					if ((x / 2) > 1600) {
						x1 = 1600;
					} else {
						x1 = (x / 2);
					}

					y1 = (x1 * (y / x));
				}

			} else {
				if (y > 1000) {
					if ((y / 2) > 1600) {
						y1 = 1600;
					} else {
						y1 = (y / 2);
					}

					x1 = (y1 * (x / y));
				}

			}

			if (Util.DEBUG) {
				Log.i("x y", x + " " + y);
				Log.i("x1 y1", x1 + " " + y1);
			}

			// Encodes the picture at the computed size, cut to whole pixels.
			ImageDetails imageDetails = ImageUtil.encodeImage(context, sourceImage, picturePath, (int) x1, (int) y1, 50);
			// The key is the MD5 of the full-size encoding and goes out with the first attempt
			// only.
			String actualImageKey = Util.md5(ImageUtil.getEncodeImage(sourceImage, picturePath));
			imageDetails.getSize();
			String messageText = imageDetails.getEncodingString();

			// The thumbnail is encoded separately at 300x300.
			String thumbnailText = ImageUtil.encodeImage(context, sourceImage, picturePath, 300, 300, 1).getEncodingString();

			// Argument order: recipient from the activity, encoded image, local id, extension
			// after the last '.' of the path, thumbnail, mode "1" and the original's key.
			new SendImageMessage().execute(new String[] { ((MessageActivity) context).callerPhoneNoStr, messageText, ""+ messageDetails.getMessageId(),
					picturePath.substring(picturePath.lastIndexOf(".") + 1),
					thumbnailText,"1",actualImageKey });
		}
	}

	/**
	 * Appends without notifying the list; the caller must refresh the view.
	 */
	public void add(MessageDetails message) {
		chatMessages.add(message);
	}

	public void add(List<MessageDetails> messages) {
		chatMessages.addAll(messages);
	}

	/**
	 * Own bubbles sit right with a 30dp left margin and other bubbles sit left with a 30dp right
	 * margin. The text and time follow the same side.
	 */
	private void setAlignment(ViewHolder holder, boolean isMe) {

		// Converts 30dp to pixels for the current screen density.
		float pxMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, context.getResources().getDisplayMetrics());
		if (isMe) {

			holder.contentWithBG
					.setBackgroundResource(R.drawable.in_message_bg);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.contentWithBG
					.getLayoutParams();
			layoutParams.gravity = Gravity.RIGHT;
			layoutParams.setMargins(Math.round(pxMargin), 0, 0, 0);
			holder.contentWithBG.setLayoutParams(layoutParams);

			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.content
					.getLayoutParams();
			// Rows are recycled, so the opposite parent rule is cleared first; with both rules set
			// the bubble would stretch across the row.
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			holder.content.setLayoutParams(lp);
			layoutParams = (LinearLayout.LayoutParams) holder.txtMessage
					.getLayoutParams();
			layoutParams.gravity = Gravity.RIGHT;
			holder.txtMessage.setLayoutParams(layoutParams);

			layoutParams = (LinearLayout.LayoutParams) holder.txtInfo
					.getLayoutParams();
			layoutParams.gravity = Gravity.RIGHT;
			holder.txtInfo.setLayoutParams(layoutParams);

		} else {
			holder.contentWithBG
					.setBackgroundResource(R.drawable.out_message_bg);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.contentWithBG
					.getLayoutParams();
			layoutParams.gravity = Gravity.LEFT;
			layoutParams.setMargins(0, 0, Math.round(pxMargin), 0);
			holder.contentWithBG.setLayoutParams(layoutParams);

			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.content
					.getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			holder.content.setLayoutParams(lp);

			layoutParams = (LinearLayout.LayoutParams) holder.txtMessage
					.getLayoutParams();
			layoutParams.gravity = Gravity.LEFT;
			holder.txtMessage.setLayoutParams(layoutParams);

			layoutParams = (LinearLayout.LayoutParams) holder.txtInfo
					.getLayoutParams();
			layoutParams.gravity = Gravity.LEFT;
			holder.txtInfo.setLayoutParams(layoutParams);

		}

	}

	/**
	 * Keeps the views of one inflated row so that getView avoids repeated lookups.
	 */
	private static class ViewHolder {
		public TextView txtMessage;
		public TextView txtInfo;
		public ImageView imageMessage;
		public ProgressBar progressBar;
		public TextView senderInfo;
		public Space senderInfoSpace;
		public FrameLayout contentBackground;
		public LinearLayout content;
		public LinearLayout contentWithBG;
		public LinearLayout info;
		public Button loadButton;
		public TextView dateText;
		public LinearLayout retryLayout;
		public TextView imageSize;
		public ImageView retryImage;
	}

	private ViewHolder createViewHolder(View v) {
		ViewHolder holder = new ViewHolder();
		holder.txtMessage = (TextView) v.findViewById(R.id.txtMessage);
		
		// Link handling is fixed when the row is first inflated, so recycled rows keep the
		// selection mode that held at that time.
		if(((MessageActivity) context).isSelectedMode){
			holder.txtMessage.setLinksClickable(false);
		}else{
			holder.txtMessage.setLinksClickable(true);
			// LinkMovementMethod makes links from Html.fromHtml react to taps.
			holder.txtMessage.setMovementMethod(LinkMovementMethod.getInstance());
			
		}
		
		holder.imageMessage = (ImageView) v.findViewById(R.id.imageMessage);
		holder.progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		holder.senderInfo = (TextView) v.findViewById(R.id.senderInfo);
		holder.senderInfoSpace = (Space) v.findViewById(R.id.senderInfoSpace);
		holder.contentBackground = (FrameLayout) v
				.findViewById(R.id.contentBackground);
		holder.content = (LinearLayout) v.findViewById(R.id.content);
		holder.contentWithBG = (LinearLayout) v
				.findViewById(R.id.contentWithBackground);
		holder.loadButton = (Button) v.findViewById(R.id.loadButton);
		holder.dateText = (TextView) v.findViewById(R.id.dateText);
		holder.info = (LinearLayout) v.findViewById(R.id.info);
		holder.txtInfo = (TextView) v.findViewById(R.id.txtInfo);
		holder.retryLayout = (LinearLayout) v.findViewById(R.id.retryLayout);
		holder.imageSize = (TextView) v.findViewById(R.id.imageSize);
		holder.retryImage = (ImageView) v.findViewById(R.id.retryImage);
		return holder;
	}

	/**
	 * Arguments: recipient, encoded image, local id, extension, thumbnail, mode ("1" or "2") and
	 * the original's key. The fields are filled in doInBackground and read in onPostExecute, which
	 * runs afterwards on the UI thread.
	 */
	public class SendImageMessage extends AsyncTask<String, Integer, String> {
		public String to;
		public String img;
		public String messageId;
		public String extension;
		public String thumbImageText;
		

		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);

			// A null or empty response, or either "Unable to send" text, marks the message "T" so
			// that its row offers retry.
			if (messageId != null && response != null&& !response.equals("Unable to send")&& !response.equals("")&& !response.equals("Unable to send (Error)")) {
				// On success the server id is what remains after removing "MHBS~": "MHBS~981"
				// gives "981".
				if(response.startsWith("MHBS")){
					MessageDetails messageDetails = MessageAdapter.this.databaseHelper.getMessageDetails(Long.valueOf(messageId).longValue());
					if (messageDetails != null) {
						messageDetails.setStatus("S");
						messageDetails.setServerMessageId(response.trim().replace("MHBS~", ""));
				
						if (!extension.equals("mp4") && !extension.equals("3gp")) {
				
							// The sent image is saved as Sent/IMG-<local id>-IMS<server id>.<ext>.
							// Its size is whole KB, so 153600 bytes gives 150. The message is then
							// rewritten to local form with a fresh thumbnail, so later redraws
							// take the local-media branch.
							String picturePath = Util.IMAGE_PATH + "Sent/IMG-"+ messageDetails.getMessageId()+ "-IMS"+ messageDetails.getServerMessageId()+ "."+ extension;
				
							try {
								File file = new File(picturePath);
								OutputStream fOut = new FileOutputStream(file);
								byte[] decodedString = Base64.decode(img.getBytes(),Base64.URL_SAFE);
							
								if (decodedString != null) {
									fOut.write(decodedString);
									fOut.flush();
									fOut.close();
									int size = (int) (file.length() / 1024);
									Bitmap sourceImage = BitmapFactory.decodeFile(picturePath);
			
									messageDetails.setMessage("IMAGE#"+ picturePath+ "#EXT="+ picturePath.toLowerCase().substring(picturePath.toLowerCase().lastIndexOf(".") + 1)	
															+ "#SIZE="+ size+ " KB#"+ ImageUtil.getEncodedThumbnail(context,sourceImage, picturePath,300, 300, ""));
									MessageAdapter.this.databaseHelper.updateMessage(messageDetails);
								}
				
							} catch (Exception e1) {
								e1.printStackTrace();
							}
				
						}else{
							// Videos are saved as Sent/VID-…; the thumbnail passed to the task is
							// kept instead of being rebuilt.
							String picturePath = Util.VIDEO_PATH + "Sent/VID-"+ messageDetails.getMessageId()+ "-IMS"+ messageDetails.getServerMessageId()+ "."+ extension;
							try {
								File file = new File(picturePath);
								OutputStream fOut = new FileOutputStream(file);
								byte[] decodedString = Base64.decode(img.getBytes(),Base64.URL_SAFE);
							
								if (decodedString != null) {
									fOut.write(decodedString);
									fOut.close();
									fOut.flush();
									int size = (int) (file.length() / 1024);
									messageDetails.setMessage("VIDEO#"+ picturePath+ "#EXT="+ picturePath.toLowerCase().substring(picturePath.toLowerCase().lastIndexOf(".") + 1)	
															+ "#SIZE="+ size+ " KB#"+ thumbImageText);
									MessageAdapter.this.databaseHelper.updateMessage(messageDetails);
								}
				
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
				
						// Stores the new status and server id, then the activity reloads the
						// thread.
						MessageAdapter.this.databaseHelper.updateMessageDetails(messageDetails);
					
						((MessageActivity) MessageAdapter.this.context).refreshMessage();
					}
				}else if(response.startsWith("MKNF")){
					// Server lacks the full image: resend it with the image data
					new SendImageMessage().execute(new String[] { to, img, "" + messageId,extension,thumbImageText,"2","" });
				}else{
					// Any other response is a failure and marks the message "T".
					if(messageId != null ){
						MessageDetails messageDetails = MessageAdapter.this.databaseHelper.getMessageDetails(Long.valueOf(messageId).longValue());
						if (messageDetails != null) {
							messageDetails.setStatus("T");
							MessageAdapter.this.databaseHelper.updateMessageDetails(messageDetails);
							((MessageActivity) MessageAdapter.this.context).refreshMessage();
						}
					}
				}
			}else if(messageId != null ){
				MessageDetails messageDetails = MessageAdapter.this.databaseHelper.getMessageDetails(Long.valueOf(messageId).longValue());
				if (messageDetails != null) {
					messageDetails.setStatus("T");
					MessageAdapter.this.databaseHelper.updateMessageDetails(messageDetails);
					((MessageActivity) MessageAdapter.this.context).refreshMessage();
				}
			}
		}

		/**
		 * Runs on a worker thread. The key is the MD5 of the encoded image. Mode "1" sends only
		 * the extension and both keys combined into one string; any other mode sends the image,
		 * extension, thumbnail and key.
		 */
		@Override
		protected String doInBackground(String... arg0) {
			to = arg0[0];
			img = arg0[1];
			messageId = arg0[2];
			extension = arg0[3];
			thumbImageText = arg0[4];
			String key = Util.md5(arg0[1]);
			
			String response;
			if(arg0[5].equals("1")){
				response = Util.sendPicMessage(arg0[0], "", arg0[3], "",key+"','"+arg0[6]);
			}else{
				response = Util.sendPicMessage(arg0[0], arg0[1], arg0[3], arg0[4],key);
			}
			return response;
		}

	}

	/**
	 * Arguments: server id, local id, extension and the full message string. A file already on
	 * disk for the server id is reused without a network call.
	 */
	public class ReadImageMessage extends AsyncTask<String, Integer, String> {
		public String messageId;
		public String extension;
		public String existingFilePath;
		public boolean isAlreadyExists=false;
		public String message;

		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);

			MessageDetails messageDetails = databaseHelper.getMessageDetails(Long.valueOf(messageId).longValue());
			// A message deleted while it downloaded is left alone.
			if (messageDetails == null) return;
			// A local copy was found. Images are rewritten to point at it with a rebuilt
			// thumbnail. Videos keep the text from "#EXT=" up to the last '#', so "…#SIZE=2
			// KB#<thumb>#DOWNLOAD" loses only "#DOWNLOAD".
			if (isAlreadyExists) {
				if (!extension.equals("mp4") && !extension.equals("3gp")) {
					Bitmap sourceImage = BitmapFactory.decodeFile(existingFilePath);
					File file = new File(existingFilePath);
					int size = (int) (file.length() / 1024);
					messageDetails.setMessage("IMAGE#"+ existingFilePath+ "#EXT="+ extension+ "#SIZE="+ size	+ " KB#"	
											+ ImageUtil.getEncodedThumbnail(context,sourceImage, existingFilePath,300, 300, ""));
					databaseHelper.updateMessage(messageDetails);
				}else{
					messageDetails.setMessage("VIDEO#"+ existingFilePath+message.substring(message.indexOf("#EXT="), message.lastIndexOf("#")));
					databaseHelper.updateMessage(messageDetails);
				}
				((MessageActivity) context).refreshMessage();
			} else {

				// Besides the send errors, "Unable to connect" also counts as a failure. On
				// failure the message is left unchanged and nothing is refreshed.
				if (messageId != null && response != null && !response.equals("Unable to send")&& !response.equals("")&& !response.equals("Unable to send (Error)")&& !response.equals("Unable to connect")) {
					if (!extension.equals("mp4") && !extension.equals("3gp")) {

						if (messageDetails != null) {
			
							if (Util.DEBUG)
								Log.i("Message Details ", messageDetails.getStatus()+ "#" + messageDetails.getMessageId()+ "#"+ messageDetails.getToNo()	+ "#"+ response.trim().replace("MHBS~", "") + "#");
							// The name IMG-<local id>-IMS<server id>.<ext> matches the suffix that
							// doInBackground searches for, so a later request finds this file.
							String picturePath = Util.IMAGE_PATH + "IMG-"+ messageDetails.getMessageId()+"-IMS"+ messageDetails.getServerMessageId()	+ "." + extension;
			
							try {
								File file = new File(picturePath);
								OutputStream fOut = new FileOutputStream(file);
			
								// The response body is the file itself, Base64 encoded.
								byte[] decodedString = Base64.decode(response.getBytes(),Base64.URL_SAFE);
			
								if (decodedString != null) {
									fOut.write(decodedString);
									fOut.close();
									fOut.flush();
									int size = (int) (file.length() / 1024);
									Bitmap sourceImage = BitmapFactory.decodeFile(picturePath);
									
									messageDetails.setMessage("IMAGE#"+ picturePath+ "#EXT="+ extension+ "#SIZE="+ size+ " KB#"	
																		+ ImageUtil.getEncodedThumbnail(context,sourceImage, picturePath,	300, 300, ""));
									databaseHelper.updateMessage(messageDetails);
								}
			
							} catch (Exception e1) {
							}
			
						}
			
					} else {
			
						// Videos are saved under the video folder with the same naming, and the
						// message keeps its original extension, size and thumbnail text.
						String picturePath = Util.VIDEO_PATH + "VID-"+ messageDetails.getMessageId()+ "-IMS"+ messageDetails.getServerMessageId()	+ "."+ extension;
						try {
							File file = new File(picturePath);
							OutputStream fOut = new FileOutputStream(file);
							int size =0;
							byte[] decodedString = Base64.decode(response.getBytes(),Base64.URL_SAFE);
			
							if (decodedString != null) {
								fOut.write(decodedString);
								fOut.close();
								fOut.flush();
								 size = (int) (file.length() / 1024);
								messageDetails.setMessage("VIDEO#"+ picturePath+message.substring(message.indexOf("#EXT="), message.lastIndexOf("#")));
			
								databaseHelper.updateMessage(messageDetails);
							}
			
							if (Util.DEBUG)
								Log.i("Message Details ", "saved " + picturePath+ " " + size);
			
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
			
					((MessageActivity) context).refreshMessage();
				}
			}

		}

		@Override
		protected String doInBackground(String... arg0) {
			// Only the server id in arg0[0] is not kept in a field; it is used only for the file
			// lookup and the request.
			messageId = arg0[1];
			extension=arg0[2];
			message=arg0[3];
			
			if (!extension.equals("mp4") && !extension.equals("3gp")) {
				
				// Searches for a file whose name ends in "-IMS<server id>.<ext>", the suffix both
				// download and send paths write.
				existingFilePath = FileUtil.getFile(Util.IMAGE_PATH, "-IMS"	+ arg0[0] + "." + extension);
				if(existingFilePath!=null){
					isAlreadyExists=true;
				}

			}else {
				existingFilePath = FileUtil.getFile(Util.VIDEO_PATH, "-IMS"	+ arg0[0] + "." + extension);
				if(existingFilePath!=null){
					isAlreadyExists=true;
				}
			}
			
			Log.d("file details ", existingFilePath+" "+isAlreadyExists);
			String response = null;
			// The network is asked only when no local file exists; otherwise the response stays
			// null and onPostExecute uses the file.
			if(!isAlreadyExists){
				response = Util.getPicMessage(arg0[0]);
				
			}
			return response;
		}

	}

}
