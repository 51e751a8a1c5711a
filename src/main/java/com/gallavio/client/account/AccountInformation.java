package com.gallavio.client.account;

/**
 * What the server told about the account's profile picture: the picture itself and whether an
 * upload of it went through.
 */
public class AccountInformation {

    private byte[] pictureProfile;
    private boolean uploadPictureProfile;

    /** Returns the profile picture bytes, or null when none was received. */
    public byte[] getPictureProfile() {
        return pictureProfile;
    }

    public void setPictureProfile(byte[] pictureProfile) {
        this.pictureProfile = pictureProfile;
    }

    /** Returns true when the server accepted an uploaded profile picture. */
    public boolean isUploadPictureProfile() {
        return uploadPictureProfile;
    }

    public void setUploadPictureProfile(boolean uploadPictureProfile) {
        this.uploadPictureProfile = uploadPictureProfile;
    }
}
