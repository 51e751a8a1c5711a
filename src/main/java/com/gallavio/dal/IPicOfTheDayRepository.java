/*
 * Fetches the picture of the day, fresh or cached, as a Maybe, and tracks whether the current
 * picture is new, old or discarded.
 */
package com.gallavio.dal;

import com.gallavio.client.entity.MetadataBasicInfo;
import com.gallavio.org.json.me.JSONObject;

import io.reactivex.Maybe;

public interface IPicOfTheDayRepository {

    /**
     * File names for the stored picture metadata and info.
     */
    String METADATA_FILE_NAME = "pic_metadata";
    String INFO_FILE_NAME = "info_pic";

    Maybe<MetadataBasicInfo> getPicOfTheDay() throws Exception;

    Maybe<MetadataBasicInfo> getPicOfTheDayFromCache() throws Exception;

    String getPicOfTheDayCacheFolder();

    boolean isCurrentPicOfTheDayNew() throws Exception;

    void discardCurrentPicOfTheDay() throws Exception;

    void undiscardCurrentPicOfTheDay() throws Exception;

    void setCurrentPicOfTheDayAsOld() throws Exception;

    /**
     * Updates the cached pic of the day with the given metadata.
     */
    void updatePicOfTheDayInCache(JSONObject main_obj);
}
