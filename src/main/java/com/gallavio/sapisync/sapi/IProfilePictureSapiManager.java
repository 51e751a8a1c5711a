package com.gallavio.sapisync.sapi;

/**
 * The SAPI profile picture downloads.
 */
public interface IProfilePictureSapiManager {

    /**
     * The account owner's picture, or null.
     */
    byte[] getCurrentUserProfilePicture();

    /**
     * A family member's picture, or null.
     */
    byte[] getFamilyMemberProfilePicture(String familymember);

    /**
     * A label member's picture, or null.
     */
    byte[] getLabelMemberProfilePicture(String labelid, String jid);
}
