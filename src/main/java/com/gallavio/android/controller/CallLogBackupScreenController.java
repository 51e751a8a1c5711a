/*
 * Supplies the call-log pieces to the generic snapshot backup screen: a backup controller, and a
 * restore controller built from a parse callback and a save callback. On restore, the snapshot
 * text is parsed as JSON into a CallLogSnapshot. Its entries are then written through
 * CallLogRepository. Each progress value from that write becomes a progress UI state, and a single
 * success state follows at the end.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.android.controller.snapshotbackup.CallLogSnapshotBackupController;
import com.gallavio.android.controller.snapshotbackup.SnapshotBackupController;
import com.gallavio.dal.CallLogRepository;
import com.gallavio.util.JsonParserImpl;

import io.reactivex.Observable;

public class CallLogBackupScreenController extends SnapshotBackupScreenController<CallLogSnapshot> {

    protected CallLogRepository callLogRepository;

    public CallLogBackupScreenController(
            Context context,
            Observable<SnapshotBackupScreenController.UIEvent> uiEvents
    ) {
        super(context, uiEvents);

        callLogRepository = new CallLogRepository(context);
    }

    @Override
    protected SnapshotBackupController<CallLogSnapshot> createBackupController(Context context) {
        return new CallLogSnapshotBackupController(context);
    }

    @Override
    protected SnapshotRestoreController<CallLogSnapshot> createRestoreController() {
        return new SnapshotRestoreController<CallLogSnapshot>(
            model -> this.parseModel(model),
            model -> this.saveModel(model)
        );
    }

    final CallLogSnapshot parseModel(String model) {
        return JsonParserImpl
                .getNewInstance()
                .fromJson(model, CallLogSnapshot.class);
    }

    final Observable<UIState> saveModel(CallLogSnapshot model) {
        // concatWith emits the success state only after the repository's observable completes, so
        // an error during the write means no success state is emitted.
        return callLogRepository.setCallLogEntries(model.getEntries())
            .<UIState>map(progress -> new UIStateProgress(
                localization.getLanguage("sms_backup_loading_restore"),
                progress))
            .concatWith(Observable.just((new UIStateSuccess(localization.getLanguage("snapshot_restore_success")))));
    }
}
