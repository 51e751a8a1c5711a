/*
 * Shows the family member list and changes its controls depending on whether the current user owns
 * the family. Two view-state objects, one for owners and one for other members, are swapped by
 * updateMembersViewState and then drive the floating invite button, the options menu and menu
 * clicks. Exit and delete follow the same path: a menu click, a network check, a confirmation
 * dialog, then a progress dialog and an async task. The task's callback closes the dialog, shows a
 * toast and, on success, asks the manager to dismiss the fragment. While attached, the fragment
 * listens on the bus for invite results, family model changes and profile updates, and moves view
 * work onto the UI thread.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.gallavio.android.controller.AndroidFamilyAsyncTasks;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.AccountSettingsScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.engine.FamilyInvitesMessage;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.source.family.FamilyModel;
import com.gallavio.client.source.family.FamilyModelChangeBusMessage;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.IntroduceYourselfUtil;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import java.util.HashMap;
import java.util.Vector;

public class FamilyMembersFragment extends BasicFragment implements BusMessageHandler {

    /**
     * Strategy for role-specific behaviour: the fragment forwards view updates, menu inflation and
     * menu clicks to whichever implementation membersViewState currently holds.
     */
    private interface MembersViewState {
        void updateViews();
        void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater);
        boolean onOptionsItemSelected(MenuItem item);
    }

    /**
     * Both states are created once per fragment and reused, and neither has fields of its own, so
     * changing role only swaps the membersViewState reference.
     */
    private final MembersViewState STATE_NOT_OWNER = new NonOwnerViewState();
    private final MembersViewState STATE_OWNER = new OwnerViewState();

    ListView mListView;
    private View floatingInviteButtonContainer;
    FloatingActionButton floatingInviteButton;
    Controller controller;
    Localization localization;
    /**
     * Optional callback; when it is null, a successful exit or delete shows its toast but leaves
     * the fragment on screen, because requestFragmentDismiss does nothing.
     */
    MembersFragmentManager membersFragmentManager;
    /**
     * Sentinel meaning no progress dialog is open; dismissProgressDialog skips the display manager
     * while the stored id equals it.
     */
    private static final int NO_PROGRESS_DIALOG = Integer.MIN_VALUE;
    /**
     * Holds the id of the currently open progress dialog, which both the exit flow and the delete
     * flow store here.
     */
    int exitProgressDialogId = NO_PROGRESS_DIALOG;
    /**
     * Starts as the non-owner state until updateMembersViewState reads the real role, first in
     * onCreateView and again on every refreshAllViews.
     */
    MembersViewState membersViewState = STATE_NOT_OWNER;

    public interface MembersFragmentManager {
        public void dismissFamilyMembersFragment();
    }

    public void setMembersFragmentManager(MembersFragmentManager newManager) {
        membersFragmentManager = newManager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.frafamilymembers, container, false);

        mListView = (ListView) v.findViewById(R.id.members_list);
        // Needed so the framework calls onCreateOptionsMenu, where the current state inflates its
        // role-specific menu.
        setHasOptionsMenu(true);

        floatingInviteButton = (FloatingActionButton) v.findViewById(R.id.frafamilymembers_invite_fab);
        floatingInviteButtonContainer = v.findViewById(R.id.frafamilymembers_fab_container);

        controller = Controller.getInstance();
        localization = controller.getLocalization();

        // Picks the state before onResume builds the list and calls updateViews, which uses the
        // invite button fields looked up just above.
        updateMembersViewState();

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance is kept across configuration changes, so fields such as
        // membersFragmentManager and exitProgressDialogId survive while the views are recreated.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshAllViews();
    }

    /**
     * Order matters: the role is recomputed first, so refreshFamilyViews applies the matching
     * button setup, and invalidateOptionsMenu then rebuilds the menu through that same state.
     */
    public void refreshAllViews() {
        updateMembersViewState();
        refreshFamilyViews();

        getContainerActivity().invalidateOptionsMenu();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The footer is added to each newly inflated list after onCreateView has assigned
        // mListView.
        View footer = LayoutInflater.from(mListView.getContext())
                                    .inflate(R.layout.vwlistfooter, mListView, false);
        mListView.addFooterView(footer);
    }

    private void refreshFamilyViews() {
        FamilyHelper familyHelper = FamilyHelper.getInstance();
        FamilyModel familyModel = familyHelper.getFamilyModel();
        // Each refresh builds a new adapter from the full list of items currently in the model
        // instead of updating the previous adapter.
        Vector<FamilyModel.FamilyItem> familyItems = familyModel.getAllFamilyItems();

        mListView.setAdapter(new FamilyItemsListAdapter(familyItems, (Screen) getContainerActivity()));

        getMembersViewState().updateViews();

    }

    /**
     * Example: when isUserFamilyOwner returns true, OwnerViewState is chosen, which gives a
     * visible invite button and the delete menu; otherwise the button is hidden and the menu
     * offers exit.
     */
    protected void updateMembersViewState() {
        FamilyHelper familyHelper = FamilyHelper.getInstance();
        boolean userIsOwner = familyHelper.isUserFamilyOwner();
        membersViewState = userIsOwner ? STATE_OWNER : STATE_NOT_OWNER;
    }

    protected MembersViewState getMembersViewState() {
        return membersViewState;
    }

    @Override
    public void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        membersViewState.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The current state gets the first chance; the base fragment handles the item only when
        // the state returns false.
        final boolean result = membersViewState.onOptionsItemSelected(item);

        return result || super.onOptionsItemSelected(item);
    }

    private boolean isNetworkConnected() {
        return PlatformFactory.createNetworkStatus().isConnected();
    }

    /**
     * Closes the progress dialog before any toast; success also requests dismissal of the
     * fragment, while failure keeps it open and shows the task's own message text.
     */
    private AndroidFamilyAsyncTasks.FamilyOperationCallback createExitFamilyCallback(){
        return new AndroidFamilyAsyncTasks.FamilyOperationCallback() {
            @Override
            public void onFamilyOperationSuccess() {
                dismissProgressDialog();

                // The toast text is looked up through localization by key at the moment the
                // callback runs.
                Toast.makeText(getContainerActivity(),
                               localization.getLanguage("family_exit_success_message"),
                               Toast.LENGTH_SHORT)
                     .show();

                requestFragmentDismiss();
            }

            @Override
            public void onFamilyOperationFailure(String message) {
                dismissProgressDialog();

                Toast.makeText(getContainerActivity(),
                               message,
                               Toast.LENGTH_SHORT)
                     .show();
            }
        };
    }

    /**
     * Same pattern as the exit callback, with the delete success text; both callbacks close the
     * same shared progress dialog id.
     */
    private AndroidFamilyAsyncTasks.FamilyOperationCallback createDeleteFamilyCallback(){
        return new AndroidFamilyAsyncTasks.FamilyOperationCallback() {
            @Override
            public void onFamilyOperationSuccess() {
                dismissProgressDialog();

                Toast.makeText(getContainerActivity(),
                               localization.getLanguage("family_delete_success_message"),
                               Toast.LENGTH_SHORT)
                     .show();

                requestFragmentDismiss();
            }

            @Override
            public void onFamilyOperationFailure(String message) {
                dismissProgressDialog();

                Toast.makeText(getContainerActivity(),
                               message,
                               Toast.LENGTH_SHORT)
                     .show();
            }
        };
    }

    /**
     * Does nothing when no manager has been set.
     */
    protected void requestFragmentDismiss() {
        if (membersFragmentManager != null) {
            membersFragmentManager.dismissFamilyMembersFragment();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        setUserVisibleHint(true);

        // Registered here and unregistered in onDetach, so the handler receives bus messages only
        // while the fragment is attached.
        Bus.getInstance().registerMessageHandler(FamilyInvitesMessage.class, this);
        Bus.getInstance().registerMessageHandler(FamilyModelChangeBusMessage.class, this);
        Bus.getInstance().registerMessageHandler(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        setUserVisibleHint(false);

        Bus.getInstance().unregisterMessageHandler(FamilyInvitesMessage.class, this);
        Bus.getInstance().unregisterMessageHandler(FamilyModelChangeBusMessage.class, this);
        Bus.getInstance().unregisterMessageHandler(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);
    }

    /**
     * Dispatches by message type; any other message type is ignored. Handlers that touch views
     * switch to the UI thread themselves.
     */
    @Override
    public void receiveMessage(BusMessage message) {
        if (message instanceof FamilyInvitesMessage) {

            FamilyInvitesMessage invitesMessage = (FamilyInvitesMessage) message;
            handleFamilyInvitesMessage(invitesMessage);

        } else if (message instanceof FamilyModelChangeBusMessage) {

            FamilyModelChangeBusMessage changeMessage = (FamilyModelChangeBusMessage) message;
            handleFamilyChangeBusMessage(changeMessage);

        } else if(message instanceof AccountSettingsScreenController.ProfileUpdatedMessage) {

            handleProfileUpdateMessage();

        }
    }

    private void handleProfileUpdateMessage() {
        // Reload the family members from the server
        AndroidFamilyAsyncTasks.UpdateFamilyMembers updateTask = new AndroidFamilyAsyncTasks.UpdateFamilyMembers(getContainerActivity(), null);
        updateTask.execute();
    }

    private void handleFamilyChangeBusMessage(FamilyModelChangeBusMessage changeMessage) {
        // The refresh runs through runOnUiThread, so the views are updated on the UI thread
        // whichever thread delivered the message.
        getContainerActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshAllViews();
            }
        });
    }

    private void handleFamilyInvitesMessage(final FamilyInvitesMessage invitesMessage) {
        // Code 1 is handled as a failure and code 0 as a success; any other code is dropped
        // without changing the UI.
        if(invitesMessage.getCode() == 1) {

            getContainerActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onFamilyInviteFailure(invitesMessage.getDescription(), invitesMessage.getAddresses());
                }
            });

        } else  if(invitesMessage.getCode() == 0) {

            getContainerActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onFamilyInviteSuccess();
                }
            });

        }
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }

    private class NonOwnerViewState implements MembersViewState {

        @Override
        public void updateViews() {
            // Hides both the container and the button and clears the listener, so a click handler
            // set while in the owner state cannot open the invite screen after the role changes.
            floatingInviteButtonContainer.setVisibility(View.GONE);
            floatingInviteButton.setVisibility(View.GONE);
            floatingInviteButton.setOnClickListener(null);
        }

        @Override
        public void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater) {
            inflater.inflate(R.menu.menu_family_show_members_non_owner, menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean result = false;

            // Only the exit item is consumed; any other id returns false, so the fragment falls
            // back to super.
            switch (item.getItemId()) {
                case R.id.menu_exit_family: {
                    onExitFamilyMenuClicked();
                    result = true;
                    break;
                }
            }

            return result;
        }

    }

    private class OwnerViewState implements MembersViewState {

        @Override
        public void updateViews() {
            floatingInviteButtonContainer.setVisibility(View.VISIBLE);
            floatingInviteButton.setVisibility(View.VISIBLE);
            // Each updateViews call sets a new listener, replacing the previous one.
            floatingInviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInviteView();
                }
            });
        }

        @Override
        public void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater) {
            inflater.inflate(R.menu.menu_family_show_members_owner, menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean result = false;

            // Owners get delete instead of exit; only that id returns true.
            switch (item.getItemId()) {
                case R.id.menu_delete_family: {
                    onDeleteFamilyMenuClicked();
                    result = true;
                    break;
                }
            }

            return result;
        }
    }

    /**
     * The connection is checked before the dialog, so when offline no dialog or task starts and
     * only a toast is shown.
     */
    private void onExitFamilyMenuClicked() {
        if(isNetworkConnected()) {
            showExitFamilyConfirmationDialog();
        } else {
            Toast.makeText(getContainerActivity(), R.string.no_connection_toast, Toast.LENGTH_SHORT).show();
        }
    }

    private void showExitFamilyConfirmationDialog() {
        // Only the OK runnable does any work; the cancel runnable is empty, so cancelling just
        // closes the question.
        controller.getDisplayManager().askOkCancelQuestion((Screen)getContainerActivity(),
                           localization.getLanguage("family_exit_dialog_message"),
                new Runnable() {
                        @Override
                        public void run() {
                            onLeaveFamilyConfirmationOk();
                        }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        //NOOP
                    }
                },
                0);
    }

    private void onDeleteFamilyMenuClicked() {
        if(isNetworkConnected()) {
            showDeleteFamilyConfirmationDialog();
        } else {
            Toast.makeText(getContainerActivity(), R.string.no_connection_toast, Toast.LENGTH_SHORT).show();
        }
    }

    private void showDeleteFamilyConfirmationDialog() {
        controller.getDisplayManager().askOkCancelQuestion((Screen)getContainerActivity(),
                localization.getLanguage("family_delete_dialog_message"),
                new Runnable() {
                    @Override
                    public void run() {
                        onDeleteFamilyConfirmationOk();
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        //NOOP
                    }
                },
                0);
    }
    
    private void showDeleteFamilyProgressDialog() {
        showProgressDialog(localization.getLanguage("family_delete_progress_message"));
    }

    private void showExitFamilyProgressDialog() {
        showProgressDialog(localization.getLanguage("family_exit_progress_message"));
    }

    /**
     * Stores the returned id so that the task's callback can later close this exact dialog.
     */
    private void showProgressDialog(String message) {
        DisplayManager displayManager = controller.getDisplayManager();
        exitProgressDialogId = displayManager.showProgressDialog((Screen)getContainerActivity(), message);
    }


    /**
     * Resets the id to the sentinel after dismissing, so a second call does nothing.
     */
    private void dismissProgressDialog() {
        if(exitProgressDialogId != NO_PROGRESS_DIALOG) {
            controller.getDisplayManager().dismissProgressDialog((Screen)getContainerActivity(), exitProgressDialogId);
            exitProgressDialogId = NO_PROGRESS_DIALOG;
        }
    }

    /**
     * The exit task gets the exit callback, which closes the progress dialog opened just before
     * the task starts.
     */
    private void fireLeaveFamilyTask() {
        AndroidFamilyAsyncTasks.Exit exitTask = new AndroidFamilyAsyncTasks.Exit(getContainerActivity(), createExitFamilyCallback());
        exitTask.execute();
    }

    private void fireDeleteFamilyTask() {
        AndroidFamilyAsyncTasks.Delete deleteTask = new AndroidFamilyAsyncTasks.Delete(getContainerActivity(), createDeleteFamilyCallback());
        deleteTask.execute();
    }

    /**
     * The progress dialog is shown before the task starts, so its id is already stored when the
     * callback needs it; the monitor event is reported after the task is launched.
     */
    private void onLeaveFamilyConfirmationOk() {
        showExitFamilyProgressDialog();
        fireLeaveFamilyTask();

        MonitorReporterUtils.reportEvent(MonitorReporterUtils.Event.FAMILYHUB.toString(),
                                         createBundleWithActionName("monitor_tag_family_leave"));
    }

    private void onDeleteFamilyConfirmationOk() {
        showDeleteFamilyProgressDialog();
        fireDeleteFamilyTask();

        MonitorReporterUtils.reportEvent(MonitorReporterUtils.Event.FAMILYHUB.toString(),
                                         createBundleWithActionName("monitor_tag_family_delete"));
    }

    /**
     * Builds the monitoring payload with a single ACTION entry, whose value is the localized text
     * for the given key.
     */
    private HashMap<String, String> createBundleWithActionName(String actionTagName) {
        HashMap<String, String> result = new HashMap<String, String>();

        result.put(MonitorReporterUtils.Extra.ACTION.toString(),
                   localization.getLanguage(actionTagName));

        return result;
    }

    /**
     * The retry action runs a new Invite task with the same address array captured here.
     */
    private void onFamilyInviteFailure(final String message, final String[] addresses) {
        String retry = Controller.getInstance().getLocalization().getLanguage("retry_button");
        // The snackbar is anchored to the invite button when it is visible, and to the list
        // otherwise.
        View view = floatingInviteButton.getVisibility() == View.VISIBLE ? floatingInviteButton : mListView;
        ((AndroidDisplayManager)Controller.getInstance().getDisplayManager()).showSnackBar(view,  message, retry, new Runnable() {
            @Override
            public void run() {
                AndroidFamilyAsyncTasks.Invite inviteTask = new AndroidFamilyAsyncTasks.Invite(getContainerActivity());
                inviteTask.execute(addresses);
            }
        });
    }

    private void onFamilyInviteSuccess() {
        // NOOP
    }

    /**
     * The invite screen opens only through IntroduceYourselfUtil, which receives the runnable that
     * shows it; when offline the user gets a toast and nothing else happens.
     */
    protected void showInviteView() {
        if(isNetworkConnected()) {
            Runnable inviteRunnable = new Runnable() {
                @Override
                public void run() {
                    controller.getDisplayManager().showScreen(Controller.ScreenID.INVITE_FAMILY_MEMBERS_SCREEN_ID);
                }
            };
            IntroduceYourselfUtil.getNewInstance().showIntroduceYourselfForAction((Screen)getContainerUiScreen(), 131, inviteRunnable);
        } else {
            Toast.makeText(getContainerActivity(), R.string.no_connection_toast, Toast.LENGTH_SHORT).show();
        }
    }
}
