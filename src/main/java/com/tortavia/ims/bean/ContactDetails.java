package com.tortavia.ims.bean;

/**
 * Display name and photo id of a device phone-book contact.
 */
public class ContactDetails {
    private String contactName;
    private long contactPhotoId;

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public long getContactPhotoId() {
        return contactPhotoId;
    }

    public void setContactPhotoId(long contactPhotoId) {
        this.contactPhotoId = contactPhotoId;
    }
}
