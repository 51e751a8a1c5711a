/*
 * Drives a face-recognition suggestion row through a small set of display states. Every change
 * goes through faceStateSubject: updateUi reads the face feature, toState maps it to a State and
 * pushes it, and the pipeline built in initFaceViewStateMagic drops repeats, logs, switches to the
 * Android main thread and applies the state in setState. Activation starts from the enable button
 * or from the OK choice of the consent dialog. It first shows ACTIVATING, then re-reads the
 * feature through updateUi whether activation succeeds or fails.
 */
package com.gallavio.android.fragments;

import android.view.View;
import android.widget.Button;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.FaceView;
import com.gallavio.dal.FaceFeatureCompat;
import com.gallavio.platform.DialogManager;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import sapi.models.features.Feature;

@SuppressWarnings("FieldCanBeLocal")
class FaceOriginThumbSuggestionRow extends OriginThumbSuggestionRow implements FaceView {

    private String TAG_LOG = FaceOriginThumbSuggestionRow.class.getSimpleName();

    /**
     * Fed by proceedActivation and updateUi. A PublishSubject does not replay, so only the
     * pipeline subscribed in the constructor sees these states.
     */
    Subject<State> faceStateSubject;


    public FaceOriginThumbSuggestionRow(View facesContainer, String origin, View.OnClickListener onMoreButtonClickListener,
                                        SourcePlugin sourcePlugin, Screen containerUiScreen) {
        super(facesContainer, origin, onMoreButtonClickListener, sourcePlugin, containerUiScreen);

        // The subject must exist before initFaceViewStateMagic subscribes to it; that pipeline
        // emits HIDDEN at once, so the row starts hidden.
        faceStateSubject = PublishSubject.create();
        initFaceViewStateMagic();

        // The enable button activates directly, without the consent dialog.
        Button enable = facesContainer.findViewById(R.id.btn_enable_face);
        enable.setOnClickListener(view -> proceedActivation());
    }

    protected void proceedActivation() {
        // When this check returns false nothing below runs, so the row keeps its current state.
        if (Controller.getInstance().getDisplayManager().isConnectionAvailableOrDisplayMessage()) {
            // ACTIVATING is pushed before the request so the progress panel shows while it runs;
            // updateUi later replaces it with the feature's actual state.
            faceStateSubject.onNext(State.ACTIVATING);
            new FaceFeatureCompat().activateFaceFeature().subscribe(
                    FaceOriginThumbSuggestionRow.this::updateUi,
                    throwable -> onActivationError());
        }
    }

    /**
     * Refreshes first so the row leaves ACTIVATING for the feature's current state, then reports
     * the failure.
     */
    private void onActivationError() {
        updateUi();
        String txt = Controller.getInstance().
                getLocalization().getLanguage("enable_face_recognition_error_enabling");
        Controller.getInstance().getDisplayManager().showMessage(txt);
    }

    private void initFaceViewStateMagic() {
        // This distinctUntilChanged compares across all pushes, so two IMPORT_IN_PROGRESS values
        // from separate updateUi calls reach setState once. observeOn keeps setState on the main
        // thread whatever thread emits.
        faceStateSubject
                .startWith(State.HIDDEN)
                .distinctUntilChanged()
                .doOnNext(state -> Log.debug(TAG_LOG, "face state changed: "+state))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setState);
    }

    @Override
    public void setState(State state) {
        // Each case hides every panel first, then shows the container and at most one panel, so
        // two panels are never visible together. A State without a case leaves the views
        // untouched.
        switch (state) {
            case HIDDEN:
                hideAll();
                break;
            case SHOW_FACES:
                hideAll();
                showContainer(true);
                showFacesContainer(true);
                break;
            case NOT_ACCEPTED:
                hideAll();
                showContainer(true);
                showNotAccepted(true);
                break;
            case IMPORT_IN_PROGRESS:
                hideAll();
                showContainer(true);
                showInProgress(true);
                break;
            case ACTIVATING:
                hideAll();
                showContainer(true);
                showActivating(true);
                break;
        }
    }

    private void hideAll() {
        showContainer(false);
        showFacesContainer(false);
        showNotAccepted(false);
        showInProgress(false);
        showActivating(false);
    }

    private void showActivating(boolean show) {
        containerView.findViewById(R.id.faces_enabling_progress)
                .setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showInProgress(boolean show) {
        containerView.findViewById(R.id.faces_import_in_progress)
                .setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showNotAccepted(boolean show) {
        containerView.findViewById(R.id.faces_call_to_action_enable)
                .setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showFacesContainer(boolean show) {
        containerView.findViewById(R.id.faces_recycler_view_with_title)
                .setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void updateUi() {

        // A new FaceFeatureCompat is made on each call. Errors are only logged, so the row keeps
        // its previous state.
        final Observable<Feature> faceFeature = new FaceFeatureCompat().getFaceFeature();

        faceFeature
                .map(this::toState)
                .distinctUntilChanged()
                .subscribe(faceStateSubject::onNext,
                        throwable -> Log.error(TAG_LOG, "cannot get face feature status: " + throwable));
    }

    /**
     * For example, ACTIVE with FACE-origin labels gives SHOW_FACES and ACTIVE without them gives
     * IMPORT_IN_PROGRESS. ACTIVATING also gives IMPORT_IN_PROGRESS, ACTIVATABLE gives
     * NOT_ACCEPTED, and a null or any other status gives HIDDEN.
     */
    final State toState(final Feature feature) {
        final State state;

        if (feature.getStatus() == null) {
            Log.error(TAG_LOG, "no status in feature, hiding the view");
            state = State.HIDDEN;
        } else {
            switch (feature.getStatus()) {
                case ACTIVATABLE:
                    state = State.NOT_ACCEPTED;
                    break;

                case ACTIVATING:
                    state = State.IMPORT_IN_PROGRESS;
                    break;

                case ACTIVE:
                    state = sourcePlugin.hasLabelsWithOrigin(Labels.Origin.FACE) ? State.SHOW_FACES : State.IMPORT_IN_PROGRESS;
                    break;

                default:
                    state = State.HIDDEN;
                    break;
            }
        }

        return state;
    }

    /**
     * OK shows the enabling text and starts activation; Later shows the later confirmation and
     * refreshes the state.
     */
    void showFaceConsentDialog() {
        DialogManager dialogManager = PlatformFactory.getDialogManager();

        String title = Controller.getInstance().getLocalization().getLanguage("enable_face_consent_dialog_title");

        String message = Controller.getInstance().getLocalization().
                getLanguage("enable_face_consent_dialog_message");

        String ok = Controller.getInstance().getLocalization().
                getLanguage("enable_face_consent_dialog_ok");

        String later = Controller.getInstance().getLocalization().
                getLanguage("enable_face_consent_dialog_later");

        String enabling = Controller.getInstance().getLocalization().
                getLanguage("enable_face_consent_enabling");

        String laterConfirm = Controller.getInstance().getLocalization().
                getLanguage("enable_face_consent_later");

        final Runnable runnableOk = () -> {
            Controller.getInstance().getDisplayManager().showMessage(enabling);
            proceedActivation();
        };

        final Runnable runnableLater = () -> {
            Controller.getInstance().getDisplayManager().showMessage(laterConfirm);
            updateUi();
        };

        // runnableLater is also passed as the last argument, so that outcome behaves like Later.
        // With no screen no dialog is shown and neither runnable runs.
        if (screen != null) {
            dialogManager.showAlertDialog(
                    screen, title, message,
                    ok, runnableOk,
                    later, runnableLater,
                    null, null,
                    runnableLater
            );
        }
    }

}
