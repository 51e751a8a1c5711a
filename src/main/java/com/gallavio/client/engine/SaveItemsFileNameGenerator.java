package com.gallavio.client.engine;

import com.gallavio.storage.Tuple;

/*
 * A companion class to the SaveItemsTask, responsible to enforce proper naming
 * when the item needs to be saved/downloaded into an external directory.
 * (e.g. the Gallery app folder of the device)
 */
public class SaveItemsFileNameGenerator {

    private static final String FACEBOOK_ORIGIN = "facebook";

    /**
     * Items with origin "facebook" get a composed name. Other items use the "name" column. The
     * result is null when that column is missing or undefined.
     */
    public static String getFileNameForTuple(Tuple tuple) {

        try {
            String origin = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("origin"));
            if (FACEBOOK_ORIGIN.equals(origin)) {
                return composeFacebookFileName(tuple);
            }
        } catch (IllegalArgumentException e) {
            //origin not found in metadata tuple
        }

        String fileName = null;

        try {
            fileName = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("name"));
        } catch (IllegalArgumentException e) {
            //name not found in metadata tuple
        }

        return fileName;
    }

    /**
     * Name is prefix + creation date + extension. A url ending "x.mp4?a=1" with date 1500 gives
     * "VID_1500.mp4". Anything other than jpg or mp4 becomes "IMG_<date>.jpeg". A missing column
     * yields "IMG_0.jpeg".
     */
    private static String composeFacebookFileName(Tuple tuple) {

        String prefix;
        String extension;
        Long creationDate;
        String itemRemoteUrl;
        try {
            creationDate = tuple.getLongField(tuple.getColIndexOrThrow("creation_date"));
            itemRemoteUrl = tuple.getStringField(tuple.getColIndexOrThrow("item_remote_url"));
        } catch (IllegalArgumentException e) {
            //necessary data not found in metadata tuple:
            //defaulting to no-creation-date and no url to avoid a crash
            creationDate = Long.valueOf(0);
            itemRemoteUrl = "";
        }

        extension = getExtensionFromUrl(itemRemoteUrl);
        if (extension.equals("jpg")) {
            prefix = "IMG_";
        } else if (extension.equals("mp4")) {
            prefix = "VID_";
        } else {
            prefix = "IMG_";
            extension = "jpeg";
        }

        return prefix + Long.toString(creationDate) + "." + extension;
    }

    /**
     * The query part is cut at the encoded "%3F" first, then at "?", otherwise at the end.
     * "a/b.jpg?x=1" gives "jpg"; "a/b" and "a/b." give "".
     */
    public static String getExtensionFromUrl(String url) {

        String extension;
        int questionMarkPosition = url.indexOf("%3F");
        if (questionMarkPosition == -1) {
            questionMarkPosition = url.indexOf("?");
            if (questionMarkPosition == -1) {
                questionMarkPosition = url.length();
            }
        }
        String urlWithoutParams = url.substring(0, questionMarkPosition);
        int lastDotPosition = urlWithoutParams.lastIndexOf(".");
        if (lastDotPosition == -1 || lastDotPosition + 1 >= questionMarkPosition) {
            extension = "";
        } else {
            extension = url.substring(lastDotPosition + 1, questionMarkPosition);
        }
        return extension;
    }
}
