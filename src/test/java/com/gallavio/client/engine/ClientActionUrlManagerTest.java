/*
 * Feeds client-action links to one ClientActionUrlManager and checks what each link leaves behind.
 * Invitation and join-label links write into the Controller's global properties. Screen links
 * start an activity, which Robolectric records on the application shadow. The first test clears
 * the global properties before it checks them, so earlier state cannot make the emptiness
 * assertion pass or fail.
 */
package com.gallavio.client.engine;

import android.content.Intent;

import com.gallavio.android.PartsDriver;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.org.json.me.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.net.URI;

import static org.junit.Assert.*;

/**
 * The client-action links the splash screen hands to its ClientActionUrlManager: each path maps to
 * its action, which keeps the invitation for the screens or opens the screen named.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientActionUrlManagerTest {

    /**
     * One manager, built from fresh factories, serves both tests; the state it changes lives in
     * the Controller and the application shadow, not in this field.
     */
    private final ClientActionUrlManager links =
            new ClientActionUrlManager(new ClientActionFactory(), new ClientActionHandlerFactory());

    @Test public void invitationLinksAreKeptForTheScreensAndUnknownOnesChangeNothing() throws Exception {
        // The app is started before any link is handled, because the actions write into the
        // Controller and open screens of the running app.
        PartsDriver.start();
        // Cleared so that the emptiness check below sees only what these two links did.
        Controller.getGlobalProperties().clear();
        // Neither this unknown path nor the invite path without its trailing slash is mapped to an
        // action, as the assertion after them shows, so both are ignored.
        links.handleNewUri(new URI("https://example.com/client-action/unknown/?token=zzz"));
        links.handleNewUri(new URI("https://example.com/client-action/family/invite?token=zzz"));
        assertTrue(Controller.getGlobalProperties().isEmpty());

        // With the trailing slash the invite path is recognised, and its token query value is
        // stored unchanged as the pending family invite.
        links.handleNewUri(new URI("https://example.com/client-action/family/invite/?token=f00d"));
        assertEquals("f00d", Controller.getGlobalProperties().get(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN));

        // The label-join action collects its three query values into one JSON object; the encoded
        // space in "Summer%20trip" arrives decoded.
        links.handleNewUri(new URI("https://example.com/client-action/label/join/"
                + "?joinLabelToken=t42&sourceName=Summer%20trip&sourceTypes=picture,video"));
        // The JOIN_LABEL property holds that object as a JSON string, so it is cast to String and
        // parsed again here.
        JSONObject join = new JSONObject((String) Controller.getGlobalProperties().get(Controller.GlobalProperty.JOIN_LABEL));
        assertEquals("t42", join.getString("joinLabelToken"));
        assertEquals("Summer trip", join.getString("sourceName"));
        assertEquals("picture,video", join.getString("sourceTypes"));
    }

    @Test public void aScreenLinkOpensTheScreenItNames() throws Exception {
        PartsDriver.start();
        // A screen name with no mapping opens nothing, so the shadow has no started intent to
        // return.
        links.handleNewUri(new URI("https://example.com/client-action/screen/?screen=nowhere"));
        // getNextStartedActivity removes the intent it returns, so each later call sees only the
        // activity started after it.
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        links.handleNewUri(new URI("https://example.com/client-action/screen/?screen=documents"));
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The regex drops everything up to the last dot, e.g. ".ui.AndroidMainScreen" becomes
        // "AndroidMainScreen", so the check works whatever package prefix the short name keeps.
        assertEquals("AndroidMainScreen", started.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        // "documents" opens the main screen with the documents widget selected, passed as a
        // serializable extra.
        assertEquals(MainScreenController.WidgetId.DOCS_WIDGET, started.getSerializableExtra("EXTRA_WIDGET_ID"));

        // "myconnections" opens its own activity rather than a widget of the main screen.
        links.handleNewUri(new URI("https://example.com/client-action/screen/?screen=myconnections"));
        started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("AndroidMyConnectionsScreen", started.getComponent().getShortClassName().replaceAll(".*\\.", ""));
    }
}
