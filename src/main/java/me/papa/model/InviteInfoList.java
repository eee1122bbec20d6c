/*
 * Holds a raw, untyped inviteInfos list behind a getter and setter.
 */
package me.papa.model;

import java.util.List;

public class InviteInfoList {

    private List inviteInfos;

    public List getInviteInfos() {
        return this.inviteInfos;
    }

    public void setInviteInfos(List inviteInfos) {
        this.inviteInfos = inviteInfos;
    }
}
