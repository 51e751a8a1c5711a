/*
 * Tests of the phone data backups, each run against a phone faked in Robolectric: SMS, call log
 * and contacts content providers and the telephony feature are set up before every test. A test
 * logs in, opens the matching screen from the configuration side menu, and drives backup, restore
 * or sync by clicks and permission answers. Results are checked on both sides: the server's file
 * names or contact cards through SapiQuery and the stub, and the device's providers through the
 * content resolver. Backups and restores run asynchronously, so steps wait with idle or
 * waitForSyncs before asserting, and restores depend on the backup made earlier in the same test.
 */
package com.gallavio.jobs;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.widget.CompoundButton;

import com.gallavio.android.jobs.SnapshotsBackupJob;
import com.gallavio.android.mediatype.file.FileRowThumbnailView;
import com.gallavio.androidsync.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.gallavio.android.AppDriver.*;
import static com.gallavio.jobs.PhoneJobsDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Phone data backup jobs, from the configuration menu: contacts sync, SMS, call log and app list
 * snapshots (backed up as documents and restored from them), and the daily snapshot job.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneDataJobsTest {

    /**
     * Queried with a trailing slash; the provider registered for the "sms" authority answers it.
     */
    private static final Uri SMS = Uri.parse("content://sms/");

    private Application app;
    private ContactsProvider contacts;

    /** A phone: telephony, its SMS, call log and contacts providers. */
    @Before
    public void phone() throws Exception {
        // A fresh server for each test, made before the providers are registered.
        server();
        app = RuntimeEnvironment.getApplication();
        // Without the telephony feature the SMS and call log screens would have no phone to work
        // on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        TableProvider sms = Robolectric.setupContentProvider(TableProvider.class, "sms");
        sms.columns("", "thread_id", "address", "date", "date_sent", "read", "seen", "status", "subject",
                "body", "protocol", "service_center", "type");
        // Registered with no columns: only its authority has to resolve.
        Robolectric.setupContentProvider(TableProvider.class, "mms-sms");
        TableProvider calls = Robolectric.setupContentProvider(TableProvider.class, CallLog.AUTHORITY);
        calls.columns("calls", "number", "date", "duration", "type", "new");
        contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /**
     * Every user gets the password "secret1", which the SapiQuery checks in the tests repeat.
     */
    private Activity configuration(String user) throws Exception {
        server().createUser(user, "secret1");
        Activity home = loginToHome(user, "secret1");
        return sideMenu(home, R.id.menuid_mainscreen_configuration);
    }

    /**
     * Takes name/value pairs and stores every value as a string, so insert(SMS, "date", 1000)
     * stores "1000"; an odd number of arguments fails on the missing value.
     */
    private void insert(Uri uri, Object... namesAndValues) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            v.put((String) namesAndValues[i], String.valueOf(namesAndValues[i + 1]));
        }
        app.getContentResolver().insert(uri, v);
    }

    private List<String> column(Uri uri, String column) {
        List<String> values = new ArrayList<>();
        // Rows are ordered by their "date" column, so a list compare also checks the order of the
        // rows.
        Cursor c = app.getContentResolver().query(uri, new String[]{column}, null, null, "date");
        while (c.moveToNext()) {
            values.add(c.getString(0));
        }
        c.close();
        return values;
    }

    /** Backs up from the snapshot screen and waits for the upload. */
    private void backUp(Activity screen) throws Exception {
        // Waits for the syncs started by login first, so the backup does not overlap them and the
        // toast checked below belongs to the backup.
        waitForSyncs();
        click(screen, R.id.snapshot_backup);
        idle(4000);
        assertEquals(appLog(), "Backup completed.", ShadowToast.getTextOfLatestToast());
    }

    /** Restore, then picks the only backup in the picker. */
    private void restore(Activity screen) throws Exception {
        // The screen must have asked for a picker with startActivityForResult; nextForResult
        // starts the last one asked for.
        Activity picker = nextForResult(screen);
        find(picker.getWindow().getDecorView(), FileRowThumbnailView.class).performClick();
        idle(300);
        shadowOf(picker).clickMenuItem(R.id.menuid_pick_items_from_source_done);
        // Hands the picker's result back to the screen, which then starts the restore; the idle
        // after it lets the restore finish before the caller checks.
        returnResult(screen, picker);
        idle(2000);
    }

    @Test
    public void contactsAreSyncedOnceThePermissionIsGiven() throws Exception {
        long id = contacts.addContact("dan@example.com", "com.example", "Dan Smith", "+15550002");
        server().createUser("cora", "secret1");
        Activity home = loginToHome("cora", "secret1");
        // The storage permission asked by the home screen starts the first sync of the media
        answerPermissions(home, true);
        runServices(2000);
        Activity conf = sideMenu(home, R.id.menuid_mainscreen_configuration);
        clickText(conf, "Contacts");
        Activity screen = show(next(conf));
        CompoundButton onOff = screen.findViewById(R.id.sourcebasicsettings_btnOnOff);
        onOff.performClick();
        // Both contacts permissions are asked for in one request, read before write.
        assertEquals(Arrays.asList("android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"),
                Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        answerPermissions(screen, true);
        runServices(3000);
        assertTrue(onOff.isChecked());
        assertTrue(texts(screen).toString(), texts(screen).contains("1 contact in sync"));
        // synced: the sync adapter's flags are set on the device's contact
        assertEquals(Arrays.asList(String.valueOf(id), "0", "0"),
                Arrays.asList(contacts.state(id)[0], contacts.state(id)[2], contacts.state(id)[3]));
        // the contact is on the server; one put there by another device comes with a restore
        List<String> cards = server().syncML().items("cora", "card");
        assertTrue(cards.toString(), cards.size() == 1 && cards.get(0).contains("FN:Dan Smith"));
        server().syncML().addItem("cora", "card", "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Jones;Eve;;;\r\nFN:Eve Jones\r\n"
                + "TEL;CELL:+15550004\r\nEND:VCARD\r\n");
        // Server to device is chosen, so the reset has to bring Eve from the server without
        // removing Dan from the phone.
        clickText(screen, "Reset");
        Activity reset = show(next(screen));
        click(reset, R.id.radioServerToDevice);
        click(reset, R.id.resetButton);
        waitForSyncs();
        // Only structured-name rows are read, ordered by name, so the expected list is
        // alphabetical.
        Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{"data1"}, "mimetype=?",
                new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, "data1");
        List<String> names = new ArrayList<>();
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        assertEquals(appLog(), Arrays.asList("Dan Smith", "Eve Jones"), names);
    }

    @Test
    public void smsAreBackedUpAsADocumentAndRestoredFromIt() throws Exception {
        shadowOf(app).grantPermissions("android.permission.READ_SMS");
        insert(SMS, "address", "+15550001", "body", "see you at 8", "date", 1000, "type", 1);
        Activity conf = configuration("sam");
        clickText(conf, "SMS");
        Activity screen = show(next(conf));
        backUp(screen);
        // The backup document is named after the device model with an ".smsbk" extension.
        assertEquals(Arrays.asList("SMS_" + android.os.Build.MODEL + ".smsbk"), new SapiQuery("sam", "secret1").fileNames());

        // Dated 2000, after the backup; since the restore leaves only the backed-up message, this
        // one must be gone afterwards.
        insert(SMS, "address", "+15550009", "body", "not in the backup", "date", 2000, "type", 1);
        click(screen, R.id.snapshot_restore);
        // The app must be the default SMS app to write messages: the user accepts
        Intent change = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.provider.Telephony.ACTION_CHANGE_DEFAULT", change.getAction());
        // The package is made the default SMS app before the result comes back, as the user's
        // consent would make it.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf(screen).receiveResult(change, Activity.RESULT_OK, null);
        restore(screen);
        assertEquals("Restore completed.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("see you at 8"), column(SMS, "body"));
    }

    @Test
    public void callLogIsBackedUpAndRestored() throws Exception {
        shadowOf(app).grantPermissions("android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG");
        insert(CallLog.Calls.CONTENT_URI, "number", "+15550003", "date", 1000, "duration", 42, "type", 2, "new", 0);
        Activity conf = configuration("cal");
        clickText(conf, "Call log");
        Activity screen = show(next(conf));
        backUp(screen);
        assertEquals(appLog(), Arrays.asList("Call_Log_" + android.os.Build.MODEL + ".callbk"), new SapiQuery("cal", "secret1").fileNames());

        // The call log is emptied, so any row found afterwards can only come from the restore.
        app.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
        click(screen, R.id.snapshot_restore);
        restore(screen);
        assertEquals(Arrays.asList("+15550003"), column(CallLog.Calls.CONTENT_URI, "number"));
        // Read back as a string: the provider keeps the 42 that insert stored as text.
        assertEquals(Arrays.asList("42"), column(CallLog.Calls.CONTENT_URI, "duration"));
    }

    @Test
    public void appListIsBackedUpAndMissingAppsReinstalledFromTheStore() throws Exception {
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.nonLocalizedLabel = "Notes";
        // A package with a label, so the restored list can show it by the name "Notes".
        shadowOf(app.getPackageManager()).installPackage(notes);
        Activity conf = configuration("abe");
        clickText(conf, "App list");
        Activity screen = show(next(conf));
        backUp(screen);
        assertEquals(Arrays.asList("App_list_" + android.os.Build.MODEL + ".appbk"), new SapiQuery("abe", "secret1").fileNames());

        // Removing the package after the backup is what makes it a missing app in the restored
        // list.
        shadowOf(app.getPackageManager()).deletePackage("com.example.notes");
        click(screen, R.id.snapshot_restore);
        restore(screen);
        Activity list = show(next(screen));
        idle(1000);
        assertTrue(texts(list).toString(), texts(list).contains("Notes"));
        clickText(list, "Notes");
        Intent store = shadowOf(list).getNextStartedActivity();
        // Tapping a missing app opens its store page, identified by its package name.
        assertEquals("market://details?id=com.example.notes", store.getDataString());
    }

    @Test
    public void scheduledJobBacksUpTheSnapshotsTurnedOn() throws Exception {
        shadowOf(app).grantPermissions("android.permission.READ_SMS");
        insert(SMS, "address", "+15550001", "body", "daily", "date", 1000, "type", 1);
        Activity conf = configuration("joe");
        clickText(conf, "SMS");
        Activity screen = show(next(conf));
        click(screen, R.id.snapshot_page_autobackup_switch);
        assertTrue(((CompoundButton) screen.findViewById(R.id.snapshot_page_autobackup_switch)).isChecked());

        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Turning on automatic backup is expected to schedule exactly this job, and it is the
        // first pending one.
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertEquals(SnapshotsBackupJob.class.getName(), job.getService().getClassName());
        // Android's JobScheduler takes only a service that requires its permission
        assertEquals("android.permission.BIND_JOB_SERVICE", app.getPackageManager().getServiceInfo(job.getService(), 0).permission);
        // The interval is a day plus a tenth of a day: 86,400,000 + 8,640,000 = 95,040,000 ms, or
        // 26.4 hours.
        assertEquals(TimeUnit.HOURS.toMillis(24) + TimeUnit.HOURS.toMillis(24) / 10, job.getIntervalMillis());
        // The scheduler runs the job a day later
        waitForSyncs();
        // The service is built and started directly, as the scheduler would once the interval has
        // passed.
        SnapshotsBackupJob service = Robolectric.buildService(SnapshotsBackupJob.class).create().get();
        // True means the job keeps working after onStartJob returns; the finished flag checked
        // after the idle shows that it ended by itself.
        assertTrue(service.onStartJob(Shadow.newInstanceOf(JobParameters.class)));
        idle(4000);
        assertTrue(shadowOf(service).getIsJobFinished());
        assertEquals(Arrays.asList("SMS_" + android.os.Build.MODEL + ".smsbk"), new SapiQuery("joe", "secret1").fileNames());
    }

    @Test
    public void contactsStayOffWhenThePermissionIsRefused() throws Exception {
        long id = contacts.addContact("dan@example.com", "com.example", "Dan Smith", "+15550002");
        Activity conf = configuration("nina");
        clickText(conf, "Contacts");
        Activity screen = show(next(conf));
        CompoundButton onOff = screen.findViewById(R.id.sourcebasicsettings_btnOnOff);
        onOff.performClick();
        answerPermissions(screen, false);
        runServices(1000);
        assertFalse(onOff.isChecked());
        assertTrue(texts(screen).toString(), texts(screen).contains(
                "Allow access to the contacts in the settings."));
        // The third field stays "1", where the synced contact of the test above had "0".
        assertEquals("1", contacts.state(id)[2]);
    }

    @Test
    public void smsBackupWaitsForThePermission() throws Exception {
        insert(SMS, "address", "+15550001", "body", "later", "date", 1000, "type", 1);
        Activity conf = configuration("pat");
        clickText(conf, "SMS");
        Activity screen = show(next(conf));
        click(screen, R.id.snapshot_backup);
        assertEquals("android.permission.READ_SMS", shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissions(screen, false);
        idle(1000);
        // A refused permission must leave the server without any backup file.
        assertEquals(Arrays.asList(), new SapiQuery("pat", "secret1").fileNames());
        // asked again; once given, the backup asked for goes on
        waitForSyncs();
        click(screen, R.id.snapshot_backup);
        // No second click follows: granting the permission is enough to carry on the backup that
        // was asked for.
        answerPermissions(screen, true);
        idle(4000);
        assertEquals(Arrays.asList("SMS_" + android.os.Build.MODEL + ".smsbk"), new SapiQuery("pat", "secret1").fileNames());
    }
}
