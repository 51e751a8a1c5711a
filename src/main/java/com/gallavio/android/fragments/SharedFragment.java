/*
 * Hosts the collaborative labels list as a child fragment, hides every options menu item, and on
 * each resume checks process-wide global properties for a pending label-join request. When a join
 * token is present, it reads the label name and source types and builds a label joiner controller
 * from the fragment's view. If the introduce screen must be shown first, it clears the pending
 * data and passes an immediate join to that screen to run. Otherwise it starts a join that asks
 * the user first.
 */
package com.gallavio.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.android.activities.BasicFragment;
import com.gallavio.android.activities.CollaborativeLabelsFragment;
import com.gallavio.android.controller.AndroidJoinerController;
import com.gallavio.android.controller.AndroidLabelJoinerController;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.IntroduceYourselfUtil;
import com.gallavio.util.StringUtil;

import java.util.Arrays;

public class SharedFragment extends BasicFragment {

    /**
     * The tag lets onCreateView find a child fragment that was already restored, so it does not
     * add a second one.
     */
    private static final String LABELS_FRAGMENT_TAG = CollaborativeLabelsFragment.class.getName();

    public static SharedFragment getNewInstance() {
        return new SharedFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onPrepareOptionsMenu is not called for this fragment and the menu items
        // stay visible.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the token's presence triggers a join; name and source types are read without their
        // own check and may be null.
        if (Controller.getGlobalProperties().containsKey(Controller.GlobalProperty.JOIN_LABEL_TOKEN)) {
            String token = (String) Controller.getGlobalProperties()
                    .get(Controller.GlobalProperty.JOIN_LABEL_TOKEN);
            String labelName = (String) Controller.getGlobalProperties()
                    .get(Controller.GlobalProperty.JOIN_LABEL_NAME);
            String sourceTypes = (String) Controller.getGlobalProperties()
                    .get(Controller.GlobalProperty.JOIN_LABEL_SOURCE_TYPES);
            // The label type is used only to build the extras for the introduce screen.
            String labelType = getLabelType(sourceTypes);

            IntroduceYourselfUtil introduceYourselfUtil = IntroduceYourselfUtil.getNewInstance();
            if (introduceYourselfUtil.isIntroduceScreenToShow()) {
                // Clear the pending join data before showing the introduce screen
                Controller.getGlobalProperties().remove(Controller.GlobalProperty.JOIN_LABEL_TOKEN);
                Controller.getGlobalProperties().remove(Controller.GlobalProperty.JOIN_LABEL_NAME);
                Controller.getGlobalProperties().remove(Controller.GlobalProperty.JOIN_LABEL_SOURCE_TYPES);

                // The lambda captures the local values, so the join still has its data after the
                // properties above are removed.
                Runnable runnable = () -> joinLabelWithoutQuestion(token, labelName, sourceTypes);

                introduceYourselfUtil.showIntroduceYourselfForAction(
                        (Screen) getActivity(),
                        130,
                        runnable,
                        IntroduceYourselfUtil.getExtrasForJoinLabel(labelType, labelName));
            } else {
                // In this branch the global properties are left as they are.
                joinLabelWithQuestion(token, labelName, sourceTypes);
            }
        }
    }

    private String getLabelType(String sourceTypes) {
        // For example, "a,b" is split into the list ["a", "b"], and Labels maps that list to a
        // label type.
        return Labels.getLabelTypeFromMediaTypes(Arrays.asList(StringUtil.split(sourceTypes, ",")));
    }

    private void joinLabelWithQuestion(String token, String labelName, String sourceTypes) {
        AndroidJoinerController controller = getJoinerController(token, labelName, sourceTypes);
        controller.handleJoinWithQuestion(token);
    }

    private void joinLabelWithoutQuestion(String token, String labelName, String sourceTypes) {
        AndroidJoinerController controller = getJoinerController(token, labelName, sourceTypes);
        controller.handleJoinImmediately(token);
    }

    private AndroidJoinerController getJoinerController(String token, String labelName, String sourceTypes) {
        // The controller is built from getView(), so it needs the view from onCreateView; onResume
        // runs after that has been created.
        AndroidLabelJoinerController controller = AndroidLabelJoinerController.from(getView(), token);

        controller.setLabelName(labelName);
        controller.setSourceTypes(sourceTypes);

        return controller;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.sharedview, container, false);

        FragmentManager fm = getChildFragmentManager();
        CollaborativeLabelsFragment fragment =
                (CollaborativeLabelsFragment) fm.findFragmentByTag(LABELS_FRAGMENT_TAG);

        // After recreation, the child fragment manager restores the tagged fragment, so replacing
        // it again would put a new instance in place of the restored one.
        if (fragment == null) {
            fragment = CollaborativeLabelsFragment.getNewInstance();
            fm.beginTransaction()
                    .replace(
                            R.id.labels_fragment_container,
                            fragment,
                            LABELS_FRAGMENT_TAG)
                    .commit();
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Hide all the options
        for (int i = 0; i < menu.size(); ++i) {
            menu.getItem(i).setVisible(false);
        }
    }
}
