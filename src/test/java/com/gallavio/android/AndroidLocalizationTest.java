package com.gallavio.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/**
 * The texts the screens get from the app's string resources: templates picked by count and by
 * source or service, and the fallbacks when a template is missing.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidLocalizationTest {

    private final AndroidLocalization loc = AndroidLocalization.from(RuntimeEnvironment.getApplication());

    @Test public void theCountPicksTheTemplateAndFillsIn() {
        assertEquals("This week", loc.getLanguageWithNumber("timeframe_bucket_weekly", 0));
        assertEquals("1 week ago", loc.getLanguageWithNumber("timeframe_bucket_weekly", 1));
        assertEquals("7 weeks ago", loc.getLanguageWithNumber("timeframe_bucket_weekly", 7));
        assertEquals("No app can play this picture from the cloud.",
                loc.getLanguageWithNumber("open_item_no_player_remote", "pictures", 1));
        assertEquals("a source without its own templates gets the key's text",
                "No app can play these items from the cloud.",
                loc.getLanguageWithNumber("open_item_no_player_remote", "shared", 1));
    }

    @Test public void aMissingTemplateFallsBackToTheKeysText() {
        assertEquals("no_such_text", loc.getLanguage("no_such_text"));
        assertEquals("Dropbox", loc.getLanguageWithService("service_display_name", "dropbox"));
        assertEquals("the service", loc.getLanguageWithService("service_display_name", "myspace"));
        assertEquals("New playlist", loc.getLanguageWithSource("labels_view_menu_create", "music"));
        assertEquals("The upload failed: log in again.", loc.getLanguageWithErrorCode("HTTP-401", "upload"));
        assertEquals("Something went wrong. Try again later.", loc.getLanguageWithErrorCode("HTTP-999"));
    }
}
