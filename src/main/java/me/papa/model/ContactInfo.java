/*
 * Holds one address-book contact as an Invitee: its contact id, display and phone names, number,
 * photo id and an unread flag, through plain getters and setters with no parsing or validation.
 */
package me.papa.model;

import java.util.List;

public class ContactInfo extends Invitee {

    private long contactId;
    private String displayName;
    private String phoneName;
    private String phoneNumber;
    /** The phone book names stored under the number of this contact's member account. */
    private List<String> phoneNames;
    /**
     * Because this is a long field, a contact whose photo id was never set reads as 0.
     */
    private long photoId;
    /**
     * The overridden getUnread and setUnread read and write this field, so callers holding an
     * Invitee reference also reach it.
     */
    private boolean unread;

    /** The serial version id for this class. */
    private static final long serialVersionUID = -6216873948574543219L;

    public long getContactId() {
        return contactId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPhoneName() {
        return phoneName;
    }

    public List<String> getPhoneNames() {
        return phoneNames;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public long getPhotoId() {
        return photoId;
    }

    @Override
    public boolean getUnread() {
        return unread;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setPhoneName(String phoneName) {
        this.phoneName = phoneName;
    }

    public void setPhoneNames(List<String> phoneNames) {
        this.phoneNames = phoneNames;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPhotoId(long photoId) {
        this.photoId = photoId;
    }

    @Override
    public void setUnread(boolean unread) {
        this.unread = unread;
    }

}
