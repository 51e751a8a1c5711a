/*
 * Robolectric tests that write settings through one configuration, save it, start the parts again
 * through PartsDriver and check that a fresh configuration reads the same values back. The second
 * test also checks that the first upgrade counts as completed, that a repeated load returns false,
 * and that resetting user preferences restores the default bandwidth saver status while the
 * username stays.
 */
package com.gallavio.android;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.Labels;
import com.gallavio.client.upgrade.easy.EasyUpgradersController;
import com.gallavio.sync.BasicCredentials;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.*;

/**
 * The settings kept by AndroidConfiguration in the app's database, across restarts of the program.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidConfigurationTest {

    @Test public void settingsSurviveARestart() throws Exception {
        Configuration c = PartsDriver.start().getConfiguration();
        c.getCredentialsProvider().updateBasicCredentials(new BasicCredentials("carol", "pw9", "info"));
        c.setCredentialsCheckPending(false);
        c.setBandwidthSaverStatus(2);
        c.setAutoUploadBucketIDs(Arrays.asList(7, 42));
        c.addPendingLabelOriginRefetch(Labels.Origin.EVENT);
        // Setting a token and then clearing it checks that a null written after a value is saved
        // as null, not as the earlier token.
        c.setOAuth2AccessToken("token");
        c.setOAuth2AccessToken(null);
        String deviceId = c.getDeviceId();
        c.save();

        Configuration r = PartsDriver.start().getConfiguration();
        // A distinct object shows that the values come from storage and not from the same
        // in-memory instance.
        assertNotSame(c, r);
        BasicCredentials credentials = r.getCredentialsProvider().getBasicCredentials();
        assertEquals("carol", credentials.getUsername());
        assertEquals("pw9", credentials.getPassword());
        assertFalse(r.isCredentialsCheckPending());
        assertEquals(2, r.getBandwidthSaverStatus());
        assertEquals(Arrays.asList(7, 42), r.getAutoUploadBucketIDs());
        assertTrue(r.getPendingLabelsOriginRefetch().contains(Labels.Origin.EVENT));
        assertNull(r.getOAuth2AccessToken());
        assertEquals(deviceId, r.getDeviceId());
    }

    @Test public void onlyTheFirstLoadIsFirstAndANewUserGetsDefaultChoices() throws Exception {
        AndroidConfiguration c = PartsDriver.start().getConfiguration();
        assertTrue(c.isFeatureUpgradeCompleted(EasyUpgradersController.FeatureUpgrade.values()[0]));
        assertFalse("a second load is not a first one", c.load());

        int defaultStatus = c.getBandwidthSaverStatus();
        // Flipping between 0 and 1 makes the saved status differ from the default, so the later
        // equality shows the reset worked; for example, a default of 1 is changed to 0.
        c.setBandwidthSaverStatus(defaultStatus == 1 ? 0 : 1);
        c.getCredentialsProvider().updateBasicCredentials(new BasicCredentials("dave", "pw", null));
        c.resetUserPreferences();
        c.save();

        Configuration r = PartsDriver.start().getConfiguration();
        assertEquals(defaultStatus, r.getBandwidthSaverStatus());
        assertEquals("dave", r.getUsername());
    }
}
