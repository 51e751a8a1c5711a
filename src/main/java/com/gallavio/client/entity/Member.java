package com.gallavio.client.entity;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.StringUtil;

/**
 * A user belonging to a group: the members of a shared label or of the family. The group id is
 * the label id (or the family group id).
 */
public class Member {

    private String userId;
    private long groupId;
    private String firstName;
    private String lastName;
    private boolean owner;

    public Member(String userId, long groupId) {
        this.userId = userId;
        this.groupId = groupId;
    }

    /** Returns the id of the user. */
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** Returns the id of the group (label) the user belongs to. */
    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /** Returns true when the user owns the group. */
    public boolean isOwner() {
        return owner;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }

    /**
     * Sets the owner flag and returns this member, so the call can be chained.
     */
    public Member setIsLabelOwner(boolean isLabelOwner) {
        this.owner = isLabelOwner;
        return this;
    }

    /**
     * The text shown where a member has no name.
     */
    public static String getNoUserNamePlaceholder() {
        return Controller.getInstance().getLocalization().getLanguage("unknown_user_name");
    }

    /**
     * The display name: first and last name joined by a space, or just one of them; "" when the
     * member has no name.
     */
    @Override
    public String toString() {
        StringBuilder name = new StringBuilder();
        if (StringUtil.isNotNullNorEmpty(firstName)) {
            name.append(firstName);
        }
        if (StringUtil.isNotNullNorEmpty(lastName)) {
            if (name.length() > 0) {
                name.append(" ");
            }
            name.append(lastName);
        }
        return name.toString();
    }
}
