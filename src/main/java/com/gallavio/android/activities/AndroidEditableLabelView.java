/*
 * Label detail screen built on AndroidSourceFilteredView. It loads the Label for labelFilter in
 * onCreate and routes each label menu action to a SourceLabelFilteredViewController: rename,
 * delete, add items, sharing, links, montage and members. Adding items launches
 * AndroidPickItemsFromSource for a result, and the picked ids return through onActivityResult to
 * addToLabel. Renaming shows a text dialog whose OK action renames the label and dismisses the
 * dialog. LabelsMenuProvider builds the options menu from theLabel and share availability; the
 * menu is rebuilt when reloadOptionsMenu refetches the label.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.gallavio.android.AndroidUtils;
import com.gallavio.android.activities.view.LabelsMenuProvider;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ShareAbilityManager;
import com.gallavio.client.controller.SourceLabelFilteredViewController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.monitor.LabelsSharingReporter;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.source.Label;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.view.LabelActionsView;
import com.gallavio.client.ui.view.LabelsAnalyticsReporterView;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class AndroidEditableLabelView extends AndroidSourceFilteredView implements
        LabelActionsView, LabelsAnalyticsReporterView {
    protected ExternalServices externalServices;
    private final static String TAG_LOG = AndroidEditableLabelView.class.getSimpleName();

    /**
     * Request codes for AndroidPickItemsFromSource. launchPickItemActivity uses 4 for adding items
     * and 3 for picking a cover; onActivityResult here acts only on 4.
     */
    protected static final int REQUEST_CODE_PICK_FROM_SOURCE = 2;
    protected static final int REQUEST_CODE_PICK_FROM_SOURCE_TO_COVER = 3;
    private static final int REQUEST_CODE_PICK_FROM_SOURCE_TO_ADDTO = 4;
    LabelsMenuProvider labelsMenuProvider;

    /**
     * Null until onCreate fetches it, and still null if the lookup finds no label;
     * onCreateOptionsMenu checks for that case.
     */
    protected Label theLabel = null;
    /**
     * The menu last passed to onCreateOptionsMenu, kept so the multiselect item's placement can be
     * changed later.
     */
    private Menu menu = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // controller and labelFilter are read right after super.onCreate, so they must already be
        // set by then.
        theLabel = controller.getLabels().getLabel(labelFilter);
        externalServices = Controller.getInstance().getExternalServices();
    }

    protected SourceLabelFilteredViewController createViewController() {
        return new SourceLabelFilteredViewController(controller, this, refreshablePlugin,
                labelFilter);
    }

    /**
     * Narrows the superclass view controller; the cast holds only while it is the instance built
     * by createViewController.
     */
    protected SourceLabelFilteredViewController getViewController() {
        return (SourceLabelFilteredViewController) super.getViewController();
    }

    protected void removeLabel() {
        // Uses theLabel's current name, so theLabel must be non-null here.
        getViewController().removeLabel(new Label(labelFilter, theLabel.getName()));
    }

    protected void renameLabel(EditText labelNameView) {
        // Check for the label name
        String name = labelNameView.getText().toString();
        // An empty name sends no request, though the dialog's OK action still dismisses the
        // dialog. Otherwise the new Label carries the typed name with the same labelFilter id.
        if (!name.isEmpty()) {
            getViewController().renameLabel(new Label(labelFilter, labelNameView.getText().toString()));
        }
    }

    protected void addToLabel(long[] ids) {
        // The picked ids are passed on after AndroidUtils.convertLongArray. The target label is
        // identified by labelFilter alone with a null name, as in the actions below.
        getViewController().addToLabel(AndroidUtils.convertLongArray(ids), new Label(labelFilter, null));
    }

    protected void shareLabel() {
        getViewController().shareLabel(new Label(labelFilter, null));
    }

    protected void labelSharingRemove() {
        getViewController().removeShareLabel(new Label(labelFilter, null));
    }

    protected void getLinkSelected() {
        getViewController().getLink(new Label(labelFilter, null));
    }

    protected void shareLink() {
        getViewController().shareLink(new Label(labelFilter, null));
    }

    public void playMontage() {
        getViewController().playLabelMontage(new Label(labelFilter, null));
    }

    /**
     * Passes the label id under EXTRA_LABEL_ID to the members screen; onResume also calls this
     * when the screen was opened from a notification.
     */
    private void openMembersScreen() {
        Map<String, Object> m = new Hashtable<String, Object>();
        m.put("EXTRA_LABEL_ID", labelFilter);
        Controller.getInstance().getDisplayManager()
                .showScreen(Controller.ScreenID.LABEL_MEMBERS_SCREEN_ID, m);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so every label action below reports the item as handled; only unknown ids
        // fall back to the superclass.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.menu_label_addto: {
                launchPickItemActivity(null, LaunchPickItemOptions.ADDTO);
                break;
            }
            case R.id.menu_label_rename: {
                promptLabelName(null);
                break;
            }
            case R.id.menu_label_delete: {
                removeLabel();
                break;
            }
            case R.id.menu_label_view_members: {
                openMembersScreen();
                break;
            }
            // The share label options below
            case R.id.menu_label_remove_share: {
                labelSharingRemove();
                break;
            }
            case R.id.menu_label_share: {
                shareLabel();
                break;
            }
            case R.id.menu_label_share_via: {
                shareLink();
                break;
            }
            case R.id.menu_label_get_link: {
                getLinkSelected();
                break;
            }
            case R.id.menu_label_play_montage: {
                playMontage();
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
            }
        }

        return handled;
    }

    @Override
    public void launchPickItemActivity(Label label, LaunchPickItemOptions option) {

        // Without network nothing is launched and the call has no effect.
        if (hasNetwork()) {
            Intent activityIntent = new Intent(this, AndroidPickItemsFromSource.class);
            activityIntent.putExtra(AndroidPickItemsFromSource.REQUEST_REFRESHABLE_PLUGIN_ID,
                    refreshablePlugin.getId());

            // Stays 0 for options other than ADDTO and SETCOVER, and the activity is still started
            // with that code.
            int requestCode = 0;
            switch (option) {
                case ADDTO: {
                    AndroidPickItemsFromSource.Config config = new AndroidPickItemsFromSource.Config();
                    config.doneActionMessage = controller.getLocalization()
                            .getLanguage("menu_pick_item_from_source_done_for_labels");
                    activityIntent.putExtra(AndroidPickItemsFromSource.REQUEST_CONFIG, config);

                    requestCode = REQUEST_CODE_PICK_FROM_SOURCE_TO_ADDTO;
                    break;
                }
                case SETCOVER: {
                    String title = controller.getLocalization()
                            .getLanguage("label_picker_title_setcover");

                    AndroidPickItemsFromSource.Config config = new AndroidPickItemsFromSource.Config();
                    config.doneActionMessage = controller.getLocalization()
                            .getLanguage("menu_pick_item_from_source_done_for_label_cover");

                    config.isSingleItem = true;
                    // The picker page title is always the localized cover title, whatever argument
                    // the supplier receives.
                    config.pageTitleSupplier = ignored -> title;
                    // Limits the single-item picker to this label's items, so theLabel must be
                    // non-null.
                    config.labelFilter = theLabel.getId();
                    activityIntent.putExtra(AndroidPickItemsFromSource.REQUEST_CONFIG, config);

                    requestCode = REQUEST_CODE_PICK_FROM_SOURCE_TO_COVER;
                    break;
                }
                default:
                    break;
            }
            startActivityForResult(activityIntent, requestCode);

        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks are ignored. For code 4 the ids under RESULT_ITEM_IDS are added to this
        // label. Other codes get only the superclass handling above.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_PICK_FROM_SOURCE_TO_ADDTO:
                    long[] itemIds = data.getExtras()
                            .getLongArray(AndroidPickItemsFromSource.RESULT_ITEM_IDS);
                    addToLabel(itemIds);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void promptLabelName(Label label) {

        Localization loc = controller.getLocalization();
        AndroidDisplayManager adm = (AndroidDisplayManager) controller.getDisplayManager();

        // A one-element array lets the OK Runnable, created before the dialog exists, read the id
        // that showDialogWithEditText returns and that is stored below.
        int[] dialogId = new int[1];
        if (hasNetwork()) {
            final EditText labelNameView = new EditText(this);
            // The field starts with the current name. Changing 'Trip' to 'Trip 2' and pressing OK
            // sends a Label named 'Trip 2' with the same labelFilter.
            labelNameView.setText(theLabel.getName());

            labelNameView.setTextColor(ContextCompat.getColor(
                    getApplicationContext(),
                    R.color.custom_main_foreground_color));
            String titleText = loc.getLanguageWithSource("add_to_label_picker_add_label_dialog_title",
                    refreshablePlugin.getTag());

            final String okOptionText = loc.getLanguage("dialog_ok");
            final String cancelOptionText = loc.getLanguage("dialog_cancel");

            Runnable firstAct = new Runnable() {
                public void run() {
                    renameLabel(labelNameView);
                    Controller controller = Controller.getInstance();
                    DisplayManager displayManager = controller.getDisplayManager();
                    displayManager.dismissSelectionDialog(AndroidEditableLabelView.this, dialogId[0]);
                }
            };

            // The cancel action is null; the returned id is stored so firstAct can dismiss this
            // dialog.
            dialogId[0] = adm.showDialogWithEditText(this, okOptionText, cancelOptionText, firstAct,
                    null, titleText, labelNameView);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.menu = menu;
        // A label deleted meanwhile (e.g. by the delete action, before this screen closes) has no
        // menu.
        if (theLabel == null) {
            // Returning false keeps the options menu from being shown.
            return false;
        }

        // Share availability is computed each time the menu is created, so a rebuild after
        // reloadOptionsMenu reflects the current state.
        boolean isShareAvailable = ShareAbilityManager.isShareAvailable(
                refreshablePlugin.getId(),
                externalServices,
                false);

        labelsMenuProvider = new LabelsMenuProvider(this, theLabel, getViewController(),
                isShareAvailable);
        labelsMenuProvider.inflateActivityMenu(menu, theLabel);

        return true;
    }

    @Override
    public void reloadOptionsMenu() {
        super.reloadOptionsMenu();

        theLabel = controller.getLabels().getLabel(labelFilter);
        // invalidateOptionsMenu makes the system call onCreateOptionsMenu again, rebuilding the
        // menu from the refreshed label.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Every prepare moves the multiselect item into the overflow menu; returning true keeps
        // the menu shown.
        putSelectItemsMenuActionInsideMenu();
        return true;
    }

    private void putSelectItemsMenuActionInsideMenu() {
        changeShowAsActionForSelectItems(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    private void resetSelectItemsMenuAction() {
        changeShowAsActionForSelectItems(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    /**
     * Applies the given show-as-action mode to the multiselect item when the menu exists and
     * contains it; otherwise does nothing.
     */
    private void changeShowAsActionForSelectItems(int option) {

        if (menu != null) {
            MenuItem mi = menu.findItem(R.id.menuid_enter_multiselect);
            if (mi != null)
                mi.setShowAsAction(option);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (menu != null) {
            putSelectItemsMenuActionInsideMenu();
        }
        // if started from a notification, open the members screen immediately
        Intent intent = getIntent();
        // A notification of type USER_NOTIFICATION_TYPE opens the members screen. The extra is
        // removed from the intent first, so later resumes of this activity do not open it again.
        if (intent.hasExtra("EXTRA_LABEL_NOTIFICATION_TYPE") &&
                intent.getStringExtra("EXTRA_LABEL_NOTIFICATION_TYPE").equals(
                        "USER_NOTIFICATION_TYPE")) {
            Bundle extras = intent.getExtras();
            extras.remove("EXTRA_LABEL_NOTIFICATION_TYPE");
            intent.replaceExtras(extras);
            openMembersScreen();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (menu != null) {
            // Restores the multiselect item to show-if-room when the screen is destroyed.
            resetSelectItemsMenuAction();
        }
    }

    @Override
    public void reportAnalytics(String tag, HashMap<String, String> bundle) {
        // Analytics go through LabelsSharingReporter, tagged with this class's simple name.
        LabelsSharingReporter.reportAnalytics(tag, bundle, TAG_LOG);
    }
}
