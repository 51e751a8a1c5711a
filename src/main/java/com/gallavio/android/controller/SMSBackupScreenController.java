/*
 * Configures the snapshot backup screen for SMS. Backup goes through an
 * SmsSnapshotBackupController. Restore goes through a SnapshotRestoreController given two
 * functions: one parses a JSON string into an SMSSnapshot, and the other writes the snapshot's
 * entries to the SMS repository as a stream of UI states.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.android.controller.snapshotbackup.SmsSnapshotBackupController;
import com.gallavio.android.controller.snapshotbackup.SnapshotBackupController;
import com.gallavio.client.engine.Progress;
import com.gallavio.dal.SmsRepository;
import com.gallavio.util.JsonParserImpl;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

public class SMSBackupScreenController extends SnapshotBackupScreenController<SMSSnapshot>{

    private SmsRepository smsRepository;

    public SMSBackupScreenController(final Context context, final Observable<UIEvent> uiEvents) {
        super(context, uiEvents);
        smsRepository = new SmsRepository(context);
    }

    @Override
    protected SnapshotBackupController<SMSSnapshot> createBackupController(final Context context) {
        return new SmsSnapshotBackupController(context);
    }

    @Override
    protected SnapshotRestoreController<SMSSnapshot> createRestoreController() {

        // The first function turns stored JSON text into a snapshot, and the second produces the
        // states the screen shows while restoring.
        return new SnapshotRestoreController<SMSSnapshot>(new Function<String, SMSSnapshot>() {
            @Override
            public SMSSnapshot apply(String model) {
                return parseModel(model);
            }
        }, new Function<SMSSnapshot, Observable<UIState>>() {
            @Override
            public Observable<UIState> apply(SMSSnapshot model) {
                return saveModel(model);
            }
        });
    }

    final SMSSnapshot parseModel(String model) {
        return JsonParserImpl.getNewInstance().fromJson(model, SMSSnapshot.class);
    }

    /**
     * Each item emitted by setMessages becomes a UIStateProgress with the restore loading text.
     * concatWith appends one UIStateSuccess, so it is emitted only after setMessages completes,
     * and not at all if it errors.
     */
    final Observable<UIState> saveModel(SMSSnapshot model) {
        return smsRepository.setMessages(model.getEntries())
                .map(new Function<Object, UIState>() {
                    @Override
                    public UIState apply(Object progress) throws Exception {
                        // The mapper receives untyped items, so each one is cast to Progress here.
                        return new UIStateProgress(localization.getLanguage("sms_backup_loading_restore"), (Progress) progress);
                    }
                })
                .concatWith(Observable.<UIState>just(new UIStateSuccess(localization.getLanguage("snapshot_restore_success"))));
    }
}
