/*
 * Builds display strings for a metadata item's size and subtitle, taking localized labels and date
 * formatting from the Controller singleton. The two subtitle builders share the same size and date
 * helpers and differ only in the label key. An item whose origin is "gmail" shows no size.
 */
package com.gallavio.util;

import com.gallavio.client.collection.MetadataItem;
import com.gallavio.client.controller.Controller;

public class MetadataItemUtils {

    /**
     * For a Gmail item this returns an empty string, which makes the subtitle builders skip the
     * separator.
     */
    public static CharSequence getSizeAsHuman(MetadataItem metadataItem) {
        return isGmailItem(metadataItem)? 
                "":
                StringUtil.getFileSizeAsHuman(metadataItem.getSize(), 
                        Controller.getInstance().getLocalization()); 
    }

    public static String getFileItemSubtitle(MetadataItem metadataItem) {
        String dateField = getSubtitleDateField(metadataItem);
        String sizeField = getSubtitleSizeField(metadataItem);

        StringBuffer subtitle = new StringBuffer(sizeField);

        //add separator
        if(subtitle.length() != 0) {
            subtitle.append(" - ");
        }

        String dateTitle = Controller.getInstance().getLocalization().getLanguage("open_item_date_modified");
        subtitle.append(dateTitle).append(" ").append(dateField);

        return subtitle.toString();
    }

    public static String getFamilyFileItemSubtitle(MetadataItem metadataItem) {
        String dateField = getSubtitleDateField(metadataItem);
        String sizeField = getSubtitleSizeField(metadataItem);

        StringBuffer subtitle = new StringBuffer(sizeField);

        //add separator
        if(subtitle.length() != 0) {
            subtitle.append(" - ");
        }

        // Same layout as getFileItemSubtitle; only the localization key differs.
        String dateTitle = Controller.getInstance().getLocalization().getLanguage("family_item_date_posted");
        subtitle.append(dateTitle).append(" ").append(dateField);

        return subtitle.toString();
    }

    private static String getSubtitleSizeField(MetadataItem metadataItem) {
        CharSequence sizeFormatted = getSizeAsHuman(metadataItem);
        return sizeFormatted.toString();
    }

    private static String getSubtitleDateField(MetadataItem metadataItem) {
        return Controller.getInstance().getLocalization().getDateFormattedLikeOSSettings(metadataItem.getLastModificationDate());
    }

    /**
     * An exception while reading the origin, including a null item, is swallowed and counts as not
     * Gmail.
     */
    public static boolean isGmailItem(MetadataItem metadataItem) {
        boolean isGmail = false;

        try {
            isGmail = ("gmail".equals(metadataItem.getOrigin()));
        } catch (Exception e) { }

        return isGmail;
    }

}
