/*
 * Holds a raw untyped contactInfo list; the nested contactListJson class declares no members.
 */
package me.papa.model;

import java.util.List;

public class ContactListInfo {

    private List contactInfo;

    public List getContactInfo() {
        return this.contactInfo;
    }

    public void setContactInfo(List contactInfo) {
        this.contactInfo = contactInfo;
    }


    public static class contactListJson {

    }

}
