package me.papa.model;

/**
 * A number of the local phone book and the contact name it is stored under.
 */
public class PhoneInfo {
    private String phoneNumber;
    private String displayName;

    public String getDisplayName() {
        return displayName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
