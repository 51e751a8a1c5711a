/*
 * Builds the highlights list screen by stacking five adapters into one composite recycler view
 * adapter: operations, notifications, the pic-of-the-day card, the highlight labels and feature
 * hints. Swiping a row is routed by view type to the matching handler; two row kinds cannot be
 * swiped. Bus messages for a saved highlight or a pic-of-the-day refresh are received between
 * onCreate and onDestroy. The first resume also opens a highlight whose id came in the launching
 * intent. The pic-of-the-day card is switched on only after its adapter finishes an update.
 */
package com.gallavio.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.gallavio.android.activities.LabelsFragment;
import com.gallavio.android.activities.adapter.HighlightsNotificationAdapter;
import com.gallavio.android.activities.adapter.LabelViewHolder;
import com.gallavio.android.activities.adapter.LabelsRVAdapter;
import com.gallavio.android.activities.adapter.MultipleRVAdapterWrapper;
import com.gallavio.android.activities.adapter.PicOfTheDayCardViewAdapter;
import com.gallavio.android.activities.adapter.SecureStuffAdapter;
import com.gallavio.android.adapters.HighlightsFeatureHintAdapter;
import com.gallavio.android.adapters.OperationViewAdapter;
import com.gallavio.android.controller.picoftheday.PicOfTheDayDiscardController;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.AddToLabelHandler;
import com.gallavio.client.controller.AndroidHighlightsViewController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.HighlightSavedMessage;
import com.gallavio.client.controller.HighlightsViewController;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.controller.NotificationTriggerFactory;
import com.gallavio.client.controller.PicOfTheDayUpdateUIMessage;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.monitor.Monitorable;
import com.gallavio.client.source.Label;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.PicOfTheDayView;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HighlightsFragment extends LabelsFragment
        implements Monitorable, PicOfTheDayView, BusMessageHandler {

    static final String TAG_LOG = HighlightsFragment.class.getSimpleName();

    /**
     * Composite that the recycler view actually shows (see getRecyclerViewAdapter); it is built in
     * createAdapter and stays null until then.
     */
    private MultipleRVAdapterWrapper completeAdapter;

    /**
     * The highlight rows; the composite always keeps this one active.
     */
    private HighlightsRVAdapter labelsAdapter;
    /**
     * Package-visible so the swipe callback and resume can reach it; null until createAdapter
     * runs, which resume checks for.
     */
    HighlightsNotificationAdapter notificationsAdapter;
    /**
     * Null before createAdapter, which is why updatePicOfTheDay and isPicOfTheDayLoading test it
     * first.
     */
    private PicOfTheDayCardViewAdapter picOfTheDayCardViewAdapter;

    @NonNull
    @Override
    protected LabelsViewController createLabelsViewController() {
        // The controller is built as the highlights variant, which lets
        // getHighlightsViewController downcast labelsViewController.
        return new AndroidHighlightsViewController(this, (Screen) getContainerUiScreen());
    }

    @Override
    protected boolean isEmptyViewVisible() {
        // Returns false in every case, whatever the list holds.
        return false;
    }

    private HighlightsViewController getHighlightsViewController() {
        // The cast holds only because createLabelsViewController returns an
        // AndroidHighlightsViewController.
        return (HighlightsViewController) labelsViewController;
    }

    @Override
    protected void setupRecyclerView(View parent) {
        super.setupRecyclerView(parent);
        // Swipe handling is attached after the parent has set up labelsRecyclerView, since the
        // touch helper binds to that view.
        setupSwipeToDismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bus bus = Bus.getInstance();
        // Both handlers registered here are unregistered in onDestroy, so the two lists must be
        // kept in step.
        bus.registerMessageHandler(HighlightSavedMessage.class, this);
        bus.registerMessageHandler(PicOfTheDayUpdateUIMessage.class, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but the notification extra is consumed on first use, so a
        // highlight opens only once per intent.
        handleTapOnNotification();
    }

    @Override
    public void onDestroy() {
        Bus bus = Bus.getInstance();
        bus.unregisterMessageHandler(HighlightSavedMessage.class, this);
        bus.unregisterMessageHandler(PicOfTheDayUpdateUIMessage.class, this);

        // Unregistering comes before super.onDestroy so no message is delivered while the parent
        // tears down.
        super.onDestroy();
    }

    private void setupSwipeToDismiss() {
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback =
                new ItemTouchHelper.SimpleCallback(0,
                        ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {

                    @Override
                    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                        // Secure-stuff and feature-hint rows return 0 here, which turns swiping
                        // off for them; all other rows use the left/right directions given above.
                        if ((viewHolder instanceof SecureStuffAdapter.SecureStuffViewHolder) ||
                                (viewHolder instanceof HighlightsFeatureHintAdapter.HighlightsFeatureHintViewHolder)) {
                            return 0;
                        }

                        return super.getSwipeDirs(recyclerView, viewHolder);
                    }

                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                          RecyclerView.ViewHolder target) {
                        // Drag is disabled by the 0 drag flags, so this move result is never used
                        // to reorder rows.
                        return true;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                        int pos = viewHolder.getAdapterPosition();
                        // The type is read from the composite adapter, so the cases depend on each
                        // sub-adapter's view type constant being distinct; a type not listed here,
                        // such as an operation row, is swiped with no action taken.
                        int type = labelsRecyclerView.getAdapter().getItemViewType(pos);
                        switch (type) {
                            case HighlightsNotificationAdapter.NOTIFICATIONS_VIEW_TYPE:
                                Log.debug(TAG_LOG, () -> "Handling notification swipe.");
                                handleNotificationSwipe(viewHolder);
                                break;

                            case PicOfTheDayCardViewAdapter.PIC_OF_THE_DAY_VIEW_TYPE:
                                Log.debug(TAG_LOG, () -> "Handling pic of the day swipe.");
                                handlePicOfTheDaySwipe();
                                break;

                            case HighlightsRVAdapter.HIGHLIGHT_VIEW_TYPE:
                                Log.debug(TAG_LOG, () -> "Handling highlight swipe.");
                                handleHighlightSwipe(viewHolder);
                                break;
                        }
                    }

                    @Override
                    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                                            RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState,
                                            boolean isCurrentlyActive) {
                        // Only during a swipe is the row drawn by hand; drags and idle states fall
                        // back to the default drawing.
                        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                            float width = (float) viewHolder.itemView.getWidth();
                            // Fades the row as it moves: on a 400 px wide row, dX = -100 gives
                            // alpha 1 - 100/400 = 0.75, and a full 400 px swipe gives 0.
                            float alpha = 1.0f - Math.abs(dX) / width;
                            viewHolder.itemView.setAlpha(alpha);
                            // Translation is set directly because the default drawing is skipped
                            // in this branch.
                            viewHolder.itemView.setTranslationX(dX);
                        } else {
                            super.onChildDraw(c, recyclerView, viewHolder, dX, dY,
                                    actionState, isCurrentlyActive);
                        }
                    }

                    private void handleNotificationSwipe(RecyclerView.ViewHolder viewHolder) {
                        notificationsAdapter.handleNotificationSwipe(
                                (HighlightsNotificationAdapter.NotificationViewHolder) viewHolder);
                    }

                    private void handleHighlightSwipe(RecyclerView.ViewHolder viewHolder) {
                        LabelViewHolder vw = (LabelViewHolder) viewHolder;
                        // The label is looked up again by the holder's id from the shared
                        // Controller, not taken from the row itself.
                        Label label = Controller.getInstance().getLabels().getLabel(vw.labelId);
                        // The removal goes through the controller with an undo option, not
                        // straight to the adapter.
                        HighlightsViewController.removeLabelWithUndoOption(label, (Screen) getContainerUiScreen());
                    }

                    private void handlePicOfTheDaySwipe() {
                        // A fresh discard controller is made per swipe, and it offers undo for the
                        // card.
                        PicOfTheDayDiscardController.getNewInstance((Screen) getContainerUiScreen()).discardWithUndo();
                    }
                };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        // Binds to labelsRecyclerView, so setupRecyclerView must have created it before this call.
        itemTouchHelper.attachToRecyclerView(labelsRecyclerView);
    }

    @Override
    protected LabelsRVAdapter createAdapter() {
        // These adapters are made here rather than in field initializers because they need the
        // container screen and the highlights controller.
        notificationsAdapter = new HighlightsNotificationAdapter();
        picOfTheDayCardViewAdapter = new PicOfTheDayCardViewAdapter((Screen) getContainerUiScreen());

        labelsAdapter = new HighlightsRVAdapter((Screen) getContainerUiScreen(),
                getHighlightsViewController(), sourcePlugin);

        completeAdapter = new MultipleRVAdapterWrapper();
        // Adapters are added in display order: operations, notifications, pic of the day,
        // highlights, then hints.
        completeAdapter.addAdapter(new OperationViewAdapter((Screen) getContainerUiScreen()));
        completeAdapter.addAdapter(notificationsAdapter);
        // The pic-of-the-day card is added with false and set active only in the updatePicOfTheDay
        // callback.
        completeAdapter.addAdapter(picOfTheDayCardViewAdapter, false);
        completeAdapter.addAdapter(labelsAdapter);
        completeAdapter.addAdapter(new HighlightsFeatureHintAdapter(getHints()));

        completeAdapter.setActive(labelsAdapter, true); // this adapter is always visible
        updatePicOfTheDay(); // sets the pic of the day visible if necessary

        // The highlights adapter goes back to the caller, while the recycler view is given the
        // composite through getRecyclerViewAdapter.
        return labelsAdapter;
    }

    /**
     * Builds four hints: secure stuff, free up, the cloud one and family, in that order. Each
     * pairs a drawable and three localized strings with the runnable a new notification controller
     * gives for one trigger type.
     */
    private List<HighlightsFeatureHintAdapter.FeatureHint> getHints() {
        List<HighlightsFeatureHintAdapter.FeatureHint> items = new ArrayList<>();
        
        Localization l = Controller.getInstance().getLocalization();

        items.add(new HighlightsFeatureHintAdapter.FeatureHint(R.drawable.highlight_fh_securestuff,
                l.getLanguage("highlight_fh_title__securestuff"),
                l.getLanguage("highlight_fh_description__securestuff"),
                l.getLanguage("highlight_fh_button__securestuff"),
                new HighlightsNotificationAdapter.HighlightsNotificationController()
                        .getNotificationInfos(NotificationTriggerFactory.Type.THIS_DEVICE)
                        .getRunnable()
        ));

        items.add(new HighlightsFeatureHintAdapter.FeatureHint(R.drawable.highlight_fh_freeup,
                l.getLanguage("highlight_fh_title__freeup"),
                l.getLanguage("highlight_fh_description__freeup"),
                l.getLanguage("highlight_fh_button__freeup"),
                new HighlightsNotificationAdapter.HighlightsNotificationController()
                        .getNotificationInfos(NotificationTriggerFactory.Type.EXPAND_PHONE)
                        .getRunnable()
        ));

        items.add(new HighlightsFeatureHintAdapter.FeatureHint(R.drawable.highlight_fh_xcloud,
                l.getLanguage("highlight_fh_title__xcloud"),
                l.getLanguage("highlight_fh_description__xcloud"),
                l.getLanguage("highlight_fh_button__xcloud"),
                new HighlightsNotificationAdapter.HighlightsNotificationController()
                        .getNotificationInfos(NotificationTriggerFactory.Type.MY_CONNECTION)
                        .getRunnable()
        ));

        items.add(new HighlightsFeatureHintAdapter.FeatureHint(R.drawable.highlight_fh_family,
                l.getLanguage("highlight_fh_title__family"),
                l.getLanguage("highlight_fh_description__family"),
                l.getLanguage("highlight_fh_button__family"),
                new HighlightsNotificationAdapter.HighlightsNotificationController()
                        .getNotificationInfos(NotificationTriggerFactory.Type.FAMILY)
                        .getRunnable()
        ));

        return items;
    }

    @Override
    protected RecyclerView.Adapter getRecyclerViewAdapter() {
        // Returns the composite, not the highlights-only adapter that createAdapter returned.
        return completeAdapter;
    }

    // ---------------------------------------------------------------------------------------------
    // -------------------------------- LabelPickerController Methods ------------------------------
    // ---------------------------------------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the label-picker request is handled here. Any result code other than RESULT_OK
        // counts as cancel, and an OK result with neither extra does nothing.
        if (requestCode == AddToLabelHandler.PICK_LABEL_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // A picked existing label takes priority over the create-new-label extra if both
                // are present.
                if (data.hasExtra("RESULT_LABEL_SELECTED")) {
                    Label selectedLabel = (Label) data.getSerializableExtra("RESULT_LABEL_SELECTED");
                    getHighlightsViewController().onLabelPickerResultSelected(selectedLabel);
                } else if (data.hasExtra("RESULT_CREATE_NEW_LABEL")) {
                    String labelName = data.getStringExtra("RESULT_CREATE_NEW_LABEL");
                    getHighlightsViewController().onLabelPickerResultCreated(labelName);
                }
            } else {
                getHighlightsViewController().onLabelPickerResultCanceled();
            }
        }
        // The parent still sees every result, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void resume() {
        super.resume();
        // Before createAdapter runs there is nothing to refresh; once it has run, the
        // notifications are reloaded and the whole composite is redrawn.
        if (notificationsAdapter != null) {
            notificationsAdapter.requestUpdate();
            completeAdapter.notifyDataSetChanged();
        }

        // Runs on every resume; it does nothing while the card adapter is null.
        updatePicOfTheDay();
    }

    public void updatePicOfTheDay() {
        if (picOfTheDayCardViewAdapter != null) {
            // Loading visibility is set before the request and again in the callback, so it
            // follows the controller's loading state on both sides of the update.
            setLoadingViewVisibility(labelsViewController.isLoading());

            picOfTheDayCardViewAdapter.requestUpdate(() -> {
                // Activating the card here, not in createAdapter, keeps it hidden until its data
                // has been requested at least once.
                completeAdapter.setActive(picOfTheDayCardViewAdapter, true);
                picOfTheDayCardViewAdapter.notifyDataSetChanged();
                completeAdapter.notifyDataSetChanged();
                // Both the card adapter and the composite are notified so that the composite sees
                // the newly active card.
                updateEmptyViewVisibility();
                setLoadingViewVisibility(labelsViewController.isLoading());
            });
        }
    }

    @Override
    public void reportSessionToMonitor() {
        Controller controller = Controller.getInstance();

        // The session is reported as the highlights item, with the main screen and the SetsView
        // override.
        HashMap<String, String> extras = new HashMap<>();
        String itemExtra = MonitorReporterUtils.Extra.HIGHLIGHTS.toString();
        extras.put(MonitorReporterUtils.Extra.ITEM.toString(), itemExtra);
        controller.getMonitor().onActivityResumed(
                Controller.getInstance().getMainScreenController().getMainScreen(),
                MonitorReporterUtils.ActivityOverride.SetsView.toString(),
                extras);
    }

    @Override
    public void receiveMessage(BusMessage message) {
        // Only the two message classes registered in onCreate are acted on; any other message is
        // ignored.
        if (message instanceof HighlightSavedMessage) {
            HighlightSavedMessage highlightSavedMessage = (HighlightSavedMessage) message;
            handleHighlightSave(highlightSavedMessage.getOutput());
        } else if (message instanceof PicOfTheDayUpdateUIMessage) {
            updatePicOfTheDay();
        }
    }

    private void handleHighlightSave(Label output) {
        // Shows a snack bar saying the highlight is being saved as an album; its action opens the
        // source view filtered to the saved label.
        DisplayManager displayManager = controller.getDisplayManager();

        String snackBarMessage =
                controller.getLocalization().getLanguage("highlights_saving_as_album");
        String snackBarActionTitle =
                controller.getLocalization().getLanguage("highlights_saving_as_album_action");
        Runnable snackBarAction = () -> launchSourceFilteredView(output);

        displayManager.showSnackBar((Screen) getContainerUiScreen(), snackBarMessage, snackBarActionTitle,
                snackBarAction, null);
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }

    private void handleTapOnNotification() {
        try {
            // Intent.getExtras returns a copy, so the key removed below must be written back with
            // replaceExtras or it would still be there on the next resume.
            Bundle extras = getActivity().getIntent().getExtras();
            if (extras != null && extras.containsKey("HIGHLIGHT_ID_FROM_NOTIFICATION")) {
                long highlightId = extras.getLong("HIGHLIGHT_ID_FROM_NOTIFICATION");
                extras.remove("HIGHLIGHT_ID_FROM_NOTIFICATION"); // consume
                getActivity().getIntent().replaceExtras(extras);

                // A missing label (deleted since the notification) yields null and is skipped
                // without opening anything.
                Label highlight = controller.getLabels().getLabel(highlightId);
                if (highlight != null) {
                    getHighlightsViewController().onLabelClick(highlight);
                }
            }
        } catch (Exception ex) {
            // Any failure, including a missing activity or intent, is logged so that onResume
            // carries on.
            Log.error(TAG_LOG, () -> "Error handling tap on highlight notification", ex);
        }
    }

    @Override
    public boolean handleLabelLongClick(Label label) {
        // Returns false for every label, taking no action of its own on a long click.
        return false;
    }

    @Override
    public boolean isPicOfTheDayLoading() {
        // Reports false, not loading, before createAdapter has built the card adapter.
        return (picOfTheDayCardViewAdapter != null) ?
                picOfTheDayCardViewAdapter.isLoading() :
                false;
    }

    @Override
    public boolean isPicOfTheDayVisible() {
        return picOfTheDayCardViewAdapter.isVisible();
    }
}
