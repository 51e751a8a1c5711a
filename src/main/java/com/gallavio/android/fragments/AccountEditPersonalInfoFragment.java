/*
 * Hosts the profile-picture chooser and the personal-info form as child fragments of one scrolling
 * screen, creating each only if the child fragment manager does not already hold one. After
 * inflating, it registers a one-shot layout listener that scrolls to the top on the first layout
 * pass. Activity results received here are passed to both children, and the unsaved-changes check
 * is delegated to the info form.
 */
package com.gallavio.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import com.gallavio.android.activities.BasicFragment;
import com.gallavio.androidsync.R;

/**
 * Edit Personal information screen.
 */
public class AccountEditPersonalInfoFragment extends BasicFragment {

    private CompletePersonalInfoFragment personalInfoFragment;
    private ChooseProfilePictureFragment chooseProfilePictureFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fraaccounteditpersonalinfo, container, false);

        // Create Fragments
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        // Child fragments already held by the child fragment manager are reused and new ones are
        // added only when missing; these fields point at the pair in the containers, which
        // onActivityResult and hasUnsavedChanges rely on.
        chooseProfilePictureFragment = (ChooseProfilePictureFragment) getChildFragmentManager()
                .findFragmentById(R.id.fragment_edit_profile_picture);
        personalInfoFragment = (CompletePersonalInfoFragment) getChildFragmentManager()
                .findFragmentById(R.id.fragment_edit_profile_info);
        if (chooseProfilePictureFragment == null) {
            chooseProfilePictureFragment = new ChooseProfilePictureFragment();
            ft.add(R.id.fragment_edit_profile_picture, chooseProfilePictureFragment);
        }
        if (personalInfoFragment == null) {
            personalInfoFragment = new CompletePersonalInfoFragment();
            ft.add(R.id.fragment_edit_profile_info, personalInfoFragment);
        }

        // The commit is asynchronous, so the children may not be attached yet when onCreateView
        // returns, but both fields are already set by this point.
        ft.commit();

        // Scroll to the top
        final ScrollView scrollView = (ScrollView) view;
        // The layout's root view must be a ScrollView for the cast above to succeed; scrolling
        // waits for a layout pass because fullScroll needs measured children.
        ViewTreeObserver vto = scrollView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
                // The listener removes itself after its first call, so later layout passes do not
                // keep jumping back to the top.
                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        return view;
    }

    /*
     * Forward activity results to the child fragments
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to both children whatever the request code, so each child has to
        // ignore codes it did not issue; both fields must have been set in onCreateView.
        chooseProfilePictureFragment.onActivityResult(requestCode, resultCode, data);
        personalInfoFragment.onActivityResult(requestCode, resultCode, data);
    }

    public boolean hasUnsavedChanges() {
        // Returns false when the form was never created, for example before onCreateView has run.
        return personalInfoFragment != null && personalInfoFragment.hasUnsavedChanges();
    }
}
