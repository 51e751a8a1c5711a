/*
 * Backs up SMS messages through the generic snapshot controller. Messages come from SmsRepository
 * wrapped in an SMSSnapshot, and the file is named "SMS_<model>.smsbk". Auto backup is reported as
 * enabled only when the SMS permission is granted and the stored flag is set.
 */
package com.gallavio.android.controller.snapshotbackup;

import android.content.Context;
import android.os.Build;

import com.gallavio.android.controller.SMSSnapshot;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.dal.SmsRepository;

import java.util.List;

public class SmsSnapshotBackupController extends SnapshotBackupController<SMSSnapshot> {
    public static final String SMS_BASE_FILENAME = "SMS";
    public static final String SMS_EXTENSION = "smsbk";

    public SmsSnapshotBackupController(Context context) {
        // With a Build.MODEL of "X1" the backup file is "SMS_X1.smsbk", so each device model
        // writes to its own file name.
        super(
                context,
                () -> new SmsRepository(context).getMessages().map(o -> new SMSSnapshot((List) o)),
                () -> SMS_BASE_FILENAME + "_" + Build.MODEL + "." + SMS_EXTENSION,
                new SMSAutoBackupManager(context)
        );
    }

    private static class SMSAutoBackupManager implements AutoBackupManager {
        private Context context;
        private Configuration configuration;

        public SMSAutoBackupManager(Context context) {
            this.context = context;
            this.configuration = Controller.getInstance().getConfiguration();
        }

        @Override
        public boolean isAutoBackupEnabled() {
            // The permission is re-checked on each call, so a revoked grant disables auto backup
            // even while the flag stays true.
            boolean isPermissionGranted = Permissions.Check.from(context).isSmsPermissionGranted();
            // The flag is read through the Controller at call time, whereas the setter writes
            // through the configuration captured in the constructor.
            boolean isAutoBackupEnabled = Controller.getInstance().getConfiguration().getSMSAutoBackupEnabled();
            return isPermissionGranted && isAutoBackupEnabled;
        }

        @Override
        public void setAutoBackupEnabled(boolean newValue) {
            // Setting does not depend on the permission, and saving stores the new value.
            this.configuration.setSMSAutoBackupEnabled(newValue);
            this.configuration.save();
        }
    }
}
