/*
 * Synchronizes the local message store with the server. sendReceiveInfo posts pending outgoing
 * messages to apps_info.php in chunks, or sends one empty request when nothing is pending. It
 * marks sent rows with server IDs and then hands each "^"-separated section of the reply to a
 * reader. readMessages stores incoming messages, broadcasts call signals or applies system
 * messages; readDeliveryReport marks delivered IDs; group and profile sections go to ContactUtil.
 * Each reader returns "#"-prefixed status codes, which are concatenated into the returned string.
 */
package com.tortavia.ims.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tortavia.ims.Manifest;
import com.tortavia.ims.bean.CallerDetails;
import com.tortavia.ims.bean.MessageDetails;
import com.tortavia.ims.bean.PropertyConfig;
import com.tortavia.ims.dao.DatabaseHelper;

import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class MessagingUtil {
	
	/**
	 * Parses a tab-separated section whose first token is the new last-pulled value and whose
	 * remaining tokens are "~"-separated messages; a null section or just "M" yields "#" with
	 * nothing stored. The counter i also counts tokens that parse to null, so the result reflects
	 * tokens seen rather than messages stored.
	 */
	private static String readMessages(Context context, String newMessages, DatabaseHelper databaseHelper) {
		
		if(newMessages == null || "M".equals(newMessages.trim())) {
			return "#";
		}
		StringTokenizer stringTokenizer = new StringTokenizer(newMessages.trim(), "\t");
		if(Util.DEBUG) {
			Log.i("ALL MESSAGE","#" + newMessages.trim() + "#");
		}
		int i = 0;
		String lastPulledOn = stringTokenizer.nextToken();
		if(Util.DEBUG) {
			Log.i("lastPulledOn TOKEN","#" + lastPulledOn);
		}
		// Saved before any message is parsed, so the value is updated even when every message
		// token is skipped.
		databaseHelper.updatedPropertyValue(Constant.LAST_PULLED_ON_KEY, lastPulledOn);
		
		boolean isUpdateAvailable = false;
			
		while(stringTokenizer.hasMoreTokens()) {
			String messageRaw = stringTokenizer.nextToken();
			if(Util.DEBUG) {
				Log.i("MESSAGE TOKEN","#" + messageRaw);
			}
			MessageDetails messageDetails = parseMessageData(messageRaw, "~");
			if(messageDetails == null) {
				i++;
				continue;
			}
			if(Util.DEBUG) {
				Log.i("MESSAGE TOKEN","#" + messageDetails.getMessage() + " " + messageDetails.getMessageType());
			}
			// Call signals have type "S" and a text prefix of "CALL ", "CALLBACK " or "ENDCALL";
			// they are broadcast only to receivers holding the C2D_MESSAGE permission and are
			// never stored. The trailing space in "CALL " keeps "CALLBACK ..." from matching the
			// first branch.
			if(messageDetails.getMessageType().equals("S") && messageDetails.getMessage().startsWith("CALL ")) {
				if(Util.DEBUG) {
					Log.i("Starting call","#" + messageDetails.getMessage() + " " + messageDetails.getMessageType());
				}
				Intent intent = new Intent();
				intent.setAction("com.tortavia.assistant.HomeTabActivity.PROCESS_RESPONSE");  
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("type", "incCall");
				intent.putExtra("callerPhoneNo", messageDetails.getFromNo());
				intent.putExtra("message", messageDetails.getMessage());
				context.sendBroadcast(intent, Manifest.permission.C2D_MESSAGE);
			} else if(messageDetails.getMessageType().equals("S") && messageDetails.getMessage().startsWith("CALLBACK ")) {
				Intent intent = new Intent();
				intent.setAction("com.tortavia.assistant.HomeTabActivity.PROCESS_RESPONSE");  
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("type", "callBack");
				intent.putExtra("callerPhoneNo", messageDetails.getFromNo());
				intent.putExtra("message", messageDetails.getMessage());
				context.sendBroadcast(intent, Manifest.permission.C2D_MESSAGE);
			} else if(messageDetails.getMessageType().equals("S") && messageDetails.getMessage().startsWith("ENDCALL")) {
				Intent intent = new Intent();
				intent.setAction("com.tortavia.assistant.HomeTabActivity.PROCESS_RESPONSE");  
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("type", "endCall");
				intent.putExtra("callerPhoneNo", messageDetails.getFromNo());
				intent.putExtra("message", messageDetails.getMessage());
				context.sendBroadcast(intent, Manifest.permission.C2D_MESSAGE);
			}else if(!"#IMS_SYSTEM".equals(messageDetails.getFromNo())){
				databaseHelper.createMessage(messageDetails);
			} else {
				systemMessage(messageDetails, databaseHelper);
				isUpdateAvailable = true;
			}
			i++;
		}
		
		String message = null;
		// Example: a single system token gives "#" plus UPDATE_AVAILABLE, while two tokens with
		// any system message give both codes, even if both tokens were system messages.
		if(i==0) {
			message = "#";
		} else if(isUpdateAvailable && i == 1) {
			message = "#" + Constant.UPDATE_AVAILABLE;
		} else if(isUpdateAvailable && i > 1) {
			message = "#" + Constant.MESSAGE_RECEIVED + "#" + Constant.UPDATE_AVAILABLE;
		} else {
			message = "#" + Constant.MESSAGE_RECEIVED;
		}
		
		return message;
	}
	
	/**
	 * Marks each listed server message ID as delivered; null or "D" means there are no reports.
	 * StringTokenizer treats "@!!" as the character set '@' and '!', so any run of those
	 * characters separates IDs. The result is "#" plus MESSAGE_DELIVERED when at least one ID was
	 * present.
	 */
	public static String readDeliveryReport(String newMessages, DatabaseHelper databaseHelper){
		if(newMessages == null || "D".equals(newMessages.trim())) {
			return "#";
		}
		StringTokenizer stringTokenizer = new StringTokenizer(newMessages.trim(), "@!!");
		
		int i = 0;
		while(stringTokenizer.hasMoreTokens()) {
			String messageId = stringTokenizer.nextToken();
			if(messageId != null) {
				databaseHelper.updateMessageDeliveryReport(messageId);
			}
			i++;
		}
		
		String message = null;
		if(i==0) {
			message = "#";
		} else {
			message = "#"+ Constant.MESSAGE_DELIVERED;
		}
		return message;
	}
	
	/**
	 * Builds a comma-separated list of quoted numbers; for example, callers 111 and 222 give
	 * "'111','222'", and an empty list gives "".
	 */
	public static String getGroups(DatabaseHelper databaseHelper) {
		StringBuilder sb = new StringBuilder();
		List<CallerDetails> callerDetailsList = databaseHelper.getGroupCallers();
		int i =0;
		for(CallerDetails callerDetails: callerDetailsList) {
			if(i>0) {
				sb.append(",");
			}
			sb.append("'");
			sb.append(callerDetails.getCallerPhoneNo());
			sb.append("'");
			i++;
		}
		return sb.toString();
	}

	/**
	 * On an "Unable to connect" or "MHNBS" reply, the method returns the codes gathered so far,
	 * and the rows of unsent chunks keep their current status.
	 */
	public static String sendReceiveInfo(Context context, DatabaseHelper databaseHelper) {
		List<MessageDetails> messageDetailsList;
		messageDetailsList = databaseHelper.getPendingMessageDetails();

		StringBuilder sb;
		String finalMessage = "";
		
		String password = Util.imsPassword;
		String groups = "";

		String lastPulledOn = databaseHelper.getPropertyValue(Constant.LAST_PULLED_ON_KEY);
		// With no stored last-pulled value, a fixed default is used for this request and saved as
		// a new property, so later calls find it.
		if(lastPulledOn == null) {
			lastPulledOn = "2082-03-10 4:30:00";
			
			PropertyConfig propertyConfig = new PropertyConfig();
			propertyConfig.setKey(Constant.LAST_PULLED_ON_KEY);
			propertyConfig.setValue(lastPulledOn);
			databaseHelper.createPropertyConfig(propertyConfig);
		}

		// With nothing pending, the info field is an empty message part, the password and the
		// groups string joined by "~"; groups is always "" in this method.
		if(messageDetailsList.size() == 0) {
			sb = new StringBuilder();
			sb.append("");
			sb.append("~");
			sb.append(password);
			sb.append("~");
			sb.append(groups);		
			
			HashMap<String, String> dataMap = new HashMap<String, String>();
			dataMap.put("u", lastPulledOn);
			dataMap.put("i", sb.toString());
			String data = ConnectionUtil.postData("apps_info.php", dataMap);
			
			if(Util.DEBUG) {
				Log.i("APP_INFO RESPONSE","#" + data +"#");
			}
			if("Unable to connect".equals(data) || "MHNBS".equals(data)) { 
				return finalMessage; //CHECK THIS CODE FOR PENDING MESSAGE
			}
			String deliveryReport = null;
			String allMessages = null;
			String allGroups = null;
			String allGroupNo = null;
			String allProfilePic = null;
			// The reply is a series of "^"-separated sections in fixed order: sent-message IDs,
			// incoming messages, delivery report, groups, group members and profile pictures.
			// Missing trailing sections stay null, which readMessages and readDeliveryReport treat
			// as empty.
			StringTokenizer messageStringTokenizer = new StringTokenizer(data.trim(), "^");
			if(messageStringTokenizer.hasMoreTokens()) {
				// sent message status, nothing was sent here
				messageStringTokenizer.nextToken();
			}
			if(messageStringTokenizer.hasMoreTokens()) {
				allMessages = messageStringTokenizer.nextToken();
			}
			if(messageStringTokenizer.hasMoreTokens()) {
				deliveryReport = messageStringTokenizer.nextToken();
			}
			if(messageStringTokenizer.hasMoreTokens()) {
				allGroups = messageStringTokenizer.nextToken();
			}
			if(messageStringTokenizer.hasMoreTokens()) {
				allGroupNo = messageStringTokenizer.nextToken();
			}
			if(messageStringTokenizer.hasMoreTokens()) {
				allProfilePic = messageStringTokenizer.nextToken();
			}
			
			finalMessage = finalMessage + readMessages(context, allMessages, databaseHelper);
			finalMessage = finalMessage + readDeliveryReport(deliveryReport, databaseHelper);
			finalMessage = finalMessage + ContactUtil.readGroupDetails(allGroups, databaseHelper,"PUBLIC");
			finalMessage = finalMessage + ContactUtil.readGroupMemberDetails(allGroupNo, databaseHelper);
			finalMessage = finalMessage + ContactUtil.readProfilePicDetails(context, allProfilePic, databaseHelper);
		} else {

			String message = null;
			String deliveryReport = null;
			String allMessages = null;
			String allGroups = null;
			String allGroupNo = null;
			String allProfilePic = null;

			int count = 0;
			int j = 0;
			// Pending rows are sent in chunks of at most MAX_RECORD_COUNT; count marks the first
			// row of the next chunk.
			while(count < messageDetailsList.size()) {
				sb = new StringBuilder();
				// Each chunk starts with "0~password~groups@!!", followed by one
				// "toNo~payload~type$!$" entry per message.
				sb.append("0");
				sb.append("~");
				sb.append(password);
				sb.append("~");
				sb.append(groups);	
				sb.append("@!!");
				int i = 0;
				for(i = count; (i < Util.MAX_RECORD_COUNT + count && i < messageDetailsList.size()); i++) {
					MessageDetails messageDetail = messageDetailsList.get(i);
					// Rows starting with "IMAGE#" still take a slot in the chunk but are neither
					// sent nor updated here.
					if(messageDetail.getMessage().startsWith("IMAGE#")) {
						continue;
					}
					sb.append(messageDetail.getToNo());
					sb.append("~");
					String encryptedMessage = SecurityUtil.encrypt(messageDetail.getMessage(), messageDetail.getToNo());
					sb.append(encryptedMessage);
					String type = "N";
					// Local type "ON" is sent as "N", "O" is sent as "I", and any other type is
					// sent as is.
					if("ON".equals(messageDetail.getMessageType())) {
						type = "N";
					} else if("O".equals(messageDetail.getMessageType())) {
						type = "I";
					} else {
						type = messageDetail.getMessageType();
					}
					sb.append("~");
					sb.append(type);
					sb.append("$!$");
				}

				HashMap<String, String> dataMap = new HashMap<String, String>();
				dataMap.put("u", lastPulledOn);
				// Drops the last three characters, the trailing "$!$". If every row in the chunk
				// was skipped, the cut removes "@!!" from the header instead, turning "0~pw~@!!"
				// into "0~pw~".
				dataMap.put("i", sb.toString().substring(0, sb.length()-3));
				String data = ConnectionUtil.postData("apps_info.php", dataMap);
				if(Util.DEBUG) {
					Log.i("APP_INFO RESPONSE","#" + data +"#");
				}
				if("Unable to connect".equals(data) || "MHNBS".equals(data)) { 
					return finalMessage; //CHECK THIS CODE FOR PENDING MESSAGE
				}
				StringTokenizer messageStringTokenizer = new StringTokenizer(data.trim(), "^");
				if(messageStringTokenizer.hasMoreTokens()) {
					message = messageStringTokenizer.nextToken();
				}
				if(messageStringTokenizer.hasMoreTokens()) {
					allMessages = messageStringTokenizer.nextToken();
				}
				if(messageStringTokenizer.hasMoreTokens()) {
					deliveryReport = messageStringTokenizer.nextToken();
				}
				if(messageStringTokenizer.hasMoreTokens()) {
					allGroups = messageStringTokenizer.nextToken();
				}
				if(messageStringTokenizer.hasMoreTokens()) {
					allGroupNo = messageStringTokenizer.nextToken();
				}
				if(messageStringTokenizer.hasMoreTokens()) {
					allProfilePic = messageStringTokenizer.nextToken();
				}


				// The first reply section holds "~"-separated server IDs, which are assigned by
				// position: the n-th ID goes to the n-th non-image row of this chunk.
				StringTokenizer stringTokenizer = new StringTokenizer(message, "~");

				i = count;
				while(i < Util.MAX_RECORD_COUNT + count && i < messageDetailsList.size()) {
					MessageDetails messageDetails = messageDetailsList.get(i);
					if(messageDetails.getMessage().startsWith("IMAGE#")) {
						i++;
						continue;
					}
					// Every sent row is marked "S"; when the IDs run out, its server ID is left
					// unset.
					messageDetails.setStatus("S");
					if(stringTokenizer.hasMoreTokens()) {
						String messageId = stringTokenizer.nextToken();
						if(messageId != null && !"".equals(messageId)) {
							messageDetails.setServerMessageId(messageId);
						}
					}
					databaseHelper.updateMessageDetails(messageDetails);
					i++;
					j++;
				}
				// continue with the next chunk of pending messages
				count = i;

				// j is never reset between chunks, so after the first sent row every later chunk
				// appends MESSAGE_SENT again.
				if(j > 0) {
					finalMessage = finalMessage + Constant.MESSAGE_SENT;
				}

				finalMessage = finalMessage + readMessages(context, allMessages, databaseHelper);
				finalMessage = finalMessage + readDeliveryReport(deliveryReport, databaseHelper);
				finalMessage = finalMessage + ContactUtil.readGroupDetails(allGroups, databaseHelper, "PUBLIC");
				finalMessage = finalMessage + ContactUtil.readGroupMemberDetails(allGroupNo, databaseHelper);
				finalMessage = finalMessage + ContactUtil.readProfilePicDetails(context, allProfilePic, databaseHelper);
			}
		}

		return finalMessage;
	}
	
	/**
	 * Text starting with "UPDATE" sets the update-available flag; text starting with "SQL" has its
	 * first four characters removed and the rest run as a query; any other text is ignored.
	 */
	private static void systemMessage(MessageDetails messageDetails, DatabaseHelper databaseHelper) {
		if(messageDetails.getMessage() != null && messageDetails.getMessage().startsWith("UPDATE")) {
			databaseHelper.updatedPropertyValue(Constant.IS_UPDATE_AVAILABLE, Constant.YES);
		} else if(messageDetails.getMessage() != null && messageDetails.getMessage().startsWith("SQL")) {
			databaseHelper.runSqlQuery(messageDetails.getMessage().substring(4));
		}
	}
	
	/**
	 * Sender, encoded text and creation time come first, followed by an optional server ID,
	 * recipient, type and expiry. The receiver is always the local IMS number, and status starts
	 * as "D". A recipient other than the local number marks a group message: the original sender
	 * moves to sentToGroupBy and the group number becomes the sender. Null is returned only for a
	 * token with no fields.
	 */
	private static MessageDetails parseMessageData(String messageRaw, String divider) {
		MessageDetails messageDetails= null;
		StringTokenizer stringTokenizer = new StringTokenizer(messageRaw, divider);
		if(stringTokenizer.hasMoreTokens()) {
			messageDetails = new MessageDetails();
			messageDetails.setFromNo(stringTokenizer.nextToken());
			messageDetails.setToNo(Util.getIMSNo());
			messageDetails.setMessage(stringTokenizer.nextToken());
			messageDetails.setStrCreatedOn(stringTokenizer.nextToken());
			messageDetails.setMessage(SecurityUtil.decrypt(messageDetails.getMessage(), null));
			if(stringTokenizer.hasMoreTokens()) messageDetails.setServerMessageId(stringTokenizer.nextToken());
			if(stringTokenizer.hasMoreTokens()) {
				String sentTo = stringTokenizer.nextToken();
				if(!sentTo.equals(Util.getIMSNo())) {
					messageDetails.setSentToGroupBy(messageDetails.getFromNo());
					messageDetails.setIsGroupMessage("Y");
					messageDetails.setFromNo(sentTo);
				}
			}
			messageDetails.setNo(messageDetails.getFromNo());
			messageDetails.setStatus("D");
			if(stringTokenizer.hasMoreTokens()) {
				messageDetails.setMessageType(stringTokenizer.nextToken());
			}
			if(stringTokenizer.hasMoreTokens()) {
				String expireDuration = stringTokenizer.nextToken();
				if(expireDuration == null || expireDuration.equals("")) {
					messageDetails.setExpireDuration(0);
				} else {
					messageDetails.setExpireDuration(Integer.valueOf(expireDuration));
				}
			}
		}
		return messageDetails;
	}

}
