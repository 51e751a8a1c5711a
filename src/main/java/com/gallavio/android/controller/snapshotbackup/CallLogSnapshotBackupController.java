/*
 * Backs up the device call log through the generic snapshot controller. Its model supplier reads
 * entries through CallLogRepository and wraps them in a CallLogSnapshot, and the file name follows
 * the "Call_Log_<model>.callbk" pattern. Auto backup counts as enabled only while the phone
 * permission is granted and the stored flag is on, so the flag and the permission are checked
 * together.
 */
package com.gallavio.android.controller.snapshotbackup;

import android.content.Context;
import android.os.Build;

import com.gallavio.android.controller.CallLogSnapshot;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.dal.CallLogRepository;

import java.util.List;

public class CallLogSnapshotBackupController extends SnapshotBackupController<CallLogSnapshot> {

    public static final String CALL_LOG_BASE_FILENAME = "Call_Log";
    public static final String CALL_LOG_EXTENSION = "callbk";

    public CallLogSnapshotBackupController(Context context) {
        // A new repository is made on each backup, so entries are read at backup time and not
        // cached.
        super(
                context,
                () -> new CallLogRepository(context).getCallLogEntries().map(o -> new CallLogSnapshot((List) o)),
                () -> CALL_LOG_BASE_FILENAME + "_" + Build.MODEL + "." + CALL_LOG_EXTENSION,
                new CallLogAutoBackupManager(context)
        );
    }

    private static class CallLogAutoBackupManager implements AutoBackupManager {

        Context context;
        Configuration configuration;

        public CallLogAutoBackupManager(Context context) {
            this.context = context;
            // The configuration is taken once at construction and reused by both the getter and
            // the setter.
            this.configuration = Controller.getInstance().getConfiguration();
        }

        @Override
        public boolean isAutoBackupEnabled() {
            // Permission is checked on every query, so revoking it turns auto backup off without
            // changing the flag: flag true and permission denied gives false.
            boolean isPermissionGranted = Permissions.Check.from(context).isPhonePermissionGranted();
            boolean isAutoBackupEnabled = configuration.getCallLogAutobackupEnabled();
            return isPermissionGranted && isAutoBackupEnabled;
        }

        @Override
        public void setAutoBackupEnabled(boolean newValue) {
            // The flag is written whatever the permission state, so enabling it before the grant
            // takes effect once the permission is given.
            configuration.setCallLogAutobackupEnabled(newValue);
            configuration.save();
        }
    }
}
