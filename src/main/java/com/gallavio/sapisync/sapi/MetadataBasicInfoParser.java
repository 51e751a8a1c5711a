/*
 * Turns one item's JSON metadata into a MetadataBasicInfo wrapped in a Maybe, which is empty only
 * for a null item. It reads the media type, owner, id, dates and optional origin. From at most the
 * first two thumbnails it picks small and big URLs plus an aspect ratio.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.client.collection.JSONMetadataId;
import com.gallavio.client.collection.ViewTypes;
import com.gallavio.client.entity.MetadataBasicInfo;
import com.gallavio.client.source.ThumbnailCreationInfo;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;

import io.reactivex.Maybe;

import org.joda.time.DateTime;

public class MetadataBasicInfoParser {

    public Maybe<MetadataBasicInfo> parseMetadataBasicInfo(JSONObject item) throws JSONException {
        if (item == null) {
            return Maybe.empty();
        } else {

            String mediatype = item.getString("mediatype");
            ViewTypes.ViewType viewType = ViewTypes.getViewType(mediatype);

            String smallUrl = null;
            String bigUrl = null;
            // Stays -1 when the item has no thumbnails.
            double aspectRatio = -1;

            if (item.has("thumbnails")) {
                JSONArray thumbs = item.getJSONArray("thumbnails");

                if (thumbs != null && thumbs.length() > 0) {
                    JSONObject firstThumb = thumbs.getJSONObject(0);
                    if (thumbs.length() > 1) {
                        JSONObject secondThumb = thumbs.getJSONObject(1);

                        int sizeFirstThumb = getSize(firstThumb);
                        int sizeSecondThumb = getSize(secondThumb);

                        // The smaller size becomes the small URL and supplies the aspect ratio; a
                        // tie keeps the first as small. For example, sizes "800" and "200" make
                        // the second the small one and the first the big one.
                        if (sizeFirstThumb <= sizeSecondThumb) {
                            smallUrl = firstThumb.getString("url");
                            bigUrl = secondThumb.getString("url");
                            aspectRatio = getAspectRatioWithinThreshold(firstThumb);
                        } else {
                            smallUrl = secondThumb.getString("url");
                            bigUrl = firstThumb.getString("url");
                            aspectRatio = getAspectRatioWithinThreshold(secondThumb);
                        }
                    } else {
                        // there is only one thumb, use it as the small one
                        smallUrl = firstThumb.getString("url");
                        bigUrl = null;
                        aspectRatio = getAspectRatioWithinThreshold(firstThumb);
                    }
                }
            }

            String ownerid = item.getString("userid");

            String origin = null;
            JSONObject originObject = item.optJSONObject("origin");
            if(originObject != null) {
                // Origin stays null when the object or its name is absent.
                origin = originObject.optString("name", null);
            }

            MetadataBasicInfo metadataBasicInfo = new MetadataBasicInfo(aspectRatio, new JSONMetadataId(item), smallUrl, bigUrl, viewType, ownerid);
            // A non-numeric id makes Long.valueOf throw NumberFormatException.
            metadataBasicInfo.setGuid(Long.valueOf(item.optString("id")));

            // Both dates are read as epoch milliseconds by Joda's DateTime.
            metadataBasicInfo.setCreationDate(new DateTime(item.getLong("creationdate")));
            metadataBasicInfo.setModificationDate(new DateTime(item.getLong("modificationdate")));
            metadataBasicInfo.setOrigin(origin);

            return Maybe.just(metadataBasicInfo);
        }
    }

    private int getSize(JSONObject thumb) {
        // Size arrives as a string, and a missing size counts as 0. A non-numeric value throws
        // NumberFormatException, which the parse method does not catch.
        return Integer.valueOf(thumb.optString("size", "0"));
    }

    private double getAspectRatioWithinThreshold(JSONObject thumb) {
        int w = thumb.optInt("w", 0);
        int h = thumb.optInt("h", 0);

        // A missing or zero width or height uses the default ratio; otherwise the ratio is
        // computed from w and h.
        if (w != 0 && h != 0) {
            return (double) ThumbnailCreationInfo.computeAspectRatioWithinThreshold(w, h);
        }
        return ThumbnailCreationInfo.getDefaultAspectRatio();
    }
}
