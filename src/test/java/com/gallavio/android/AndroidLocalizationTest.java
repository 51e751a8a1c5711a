/*
 * Robolectric tests that read texts from the app's string resources through AndroidLocalization:
 * templates chosen by count, variants chosen by source or service and their fallbacks, error-code
 * texts, and a scan of the main Java sources for literal keys that lack a text.
 */
package com.gallavio.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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

    /**
     * Every key the code reads by name has a text (its own or, when read with a count, its count
     * forms); analytics names stay within Firebase's 40 characters.
     */
    @Test public void everyKeyTheCodeReadsHasAText() throws Exception {
        // Group 2 holds a lowercase key passed as the first literal argument to a getLanguage
        // variant or a ForLocalizationKey call, or given right after Status.Error; group 3 holds
        // any quoted literal that starts with monitor_ and does not end in an underscore, so
        // "monitor_sync_done" matches and a bare prefix such as "monitor_" does not.
        Pattern read = Pattern.compile("(getLanguage(?:WithNumber|WithSource|WithService|WithTag)?\\(|ForLocalizationKey\\(|Status\\.Error,)\\s*\"([a-z][a-z0-9_]*)\"\\s*[,)]"
                + "|\"(monitor_[a-z0-9_]*[a-z0-9])\"");
        List<String> faults = new ArrayList<>();
        List<Path> sources;
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            sources = files.filter(f -> f.toString().endsWith(".java")).collect(Collectors.toList());
        }
        for (Path source : sources) {
            Matcher m = read.matcher(new String(Files.readAllBytes(source), StandardCharsets.UTF_8));
            while (m.find()) {
                String key = m.group(2) != null ? m.group(2) : m.group(3);
                String text = loc.getLanguage(key);
                // A key counts as missing only when getLanguage returns the key itself and also
                // returns its __0 count form unchanged, so keys that exist only as count forms
                // pass.
                if (text.equals(key) && loc.getLanguage(key + "__0").equals(key + "__0")) {
                    faults.add(key + " has no text");
                } else if (m.group(3) != null && text.length() >= 40) {
                    faults.add(key + " is too long for analytics: " + text);
                }
            }
        }
        // Comparing with an empty list makes a failure print every missing or overlong key at
        // once.
        assertEquals(new ArrayList<String>(), faults);
    }

    @Test public void aMissingTemplateFallsBackToTheKeysText() {
        assertEquals("no_such_text", loc.getLanguage("no_such_text"));
        assertEquals("Dropbox", loc.getLanguageWithService("service_display_name", "dropbox"));
        // An unknown service gets the generic text, not the key.
        assertEquals("the service", loc.getLanguageWithService("service_display_name", "myspace"));
        assertEquals("New playlist", loc.getLanguageWithSource("labels_view_menu_create", "music"));
        assertEquals("The upload failed: log in again.", loc.getLanguageWithErrorCode("HTTP-401", "upload"));
        assertEquals("Something went wrong. Try again later.", loc.getLanguageWithErrorCode("HTTP-999"));
    }
}
