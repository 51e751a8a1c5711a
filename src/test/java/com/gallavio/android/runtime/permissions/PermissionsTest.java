/*
 * Starts the program's parts, opens the family invite screen and clicks its address book button
 * while the contacts permission is not yet held: a request naming READ_CONTACTS must follow, and
 * no picker may open. The grant is then delivered through the screen's own permission callback,
 * after which an ACTION_PICK on the e-mail content URI must start. A second click must open the
 * picker again without a new permission request.
 */
package com.gallavio.android.runtime.permissions;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;

import com.gallavio.android.AppDriver;
import com.gallavio.android.PartsDriver;
import com.gallavio.android.activities.AndroidFamilyInviteScreen;
import com.gallavio.androidsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.junit.Assert.*;

/**
 * The family invitation screen picks e-mail addresses from the contacts: it asks for the contacts
 * permission first and opens the address book only once it is granted.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    @Test public void theContactsPermissionIsAskedBeforeTheAddressBookOpens() throws Exception {
        PartsDriver.start();
        AndroidFamilyInviteScreen screen = Robolectric.buildActivity(AndroidFamilyInviteScreen.class).setup().get();
        ShadowActivity shadow = Shadows.shadowOf(screen);
        assertFalse(Permissions.Check.from(screen).isContactsPermissionGranted());

        AppDriver.click(screen, R.id.familyinvite_pick_from_addressbook);
        // The same request object is compared by identity after the second click, so any new
        // request would be detected.
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertNotNull("the permission was asked", asked);
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.READ_CONTACTS));
        assertNull("no address book yet", picker(shadow));

        // The grant is applied to the application before the callback runs, so a check made inside
        // the callback already finds the permission held.
        Shadows.shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
        // The result is delivered by calling the callback directly, reusing the request's own code
        // and permission list.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent picker = picker(shadow);
        assertNotNull("the address book opens", picker);
        assertEquals(ContactsContract.CommonDataKinds.Email.CONTENT_URI, picker.getData());

        AppDriver.click(screen, R.id.familyinvite_pick_from_addressbook);
        assertSame("granted: not asked again", asked, shadow.getLastRequestedPermission());
        assertNotNull(picker(shadow));
    }

    /** The address book picker the screen started since the last call, if any. */
    private static Intent picker(ShadowActivity shadow) {
        // Drains the whole started-activity queue and keeps the last pick intent, so each call
        // sees only what was started since the previous call; the call before the grant therefore
        // also empties the queue.
        Intent picker = null;
        for (Intent i = shadow.getNextStartedActivity(); i != null; i = shadow.getNextStartedActivity()) {
            if (Intent.ACTION_PICK.equals(i.getAction())) {
                picker = i;
            }
        }
        return picker;
    }
}
