/*
 * Shows the labels of one source: a query runs on an IO thread, and its result is handed to the
 * view on the Android main thread. The query runs again when the label table, label memberships or
 * the source's metadata change, or when certain bus messages arrive. Label actions such as rename,
 * share, merge and cover are forwarded to a LabelActionsHandler, and some are first gated by a
 * network check. The constructor registers table observers and bus handlers. onDestroy undoes all
 * of those registrations and cancels any pending query. The query parameters (origins, orderBy,
 * limit, joined-collaborative flag) are read fresh each time the query runs.
 */
package com.gallavio.client.controller;

import android.support.annotation.NonNull;

import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelMembershipBusMessage;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.LabelsBusMessage;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.LabelActionsView;
import com.gallavio.client.ui.view.LabelsAnalyticsReporterView;
import com.gallavio.client.ui.view.LabelsView;
import com.gallavio.functional.Consumer;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Table;
import com.gallavio.storage.TableObserver;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

/**
 * Handles bus messages itself and implements the per-label actions that the view triggers.
 */
public class LabelsViewController implements CommonLabelActions, BusMessageHandler {

    private static final String TAG_LOG = LabelsViewController.class.getSimpleName();

    protected LabelsView labelsView;
    protected SourcePlugin sourcePlugin;
    protected Localization localization;
    /**
     * Row count of the last query result, or 0 before the first result arrives. isLoading reads
     * it.
     */
    protected int lastLabelsCount;
    protected LabelActionsHandler labelActionsHandler;
    private Screen screen;
    private Controller controller;
    /**
     * Origins passed to getLabelsForSource. The four-argument constructor uses a single DEFAULT
     * origin.
     */
    private String[] origins;
    /**
     * Maps a column name to ascending (true) or descending. LinkedHashMap keeps the columns in
     * insertion order.
     */
    private LinkedHashMap<String, Boolean> orderBy;
    /**
     * Passed to the query unchanged. It stays null until setLimit or withLimit is called.
     */
    private String limit;
    private boolean includeJoinedCollaborativeLabels = false;
    private LabelClickHandler labelClickHandler;

    private MetadataTableEventHandler metadataTableEventHandler;
    private LabelMembershipTableEventHandler labelMembershipTableEventHandler;

    private MetadataTableBasicUpdater labelMembershipUpdater;
    private LabelsObserver labelsObserver;
    private MetadataTableBasicUpdater labelsUpdater;
    private MetadataTableBasicUpdater metadataUpdater;
    /**
     * Subscription of the query in flight. It is disposed before a new one starts, so an older,
     * slower result cannot overwrite a newer one in the view.
     */
    private Disposable labelsQueryDisposable;

    public LabelsViewController(LabelsView labelsView,
                                SourcePlugin sourcePlugin,
                                Controller controller,
                                Object containerUiScreen,
                                String[] origins) {
        this.labelsView = labelsView;
        this.sourcePlugin = sourcePlugin;
        this.controller = controller;
        this.localization = controller.getLocalization();
        this.screen = (Screen) containerUiScreen;

        this.labelActionsHandler = createLabelActionsHandler(sourcePlugin, controller);
        this.origins = origins;

        // The default order sorts by name, ascending; the longer constructors replace it
        // afterwards.
        this.orderBy = new LinkedHashMap<String, Boolean>();
        orderBy.put("name", true);

        // Each change source (memberships, the global label table, source metadata) gets its own
        // updater, and each updater is built around updateLabels.
        labelMembershipTableEventHandler = new LabelMembershipTableEventHandler();
        labelMembershipUpdater = new MetadataTableBasicUpdater(() -> updateLabels());
        labelMembershipTableEventHandler.setListener(labelMembershipUpdater);

        labelsUpdater = new MetadataTableBasicUpdater(() -> updateLabels());
        labelsObserver = new LabelsObserver();
        // Goes through the Controller singleton, not the controller argument. onDestroy must
        // unregister this observer.
        Controller.getInstance().getLabels().getTable().registerObserver(labelsObserver);

        metadataTableEventHandler = new MetadataTableEventHandler(sourcePlugin.getMetadataTable(), sourcePlugin);
        metadataUpdater = new MetadataTableBasicUpdater(() -> updateLabels());
        metadataTableEventHandler.setListener(metadataUpdater);

        // Runs last, so every handler it registers already exists when the first message can
        // arrive.
        registerBusMessageHandlers();
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    private void setIncludeJoinedCollaborativeLabels(boolean includeJoinedCollaborativeLabels) {
        this.includeJoinedCollaborativeLabels = includeJoinedCollaborativeLabels;
    }

    public String getLimit() {
        return limit;
    }

    public int getLoadingViewImage() {
        // Like getEmptyViewResourceId, this casts the customization content to Integer.
        return (Integer) Controller.getInstance().getCustomization().getSourcePlaceHolderIcon(sourcePlugin.getId()).getContent();
    }

    /**
     * Returns true only when the confirmation dialog was shown; the merge itself happens later,
     * only if the user confirms. The user's choice goes to answerConsumer, and validation errors
     * go to errorMessageConsumer.
     */
    public boolean mergeLabels(List<Long> ids,
                               Consumer<Boolean> answerConsumer,
                               Consumer<String> errorMessageConsumer) {

        boolean ret;
        // Fewer than two ids cannot be merged, so an error is reported and no dialog is shown.
        if (ids.size() < 2) {

            String message =
                    Controller.getInstance().getLocalization().getLanguage("dialog_merge_error_please_select_multiple");

            errorMessageConsumer.accept(message);
            ret = false;
        } else if (!Controller.getInstance().getDisplayManager().isConnectionAvailableOrDisplayMessage()) {
            // Display message
            ret = false;
        } else {
            Labels labels = new Labels();

            List<Long> guids = new ArrayList<>(ids.size());
            Long lastNotNullNorEmpty = null;
            String labelNameLastNotNullNorEmpty = null;

            // Each id is resolved to its label, and the guid is parsed as a Long. Non-numeric
            // guids are logged and skipped. The merge target is the first label, in list order,
            // that has a non-empty name. Example: for ids [5, 7, 9], where 5 is unnamed and 7 is
            // named "Trip", the target is 7's guid and "Trip" is put in the prompt.
            for(long id : ids) {
                try {
                    Label l = labels.getLabel(id);
                    Long guid = Long.valueOf(l.getGuid());
                    if (lastNotNullNorEmpty == null
                            && StringUtil.isNotNullNorEmpty(l.getName())) {

                        lastNotNullNorEmpty = guid;
                        labelNameLastNotNullNorEmpty = l.getName();
                    }
                    guids.add(guid);
                } catch (NumberFormatException e) {
                    Log.error(TAG_LOG, "unable to convert guid to long");
                }
            }
            // Reached when every guid failed to parse. It returns without a dialog.
            if (guids.isEmpty()) {
                if (errorMessageConsumer != null) {
                    errorMessageConsumer.accept(Controller.getInstance().getLocalization()
                            .getLanguage("dialog_merge_error_please_select_multiple"));
                }
                return false;
            }
            // No named label: merge into the first one
            if (lastNotNullNorEmpty == null) {
                lastNotNullNorEmpty = guids.get(0);
            }

            // An effectively final copy, so the dialog lambda can capture it.
            Long finalLastNotNullNorEmpty = lastNotNullNorEmpty;
            ret = true;

            Localization loc = Controller.getInstance().getLocalization();

            String message;

            if (labelNameLastNotNullNorEmpty == null) {
                message = loc.getLanguage("dialog_confirm_merge_all_unnamed");
            } else {
                // Puts the chosen label name into the ${NAME} placeholder of the localized prompt.
                message = loc.getLanguage("dialog_confirm_merge_with_name")
                        .replace("${NAME}", labelNameLastNotNullNorEmpty);
            }

            String title = null;
            String okText = loc.getLanguage("dialog_confirm_merge_yes");
            String cancelText = loc.getLanguage("dialog_confirm_merge_no");

            // Confirm reports true and then merges every parsed guid into the target; Cancel only
            // reports false.
            PlatformFactory.getDialogManager().showAlertDialog(
                    screen,
                    title,
                    message,
                    okText,
                    () -> {
                        if (answerConsumer != null) {
                            answerConsumer.accept(true);
                        }
                        labelActionsHandler.mergeLabels(guids, finalLastNotNullNorEmpty);
                    },
                    cancelText,
                    ()-> {
                        if (answerConsumer != null) {
                            answerConsumer.accept(false);
                        }
                    });
        }
        return ret;
    }

    /**
     * Uses the default DEFAULT origin and the default name-ascending order.
     */
    public LabelsViewController(LabelsView labelsView,
                                SourcePlugin sourcePlugin,
                                Controller controller,
                                Object containerUiScreen) {
        this(labelsView,
             sourcePlugin,
             controller,
             containerUiScreen,
             new String[] {Labels.Origin.DEFAULT.toString()});
    }

    public LabelsViewController withLimit(String limit) {
        setLimit(limit);
        return this;
    }

    public LabelsViewController withJoinedCollaborativeLabels() {
        setIncludeJoinedCollaborativeLabels(true);
        return this;
    }

    /**
     * Replaces the default name order with a single column and direction.
     */
    public LabelsViewController(LabelsView labelsView,
                                SourcePlugin sourcePlugin,
                                Controller controller,
                                Object containerUiScreen,
                                String[] origins,
                                String sortColumn,
                                boolean ascending) {
        this(labelsView, sourcePlugin, controller, containerUiScreen, origins);
        LinkedHashMap<String, Boolean> orderBy = new LinkedHashMap<String, Boolean>();
        orderBy.put(sortColumn, ascending);
        this.withOrderBy(orderBy);
    }

    /**
     * Stores the map reference as given. The new order applies from the next updateLabels call.
     */
    public LabelsViewController withOrderBy(LinkedHashMap<String, Boolean> orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public LabelsViewController(LabelsView labelsView,
                                SourcePlugin sourcePlugin,
                                Controller controller,
                                Object containerUiScreen,
                                String[] origins,
                                LinkedHashMap<String, Boolean> orderBy) {
        this(labelsView, sourcePlugin, controller, containerUiScreen, origins);
        this.withOrderBy(orderBy);
    }

    /**
     * Called from the constructor, so an override runs before any subclass fields are initialized.
     * It reads the screen field, which is already set at that point.
     */
    @NonNull
    protected LabelActionsHandler createLabelActionsHandler(SourcePlugin sourcePlugin,
                                                            Controller controller) {
        return new LabelActionsHandler(controller, sourcePlugin, screen);
    }

    /**
     * Membership and metadata messages go to the table event handlers, which forward them to their
     * updaters. The rest arrive in receiveMessage. unregisterBusMessageHandlers must remove
     * exactly the same pairs.
     */
    private void registerBusMessageHandlers() {
        BusService.registerMessageHandler(ExternalServiceHandler.LabelChangeMessage.class, this);
        BusService.registerMessageHandler(LabelsBusMessage.class, this);
        BusService.registerMessageHandler(LabelMembershipBusMessage.class, labelMembershipTableEventHandler);
        BusService.registerMessageHandler(MetadataBusMessage.class, metadataTableEventHandler);
        BusService.registerMessageHandler(MetadataMultipleOperationsBusMessage.class, metadataTableEventHandler);
        BusService.registerMessageHandler(RefreshMessage.class, this);
    }

    private void unregisterBusMessageHandlers() {
        BusService.unregisterMessageHandler(ExternalServiceHandler.LabelChangeMessage.class, this);
        BusService.unregisterMessageHandler(LabelsBusMessage.class, this);
        BusService.unregisterMessageHandler(LabelMembershipBusMessage.class, labelMembershipTableEventHandler);
        BusService.unregisterMessageHandler(MetadataBusMessage.class, metadataTableEventHandler);
        BusService.unregisterMessageHandler(MetadataMultipleOperationsBusMessage.class, metadataTableEventHandler);
        BusService.unregisterMessageHandler(RefreshMessage.class, this);
    }

    /**
     * Sets the loading view from the current state first, then starts the query, whose result
     * updates it again.
     */
    public void initScreen() {
        this.updateLoadingVisibility();
        this.updateLabels();
    }

    /**
     * Cancels any pending query, runs getLabelsForSource on an IO scheduler and delivers the
     * result on the main thread. On error the view keeps its previous labels and only a log entry
     * is written.
     */
    public void updateLabels() {
        if (labelsQueryDisposable != null) {
            labelsQueryDisposable.dispose();
        }
        labelsQueryDisposable = Observable.fromCallable(() -> sourcePlugin.getLabelsForSource(origins, orderBy, limit, includeJoinedCollaborativeLabels))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((queryResult) -> {
                    // Must be set before updateLoadingVisibility on the next lines, because
                    // isLoading reads it.
                    this.lastLabelsCount = queryResult != null ? queryResult.getCount() : 0;
                    labelsView.setLabels(queryResult);
                    updateLoadingVisibility();
                    },
                        (error) -> {
                           Log.error(TAG_LOG, () -> "error updating labels", error);
                        });
    }

    /**
     * Shows or hides the loading view according to isLoading().
     */
    protected void updateLoadingVisibility() {
        this.labelsView.setLoadingViewVisibility(isLoading());
    }

    /**
     * The sourcePlugin argument shadows the field. The check uses only its id.
     */
    public boolean isShareAvailable(SourcePlugin sourcePlugin, ExternalServices externalServices, boolean isLabelPicker) {
        return ShareAbilityManager.isShareAvailable(sourcePlugin.getId(), externalServices, isLabelPicker);
    }

    @Override
    public void removeLabel(Label label) {
        // Passes null as the second argument to the handler's confirm-and-remove flow.
        this.labelActionsHandler.askConfirmationAndRemoveLabel(label, null);
    }

    @Override
    public void leaveLabel(Label label) {
        this.labelActionsHandler.askConfirmationAndLeaveLabel(label, null);
    }

    @Override
    public void renameLabel(Label label) {
        labelActionsHandler.renameLabel(label);
    }

    @Override
    public void addToLabel(Vector<Long> selectedItemsIds, Label label) {
        labelActionsHandler.addToLabel(selectedItemsIds, label);
    }

    @Override
    public void shareLabel(Label label) {
        // Throws ClassCastException if the view does not also implement
        // LabelsAnalyticsReporterView.
        labelActionsHandler.shareLabel(label, (LabelsAnalyticsReporterView)labelsView);
    }

    @Override
    public void removeShareLabel(Label label) {
        labelActionsHandler.removeShareLabel(label, (LabelsAnalyticsReporterView)labelsView);
    }

    @Override
    public void getLink(Label label) {
        labelActionsHandler.getLink(label);
    }

    @Override
    public void shareLink(Label label) {
        labelActionsHandler.shareLink(label);
    }
    
    @Override
    public void setCover(Long id, Label label) {
        labelActionsHandler.setCover(id, label);
    }

    @Override
    public void playLabelMontage(Label label) { labelActionsHandler.playMontage(label); }

    /**
     * Without network nothing happens. The view must implement LabelActionsView, or the cast
     * fails.
     */
    @Override
    public void promptLabelName(Label label) {
        if (LabelActionsHandler.hasNetwork()) {
            ((LabelActionsView)labelsView).promptLabelName(label);
        }
    }

    @Override
    public void addToLaunchPicker(Label label) {
        // Opens the item picker in ADDTO mode. Without network nothing happens.
        if (LabelActionsHandler.hasNetwork()) {
            ((LabelActionsView)labelsView).launchPickItemActivity(label, LabelActionsView.LaunchPickItemOptions.ADDTO);
        }
    }

    @Override
    public void setCoverLaunchPicker(Label label) {
        // Same as addToLaunchPicker, but in SETCOVER mode.
        if (LabelActionsHandler.hasNetwork()) {
            ((LabelActionsView)labelsView).launchPickItemActivity(label, LabelActionsView.LaunchPickItemOptions.SETCOVER);
        }
    }

    /**
     * Clicks are ignored until setLabelClickHandler has been called.
     */
    public void onLabelClick(Label label) {
        if (labelClickHandler != null) {
            labelClickHandler.handleLabelClick(label);
        }
    }

    /**
     * Returns false when no click handler is set.
     */
    public boolean onLabelLongClick(Label label) {
        if (labelClickHandler != null) {
            return labelClickHandler.handleLabelLongClick(label);
        }
        return false;
    }

    public void setLabelClickHandler(LabelClickHandler labelClickHandler) {
        this.labelClickHandler = labelClickHandler;
    }

    /**
     * The text comes entirely from the label, formatted with this controller's localization.
     */
    public String getCounterText(Label l) {

        return l.getLabelItemsAndState(localization);
    }

    /**
     * Picker and non-picker views use different localized keys, each combined with the source tag.
     */
    public String getEmptyViewTitle() {

        return labelsView.isLabelPicker() ?
                localization.getLanguageWithSource("label_picker_empty_title", sourcePlugin.getTag()) :
                localization.getLanguageWithSource("labels_empty_title", sourcePlugin.getTag());
    }

    public String getLoadingViewTitle() {

        return localization.getLanguage("loading_string");
    }

    /**
     * True only when the last query returned no labels and a media refresh is running. For
     * example, a count of 0 during a refresh shows the loading view, while a count of 3 never
     * does.
     */
    public boolean isLoading() {
        boolean result = lastLabelsCount == 0;
        result = result && controller.getRefreshTrigger().isMediaRefreshInProgress();

        return result;
    }

    public String getEmptyViewText() {

        return labelsView.isLabelPicker() ?
                localization.getLanguageWithSource("label_picker_empty_text", sourcePlugin.getTag()) :
                localization.getLanguageWithSource("labels_empty_text", sourcePlugin.getTag());
    }

    /**
     * Returns null for label pickers, which have no steps text.
     */
    public String getEmptyViewStepsText() {

        return labelsView.isLabelPicker()? null :
                localization.getLanguageWithSource("labels_empty_text_steps", sourcePlugin.getTag());
    }

    /**
     * The placeholder content is cast to Integer and used as a resource id.
     */
    public int getEmptyViewResourceId() {

        return (Integer) controller.getCustomization().getSourceLabelsPlaceHolderIcon(sourcePlugin.getId()).getContent();
    }

    /**
     * Bus handlers are removed first, so no message can start a new query after the dispose below.
     * Each updater is then detached from its source and destroyed. The updater fields are set to
     * null, which makes late LabelsObserver callbacks do nothing.
     */
    public void onDestroy() {

        unregisterBusMessageHandlers();

        if (labelsQueryDisposable != null) {
            labelsQueryDisposable.dispose();
            labelsQueryDisposable = null;
        }

        labelMembershipTableEventHandler.setListener(null);
        if(labelMembershipUpdater != null) {
            labelMembershipUpdater.onDestroy();
            labelMembershipUpdater = null;
        }

        Controller.getInstance().getLabels().getTable().unregisterObserver(labelsObserver);
        if(labelsUpdater != null) {
            labelsUpdater.onDestroy();
            labelsUpdater = null;
        }
        metadataTableEventHandler.setListener(null);
        if(metadataUpdater != null) {
            metadataUpdater.onDestroy();
            metadataUpdater = null;
        }
    }

    /**
     * A LabelChangeMessage refreshes only if it succeeded. A LabelsBusMessage refreshes both the
     * loading state and the list. A RefreshMessage updates only the loading state. Other message
     * types are ignored.
     */
    @Override
    public void receiveMessage(BusMessage message) {
        if(message instanceof ExternalServiceHandler.LabelChangeMessage) {
            ExternalServiceHandler.LabelChangeMessage lcm = (ExternalServiceHandler.LabelChangeMessage) message;
            if(lcm.isSuccess()) {
                updateLabels();
            }
        } else if (message instanceof LabelsBusMessage) {
            updateLoadingVisibility();
            updateLabels();
        } else if (message instanceof RefreshMessage) {
            updateLoadingVisibility();
        }
    }

    /**
     * Asks the bus to deliver messages to this handler on a separate thread. updateLabels moves
     * the view update back to the main thread.
     */
    @Override
    public boolean runOnSeparateThread() {
        return true;
    }

    /**
     * Every kind of table event, including reset, drop and bulk operations, triggers the same
     * metadataChanged call on labelsUpdater.
     */
    class LabelsObserver implements TableObserver {

        @Override
        public void tupleInserted(Tuple tuple) {

            // The null check covers events that arrive after onDestroy has cleared labelsUpdater.
            if(labelsUpdater != null) {
                labelsUpdater.metadataChanged();
            }
        }

        @Override
        public void tupleUpdated(Tuple tuple) {

            if(labelsUpdater != null) {
                labelsUpdater.metadataChanged();
            }
        }

        @Override
        public void tupleDeleted(Object id) {

            if(labelsUpdater != null) {
                labelsUpdater.metadataChanged();
            }
        }

        @Override
        public void tableReset() {

            if(labelsUpdater != null) {
                labelsUpdater.metadataChanged();
            }
        }

        @Override
        public void tableDropped() {

            if(labelsUpdater != null) {
                labelsUpdater.metadataChanged();
            }
        }

        @Override
        public void operationsPerformed(List<Table.BulkOperation> operations) {

            if(labelsUpdater != null) {
                labelsUpdater.metadataChanged();
            }
        }
    }

    /**
     * Supplied by the screen to decide what a tap or a long press on a label does. The boolean
     * result of a long click is returned from onLabelLongClick.
     */
    public interface LabelClickHandler {

        void handleLabelClick(Label label);
        boolean handleLabelLongClick(Label label);
    }
}
