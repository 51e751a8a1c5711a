/*
 * Holds one family's data on the client: a metadata pair of id and name, the family's members and
 * its pending invites. FamilyModel keeps the member and invite vectors it is given and hands them
 * back as they are. getAllFamilyItems merges both into one list typed by FamilyItem, so a caller
 * tells entries apart by getFamilyItemType. An invite's status text comes from the controller's
 * localization, filled with the days left until expiry.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.entity.Member;
import com.gallavio.util.DateUtil;
import com.gallavio.util.StringUtil;

import java.util.HashMap;
import java.util.Vector;

public class FamilyModel {
    // Unique instance of the empty model
    public final static FamilyModel EMPTY_MODEL = new FamilyModel(new FamilyModelMetadata(-1, ""), new Vector<FamilyModel.FamilyMember>(), new Vector<FamilyModel.Invite>());
    
    /**
     * Lets members and invites share one list; callers branch on getFamilyItemType, which returns
     * FAMILY_ITEM_USER (0) for a FamilyMember and FAMILY_ITEM_INVITE (1) for an Invite.
     */
    public static interface FamilyItem {
        public static final int FAMILY_ITEM_USER = 0;
        public static final int FAMILY_ITEM_INVITE = 1;
        public int getFamilyItemType();
    }
    
    public static class FamilyModelMetadata {
        long id;
        String name;

        /**
         * Create a new FamilyModelMetadata from the specified data.
         * 
         * @param id the family id
         * @param name the name of the model
         */
        public FamilyModelMetadata(long id, String name) {
            this.id = id;
            this.name = name;
        }
        
        /**
         * @return the family model id
         */
        public long getId() {
            return id;
        }
        
        /**
         * @return the family name
         */
        public String getName() {
            return name;
        }
    }
    
    public static class Invite implements FamilyItem {
        public static final String INVITE_STATUS_PENDING = "P";
        /**
         * Maps a status code to the localization key used by getStatusDescription; only the
         * pending code has an entry, filled once when the class loads.
         */
        private static HashMap<String, String> statusDescrptions = generateStatusDescriptions(); 
        String email;
        String status;
        long expireDate;
        private long familyId;
        
        /**
         * Builds one pending invite per email, in argument order, each with the given family id
         * and an expire date of 0; passing no emails gives an empty vector.
         */
        public static Vector<FamilyModel.Invite> fromEmails(long familyId, String... emails) {
            Vector<FamilyModel.Invite> result = new Vector<FamilyModel.Invite>();
            for (int i = 0; i < emails.length; ++i) {
                result.add(new FamilyModel.Invite(emails[i], familyId));
            }
            return result;
        }
        
        public Invite(String email, long familyId) {
            this(email, INVITE_STATUS_PENDING, 0, familyId);
        }
        
        public Invite(String email, String status, long expireDate, long familyId) {
            this.email = email;
            this.status = status;
            this.expireDate = expireDate;
            this.familyId = familyId;
        }
        
        public String getEmail() {
            return email;
        }
        
        public String getStatus() {
            return status;
        }
        
        public long getExpireDate() {
            return expireDate;
        }
        
        public long getFamilyid() {
            return familyId;
        }
        
        @Override
        public boolean equals(Object o) {
            boolean equal = false;
            if (this == o) {
                equal = true;
            } else if (o == null || getClass() != o.getClass()) {
                equal = false;
            } else {
                FamilyModel.Invite ticket = (FamilyModel.Invite) o;
                equal = email.equals(ticket.email);
                equal = equal && status.equals(ticket.status);
            }
            return equal;
        }

        @Override
        public int hashCode() {
            int result = email.hashCode();
            result = 31 * result + status.hashCode();
            return result;
        }

        /* (non-Javadoc)
         * @see com.gallavio.client.source.family.FamilyModel.FamilyItem#getFamilyItemType()
         */
        @Override
        public int getFamilyItemType() {
            return FamilyModel.FamilyItem.FAMILY_ITEM_INVITE;
        }
        
        public String getStatusDescription() {
            // The day count has a floor of 0, so an invite whose expire date has passed reports 0
            // days instead of a negative number; a computed -3, for example, becomes 0.
            int normalizedDayCount = Math.max((int)DateUtil.getDaysBetweenTimeStamps(System.currentTimeMillis(), expireDate), 0);
            // The status picks a localization key from statusDescrptions, and the localization
            // fills the day count into that text.
            String dayCountDescription = Controller.getInstance().getLocalization().getLanguageWithNumber(statusDescrptions.get(status), normalizedDayCount);
            return dayCountDescription;
        }
        
        private static HashMap<String, String> generateStatusDescriptions() {
            HashMap<String, String> result = new HashMap<String, String>();
            result.put(INVITE_STATUS_PENDING, "family_invite_pending");
            return result;
        }
    }
    
    public static class FamilyMember extends Member implements FamilyItem {
        private String emailAddress;
        private String phoneNumber;
        
        public FamilyMember(long groupId, String userId) {
            super(userId, groupId);
        }
        
        /**
         * Create a new FamilyMember from the specified data.
         * 
         * @param groupId the group id
         * @param userId the user id
         * @param firstName the first name
         * @param lastName the last name
         * @param phoneNumber the phone number or null
         * @param emailAddress the email address or null
         * @param isOwner true for the family model owner
         */
        public FamilyMember(long groupId, String userId, String firstName, String lastName, String phoneNumber, String emailAddress, boolean isOwner) {
            super(userId, groupId);
            setFirstName(firstName);
            setLastName(lastName);
            setPhoneNumber(phoneNumber);
            setEmailAddress(emailAddress);
            setOwner(isOwner);
        }
        
        /**
         * Falls back step by step until something non-empty is found: first and last name joined
         * by one space, then phone number, then email, then user id. A first name F with no last
         * name gives F, and blank names with phone P give P. If every field is null or empty, the
         * result is an empty string.
         */
        public String getVisibleName() {
            StringBuffer displayName = new StringBuffer();
            if (StringUtil.isNotNullNorEmpty(getFirstName())) {
                displayName.append(getFirstName());
            }
            if (StringUtil.isNotNullNorEmpty(getLastName())) {
                if (displayName.length() > 0) {
                    // The space goes in only when a first name is already there, so a lone last
                    // name has no leading space.
                    displayName.append(" ");
                }
                displayName.append(getLastName());
            }
            if (displayName.length() == 0 && StringUtil.isNotNullNorEmpty(getPhoneNumber())) {
                displayName.append(getPhoneNumber());
            }
            if (displayName.length() == 0 && StringUtil.isNotNullNorEmpty(getEmailAddress())) {
                displayName.append(getEmailAddress());
            }
            if (displayName.length() == 0 && StringUtil.isNotNullNorEmpty(getUserId())) {
                displayName.append(getUserId());
            }
            return displayName.toString();
        }


        @Override
        public boolean equals(Object o) {
            boolean equal = false;
            if (this == o) {
                equal = true;
            } else if (o == null || getClass() != o.getClass()) {
                equal = false;
            } else {
                FamilyModel.FamilyMember member = (FamilyModel.FamilyMember) o;
                equal = (isOwner() == member.isOwner());
                equal = equal && getUserId().equals(member.getUserId());
                equal = equal && (getFirstName() != null ? getFirstName().equals(member.getFirstName()) : member.getFirstName() == null);
                equal = equal && (getLastName() != null ? getLastName().equals(member.getLastName()) : member.getLastName() == null);
                equal = equal && (getPhoneNumber() != null ? getPhoneNumber().equals(member.getPhoneNumber()) : member.getPhoneNumber() == null);
                equal = equal && (getEmailAddress() != null ? getEmailAddress().equals(member.getEmailAddress()) : member.getEmailAddress() == null);
            }
            return equal;
           
        }

        @Override
        public int hashCode() {
            int result = getUserId().hashCode();
            result = 31 * result + (getFirstName() != null ? getFirstName().hashCode() : 0);
            result = 31 * result + (getLastName() != null ? getLastName().hashCode() : 0);
            result = 31 * result + (getPhoneNumber() != null ? getPhoneNumber().hashCode() : 0);
            result = 31 * result + (getEmailAddress() != null ? getEmailAddress().hashCode() : 0);
            result = 31 * result + (isOwner() ? 1 : 0);
            return result;
        }

        /* (non-Javadoc)
         * @see com.gallavio.client.source.family.FamilyModel.FamilyItem#getFamilyItemType()
         */
        @Override
        public int getFamilyItemType() {
            return FamilyModel.FamilyItem.FAMILY_ITEM_USER;
        }

        /**
         * @return the phoneNumber
         */
        public String getPhoneNumber() {
            return phoneNumber;
        }

        /**
         * @param phoneNumber the phoneNumber to set
         */
        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        /**
         * @return the emailAddress
         */
        public String getEmailAddress() {
            return emailAddress;
        }

        /**
         * @param emailAddress the emailAddress to set
         */
        public void setEmailAddress(String emailAddress) {
            this.emailAddress = emailAddress;
        }
    }

    /**
     * All three are set only by the constructor and returned as stored, without copies.
     */
    FamilyModelMetadata metadata;
    Vector<FamilyMember> members;
    Vector<Invite> invites;
    
    public FamilyModel(FamilyModelMetadata metadata, Vector<FamilyModel.FamilyMember> members, Vector<FamilyModel.Invite> invites) {
        this.metadata = metadata;
        this.members = members;
        this.invites = invites;
    }
    
    /**
     * @return the family metadata
     */
    public FamilyModelMetadata getFamilyModelMetadata() {
        return metadata;
    }
    
    /**
     * A family with invites but no members still counts as empty.
     */
    public boolean isEmpty() {
        // Invites are ignored
        return getMembers().size() == 0;
    }
    
    public Vector<FamilyModel.FamilyMember> getMembers() {
        return members;
    }
    
    public Vector<FamilyModel.Invite> getInvites() {
        return invites;
    }
    
    /**
     * Returns a new vector on each call, with all members first and then all invites, each group
     * in stored order. With two members and one invite, positions 0 and 1 hold members and
     * position 2 holds the invite. Changing the result leaves the model's own vectors as they
     * were, though the items themselves are shared.
     */
    public Vector<FamilyModel.FamilyItem> getAllFamilyItems() {
        Vector<FamilyModel.FamilyItem> result = new Vector<FamilyModel.FamilyItem>();
        Vector<FamilyModel.FamilyMember> members = getMembers();
        Vector<FamilyModel.Invite> invites = getInvites();
        for (FamilyMember member : members) {
            result.add(member);
        }
        for (Invite ticket : invites) {
            result.add(ticket);
        }
        return result;
    }
}
