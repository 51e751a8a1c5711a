/*
 * Shows the members of one label and offers owner or guest actions: the owner may toggle
 * collaboration or remove the share, and a guest may leave. onCreateView inflates the layout,
 * wires the switch, and creates a LabelMembersViewController for the label id taken from the
 * arguments; the controller supplies the list adapter through setAdapter. onResume and
 * profile-updated bus messages both call updateView, which refreshes title, members and switch
 * state. The fragment registers for those messages on attach and unregisters on detach.
 */
package com.gallavio.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.gallavio.android.activities.BasicFragment;
import com.gallavio.android.adapters.MemberAdapter;
import com.gallavio.android.controller.LabelMembersViewController;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.AccountSettingsScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

public class LabelMembersFragment extends BasicFragment implements LabelMembersViewController.LabelMembersView, BusMessageHandler {

    private static final String TAG_LOG = LabelMembersFragment.class.getSimpleName();

    private ListView listView;
    private SwitchCompat collaborativeSwitch;
    private RelativeLayout switchGroup;
    private LabelMembersViewController viewController;

    /**
     * Flag set to true whenever updateView() is called. Used to make sure that
     * onCheckedChangeListener is not triggered during initialization.
     */
    private boolean initInProgress = false;

    /**
     * An empty public constructor lets the framework recreate the fragment; the label id arrives
     * through the arguments bundle.
     */
    public LabelMembersFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fralabelmembers, container, false);
        setHasOptionsMenu(true);
        listView = (ListView) v.findViewById(R.id.members_list);

        switchGroup = (RelativeLayout) v.findViewById(R.id.enableDisableCollaboration_group);

        collaborativeSwitch = (SwitchCompat) v.findViewById(R.id.enableDisableCollaboration_switch);
        // Only changes made while no refresh is running reach the controller, so the programmatic
        // setChecked in updateActions does not call setCollaborative.
        collaborativeSwitch.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            if (!initInProgress) {
                viewController.setCollaborative(isChecked);
            }
        });

        // viewController is only assigned here, so the switch listener, menu callbacks and
        // updateView rely on onCreateView having run.
        createViewController();
        return v;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Registering in onAttach and unregistering in onDetach limits profile updates to while
        // the fragment is attached.
        BusService.registerMessageHandler(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BusService.unregisterMessageHandler(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        updateView();
    }

    @Override
    public Screen getScreen() {
        return (Screen) getContainerUiScreen();
    }

    @Override
    public void receiveMessage(final BusMessage message) {
        // Messages are delivered on the sender's thread, since runOnSeparateThread returns false,
        // so view updates are posted to the UI thread.
        getActivity().runOnUiThread(() -> {
            updateView();
        });
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }

    private void updateView() {
        // The finally block resets the guard even if a refresh step throws, so later user toggles
        // are not ignored.
        initInProgress = true;
        try {
            getActivity().setTitle(Controller.getInstance().getLocalization().getLanguage("label_menu_view_members"));
            updateMembers();
            updateActions();
        } finally {
            initInProgress = false;
        }
    }

    private void updateActions() {
        // The switch row starts hidden and is shown only to an owner whom the controller allows to
        // change the collaboration flag.
        switchGroup.setVisibility(View.GONE);
        boolean isOwner = viewController.isCurrentUserTheLabelOwner();
        if (isOwner) {
            if (viewController.canUserChangeCollaborationFlag()) {
                switchGroup.setVisibility(View.VISIBLE);
                collaborativeSwitch.setChecked(viewController.isLabelCollaborative());
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Owners and guests get different menus; for guests the leave item's title is localized
        // with the label type.
        boolean isOwner = viewController.isCurrentUserTheLabelOwner();

        if (isOwner) {
            inflater.inflate(R.menu.menu_manage_label_owner, menu);
        } else {
            inflater.inflate(R.menu.menu_manage_label_guest, menu);
            final MenuItem leaveMenuItem = menu.findItem(R.id.menu_label_leave);
            if (leaveMenuItem != null) {
                String labelType = viewController.getLabelType();
                leaveMenuItem.setTitle(Controller.getInstance().getLocalization().getLanguageWithTag("label_view_menu_leave_joined", labelType));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean stopPropagation = true;

        switch (item.getItemId()) {
            case R.id.menu_label_remove_share:
                // The screen is hidden only inside the callback, once the controller reports the
                // share removed.
                viewController.removeShareLabel(() -> {
                    Controller.getInstance().getDisplayManager().hideScreen(getScreen());
                });
                break;
            case R.id.menu_label_leave:
                viewController.leaveLabel(() -> {
                    // RESULT_OK tells the calling activity the user left the label before the
                    // screen is hidden.
                    getActivity().setResult(Activity.RESULT_OK);
                    Controller.getInstance().getDisplayManager().hideScreen(getScreen());
                });
                break;
            default:
                // Unhandled items return false so other handlers can process them.
                stopPropagation = false;
        }
        return stopPropagation;
    }

    private void updateMembers() {
        viewController.updateMembers();
    }

    @Override
    public void setAdapter(final MemberAdapter memberAdapter) {
        listView.setAdapter(memberAdapter);
    }

    private void createViewController() {
        viewController = LabelMembersViewController.getNewInstance(this, getLabelIdFromExtra());
    }

    private Long getLabelIdFromExtra() {
        // Bundle.getLong returns 0 when the key is absent, and the value is boxed into a Long.
        return getArguments().getLong("EXTRA_LABEL_ID");
    }

}
