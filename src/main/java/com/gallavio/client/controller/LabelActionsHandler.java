/*
 * Turns user actions on a label (delete, leave, rename, add items, set cover, share, get or send a
 * public link, change collaboration, play a montage, merge) into confirmation dialogs, local
 * label-table updates, bus messages and scheduled network tasks. Most user-facing entry points
 * first call isNetworkAndLabelOk, which shows a no-connection message and stops the action when
 * offline or when the label is null. Sharing, link, collaboration and some add-to-label actions
 * first pass through an IntroduceYourselfUtil step that runs a matching internal method as a
 * callback. Those internal methods repeat the check because the callback can run later. Static
 * methods reach the app through Controller.getInstance(), while instance methods use the
 * controller, plugin and screen given to the constructor.
 */
package com.gallavio.client.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.gallavio.client.engine.LabelDeleteTask;
import com.gallavio.client.engine.LabelRenameTask;
import com.gallavio.client.engine.LabelSetCoverTask;
import com.gallavio.client.entity.MediaSetLandingPageResponse;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.CollaborativeLabelsManager;
import com.gallavio.client.source.ICollaborativeLabelsManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.LabelsBusMessage;
import com.gallavio.client.source.LabelsMembership;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.LabelsAnalyticsReporterView;
import com.gallavio.concurrent.TaskType;
import com.gallavio.platform.DialogManager;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.sapi.IMediaSetSapiManager;
import com.gallavio.sapisync.sapi.MediaSetSapiManagerFactory;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.IntroduceYourselfUtil;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusService;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class LabelActionsHandler {

	private Controller controller;
	private RefreshablePlugin refreshablePlugin;
	/**
	 * Host screen for the dialogs this handler opens; internalShareLink also casts it to Activity
	 * to start the share chooser.
	 */
	private Screen screen;
	/**
	 * Taken from the controller once at construction and reused for every message lookup.
	 */
	private Localization localization;

	public LabelActionsHandler(Controller controller, RefreshablePlugin refreshablePlugin, Screen screen) {
		this.controller = controller;
		this.refreshablePlugin = refreshablePlugin;
		this.screen = screen;
		this.localization = controller.getLocalization();
	}

	private static void showRemoveLabelMessage(Label label) {
		DisplayManager dm = Controller.getInstance().getDisplayManager();
		// The toast text is looked up by key plus the "gallery" suffix and the label origin, and
		// ${LABEL_NAME} in it is then replaced with the label name.
		String stringToDisplay = Controller.getInstance().getLocalization().getLanguageWithSuffixes("delete_label_toast", "gallery", label.getOrigin());
		stringToDisplay = StringUtil.replaceAll(stringToDisplay,"${LABEL_NAME}",label.getName());
		dm.showMessage(stringToDisplay);
	}

	private static void showLeaveLabelMessage(Label label) {
		DisplayManager dm = Controller.getInstance().getDisplayManager();
		String stringToDisplay = Controller.getInstance().getLocalization().getLanguageWithTag("leave_label_toast", label.getLabelType());
		stringToDisplay = StringUtil.replaceAll(stringToDisplay,"${LABEL_NAME}",label.getName());
		dm.showMessage(stringToDisplay);
	}

	/**
	 * Leaving a label uses the same local delete-and-dirty marking and the same LabelDeleteTask as
	 * removeLabel, and it always shows a toast.
	 */
	public static void leaveLabel(final Label label, final Runnable viewSpecificTaskAfterDelete) {
		// Marking the label locally before running the callback and sending the DELETED bus
		// message lets the view and listeners see it as deleted before the network task runs.
		locallyMarkLabelAsDeleted(label);

		if (viewSpecificTaskAfterDelete != null) {
			viewSpecificTaskAfterDelete.run();
		}

		BusService.sendMessage(new LabelsBusMessage(label.getId(), BusMessage.Action.DELETED));
		LabelDeleteTask task = new LabelDeleteTask(label,Controller.getInstance());
		Controller.getInstance().getNetworkTaskExecutor().scheduleTaskWithPriority(task,90,TaskType.TYPE_REMOVE_FROM_LABEL);
		showLeaveLabelMessage(label);
	}

	public static void removeLabel(final Label label, final Runnable viewSpecificTaskAfterDelete) {
		removeLabel(label, viewSpecificTaskAfterDelete, true);
	}

	/**
	 * The sequence is: mark the label deleted and dirty, run the view callback, broadcast DELETED,
	 * schedule the delete task, and optionally show a toast. The two-argument overload passes
	 * showToast as true.
	 */
	public static void removeLabel(final Label label, final Runnable viewSpecificTaskAfterDelete, boolean showToast) {
		Labels labels = Controller.getInstance().getLabels();
		Long labelId = label.getId();

		labels.changeLabelDeleteField(labelId, true);
		labels.changeLabelDirtyField(labelId, true);

		if (viewSpecificTaskAfterDelete != null) {
			viewSpecificTaskAfterDelete.run();
		}

		BusService.sendMessage(new LabelsBusMessage(labelId, BusMessage.Action.DELETED));
		LabelDeleteTask task = new LabelDeleteTask(label,Controller.getInstance());
		Controller.getInstance().getNetworkTaskExecutor().scheduleTaskWithPriority(task,90,TaskType.TYPE_REMOVE_FROM_LABEL);
		if (showToast) {
			showRemoveLabelMessage(label);
		}
	}

	/**
	 * Locally marks the label as deleted and dirty.
	 */
	public static Long locallyMarkLabelAsDeleted(final com.gallavio.client.source.Label label) {
		return locallyMarkLabelAsDeleted(label, true);
	}

	/**
	 * The dirty flag is set to true even when deleted is false, so clearing the delete flag is
	 * also recorded as a pending local change. The label id is returned for the caller's use.
	 */
	public static Long locallyMarkLabelAsDeleted(final com.gallavio.client.source.Label label, boolean deleted) {
		Labels labels = Controller.getInstance().getLabels();
		Long labelId = label.getId();

		labels.changeLabelDeleteField(labelId, deleted);
		labels.changeLabelDirtyField(labelId, true);
		return labelId;
	}

	public void askConfirmationAndRemoveLabel(final Label label, final Runnable viewSpecificTaskAfterDelete) {
		if (isNetworkAndLabelOk(label)) {
			Labels labels = Controller.getInstance().getLabels();
			Tuple lableTuple = labels.getLabelWithLabelId(label.getId());
			// A set_id of -1 selects the plain delete prompt; any other value selects the
			// shared-label prompt. For example, set_id -1 on a label that is not a highlight gives
			// "sourcefilteredview_delete". getColIndexOrThrow throws if the column is missing.
			long setId = lableTuple.getLongField(lableTuple.getColIndexOrThrow("set_id"));
			String sourceKey = (setId == -1L) ?
					"sourcefilteredview_delete" :
					"sourcefilteredview_delete_shared";
			// Highlight labels use their own prompt no matter which set_id branch was taken.
			if (label.isHighlight()) {
				sourceKey = "sourcefilteredview_delete_highlight";
			}

			String message = localization.getLanguageWithSource(sourceKey, refreshablePlugin.getTag());

			message = StringUtil.replaceAll(message,"${LABEL_NAME}",label.getName());

			Runnable actionPositive = () -> {
				removeLabel(label, viewSpecificTaskAfterDelete);
			};
			// Removal runs only from the positive answer. The negative action is null, so
			// cancelling does nothing.
			controller.getDisplayManager().askOkCancelQuestion(screen, message, actionPositive, null, 0L);
		}
	}

	public void askConfirmationAndLeaveLabel(final Label label, final Runnable viewSpecificTaskAfterDelete) {
		if (isNetworkAndLabelOk(label)) {
			String message = localization.getLanguageWithTag("message_leave_label", label.getLabelType());
			message = StringUtil.replaceAll(message,"${LABEL_NAME}",label.getName());

			Runnable actionPositive = () -> {
				leaveLabel(label, viewSpecificTaskAfterDelete);
			};
			controller.getDisplayManager().askOkCancelQuestion(screen, message, actionPositive, null, 0L);
		}
	}

	public void renameLabel(Label label) {
		renameLabel(label, refreshablePlugin);
	}

	/**
	 * Only schedules the rename task; the new name must already be set on the label, as
	 * promptLabelNewNameAndRename does.
	 */
	public static void renameLabel(Label label, RefreshablePlugin refreshablePlugin) {
		if (isNetworkAndLabelOk(label)) {
			LabelRenameTask task = new LabelRenameTask(label,refreshablePlugin,Controller.getInstance());
			Controller.getInstance().getNetworkTaskExecutor().scheduleTaskWithPriority(task,90,TaskType.TYPE_LABEL_RENAME);
		}
	}

	public static void promptLabelNewNameAndRename(Screen screen, final Label label, final RefreshablePlugin refreshablePlugin) {
		DialogManager.EditTextCallback positive = (String text) -> {
			// An unchanged name ends the callback, so no rename task is scheduled.
			if (text.equals(label.getName())) {
				return;
			}
			
			// The name is changed on the label object itself before the task is scheduled, so the
			// rename task reads the new name from it.
			label.setName(text);
			
			renameLabel(label, refreshablePlugin);
		};

		Localization loc = Controller.getInstance().getLocalization();
		String renameLabelTitle = loc.getLanguageWithSuffixes("rename_label_dialog_title", refreshablePlugin.getTag(), label.getOrigin());
		String okOptionText = loc.getLanguage("dialog_ok");
		String cancelOptionText = loc.getLanguage("dialog_cancel");
		PlatformFactory.getDialogManager().showEditTextDialog(screen, renameLabelTitle, label.getName(), false, okOptionText, positive, cancelOptionText, null);
	}

	public void addToLabel(Vector<Long> ids, Label label) {
		if(isNetworkAndLabelOk(label)){
			Label theLabel;
			// A label with id -1 is used as given. Any other id is reloaded through a new Labels
			// instance, so the sharing and origin checks below use the stored state.
			if(label.getId() == -1L){
				theLabel = label;
			} else {
				Labels lab = new Labels();
				theLabel = lab.getLabel(label.getId());
				// For labels that are shared or whose origin is not DEFAULT, adding waits for the
				// introduce-yourself step (action code 128), which runs internalAddToLabel as its
				// callback. The return prevents a second add right away.
				if(isLabelHasBeenSharedOrNotMine(theLabel)){
					Runnable runnable = () -> {
						internalAddToLabel(ids, theLabel);
					};
					Map<String, Object> extras = IntroduceYourselfUtil.getExtrasForLabelActions(label.getLabelType());
					IntroduceYourselfUtil.getNewInstance().showIntroduceYourselfForAction(screen, 128, runnable, extras);
					return;
				}
			}

			internalAddToLabel(ids, theLabel);
		}
	}

	private boolean isLabelHasBeenSharedOrNotMine(Label theLabel){
		// True when the label has been shared, or when its origin string differs from
		// Labels.Origin.DEFAULT.
		return theLabel.haveBeenShared() ||
				(!Labels.Origin.DEFAULT.toString().equals(theLabel.getOrigin()));
	}

	private void internalAddToLabel(Vector<Long> ids, Label label){
		// Checked again because this can run from a deferred callback after the network state has
		// changed.
		if(isNetworkAndLabelOk(label)){
			AddToLabelHandler aTLH = new AddToLabelHandler(refreshablePlugin, controller);
			aTLH.AddToLabelWithoutPicker(ids,label, screen);
		}
	}

	public void setCover(Long coverId, Label label) {
		if (isNetworkAndLabelOk(label)) {
			LabelSetCoverTask task = new LabelSetCoverTask(coverId, label, refreshablePlugin, controller);
			controller.getNetworkTaskExecutor().scheduleTaskWithPriority(task,90,TaskType.TYPE_LABEL_COVER_CHANGE);
		}
	}

	public void shareLabel(Label label, LabelsAnalyticsReporterView labelsAnalyticsReporterView) {
		if (isNetworkAndLabelOk(label)) {
			Runnable runnable = () -> {
				internalShareLabel(label, labelsAnalyticsReporterView);
			};
			Map<String, Object> extras = IntroduceYourselfUtil.getExtrasForLabelActions(label.getLabelType());
			// Sharing always goes through the introduce-yourself step, with action code 127,
			// before internalShareLabel runs.
			IntroduceYourselfUtil.getNewInstance().showIntroduceYourselfForAction(screen, 127, runnable, extras);
		}
	}

	private void internalShareLabel(Label label, LabelsAnalyticsReporterView labelsAnalyticsReporterView) {
		if (isNetworkAndLabelOk(label)) {
			Vector<Long> items = new Vector<Long>();
			// With no plugin there is no metadata table to resolve GUIDs, so items stays empty and
			// nothing below is sent. The later refreshablePlugin.getTag() call is therefore
			// reached only with a non-null plugin.
			if (refreshablePlugin != null) {
				LabelsMembership labelsMembership = Controller.getInstance().getLabels().getLabelsMemberShip();

				List<String> itemsGuids = labelsMembership.getItemsGuidsAssociatedToLabelId(label.getId());
				for (String guid : itemsGuids) {
					Tuple item = MediaMetadataUtils.getItemFromGuid(guid, refreshablePlugin.getMetadataTable());
					// GUIDs with no matching metadata row are skipped; only the keys of rows that
					// are found are sent.
					if (item != null) {
						items.add((Long) item.getKey());
					}
				}
			}
			//check if items is empty
			if (items.size() > 0 ) {
				// Items are always sent through the service registered as "mail". Its display
				// name, in lower case, becomes the analytics "type" value.
				Service service = controller.getExternalServices().getService("mail");

				this.controller.getSendItemScreenController().sendItemsToService(items, refreshablePlugin, service, label, label.getName());

				HashMap<String, String> bundle = new HashMap<String, String>();
				bundle.put("item", localization.getLanguageWithSource("monitor_tag_generic_share", refreshablePlugin.getTag()));
				bundle.put("type", service.getDisplayName().toLowerCase());
				if (labelsAnalyticsReporterView != null) {
						labelsAnalyticsReporterView.reportAnalytics(localization.getLanguage("monitor_tag_generic_share"), bundle);
				}
			}
		}
	}

	public void removeShareLabel(Label label, LabelsAnalyticsReporterView labelsAnalyticsReporterView) {
		removeShareLabel(label, labelsAnalyticsReporterView, null);
	}

	public void removeShareLabel(Label label, LabelsAnalyticsReporterView labelsAnalyticsReporterView, Runnable taskAfterRemovingShare) {
		if (isNetworkAndLabelOk(label)) {
			// Runs only when the user picks the remove answer. refreshablePlugin is cast to
			// SourcePlugin here, so a plugin of another type throws ClassCastException at that
			// point.
			Runnable firstAction = () -> {
				// Removing the share is delegated to ExternalServiceHandler with priority 10 on
				// the TYPE_SHARE queue, unlike the priority 90 used by the label tasks in this
				// class.
				ExternalServiceHandler serviceHandler = new ExternalServiceHandler(controller, controller.getNetworkTaskExecutor(), 10, TaskType.TYPE_SHARE);
				serviceHandler.removeLabelFromShare(label, (SourcePlugin)refreshablePlugin);

				HashMap<String, String> bundle = new HashMap<String, String>();
				bundle.put("item", localization.getLanguageWithSource("monitor_tag_remove_share", refreshablePlugin.getTag()));
				if (labelsAnalyticsReporterView != null) {
					labelsAnalyticsReporterView.reportAnalytics(localization.getLanguage("monitor_tag_remove_share"), bundle);
				}
				// The caller's follow-up runs right after the removal request and analytics,
				// inside the same dialog callback.
				if (taskAfterRemovingShare != null) {
					taskAfterRemovingShare.run();
				}
			};

			// The second answer is labelled with the cancel text and has no action.
			Runnable secondAction = null;

			String message = localization.getLanguage("share_label_remove_message");
			// This message uses the ${ALBUM_NAME} placeholder, not ${LABEL_NAME}.
			message = StringUtil.replaceAll(message, "${ALBUM_NAME}", label.getName());
			controller.getDisplayManager().askGeneralTwoAnswersQuestion(screen, message, firstAction, localization.getLanguage("share_label_remove_action"), secondAction, localization.getLanguage("dialog_cancel"), 0L);
		}
	}

	public static boolean hasNetwork() {
		// Returns false and shows the no_connection_toast text when there is no connection,
		// through the display manager.
		return Controller.getInstance().getDisplayManager().isConnectionAvailableOrDisplayMessage(Controller.getInstance().getLocalization().getLanguage("no_connection_toast"));
	}

	/**
	 * Both checks always run, so the no-connection message shows even when the label is null. The
	 * result is true only when the network is available and the label is non-null.
	 */
	private static boolean isNetworkAndLabelOk(Label label) {
		boolean valuesAreOk = true;
		if (!hasNetwork()) {
			valuesAreOk = false;
		}
		if (label == null) {
			valuesAreOk = false;
		}
		return valuesAreOk;
	}

	public void getLink(Label label) {
		if(isNetworkAndLabelOk(label)) {
			Runnable runnable = () -> {
				internalGetLink(label);
			};
			Map<String, Object> extras = IntroduceYourselfUtil.getExtrasForLabelActions(label.getLabelType());
			// Action code 126 is passed to the introduce-yourself step, which then calls
			// internalGetLink.
			IntroduceYourselfUtil.getNewInstance().showIntroduceYourselfForAction(screen, 126, runnable, extras);
		}
	}

	private void internalGetLink(Label label) {
		if(isNetworkAndLabelOk(label)) {
			(new Thread(() -> {
				ToastUtils.showToastMessageForLocalizationKey("share_get_link_preparing_link");

				String publicLinkUrl = retrievePublicLinkForLabel(label);

				if (publicLinkUrl != null) {
					controller.getDisplayManager().postOnMainLooper(() -> PlatformFactory.sendToClipboard(publicLinkUrl));
					ToastUtils.showToastMessageForLocalizationKey("share_get_link_done");
				} else {
					ToastUtils.showToastMessageForLocalizationKey("share_get_link_failed");
				}
			})).start();
		}
	}

	public void playMontage(Label label) {
		if(isNetworkAndLabelOk(label)) {
			(new Thread(() -> {
				Bundle extras = new Bundle();
				// The montage screen gets the label GUID under "LABEL_ID", not the numeric label
				// id.
				extras.putString("LABEL_ID", label.getGuid());
				Controller.getInstance().getDisplayManager().showScreen(Controller.ScreenID.MONTAGE_SCREEN_ID, extras);
			})).start();
		}
	}

	public void setLabelCollaborative(final Label label, final boolean enableCollaboration) {
		if (isNetworkAndLabelOk(label)) {
			Runnable runnable = () -> {
				internalsetLabelCollaborative(label, enableCollaboration);
			};
			Map<String, Object> extras = IntroduceYourselfUtil.getExtrasForLabelActions(label.getLabelType());
			IntroduceYourselfUtil.getNewInstance().showIntroduceYourselfForAction(screen, 125, runnable, extras);
		}
	}

	private void internalsetLabelCollaborative(final Label label, final boolean enableCollaboration) {
		if (isNetworkAndLabelOk(label)) {
			// This toast is shown on the calling thread before the background work starts, so it
			// appears even if the change later fails.
			if (enableCollaboration) {
				ToastUtils.showToastMessageForLocalizationKey("enabling_collaboration_label_toast");
			} else {
				ToastUtils.showToastMessageForLocalizationKey("disabling_collaboration_label_toast");
			}
			(new Thread(() -> {
				try {
					ICollaborativeLabelsManager collaborativeLabelsManager = getCollaborativeLabelsManager();
					collaborativeLabelsManager.setLabelCollaboration(label, enableCollaboration);
				} catch (Exception e) {
					String action = null;
					if (enableCollaboration) {
						action = localization.getLanguage("enabling_collaboration_label_toast_error");
					} else {
						action = localization.getLanguage("disabling_collaboration_label_toast_error");
					}
					String detailedMessage = localization.getLanguage("enable_disable_collaboration_detail_error");
					ErrorNotification.newInstance(action, detailedMessage, ErrorNotification.PersistenceType.PERMANENT).send();
				}
			})).start();
		}
	}

	private String retrievePublicLinkForLabel(Label label) {
		String url = null;

		IMediaSetSapiManager mediaSetSapiManager = createMediaSapiManager();

		// Saves the label as a media set on the service. The response carries both the
		// landing-page URL and the set id.
		MediaSetLandingPageResponse mediaSetLandingPageResponse = mediaSetSapiManager.saveMediaSetForLabel(label);

		// Store the returned set id and use the landing page url as public link
		if (mediaSetLandingPageResponse != null && mediaSetLandingPageResponse.getUrl() != null) {
			// The set id is stored only when present, both on the label and in the labels table. A
			// response without a URL leaves the label unchanged and returns null.
			if (mediaSetLandingPageResponse.getSetId() != null) {
				label.setSetId(Long.valueOf(mediaSetLandingPageResponse.getSetId()));
				updateLabelSetId(label);
			}
			url = mediaSetLandingPageResponse.getUrl();
		}

		return url;
	}

	/**
	 * Subclasses can override this, and getCollaborativeLabelsManager below, to supply another
	 * implementation.
	 */
	protected IMediaSetSapiManager createMediaSapiManager() {
		return MediaSetSapiManagerFactory.getNewInstance(refreshablePlugin).getMediaSetSapiManager();
	}

	protected ICollaborativeLabelsManager getCollaborativeLabelsManager() {
		return CollaborativeLabelsManager.getNewInstance();
	}

	private void updateLabelSetId(Label label) {
		Table labels = controller.getLabels().getTable();
		try {
			labels.open();
			// The new row is keyed by the label id and only set_id is filled before update, which
			// writes that field for the existing label row.
			Tuple newRow = labels.createNewRow(label.getId());
			newRow.setField(newRow.getColIndexOrThrow("set_id"), label.getSetId());

			labels.update(newRow);
		} catch (Exception e) {
			return;
		} finally {
			try {
				// The table is closed on every path. An IOException from close is ignored.
				labels.close();
			} catch (IOException e) {
			}
		}
	}

	public void shareLink(Label label) {
		if(isNetworkAndLabelOk(label)) {
			Runnable runnable = () -> {
				internalShareLink(label);
			};
			Map<String, Object> extras = IntroduceYourselfUtil.getExtrasForLabelActions(label.getLabelType());
			// Action code 129 is passed to the introduce-yourself step, which then calls
			// internalShareLink.
			IntroduceYourselfUtil.getNewInstance().showIntroduceYourselfForAction(screen, 129, runnable, extras);
		}
	}

	private void internalShareLink(Label label) {
		if(isNetworkAndLabelOk(label)) {
			(new Thread(() -> {
				ToastUtils.showToastMessageForLocalizationKey("share_get_link_preparing_link");

				String publicLinkUrl = retrievePublicLinkForLabel(label);

				// A null link means the save failed or returned no URL, so only the failure toast
				// is shown and no share intent is built.
				if (publicLinkUrl == null) {
					ToastUtils.showToastMessageForLocalizationKey("share_get_link_failed");
					return;
				}

				// A plain-text send intent carries the URL as its text and the label name as its
				// subject, and it is wrapped in a chooser titled from "label_menu_share_via".
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, publicLinkUrl);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, label.getName());
				String chooserMessage = localization.getLanguage("label_menu_share_via");
				( (Activity)screen ).startActivity(Intent.createChooser(shareIntent, chooserMessage));
			})).start();
		}
	}

	public void mergeLabels(List<Long> labelIds, Long to) {
		// to is unboxed here, so it must be non-null. The merge task is queued as a generic
		// network operation at priority 90.
		LabelMergeTask task = new LabelMergeTask(labelIds, to.longValue());
		Controller.getInstance().getNetworkTaskExecutor().scheduleTaskWithPriority(
				task,
				90,
				TaskType.TYPE_GENERIC_NETWORK_OPERATION);
	}
}
