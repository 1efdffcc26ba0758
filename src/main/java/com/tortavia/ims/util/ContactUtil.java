/*
 * Moves contacts and group memberships between the local database and the server through
 * ConnectionUtil.postData, in a text format with records split on "@!!" and fields on '~'.
 * syncContacts pushes unsynced callers and group rows, then marks them synced or deletes them once
 * the server answers "CHBP". pullMyContacts clears local callers and replays the server copy
 * through readGroupDetails (caller records) and readGroupMemberDetails (group rows); each reader
 * stores a leading timestamp token under LAST_PULLED_ON_KEY. readProfilePicDetails flags callers
 * with new pictures by setting their country field to "1" and starts SyncPicService, while
 * pullProfilePic saves fetched pictures and resets that field to "0".
 */
package com.tortavia.ims.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.tortavia.ims.bean.CallerDetails;
import com.tortavia.ims.bean.GroupDetails;
import com.tortavia.ims.bean.MessageDetails;
import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.service.SyncPicService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class ContactUtil {

	/**
	 * Posts only when at least one list has rows; with both empty it returns "0PUSHED" without
	 * contacting the server. Any reply other than "CHBP" leaves the database untouched: "CHNBP"
	 * yields "" and anything else yields "CHNBP". On success the count covers rows of both lists,
	 * e.g. three callers and two group rows give "5PUSHED".
	 */
	public static String syncContacts(Context context, DatabaseHelper myDbInstance) {
		List<CallerDetails> readyForTransferList = myDbInstance.getNonSyncContacts();

		int recordCount = 0;
		StringBuilder myMessage=new StringBuilder();

		if(Util.DEBUG) {
			Log.d("SCONTACT", "cALLER list "+readyForTransferList.size());
		}

		for (CallerDetails callerDetails : readyForTransferList) {
			if (recordCount > 0) {
				myMessage.append("@!!");
			}

			myMessage.append(callerDetails.getCallerPhoneNo());//0
			myMessage.append("~");
			myMessage.append(callerDetails.getCallerName());//1
			myMessage.append("~");
			myMessage.append(callerDetails.getCallerLocation());//2
			myMessage.append("~");
			myMessage.append(callerDetails.getCallerCountry());//3
			myMessage.append("~");
			// Type and subtype go out as the list key whose value matches, the reverse of the
			// lookup parseCallerData does on read.
			myMessage.append(Util.getKeyByValue(Util.getTypeList(),callerDetails.getCallerType()));//4
			myMessage.append("~");
			myMessage.append(Util.getKeyByValue(Util.getSubTypeList(),callerDetails.getCallerSubType()));//5
			myMessage.append("~");
			myMessage.append(callerDetails.getCallerId());
			myMessage.append("~");
			myMessage.append(callerDetails.getSyncAction());
			recordCount++;
		}
		
		List<GroupDetails> groupMembersList = myDbInstance.getNonSyncGroupContacts();

		if(Util.DEBUG) {
			Log.d("SCONTACT", "Group list "+groupMembersList.size());
		}
		// The "^*^" marker is always written, even when either section is empty, e.g.
		// "p1~...~A^*^" when there are no group rows.
		myMessage.append("^*^");
		recordCount = 0;
		for (GroupDetails groupDetails : groupMembersList) {
			if (recordCount > 0) {
				myMessage.append("@!!");
			}

			myMessage.append(groupDetails.getGroupId());
			myMessage.append("~");
			myMessage.append(groupDetails.getGroupCallerId());
			myMessage.append("~");
			myMessage.append(groupDetails.getStatus());
			myMessage.append("~");
			// Status fills both the third and fourth fields, leaving the admin flag as the fifth.
			myMessage.append(groupDetails.getStatus());
			myMessage.append("~");
			myMessage.append(groupDetails.getIsAdmin());
			recordCount++;
		}

		recordCount = 0;
		if ((groupMembersList.size() != 0)||(readyForTransferList.size()!=0)) {
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("imsNo", Util.getIMSNo());
			paramMap.put("password", Util.imsPassword);
			paramMap.put("info", myMessage.toString());

			String reply = ConnectionUtil.postData("apps_sync_contacts.php", paramMap);

			// Returning before the loops keeps every row unsynced, so the next call sends it
			// again.
			if (!"CHBP".equals(reply)) {
				if ("CHNBP".equals(reply)) {
					return "";
				} else {
					return "CHNBP";
				}
			}

			for (CallerDetails callerDetails : readyForTransferList) {
				// Added, updated and action-less callers become synced and "D" callers are removed
				// locally; any other action is left as is but still counted.
				if (("A".equals(callerDetails.getSyncAction()))
						|| ("U".equals(callerDetails.getSyncAction()))
						|| ("".equals(callerDetails.getSyncAction()))
						|| (callerDetails.getSyncAction() == null)) {
					callerDetails.setIsSync("Y");
					myDbInstance.updatedCallerSyncStatus(callerDetails);
				} else if ("D".equals(callerDetails.getSyncAction())) {
					myDbInstance.removeCallers(callerDetails.getCallerId());
				}
				recordCount++;
			}
			
			
			for (GroupDetails groupDetails : groupMembersList) {
				// Unlike callers, a group row with an empty or null status is neither marked
				// synced nor removed.
				if (("A".equals(groupDetails.getStatus()))
						|| ("U".equals(groupDetails.getStatus()))) {
					groupDetails.setIsSync("Y");
					myDbInstance.updateGroupDetails(groupDetails);

				} else if ("D".equals(groupDetails.getStatus())) {
					myDbInstance.removeGroupDetails(groupDetails.getGroupId(), groupDetails.getGroupCallerId());
				}
				recordCount++;
			}
		}
		
		return recordCount+"PUSHED";
	}

	/**
	 * Replies null, "C" or "CHNBP" change nothing; otherwise the reply splits on '^' into a caller
	 * section and a member section. The leading count stays 0, so success reads like "0#3#2" for
	 * three caller and two member records, and any exception gives "0Not my contact(s)found
	 * (Error).".
	 */
	public static String pullMyContacts(DatabaseHelper myDbInstance) {
		int newRecCount = 0;

		String errorMessage="";
		String groupString=null;;
		String groupDetailsString=null;;
		try {
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("imsNo", Util.getIMSNo());
			paramMap.put("password", Util.imsPassword);

			String reply = ConnectionUtil.postData("apps_restore_my_contact.php",paramMap);
			if ((reply == null)||"C".equals(reply.trim())||"CHNBP".equals(reply.trim())){
			} else {
				// Clearing comes before parsing, so a reply that fails partway can leave the
				// caller table empty or partly filled.
				myDbInstance.clearCallerDetails();
				
				// StringTokenizer skips empty tokens, so a reply with one section leaves
				// groupDetailsString null, which readGroupMemberDetails treats as nothing to read.
				StringTokenizer tokenizer=new StringTokenizer(reply.trim(),"^");
				if(tokenizer.hasMoreTokens()){
					groupString=String.valueOf(tokenizer.nextToken());
				}
				if(tokenizer.hasMoreTokens()){
					groupDetailsString=String.valueOf(tokenizer.nextToken());
				}
				// Callers are restored first so members found here match them instead of getting
				// placeholder callers.
				errorMessage+=ContactUtil.readGroupDetails(groupString, myDbInstance,"SELF");
				errorMessage+=ContactUtil.readGroupMemberDetails(groupDetailsString, myDbInstance);
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage="Not my contact(s)found (Error).";
		}

		return newRecCount+errorMessage;
	}
	
	/**
	 * Keeps a fetched picture only if its URL-safe Base64 text decodes to a bitmap; null, empty
	 * and "Unable to ..." replies are skipped. Each exception is printed and the loop goes on to
	 * the next contact.
	 */
	public static void pullProfilePic(Context context,DatabaseHelper myDbInstance) {
		List<CallerDetails> myContactsList=myDbInstance.getPendingContactsList();
		for(CallerDetails caller:myContactsList) {
			String callerPic=Util.getProfilePic(caller.getCallerPhoneNo(), true);
			if((callerPic!=null)&&(!callerPic.equals("Unable to get"))&&(!callerPic.equals("Unable to connect"))&&(!callerPic.equals(""))) {
				if(!callerPic.equals("Unable to get (Error)")) {
					try {
						byte[] decodedString = Base64.decode(callerPic.getBytes(), Base64.URL_SAFE);
						
						if(decodedString!=null) {
							Bitmap thePic=BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
							if(thePic!=null) {
								caller.setCallerPic(callerPic);
								// The row is stored before the file is written, so a failed write
								// still keeps the picture in the database.
								caller.setCallerCountry("0");
								
								myDbInstance.updatedCallerPic(caller);
								
								
								// Drops the first character of the number, e.g. "+123" becomes
								// "123.jpg"; an empty number throws here and the outer handler
								// catches it.
								String fileName=Util.PROFILE_PIC_PATH+(caller.getCallerPhoneNo().substring(1))+".jpg";
								
								try {
									File myFile=new File(fileName);
									// Skips any number whose path resolves outside the picture
									// folder, e.g. one containing "../".
									if(!isInsideFolder(new File(Util.PROFILE_PIC_PATH), myFile)) {
										continue;
									}
									
									OutputStream fOut = new FileOutputStream(myFile);
					    			fOut.write(decodedString);
					    			fOut.flush();
					    			fOut.close();
									MediaStore.Images.Media
								            .insertImage((context.getContentResolver()), 
								            		myFile.getAbsolutePath(),
								            		myFile.getName(),
								            		myFile.getName());
								}catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Null or "G" means nothing to read and gives "#". The count includes records that parse to
	 * null, e.g. a timestamp plus four records returns "#4".
	 */
	public static String readGroupMemberDetails(String newMessages,
			DatabaseHelper myDbInstance) {

		int newRecCount = 0;

		if ((newMessages != null)&&(!"G".equals(newMessages.trim()))) {
			
			// StringTokenizer treats '@' and '!' as separate one-character delimiters, so no field
			// may contain them and empty records are skipped.
			StringTokenizer recordTokenizer = new StringTokenizer(
					newMessages.trim(), "@!!");

			// A non-empty string made only of '@' and '!' has no tokens, so nextToken throws
			// NoSuchElementException to the caller.
			String lastPulledOn = recordTokenizer.nextToken();

			myDbInstance.updatedPropertyValue(Constant.LAST_PULLED_ON_KEY, lastPulledOn);
			while (recordTokenizer.hasMoreTokens()) {
				GroupDetails groupDetails = null;

				groupDetails = ContactUtil.parseGroupMemberData(
						recordTokenizer.nextToken(), "~");
				if (groupDetails != null) {
					if(Util.DEBUG) {
						Log.i("GROUP STATUS", "#"+groupDetails.getStatus());
					}
					if( "A".equals(groupDetails.getStatus()) || "U".equals(groupDetails.getStatus())){ 
						//Check if caller exists in caller details
						CallerDetails callerDetails=myDbInstance.getCallerByPhoneNo(groupDetails.getGroupCallerId());
						// A member unknown locally gets a placeholder caller named by the record's
						// name or, without one, its phone number.
						if(callerDetails==null) {
							callerDetails = new CallerDetails();
							if(groupDetails.getCallerName()!=null) {
								callerDetails.setCallerName(groupDetails.getCallerName());
							}else {
								callerDetails.setCallerName(groupDetails.getGroupCallerId());
							}
							
							callerDetails.setCallerLocation("0");
							callerDetails.setCallerCountry("0");
							callerDetails.setCallerPhoneNo(groupDetails.getGroupCallerId());
							callerDetails.setCallerType("IMS");
							callerDetails.setCallerSubType("Group Contact");
							callerDetails.setIsSync("Y");
							
							myDbInstance.createCaller(callerDetails);
						}
						
						groupDetails.setIsSync("Y");
						
						if (myDbInstance.isGroupContactExists(groupDetails.getGroupId(),groupDetails.getGroupCallerId()) == 0) {
							long status = myDbInstance
									.createGroupDetails(groupDetails);
							
							if(Util.DEBUG) {
								Log.i("GROUP status add", "#"	+ status);
							}
						} else {
							long status = myDbInstance
									.updateGroupDetails(groupDetails);
							
							if(Util.DEBUG) {
								Log.i("GROUP status update", "#"+ status);
							}
						}
					} else if ("D".equals(groupDetails.getStatus())) {
						myDbInstance.removeGroupDetails(groupDetails.getGroupId(), groupDetails.getGroupCallerId());
						// When the removed member is this device's own IMS number, a local notice
						// is stored with the group id in its to, from and number fields.
						if(Util.getIMSNo().equals(groupDetails.getGroupCallerId())) {
							MessageDetails message = new MessageDetails();
			                message.setToNo(groupDetails.getGroupId());
			                message.setNo(groupDetails.getGroupId());
			                message.setStatus("Y");
			                message.setFromNo(groupDetails.getGroupId());
			                message.setMessage("You removed from the group");
			                message.setMessageCreatedOn(new Date());
			                message.setMessageType("N");
			                message.setIsMe(true);
			                message.setUploading(true);
			                
			                myDbInstance.createMessage(message);
			                
						}
					}
				}
				newRecCount++;
			}

			if (newRecCount == 0){
				return "#";
			}else{
				return "#"+newRecCount;
			}
		}else{
			return "#";
		}
	}
	
	/**
	 * After the timestamp token, each token is a phone number; known callers get country "1" and
	 * are counted, unknown ones are ignored. If any was marked, SyncPicService starts with request
	 * "PULL_PROFILE_PIC". Returns "#" for null, "P" or no matches, else e.g. "#2".
	 */
	public static String readProfilePicDetails(Context context,String newProfilePic,
			DatabaseHelper myDbInstance) {
		int newPicCount = 0;
		
		if ((newProfilePic != null)&&(!"P".equals(newProfilePic.trim()))) {
			
			StringTokenizer recordTokenizer = new StringTokenizer(
					newProfilePic.trim(), "@!!");
			
			String lastPulledOn = recordTokenizer.nextToken();

			myDbInstance.updatedPropertyValue(Constant.LAST_PULLED_ON_KEY, lastPulledOn);
			
			while (recordTokenizer.hasMoreTokens()) {
				String callerId = recordTokenizer.nextToken();
				
				CallerDetails caller=myDbInstance.getCallerByPhoneNo(callerId);
				if(caller!=null) {
					caller.setCallerCountry("1");
					
					myDbInstance.updatedCaller(caller);
					newPicCount++;
				}
			}
			
			if(newPicCount>0) {
				 Intent msgIntent = new Intent(context, SyncPicService.class);
				 msgIntent.putExtra("myRequest", "PULL_PROFILE_PIC");
				 context.startService(msgIntent);
			}
			
			if (newPicCount == 0){
				return "#";
			}else{
				return "#"+newPicCount;
			}
		}else{
			return "#";
		}
	}

	/**
	 * Null or "C" gives "#"; otherwise every record after the timestamp is counted, whether or not
	 * it parses.
	 */
	public static String readGroupDetails(String newMessages,
			DatabaseHelper myDbInstance,String createdBy) {

		int newRecCount = 0;

		if ((newMessages != null)&&(!"C".equals(newMessages.trim()))) {
			
			StringTokenizer recordTokenizer = new StringTokenizer(newMessages.trim(), "@!!");

			String lastPulledOn = recordTokenizer.nextToken();

			myDbInstance.updatedPropertyValue(Constant.LAST_PULLED_ON_KEY, lastPulledOn);
			while (recordTokenizer.hasMoreTokens()) {
				CallerDetails caller = null;

				caller = ContactUtil.parseCallerData(recordTokenizer.nextToken(),"~");
				
				if(caller!=null) {
					CallerDetails existingCaller=myDbInstance.getCallerByPhoneNo(caller.getCallerPhoneNo());
					
					// A "D" record only deletes a matching local caller and never creates one.
					if("D".equals(caller.getSyncAction())){
						if(existingCaller!=null) {
							myDbInstance.removeCallers(existingCaller.getCallerId());
						}
					}else{
						// Country "1" overwrites the value parsed from the record.
						caller.setSyncAction("P");
						caller.setIsSync("Y");
						caller.setCreatedBy(createdBy);
						caller.setCallerCountry("1");
						if(existingCaller==null) {
							myDbInstance.createCaller(caller);
						}else{
							caller.setCallerId(existingCaller.getCallerId());
							myDbInstance.updatedCaller(caller);
						}
					}
				}
				newRecCount++;
			}

			if (newRecCount == 0){
				return "#";
			}else{
				return "#"+newRecCount;
			}
		}else{
			return "#";
		}
	}

	/**
	 * Canonical paths resolve "." and ".."; appending a separator keeps "/pics2/a.jpg" from
	 * matching base "/pics". Both calls can throw IOException.
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}

	/**
	 * Fields are group id, member number and status, then an optional admin flag and name. Fewer
	 * than three tokens make nextToken throw uncaught; empty fields collapse, so "g1~~A" puts "A"
	 * in the member slot and then throws.
	 */
	private static GroupDetails parseGroupMemberData(String msg, String divider) {
		GroupDetails groupDetails = null;
		StringTokenizer strtok = new StringTokenizer(msg, divider);

		if (strtok.hasMoreTokens()) {
			groupDetails = new GroupDetails();
			groupDetails.setGroupId(strtok.nextToken());
			
			groupDetails.setGroupCallerId(strtok.nextToken());
			
			groupDetails.setStatus(strtok.nextToken());
			
			groupDetails.setCreatedBy("PUBLIC");
			groupDetails.setIsSync("Y");
			
			if(strtok.hasMoreTokens()) {
				groupDetails.setIsAdmin(strtok.nextToken());
				
			}
			
			if(strtok.hasMoreTokens()) {
				groupDetails.setCallerName(strtok.nextToken());
				
			}

		}

		return groupDetails;
	}
	
	/**
	 * Expects ten fields, the ninth ignored; a missing field or non-numeric id throws, and the
	 * catch turns that into null.
	 */
	private static CallerDetails parseCallerData(String msg, String divider) {
		CallerDetails caller = null;
		try{
			StringTokenizer strtok = new StringTokenizer(msg, divider);

			if(Util.DEBUG) {
				Log.i("Caller details","#"+msg+"#");
			}
			if (strtok.hasMoreTokens()) {
				caller = new CallerDetails();
				caller.setCallerPhoneNo(strtok.nextToken()); //0
				
				caller.setCallerName(strtok.nextToken());//1
				
				caller.setCallerLocation(strtok.nextToken());//2
				// Country, type and subtype arrive as keys and are stored as mapped values, the
				// reverse of syncContacts' getKeyByValue.
				caller.setCallerCountry(Util.getCountryList().get(strtok.nextToken()));//3
				caller.setCallerType(Util.getTypeList().get(strtok.nextToken()));//4
				caller.setCallerSubType(Util.getSubTypeList().get(strtok.nextToken()));//5
				caller.setServerCallerId(Long.valueOf(strtok.nextToken()));//6
				caller.setCallerId(Long.valueOf(strtok.nextToken()));//7
				strtok.nextToken();//8
				caller.setSyncAction(strtok.nextToken());//9
	
				caller.setIsSync("Y");
			}
		} catch(Exception e) {
			caller=null;
		}

		return caller;
	}
	
}
