/*
 * Plain data holder for one caller: each getter and setter reads or writes a field directly, with
 * no validation, conversion or derived values. Text fields that start as empty strings return ""
 * until set, while callerPic, imsNo, isAdmin, createdOn, strCreatedOn and both bitmaps return null
 * until set.
 */
package com.tortavia.ims.bean;

import android.graphics.Bitmap;

import java.util.Date;

public class CallerDetails {
    /**
     * Starts false and changes only through setSelected.
     */
    private boolean selected;
    /**
     * The local id starts at 0 and is separate from serverCallerId, which has its own setter, so
     * setting one never changes the other.
     */
    private long callerId;
    private String callerName = "";
    private String callerLocation = "";
    private String callerCountry = "";
    private String callerPhoneNo = "";
    private String callerType = "";
    private String callerSubType = "";
    private String callerPic;
    private String imsNo;
    /**
     * No range is enforced: any int, including negatives or values above 100, is stored as given,
     * and the default is 0.
     */
    private int matchPercentage;
    /**
     * Kept as a String flag, not a boolean; whatever value is passed is stored unchecked, and it
     * is null until set.
     */
    private String isAdmin;



    private String createdBy ="";
    /**
     * createdOn and strCreatedOn are stored separately: setting one never parses into or formats
     * the other, so callers must keep the two in step themselves.
     */
    private Date createdOn;
    private String strCreatedOn;
    /**
     * Sync state is held as plain strings: isSync and syncAction start empty, and serverCallerId
     * starts at 0.
     */
    private String isSync = "";
    private long serverCallerId;
    private String syncAction="";
    /**
     * These bitmaps are package-private, so classes in the same package can read and write them
     * directly without the setters.
     */
    Bitmap callerImage =null;
    Bitmap callTypeImage =null;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getCallerName() {
        return callerName;
    }

    public void setCallerName(String callerName) {
        this.callerName = callerName;
    }

    public String getCallerLocation() {
        return callerLocation;
    }

    public void setCallerLocation(String callerLocation) {
        this.callerLocation = callerLocation;
    }

    public String getCallerPhoneNo() {
        return callerPhoneNo;
    }

    public void setCallerPhoneNo(String callerPhoneNo) {
        this.callerPhoneNo = callerPhoneNo;
    }

    public String getCallerType() {
        return callerType;
    }

    public void setCallerType(String callerType) {
        this.callerType = callerType;
    }

    public String getCallerSubType() {
        return callerSubType;
    }

    public void setCallerSubType(String callerSubType) {
        this.callerSubType = callerSubType;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public String getCallerCountry() {
        return callerCountry;
    }

    public void setCallerCountry(String callerCountry) {
        this.callerCountry = callerCountry;
    }

    public long getCallerId() {
        return callerId;
    }

    public void setCallerId(long callerId) {
        this.callerId = callerId;
    }

    public String getStrCreatedOn() {
        return strCreatedOn;
    }

    public void setStrCreatedOn(String strCreatedOn) {
        this.strCreatedOn = strCreatedOn;
    }

    public String getIsSync() {
        return isSync;
    }

    public void setIsSync(String isSync) {
        this.isSync = isSync;
    }

    public long getServerCallerId() {
        return serverCallerId;
    }

    public void setServerCallerId(long serverCallerId) {
        this.serverCallerId = serverCallerId;
    }

    public String getSyncAction() {
        return syncAction;
    }

    public void setSyncAction(String syncAction) {
        this.syncAction = syncAction;
    }

    public Bitmap getCallerImage() {
        return callerImage;
    }

    public void setCallerImage(Bitmap callerImage) {
        this.callerImage = callerImage;
    }

    public Bitmap getCallTypeImage() {
        return callTypeImage;
    }

    public void setCallTypeImage(Bitmap callTypeImage) {
        this.callTypeImage = callTypeImage;
    }

    public int getMatchPercentage() {
        return matchPercentage;
    }

    public void setMatchPercentage(int matchPercentage) {
        this.matchPercentage = matchPercentage;
    }
    /**
     * Returns the stored picture string as set; no image is loaded from it, and callerImage is set
     * on its own.
     */
    public String getCallerPic() {
        return callerPic;
    }

    public void setCallerPic(String callerPic) {
        this.callerPic = callerPic;
    }

    public String getImsNo() {
        return imsNo;
    }

    public void setImsNo(String imsNo) {
        this.imsNo = imsNo;
    }

    public String getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(String isAdmin) {
        this.isAdmin = isAdmin;
    }
}
