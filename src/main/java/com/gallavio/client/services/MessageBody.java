package com.gallavio.client.services;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.entity.MediaSetLandingPageResponse;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;
import com.gallavio.sapisync.sapi.IMediaSetSapiManager;
import com.gallavio.sapisync.sapi.MediaSetSapiManagerFactory;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Vector;

/**
 * Builds the text of a share email holding a landing page link. The landing page response is
 * fetched once per instance and reused.
 */
public class MessageBody {
  
    private static final String TAG_LOG = MessageBody.class.getSimpleName();
    private String body;
    private MediaSetLandingPageResponse landingPageResponse = null;
    private RefreshablePlugin refreshablePlugin;
    private Localization localization;
    private Controller controller;

    public MessageBody(RefreshablePlugin refreshablePlugin, Controller controller) {
        this.refreshablePlugin = refreshablePlugin;
        this.localization = controller.getLocalization();
        this.controller = controller;
    }

    /**
     * Retrieves landing page details.
     * @param itemKeys
     * @param label
     * @param mediaSetName
     * @return the landing page response object.
     */
    public MediaSetLandingPageResponse getLandingPageResponse(Vector itemKeys,
            Label label, String mediaSetName) {
        
        // We only try to retrieve the landing page url once.
        if (landingPageResponse == null) {
            // A null response is not stored, so the next call retries. Once stored, later calls
            // return it even for different items, label or name.
            landingPageResponse = retrieveLandingPageURL(itemKeys, label, mediaSetName);
        }
        return landingPageResponse;
    }

    /**
     * Create the body.
     * @param tuples
     * @param label
     * @param mediaSetName
     * @return the message body, or null if no landing page url is available
     */
    String makeMessageForItems(Vector tuples, Label label, String mediaSetName) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "message body handling begins for itemIds: " + tuples);
        }

        // We only try to retrieve the landing page url once.
        if (landingPageResponse == null) {
            // Shares the cached response with getLandingPageResponse, so whichever method runs
            // first decides the landing page for both.
            landingPageResponse = retrieveLandingPageURL(tuples, label, mediaSetName);
        }

        // If we got a landing page url create the message body.
        if (landingPageResponse != null && landingPageResponse.getUrl() != null) {
            // Stored for getBody; when no url is available the earlier body, if any, stays
            // unchanged.
            body = shareItemViaEmail(tuples, landingPageResponse.getUrl());
            return body;
        }
        return null;
    }

    /**
     * Gets the body.
     * 
     * @return the body
     */
    public String getBody() {
        // Null until makeMessageForItems has produced a body.
        return body;
    }

    /**
     * Constructs the body of email for items.
     * @param landingPage the url of the landing page
     */
    private String shareItemViaEmail(Vector itemsTuples, String landingPage) {

        StringBuffer bodyBuf = new StringBuffer();

        String bodyAd;

        Customization customization = controller.getCustomization();
        // The calendar setting picks between two localized ad texts.
        if (customization.isCalendarVisible()) {
            bodyAd = localization.getLanguage("share_via_email_body_ad");
        } else {
            bodyAd = localization.getLanguage("share_via_email_body_ad_withuot_calendar");
        }

        // The intro is localized with the item count; the url serves as both link target and link
        // text.
        bodyBuf.append(localization.getLanguageWithNumber("share_via_email_body_intro", refreshablePlugin.getTag(),
                itemsTuples.size())).append('\n')
                .append("<a href=\"").append(landingPage).append("\">").append(landingPage).append("</a>")
                .append(localization.getLanguage("share_via_email_body_warning")).append('\n')
                .append(bodyAd).append('\n')
                .append(localization.getLanguage("share_via_email_body_link")).append('\n');
        
        String body = bodyBuf.toString();
        // Placeholders are replaced after assembly, so they are filled in wherever they appear,
        // including the ad text.
        body = StringUtil.replaceAll(body, "${APP_DOWNLOAD_URL}", controller.getCustomization().getPortalURL());
        body = StringUtil.replaceAll(body, "${SERVICE_NAME}", localization.getLanguage("service_name"));
        body = StringUtil.replaceAll(body, "${APP_NAME}", localization.getLanguage("app_name"));
        return  body;
    }

    /**
     * Retrieves landing page url.
     * @param itemKeys
     * @param label
     * @param mediaSetName
     * @return the landing page response.
     */
    private MediaSetLandingPageResponse retrieveLandingPageURL(Vector itemKeys,
            Label label, String mediaSetName) {
        // A new manager is created on each call, so nothing is shared between retrievals.
        IMediaSetSapiManager mediaSetSapiManager = MediaSetSapiManagerFactory
                .getNewInstance(refreshablePlugin).getMediaSetSapiManager();
        // A label takes precedence over items. Without one, a null or empty name saves an unnamed
        // set of the items; otherwise the set gets that name.
        if (label != null) {
            return mediaSetSapiManager.saveMediaSetForLabel(label);
        } else if (StringUtil.isNullOrEmpty(mediaSetName)) {
            return mediaSetSapiManager.saveMediaSetForItems(itemKeys);
        }
        return mediaSetSapiManager.saveMediaSetForItems(itemKeys, mediaSetName);
    }
}
