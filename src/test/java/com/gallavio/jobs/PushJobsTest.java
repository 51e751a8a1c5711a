/*
 * Drives the app's Firebase listener services directly with built intents and checks what each
 * push leads to: the issued token reaching the server, the profile, family and labels refreshed
 * after another client changed them through SapiQuery, and a push with a title and body shown as a
 * notification. Each test creates its users on the server and logs in to the home screen. It then
 * delivers intents through push or by building the service itself, and idles so the app's work
 * ends before it asserts.
 */
package com.gallavio.jobs;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.gallavio.android.GCMInstanceIdListenerService;
import com.gallavio.android.GCMMessageListenerService;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import java.util.ArrayList;
import java.util.Arrays;

import static com.gallavio.android.AppDriver.*;
import static com.gallavio.jobs.PhoneJobsDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push messages, as Firebase hands them to the app's messaging service.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * Runs before every test; each test then calls server() again to create its own users.
     */
    @Before
    public void freshProgram() throws Exception {
        server();
    }

    /** Delivers a push with the given data to the app's messaging service, as Firebase would. */
    private static void push(String... keysAndValues) throws Exception {
        // The action is the one Firebase uses for incoming messages, so the service receives the
        // same kind of intent as on a device.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
        // The arguments are read as key and value pairs: push("type", "profile", "userId", "pam")
        // gives the extras type=profile and userId=pam; an odd count of arguments makes
        // keysAndValues[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        // The service is created and started directly with start id 1, and the 1500 ms idle lets
        // the work the message starts finish before the caller asserts.
        Robolectric.buildService(GCMMessageListenerService.class, message).create().startCommand(0, 1);
        idle(1500);
    }

    @Test
    public void theInstallationsTokenReachesTheServer() throws Exception {
        server().createUser("tia", "secret1");
        loginToHome("tia", "secret1");
        // The token is read before the refresh event is handled, so the last assertion shows that
        // handling it keeps the same token.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(32, token.length());
        // Firebase tells the app's listener service of the token it issued, which sends it to the server
        Intent refresh;
        // Services the app started are taken off the queue until the one with Firebase's
        // instance-ID action; the others are skipped and never run.
        do {
            refresh = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!"com.google.firebase.INSTANCE_ID_EVENT".equals(refresh.getAction()));
        Robolectric.buildService(GCMInstanceIdListenerService.class, refresh).create().startCommand(0, 1);
        idle(1500);
        // The server must hold exactly one token for the user, and it must be the one Firebase
        // issued.
        assertEquals(Arrays.asList(token), new ArrayList<>(server().deviceTokens("tia").values()));
        assertEquals(token, FirebaseInstanceId.getInstance().getToken());
    }

    @Test
    public void profilePushBringsTheProfileChangedElsewhere() throws Exception {
        server().createUser("pam", "secret1");
        loginToHome("pam", "secret1");
        // Another client of the same account changes the first name on the server; the app does
        // not know of it until a push arrives.
        new SapiQuery("pam", "secret1").post("profile/generic", "update",
                "{\"data\":{\"user\":{\"generic\":{\"firstname\":\"Pamela\"}}}}");

        // A push naming another user must not bring the change, while the push naming pam must.
        push("type", "profile", "userId", "somebodyelse");
        assertNotEquals("Pamela", Controller.getInstance().getConfiguration().getProfileModel().getFirstname());
        push("type", "profile", "userId", "pam");
        assertEquals("Pamela", Controller.getInstance().getConfiguration().getProfileModel().getFirstname());
    }

    @Test
    public void pushWithTitleAndBodyIsShownAsANotification() throws Exception {
        server().createUser("ted", "secret1");
        loginToHome("ted", "secret1");
        push("title", "New photos", "body", "Your friend shared an album");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(GCMMessageListenerService.FACEBOOK_PUSH_NOTIFICATION_ID);
        assertEquals("New photos", shadowOf(n).getContentTitle());
        // The regex drops everything up to the last dot, so a class name such as
        // com.x.AndroidHomeScreen compares as AndroidHomeScreen; tapping the notification must
        // open the home screen.
        assertEquals("AndroidHomeScreen", shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName().replaceAll(".*\\.", ""));
    }

    @Test
    public void familyPushBringsTheMemberWhoJoinedElsewhere() throws Exception {
        server().createUser("fay", "secret1");
        server().createUser("gus", "secret1");
        SapiQuery fay = new SapiQuery("fay", "secret1");
        // Fay creates a family and invites gus by e-mail through the server, outside the app.
        fay.post("family", "save", "{\"data\":{\"family\":{\"name\":\"Fays\"}}}");
        fay.post("family/invite", "send", "{\"data\":{\"invites\":[{\"email\":\"gus@example.com\"}]}}");
        loginToHome("fay", "secret1");
        // the family's first refresh: later ones ask the server what changed since
        push("type", "family");
        // After the first family push the app knows only fay.
        assertEquals(1, FamilyHelper.getInstance().getAllFamilyMembers().size());
        String mail = server().mailsTo("gus@example.com").get(0);
        // The invite mail carries the token, and its text from "token=" on is passed as the query
        // parameters of the accept call, so gus joins as another client would.
        new SapiQuery("gus", "secret1").call("family/invite", "accept", mail.substring(mail.indexOf("token=")));

        push("type", "family");
        // Up to 20 rounds of 500 ms, about 10 s in all, stopping as soon as the second member
        // appears.
        for (int i = 0; i < 20 && FamilyHelper.getInstance().getAllFamilyMembers().size() < 2; i++) {
            // the clock moves on, so that the refresh the push programmed is due
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            idle(500);
        }
        assertEquals(2, FamilyHelper.getInstance().getAllFamilyMembers().size());
    }

    @Test
    public void labelPushBringsTheAlbumsMadeElsewhere() throws Exception {
        server().createUser("lea", "secret1");
        loginToHome("lea", "secret1");
        // The server's reply gives the new label's ID under data.labelid.
        String id = new SapiQuery("lea", "secret1").post("label", "save", "{\"data\":{\"name\":\"Holidays\"}}")
                .getAsJsonObject("data").get("labelid").getAsString();
        // Before the push the app has not seen the label.
        assertNull(Controller.getInstance().getLabels().getLabelByGuid(id));
        push("type", "label");
        // the refresh the push asks for waits for a running one to end
        for (int i = 0; i < 20 && Controller.getInstance().getLabels().getLabelByGuid(id) == null; i++) {
            // Idles 500 ms at most 20 times, stopping once the label is known.
            idle(500);
        }
        assertEquals("Holidays", Controller.getInstance().getLabels().getLabelByGuid(id).getName());
    }
}
