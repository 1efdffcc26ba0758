/*
 * Holds one message and its sender details for display, and turns the message timestamp into
 * labels. setStrCreatedOn parses a UTC "yyyy-MM-dd HH:mm:ss" string into messageCreatedOn.
 * getStrCreatedOn formats that value as a 12-hour clock time, and getStrDate turns it into a
 * relative day label. Both readers depend on messageCreatedOn, so it must be set first, either
 * directly or by parsing. The other members are plain getters and setters with no checks.
 */
package com.tortavia.ims.bean;

import android.graphics.Bitmap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MessageDetails {
    long messageId;
    String fromNo;
    String toNo;
    String message;
    /**
     * A new message has type "I" and an unread count of 0 until these are set.
     */
    String messageType = "I";
    long unread = 0;
    Date messageCreatedOn;
    long callerId;
    String callerName = "";
    String callerPhoneNo = "";
    Bitmap callerImage = null;
    Bitmap callTypeImage = null;
    String no;
    String strCreatedOn;
    String sentToGroupBy = null;
    String sentToGroupByName = null;
    String isGroupMessage = null;
    String callerPic = null;
    private boolean isMe;
    String serverMessageId;
    String status;
    String callerType = null;
    Bitmap messageImage = null;
    boolean uploading;
    int displayType;
    private boolean cont;
    boolean transposed;
    int expireDuration;

    /**
     * Each instance has its own formatter. It uses the device's default time zone and a 12-hour
     * clock with an AM/PM marker, so in an English locale a time of 14:05 gives "02:05 PM".
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");

    public String getCallerPic() {
        return callerPic;
    }

    public void setCallerPic(String callerPic) {
        this.callerPic = callerPic;
    }

    public String getIsGroupMessage() {
        return isGroupMessage;
    }

    public void setIsGroupMessage(String isGroupMessage) {
        this.isGroupMessage = isGroupMessage;
    }

    public String getSentToGroupBy() {
        return sentToGroupBy;
    }

    public void setSentToGroupBy(String sentToGroupBy) {
        this.sentToGroupBy = sentToGroupBy;
    }

    public String getNo() {
        return no;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public Bitmap getCallTypeImage() {
        return callTypeImage;
    }

    public void setCallTypeImage(Bitmap callTypeImage) {
        this.callTypeImage = callTypeImage;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public String getFromNo() {
        return fromNo;
    }

    public void setFromNo(String fromNo) {
        this.fromNo = fromNo;
    }

    public String getToNo() {
        return toNo;
    }

    public void setToNo(String toNo) {
        this.toNo = toNo;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getUnread() {
        return unread;
    }

    public void setUnread(long unread) {
        this.unread = unread;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public Date getMessageCreatedOn() {
        return messageCreatedOn;
    }

    public void setMessageCreatedOn(Date messageCreatedOn) {
        this.messageCreatedOn = messageCreatedOn;
    }

    public long getCallerId() {
        return callerId;
    }

    public void setCallerId(long callerId) {
        this.callerId = callerId;
    }

    public String getCallerName() {
        return callerName;
    }

    public void setCallerName(String callerName) {
        this.callerName = callerName;
    }

    public String getCallerPhoneNo() {
        return callerPhoneNo;
    }

    public void setCallerPhoneNo(String callerPhoneNo) {
        this.callerPhoneNo = callerPhoneNo;
    }

    public Bitmap getCallerImage() {
        return callerImage;
    }

    public void setCallerImage(Bitmap callerImage) {
        this.callerImage = callerImage;
    }

    // Parses the UTC timestamp string into messageCreatedOn
    public void setStrCreatedOn(String s) {
       // A string that fails to parse sets messageCreatedOn to null and replaces any earlier
       // value; the raw string itself is not stored.
       messageCreatedOn = getDateTime(s);
    }


    // Label for the message date relative to the end of the given day
    public String getStrDate(Date dt){

        // Used only in the fallback branch, giving the weekday, day, month and year.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE,dd MMM yyyy");
        // Moves dt to 23:59:59 in the local time zone so that the gap is measured from the end of
        // that day; the change is made on the Date object that was passed in.
        dt.setHours(23);
        dt.setMinutes(59);
        dt.setSeconds(59);
        long milsecs1= getMessageCreatedOn().getTime();
        long milsecs2 = dt.getTime();
        long diff = milsecs2 - milsecs1;

        // Integer division truncates to whole days. A message at 23:59:59 on the day before is
        // exactly 24h back, so ddays is 1 and the label is "Yesterday". One at 00:00:00 that day
        // is 47h59m59s back, and ddays is still 1.
        long ddays = diff / (24 * 60 * 60 * 1000);
        // A message less than a full day before the end of dt gives 0, and one later than dt gives
        // a negative count; both read "Today".
        if(ddays<=0){
            return "Today";
        }else if(ddays>=1 && ddays<2){
            return "Yesterday";
        }else if(ddays>=2 && ddays<7){
            return String.valueOf(ddays) + " Days ago";
        }else{
            // A gap of seven or more whole days falls back to the full date.
            return dateFormat.format(getMessageCreatedOn());
        }
    }

    /**
     * Returns only the time of day, not the timestamp string that was passed to the setter.
     */
    public String getStrCreatedOn() {
        return dateFormat.format(getMessageCreatedOn());
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Builds a fresh UTC formatter on each call. A ParseException is caught and ignored, so the
     * method returns null instead of throwing.
     */
    private Date getDateTime(String strCreatedOnUTC) {
        SimpleDateFormat dateFormat =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date d = null;
        try {
            d = dateFormat.parse(strCreatedOnUTC);
        } catch (ParseException ex) {

        }
        return d;
    }

    public boolean isMe() {
        return isMe;
    }

    public void setIsMe(boolean isMe) {
        this.isMe = isMe;
    }

    public String getServerMessageId() {
        return serverMessageId;
    }

    public void setServerMessageId(String serverMessageId) {
        this.serverMessageId = serverMessageId;
    }

    public String getCallerType() {
        return callerType;
    }

    public void setCallerType(String callerType) {
        this.callerType = callerType;
    }

    public String getSentToGroupByName() {
        return sentToGroupByName;
    }

    public void setSentToGroupByName(String sentToGroupByName) {
        this.sentToGroupByName = sentToGroupByName;
    }

    public boolean isUploading() {
        return uploading;
    }

    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    public Bitmap getMessageImage() {
        return messageImage;
    }

    public void setMessageImage(Bitmap messageImage) {
        this.messageImage = messageImage;
    }

    public int getDisplayType() {
        return displayType;
    }

    public void setDisplayType(int displayType) {
        this.displayType = displayType;
    }

    public boolean isCont() {
        return cont;
    }

    public void setCont(boolean cont) {
        this.cont = cont;
    }

    public boolean isTransposed() {
        return transposed;
    }

    public void setTransposed(boolean transposed) {
        this.transposed = transposed;
    }

    public int getExpireDuration() {
        return expireDuration;
    }

    public void setExpireDuration(int expireDuration) {
        this.expireDuration = expireDuration;
    }
}
