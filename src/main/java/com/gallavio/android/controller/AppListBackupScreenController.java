/*
 * Ties the generic snapshot backup screen controller to app list snapshots by supplying matching
 * backup and restore controllers. A restore parses a JSON string into an AppListSnapshot. Instead
 * of writing anything, it emits one success state that carries the parsed model, subscribed on the
 * io scheduler, so the screen receives the list itself.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.android.controller.snapshotbackup.ApplistSnapshotBackupController;
import com.gallavio.android.controller.snapshotbackup.SnapshotBackupController;
import com.gallavio.util.JsonParserImpl;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

public class AppListBackupScreenController extends SnapshotBackupScreenController<AppListSnapshot> {

    private final static String TAG_LOG = AppListBackupScreenController.class.getSimpleName();

    public AppListBackupScreenController(Context context, Observable<UIEvent> uiEventsObservable) {
        super(context, uiEventsObservable);
    }

    @Override
    protected SnapshotBackupController<AppListSnapshot> createBackupController(Context context) {

        return new ApplistSnapshotBackupController(context);
    }

    @Override
    protected SnapshotRestoreController<AppListSnapshot> createRestoreController() {

        return new ApplistSnapshotRestoreController();
    }

    public static class UIStateAppListRestoreSuccess extends SnapshotBackupScreenController.UIStateSuccess {

        AppListSnapshot model;

        public UIStateAppListRestoreSuccess(AppListSnapshot model) {
            // The parent success state gets null, and the parsed snapshot is kept in this subclass
            // for getModel.
            super(null);
            this.model = model;
        }

        public AppListSnapshot getModel() {
            return model;
        }
    }

    static class ApplistSnapshotRestoreController extends SnapshotRestoreController<AppListSnapshot> {

        public ApplistSnapshotRestoreController() {
            // The two lambdas plug the JSON parsing step and the save step into the parent restore
            // controller.
            super(model -> parseModel(model), model -> saveModel(model));
        }

        static AppListSnapshot parseModel(String model) {
            // A new parser instance is created for each call.
            return JsonParserImpl.getNewInstance().fromJson(model, AppListSnapshot.class);
        }

        static Observable<UIState> saveModel(AppListSnapshot model) {
            // subscribeOn(Schedulers.io()) makes the single success state be emitted on an io
            // thread once subscribed.
            return Observable.just((UIState) new UIStateAppListRestoreSuccess(model)).subscribeOn(Schedulers.io());
        }
    }

}
